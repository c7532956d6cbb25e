package com.lanbetra.android.chat.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * 来电时点亮屏幕并保持唤醒，直到 release
 */
public class IncomingCallWakeLock {
	
	private static final String TAG = "IncomingCallWakeLock";
	
	private static PowerManager.WakeLock wakeLock;

	/**
	 * A second acquire while the lock is held does nothing.
	 */
	public static synchronized void acquire(Context context) {
		if (wakeLock != null && wakeLock.isHeld()) {
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on. ON_AFTER_RELEASE keeps it on for a short
		// while after release.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, TAG);
		wakeLock.acquire();
	}

	/**
	 * Safe to call more than once, or without acquire.
	 */
	public static synchronized void release() {
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			// Cleared so the next acquire creates a new lock.
			wakeLock = null;
		}
	}
}
