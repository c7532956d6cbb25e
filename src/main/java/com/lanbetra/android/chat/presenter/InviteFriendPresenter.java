/*
 * Contract for inviting friends: the display lists call log entries, and the presenter either
 * reports the chosen numbers or texts an invitation to them, each given as a bundle.
 */
package com.lanbetra.android.chat.presenter;

import android.os.Bundle;

import com.lanbetra.android.chat.mvp.view.BaseDisplay;
import com.lanbetra.android.chat.util.AndroidUtil;

import java.util.List;

public interface InviteFriendPresenter {

    public static interface Display extends BaseDisplay {
        void addContactItems(List<AndroidUtil.CallLogBean> callLogs);
    }

    void bindDisplay(Display dispaly);

    void sendCheckedNumbers(Bundle checkedNumbers);

    void sendMessagesToInviteFriend(String message, Bundle selectedContact);
}
