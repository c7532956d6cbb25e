package com.lanbetra.android.chat.util;

import android.util.Log;

import com.lanbetra.android.chat.net.Config;

/**
 * 日志输出工具，只在 Config.PRINT_LOG 为 true 时输出。
 * A null message is logged as "null": android.util.Log throws on a null message, and callers
 * often pass e.getMessage().
 */
public class SuleLog {
	
	/**
	 * Used only by println. The other methods log under the tag the caller passes.
	 */
	private static final String TAG = "SuleLog";

	public static void v(String tag, String msg) {
		// Each method checks the flag itself, so with it off nothing reaches android.util.Log.
		// That includes a throwable's stack trace.
		if (Config.PRINT_LOG) {
			Log.v(tag, String.valueOf(msg));
		}
	}
	
	public static void v(String tag, String msg, Throwable tr) {
		if (Config.PRINT_LOG) {
			Log.v(tag, String.valueOf(msg), tr);
		}
	}
	
	public static void d(String tag, String msg) {
		if (Config.PRINT_LOG) {
			Log.d(tag, String.valueOf(msg));
		}
	}
	
	public static void i(String tag, String msg) {
		if (Config.PRINT_LOG) {
			Log.i(tag, String.valueOf(msg));
		}
	}
	
	public static void i(String tag, String msg, Throwable tr) {
		if (Config.PRINT_LOG) {
			Log.i(tag, String.valueOf(msg), tr);
		}
	}
	
	public static void e(String tag, String msg) {
		if (Config.PRINT_LOG) {
			Log.e(tag, String.valueOf(msg));
		}
	}
	
	/**
	 * 输出任意对象，null 输出为 "null"
	 */
	public static void println(Object obj) {
		if (Config.PRINT_LOG) {
			// println has no tag parameter, so its output always appears under "SuleLog".
			Log.i(TAG, String.valueOf(obj));
		}
	}
}
