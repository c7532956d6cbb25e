/*
 * Keeps the recent-conversations screen in step with chat traffic. Received and sent messages
 * become ConversationData items on the display, receipts update an item's status, a click opens
 * ChatActivity for that peer, and a removal deletes the local recent-contact row. The constructor
 * registers this instance with the event bus for ErrorEvent, and only unhandled net-access errors
 * are shown. fullContacts reads call-log entries on a worker thread and passes them to an invite
 * dialog.
 */
package com.lanbetra.android.chat.presenter;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanbetra.android.chat.activity.ChatActivity;
import com.lanbetra.android.chat.event.ErrorEvent;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.ConversationData;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.mvp.presenter.BasePresenter;
import com.lanbetra.android.chat.util.AndroidUtil;
import com.lanbetra.android.chat.util.SuleLog;

import java.util.List;

public class RecentContactPresenterImpl extends BasePresenter<RecentContactPresenter.Display> implements RecentContactPresenter, ErrorEvent.Handler {

    /**
     * One Intent is reused for every click. Each click puts all four extras again, overwriting the
     * values from the previous click.
     */
    private Intent intent = new Intent();

    public RecentContactPresenterImpl(AppFactory appFactory) {
        super(appFactory);
        this.eventBus.addHandler(ErrorEvent.TYPE, this);
    }

    @Override
    public void onRecentlyContactItemClicked(String username, String userNickname, String telphone, String email) {

        SuleLog.println("RecentContactPresenterImpl.onRecentlyContactItemClicked" + username + " " + userNickname);

        PrivateChatPresenter chatPresenter = factory.getPrivateChatPresenter();

        // If the chat screen already has a display, its peer is switched in place. The extras
        // below carry the same four values to ChatActivity.
        if (chatPresenter.getDisplay() != null) {

            chatPresenter.setUsername(username);
            chatPresenter.setNickName(userNickname);
            chatPresenter.setPhone(telphone);
            chatPresenter.setEmail(email);
        }

        intent.putExtra("username", username);
        intent.putExtra("nickname", userNickname);
        intent.putExtra("phone", telphone);
        intent.putExtra("email", email);

        // Marks this peer's messages to the session user as R in the local store before the chat
        // opens.
        localDataAccess.updateMessageStatus(session.getUsername(), username, Message.Status.R);

        intent.setClass(getDisplay().asActivity(), ChatActivity.class);
        getDisplay().asActivity().startActivity(intent);
    }

    @Override
    public void onRemoveContactItemClicked(String item) {

        localDataAccess.removeRecentContact(session.getUsername(), item);
    }

    @Override
    public void onReceivedMessage(Message message) {

        if (getDisplay() != null) {

            ConversationData cd = new ConversationData();

            // Only messages addressed to the session user produce an item. The saved friend's
            // nickname is used if there is one and it isn't empty; otherwise the nickname carried
            // by the message is used.
            if (session.getUsername().equals(message.getReceiver())) {

                Contact contact = localDataAccess.findFriend(session.getUsername(), message.getSender());

                String nickname;

                if (contact != null && !TextUtils.isEmpty(contact.getNickName())) {
                    nickname = contact.getNickName();
                } else {
                    nickname = message.getSenderNickName();
                }

                cd.setUser(session.getUsername());
                cd.setUsername(message.getSender());
                cd.setNickName(nickname);
                // Image messages (type F) show the image_message text instead of their body, both
                // here and in onMessageSent.
                cd.setMessage(Message.Type.F.equals(message.getType()) ? factory.getRootContext().getString(com.lanbetra.R.string.image_message) : message.getMessage());
                cd.setTime(message.getCreateTime());
                cd.setIsSuleMember(factory.getLocalDataAccess().isSuleMember(message.getSender()));
                cd.setStatus(Message.Status.D);

                getDisplay().addRecentlyContactItem(cd);

                SuleLog.i("RecentContactPresenterImpl.onReceivedMessage", cd.toString());

                getDisplay().makeItemBlinking(message.getSender());
            }
        }
    }

    @Override
    public void onMessageSent(Message message) {

        if (getDisplay() != null) {

            ConversationData cd = new ConversationData();

            // Only messages sent by the session user produce an item. It is keyed by the receiver
            // and gets status R, while blinking is requested for message.getSender().
            if (session.getUsername().equals(message.getSender())) {

                cd.setUser(session.getUsername());
                cd.setUsername(message.getReceiver());
                cd.setNickName(message.getReceiverNickName());
                cd.setSender(message.getSender());
                cd.setMessage(Message.Type.F.equals(message.getType()) ? factory.getRootContext().getString(com.lanbetra.R.string.image_message) : message.getMessage());
                cd.setTime(message.getCreateTime());
                cd.setIsSuleMember(factory.getLocalDataAccess().isSuleMember(message.getReceiver()));
                cd.setStatus(Message.Status.R);

                getDisplay().addRecentlyContactItem(cd);

                SuleLog.i("RecentContactPresenterImpl.onMessageSent", cd.toString());

                getDisplay().makeItemBlinking(message.getSender());
            }
        }
    }

    @Override
    public void fullContacts() {

        // Runs only when a session exists and has logged in before. Otherwise nothing is read and
        // no dialog is closed.
        if (factory != null && factory.getSession() != null && factory.getSession().isLoginedBefore()) {

            new AsyncTask<Void, Void, List<AndroidUtil.CallLogBean>>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    SuleLog.v("", "begin read contacts");
                }

                @Override
                protected List<AndroidUtil.CallLogBean> doInBackground(Void... params) {

                    // The display must stay bound from here until onPostExecute, since both steps
                    // use it without a null check.
                    return AndroidUtil.GetCallLog2(getDisplay().asActivity().getApplicationContext(), factory);
                }

                @Override
                protected void onPostExecute(List<AndroidUtil.CallLogBean> result) {
                    super.onPostExecute(result);

                    SuleLog.v("", "end read contacts");
                    getDisplay().closeProgressDialog();
                    getDisplay().showInviteDialog(result);
                }
            }.execute();
        }
    }

    @Override
    public boolean isActivity() {
        return getDisplay() != null && getDisplay().isActivity();
    }

    @Override
    public void onError(ErrorEvent event) {
        // Errors that are already handled are skipped, and only net-access errors reach the
        // display.
        if (event.isNetAccessError() && getDisplay() != null && ! event.handle()) {
            event.markHandled();

            SuleLog.i("PrivateChatPresenterImpl.onError " + event.getMessage(), "");

            getDisplay().showError(event.getMessage());
        }
    }

    @Override
    public void onReceivedReceiptMessage(Message message) {

        if (getDisplay() != null) {

            // In a receipt the sender field names the peer, so it selects the list item together
            // with createTime.
            String receiver = message.getSender();
            long createTime = message.getCreateTime();
            Message.Status status = message.getStatus();

            //更新ListItem消息发送状态
            getDisplay().updateRecentlyContactItem(receiver,createTime,status);
        }
    }
}
