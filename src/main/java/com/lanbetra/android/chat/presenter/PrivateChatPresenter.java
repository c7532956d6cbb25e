package com.lanbetra.android.chat.presenter;

import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.mvp.view.BaseDisplay;

import java.io.File;
import java.util.List;

/**
 * Contract for a one-to-one chat with a single contact.
 */
public interface PrivateChatPresenter {

    public static interface Display extends BaseDisplay {
        String getUsername();

        void setUsername(String usename);

        void setNickName(String nickname);

        void setPhone(String telephone);

        void setEmail(String email);

        void showProgressDialog();

        void closeProgressDialog();

        void clearMessageInput();

        String getMessage();

        String getNickName();

        String getTelephone();

        void addMessageItem(Message message);

        void addMessageItems(List<Message> msgs);

        /**
         * updateMessageStatus keys on the message id, updateMessageItemStatus on the create time
         * that a receipt carries; which list each one changes is left to the display.
         */
        void updateMessageStatus(long id, Message.Status status);

        public void updateMessageItemStatus(long createTime, Message.Status status);

        boolean isActivity();

        /**
         * Asks the user before a message is sent by SMS; the returned boolean carries the answer.
         */
        public boolean showWarnSendMessageBySmsDialog();

        boolean isSuleMember();
    }

    Display getDisplay();

    void bindDisplay(Display privateChatView);

    void setUsername(String username);

    void setNickName(String nickname);

    void setPhone(String telephone);

    void setEmail(String email);

    void onSendButtonClicked();

    void onMessageSent(Message message);

    void initDisplay();

    /**
     * id is the stored message's id (Message.getId()); the result tells whether the delete
     * happened.
     */
    boolean deleteMessage(int id);

    /**
     * Handles a receipt for a message that was sent earlier.
     */
    void onReceivedReceiptMessage(final Message msg);

    void onReceivedMessage(Message msg);

    /**
     * Sends an image file together with a message that is already prepared.
     */
    void sendImageMessage(final Message tosendMsg, final File file);

    String getUsername();

    boolean isActivity();
}
