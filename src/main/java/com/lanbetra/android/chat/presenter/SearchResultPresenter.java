package com.lanbetra.android.chat.presenter;

import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.mvp.view.BaseDisplay;

/**
 * Presenter contract for adding a contact chosen from the search results.
 */
public interface SearchResultPresenter {

	interface Display extends BaseDisplay {

		void mergeLocalData();
		
		void showProgressDialog();
		
		void closeProgressDialog();

	}

	void onAddContactClicked(Contact contact);

	void bindDisplay(Display display);

}
