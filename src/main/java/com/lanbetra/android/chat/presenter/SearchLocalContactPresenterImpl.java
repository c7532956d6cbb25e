/*
 * Searches the user's stored friends by name. The click passes the session username and the
 * display keyword to localDataAccess. Matches come back as a SearchLocalContactSuccessfullyEvent,
 * whose list is handed to the display. Search errors come through ErrorEvent, registered in the
 * constructor.
 */
package com.lanbetra.android.chat.presenter;

import com.lanbetra.android.chat.event.ErrorEvent;
import com.lanbetra.android.chat.event.SearchLocalContactSuccessfullyEvent;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.mvp.presenter.BasePresenter;
import com.lanbetra.android.chat.util.SuleLog;

public class SearchLocalContactPresenterImpl extends BasePresenter<SearchLocalContactPresenter.Display> implements
		 SearchLocalContactPresenter,SearchLocalContactSuccessfullyEvent.Handler, ErrorEvent.Handler{

	public SearchLocalContactPresenterImpl(AppFactory factory) {
		super(factory);
		eventBus.addHandler(SearchLocalContactSuccessfullyEvent.TYPE, this);
		eventBus.addHandler(ErrorEvent.TYPE, this);
	}

	@Override
	public void onError(ErrorEvent event) {
		if (!event.handle()) {
			if (event.isSearchError()) {
				event.markHandled();
				SuleLog.v("SearchLocalContactPresenterImpl.onError", event.getMessage());
				display.showError(event.getMessage());
			}
		}
	}

	@Override
	public void onSearchSuccessfully(SearchLocalContactSuccessfullyEvent event) {
		SuleLog.println(event.getContacts().size() + "");
		display.addLocalSearchResultItems(event.getContacts());
	}

	@Override
	public void onSearchButtonClicked() {	    
	    // The call returns nothing. Results reach the display only through onSearchSuccessfully,
	    // so a display must still be bound when that event arrives.
	    localDataAccess.searchFriendsByName(session.getUsername(), display.getKeyword());
	}

}
