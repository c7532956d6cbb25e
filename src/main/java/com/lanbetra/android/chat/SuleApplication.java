/*
 * Stores the application context in a static field when the app starts, for code that has no
 * Context of its own.
 */
package com.lanbetra.android.chat;

import android.app.Application;
import android.content.Context;

/**
 * 应用入口，保存全局的 application context
 */
public class SuleApplication extends Application {
	
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
