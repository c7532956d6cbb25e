/*
 * Stand-in for Sipdroid's RTP audio sender (org.sipdroid.media), which no registry serves.
 * The app only hands it a Context; this stand-in records no audio and sends nothing.
 */
package org.sipdroid.media;

import android.content.Context;

public class RtpStreamSender {

	/** Called by the app's base activities when they are created. Ignored here. */
	public static void setContext(Context context) {
	}
}
