/*
 * Event carrying a call status code, delivered through its own Handler and TYPE key. The handler
 * method name matches CallStatusChangeEvent, but the parameter types differ, so a class can
 * implement both handlers.
 */
package com.lanbetra.android.chat.event;

public class CallStatusChangeEvent1 extends ClientEvent<CallStatusChangeEvent1.Handler> {

	public static final int FREE_TIME = 0;
	public static final int BUSY = 1;
	public static final int CHECK_CHAT_SERVER_LOGINED = 2;
	public static final int CHECK_REMOTE = 3;
	public static final int CHECK_CALL_SERVER_LOGINED = 4;
	/**
	 * Code 5 is skipped; the values run 0 to 4, then 6 to 10.
	 */
	public static final int DIALING = 6;
	public static final int MEDIA_PREPAREING = 7;
	public static final int CALLING = 8;
	public static final int HANGING = 9;
	public static final int ERROR = 10;
	
	
	public interface Handler extends ClientEvent.Handler {
		void onCallStatusChange(CallStatusChangeEvent1 event);
	}
	
	public static final transient Type<CallStatusChangeEvent1.Handler> TYPE = new Type<CallStatusChangeEvent1.Handler>();

	private int status;
	
	public CallStatusChangeEvent1(int status) {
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
	public Type<CallStatusChangeEvent1.Handler> getType() {
		return TYPE;
	}

}
