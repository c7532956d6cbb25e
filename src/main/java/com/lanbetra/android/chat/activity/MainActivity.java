/*
 * Welcome screen that sends an already logged-in user to ConversationListActivity and otherwise
 * offers login and register buttons. onCreate makes that choice through LocalResolver.checkLogin,
 * while onService, when checkLogin reports no login, wires the buttons and starts a one-time
 * background contact import. It keeps PresenterUtil.currentActivity at "main" while in front and
 * at "pause" after onPause or onDestroy, and stays in ExitActivity.activitys for its lifetime.
 */
package com.lanbetra.android.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.mobclick.android.MobclickAgent;
import com.lanbetra.R;
import com.lanbetra.android.chat.net.LocalResolver;
import com.lanbetra.android.chat.util.PresenterUtil;
import com.lanbetra.android.chat.util.SuleLog;

/**
 * <p>
 * "欢迎页"
 * 
 */
public class MainActivity extends SuleActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		SuleLog.e("MainActivity.onCreate.start", "MainActivity.onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		
		ExitActivity.activitys.add(this);
		
		// When logged in, finish drops the welcome page from the back stack, so back from the
		// conversation list does not return here.
		if (LocalResolver.checkLogin(this.getApplicationContext())) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, ConversationListActivity.class);

			startActivity(intent);
			finish();
		} else {
			PresenterUtil.currentActivity = "main";
		}
		
		MobclickAgent.onError(this);


		SuleLog.e("MainActivity.onCreate.end", "MainActivity.onCreate");
	}

	@Override
	protected void onService() {
		SuleLog.e("MainActivity.onService.start", "MainActivity.onService");
		super.onService();
		if (!super.checkLogin()) {
			Button loginButton = (Button) findViewById(R.id.login_button);
			Button registerButton = (Button) findViewById(R.id.register_button);
			loginButton.setOnClickListener(loginButtonListener);

			registerButton.setOnClickListener(registerButtonListener);
			
			//开启一个线程 初始化通讯录
			new Thread(new Runnable() {
				@Override
				public void run() {
					SharedPreferences local_user_info = getSharedPreferences("local_user_info", Activity.MODE_PRIVATE);
					
					// 只在首次运行时读取一次通讯录
					if(!local_user_info.getBoolean("read_status", false)){					
						SharedPreferences.Editor editor = local_user_info.edit();
						editor.putBoolean("read_status", true);
						editor.commit();
	
						
						// Contacts are stored only when the address book reports empty;
						// emptyMyContacts runs either way.
						if(LocalResolver.addressBookIsEmpty()){
							PresenterUtil.storeAllContacts(factory, getApplicationContext());
						}
						LocalResolver.emptyMyContacts();
					}
					
				}
			}).start();
			
			SuleLog.e("MainActivity.onService.end", "MainActivity.onService");
		}
		
	}

	private View.OnClickListener loginButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, LoginActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener registerButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, RegisterNameActivity.class);
			startActivity(intent);
		}
	};

	@Override
	protected void onResumeAfterReady() {
		SuleLog.e("MainActivity.onResumeAfterReady.start", "MainActivity.onResumeAfterReady.start");
		super.onResumeAfterReady();
		if (!super.checkLogin()) {
			SuleLog.e("MainActivity.onResumeAfterReady.end", "MainActivity.onResumeAfterReady.end");
		}
	}

	@Override
	protected void onResume() {
		SuleLog.e("MainActivity.onResume.start", "MainActivity.onResume");
		super.onResume();
		PresenterUtil.currentActivity = "main";
		MobclickAgent.onResume(this);
		SuleLog.e("MainActivity.onPause.end", "MainActivity.onPause");
	}

	@Override
	public void onPause() {
		SuleLog.e("MainActivity.onPause.start", "MainActivity.onPause");
		super.onPause();
		MobclickAgent.onPause(this);
		// Reset to "main" by onResume when the screen returns.
		PresenterUtil.currentActivity = "pause";
		SuleLog.e("MainActivity.onPause.end", "MainActivity.onPause");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id gets a blank dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		return builder.create();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back opens the home screen and finishes this activity rather than returning to a
			// previous screen.
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	protected void onDestroy() {
		SuleLog.e("MainActivity.onPause.start", "MainActivity.onDestroy");
		ExitActivity.activitys.remove(this);
		PresenterUtil.currentActivity = "pause";
		super.onDestroy();
		SuleLog.e("MainActivity.onDestroy.end", "MainActivity.onDestroy");
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
