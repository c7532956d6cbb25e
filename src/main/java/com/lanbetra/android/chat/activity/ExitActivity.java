/*
 * Logs the user out and ends the app when onService runs. It marks the login status false, clears
 * notifications, disconnects remote access and clears the factory, the local database and two
 * preference files. It then finishes every screen registered in activitys and itself, opens the
 * home screen and stops the process. Any exception ends the sequence silently at that step.
 */
package com.lanbetra.android.chat.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.lanbetra.android.chat.net.LocalResolver;
import com.lanbetra.android.chat.util.PresenterUtil;

import java.util.HashSet;
import java.util.Set;

public class ExitActivity extends SuleActivity{
	
	/**
	 * Static, so it is shared by all screens; a screen adds itself when created and removes itself
	 * when destroyed, as ContactsListActivity2 does.
	 */
	public static Set<Activity> activitys = new HashSet<Activity>();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onService() {
		try{
		super.onService();
		LocalResolver.updateLoginStatus(getApplicationContext(), false);
		PresenterUtil.clearNotification(this);
		this.factory.getRemoteAccess().disconnect();
		this.factory.clear();
		this.localDataAccess.clearDatabase();
		
		this.getSharedPreferences("local_user_info",Context.MODE_PRIVATE).edit().clear().commit();
		this.getSharedPreferences("com.lanbetra.android_preferences",Context.MODE_PRIVATE).edit().clear().commit();
		
		
		for(Activity activity:activitys){
			activity.finish();
		}
		finish();
		Intent i = new Intent(Intent.ACTION_MAIN);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
        System.gc();
       
        // Build.VERSION.SDK is parsed as an API level; below 7 the package is restarted through
        // ActivityManager, otherwise the process is killed directly.
        if(Integer.valueOf(Build.VERSION.SDK)<7)
        {
        	 ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        	 am.restartPackage(getPackageName());
        }else{
        	android.os.Process.killProcess(android.os.Process.myPid());   //获取PID 
        	System.exit(0);   //常规java、c#的标准退出法，返回值为0代表正常退出
        }
		}catch(Exception ex){
			
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
