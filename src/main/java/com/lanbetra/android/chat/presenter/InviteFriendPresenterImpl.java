/*
 * Invites friends chosen as a bundle keyed by phone number. It can either just report the numbers
 * to the remote access, or text each one and then report them.
 */
package com.lanbetra.android.chat.presenter;

import android.os.AsyncTask;
import android.os.Bundle;

import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.mvp.presenter.BasePresenter;
import com.lanbetra.android.chat.util.AndroidUtil;
import com.lanbetra.android.chat.util.SuleLog;

public class InviteFriendPresenterImpl extends BasePresenter<InviteFriendPresenter.Display> implements
        InviteFriendPresenter {

    public InviteFriendPresenterImpl(AppFactory factory) {
        super(factory);
    }

    @Override
    public void bindDisplay(InviteFriendPresenter.Display dispaly) {
        this.display = dispaly;
    }

    @Override
    public void sendCheckedNumbers(Bundle selectedContacts) {
        // Runs on the caller's thread and sends no SMS; only the remote report is made.
        factory.getRemoteAccess().sendCheckedNumber(selectedContacts);
    }

    @Override
    public void sendMessagesToInviteFriend(final String message, final Bundle selectedContact) {
        // Each key gets the same message by SMS on a background thread, and then the whole bundle
        // is reported. Bundle values are not read, and an empty bundle sends no SMS but is still
        // reported.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                for (String phone : selectedContact.keySet()) {
                    SuleLog.v("sendMessage", "send message to " + phone);
                    AndroidUtil.sendSmsMessage(phone, message);
                }
                factory.getRemoteAccess().sendCheckedNumber(selectedContact);
                return null;
            }

        }.execute();
    }
}
