/*
 * Drives the contact list. It loads the session user's friends into the display, opens a chat
 * activity when a contact is clicked, adds rows for sent messages and new contacts, and removes a
 * friend from storage before removing its row.
 */
package com.lanbetra.android.chat.presenter;

import android.content.Intent;

import com.lanbetra.android.chat.activity.ChatActivity;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.mvp.presenter.BasePresenter;
import com.lanbetra.android.chat.util.SuleLog;

import java.util.List;

public class ContactListPresenterImpl extends BasePresenter<ContactListPresenter.Display> implements
        ContactListPresenter {

    /**
     * One intent is reused for every click, and each click overwrites its four extras and its
     * class before starting the chat activity.
     */
    private Intent intent = new Intent();

    public ContactListPresenterImpl(AppFactory factory) {
        super(factory);
    }

    @Override
    public void onContactItemClicked(String username, String nickName, String phone, String email) {
        SuleLog.println("ContactListPresenterImpl.onContactItemClicked" + username + " "
                + nickName);
        // When the private chat presenter already has a display, it is given the contact details
        // directly as well as through the intent.
        PrivateChatPresenter privateChatPresenter = factory.getPrivateChatPresenter();
        PrivateChatPresenter.Display privateChatDisplay = privateChatPresenter.getDisplay();
        if (privateChatDisplay != null) {
            privateChatPresenter.setUsername(username);
            privateChatPresenter.setNickName(nickName);
            privateChatPresenter.setPhone(phone);
            privateChatPresenter.setEmail(email);
        }
        intent.putExtra("username", username);
        intent.putExtra("nickname", nickName);
        intent.putExtra("phone", phone);
        intent.putExtra("email", email);
        // Messages between the session user and this contact are marked with status R before the
        // chat opens.
        localDataAccess.updateMessageStatus(session.getUsername(), username, Message.Status.R);
        // display must be bound here, because this method, unlike onMessageSent and addNewContact,
        // does not check it for null.
        intent.setClass(display.asActivity(), ChatActivity.class);
        display.asActivity().startActivity(intent);
    }

    @Override
    public void fullContacts() {
        List<Contact> contacts = localDataAccess.getFriends(session.getUsername());
        SuleLog.i("ContactListPresenterImpl.initDisplay", "add contact list to display");
        display.addContactItems(contacts);
    }

    @Override
    public void onMessageSent(Message message) {
        if (display != null) {
            Contact contact = new Contact();
            contact.setUsername(message.getReceiver());
            contact.setNickName(message.getReceiverNickName());
            SuleLog.println("Telephone from message: " + message.getTelephone());
            contact.setPhone(message.getTelephone());
            // A contact built from an SMS message gets net false and any other type gets net true.
            // The phone comes from the message's telephone field, which ComposePresenterImpl fills
            // from the stored contact.
            contact.setNet(!Message.Type.SMS.equals(message.getType()));
            display.addContactItem(contact);
        }
    }

    @Override
    public void addNewContact(Contact contact) {
        if (display != null && contact != null) {
            display.addContactItem(contact);
        }
    }

    @Override
    public void onRemoveContactItemClicked(String username, int position) {
        // The friend is removed from storage first and then the row at the given position, which
        // must be this username's row.
        localDataAccess.removeFriendContact(session.getUsername(), username);
        display.removeContactItem(position);
    }

    @Override
    public void onRemoveContactItemClicked(String username, int groupPosition, int childPosition) {
        localDataAccess.removeFriendContact(session.getUsername(), username);
        display.removeContactItem(groupPosition, childPosition);

    }

}
