/*
 * Contract for the contact list: the display adds, clears and removes contact items, and the
 * presenter reacts to clicks, sent messages, new contacts and remove requests.
 */
package com.lanbetra.android.chat.presenter;

import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.mvp.view.BaseDisplay;

import java.util.List;

public interface ContactListPresenter {

    public static interface Display extends BaseDisplay {

        void addContactItem(Contact contact);

        void addContactItems(List<Contact> contacts);

        void clearItems();

        void removeContactItem(int index);

        void removeContactItem(int groupPosition, int childPosition);
    }

    Display getDisplay();

    void bindDisplay(Display contactListView);

    void onContactItemClicked(String username, String nickname, String phone, String email);

    void onMessageSent(Message message);

    void fullContacts();

    void addNewContact(Contact contact);

    /**
     * Both remove overloads take the contact's username, which selects the stored friend, and a
     * position: a flat index or a group and child pair, matching the display's two
     * removeContactItem forms.
     */
    void onRemoveContactItemClicked(String username, int position);

    void onRemoveContactItemClicked(String username, int groupPosition, int childPosition);

}
