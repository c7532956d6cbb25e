/*
 * Contract for composing one message to several recipients: the display gives the text and a
 * bundle of recipients, can clear its input and manages a progress dialog.
 */
package com.lanbetra.android.chat.presenter;

import android.os.Bundle;

import com.lanbetra.android.chat.mvp.view.BaseDisplay;

public interface ComposePresenter {

    public static interface Display extends BaseDisplay {

        void showProgressDialog();

        void closeProgressDialog();

        String getString(int resId);

        String getSendMessage();

        Bundle getSendContacts();

        void clearMessageInput();
    }

    void bindDisplay(Display display);

    void onSendButtonClicked(Bundle sendUsers);

}
