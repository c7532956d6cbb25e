/*
 * Incoming-call event naming the calling user, delivered to Handler.onReceiveCall.
 */
package com.lanbetra.android.chat.event;

public class ReceiveCallEvent extends ClientEvent<ReceiveCallEvent.Handler> {

	public interface Handler extends ClientEvent.Handler {
		void onReceiveCall(ReceiveCallEvent event);
	}
	
	public static final transient Type<ReceiveCallEvent.Handler> TYPE = new Type<ReceiveCallEvent.Handler>();
	
	private String username;
	
	public ReceiveCallEvent(String username) {
		this.username = username;
	}
	
	public String getUsername() {
		return username;
	}
	
	@Override
	public void dispatch(Handler handler) {
		handler.onReceiveCall(this);
	}

	@Override
	public Type<ReceiveCallEvent.Handler> getType() {
		return TYPE;
	}

}
