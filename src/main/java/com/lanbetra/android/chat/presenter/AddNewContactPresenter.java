/*
 * Contract for adding a contact by hand: the display supplies a nickname and a phone number, and
 * the presenter acts when done is pressed.
 */
package com.lanbetra.android.chat.presenter;

import com.lanbetra.android.chat.mvp.view.BaseDisplay;

public interface AddNewContactPresenter {

    public static interface Display extends BaseDisplay {

        String getNickName();

        String getPhone();
    }

    BaseDisplay getDisplay();

    void bindDisplay(Display contactView);

    void onDoneButtonClicked();

}
