/*
 * Contract between the local friend search screen and its presenter: the view supplies the keyword
 * and lists the matching contacts.
 */
package com.lanbetra.android.chat.presenter;

import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.mvp.view.BaseDisplay;

import java.util.List;

public interface SearchLocalContactPresenter {

	interface Display extends BaseDisplay {

		String getKeyword();
		
		void addLocalSearchResultItems(List<Contact> localContacts);
		
	}

	void onSearchButtonClicked();

	void bindDisplay(Display display);

}
