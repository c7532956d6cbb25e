/*
 * Searches remote contacts by the display's keyword and opens the profile screen for the first
 * match. The click only starts getRemoteAccess().search on a worker thread. Results arrive as a
 * SearchSuccessfullyEvent and failures as an ErrorEvent, because the constructor registers this
 * presenter for both on the event bus. The progress dialog opens before the search call, closes
 * once the call returns, and closes again when a match opens the profile.
 */
package com.lanbetra.android.chat.presenter;

import android.content.Intent;
import android.os.AsyncTask;

import com.lanbetra.android.chat.activity.ProfileActivity;
import com.lanbetra.android.chat.event.ErrorEvent;
import com.lanbetra.android.chat.event.SearchSuccessfullyEvent;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.TaskResult;
import com.lanbetra.android.chat.mvp.presenter.BasePresenter;
import com.lanbetra.android.chat.util.SuleLog;

import java.util.List;

public class SearchContactPresenterImpl extends BasePresenter<SearchContactPresenter.Display> implements
		 SearchContactPresenter, SearchSuccessfullyEvent.Handler, ErrorEvent.Handler{

	public SearchContactPresenterImpl(AppFactory factory) {
		super(factory);
		eventBus.addHandler(SearchSuccessfullyEvent.TYPE, this);
		eventBus.addHandler(ErrorEvent.TYPE, this);
	}

	@Override
	public void onSearchButtonClicked() {

		AsyncTask<Void, Void, TaskResult<Void>> task = new AsyncTask<Void, Void, TaskResult<Void>>() {
			protected void onPreExecute() {
				if (display != null) {
					display.showProgressDialog();					
				}
			}

			@Override
			protected TaskResult<Void> doInBackground(Void... params) {
				String keyword = display.getKeyword();				
				getRemoteAccess().search(keyword);
				// The returned null is not used. onPostExecute only closes the dialog.
				return null;
			}

			@Override
			protected void onPostExecute(final TaskResult<Void> result) {
				if (display != null) {
					display.closeProgressDialog();
				}				
			}
		};
		task.execute();

	}

	@Override
	public void onSearchSuccessfully(SearchSuccessfullyEvent event) {
		List<Contact> contacts = event.getContacts();
		SuleLog.v("onSearchSuccessfully",String.valueOf(contacts.size()));
		// With zero contacts nothing opens and no message is shown. Contacts after the first are
		// ignored.
		if (contacts.size() > 0) {   
			Contact contact = contacts.get(0);			
			Intent intent = new Intent();
			intent.putExtra("username", contact.getUsername());
			intent.putExtra("nickname", contact.getNickName());
			intent.putExtra("email", contact.getEmail());
			intent.putExtra("phone", contact.getPhone());	
			// The profile screen receives the contact both as separate fields and as a whole,
			// tagged with "REMOTE_SEARCH" as its origin.
			intent.putExtra("fromWhere", "REMOTE_SEARCH");
			intent.putExtra("contact", contact);
			intent.setClass(display.asActivity(), ProfileActivity.class);	
			display.closeProgressDialog();
			display.asActivity().startActivity(intent);
		}
	}

	@Override
	public void onError(ErrorEvent event) {		
		// The error is taken only if it is not yet handled and is a search error. The local search
		// presenter runs the same check before marking it.
		if (!event.handle()) {
			if (event.isSearchError()) {
				event.markHandled();
				SuleLog.v("SearchContactPresenterImpl.onError", event.getMessage());
				display.showError(event.getMessage());
			}
		}
	}

}
