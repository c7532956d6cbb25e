/*
 * Event reporting a sent Message, delivered to Handler.onMessageSent.
 */
package com.lanbetra.android.chat.event;

import com.lanbetra.android.chat.model.Message;

public class MessageSentEvent extends ClientEvent<MessageSentEvent.Handler> {
	public interface Handler extends ClientEvent.Handler {
		void onMessageSent(MessageSentEvent event);
	}
	
	public static final transient Type<MessageSentEvent.Handler> TYPE = new Type<MessageSentEvent.Handler>();
	
	private Message message;
	
	public MessageSentEvent(Message message) {
		this.message = message;
	}
	
	public Message getMessage() {
		return message;
	}
	
	@Override
	public void dispatch(Handler handler) {
		handler.onMessageSent(this);
	}
	
	@Override
	public Type<MessageSentEvent.Handler> getType() {
		return TYPE;
	}
}
