/*
 * Contract between the remote contact search screen and its presenter, which reads the keyword and
 * drives a progress dialog.
 */
package com.lanbetra.android.chat.presenter;

import com.lanbetra.android.chat.mvp.view.BaseDisplay;

public interface SearchContactPresenter {

	interface Display extends BaseDisplay {

		String getKeyword();

		void showProgressDialog();

		void closeProgressDialog();

	}

	void onSearchButtonClicked();

	void bindDisplay(Display display);

}
