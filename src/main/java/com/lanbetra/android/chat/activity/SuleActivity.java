/*
 * Base activity that the app's screens extend. On creation it gives itself to the RTP sender and
 * receiver as context, starts a low-priority thread that asks for garbage collection, and starts
 * and binds SuleSmsService. The binding callback fills factory, session and localDataAccess, sets
 * isReady and calls onService. After that, onResume also calls onResumeAfterReady. The class also
 * builds the bottom navigation bar from an allow-list and sends its clicks to the list screens,
 * search, settings or the subclass's back hook.
 */
package com.lanbetra.android.chat.activity;

import android.app.Activity;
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
import com.lanbetra.android.chat.util.ActivityUtil;
import com.lanbetra.android.chat.util.SuleLog;

import java.util.ArrayList;
import java.util.List;

import org.sipdroid.media.RtpStreamReceiver;
import org.sipdroid.media.RtpStreamSender;

public abstract class SuleActivity extends Activity {
	/**
	 * Stays null until onServiceConnected runs, as do suleService, session and localDataAccess, so
	 * subclasses must wait for onService before using them.
	 */
	protected AppFactory factory;
	protected SuleSmsService suleService;
	protected Session session;
	protected LocalDataAccess localDataAccess;
	protected ImageView bottom_bar_mycontact;
	protected ImageView bottom_bar_recent_contact;
	protected ImageView bottom_bar_back;
	protected ImageView bottom_bar_setting;
	protected ImageView bottom_bar_new_application;
	protected ImageView bottom_bar_search_friend;

	private Thread gc_thread;
	/**
	 * Sleeps between collections and exits on interruption, so it runs until onDestroy interrupts
	 * it.
	 */
	private Runnable gc_runnable = new Runnable(){

		@Override
		public void run() {
			// If interrupt lands while System.gc is running, the interrupted flag stays set. The
			// next sleep then throws at once, so the loop still ends.
			while(true) try {
				try {
					System.gc();
				} catch (Exception e) {
				}
				// 1000 * 60 * 5 = 300,000 ms between collections.
				Thread.sleep(1000 * 60 * 5);
			} catch (InterruptedException e) {
				break;
			}
			
		}
		
	}; 

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// create contexts for media
		RtpStreamSender.setContext(this);
		RtpStreamReceiver.setContext(this);
		
		// release no use memory every 5 minutes
		gc_thread = new Thread(gc_runnable);
		gc_thread.setPriority(Thread.MIN_PRIORITY);
		gc_thread.start();
		
		// Starting the service before binding means it keeps running after unbindService in
		// onDestroy, rather than living only while bound.
		startSuleService();
		bindSuleService();
		
	}

	/**
	 * Set only in onServiceConnected. It guards the start and bind calls and lets onResume tell
	 * whether the service fields are filled yet.
	 */
	private boolean isReady = false;
	private void startSuleService(){
		if(!isReady){
			Intent startSe = new Intent(SuleActivity.this,
					SuleSmsService.class);
			startService(startSe);
		}
	}
	
	private void bindSuleService() {
		if(!isReady){
			Intent intent = new Intent();
			intent.setClass(SuleActivity.this, SuleSmsService.class);
			bindService(intent, connection, BIND_AUTO_CREATE);
		}
	}


	/**
	 * Binding is asynchronous, so this callback normally fires after onCreate and often after the
	 * first onResume has already returned.
	 */
	protected ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast needs the binder returned by SuleSmsService to be its SuleBinder.
			suleService = ((SuleSmsService.SuleBinder) service).getService();
			factory = suleService.getAppFactory();
			session = factory.getSession();
			localDataAccess = factory.getLocalDataAccess();
			// Marked ready before onService, so overrides of onService see isReady true and every
			// service field set.
			isReady = true;
			onService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends this screen's gc thread, which would otherwise outlive the activity.
		gc_thread.interrupt();
		// Releases the binding made in bindSuleService with the same connection object.
		unbindService(connection);
	}
	
	protected void onService(){
		SuleLog.i("SuleActivity.onService", "Call By "+this.getClass().toString());
	}
	
	protected void onResumeAfterReady(){
		SuleLog.i("SuleActivity.onResumeAfterReady", "Call By "+this.getClass().toString());
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// On the first resume the service is usually not connected yet, so this hook is skipped.
		// Subclasses get onService for that first arrival instead.
		if(this.isReady){
			this.onResumeAfterReady();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		SuleLog.println("Call onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}

	protected boolean checkLogin() {
		SuleLog.i("SuleActivity.checkLogin", "Call By "+this.getClass().toString());
		// Before the service connects, session is null and this returns false. When it returns
		// true, this activity has already been finished and the caller should stop its own setup.
		if (session != null && session.isLoginedBefore()) {
			Intent intent = new Intent();
			intent.setClass(this, ConversationListActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses a running ConversationListActivity, removing the
			// activities above it instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			this.finish();
			return true;
		}
		return false;
	}

	/**
	 * do nothing in general. should override this method in Activities which
	 * support back button
	 */
	protected void onBackButtonDown(){};

	/**
	 * default bottom buttons = R.id.bottom_bar_recent_contact,
	 * R.id.bottom_bar_mycontacts, R.id.bottom_bar_back
	 */
	protected void prepareBottomButtons(){
		prepareBottomButtons(null);
	}
	
	/**
	 * @param allowList
	 *            list of constant of buttons which you want to show on bottom
	 *            bar, like R.id.bottom_bar_back, R.id.bottom_bar_mycontacts
	 */
	protected void prepareBottomButtons(List<Integer> allowList) {
		// Null means the default of recent, contacts and back. An empty list hides every button.
		if (allowList == null) {
			allowList = new ArrayList<Integer>();
			allowList.add(R.id.bottom_bar_recent_contact);
			allowList.add(R.id.bottom_bar_mycontacts);
			allowList.add(R.id.bottom_bar_back);
		}

		bottom_bar_recent_contact = (ImageView) this
				.findViewById(R.id.bottom_bar_recent_contact);
		bottom_bar_mycontact = (ImageView) this
				.findViewById(R.id.bottom_bar_mycontacts);
		bottom_bar_back = (ImageView) this.findViewById(R.id.bottom_bar_back);
		bottom_bar_search_friend = (ImageView) this
				.findViewById(R.id.bottom_bar_search_friend);
		bottom_bar_new_application = (ImageView) this
				.findViewById(R.id.bottom_bar_new_application);
		bottom_bar_setting = (ImageView) this
				.findViewById(R.id.bottom_bar_setting);

		// A missing view is skipped, so layouts may hold any subset of the six buttons.
		if (bottom_bar_recent_contact != null) {
			if (allowList.contains(R.id.bottom_bar_recent_contact)) {
				bottom_bar_recent_contact.setVisibility(View.VISIBLE);
				bottom_bar_recent_contact
						.setOnClickListener(bottomClickListener);

				// The exact class is compared, so a subclass of ConversationListActivity does not
				// get the highlighted icon.
				if (ConversationListActivity.class.equals(this.getClass())){
					bottom_bar_recent_contact
							.setImageResource(R.drawable.bottombar_recent_chat_highlight);
				}else{
					bottom_bar_recent_contact
							.setImageResource(R.drawable.bottombar_recent_chat);
				}
			} else
				bottom_bar_recent_contact.setVisibility(View.INVISIBLE);
		}

		if (bottom_bar_mycontact != null) {
			if (allowList.contains(R.id.bottom_bar_mycontacts)) {
				bottom_bar_mycontact.setVisibility(View.VISIBLE);
				bottom_bar_mycontact.setOnClickListener(bottomClickListener);
				if (ContactsListActivity.class.equals(this.getClass())){
					bottom_bar_mycontact
							.setImageResource(R.drawable.bottombar_myfriends_highlight);
				}else{
					bottom_bar_mycontact
							.setImageResource(R.drawable.bottombar_myfriends);
				}
			} else
				bottom_bar_mycontact.setVisibility(View.INVISIBLE);
		}

		if (bottom_bar_back != null) {
			if (allowList.contains(R.id.bottom_bar_back)) {
				bottom_bar_back.setVisibility(View.VISIBLE);
				bottom_bar_back.setOnClickListener(bottomClickListener);
			} else
				bottom_bar_back.setVisibility(View.GONE);
		}

		if (bottom_bar_search_friend != null) {
			if (allowList.contains(R.id.bottom_bar_search_friend)) {
				bottom_bar_search_friend.setVisibility(View.VISIBLE);
				bottom_bar_search_friend
						.setOnClickListener(bottomClickListener);
			} else
				bottom_bar_search_friend.setVisibility(View.GONE);
		}

		if (bottom_bar_new_application != null) {
			if (allowList.contains(R.id.bottom_bar_new_application)) {
				bottom_bar_new_application.setVisibility(View.VISIBLE);
				bottom_bar_new_application
						.setOnClickListener(bottomClickListener);
			} else
				bottom_bar_new_application.setVisibility(View.GONE);
		}

		if (bottom_bar_setting != null) {
			if (allowList.contains(R.id.bottom_bar_setting)) {
				bottom_bar_setting.setVisibility(View.VISIBLE);
				bottom_bar_setting.setOnClickListener(bottomClickListener);
			} else
				bottom_bar_setting.setVisibility(View.GONE);
		}
	}

	private View.OnClickListener bottomClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.bottom_bar_recent_contact:
				// Clicking the button for the screen already shown does nothing.
				if (ConversationListActivity.class.equals(SuleActivity.this
						.getClass()))
					return;
				bottom_bar_mycontact
						.setImageResource(R.drawable.bottombar_myfriends);
				bottom_bar_recent_contact
						.setImageResource(R.drawable.bottombar_recent_chat_highlight);
				intent.setClass(SuleActivity.this,
						ConversationListActivity.class);
				// No flags are set here, so each click pushes a new list activity onto the stack,
				// unlike toConversationListActivity.
				startActivity(intent);
				break;
			case R.id.bottom_bar_mycontacts:
				if (ContactsListActivity.class.equals(SuleActivity.this
						.getClass()))
					return;
				bottom_bar_recent_contact
						.setImageResource(R.drawable.bottombar_recent_chat);
				bottom_bar_mycontact
						.setImageResource(R.drawable.bottombar_myfriends_highlight);
				intent.setClass(SuleActivity.this, ContactsListActivity.class);
				startActivity(intent);
				break;
			case R.id.bottom_bar_back:
			    SuleLog.println("Click Back Button");
				// Subclasses decide what back does. The default hook is empty.
				onBackButtonDown();
				break;
			case R.id.bottom_bar_search_friend:
				bottom_bar_mycontact
						.setImageResource(R.drawable.bottom_bar_mycontact);
				bottom_bar_mycontact
						.setOnClickListener(bottomClickListener);

				bottom_bar_recent_contact
						.setImageResource(R.drawable.bottom_bar_recent_contact);
				bottom_bar_recent_contact
						.setOnClickListener(bottomClickListener);
				// Resets both list icons to their plain state before opening the system search.
				SuleActivity.this.onSearchRequested();
				break;
			case R.id.bottom_bar_new_application:
				ActivityUtil.alert(getApplicationContext(),
						getString(R.string.developing_new_application), null);
				break;
			case R.id.bottom_bar_setting:
				intent.setClass(SuleActivity.this, SettingActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * listener for all edittextviews that want to hide or show bottom button
	 * bars
	 */
	protected View.OnFocusChangeListener textview_focus_change = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Both gaining and losing focus toggle the bar. So focusing a field hides a visible
			// bar, and leaving it shows the bar again.
			triggerBottomButtonVisibility();
		}
	};

	/**
	 * toggles the visibility of the bottom button bar
	 */
	protected void triggerBottomButtonVisibility() {
		// Screens without lineal_bottom_bar are ignored.
		View bottom_bar_layout = this.findViewById(R.id.lineal_bottom_bar);
		if (bottom_bar_layout != null) {
			if (bottom_bar_layout.getVisibility() == View.VISIBLE)
				bottom_bar_layout.setVisibility(View.GONE);
			else
				bottom_bar_layout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reuses a running ContactsListActivity with the same flags as checkLogin, without finishing
	 * this screen.
	 */
	protected void toContactListActivity(){
		Intent intent = new Intent();
		intent.setClass(SuleActivity.this, ContactsListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	
	protected void toConversationListActivity(){
		Intent intent = new Intent();
		intent.setClass(SuleActivity.this, ConversationListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	
	// =========================memory==============================
	private Runtime rt = Runtime.getRuntime();

	/**
	 * Integer division by 1024 truncates: 3,000,000 bytes gives "2929 KB".
	 */
	protected String getTotalMemory() {
		return rt.totalMemory() / 1024 + " KB";
	}

	protected String getFreeMemory() {
		return rt.freeMemory() / 1024 + " KB";
	}

	protected String getUsedMemory() {
		// Used memory is the heap the runtime has claimed minus its free part, not the maximum
		// heap.
		return (rt.totalMemory() - rt.freeMemory()) / 1024 + " KB";
	}

}
