package com.lanbetra.android.chat.event;

import com.lanbetra.android.chat.model.Message;

/**
 * Event reporting that a message moved from statusWas to statusIng, delivered to
 * Handler.onMessageStatusChanged. Every field is set through a setter, so an unset id reads 0 and
 * an unset status reads null.
 */
public class MessageStatusChangedEvent extends ClientEvent<MessageStatusChangedEvent.Handler> {
	public interface Handler extends ClientEvent.Handler {
		void onMessageStatusChanged(MessageStatusChangedEvent event);
	}
	
	public static final transient Type<MessageStatusChangedEvent.Handler> TYPE = new Type<MessageStatusChangedEvent.Handler>();
	
	private long messageId;
	
	private Message.Status statusWas;
	
	private Message.Status statusIng;

	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long id) {
		this.messageId = id;
	}

	public Message.Status getStatusWas() {
		return statusWas;
	}

	public void setStatusWas(Message.Status statusWas) {
		this.statusWas = statusWas;
	}

	public Message.Status getStatusIng() {
		return statusIng;
	}

	public void setStatusIng(Message.Status statusIng) {
		this.statusIng = statusIng;
	}
	
	@Override
	public void dispatch(Handler handler) {
		handler.onMessageStatusChanged(this);
	}
	
	@Override
	public Type<MessageStatusChangedEvent.Handler> getType() {
		return TYPE;
	}
}
