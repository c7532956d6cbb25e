/*
 * Abstract base for preference screens that keeps the SMS service running and bound for as long as
 * the activity lives. onCreate starts and binds SuleSmsService. When the binder arrives, the
 * connection copies the service, factory, session and local data access into protected fields,
 * marks the activity ready and calls onService. Only after that do onStart and onResume forward to
 * their after-ready hooks. prepareBottomButtons, which needs the layout already set, wires a
 * shared bottom navigation bar whose clicks open the conversation, contact and app screens, and a
 * low-priority thread forces a garbage collection every five minutes until onDestroy interrupts
 * it.
 */
package com.lanbetra.android.chat.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ImageButton;

import com.lanbetra.R;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.service.SuleSmsService;
import com.lanbetra.android.chat.sqllite.LocalDataAccess;
import com.lanbetra.android.chat.util.SuleLog;

import dalvik.system.VMRuntime;

import java.util.ArrayList;
import java.util.List;

import org.sipdroid.media.RtpStreamReceiver;
import org.sipdroid.media.RtpStreamSender;

public abstract class SulePreferenceActivity extends PreferenceActivity {

    /**
     * Fraction handed to the Dalvik runtime as the target heap utilization, set first in onCreate
     * before the framework's own onCreate work.
     */
    private static final float TARGET_HEAP_UTILIZATION = 0.75f;

    /**
     * Shared by the three memory-report methods at the end of the class.
     */
    private Runtime rt = Runtime.getRuntime();

    protected ImageButton bottom_bar_search_friend;
    protected ImageButton bottom_bar_recent_contact;
    protected ImageButton bottom_bar_mycontact;
    protected ImageButton bottom_bar_new_application;
    protected ImageButton bottom_bar_setting;
    protected ImageButton bottom_bar_back;

    /**
     * False until onServiceConnected runs, and never reset, not even on disconnect; it gates the
     * after-ready hooks in onStart and onResume.
     */
    private boolean isReady = false;

    /**
     * session, localDataAccess, suleService and factory all stay null until the service connects,
     * so subclasses should read them only from onService or later.
     */
    protected Session session;
    protected LocalDataAccess localDataAccess;

    protected SuleSmsService suleService;
    protected AppFactory factory;

    protected ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is the service's own SuleBinder, which holds when the
            // service runs in this process. The fields are filled in dependency order: factory
            // comes from the service, and session and data access come from the factory.
            suleService = ((SuleSmsService.SuleBinder) service).getService();
            factory = suleService.getAppFactory();
            session = factory.getSession();
            localDataAccess = factory.getLocalDataAccess();

            // Set before onService, so code in the hook and any later onStart or onResume see the
            // activity as ready.
            isReady = true;

            SulePreferenceActivity.this.onService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

    };

    private Thread gc_thread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);
        super.onCreate(savedInstanceState);
        // Both RTP classes receive this activity through static setters.
        RtpStreamSender.setContext(this);
        RtpStreamReceiver.setContext(this);

        // One collector thread is started per activity instance; onDestroy interrupts it.
        gc_thread = new Thread(gc_runnable);
        gc_thread.setPriority(Thread.MIN_PRIORITY);
        gc_thread.start();
        // Starting before binding makes it a started service, so when onDestroy unbinds it keeps
        // running rather than ending with its last client.
        startSuleService();
        bindSuleService();
    }

    // Runs a garbage collection every five minutes until the thread is interrupted.
    private Runnable gc_runnable = new Runnable() {

        @Override
        public void run() {
            try {
                while (true) {
                    try {
                        System.gc();
                    } catch (Exception e) {
                    } finally {
                        // The sleep sits in finally so each pass waits even if gc throws. An
                        // interrupt that lands while gc runs leaves the flag set, so the next
                        // sleep throws at once and the loop still ends.
                        Thread.sleep(300000L);
                    }
                }
            } catch (InterruptedException e) {}

        }

    };

    private void startSuleService() {
        // Always true when called from onCreate, since isReady starts false on each new instance.
        if (!isReady) {
            Intent intent = new Intent(this, SuleSmsService.class);
            startService(intent);
        }
    }

    private void bindSuleService() {
        if (!isReady) {
            Intent intent = new Intent();
            intent.setClass(this, SuleSmsService.class);
            // BIND_AUTO_CREATE creates the service if needed; the result arrives later through
            // connection, not during this call.
            bindService(intent, connection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the five-minute collector so the thread does not outlive the activity, then
        // releases the binding made in onCreate.
        gc_thread.interrupt();
        unbindService(connection);
    }

    /**
     * Subclass hook called right after the service fields are filled; the base version only logs.
     */
    protected void onService() {
        SuleLog.i("SuleActivity.onService", "Call By " + getClass().toString());
    }

    protected void onResumeAfterReady() {
        SuleLog.i("SuleActivity.onResumeAfterReady", "Call By " + getClass().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the connection has not arrived by the first resume, the hook is skipped and onService
        // must cover that case; once isReady is true, every resume runs it.
        if (isReady) {
            onResumeAfterReady();
        }
    }

    protected void onStartAfterReady() {
        SuleLog.i("SuleActivity.onResumeAfterReady", "Call By " + getClass().toString());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isReady) {
            onStartAfterReady();
        }
    }

    /**
     * Returns true only when the session exists and reports a previous login. In that case it
     * opens the conversation list, reusing an existing instance and dropping activities above it,
     * and finishes this one. A null session, as before the service connects, yields false.
     */
    protected boolean checkLogin() {
        SuleLog.i("SuleActivity.checkLogin", "Call By " + getClass().toString());
        boolean result = false;
        if (session != null) {
            if (session.isLoginedBefore()) {
                Intent intent = new Intent();
                intent.setClass(this, ConversationListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                result = true;
            }
        }
        return result;
    }

    protected void onBackButtonDown() {

    }

    protected void prepareBottomButtons() {
        prepareBottomButtons(null);
    }

    /**
     * The list holds the view ids of the buttons to show; null means recent chats, contacts and
     * back. For example, passing only bottom_bar_back hides recent and contacts as INVISIBLE,
     * which keeps their space, and hides search and new-application as GONE. Buttons absent from
     * the layout are skipped. The highlighted icon is chosen by exact class match, so a subclass
     * of ConversationListActivity gets the plain icon.
     */
    protected void prepareBottomButtons(List<Integer> hitList) {
        if (hitList == null) {
            hitList = new ArrayList<Integer>();
            hitList.add(R.id.bottom_bar_recent_contact);
            hitList.add(R.id.bottom_bar_mycontacts);
            hitList.add(R.id.bottom_bar_back);
        }
        bottom_bar_recent_contact = (ImageButton) findViewById(R.id.bottom_bar_recent_contact);
        bottom_bar_mycontact = (ImageButton) findViewById(R.id.bottom_bar_mycontacts);
        bottom_bar_back = (ImageButton) findViewById(R.id.bottom_bar_back);
        bottom_bar_search_friend = (ImageButton) findViewById(R.id.bottom_bar_search_friend);
        bottom_bar_new_application = (ImageButton) findViewById(R.id.bottom_bar_new_application);

        if (bottom_bar_recent_contact != null) {
            if (hitList.contains(R.id.bottom_bar_recent_contact)) {
                bottom_bar_recent_contact.setVisibility(View.VISIBLE);
                bottom_bar_recent_contact.setOnClickListener(bottomClickListener);
                if (ConversationListActivity.class.equals(this.getClass())) {
                    bottom_bar_recent_contact.setImageResource(R.drawable.bottombar_recent_chat_highlight);
                } else {
                    bottom_bar_recent_contact.setImageResource(R.drawable.bottombar_recent_chat);
                }
            } else {
                bottom_bar_recent_contact.setVisibility(View.INVISIBLE);
            }
        }

        if (bottom_bar_mycontact != null) {
            if (hitList.contains(R.id.bottom_bar_mycontacts)) {
                bottom_bar_mycontact.setVisibility(View.VISIBLE);
                bottom_bar_mycontact.setOnClickListener(bottomClickListener);
                if (ContactsListActivity.class.equals(this.getClass())) {
                    bottom_bar_mycontact.setImageResource(R.drawable.bottombar_myfriends_highlight);
                } else {
                    bottom_bar_mycontact.setImageResource(R.drawable.bottombar_myfriends);
                }
            } else {
                bottom_bar_mycontact.setVisibility(View.INVISIBLE);
            }
        }

        if (bottom_bar_back != null) {
            if (hitList.contains(R.id.bottom_bar_back)) {
                bottom_bar_back.setVisibility(View.VISIBLE);
                bottom_bar_back.setOnClickListener(bottomClickListener);
            } else {
                bottom_bar_back.setVisibility(View.GONE);
            }
        }

        if (bottom_bar_search_friend != null) {
            if (hitList.contains(R.id.bottom_bar_search_friend)) {
                bottom_bar_search_friend.setVisibility(View.VISIBLE);
                bottom_bar_search_friend.setOnClickListener(bottomClickListener);
            } else {
                bottom_bar_search_friend.setVisibility(View.GONE);
            }
        }

        if (bottom_bar_new_application != null) {
            if (hitList.contains(R.id.bottom_bar_new_application)) {
                bottom_bar_new_application.setVisibility(View.VISIBLE);
                bottom_bar_new_application.setOnClickListener(bottomClickListener);
                if (ShowAppsActivity.class.equals(this.getClass())) {
                    bottom_bar_new_application.setImageResource(R.drawable.bottom_bar_new_application_icon_highlight);
                } else {
                    bottom_bar_new_application.setImageResource(R.drawable.bottom_bar_new_application_icon);
                }
            } else {
                bottom_bar_new_application.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Dispatches on the clicked view's id. Tab buttons switch highlights and open their screen
     * only when this activity is not already that screen, while back defers to onBackButtonDown,
     * which does nothing unless a subclass overrides it.
     */
    private View.OnClickListener bottomClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            switch (view.getId()) {
                case R.id.bottom_bar_recent_contact :
                    // Highlights change on this activity's own bar before the new screen opens;
                    // unlike toConversationListActivity, no intent flags are set here.
                    if (!ConversationListActivity.class.equals(SulePreferenceActivity.this.getClass())) {
                        bottom_bar_mycontact.setImageResource(R.drawable.bottombar_myfriends);
                        bottom_bar_new_application.setImageResource(R.drawable.bottom_bar_new_application_icon);
                        bottom_bar_recent_contact.setImageResource(R.drawable.bottombar_recent_chat_highlight);
                        intent.setClass(SulePreferenceActivity.this, ConversationListActivity.class);
                        SulePreferenceActivity.this.startActivity(intent);
                    }
                    break;
                case R.id.bottom_bar_search_friend :
                    bottom_bar_mycontact.setImageResource(R.drawable.bottom_bar_mycontact);
                    bottom_bar_mycontact.setOnClickListener(bottomClickListener);
                    bottom_bar_recent_contact.setImageResource(R.drawable.bottom_bar_recent_contact);
                    bottom_bar_recent_contact.setOnClickListener(bottomClickListener);
                    // Opens the platform search UI through onSearchRequested.
                    onSearchRequested();
                    break;
                case R.id.bottom_bar_mycontacts :
                    if (!ContactsListActivity.class.equals(SulePreferenceActivity.this.getClass())) {
                        bottom_bar_recent_contact.setImageResource(R.drawable.bottombar_recent_chat);
                        bottom_bar_new_application.setImageResource(R.drawable.bottom_bar_new_application_icon);
                        bottom_bar_mycontact.setImageResource(R.drawable.bottombar_myfriends_highlight);
                        intent.setClass(SulePreferenceActivity.this, ContactsListActivity.class);
                        SulePreferenceActivity.this.startActivity(intent);
                    }
                    break;
                case R.id.bottom_bar_new_application :
                    if (!ShowAppsActivity.class.equals(SulePreferenceActivity.this.getClass())) {
                        bottom_bar_recent_contact.setImageResource(R.drawable.bottombar_recent_chat);
                        bottom_bar_mycontact.setImageResource(R.drawable.bottombar_myfriends);
                        bottom_bar_new_application.setImageResource(R.drawable.bottom_bar_new_application_icon_highlight);
                        intent.setClass(SulePreferenceActivity.this, ShowAppsActivity.class);
                        SulePreferenceActivity.this.startActivity(intent);
                    }
                    break;
                case R.id.bottom_bar_back :
                    SuleLog.println("Click Back Button");
                    SulePreferenceActivity.this.onBackButtonDown();
                    break;
            }
        }

    };

    /**
     * Meant for text fields. Every focus change, gained or lost, flips the bottom bar, so it hides
     * while a field is focused and returns when focus leaves, as long as the two events stay
     * paired.
     */
    protected View.OnFocusChangeListener textview_focus_change = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            SulePreferenceActivity.this.triggerBottomButtonVisibility();
        }

    };

    protected void triggerBottomButtonVisibility() {
        // A layout without lineal_bottom_bar makes this a no-op; INVISIBLE counts as not visible
        // and turns into VISIBLE.
        View bottom_bar_layout = findViewById(R.id.lineal_bottom_bar);
        if (bottom_bar_layout != null) {
            if (bottom_bar_layout.getVisibility() == View.VISIBLE) {
                bottom_bar_layout.setVisibility(View.GONE);
            } else {
                bottom_bar_layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing contacts screen forward and removes activities
     * above it, instead of stacking another copy.
     */
    protected void toContactListActivity() {
        Intent intent = new Intent();
        intent.setClass(this, ContactsListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    protected void toConversationListActivity() {
        Intent intent = new Intent();
        intent.setClass(this, ConversationListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Sends the user to the launcher; the app's activities stay in place behind it.
     */
    protected void toHome() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Integer division truncates: 5,000,000 bytes reports as 4882 KB.
     */
    protected String getTotalMemory() {
        return rt.totalMemory() / 1024 + " KB";
    }

    protected String getFreeMemory() {
        return rt.freeMemory() / 1024 + " KB";
    }

    /**
     * Subtracts in bytes before dividing, e.g. 8,000,000 total and 3,000,000 free gives 5,000,000
     * used, reported as 4882 KB.
     */
    protected String getUsedMemory() {
        return (rt.totalMemory() - rt.freeMemory()) / 1024 + " KB";
    }
}
