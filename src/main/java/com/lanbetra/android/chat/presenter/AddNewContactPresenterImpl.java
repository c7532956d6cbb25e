/*
 * Turns the bound display's nickname and phone into a new contact when done is pressed and stores
 * it through the local data access. bindDisplay must run first, since it is the only place this
 * class sets display.
 */
package com.lanbetra.android.chat.presenter;

import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.mvp.presenter.BasePresenter;

public class AddNewContactPresenterImpl extends BasePresenter<AddNewContactPresenter.Display> implements
        AddNewContactPresenter {

    public AddNewContactPresenterImpl(AppFactory factory) {
        super(factory);
    }

    @Override
    public void onDoneButtonClicked() {
        Contact contact = new Contact();
        contact.setNickName(display.getNickName());
        contact.setPhone(display.getPhone());
        // The phone doubles as the username, and net false makes later compose sends to this
        // contact go by SMS.
        contact.setUsername(display.getPhone());
        contact.setNet(false);
        localDataAccess.storeFriend(factory, contact, true);
    }

    @Override
    public void bindDisplay(AddNewContactPresenter.Display display) {
        this.display = display;
    }
}
