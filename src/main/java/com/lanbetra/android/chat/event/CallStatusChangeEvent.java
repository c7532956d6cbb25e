/*
 * Event carrying an outgoing call status code, passed to Handler.onCallStatusChange by dispatch.
 * Every instance shares the one static TYPE key.
 */
package com.lanbetra.android.chat.event;

public class CallStatusChangeEvent extends ClientEvent<CallStatusChangeEvent.Handler> {

	public interface Handler extends ClientEvent.Handler {
		void onCallStatusChange(CallStatusChangeEvent event);
	}
	
	public static final transient Type<CallStatusChangeEvent.Handler> TYPE = new Type<CallStatusChangeEvent.Handler>();

	/**
	 * Codes run from 0 to 6; the constructor accepts any int without checking it.
	 */
	public static final int FREE_TIME = 0;
	public static final int RECEIVE = 1;
	public static final int ACCEPT_CALL = 2;
	public static final int CALLING = 3;
	public static final int HANGUP = 4;
	public static final int CALL = 5;
	public static final int INIT_CONNECTION = 6;
	
	private int status;
	
	public CallStatusChangeEvent(int status) {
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
	public Type<CallStatusChangeEvent.Handler> getType() {
		return TYPE;
	}

}
