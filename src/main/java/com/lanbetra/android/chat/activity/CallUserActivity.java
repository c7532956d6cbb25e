/*
 * Runs an outgoing voice call as a chain of stages, each recorded on the voip access object with
 * setCurrentStatus. The stages are: confirm the chat account is logged in; send an
 * AudioCcciaCommand and wait up to 30 seconds for the callee's support reply through onCommand;
 * confirm login to the voice server; then dial and wait 60 seconds. Network checks run in
 * AsyncTasks that report back on the UI thread, and command callbacks switch to the UI thread with
 * runOnUiThread. Every failure path and the hang-up button end in hungupMyselfActivity, and
 * onDestroy repeats its unregistering.
 */
package com.lanbetra.android.chat.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.lanbetra.R;
import com.lanbetra.android.chat.command.AudioCcciaCommand;
import com.lanbetra.android.chat.command.Command;
import com.lanbetra.android.chat.command.CommandListener;
import com.lanbetra.android.chat.command.HangupCallCommand;
import com.lanbetra.android.chat.event.CallStatusChangeEvent1;
import com.lanbetra.android.chat.ex.SuleConnectionException;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.TaskResult;
import com.lanbetra.android.chat.net.RemoteAccess;
import com.lanbetra.android.chat.net.jabber.voip.JabberVoipAccess;
import com.lanbetra.android.chat.util.ActivityUtil;
import com.lanbetra.android.chat.util.Constants;
import com.lanbetra.android.chat.util.SuleLog;

/**
 * The command listener is registered during the support stage and the status-event handler only
 * once dialling begins.
 */
public class CallUserActivity extends SuleActivity implements CallStatusChangeEvent1.Handler, CommandListener{
	private Button endCallButton;
	private Button returnToConversationButton;
	private TextView nickNameBox;
	private TextView phoneBox;
	private TextView statusBox;
	private ImageView photoBox;
	private Chronometer timer;
	
	private RemoteAccess remoteAccess;
	private JabberVoipAccess voipRemoteAccess;
	private String username;
	private ProgressDialog progressDialog;
	/**
	 * True only while a support reply is awaited. onAudioCcciaCommand clears it, and onCommand
	 * ignores AudioCcciaCommands while it is false, so a late or repeated reply cannot restart
	 * dialling.
	 */
	private boolean sendCcciaCommand = false;
	/**
	 * The 30-second support wait and the 60-second dialling wait of this call; both are cancelled
	 * when the call ends or the screen goes, so a wait that ends later leaves a later call alone.
	 */
	private AsyncTask<Void, Void, Boolean> supportTask, dialTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_call_user);
		
		this.phoneBox = (TextView) this.findViewById(R.id.calling_receiver_phone);
		this.endCallButton = (Button) this.findViewById(R.id.calling_receiver_hangup);
		this.returnToConversationButton = (Button) this.findViewById(R.id.return_to_conversation);
		this.nickNameBox = (TextView) this.findViewById(R.id.calling_receiver_name);
		this.statusBox = (TextView) this.findViewById(R.id.calling_title);
		this.photoBox = (ImageView) this.findViewById(R.id.calling_receiver_pic);
		this.timer = (Chronometer) this.findViewById(R.id.calling_receiver_timer);
		// A null format makes the chronometer show bare elapsed time.
		this.timer.setFormat(null);
		ExitActivity.activitys.add(this);
	}
	
	@Override
	protected void onService() {
		Intent intent = this.getIntent();
		this.nickNameBox.setText(intent.getStringExtra("nickname"));
		this.username = intent.getStringExtra("username");
		this.statusBox.setText(this.getString(
					R.string.call_number_ing));
		// Accept and reject apply to incoming calls, so they are hidden on this outgoing screen.
		this.findViewById(R.id.calling_receiver_accept).setVisibility(View.GONE);
		this.findViewById(R.id.calling_receiver_reject).setVisibility(View.GONE);
		
		// The phone number comes from the session user's local friend list; a callee not in that
		// list shows an empty phone line.
		Contact contact = this.factory.getLocalDataAccess().findFriend(this.factory.getSession().getUsername(), username);
		if (contact != null) {
			this.phoneBox.setText(contact.getPhone());
		} else {
			this.phoneBox.setText("");
		}
		this.voipRemoteAccess = this.factory.getVoipRemoteAccess();
		this.remoteAccess = this.factory.getRemoteAccess();

		this.endCallButton.setOnClickListener(this.clickListener);
		this.returnToConversationButton.setOnClickListener(this.clickListener);
		
		checkMyselfIsLogined();
	}
	
	private void checkMyselfIsLogined() {
		this.voipRemoteAccess.setCurrentStatus(CallStatusChangeEvent1.CHECK_CHAT_SERVER_LOGINED);
		this.statusBox.setText("check my self is login.");
		
		// Fast path: if the account is already logged in, the check skips the background task and
		// the progress dialog.
		if (this.remoteAccess.checkAccountIsLogined(false, false) == true) {
			this.checkOppositeSideIsSupportCall();
		} else {
			new AsyncTask<Void, Void, TaskResult<Void>>() {
				protected void onPreExecute() {
					CallUserActivity.this.showProgressDialog(getString(R.string.connection_server_ing));
				};
				@Override
				protected TaskResult<Void> doInBackground(Void... params) {
					TaskResult<Void> result = null;
					try {
						// Checks again first, then uses the three-argument check, which may throw
						// SuleConnectionException; that exception's message becomes the error
						// shown to the user.
						if (remoteAccess.checkAccountIsLogined(false, false) == true
								|| remoteAccess.checkAccountIsLogined(false, true, true) == true) {
							result = new TaskResult<Void>(true);
						} else {
							result = new TaskResult<Void>(getString(
											R.string.cannot_connection_server));
						}
					} catch (SuleConnectionException ex) {
						result = new TaskResult<Void>(ex.getMessage());
					}
					
					return result;
				}
				
				protected void onPostExecute(TaskResult<Void> result) {
					CallUserActivity.this.closeProgressDialog();
					// On failure no listener or handler has been registered yet, so resetting the
					// status and finishing is enough teardown.
					if (result.isSuccess() == true) {
						checkOppositeSideIsSupportCall();
					} else {
                        voipRemoteAccess.setCurrentStatus(CallStatusChangeEvent1.FREE_TIME);
						ActivityUtil.toast(getApplicationContext(), result.getErrMsg());
						Intent intent = new Intent();
						intent.setClass(CallUserActivity.this, ConversationListActivity.class);
						CallUserActivity.this.finish();
					}
				};
			}.execute();
		}
	}
	
	private void checkOppositeSideIsSupportCall() {
		this.voipRemoteAccess.setCurrentStatus(CallStatusChangeEvent1.CHECK_REMOTE);
		this.statusBox.setText("检查对方是否支持通话功能中...");
		// The timer starts at the support check, not when the callee answers, so the elapsed time
		// includes the waiting stages.
		this.timer.setBase(SystemClock.elapsedRealtime());
		this.timer.start();
		
		// Send ring back voice, when call this user
		this.voipRemoteAccess.ringBack(true);
		
		this.supportTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// The listener is registered and the flag set before the command is sent so a fast
				// reply is not missed.
				CallUserActivity.this.suleService.addCommandListener(CallUserActivity.this);
				CallUserActivity.this.sendCcciaCommand = true;
				CallUserActivity.this.suleService.sendCommand(AudioCcciaCommand.getCommand(
						 CallUserActivity.this.username, CallUserActivity.this.session.getUsername()));
				try {
					Thread.sleep(30000L);
				} catch (InterruptedException ex) {
				}
				
				// Still true after the 30-second sleep means no reply cleared the flag, which
				// onPostExecute treats as no support.
				return CallUserActivity.this.sendCcciaCommand;
			};
			
			protected void onPostExecute(Boolean noResponse) {
				// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so hanging up
				// within the 30 seconds does not also show the no-support message.
				if (noResponse) {
					CallUserActivity.this.hungupMyselfActivity();
					ActivityUtil.toast(CallUserActivity.this.getApplicationContext(), getString(R.string.call_user_cannot_support));
					CallUserActivity.this.statusBox.setText(getString(R.string.call_user_cannot_support));
				}
			};
		}.execute();
	}

	@Override
	public void onCommand(Command command) {
		SuleLog.i("CallUserActivity.onCommand", command.toString());
		if (this.sendCcciaCommand == true && command instanceof AudioCcciaCommand) {
			onAudioCcciaCommand((AudioCcciaCommand) command);
		} else if (command instanceof HangupCallCommand) {
			onHangupCallCommand((HangupCallCommand) command);
		}
	}
	
	private void onHangupCallCommand(HangupCallCommand hangupCallCommand) {
		SuleLog.println("the user already hangup now, username " + this.username);
		// The media is released on its own thread first, then the screen is torn down on the UI
		// thread.
		this.hungupMyselfVoiceMedia();
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CallUserActivity.this.hungupMyselfActivity();
				CallUserActivity.this.statusBox.setText("对方已经挂机");
			}
		});
	}
	
	/**
	 * Common teardown: stops the timer, cancels the waits, swaps the hang-up button for the return
	 * button, stops ringback, unregisters both listeners and resets the status to 0.
	 */
	private void hungupMyselfActivity() {
		this.timer.stop();
		if (this.supportTask != null) {
			this.supportTask.cancel(false);
		}
		if (this.dialTask != null) {
			this.dialTask.cancel(false);
		}
		this.endCallButton.setVisibility(View.GONE);
		this.returnToConversationButton.setVisibility(View.VISIBLE);
		
		this.voipRemoteAccess.ringBack(false);
		this.suleService.removeCommandListener(this);
		this.factory.getEventBus().removeHandler(CallStatusChangeEvent1.TYPE, this);
		this.voipRemoteAccess.setCurrentStatus(CallStatusChangeEvent1.FREE_TIME);
	}
	
	private void onAudioCcciaCommand(final AudioCcciaCommand command) {
		// The flag is cleared on the delivering thread before the UI hop, so the support wait
		// reads false when it wakes and reports nothing.
		CallUserActivity.this.sendCcciaCommand = false;
		
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only a reply that is both supported and not busy goes on to dial. For example,
				// supported but busy gives the busy toast; unsupported and not busy gives the
				// no-support toast.
				if (command.isSupport() == true && command.isBusy() == false) {
					SuleLog.println("the user accept call him now, please call username " + CallUserActivity.this.username);
					
					checkMyselfIsLogined2OpenfireServer();
				} else {
					SuleLog.println("the user cannot support call, username " + CallUserActivity.this.username);
					CallUserActivity.this.hungupMyselfActivity();
					
					String message = null;
					if (command.isBusy() == true) {
						message = getString(R.string.call_other_side_busy_now);
						ActivityUtil.toast(getApplicationContext(), message);
					} else {
						ActivityUtil.toast(getApplicationContext(), getString(R.string.call_user_cannot_support));
					}
					
				}
			}
		});
	}
	
	private void checkMyselfIsLogined2OpenfireServer() {
		this.voipRemoteAccess.setCurrentStatus(CallStatusChangeEvent1.CHECK_CALL_SERVER_LOGINED);
		this.statusBox.setText("检查自己是否登录语音服务器");
		// Fast path: an existing voice-server login goes straight to dialling.
		if (this.voipRemoteAccess.checkAccountIsLogined(false, false)) {
			callVoiceToOppsiteSideUser();
		} else {
			new AsyncTask<Void, Void, TaskResult<Void>>() {
				protected void onPreExecute() {
					CallUserActivity.this.showProgressDialog(
								getString(
										R.string.connection_server_ing));
				};

				@Override
				protected TaskResult<Void> doInBackground(Void... params) {
					// Success is judged only by the check after a fixed 5-second sleep; a login
					// that is still pending at that point fails this stage.
					if (voipRemoteAccess.checkAccountIsLogined(false, false) == false) {
						voipRemoteAccess.login();
						try{Thread.sleep(5000);}catch(InterruptedException ex){}
					}

					return voipRemoteAccess.checkAccountIsLogined(false, false)
							? new TaskResult<Void>(true) : new TaskResult<Void>(
									getString(
											R.string.cannot_connection_server));
				}

				protected void onPostExecute(TaskResult<Void> result) {
					CallUserActivity.this.closeProgressDialog();
					if (result.isSuccess() == true) {
						callVoiceToOppsiteSideUser();
					} else {
						CallUserActivity.this.hungupMyselfActivity();
						ActivityUtil.toast(getApplicationContext(),
								result.getErrMsg());
					}
				};
			}.execute();

		}
	}
	
	private void callVoiceToOppsiteSideUser() {
		this.voipRemoteAccess.setCurrentStatus(CallStatusChangeEvent1.DIALING);
		// The status handler is added only now, so status events from earlier stages never reach
		// the label; hungupMyselfActivity and onDestroy remove it.
		this.factory.getEventBus().addHandler(CallStatusChangeEvent1.TYPE, this);
		this.statusBox.setText("拨号中...");
		
		this.dialTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				voipRemoteAccess.call(username);
				try {
					// Dialling waits a fixed 60 seconds. A status still at or below 6 afterwards
					// means the call never advanced, so the media is hung up, unless the call
					// ended or the screen went meanwhile.
					Thread.sleep(60000L);
				} catch (InterruptedException ex) {
				}
				
				Boolean responded = false;
				// responded is false when the callee did not answer; onPostExecute treats false as
				// the no-answer case.
				if (!isCancelled() && voipRemoteAccess.getCurrentStatus() <= CallStatusChangeEvent1.DIALING) {
					hungupMyselfVoiceMedia();
					responded = false;
				} else {
					responded = true;
				}
			
				return responded;
			}
			
			// When responded is true nothing happens here; the call goes on, driven by the status
			// events.
			protected void onPostExecute(Boolean responded) {
				if (responded == false) {
					hungupMyselfActivity();
					statusBox.setText("对方无响应.");
					toast(getString(R.string.call_user_cannot_response), false);
				}
			}
		}.execute();
	}
	
	/**
	 * Uses runOnUiThread so it can be called from any thread; passing true for toConversations
	 * also finishes the screen.
	 */
	public void toast(final String msg, final Boolean toConversations) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ActivityUtil.toast(getApplicationContext(), msg);
				if (toConversations == true) {
					Intent intent = new Intent();
					intent.setClass(CallUserActivity.this, ConversationListActivity.class);
					CallUserActivity.this.finish();
				}
			}
		});
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.calling_receiver_hangup:
				new AsyncTask<Void, Void, Boolean>() {
					protected void onPreExecute() {
						// HANGING is set on the UI thread before the background work starts, so
						// status events arriving meanwhile see the hang-up in progress.
						CallUserActivity.this.voipRemoteAccess.setCurrentStatus(CallStatusChangeEvent1.HANGING);
						CallUserActivity.this.statusBox.setText("挂断中...");
						CallUserActivity.this.showProgressDialog("挂断中...");
					};
					
					@Override
					protected Boolean doInBackground(Void... params) {
						Boolean hungup = false;
						// The hang-up command goes to the other side before local media ends. It
						// is sent only if the chat account is logged in or the re-login succeeds.
						// If both fail, the call is left up, the hang-up button stays and the
						// label shows the failure text.
						if (remoteAccess.checkAccountIsLogined(false, false) == true) {
							sendHungupCommandToOppsiteSide();
							hungupMyselfVoiceMedia();
							hungup = true;
						} else {
							try {
								if (remoteAccess.checkAccountIsLogined(false, true, true) == true) {
									sendHungupCommandToOppsiteSide();
									hungupMyselfVoiceMedia();
									hungup = true;
								}
							} catch (SuleConnectionException ex) {
							}
						}
						
						return hungup;
					}
					
					protected void onPostExecute(final Boolean hungup) {
						CallUserActivity.this.closeProgressDialog();
						if (hungup == true) {
							CallUserActivity.this.hungupMyselfActivity();
							CallUserActivity.this.statusBox.setText("已经挂断");
						} else {
							CallUserActivity.this.statusBox.setText("挂断失败");
						}
					};
				}.execute();
				break;
			// The return button becomes visible only after hungupMyselfActivity, so this branch is
			// reached only after the call has been torn down.
			case R.id.return_to_conversation:
				Intent intent = new Intent();
				intent.setClass(CallUserActivity.this, ConversationListActivity.class);
				CallUserActivity.this.finish();
				break;
			}
		}
	};
	
	private void sendHungupCommandToOppsiteSide() {
		// The current call session id goes into the hang-up command along with both usernames, so
		// the other side can match it to the call.
		String callVersion = this.voipRemoteAccess.getCallSessionId();
		this.suleService.sendCommand(HangupCallCommand.getCommand(
				this.username, callVersion, this.session.getUsername()));
	}
	
	/**
	 * onHangupCall runs on a new thread, so callers on the UI thread or inside a background task
	 * return at once.
	 */
	private void hungupMyselfVoiceMedia() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				CallUserActivity.this.voipRemoteAccess.onHangupCall();
			}
		}).start();
	}

	@Override
	public void onCallStatusChange(final CallStatusChangeEvent1 event) {
		SuleLog.d("CallUserActivity.onCallStatusChange", event.toString());
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This default label stays for any status the switch has no case for.
				String status = "空闲状态";
				switch (event.getStatus()) {
				case CallStatusChangeEvent1.BUSY:
					status = "正在忙";
					break;
				case CallStatusChangeEvent1.CHECK_CALL_SERVER_LOGINED:
					status = "检查是否登录语音通话服务器中";
					break;
				case CallStatusChangeEvent1.CALLING:
					status = "通话中";
					// Reaching CALLING means the callee answered, so the ringback started in the
					// support stage is stopped here.
					voipRemoteAccess.ringBack(false);
					break;
				case CallStatusChangeEvent1.DIALING:
					status = "拨号中";
					break;
				case CallStatusChangeEvent1.CHECK_CHAT_SERVER_LOGINED:
					status = "检查自己是否登录到聊天服务器中";
					break; 
				case CallStatusChangeEvent1.CHECK_REMOTE:
					status = "检查对方是否支持通话中";
					break;
				case CallStatusChangeEvent1.HANGING:
					status = "挂断中";
					break;
				case CallStatusChangeEvent1.MEDIA_PREPAREING:
					status = "媒体准备中";
					break;
				}
				CallUserActivity.this.statusBox.setText(status);
			}
		});
	}

	public void closeProgressDialog() {
		// Requires showProgressDialog to have run first, since the dialog field is only assigned
		// there.
		if (this.progressDialog.isShowing())
			this.progressDialog.cancel();
		this.progressDialog.dismiss();
	}

	public void showProgressDialog(String message) {
		// A new dialog replaces the field each time. Making it non-cancelable keeps the user from
		// dismissing it during a login or hang-up step.
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setCancelable(false);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.progressDialog.setMessage(message);
		this.progressDialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and search are swallowed, so the screen is left through the return button or
		// through a failure path that finishes it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	protected void onDestroy() {
		ExitActivity.activitys.remove(this);
		// Status is forced to idle when the activity is destroyed, whatever stage the call had
		// reached; before onService no call was started.
		if (this.voipRemoteAccess != null) {
			if (this.supportTask != null) {
				this.supportTask.cancel(false);
			}
			if (this.dialTask != null) {
				this.dialTask.cancel(false);
			}
			this.suleService.removeCommandListener(this);
			this.factory.getEventBus().removeHandler(CallStatusChangeEvent1.TYPE, this);
			this.voipRemoteAccess.setCurrentStatus(CallStatusChangeEvent1.FREE_TIME);
		}
		super.onDestroy();
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Any key in Constants.FORBID_KEYS is swallowed on key-up as well.
		if (Constants.FORBID_KEYS.contains(keyCode)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
