/*
 * Event carrying an incoming-call status code, delivered to Handler.onCallStatusChange.
 * AudioCcciaCommand uses these codes when it reads and sets the current status on
 * JabberVoipAccess.
 */
package com.lanbetra.android.chat.event;

public class IncomingCallStatusChangeEvent extends ClientEvent<IncomingCallStatusChangeEvent.Handler> {

	/**
	 * Incoming-call codes in steps of ten; AudioCcciaCommand sets BUSY and WATING_CALL and compares
	 * against them.
	 */
	public static final int FREE_TIME = 0;
	public static final int BUSY = 10;
	public static final int WATING_CALL = 20;
	/**
	 * Order matters: AudioCcciaCommand's timeout resets only codes at or below WATING_CALL (20),
	 * so any stage past waiting must stay above 20.
	 */
	public static final int RECEIVED = 30;
	public static final int REJECTING = 40;
	public static final int ACCEPTING = 50;
	public static final int MEDIA_PREPAREING = 60;
	public static final int CALLING = 70;
	public static final int HANGING = 80;
	public static final int ERROR = 90;
	
	
	public interface Handler extends ClientEvent.Handler {
		void onCallStatusChange(IncomingCallStatusChangeEvent event);
	}
	
	public static final transient Type<IncomingCallStatusChangeEvent.Handler> TYPE = new Type<IncomingCallStatusChangeEvent.Handler>();

	private int status;
	
	public IncomingCallStatusChangeEvent(int status) {
		this.status = status;
	}
	
	public int getStatus() {
		return status;
	}
	
	@Override
	public void dispatch(Handler handler) {
		handler.onCallStatusChange(this);
	}

	@Override
	public Type<IncomingCallStatusChangeEvent.Handler> getType() {
		return TYPE;
	}

}
