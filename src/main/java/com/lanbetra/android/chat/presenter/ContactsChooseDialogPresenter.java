/*
 * Contract for a contact-choosing dialog: the display is filled with a contact list, and the
 * presenter loads the contacts and hears when the selection option changes.
 */
package com.lanbetra.android.chat.presenter;

import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.mvp.view.BaseDisplay;

import java.util.List;

public interface ContactsChooseDialogPresenter {

    public interface Display extends BaseDisplay {
        void fullContacts(List<Contact> contacts);
    }

    void bindDisplay(ContactsChooseDialogPresenter.Display display);

    void onSelectOptionChanged();

    void fullContacts();

}
