package com.lanbetra.android.chat.event;

import com.lanbetra.android.chat.model.Contact;

/**
 * Registration event holding the new Contact, delivered to Handler.onRegistered.
 */
public class RegisteredEvent extends ClientEvent<RegisteredEvent.Handler> {
	public interface Handler extends ClientEvent.Handler {
		void onRegistered(RegisteredEvent event);
	}
	
	public static final transient Type<RegisteredEvent.Handler> TYPE = new Type<RegisteredEvent.Handler>();
	
	private Contact contact;
	
	public RegisteredEvent(Contact contact) {
		this.contact = contact;
	}
	
	public Contact getContact() {
		return contact;
	}
	
	@Override
	public void dispatch(Handler handler) {
		handler.onRegistered(this);
	}
	
	@Override
	public Type<RegisteredEvent.Handler> getType() {
		return TYPE;
	}
}
