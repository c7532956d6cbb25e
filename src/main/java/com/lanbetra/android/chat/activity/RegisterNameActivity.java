/*
 * Screen where a user registers with a nickname and a phone number, acting as the display side of
 * RegisterPresenter. The presenter is bound in onService, reads the form through the getters, and
 * reports back through showProgressDialog, closeProgressDialog, showError or
 * onResetPasswordSuccessful. The Next button stays disabled until enableNextButton finds a
 * non-blank nickname, a phone that matches the validation regex and a ticked agreement box. The
 * email sent with the registration is taken from the device's first Google account, read by
 * reflection. The password is a random string made on first request. A forgotten-password dialog
 * lets the user submit a phone number for a reset.
 */
package com.lanbetra.android.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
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
import com.lanbetra.android.chat.util.PresenterUtil;
import com.lanbetra.android.chat.util.StringUtil;
import com.lanbetra.android.chat.util.SuleLog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RegisterNameActivity extends SuleActivity implements RegisterPresenter.Display {

	/**
	 * Returned by getEmail; it keeps this default unless readGoogleAccount finds a Google account
	 * or setEmail replaces it.
	 */
	private String googleAccount="mock@gmail.com";
	/**
	 * An empty value means no password yet, so getPassword makes one on its next call.
	 */
	private String password="";
	/**
	 * Passed as the request code in the reflective getAccount call used on 1.5 and 1.6.
	 */
	private static final int REQUEST_GOOGLE_ACCOUNT=999;
	private Button nextStepButton;
	private Button cancleButton;
	private CheckBox agreeCheckBox;
	private TextView agreeText;
	private TextView resetPasswordText;
	private EditText nickNameEditText;
	private EditText phoneEditText;
	private RegisterPresenter presenter;
	/**
	 * Created by the Next and reset-password click handlers; every method that shows or closes it
	 * assumes one of those clicks has already run.
	 */
	ProgressDialog progressDialog;
	
	/**
	 * Handles each clickable view on this screen, picking the action by view id.
	 */
	private View.OnClickListener onButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {		
			Intent intent = new Intent();
            switch (v.getId()) {
            case R.id.cancel_button:
            	intent.setClass(RegisterNameActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            	break;
            case R.id.next_button:
				// The dialog is only built here; the presenter decides when to show it, through
				// showProgressDialog.
				progressDialog = new ProgressDialog(RegisterNameActivity.this);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getString(R.string.register_progress_message));
				presenter.onRegisterButtonClicked();
            	break;
            case R.id.agreement_check:
            	// A tap on the checkbox runs the full check with toasts, so the user is told what
            	// still blocks the Next button.
            	enableNextButton(true);
            	break;
            case R.id.agreement:
        		Uri uri = Uri.parse(getString(R.string.agreement_url));
        		intent =  new Intent(Intent.ACTION_VIEW, uri);
        		startActivity(intent);
            	break;
            case R.id.button_reset_password:
            	progressDialog=new ProgressDialog(RegisterNameActivity.this);
            	progressDialog.setCancelable(false);
            	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            	progressDialog.setMessage(getString(R.string.reset_password_progressing));
            	// Opens the managed dialog with id 1, which onCreateDialog builds as the
            	// reset-password prompt.
            	showDialog(1);
            	break;
			default:
				break;
            }
		}
	};
	
	private final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence charSequence, int start,
				int before, int count) {
			// Typing runs a quiet check (no toasts), so the button follows the fields without a
			// toast on every key.
			enableNextButton(false);
		}
		@Override
		public void beforeTextChanged(CharSequence charSequence, int start,
				int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable editable) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register_name);		
		nextStepButton=(Button)findViewById(R.id.next_button);
		cancleButton=(Button)findViewById(R.id.cancel_button);
		nickNameEditText=(EditText)findViewById(R.id.register_nick_name);
		phoneEditText=(EditText)findViewById(R.id.phone_field);
		agreeCheckBox=(CheckBox)findViewById(R.id.agreement_check);
		agreeText=(TextView)findViewById(R.id.agreement);
		resetPasswordText=(TextView)findViewById(R.id.button_reset_password);
		resetPasswordText.setText(Html.fromHtml("<u>"+getString(R.string.forget_password_text)+"</u>"));
		// Starts disabled; only enableNextButton turns it on.
		nextStepButton.setEnabled(false);
		// tracked so ExitActivity can finish it
		ExitActivity.activitys.add(this);
		// error reporting
		MobclickAgent.onError(this);		
	}

	@Override
	protected void onService() {
		super.onService();
		
		// When checkLogin() is true nothing below runs, so no listeners are attached and no
		// presenter is bound.
		if (super.checkLogin())  return;

		agreeText.setOnClickListener(onButtonClickListener);
		agreeCheckBox.setOnClickListener(onButtonClickListener);
		resetPasswordText.setOnClickListener(onButtonClickListener);
		nextStepButton.setOnClickListener(onButtonClickListener);
		cancleButton.setOnClickListener(onButtonClickListener);
		nickNameEditText.addTextChangedListener(textWatcher);
		readGoogleAccount();
		
		String phone_num=PresenterUtil.getPhoneNumber(getApplicationContext());
		// A device number that matches the regex is filled in and its field hidden; otherwise the
		// field stays visible and edits to it re-run the quiet check.
		if(PatternUtil.isMatch(getString(R.string.regex_phone_validation), phone_num)){
			phoneEditText.setText(phone_num);
			phoneEditText.setVisibility(View.GONE);
		}
		else{
			phoneEditText.addTextChangedListener(textWatcher);
		}		
		
		// Bound last, after the form and the email are ready for the presenter to read.
		presenter=factory.getRegisterPresenter();
		presenter.bindDisplay(this);
		
	}

	@Override
	protected void onResumeAfterReady() {
		super.onResumeAfterReady();
		if (super.checkLogin())  return;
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
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public Activity asActivity() {
		return this;
	}

	
	/**
	 * Pairs with the add in onCreate, so the shared list drops this screen once it is destroyed.
	 */
	protected void onDestroy() {
		ExitActivity.activitys.remove(this);
		super.onDestroy();
	}	

	@Override
	public void showError(String errMsg) {
		// Error type 0 falls to the default branch, which shows the generic registration-error
		// dialog.
		showError(errMsg,0);
	}

	@Override
	public String getUsername() {
		// The phone text doubles as the username, so getUsername and getPhone return the same
		// value.
		return phoneEditText.getText().toString();
	}

	@Override
	public String getPassword() {
		// Made once and then reused, so repeated calls return the same 8-character string;
		// setPassword("") makes the next call create a new one.
		if(password.equals(""))
		{
			password=StringUtil.randomString(8);
		}
		Log.d("RegisterNameActivity.getPassword","new Password generated");
		return password;
	}

	@Override
	public String getEmail() {
		return googleAccount;
	}

	@Override
	public String getPhone() {
		return phoneEditText.getText().toString();
	}

	@Override
	public String getNickName() {
		return nickNameEditText.getText().toString();
	}

	@Override
	public void setUsername(String username) {
	}

	@Override
	public void setPassword(String password) {
		this.password=password;
	}

	@Override
	public void setEmail(String email) {
		googleAccount=email;
	}

	@Override
	public void setNickName(String nickName) {
		nickNameEditText.setText(nickName);
	}


	/** 1.5 and 1.6 use the old Google login helper, later releases the AccountManager **/
	private void readGoogleAccount() {
		  String version = Build.VERSION.RELEASE;
		  // An exact string match, so releases reported as, for example, "1.6.1" take the
		  // AccountManager path.
		  if (version.equals("1.5") || version.equals("1.6") )
			  readAndroid1GoogleAccount();
		  else
			  readAndroid2GoogleAccount();
	}

	private void readAndroid1GoogleAccount(){
		  try {
			  for(Method ele: Class.forName("com.google.android.googlelogin.GoogleLoginServiceHelper")   
	                    .getMethods()) {   
	                try {  
	                    if(ele.getName().equals("getAccount")) {   
	                        // Each public method named getAccount is called statically with this
	                        // activity, the request code and true; reflection errors are printed
	                        // and the loop goes on.
	                        ele.invoke(null, this,REQUEST_GOOGLE_ACCOUNT,true);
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
	
	/**
	 * Uses AccountManager through reflection: get(Context) gives the manager, getAccounts() the
	 * accounts. The first account whose type field is "com.google" sets the email, then the method
	 * returns. If none matches, googleAccount keeps its current value. Errors on one method are
	 * logged and the loop moves on; class or method lookup failures end the whole read.
	 */
	private void readAndroid2GoogleAccount(){
	    try {
			Class<?> accountManagerClass=Class.forName("android.accounts.AccountManager");
			Method getAccountsMethod=accountManagerClass.getDeclaredMethod("getAccounts");
			for(Method ele: accountManagerClass.getMethods()) {   
	                try {  
	                    if(ele.getName().equals("get")) {   
	                    	Object obj=ele.invoke(null, this);
	                		Object[] accounts=(Object[]) getAccountsMethod.invoke(obj);
	                		// An empty array skips the loop and leaves the email unchanged.
	                		if(accounts.length>0){
	                			for(Object account:accounts){
	                				String type=(String)account.getClass().getDeclaredField("type").get(account);
	                				String name=(String)account.getClass().getDeclaredField("name").get(account);
	                				SuleLog.v("readAndroid2GoogleAccount",type+":"+name);
	                				if("com.google".equals(type)){
	                					setEmail(name);
	                					return;
	                				}
	                			}
	                		}	                    	
	                    }   
	                } catch (IllegalArgumentException e) {   
	                    SuleLog.v("","",e);   
	                } catch (IllegalAccessException e) {   
	                	SuleLog.v("","",e);   
	                } catch (InvocationTargetException e) {   
	                	SuleLog.v("","",e);   
	                } catch (NoSuchFieldException e) {
	                	SuleLog.v("","",e);
					}   
	            }     		    	
	    } catch (SecurityException e) {
	    	SuleLog.v("","",e);
	    } catch (ClassNotFoundException e) {
	    	SuleLog.v("","",e);
	    } catch (NoSuchMethodException e) {
	    	SuleLog.v("","",e);
	    }
	}
	
	/**
	 * check_all true shows toasts for a bad phone or an unticked box; false only updates the
	 * button. The button is enabled only when the nickname is non-blank, the phone part is
	 * satisfied (field INVISIBLE, or non-blank text), the phone matches the regex and the box is
	 * ticked. Every other path falls through to disable it. Example: nickname "Li", a phone that
	 * fails the regex, check_all true: a format toast shows and the button is disabled.
	 */
	private void enableNextButton(boolean check_all){
		String nickName=this.nickNameEditText.getText().toString();
		String phone=this.phoneEditText.getText().toString();
		if(nickName !=null && !nickName.trim().equals("") &&  
				(View.INVISIBLE==phoneEditText.getVisibility()||
				phone!=null && !phone.trim().equals(""))){
			String phoneRegex=getString(R.string.regex_phone_validation);
			if(!PatternUtil.isMatch(phoneRegex, phone)){
				if(check_all) {
					Toast.makeText(this, R.string.phone_formmat_error, Toast.LENGTH_SHORT).show();
				}
			}else if(this.agreeCheckBox.isChecked()){
				nextStepButton.setEnabled(true);
				return;					
			}else{
	            if (check_all) {
	                Toast.makeText(this, R.string.uncheck_agreement_tip, Toast.LENGTH_SHORT).show();
	            }
			}
			
		}
		nextStepButton.setEnabled(false);
	}

	@Override
	public void closeProgressDialog() {
		// Presenter callbacks may come off the UI thread, so all dialog work is posted to it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog.isShowing()){
							progressDialog.cancel();
							progressDialog.dismiss();
				}
			}
		});
	}

	@Override
	public void showProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.show();
			}
		});
	}

	@Override
	public void onResetPasswordSuccessful() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog.isShowing()){
					progressDialog.cancel();
					progressDialog.dismiss();
				}
				// The progress dialog is closed first so the success alert is not shown behind the
				// spinner.
				AlertDialog.Builder builder = new AlertDialog.Builder(RegisterNameActivity.this);
				builder.setTitle(getString(R.string.reset_password_title))
				.setMessage(getString(R.string.reset_password_successful))
				.setPositiveButton(getString(R.string.setting_dialog_ok), null)
				.show();
			}
		});
	}
	
	/**
	 * Only id 1 gets a title, view and buttons; any other id returns a dialog from an empty
	 * builder.
	 */
	protected Dialog onCreateDialog(int id){
		AlertDialog.Builder builder = new AlertDialog.Builder(RegisterNameActivity.this);
		switch (id){
		case 1:
			final View custom_view=View.inflate(RegisterNameActivity.this, R.layout.confirm_reset_password, null);
			builder.setTitle(getString(R.string.reset_password_title))
			.setView(custom_view)
			.setPositiveButton(getString(R.string.setting_dialog_ok), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditText edittext_phone=(EditText)custom_view.findViewById(R.id.input_resetpwd_phone);
					// The phone entered in the dialog is trimmed before it is checked.
					String input_phone=edittext_phone.getText().toString().trim();
					//如果输入为空或者非法
					boolean valid=!input_phone.equals("")&&
							PatternUtil.isMatch(getString(R.string.regex_phone_validation),input_phone);
					// sent before the reflection below, whose failure must not drop it
					if(valid){
						presenter.onResetPasswordButtonClicked(input_phone);
					}
					try {
						// mShowing=false keeps the dialog open after the click
						Field field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
						field.setAccessible( true );

						// For invalid input the text is selected for retyping and the dialog stays
						// open; valid input dismisses it.
						if(!valid){
							field.set(dialog, false);
							edittext_phone.selectAll();
						}
						else {
							field.set(dialog, true);
							dialog.dismiss();
						}
					} catch (Exception e) {}
				}
			})
			.setNegativeButton(getString(R.string.setting_dialog_cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// Restores mShowing to true before cancel, so a dialog left flagged
						// not-showing by an invalid attempt still closes.
						Field field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" );
						field.setAccessible( true );
						field.set(dialog, true);
						dialog.cancel();
					} catch (Exception e) {
					}
				}
			});
		}
		return builder.create();
	}

	@Override
	public String getWelcomeMessage() {
		// This screen provides no welcome message.
		return null;
	}

	@Override
	public void showError(final String error_mesg,final int error_type) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog.isShowing()){
					progressDialog.cancel();
					progressDialog.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(RegisterNameActivity.this);
				// 2 is a reset-password failure, 3 a network error with a shortcut to wireless
				// settings, and any other value a registration error.
				switch (error_type) {
				case 2:
					builder.setTitle(getString(R.string.reset_password_failed_dialog_title))
					.setMessage(error_mesg)
					.setPositiveButton(getString(R.string.setting_dialog_ok), null)
					.show();
					break;
				//网络连接错误
				case 3:
					builder=new AlertDialog.Builder(RegisterNameActivity.this);
					builder.setTitle(getString(R.string.sule_alert))
					.setMessage(error_mesg)
					.setNegativeButton(R.string.activity_setting, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivityForResult( new Intent(Settings.ACTION_WIRELESS_SETTINGS) , 0);
						}
					}).setPositiveButton(R.string.cancel, null)
					.create().show();
					break;
				default: 
					builder.setTitle(getString(R.string.register_error_dialog_title))
					.setMessage(error_mesg)
					.setPositiveButton(getString(R.string.setting_dialog_ok),null)
					.show();
					break;
				}
				// After any error the forgotten-password link is shown once a phone has been
				// entered.
				if(getPhone()!=null && getPhone().length()>0){
					resetPasswordText.setVisibility(View.VISIBLE);
				}
			}
		});	
		
	}

}
