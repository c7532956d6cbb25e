/*
 * Registration form that collects username, password and phone, then hands them to a
 * RegisterPresenter. A text watcher enables the next button only while all three fields are
 * filled; on click the fields are checked in turn against regexes from string resources, then the
 * agreement box, and the first failure shows a toast and stops. When all pass, a progress dialog
 * is prepared and the presenter is told to register; it reads the values back through the Display
 * getters and reports through the dialog and error callbacks, which post their work to the UI
 * thread. The email comes from a device account read by reflection, and the nickname comes from
 * the "nickname" intent extra.
 */
package com.lanbetra.android.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.lanbetra.R;
import com.lanbetra.android.chat.presenter.RegisterPresenter;
import com.lanbetra.android.chat.util.PatternUtil;
import com.lanbetra.android.chat.util.StringUtil;
import com.lanbetra.android.chat.util.SuleLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Acts as the presenter's Display: the getters supply form data, and the show and close callbacks
 * report progress and errors.
 */
public class RegisterAccountActivity extends SuleActivity
		implements
			RegisterPresenter.Display {
	private EditText phoneEditText; // 手机号
	private EditText usernameEditText; // user name
	private EditText passwordEditText; // password
	private Button nextStepButton;
	private Button cancleButton;
	private CheckBox agreementCheckBox;
	private TextView agreementText;
	// Google邮箱账户
	private String googleAccount = "tester@mail.example";
	/**
	 * Request code passed to the older account helper; onActivityResult accepts results only when
	 * it matches.
	 */
	private final static int REQUEST_GOOGLE_ACCOUNT = 999;
	/**
	 * Taken from the "nickname" extra in onService; getNickName returns it as is, null if the
	 * extra was absent.
	 */
	private String nickName;

	/**
	 * Created on each valid register click; the Display callbacks dereference it, so they assume
	 * such a click came first.
	 */
	ProgressDialog progressDialog;

	private RegisterPresenter presenter;

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			String usernameText = usernameEditText.getText().toString();
			String passwordText = passwordEditText.getText().toString();
			String phoneText = phoneEditText.getText().toString();

			// The button is enabled only when none of the three fields counts as empty to
			// StringUtil.isEmpty; for example username "a", password "" and phone "123" leave it
			// disabled.
			if (StringUtil.isEmpty(phoneText, false)
					|| StringUtil.isEmpty(passwordText, false)
					|| StringUtil.isEmpty(usernameText, false)) {
				nextStepButton.setEnabled(false);
			} else {
				nextStepButton.setEnabled(true);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private View.OnClickListener onButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
				// Cancel starts RegisterNameActivity without finishing this one.
				case R.id.cancel_button :
					intent.setClass(RegisterAccountActivity.this,
							RegisterNameActivity.class);
					startActivity(intent);
					break;
				case R.id.next_button : // 注册

					// 1.输入检验
					String usernameRegex = getString(R.string.regex_username_validation);
					// Each failed check breaks out of the switch, so the presenter is never
					// called; username is checked before password, and both before phone.
					if (!PatternUtil.isMatch(usernameRegex,
							usernameEditText.getText().toString())) {
						Toast.makeText(RegisterAccountActivity.this,
								R.string.username_input_error,
								Toast.LENGTH_SHORT).show();
						break;
					}
					String passwordRegex = getString(R.string.regex_password_validation);
					if (!PatternUtil.isMatch(passwordRegex,
							passwordEditText.getText().toString())) {
						Toast.makeText(RegisterAccountActivity.this,
								R.string.password_input_error,
								Toast.LENGTH_SHORT).show();
						break;
					}
					String phoneRegex = getString(R.string.regex_phone_validation);
					if (!PatternUtil.isMatch(phoneRegex,
							phoneEditText.getText().toString())) {
						Toast.makeText(RegisterAccountActivity.this,
								R.string.phone_formmat_error,
								Toast.LENGTH_SHORT).show();
						break;
					}
					// 2.未同意协议
					if (!agreementCheckBox.isChecked()) {
						Toast.makeText(RegisterAccountActivity.this,
								R.string.uncheck_agreement_tip,
								Toast.LENGTH_SHORT).show();
						break;
					}

					// The dialog is only configured here, not shown; the presenter decides when to
					// call showProgressDialog.
					progressDialog = new ProgressDialog(
							RegisterAccountActivity.this);
					progressDialog.setMessage(RegisterAccountActivity.this
							.getString(R.string.register_progress_message));
					progressDialog.setCancelable(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					presenter.onRegisterButtonClicked();
					break;
				case R.id.agreement :
					// Opens the agreement URL from resources in whatever activity handles
					// ACTION_VIEW.
					Uri uri = Uri.parse(getString(R.string.agreement_url));
					Intent agreementIntent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(agreementIntent);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_register_account);

		usernameEditText = (EditText) findViewById(R.id.username_field);
		passwordEditText = (EditText) findViewById(R.id.password_field);
		phoneEditText = (EditText) findViewById(R.id.phone_field);
		nextStepButton = (Button) findViewById(R.id.next_button);
		cancleButton = (Button) findViewById(R.id.cancel_button);
		// Starts disabled; the watcher attached in onService turns it on once all three fields are
		// filled.
		nextStepButton.setEnabled(false);
		ExitActivity.activitys.add(this);
		MobclickAgent.onError(this);
	}

	@Override
	protected void onService() {
		super.onService();

		// If checkLogin returns true, setup stops here, so no listeners or presenter are attached
		// and the next button stays disabled.
		if (super.checkLogin()) {
			return;
		}

		agreementCheckBox = (CheckBox) findViewById(R.id.agreement_check);
		agreementText = (TextView) findViewById(R.id.agreement);
		// Google邮箱账户
		readGoogleAccount();

		// RegisterNickName
		Intent intent = this.getIntent();
		nickName = intent.getStringExtra("nickname");
		// RegisterNickName END

		usernameEditText.addTextChangedListener(textWatcher);
		passwordEditText.addTextChangedListener(textWatcher);
		phoneEditText.addTextChangedListener(textWatcher);

		nextStepButton.setOnClickListener(onButtonClickListener);
		cancleButton.setOnClickListener(onButtonClickListener);
		agreementText.setOnClickListener(onButtonClickListener);
		// The presenter is bound only after the listeners are in place; before onService runs, a
		// register click cannot reach a null presenter.
		presenter = factory.getRegisterPresenter();
		presenter.bindDisplay(this);
	}

	@Override
	protected void onResumeAfterReady() {
		super.onResumeAfterReady();

		if (super.checkLogin()) {
			return;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public String getUsername() {
		// Values are trimmed here, while the text watcher checks the untrimmed text.
		return usernameEditText.getText().toString().trim();
	}

	@Override
	public String getPassword() {
		return passwordEditText.getText().toString().trim();
	}

	// Google邮箱账户
	@Override
	public String getEmail() {
		// Returns the account found by readGoogleAccount, or the field's initial value if no
		// account was found.
		return googleAccount;
	}

	// RegisterNickName
	@Override
	public String getNickName() {
		return nickName;
	}

	// RegisterNickName END
	@Override
	public void setUsername(String username) {
		usernameEditText.setText(username);
	}

	@Override
	public void setPassword(String password) {
		passwordEditText.setText(password);
	}

	// Google邮箱账户
	@Override
	public void setEmail(String email) {
		SuleLog.v("Set Google Account:", email);
		googleAccount = email;
	}

	// RegisterNickName
	@Override
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	// RegisterNickName END

	// 显示注册中
	@Override
	public void showProgressDialog() {
		// Posted to the UI thread so the presenter may call this from a background thread.
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.show();
			}
		});
	}

	@Override
	public void closeProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog.isShowing()) {
					Toast.makeText(RegisterAccountActivity.this,
							R.string.register_success_dialog_message,
							Toast.LENGTH_LONG);
					progressDialog.cancel();
					progressDialog.dismiss();
				}
			}
		});

	}

	@Override
	public void showError(String errMsg) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Any showing dialog is closed before the error alert appears, so the two never
				// stack.
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
					progressDialog.dismiss();
				}
				new AlertDialog.Builder(RegisterAccountActivity.this)
						.setTitle(
								getString(R.string.register_error_dialog_title))
						.setMessage(errMsg)
						.setPositiveButton(
								getString(R.string.setting_dialog_ok), null)
						.show();
			}
		});
	}
	@Override
	public void showError(String errMsg, int type) {
		// The error type is ignored; every error gets the same alert.
		showError(errMsg);
	}
	
	@Override
	public String getWelcomeMessage() {
		// Returns null: this screen supplies no welcome message.
		return null;
	}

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
	public String getPhone() {
		return phoneEditText.getText().toString().trim();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void readGoogleAccount() {

		String version = android.os.Build.VERSION.RELEASE;
		// Only the exact release strings 1.5 and 1.6 take the helper path; for example "2.2" goes
		// to the AccountManager path.
		if (version.equals("1.5") || version.equals("1.6")) {
			readAndroid1GoogleAccount();
		} else {
			readAndroid2GoogleAccount();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Android 1.5: google account manager implements
		if (requestCode == REQUEST_GOOGLE_ACCOUNT && data != null) {

			Bundle extra = data.getExtras();
			String[] strs = extra != null ? extra.getStringArray("accounts") : null;
			if (strs != null && strs[0] != null)
				setEmail(strs[0]);

		}
	}

	// googleLogin是手机的组件
	private void readAndroid1GoogleAccount() {
		try {
			// If the helper class is absent, the exception is printed and the email keeps its
			// initial value.
			Class<?> c = Class
					.forName("com.google.android.googlelogin.GoogleLoginServiceHelper");

			Method[] methods = c.getMethods();
			for (final Method m : methods) {
				try {
					// Each public method named getAccount is invoked statically with this
					// activity, the request code and true; its answer arrives later in
					// onActivityResult.
					if (m.getName().equals("getAccount")) {
						m.invoke(null, this, REQUEST_GOOGLE_ACCOUNT, true);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	// 通过反射读取 android.accounts.AccountManager 中的Google账户
	private void readAndroid2GoogleAccount() {
		try {

			// getAccounts is looked up before the loop, so a missing method aborts the whole
			// lookup through NoSuchMethodException.
			Class<?> accountManagerClass = Class.forName("android.accounts.AccountManager");
			Method getAccountsMethod = accountManagerClass.getDeclaredMethod("getAccounts");
			Method[] methods = accountManagerClass.getMethods();
			for (final Method m : methods) {

				try {
					// Each public method named get is invoked statically with this activity as its
					// only argument.
					if (m.getName().equals("get")) {

						// 相当于 AccountManager.get(this)
						Object objam = m.invoke(null, this);
						// 相当于 am.getAccounts()
						Object[] ac = (Object[]) getAccountsMethod.invoke(objam);

						if (ac.length > 0) {

							// 是否google
							for (Object object : ac) {

								Class<?> theclas = object.getClass();
								// The account's type and name are read from its declared fields
								// rather than through getters.
								Field type = theclas.getDeclaredField("type");
								String strtype = (String) type.get(object);

								Field name = theclas.getDeclaredField("name");
								String strname = (String) name.get(object);
								SuleLog.v("readAndroid2GoogleAccount",
										strtype + ":" + strname);

								// The first account of type "com.google" becomes the email and the
								// search ends; if none matches, the email keeps its initial value.
								if ("com.google".equals(strtype)) {
									setEmail(strname);
									return;
								}
							}

						}

					}
				} catch (IllegalArgumentException e) {
					// Reflection errors are logged and the loop moves on to the next method
					// instead of stopping.
					SuleLog.v("", "", e);
				} catch (IllegalAccessException e) {
					SuleLog.v("", "", e);
				} catch (InvocationTargetException e) {
					SuleLog.v("", "", e);
				} catch (NoSuchFieldException e) {
					SuleLog.v("", "", e);
				}

			}

		} catch (SecurityException e) {
			SuleLog.v("", "", e);
		} catch (ClassNotFoundException e) {
			SuleLog.v("", "", e);
		} catch (NoSuchMethodException e) {
			SuleLog.v("", "", e);
		}

	}

	@Override
	public void onResetPasswordSuccessful() {
		// Runs on the UI thread: it closes any showing dialog, then shows the reset-success alert.
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
					progressDialog.dismiss();
				}
				new AlertDialog.Builder(RegisterAccountActivity.this)
						.setTitle(
								getString(R.string.reset_password_title))
						.setMessage(getString(R.string.reset_password_successful))
						.setPositiveButton(
								getString(R.string.setting_dialog_ok), null)
						.show();
			}
		});
	}

}
