/*
 * Stand-in for the Umeng (MobclickAgent) Android analytics SDK, which no registry serves.
 * Only the static calls the app's activities make are present; each one does nothing, so no
 * usage data or crash reports are collected or sent.
 */
package com.mobclick.android;

import android.content.Context;

public final class MobclickAgent {

	private MobclickAgent() {
	}

	/** Called from an activity's onCreate to turn on error reporting. Does nothing here. */
	public static void onError(Context context) {
	}

	/** Called from an activity's onResume. Does nothing here. */
	public static void onResume(Context context) {
	}

	/** Called from an activity's onPause. Does nothing here. */
	public static void onPause(Context context) {
	}
}
