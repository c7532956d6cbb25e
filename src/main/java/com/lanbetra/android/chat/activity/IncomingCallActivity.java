/*
 * Shows an incoming voice call and carries it from ringing to its end. onCreate takes a wake lock,
 * starts the timer and reads the caller's username from the intent. onService runs once the
 * factory and service are available; it wires the buttons, registers for commands and fills in the
 * caller's name and phone. Accept, reject and hang up each do their remote work in an AsyncTask,
 * then switch buttons and status text on the UI thread, while the shared voip access holds the
 * call status each step sets. Remote hangups and ERROR status events end the call through the same
 * hungupMyselfActivity cleanup, and onStop and onDestroy release the wake lock and restore the
 * keyguard.
 */
package com.lanbetra.android.chat.activity;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.lanbetra.R;
import com.lanbetra.android.chat.command.Command;
import com.lanbetra.android.chat.command.CommandListener;
import com.lanbetra.android.chat.command.HangupCallCommand;
import com.lanbetra.android.chat.event.IncomingCallStatusChangeEvent;
import com.lanbetra.android.chat.ex.SuleConnectionException;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.net.RemoteAccess;
import com.lanbetra.android.chat.net.jabber.voip.JabberVoipAccess;
import com.lanbetra.android.chat.util.Constants;
import com.lanbetra.android.chat.util.IncomingCallWakeLock;
import com.lanbetra.android.chat.util.PresenterUtil;
import com.lanbetra.android.chat.util.SuleLog;

public class IncomingCallActivity extends SuleActivity implements IncomingCallStatusChangeEvent.Handler, CommandListener {

	private static final String TAG = "IncomingCallActivity";
	private Button accept, reject, hangup, returnToConversationButton;
	private TextView statusBox, nickNameBox, phoneBox;
	private String username;
	/**
	 * Non-null only between disableKeyguard and enableKeyguard; the null checks in both keep a
	 * second lock from being created and a re-enable from running twice.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;
	private RemoteAccess remoteAccess;
	private JabberVoipAccess voipRemoteAccess;
	private Chronometer timer;
	private ProgressDialog progressDialog;
	/**
	 * Holds the most recently created instance; getContext returns it and the call notification is
	 * cleared through it.
	 */
	private static Context context = null;
	private KeyguardManager keyguardManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_call_user);
		// Released by releaseLocks, which runs after reject, after hangup, in onStop and in
		// onDestroy.
		IncomingCallWakeLock.acquire(getApplicationContext());
		accept = (Button) findViewById(R.id.calling_receiver_accept);
		reject = (Button) findViewById(R.id.calling_receiver_reject);
		hangup = (Button) findViewById(R.id.calling_receiver_hangup);
		returnToConversationButton = (Button) findViewById(R.id.return_to_conversation);

		statusBox = (TextView) findViewById(R.id.calling_title);
		nickNameBox = (TextView) findViewById(R.id.calling_receiver_name);
		phoneBox = (TextView) findViewById(R.id.calling_receiver_phone);
		statusBox.setText(getString(R.string.receive_call));
		timer = (Chronometer) findViewById(R.id.calling_receiver_timer);
		username = getIntent().getStringExtra("username");

		// A null format makes the chronometer show plain elapsed time, which counts from the
		// moment this screen was created until hungupMyselfActivity stops it.
		timer.setFormat(null);
		
		timer.start();
		// The hangup button stays hidden until an accept succeeds, when it replaces accept and
		// reject.
		hangup.setVisibility(View.GONE);
		
		context = this;
		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		ExitActivity.activitys.add(this);
	}

	@Override
	protected void onService() {
		remoteAccess = factory.getRemoteAccess();
		voipRemoteAccess = factory.getVoipRemoteAccess();
		accept.setOnClickListener(clickListener);
		reject.setOnClickListener(clickListener);
		hangup.setOnClickListener(clickListener);
		returnToConversationButton.setOnClickListener(clickListener);

		suleService.addCommandListener(this);

		// Looks up the caller among the current session user's friends; with no match, the phone
		// box is blanked and the raw username is shown as the name.
		Contact contact_user = factory.getLocalDataAccess().findFriend(factory.getSession().getUsername(), username);
		if (contact_user != null) {
			phoneBox.setText(contact_user.getPhone());
			nickNameBox.setText(contact_user.getNickName());
		} else {
			phoneBox.setText("");
			nickNameBox.setText(username);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Called on every resume, but disableKeyguard creates a lock only when none is held, so
		// repeated resumes keep one lock.
		disableKeyguard();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A call notification is played when the screen leaves the foreground while the call still
		// rings, that is while it can still be accepted.
		if (accept.getVisibility() == View.VISIBLE) {
			PresenterUtil.playCallNotify(this);
		}
	}

	/**
	 * The ringing notification is stopped before accepting in the background; on failure nothing
	 * on screen changes, so the caller can still press accept or reject again.
	 */
	private void onAcceptButtonClick() {

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				voipRemoteAccess.setCurrentStatus(IncomingCallStatusChangeEvent.ACCEPTING);
				PresenterUtil.stopNotifySameAsInCalling();
				return voipRemoteAccess.onAcceptIncomingCall();
			}

			@Override
			protected void onPostExecute(Boolean acceptSuccess) {
				if (acceptSuccess) {
					voipRemoteAccess.setCurrentStatus(IncomingCallStatusChangeEvent.MEDIA_PREPAREING);
					// Status events reach this screen only after a successful accept, so ERROR
					// handling applies to an accepted call.
					factory.getEventBus().addHandler(IncomingCallStatusChangeEvent.TYPE, IncomingCallActivity.this);
					reject.setVisibility(View.GONE);
					accept.setVisibility(View.GONE);
					hangup.setVisibility(View.VISIBLE);
					statusBox.setText("媒体准备中...");
				}
			}
		}.execute();

	}

	/**
	 * The deny is sent to the voip layer first, then a hangup command goes to the caller if the
	 * account check passes; when the first check fails a second check with different arguments is
	 * tried, and a SuleConnectionException from it counts as failure.
	 */
	private void onRejectButtonClick() {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				voipRemoteAccess.setCurrentStatus(IncomingCallStatusChangeEvent.REJECTING);
				statusBox.setText("拒绝来电中...");
			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				boolean rejectSuccess = false;
				voipRemoteAccess.onDenyIncomingCall(null);

				if (remoteAccess.checkAccountIsLogined(false, false)) {
					sendHungupCommandToOppsiteSide();
					rejectSuccess = true;
				} else {
					try {
						if (remoteAccess.checkAccountIsLogined(false, true, true)) {
							sendHungupCommandToOppsiteSide();
							rejectSuccess = true;
						}
					} catch (SuleConnectionException e) {
						rejectSuccess = false;
					}
				}
				return rejectSuccess;

			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					hungupMyselfActivity();
					statusBox.setText("已经拒绝来电");
				} else {
					statusBox.setText("拒绝失败");
				}
			}
		}.execute();

		// Runs as soon as the task is queued, so the wake lock and keyguard are released without
		// waiting for the reject result.
		releaseLocks();
	}

	/**
	 * Same login checks as reject, but on success the local media is also torn down; the progress
	 * dialog opened in onPreExecute is closed in onPostExecute whatever the result.
	 */
	private void onHangupButtonClick() {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				voipRemoteAccess.setCurrentStatus(IncomingCallStatusChangeEvent.HANGING);
				statusBox.setText("挂断中...");
				showProgressDialog("挂断中...");
			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				boolean hangupSuccess = false;
				if (remoteAccess.checkAccountIsLogined(false, false)) {
					sendHungupCommandToOppsiteSide();
					hungupMyselfVoiceMedia();
					hangupSuccess = true;
				} else {
					try {
						if (remoteAccess.checkAccountIsLogined(false, true, true)) {
							sendHungupCommandToOppsiteSide();
							hungupMyselfVoiceMedia();
							hangupSuccess = true;
						}
					} catch (SuleConnectionException e) {
						hangupSuccess = false;
					}
				}
				return hangupSuccess;

			}

			@Override
			protected void onPostExecute(Boolean result) {
				closeProgressDialog();
				if (result) {
					hungupMyselfActivity();
					statusBox.setText("已经挂断");
				} else {
					statusBox.setText("挂断失败");
				}
			}
		}.execute();

		releaseLocks();
	}

	private void sendHungupCommandToOppsiteSide() {
		// The current call session id travels with the caller's and the local user's usernames in
		// the hangup command.
		String callVersion = voipRemoteAccess.getCallSessionId();
		suleService.sendCommand(HangupCallCommand.getCommand(username, callVersion, session.getUsername()));
	}

	/**
	 * Media teardown runs on its own thread, so neither the UI thread nor the calling task waits
	 * for it.
	 */
	private void hungupMyselfVoiceMedia() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				voipRemoteAccess.onHangupCall();
			}
		}).start();
	}

	/**
	 * Shared end-of-call cleanup for reject, hangup, a remote hangup and ERROR; it changes views,
	 * so it must run on the UI thread, and it leaves only the return button visible.
	 */
	private void hungupMyselfActivity() {
		timer.stop();
		PresenterUtil.stopNotifySameAsInCalling();
		factory.getEventBus().removeHandler(IncomingCallStatusChangeEvent.TYPE, this);
		suleService.removeCommandListener(this);
		accept.setVisibility(View.GONE);
		reject.setVisibility(View.GONE);
		hangup.setVisibility(View.GONE);
		returnToConversationButton.setVisibility(View.VISIBLE);
		voipRemoteAccess.setCurrentStatus(IncomingCallStatusChangeEvent.FREE_TIME);
	}

	private void onReturnToConversationButtonClick() {
		// Status is reset and both listeners dropped before finish, so no event or command reaches
		// the closing screen.
		voipRemoteAccess.setCurrentStatus(IncomingCallStatusChangeEvent.FREE_TIME);
		factory.getEventBus().removeHandler(IncomingCallStatusChangeEvent.TYPE, this);
		suleService.removeCommandListener(this);
		Intent intent = new Intent();
		intent.setClass(this, ConversationListActivity.class);
		PresenterUtil.clearCallNotification(context);
		finish();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.calling_receiver_hangup:
				onHangupButtonClick();
				break;
			case R.id.calling_receiver_reject:
				onRejectButtonClick();
				break;
			case R.id.calling_receiver_accept:
				onAcceptButtonClick();
				break;
			case R.id.return_to_conversation:
				onReturnToConversationButtonClick();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCallStatusChange(final IncomingCallStatusChangeEvent event) {
		SuleLog.d("IncomingCallActivity.onCallStatusChange", event.toString());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String status = "空闲状态";
				switch (event.getStatus()) {
				case IncomingCallStatusChangeEvent.BUSY:
					status = "正在忙";
					break;
				case IncomingCallStatusChangeEvent.WATING_CALL:
					status = "等待来电";
					break;
				case IncomingCallStatusChangeEvent.RECEIVED:
					status = "收到来电";
					break;
				case IncomingCallStatusChangeEvent.REJECTING:
					status = "拒绝接听来电中";
					break;
				case IncomingCallStatusChangeEvent.ACCEPTING:
					status = "接听来电中";
					break;
				case IncomingCallStatusChangeEvent.MEDIA_PREPAREING:
					status = "媒体准备中";
					break;
				case IncomingCallStatusChangeEvent.CALLING:
					status = "通话中";
					break;
				case IncomingCallStatusChangeEvent.HANGING:
					status = "挂断中";
					break;
				case IncomingCallStatusChangeEvent.ERROR:
					status = "发生错误了";
					hungupMyselfVoiceMedia();
					hungupMyselfActivity();
					break;
				default:
					break;
				}
				statusBox.setText(status);
			}
		});

	}

	@Override
	protected void onDestroy() {
		ExitActivity.activitys.remove(this);
		// Resets call status and drops both listeners, so a screen closed by any path stops
		// getting events; before onService there is nothing to reset or drop.
		if (voipRemoteAccess != null) {
			voipRemoteAccess.setCurrentStatus(IncomingCallStatusChangeEvent.FREE_TIME);
			suleService.removeCommandListener(this);
			factory.getEventBus().removeHandler(IncomingCallStatusChangeEvent.TYPE, this);
		}
		super.onDestroy();
		// Releasing again here is harmless: enableKeyguard does nothing once the lock field is
		// null.
		releaseLocks();
		PresenterUtil.clearCallNotification(context);
	}

	@Override
	public void onCommand(Command command) {
		SuleLog.i("IncomingCallActivity.onCommand", command.toString());

		if (command instanceof HangupCallCommand) {
			onHangupCallCommand((HangupCallCommand) command);
		}
	}

	private void onHangupCallCommand(HangupCallCommand command) {
		SuleLog.println("the user already hangup now, username " + username);
		// Media teardown is started from the command's thread, and only the view cleanup is posted
		// to the UI thread.
		hungupMyselfVoiceMedia();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hungupMyselfActivity();
				statusBox.setText("对方已经挂机");
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and search are swallowed, so these keys cannot leave the call screen; every other
		// key goes to the default handling.
		return (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) ? true : super.onKeyDown(keyCode, event);
	}

	public void closeProgressDialog() {
		// Relies on the dialog created by showProgressDialog; the hangup task is the only caller
		// of both and always shows it first.
		if (progressDialog.isShowing()) {
			progressDialog.cancel();
			progressDialog.dismiss();
		}
	}

	public void showProgressDialog(final String msg) {
		// A new dialog is built on every call and replaces the previous reference.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(msg);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public static Context getContext() {
		return context;
	}
	

	@Override
	protected void onStop() {
		super.onStop();
		releaseLocks();
	}
	
	private void disableKeyguard(){
		try{
			if(keyguardLock == null){
				keyguardLock = keyguardManager.newKeyguardLock("IncomingCallLock");
				keyguardLock.disableKeyguard();
			}
		}catch(Exception e){
			SuleLog.e(TAG, e.getMessage());
		}
	}
	
	private void enableKeyguard(){
		try{
			if(keyguardLock != null){
				keyguardLock.reenableKeyguard();
				keyguardLock = null;
			}
		}catch(Exception e){
			SuleLog.e(TAG, e.getMessage());
		}
	}
	
	private void releaseLocks(){
		try{
			// The wake lock goes first; an exception from either step is only logged, so lifecycle
			// callers continue normally.
			IncomingCallWakeLock.release();
			enableKeyguard();
		}catch(Exception e){
			SuleLog.e(TAG, e.getMessage());
		}
	}
	

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Keys in FORBID_KEYS are consumed on release and never reach the default handling.
		if (Constants.FORBID_KEYS.contains(keyCode)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
