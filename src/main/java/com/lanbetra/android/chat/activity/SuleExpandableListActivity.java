/*
 * Base expandable-list activity that starts and binds the SMS service when it is created. Once the
 * binder arrives, it caches the service's factory, session and local data access, and then runs
 * the ready hooks. Binding is asynchronous, so the onStart and onResume of a fresh instance can
 * run before isReady is set and skip their after-ready hooks; later visits run them. The class
 * also wires a shared bottom bar of image buttons whose highlight depends on the exact runtime
 * class. It runs a low-priority thread that requests garbage collection until onDestroy interrupts
 * it.
 */
package com.lanbetra.android.chat.activity;

import android.app.ExpandableListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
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

public abstract class SuleExpandableListActivity extends ExpandableListActivity  {
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;
	private Runtime rt = Runtime.getRuntime();
	protected SuleSmsService suleService;
	protected AppFactory factory;
	protected Session session;
	protected LocalDataAccess localDataAccess;
	/**
	 * Set only in onServiceConnected and never cleared, not even on disconnect; it gates the start
	 * and bind calls and the after-ready start and resume hooks.
	 */
	private boolean isReady = false;

	protected ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName cn, IBinder ibinder) {
			// The cast requires the binder to be the service's own SuleBinder. All four fields are
			// filled before isReady and onService, so a subclass's onService can use them
			// directly.
			suleService = ((SuleSmsService.SuleBinder) ibinder).getService();
			factory = suleService.getAppFactory();
			session = factory.getSession();
			localDataAccess = factory.getLocalDataAccess();
			isReady = true;
			onService();
		}

		// Disconnection leaves the cached service, factory, session and isReady as they were.
		@Override
		public void onServiceDisconnected(ComponentName cn) {
		}
	};

	@Override
	protected void onCreate(Bundle bundle) {
		// Applied before super.onCreate so the heap target is in place before any layout or list
		// work begins.
		VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);
		super.onCreate(bundle);
		gc_thread = new Thread(gc_runnable);
		gc_thread.setPriority(Thread.MIN_PRIORITY);
		gc_thread.start();
		// On a fresh instance isReady is false, so both guards pass. Starting before binding keeps
		// the service running after onDestroy unbinds it.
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
			bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting wakes the gc thread from its sleep; the resulting InterruptedException ends
		// its loop.
		gc_thread.interrupt();
		unbindService(connection);
	}

	/**
	 * Do what you want to do when Service is ready.
	 */
	protected void onService() {
		// Default hook called once per connection from onServiceConnected; subclasses override it
		// to load data that needs the service.
		SuleLog.i("SuleActivity.onService", "Call By " + this.getClass().toString());
	}

	protected void onResumeAfterReady() {
		SuleLog.i("SuleActivity.onResumeAfterReady", "Call By "+ this.getClass().toString());
	}

	protected void onResume() {
		super.onResume();
		if(isReady) {
			onResumeAfterReady();
		}
	}
	
	protected void onStartAfterReady() {
		SuleLog.i("SuleActivity.onResumeAfterReady", "Call By " + this.getClass().toString());
	}

	protected void onStart() {
		super.onStart();
		if(isReady) {
			onStartAfterReady();
		}
	}
	
	/**
	 * Returns false while session is still null, which is the case before the service connects.
	 * Otherwise, if the user logged in before, it opens the conversation list, finishes this
	 * activity and returns true.
	 */
	protected boolean checkLogin() {
		SuleLog.i("SuleActivity.checkLogin", "Call By " + this.getClass().toString());
		boolean returnValue = false;
		if (session != null && session.isLoginedBefore()) {
			returnValue = true;
			Intent intent = new Intent();
			intent.setClass(SuleExpandableListActivity.this,
					ConversationListActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses an existing conversation list below in the task and
			// removes the activities above it, rather than stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		return returnValue;
	}
	
	/**
	 * Empty by default; the bottom bar's back button calls it, so a subclass must override it for
	 * back to do anything.
	 */
	protected void onBackButtonDown() {
		
	}
	
	protected void prepareBottomButtons() {
		prepareBottomButtons(null);
	}
	
	/**
	 * Opens the launcher home screen without finishing this activity, so it stays in its task.
	 */
	protected void toHome() {
		 Intent intent = new Intent(Intent.ACTION_MAIN);
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.addCategory(Intent.CATEGORY_HOME);
         startActivity(intent);
	}
	
	/**
	 * A null list means recent contacts, my contacts and back. Views absent from the layout are
	 * skipped. Hidden recent and contacts buttons become INVISIBLE and keep their space, while the
	 * others become GONE. Example: the default list on ContactsListActivity shows recent in its
	 * normal icon, contacts highlighted and back, and hides search, new application and setting.
	 */
	protected void prepareBottomButtons(List<Integer> showIds) {
		if(showIds == null) {
			showIds = new ArrayList<Integer>();
			showIds.add(R.id.bottom_bar_recent_contact);
			showIds.add(R.id.bottom_bar_mycontacts);
			showIds.add(R.id.bottom_bar_back);
		}
		bottom_bar_recent_contact = (ImageView)findViewById(R.id.bottom_bar_recent_contact);
		bottom_bar_mycontact = (ImageView)findViewById(R.id.bottom_bar_mycontacts);
		bottom_bar_back = (ImageView)findViewById(R.id.bottom_bar_back);
		bottom_bar_search_friend = (ImageView)findViewById(R.id.bottom_bar_search_friend);
		bottom_bar_new_application = (ImageView)findViewById(R.id.bottom_bar_new_application);
		bottom_bar_setting = (ImageView)findViewById(R.id.bottom_bar_setting);
		if(bottom_bar_recent_contact != null) {
			if(showIds.contains(R.id.bottom_bar_recent_contact)) {
				bottom_bar_recent_contact.setVisibility(View.VISIBLE);
				bottom_bar_recent_contact.setOnClickListener(bottomClickListener);
				// The highlight uses exact class equality, so a subclass of
				// ConversationListActivity gets the normal icon.
				if(ConversationListActivity.class.equals(this.getClass())) {
					bottom_bar_recent_contact.setImageResource(R.drawable.bottombar_recent_chat_highlight);
				} else {
					bottom_bar_recent_contact.setImageResource(R.drawable.bottombar_recent_chat);
				}
			} else {
				bottom_bar_recent_contact.setVisibility(View.INVISIBLE);
			}
		}
		if(bottom_bar_mycontact != null) {
			if(showIds.contains(R.id.bottom_bar_mycontacts)) {
				bottom_bar_mycontact.setVisibility(View.VISIBLE);
				bottom_bar_mycontact.setOnClickListener(bottomClickListener);
				if(ContactsListActivity.class.equals(this.getClass())) {
					bottom_bar_mycontact.setImageResource(R.drawable.bottombar_myfriends_highlight);
				} else {
					bottom_bar_mycontact.setImageResource(R.drawable.bottombar_myfriends);
				}
			} else {
				bottom_bar_mycontact.setVisibility(View.INVISIBLE);
			}
		}
		if(bottom_bar_back != null) {
			if(showIds.contains(R.id.bottom_bar_back)) {
				bottom_bar_back.setVisibility(View.VISIBLE);
				bottom_bar_back.setOnClickListener(bottomClickListener);
			} else {
				bottom_bar_back.setVisibility(View.GONE);
			}
		}
		if(bottom_bar_search_friend != null) {
			if(showIds.contains(R.id.bottom_bar_search_friend)) {
				bottom_bar_search_friend.setVisibility(View.VISIBLE);
				bottom_bar_search_friend.setOnClickListener(bottomClickListener);
			} else {
				bottom_bar_search_friend.setVisibility(View.GONE);
			}
		}
		if(bottom_bar_new_application != null) {
			if(showIds.contains(R.id.bottom_bar_new_application)) {
				bottom_bar_new_application.setVisibility(View.VISIBLE);
				bottom_bar_new_application.setOnClickListener(bottomClickListener);
				if(ShowAppsActivity.class.equals(this.getClass())) {
					bottom_bar_new_application.setImageResource(R.drawable.bottom_bar_new_application_icon_highlight);
				} else {
					bottom_bar_new_application.setImageResource(R.drawable.bottom_bar_new_application_icon);
				}
			} else {
				bottom_bar_new_application.setVisibility(View.GONE);
			}
		}
		if(bottom_bar_setting != null) {
			if(showIds.contains(R.id.bottom_bar_setting)) {
				bottom_bar_setting.setVisibility(View.VISIBLE);
				bottom_bar_setting.setOnClickListener(bottomClickListener);
			} else {
				bottom_bar_setting.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The contacts, recent and new-application buttons do nothing when pressed on their own
	 * screen. Otherwise they move the highlight and start that screen without flags, so a new
	 * instance is pushed onto the stack.
	 */
	private View.OnClickListener bottomClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch(v.getId()) {
			case R.id.bottom_bar_back:
				SuleLog.println("Click Back Button");
				SuleExpandableListActivity.this.onBackButtonDown();
				break;
			case R.id.bottom_bar_mycontacts:
				if(!ContactsListActivity.class.equals(SuleExpandableListActivity.this.getClass())) {
					// These calls assume all three navigation views were found, even though
					// prepareBottomButtons tolerates missing ones.
					bottom_bar_recent_contact.setImageResource(R.drawable.bottombar_recent_chat);
					bottom_bar_new_application.setImageResource(R.drawable.bottom_bar_new_application_icon);
					bottom_bar_mycontact.setImageResource(R.drawable.bottombar_myfriends_highlight);
					intent.setClass(SuleExpandableListActivity.this, ContactsListActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.bottom_bar_recent_contact:
				if(!ConversationListActivity.class.equals(SuleExpandableListActivity.this.getClass())) {
					bottom_bar_mycontact.setImageResource(R.drawable.bottombar_myfriends);
					bottom_bar_new_application.setImageResource(R.drawable.bottom_bar_new_application_icon);
					bottom_bar_recent_contact.setImageResource(R.drawable.bottombar_recent_chat_highlight);
					intent.setClass(SuleExpandableListActivity.this, ConversationListActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.bottom_bar_search_friend:
				// Search resets the two icons to different drawables from the ones used elsewhere,
				// re-attaches their listener, then opens the activity's search UI.
				bottom_bar_mycontact.setImageResource(R.drawable.bottom_bar_mycontact);
				bottom_bar_mycontact.setOnClickListener(bottomClickListener);
				bottom_bar_recent_contact.setImageResource(R.drawable.bottom_bar_recent_contact);
				bottom_bar_recent_contact.setOnClickListener(bottomClickListener);
				SuleExpandableListActivity.this.onSearchRequested();
				break;
			case R.id.bottom_bar_new_application:
				if(!ShowAppsActivity.class.equals(SuleExpandableListActivity.this.getClass())) {
					bottom_bar_recent_contact.setImageResource(R.drawable.bottombar_recent_chat);
					bottom_bar_mycontact.setImageResource(R.drawable.bottombar_myfriends);
					bottom_bar_new_application.setImageResource(R.drawable.bottom_bar_new_application_icon_highlight);
					intent.setClass(SuleExpandableListActivity.this, ShowAppsActivity.class);
					startActivity(intent);
				}
				break;
			// Settings opens on every press, with no check of the current screen.
			case R.id.bottom_bar_setting:
				intent.setClass(SuleExpandableListActivity.this, SettingActivity.class);
				startActivity(intent);
				break;
			}
		}
	};
	
	protected ImageView bottom_bar_recent_contact;
	protected ImageView bottom_bar_mycontact;
	protected ImageView bottom_bar_back;
	protected ImageView bottom_bar_search_friend;
	protected ImageView bottom_bar_new_application;
	protected ImageView bottom_bar_setting;
	
	/**
	 * Fires on both gaining and losing focus, so each focus change toggles the bottom bar once.
	 */
	protected View.OnFocusChangeListener textview_focus_change = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			triggerBottomButtonVisibility();
		}
	};
	
	/**
	 * Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE; VISIBLE becomes GONE.
	 * Nothing happens if the layout lacks the bar.
	 */
	protected void triggerBottomButtonVisibility() {
		View v = findViewById(R.id.lineal_bottom_bar);
		if(v != null) {
			if(v.getVisibility() == View.VISIBLE) {
				v.setVisibility(View.GONE);
			} else {
				v.setVisibility(View.VISIBLE);
			}
		}
	}
	
	protected void toContactListActivity() {
		Intent intent = new Intent();
		intent.setClass(SuleExpandableListActivity.this,
				ContactsListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
	}
	
	protected void toConversationListActivity() {
		Intent intent = new Intent();
		intent.setClass(SuleExpandableListActivity.this,
				ConversationListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	private Thread gc_thread;
	// Requests a garbage collection every five minutes until the thread is interrupted.
	private Runnable gc_runnable = new Runnable() {
		public void run() {
			try {
				while (true) {
					// Errors from the gc request are swallowed. The sleep sits in finally, so
					// every pass waits 300000 ms; an interrupt during the sleep reaches the outer
					// catch and ends the thread.
					try {
						System.gc();
					} catch (Exception e) {
					} finally {
						Thread.sleep(300000);
					}
				}
			} catch (InterruptedException e) {
			}
		}
	};
	
	/**
	 * Integer division truncates, so 1,048,575 bytes gives "1023 KB".
	 */
	protected String getTotalMemory() {
		return (rt.totalMemory() / 1024) + " KB";
	}

	protected String getFreeMemory() {
		return (rt.freeMemory() / 1024) + " KB";
	}

	protected String getUsedMemory() {
		// Used memory is the heap currently allocated minus its free part. Both are read
		// separately, so the difference can be slightly stale if allocation happens in between.
		return ((rt.totalMemory() - rt.freeMemory()) / 1024) + " KB";
	}
}
