/*
 * Declares the call operations a VoIP access layer offers: placing, receiving, accepting, denying
 * and hanging up calls, and reading or setting the integer call status.
 */
package com.lanbetra.android.chat.net.jabber.voip;

import org.jivesoftware.smackx.jingle.JingleSessionRequest;

public interface JabberVoipInterface {

	void call(String user_name);
	
	void onReceiveCall();

	boolean onAcceptIncomingCall();

	void onDenyIncomingCall(JingleSessionRequest session);

	void onDenyIncomingCall(JingleSessionRequest session, boolean run_hangup);

	void onAcceptMyCall(JingleSessionRequest session);
	
	int getCurrentStatus();
	
	void setCurrentStatus(int current_status);
	
	void onHangupCall();
}
