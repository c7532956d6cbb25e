package com.lanbetra.android.chat.event;

import com.lanbetra.android.chat.model.Contact;

import java.util.List;

/**
 * Event carrying contacts from a search, delivered to Handler.onSearchSuccessfully. Its handler
 * method name matches the local-search event, but the separate Handler and TYPE keep the two
 * apart.
 */
public class SearchSuccessfullyEvent extends ClientEvent<SearchSuccessfullyEvent.Handler> {

	public interface Handler extends ClientEvent.Handler {
		void onSearchSuccessfully(SearchSuccessfullyEvent event);
	}
	
	public static final transient Type<SearchSuccessfullyEvent.Handler> TYPE = new Type<SearchSuccessfullyEvent.Handler>();

	private List<Contact> contacts;

	public SearchSuccessfullyEvent(
			List<Contact> contacts) {
		this.contacts = contacts;
	}
	
	public List<Contact> getContacts() {
		return contacts;
	}
	
	@Override
	public void dispatch(Handler handler) {
		handler.onSearchSuccessfully(this);
	}

	@Override
	public Type<SearchSuccessfullyEvent.Handler> getType() {
		return TYPE;
	}

}
