/*
 * Serves as the shared base for the app's list screens. On creation it starts and binds the SMS
 * service, and once the binding arrives it takes the factory, session and local data access from
 * that service and calls the onService hook. Subclasses call prepareBottomButtons after setting
 * their layout to show, hide and wire the bottom navigation bar, whose click listener moves
 * between the contacts, conversation, apps and settings screens. A low-priority background thread
 * requests garbage collection every five minutes until the activity is destroyed.
 */
package com.lanbetra.android.chat.activity;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;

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

public abstract class SuleListActivity extends ListActivity {
	/**
	 * Filled, with suleService, factory and session, only in onServiceConnected, so it is null
	 * until the binding arrives.
	 */
	protected LocalDataAccess localDataAccess;
	/**
	 * Assigned by prepareBottomButtons; each stays null when the layout lacks the matching id, and
	 * the click listener uses several of them without null checks.
	 */
	protected ImageView bottom_bar_recent_contact, bottom_bar_new_application,
			bottom_bar_mycontact, bottom_bar_back, bottom_bar_search_friend,
			bottom_bar_setting, bottom_bar_add_image;
	/* factory */
	protected AppFactory factory;
	/**
	 * Passed to the Dalvik runtime as the heap fill ratio it aims for before growing the heap.
	 */
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;
	protected SuleSmsService suleService;
	protected Session session;
	private Runtime rt = Runtime.getRuntime();
	private Thread gc_thread;
	/**
	 * Becomes true only after the service binding is delivered. Each instance runs onCreate once
	 * while this is still false, so the start and bind calls there always go through.
	 */
	private boolean isReady = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);
		super.onCreate(savedInstanceState);
		// Each new instance hands itself to both RTP classes here.
		RtpStreamSender.setContext(this);
		RtpStreamReceiver.setContext(this);
		// gc every 300 sec
		gc_thread = new Thread(gc_runnable);
		// Minimum priority keeps the collection loop from competing with the UI thread.
		gc_thread.setPriority(Thread.MIN_PRIORITY);
		gc_thread.start();

		// Starting before binding keeps the service alive after onDestroy unbinds, since an
		// explicitly started service is not stopped when its last client leaves.
		startSuleService();
		bindSuleService();
	}

	private void startSuleService() {
		if (!isReady) {
			Intent intent = new Intent(this, SuleSmsService.class);
			startService(intent);
		}
	}

	private void bindSuleService() {
		if (!isReady) {
			Intent intent = new Intent();
			intent.setClass(this, SuleSmsService.class);
			// The connection callback is posted to the main thread later, so the service-derived
			// fields are still null when onCreate returns.
			bindService(intent, connection, BIND_AUTO_CREATE);
		}
	}

	protected ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast assumes the binder is a SuleSmsService.SuleBinder; any other binder type
			// throws ClassCastException.
			suleService = ((SuleSmsService.SuleBinder) binder).getService();
			factory = suleService.getAppFactory();
			session = factory.getSession();
			localDataAccess = factory.getLocalDataAccess();
			// Set before onService so later onStart and onResume calls run their AfterReady hooks.
			isReady = true;
			
			// On first launch this usually comes after onStart and onResume have already run with
			// isReady false. First-time setup that needs the service belongs in an onService
			// override, not in the AfterReady hooks.
			onService();
		}

		public void onServiceDisconnected(ComponentName name) {

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The interrupt wakes the sleeping collection loop, which returns on InterruptedException.
		gc_thread.interrupt();
		unbindService(connection);
	}
	
	/**
	 * Default only logs the calling subclass; override it to use suleService, factory, session or
	 * localDataAccess.
	 */
	protected void onService(){
		SuleLog.i("SuleActivity.onService", "Call By "+this.getClass().toString());
	}
	
	protected void onResumeAfterReady(){
		SuleLog.i("SuleActivity.onResumeAfterReady", "Call By "+this.getClass().toString());
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// False on the first resume after creation because the binding has not arrived yet, and
		// true on later resumes.
		if (isReady){
			onResumeAfterReady();
		}
		
	}
	
	protected void onStartAfterReady(){
		SuleLog.i("SuleActivity.onResumeAfterReady", "Call By "+this.getClass().toString());
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		if (isReady){
			onStartAfterReady();
		}
		
	}

	/**
	 * Returns false without navigating while session is null, as it is before the service
	 * connects.
	 */
	protected boolean checkLogin() {
		SuleLog.i("SuleActivity.checkLogin", "Call By "+this.getClass().toString());
		if (session != null && session.isLoginedBefore()) {
			Intent intent = new Intent();
			intent.setClass(SuleListActivity.this,
					ConversationListActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing conversation list in the task and
			// removes the activities above it instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			// Also finishes this screen, so back does not return here.
			finish();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Empty by default, so the bottom back button does nothing unless a subclass overrides this.
	 */
	protected void onBackButtonDown() {
		return;
	}

	/**
	 * Each navigation case compares the exact runtime class, so tapping the current screen's
	 * button does nothing, while a subclass of the target counts as a different screen. The icon
	 * changes alter this activity's own bar before the new screen starts.
	 */
	private View.OnClickListener bottomClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.bottom_bar_mycontacts:
				if (!ContactsListActivity.class.equals(SuleListActivity.this.getClass())){
					bottom_bar_recent_contact
					.setImageResource(R.drawable.bottombar_recent_chat);
					bottom_bar_new_application
							.setImageResource(R.drawable.bottom_bar_new_application_icon);
					bottom_bar_mycontact
							.setImageResource(R.drawable.bottombar_myfriends_highlight);
					intent.setClass(SuleListActivity.this,ContactsListActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.bottom_bar_recent_contact:
				if (!ConversationListActivity.class.equals(SuleListActivity.this.getClass())){
					bottom_bar_mycontact
						.setImageResource(R.drawable.bottombar_myfriends);
					bottom_bar_new_application
						.setImageResource(R.drawable.bottom_bar_new_application_icon);
					bottom_bar_recent_contact
						.setImageResource(R.drawable.bottombar_recent_chat_highlight);
					intent.setClass(SuleListActivity.this,ConversationListActivity.class);
					startActivity(intent);
				}				
				break;
			case R.id.bottom_bar_search_friend:
				// Unlike the other cases, search runs on every screen: it resets these two icons
				// and listeners, then opens the search UI.
				bottom_bar_mycontact
						.setImageResource(R.drawable.bottom_bar_mycontact);
				bottom_bar_mycontact
						.setOnClickListener(bottomClickListener);
				bottom_bar_recent_contact
						.setImageResource(R.drawable.bottom_bar_recent_contact);
				bottom_bar_recent_contact
						.setOnClickListener(bottomClickListener);
				onSearchRequested();
				break;
			case R.id.bottom_bar_new_application:

				if (!ShowAppsActivity.class.equals(SuleListActivity.this.getClass())){
					bottom_bar_recent_contact
					.setImageResource(R.drawable.bottombar_recent_chat);
			       	bottom_bar_mycontact
			       		.setImageResource(R.drawable.bottombar_myfriends);
			       	bottom_bar_new_application
      		         	.setImageResource(R.drawable.bottom_bar_new_application_icon_highlight);
				
			       	intent.setClass(SuleListActivity.this,ShowAppsActivity.class);
			       	startActivity(intent);
				}
		       
		           break;
			case R.id.bottom_bar_back:
				SuleLog.println("Click Back Button");
				onBackButtonDown();
				break;
			case R.id.bottom_bar_setting:
					// Opens a new SettingActivity on every tap, without a current-screen check.
					intent.setClass(SuleListActivity.this,SettingActivity.class);
					startActivity(intent);	
		         	break;
			}
		}
	};

	/**
	 * Requests a collection right away, then sleeps 300000 ms (300 s). A thrown exception is
	 * skipped, and an interrupt during the sleep ends the thread.
	 */
	private Runnable gc_runnable = new Runnable() {

		@Override
		public void run() {
			while (true) {
				try {
					System.gc();
				} catch (Exception e) {
					// ignore and retry after the next sleep
				} finally {
					try {
						Thread.sleep(300000L);
					} catch (InterruptedException ie) {
						return;
					}
				}
			}
		}
	};

	/**
	 * Toggles the whole bottom bar on every focus change, gained or lost, so losing focus and
	 * regaining it hides the bar and then shows it again.
	 */
	protected View.OnFocusChangeListener textview_focus_change = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			SuleListActivity.this.triggerBottomButtonVisibility();
		}
	};

	protected void prepareBottomButtons() {
		// The default set shows recent chats, my contacts and back, and hides search, new
		// application, settings and add image.
		prepareBottomButtons(null);
	}

	/**
	 * Must run after the content view is set, since every button is found with findViewById. A
	 * button whose id is absent from the list is hidden: recent and contacts become INVISIBLE and
	 * keep their space, while the others become GONE. Visible navigation buttons get the shared
	 * click listener and a highlighted icon when this activity is exactly their screen. The
	 * add-image view is only shown or hidden and gets no listener here.
	 */
	protected void prepareBottomButtons(List<Integer> visible_btn_id) {
		if (visible_btn_id == null) {
			visible_btn_id = new ArrayList<Integer>();
			visible_btn_id.add(R.id.bottom_bar_recent_contact);
			visible_btn_id.add(R.id.bottom_bar_mycontacts);
			visible_btn_id.add(R.id.bottom_bar_back);
		}

		bottom_bar_recent_contact = (ImageView) findViewById(R.id.bottom_bar_recent_contact);
		bottom_bar_mycontact = (ImageView) findViewById(R.id.bottom_bar_mycontacts);
		bottom_bar_back = (ImageView) findViewById(R.id.bottom_bar_back);
		bottom_bar_search_friend = (ImageView) findViewById(R.id.bottom_bar_search_friend);
		bottom_bar_new_application = (ImageView) findViewById(R.id.bottom_bar_new_application);
		bottom_bar_setting = (ImageView) findViewById(R.id.bottom_bar_setting);
		bottom_bar_add_image = (ImageView) findViewById(R.id.choose_image);
		if (bottom_bar_recent_contact != null) {
			if (visible_btn_id.contains(R.id.bottom_bar_recent_contact)) {
				bottom_bar_recent_contact.setVisibility(View.VISIBLE);
				bottom_bar_recent_contact
						.setOnClickListener(bottomClickListener);
				if(ConversationListActivity.class.equals(this.getClass())){
					bottom_bar_recent_contact.setImageResource(R.drawable.bottombar_recent_chat_highlight);
				}
				else{
					bottom_bar_recent_contact.setImageResource(R.drawable.bottombar_recent_chat);
				}
					
			} else {
				bottom_bar_recent_contact.setVisibility(View.INVISIBLE);
			}
		}

		if (bottom_bar_mycontact != null) {
			if (visible_btn_id.contains(R.id.bottom_bar_mycontacts)) {
				bottom_bar_mycontact.setVisibility(View.VISIBLE);
				bottom_bar_mycontact.setOnClickListener(bottomClickListener);
				if(ContactsListActivity.class.equals(this.getClass())){
					bottom_bar_mycontact.setImageResource(R.drawable.bottombar_myfriends_highlight);
				}
				else{
					bottom_bar_mycontact.setImageResource(R.drawable.bottombar_myfriends);
				}
			} else {
				bottom_bar_mycontact.setVisibility(View.INVISIBLE);
			}
		}

		if (bottom_bar_back != null) {
			if (visible_btn_id.contains(R.id.bottom_bar_back)) {
				bottom_bar_back.setVisibility(View.VISIBLE);
				bottom_bar_back.setOnClickListener(bottomClickListener);
			} else {
				bottom_bar_back.setVisibility(View.GONE);
			}
		}

		if (bottom_bar_search_friend != null) {
			if (visible_btn_id.contains(R.id.bottom_bar_search_friend)) {
				bottom_bar_search_friend.setVisibility(View.VISIBLE);
				bottom_bar_search_friend
						.setOnClickListener(bottomClickListener);
			} else {
				bottom_bar_search_friend.setVisibility(View.GONE);
			}
		}

		if (bottom_bar_new_application != null) {
			if (visible_btn_id.contains(R.id.bottom_bar_new_application)) {
				bottom_bar_new_application.setVisibility(View.VISIBLE);
				bottom_bar_new_application
						.setOnClickListener(bottomClickListener);
				if(ShowAppsActivity.class.equals(this.getClass())){
					bottom_bar_new_application
							.setImageResource(R.drawable.bottom_bar_new_application_icon_highlight);
				}
				else{
					bottom_bar_new_application
						.setImageResource(R.drawable.bottom_bar_new_application_icon);
				}
			} else {
				bottom_bar_new_application.setVisibility(View.GONE);
			}
		}

		if (bottom_bar_setting != null) {
			if (visible_btn_id.contains(R.id.bottom_bar_setting)) {
				bottom_bar_setting.setVisibility(View.VISIBLE);
				bottom_bar_setting.setOnClickListener(bottomClickListener);
			} else {
				bottom_bar_setting.setVisibility(View.GONE);
			}
		}
		
		if (bottom_bar_add_image != null) {
			if (visible_btn_id.contains(R.id.choose_image)) {
				bottom_bar_add_image.setVisibility(View.VISIBLE);
			} else {
				bottom_bar_add_image.setVisibility(View.GONE);
			}
		}
	}
	

	protected void triggerBottomButtonVisibility() {
		// Does nothing when the layout has no bar. Otherwise VISIBLE becomes GONE, and INVISIBLE
		// or GONE becomes VISIBLE.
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
	 * Unlike the bottom bar, this brings an existing contacts list to the top and clears the
	 * activities above it.
	 */
	protected void toContactListActivity() {
		Intent intent = new Intent();
		intent.setClass(this, ContactsListActivity.class);
		// clear task stack
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	protected void toConversationListActivity() {
		Intent intent = new Intent();
		intent.setClass(this, ConversationListActivity.class);
		// clear task stack
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Sends the user to the launcher's home screen without finishing this activity.
	 */
	protected void toHome() {
		Intent homeIntent = new Intent("android.intent.action.MAIN");
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		homeIntent.addCategory("android.intent.category.HOME");
		startActivity(homeIntent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only delegates to the superclass.
		super.onConfigurationChanged(newConfig);
	}

	protected String getTotalMemory() {
		// Integer division truncates, so 1,500,000 bytes gives "1464 KB".
		return String.valueOf(rt.totalMemory() / 1024) + " KB";
	}

	protected String getFreeMemory() {
		return String.valueOf(rt.freeMemory() / 1024) + " KB";
	}

	protected String getUsedMemory() {
		// Used memory is the allocated heap minus its free part; 8192 KB total and 3072 KB free
		// gives "5120 KB".
		return String.valueOf((rt.totalMemory() - rt.freeMemory()) / 1024)
				+ " KB";
	}
}
