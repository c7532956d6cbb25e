/*
 * Login screen that checks the typed username and password against regex resources and hands the
 * actual login to a LoginPresenter, acting as its Display. Views and the progress spinner are set
 * up in onCreate, but listeners and the presenter are attached only in onService, and only when
 * checkLogin returns false. The presenter reads the fields through getUsername and getPassword,
 * drives the spinner, and reports back through showError and onResetPasswordSuccessful, which move
 * onto the UI thread. Errors travel through the shared errorMessage field into numbered dialogs
 * built by onCreateDialog, and a forgotten password is reset through a phone-number dialog.
 */
package com.lanbetra.android.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lanbetra.R;
import com.lanbetra.android.chat.presenter.LoginPresenter;
import com.lanbetra.android.chat.util.PatternUtil;
import com.lanbetra.android.chat.util.PresenterUtil;
import com.lanbetra.android.chat.util.StringUtil;

import java.lang.reflect.Field;

public class LoginActivity extends SuleActivity implements LoginPresenter.Display {

	private EditText usernameEditText;
	private EditText passwordEditText;
	private Button nextStepButton;
	private Button cancleButton;
	private TextView forgetPasswordTextView;
	private boolean is_reset_error = false;

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Routes all three clickable views; the next button reaches the presenter only after
			// both regex checks pass.
			switch (view.getId()) {
			case R.id.next_button:
				String username_regex = getString(R.string.regex_username_validation);
				// The regex sees the raw text, spaces included, while getUsername hands the
				// presenter trimmed text, so leading or trailing spaces can fail this check even
				// though they would be removed later.
				if (!PatternUtil.isMatch(username_regex, usernameEditText
						.getText().toString())) {
					Toast.makeText(LoginActivity.this,
							R.string.username_input_error, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				String password_regex = getString(R.string.regex_password_validation);
				if (!PatternUtil.isMatch(password_regex, passwordEditText
						.getText().toString())) {
					Toast.makeText(LoginActivity.this,
							R.string.password_input_error, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				is_reset_error = false;
				// The spinner is shared with the forgotten-password path, so its message must be
				// set on each use.
				progressDialog.setMessage(getString(R.string.login_progress_message));
				presenter.onLoginButtonClicked();

				break;
			case R.id.cancel_button:
				Intent intent = new Intent();
				// Unlike the back key path, no CLEAR_TOP flag is set here.
				intent.setClass(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				break;
			case R.id.forgot_password_field:

				progressDialog
						.setMessage(getString(R.string.reset_password_progressing));
				// Id 1 is the reset-password dialog; showDialog keeps the built dialog, so later
				// clicks reuse it and its phone field.
				showDialog(1);
				break;
			}
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String usernameText = usernameEditText.getText().toString();
			String passwordText = passwordEditText.getText().toString();
			// Runs on every keystroke in either field, so the next button is enabled only while
			// both fields are non-empty; onCreate starts it disabled to match the empty fields.
			if (StringUtil.isEmpty(usernameText, false)
					|| StringUtil.isEmpty(passwordText, false)) {
				nextStepButton.setEnabled(false);
			} else {
				nextStepButton.setEnabled(true);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}
	};

	/**
	 * One spinner serves login and reset requests; it is not cancelable by the user, so it stays
	 * until the presenter or onPause closes it.
	 */
	public ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// onResume sets this marker again and onStop clears it.
		PresenterUtil.currentActivity = "login";
		
		// Must come before setContentView, because the platform rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		usernameEditText = (EditText) findViewById(R.id.username_or_email_field);
		passwordEditText = (EditText) findViewById(R.id.password_field);
		nextStepButton = (Button) findViewById(R.id.next_button);
		cancleButton = (Button) findViewById(R.id.cancel_button);
		nextStepButton.setEnabled(false);
		forgetPasswordTextView = (TextView) findViewById(R.id.forgot_password_field);

		progressDialog = new ProgressDialog(LoginActivity.this);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		MobclickAgent.onError(this);
		
		// Added here and removed in onDestroy, so the shared list holds this activity for exactly
		// its lifetime.
		ExitActivity.activitys.add(this);

	}

	@Override
	protected void onService() {
		super.onService();
		// If a user is already logged in, nothing is wired: the fields stay inert and the next
		// button stays disabled.
		if (!super.checkLogin()) {
			usernameEditText.addTextChangedListener(textWatcher);
			passwordEditText.addTextChangedListener(textWatcher);
			cancleButton.setOnClickListener(clickListener);
			nextStepButton.setOnClickListener(clickListener);
			forgetPasswordTextView.setOnClickListener(clickListener);

			presenter = factory.getLoginPresenter();
			// From here on the presenter can call back into this activity through the Display
			// methods.
			presenter.bindDisplay(LoginActivity.this);
		}
	}

	@Override
	protected void onResumeAfterReady() {
		super.onResumeAfterReady();
		super.checkLogin();
	};

	@Override
	protected void onResume() {
		super.onResume();
		PresenterUtil.currentActivity = "login";
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Closes any spinner still open when the screen leaves the foreground.
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog.dismiss();
		}
	}

	@Override
	public String getUsername() {
		// Both getters trim, so the presenter gets the values without surrounding spaces.
		return this.usernameEditText.getText().toString().trim();
	}

	@Override
	public String getPassword() {
		return this.passwordEditText.getText().toString().trim();
	}

	@Override
	public void setUsername(String username) {

	}

	@Override
	public void setPassword(String password) {

	}

	@Override
	public void closeProgressDialog() {
		progressDialog.cancel();
		progressDialog.dismiss();
	}

	@Override
	public void showProgressDialog() {
		progressDialog.show();
	}

	/**
	 * 错误对话框中显示的信息
	 */
	private String errorMessage;

	/**
	 * The message for ids 0, 2 and the default is fixed from errorMessage at build time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case 0:
			// 联网失败对话框
			builder.setTitle(R.string.login_error_dialog_title)
					.setMessage(errorMessage).setCancelable(false)
					.setNegativeButton(R.string.activity_setting,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Opens the system wireless settings screen.
									startActivityForResult(
											new Intent(
													android.provider.Settings.ACTION_WIRELESS_SETTINGS),
											0);
								}
							})
					.setPositiveButton(R.string.cancel, null);
			break;

		case 1:
			// 重置密码对话框
			final View custom_view = View.inflate(this,
					R.layout.confirm_reset_password, null);
			builder.setTitle(getString(R.string.reset_password_title))
					.setView(custom_view)
					.setPositiveButton(getString(R.string.setting_dialog_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 发送手机号；通过对话框的 mShowing 属性控制输入无效时对话框不关闭
									EditText edittext_phone = (EditText) custom_view
											.findViewById(R.id.input_resetpwd_phone);
									String input_phone = edittext_phone
											.getText().toString().trim();
									// Blank input is rejected before the phone regex is tried;
									// otherwise the trimmed number must match it.
									boolean valid = !input_phone.equals("")
											&& PatternUtil
													.isMatch(
															getString(R.string.regex_phone_validation),
															input_phone);
									if (valid) {
										// Set before the request is sent, so later code can
										// tell a reset-password failure from a login failure;
										// a new login attempt clears it again. Sent before the
										// reflection below, whose failure must not drop it.
										is_reset_error = true;
										presenter
												.onResetPasswordButtonClicked(input_phone);
									}
									try {
										// mShowing is declared on Dialog, the superclass of the
										// AlertDialog passed in, hence getSuperclass before the
										// lookup.
										Field field = dialog.getClass()
												.getSuperclass()
												.getDeclaredField("mShowing");

										field.setAccessible(true);

										if (!valid) {
											// With mShowing false, the dismiss that the button
											// performs after this handler sees a dialog that is
											// not showing and does nothing, so the window stays
											// open for another try with the bad number selected.
											field.set(dialog, false);
											edittext_phone.selectAll();
											is_reset_error = false;
										} else {
											// Restored first, since an earlier invalid try left it
											// false and dismiss would otherwise do nothing.
											field.set(dialog, true);
											dialog.dismiss();
										}
									} catch (Exception e) {
									}
								}
							})
					.setNegativeButton(getString(R.string.setting_dialog_cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										Field field = dialog.getClass()
												.getSuperclass()
												.getDeclaredField("mShowing");

										field.setAccessible(true);
										// Set to true for the same reason as in the OK handler: an
										// earlier invalid entry may have left it false, and cancel
										// would then do nothing.
										field.set(dialog, true);
										dialog.cancel();
									} catch (Exception e) {
									}

								}
							});

			break;
		// Its only button has an empty handler; pressing it just closes the dialog.
		case 2:
			// 修改密码失败对话框
			builder.setTitle(R.string.reset_password_failed_dialog_title)
					.setMessage(errorMessage)
					.setCancelable(false)
					.setPositiveButton(R.string.setting_dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});

			break;
		// showError(String) passes 100 here for any message other than the network one.
		default:
			// 用户名或者密码错误
			builder.setTitle(R.string.login_error_dialog_title)
					.setMessage(errorMessage)
					.setCancelable(false)
					.setPositiveButton(R.string.done, null);
			break;

		}
		return builder.create();
	}

	private LoginPresenter presenter;

	@Override
	public Activity asActivity() {
		return this;
	}

	@Override
	protected void onDestroy() {
		ExitActivity.activitys.remove(this);
		super.onDestroy();
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		PresenterUtil.currentActivity = "";
	}

	@Override
	public void showError(String errMsg, int error_type) {
		// Stored before posting so that onCreateDialog, run on the UI thread, reads this message;
		// runOnUiThread lets the presenter call this from any thread.
		errorMessage = errMsg;
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.cancel();
				progressDialog.dismiss();
				// The dialog type picks the layout: 0 is a network error with a link to wireless
				// settings, 1 is reset password, 2 is a reset failure, and anything else (100
				// here) is a plain login error. Removed first, so that it is built again with this
				// message.
				removeDialog(error_type);
				showDialog(error_type);
				// Any error, login or reset, sets the forgot-password link visible.
				forgetPasswordTextView.setVisibility(View.VISIBLE);
				return;
			}
		});
	}

	@Override
	public void showError(String errMsg) {
		// The whole text must equal the network string resource to pick dialog 0; anything else,
		// null included, picks 100.
		if (getString(R.string.please_check_network).equals(errMsg)) {
			showError(errMsg, 0);
		} else {
			showError(errMsg, 100);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResetPasswordSuccessful() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The spinner is cancelled only if showing, and the success dialog is built
				// directly instead of through onCreateDialog.
				if (progressDialog.isShowing())
					progressDialog.cancel();
				new AlertDialog.Builder(LoginActivity.this)
						.setTitle(getString(R.string.reset_password_title))
						.setMessage(
								getString(R.string.reset_password_successful))
						.setPositiveButton(
								getString(R.string.setting_dialog_ok), null)
						.show();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// CLEAR_TOP finishes the activities above an existing MainActivity in the task, this one
		// included, instead of stacking another copy on top.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(LoginActivity.this, MainActivity.class);
			startActivity(intent);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
