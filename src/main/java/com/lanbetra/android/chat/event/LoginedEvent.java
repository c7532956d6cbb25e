/*
 * Login event holding the logged-in Contact, delivered to Handler.onLogined.
 */
package com.lanbetra.android.chat.event;

import com.lanbetra.android.chat.model.Contact;

public class LoginedEvent extends ClientEvent<LoginedEvent.Handler> {
	public interface Handler extends ClientEvent.Handler {
		void onLogined(LoginedEvent event);
	}
	
	public static final transient Type<LoginedEvent.Handler> TYPE = new Type<LoginedEvent.Handler>();
	
	private Contact contact;
	
	public LoginedEvent(Contact contact) {
		this.contact = contact;
	}
	
	public Contact getContact() {
		return contact;
	}
	
	@Override
	public void dispatch(Handler handler) {
		handler.onLogined(this);
	}
	
	@Override
	public Type<LoginedEvent.Handler> getType() {
		return TYPE;
	}
}
