package com.lanbetra.android.chat.event;

import com.lanbetra.android.chat.model.Contact;

import java.util.List;

/**
 * Event carrying the contacts found by a local search, delivered to Handler.onSearchSuccessfully.
 * The list reference is stored as given, so later changes by the caller show through getContacts.
 */
public class SearchLocalContactSuccessfullyEvent extends ClientEvent<SearchLocalContactSuccessfullyEvent.Handler> {

	public interface Handler extends ClientEvent.Handler {
		void onSearchSuccessfully(SearchLocalContactSuccessfullyEvent event);
	}
	
	public static final transient Type<SearchLocalContactSuccessfullyEvent.Handler> TYPE = new Type<SearchLocalContactSuccessfullyEvent.Handler>();

	private List<Contact> contacts;

	public SearchLocalContactSuccessfullyEvent(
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
	public Type<SearchLocalContactSuccessfullyEvent.Handler> getType() {
		return TYPE;
	}

}
