/*
 * Loads the session user's friends, ordered by most recent contact, into the bound dialog display.
 * bindDisplay must run before fullContacts.
 */
package com.lanbetra.android.chat.presenter;

import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.mvp.presenter.BasePresenter;
import com.lanbetra.android.chat.sqllite.LocalDataAccess;

import java.util.List;

public class ContactsChooseDialogPresenterImpl extends
        BasePresenter<ContactsChooseDialogPresenter.Display> implements
        ContactsChooseDialogPresenter {

    /**
     * Filled from the factory in the constructor and read by fullContacts.
     */
    private LocalDataAccess localDataAccess;

    public ContactsChooseDialogPresenterImpl(AppFactory factory) {
        super(factory);
        this.localDataAccess = factory.getLocalDataAccess();
    }

    @Override
    public void bindDisplay(ContactsChooseDialogPresenter.Display display) {
        this.display = display;
    }

    /**
     * Selection changes are accepted and ignored.
     */
    @Override
    public void onSelectOptionChanged() {
    }

    @Override
    public void fullContacts() {
        List<Contact> contacts = localDataAccess
                .getFriendListOrderByRecentContact(session.getUsername());
        display.fullContacts(contacts);
    }
}
