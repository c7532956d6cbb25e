/*
 * Stand-in for Sipdroid's RTP audio receiver (org.sipdroid.media), which no registry serves.
 * The app hands it a Context and switches the ringback tone on and off. This stand-in plays
 * no audio; it only remembers whether ringback was last switched on.
 */
package org.sipdroid.media;

import android.content.Context;

public class RtpStreamReceiver {

	/** True after ringback(true) and until the next ringback(false). No tone is played. */
	public static volatile boolean ringbackOn = false;

	/** Called by the app's base activities when they are created. Ignored here. */
	public static void setContext(Context context) {
	}

	/** Starts (true) or stops (false) the ringback tone; here it only records the state. */
	public static void ringback(boolean enable) {
		ringbackOn = enable;
	}
}
