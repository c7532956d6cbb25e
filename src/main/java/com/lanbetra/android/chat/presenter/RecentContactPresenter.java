/*
 * Declares the contract between the recent-conversations list and its presenter. The presenter
 * binds a Display, receives received, sent and receipt events, and handles item clicks and
 * removals. The Display renders conversation items, blinking, status updates and an invite dialog
 * built from call-log entries.
 */
package com.lanbetra.android.chat.presenter;

import com.lanbetra.android.chat.model.ConversationData;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.mvp.view.BaseDisplay;
import com.lanbetra.android.chat.util.AndroidUtil;

import java.util.List;

public interface RecentContactPresenter {

    interface Display extends BaseDisplay{

        void closeProgressDialog();

        void showInviteDialog(List<AndroidUtil.CallLogBean> mDBDatas);

        boolean isActivity();

        void addRecentlyContactItem(ConversationData cd);

        void makeItemBlinking(String sender);

        void refresh();

        void clearItems();

        /**
         * An item is picked by the peer's username, and its status is updated for the message with
         * that createTime.
         */
        void updateRecentlyContactItem(String username, long createTime, Message.Status status);
    }

    void bindDisplay(Display display);

    void onReceivedMessage(Message message);

    void onMessageSent(Message message);

    void fullContacts();

    boolean isActivity();

    Display getDisplay();

    void onReceivedReceiptMessage(Message message);

    void onRecentlyContactItemClicked(String username, String userNickname, String telphone, String email);

    void onRemoveContactItemClicked(String username);
}
