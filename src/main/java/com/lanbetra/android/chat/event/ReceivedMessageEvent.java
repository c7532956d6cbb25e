package com.lanbetra.android.chat.event;

import com.lanbetra.android.chat.model.Message;

/**
 * Event for a received Message, delivered to Handler.onReceivedMessage.
 */
public class ReceivedMessageEvent extends ClientEvent<ReceivedMessageEvent.Handler> {
	public interface Handler extends ClientEvent.Handler {
		void onReceivedMessage(ReceivedMessageEvent event);
	}
	
	public static final transient Type<ReceivedMessageEvent.Handler> TYPE = new Type<ReceivedMessageEvent.Handler>();
	
	private Message message;
	/**
	 * Starts false; makeLoad sets it and nothing resets it.
	 */
	private boolean load = false;
	
	public ReceivedMessageEvent(Message message) {
		this.message = message;
	}
	
	public Message getMessage() {
		return message;
	}
	
	public boolean isLoad() {
		return load;
	}
	
	public void makeLoad() {
		load = true;
	}

	@Override
	public void dispatch(Handler handler) {
		handler.onReceivedMessage(this);
	}

	@Override
	public Type<ReceivedMessageEvent.Handler> getType() {
		return TYPE;
	}
}
