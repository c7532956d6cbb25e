/*
 * Presents a one-to-one chat. It loads up to 100 stored history messages into the display, sends
 * text by SMS or over the network depending on whether the peer is a Sule member, and sends images
 * by recording them locally before uploading the file. Each send runs in an AsyncTask:
 * doInBackground works with the inherited localDataAccess, session, factory, eventBus and remote
 * access, and the UI-thread steps check that a display is still bound. Incoming messages, receipts
 * and sent-message events reach the display only while it reports isActivity. The setters pass
 * their values to the bound display.
 */
package com.lanbetra.android.chat.presenter;

import android.os.AsyncTask;

import com.lanbetra.R;
import com.lanbetra.android.chat.event.ErrorEvent;
import com.lanbetra.android.chat.event.MessageSentEvent;
import com.lanbetra.android.chat.ex.SuleConnectionException;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.model.TaskResult;
import com.lanbetra.android.chat.mvp.presenter.BasePresenter;
import com.lanbetra.android.chat.util.AndroidUtil;
import com.lanbetra.android.chat.util.HttpUploader;
import com.lanbetra.android.chat.util.SuleLog;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateChatPresenterImpl extends BasePresenter<PrivateChatPresenter.Display> implements PrivateChatPresenter, ErrorEvent.Handler {

    public PrivateChatPresenterImpl(AppFactory appFactory) {
        super(appFactory);
    }

    @Override
    public void initDisplay() {

        // Loads the latest history between the session user and the peer currently on screen,
        // capped at 100 entries. The peer comes from the display, so a display must be bound and
        // its username set before this runs.
        List<Message> list = this.localDataAccess.getHistoryList(this.session.getUsername(), getDisplay().getUsername(), 100);

        getDisplay().addMessageItems(list);

        Contact c = new Contact();
        c.setUsername(getDisplay().getUsername());
        c.setNickName(getDisplay().getNickName());
        c.setPhone(getDisplay().getTelephone());

    }

    @Override
    public void onSendButtonClicked() {

        // Only receiver details are set here. The SMS path later adds sender, status and type,
        // while the network path hands the message to remote send as built.
        final Message m = new Message();
        m.setReceiver(getDisplay().getUsername());
        m.setReceiverNickName(getDisplay().getNickName());
        m.setTelephone(getDisplay().getTelephone());

        String message = getDisplay().getMessage();
        m.setMessage(message);
        // Read here too, so the background task needs no display, which may be another chat's by
        // then.
        final boolean isSuleMember = getDisplay().isSuleMember();

        SuleLog.i("PrivateChatPresenterImpl.onSendButtonClicked", m.toString());

        // m is the only argument to execute, so datas[0] in doInBackground is m. onPreExecute and
        // onPostExecute run on the UI thread and doInBackground on a worker thread.
        new AsyncTask<Message, Void, TaskResult<Void>>() {

            @Override
            protected void onPreExecute() {
                // For members, the progress dialog appears only when the account check with both
                // flags false reports no login. The background step repeats the check with
                // different flags before sending.
                if (getDisplay().isSuleMember()) {
                    if (!getRemoteAccess().checkAccountIsLogined(false, false)) {
                        if (getDisplay() != null) {
                            getDisplay().showProgressDialog();
                        }
                    }
                }
            }

            @Override
            protected TaskResult<Void> doInBackground(Message... datas) {

                TaskResult<Void> taskResult;

                try {

                    String tel = datas[0].getTelephone();

                    SuleLog.v("current user telephone", tel);

                    boolean r = false;

                    // Non-members are reached by SMS. The message is stamped with the session user
                    // as sender, status D and type SMS, then a MessageSentEvent is posted. r
                    // becomes true once sendSmsMessage returns without throwing.
                    if (!isSuleMember) {

                        SuleLog.v("Send message:", "to " + tel + " by SMS");

                        String message = datas[0].getMessage();

                        // the first SMS to this number gets the suffix appended
                        boolean flag = localDataAccess.checkIfFirstSMSMessage(session.getUsername(), tel);
                        // Example: for the text "hi" and the first SMS to this number, the text
                        // sent is "hi" followed by the sms_suffix string. Later SMS to the same
                        // number go out as plain "hi".
                        if (flag) {
                            String suffix = factory.getRootContext().getString(R.string.sms_suffix);
                            AndroidUtil.sendSmsMessage(tel, message + suffix);
                        } else {
                            AndroidUtil.sendSmsMessage(tel, message);
                        }

                        datas[0].setSender(session.getUsername());
                        datas[0].setSenderNickName(session.getNickName());

                        datas[0].setStatus(Message.Status.D);
                        datas[0].setType(Message.Type.SMS);
                        MessageSentEvent mse = new MessageSentEvent(datas[0]);
                        eventBus.onEvent(mse);

                        r = true;
                        

                    } else {

                        // If this check fails, the task ends with a failed result carrying the
                        // cannot_connection_server text and nothing is sent.
                        if (!getRemoteAccess().checkAccountIsLogined(false, true,true)) {
                            return new TaskResult<Void>(factory.getRootContext().getString(R.string.cannot_connection_server));
                        }

                        SuleLog.v("Send message:", "to " + datas[0].getReceiver() + " By Net");
                        // On the network path, success is whatever remote send returns, and this
                        // path posts no MessageSentEvent.
                        r = getRemoteAccess().send(datas[0]);
                    }

                    taskResult = new TaskResult<Void>(r);

                } catch (SuleConnectionException e) {
                    // A SuleConnectionException from either path becomes a failed TaskResult
                    // carrying the exception message.
                    taskResult = new TaskResult<Void>(e.getMessage());
                }

                return taskResult;
            }

            @Override
            protected void onPostExecute(TaskResult<Void> contactTaskResult) {

                // The display may be unbound by the time the task finishes. While it is bound, the
                // input is cleared only on success and the dialog is closed either way.
                if (getDisplay() != null) {
                    if (contactTaskResult.isSuccess()) {
                        getDisplay().clearMessageInput();
                    }

                    getDisplay().closeProgressDialog();
                }
            }
        }.execute(m);
    }

    @Override
    public void onError(ErrorEvent event) {
        // Because && binds tighter than ||, a private-chat error is shown only if it has not been
        // handled yet, while a net-access error is shown whether handled or not. Either case needs
        // a bound display, and the event is then marked handled.
        if ((!event.handle() && event.isPrivateChatError() || event.isNetAccessError()) && getDisplay() != null) {
            event.markHandled();

            SuleLog.i("PrivateChatPresenterImpl.onError " + event.getMessage(), "");

            getDisplay().showError(event.getMessage());
        }
    }

    @Override
    public void onReceivedMessage(Message message) {
        // Needs a bound display. The message is added whenever the display reports isActivity,
        // without comparing its sender to the peer on screen.
        if (getDisplay().isActivity()) {

            getDisplay().addMessageItem(message);
        }
    }

    @Override
    public boolean isActivity() {
        return getDisplay().isActivity();
    }

    @Override
    public String getUsername() {
        return getDisplay().getUsername();
    }

    @Override
    public void setUsername(String username) {
        getDisplay().setUsername(username);
    }

    @Override
    public void setNickName(String nickname) {
        getDisplay().setNickName(nickname);
    }

    @Override
    public void setPhone(String phone) {
        if (getDisplay() != null) {
            getDisplay().setPhone(phone);
        }
    }

    @Override
    public void setEmail(String email) {
        if (getDisplay() != null) {
            getDisplay().setEmail(email);
        }
    }

    @Override
    public void onReceivedReceiptMessage(Message message) {
        long createTime = message.getCreateTime();
        Message.Status status = message.getStatus();

        // The item is found by the message's createTime, so the receipt must carry the same
        // creation time as the message it confirms.
        getDisplay().updateMessageItemStatus(createTime, status);
    }

    @Override
    public void onMessageSent(Message message) {
        // Only messages addressed to the peer currently on screen are added, so sent events for
        // other conversations don't show up in this chat.
        if (isActivity() && message.getReceiver().equals(getUsername())) {

            SuleLog.i("PrivateChatPresenterImpl(" + hashCode() + ").onMessageSent", message.toString());

            getDisplay().addMessageItem(message);
        }
    }

    @Override
    public boolean deleteMessage(int id) {

        // Deletes only the local row with this id and returns what the local store reports.
        return this.localDataAccess.deleteMessageById(id);
    }

    @Override
    public void sendImageMessage(Message message, File file) {

        SuleLog.i("PrivateChatPresenterImpl.sendImageMessage", message.toString());

        // The task captures message and file from the method's parameters, so execute takes no
        // arguments. onPreExecute shows no dialog, though onPostExecute still calls
        // closeProgressDialog.
        new AsyncTask<Void, Void, TaskResult<Void>>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected TaskResult<Void> doInBackground(Void... datas) {

                TaskResult<Void> taskResult = null;

                boolean r = false;
                try {

                    String tel = message.getTelephone();
                    SuleLog.v("current user telephone", tel);

                    // For a non-member, an unbound display or a failed quick login check, nothing
                    // is stored or sent: r stays false and a failed result is returned.
                    if (getDisplay() != null && getDisplay().isSuleMember() && getRemoteAccess().checkAccountIsLogined(false, false)) {

                        message.setSender(session.getUsername());
                        message.setSenderNickName(session.getNickName());

                        //store friend
                        Contact contact = new Contact();
                        contact.setUsername(message.getReceiver());
                        contact.setNickName(message.getReceiverNickName());
                        contact.setPhone(message.getTelephone());
                        contact.setNet(! Message.Type.SMS.equals(message.getType()));
                        contact.setMiss(true);

                        // The friend, history and recent-contact records and the presenter
                        // notifications all happen before the upload. The image therefore shows in
                        // the chat and in the lists even if the upload or send fails later.
                        factory.getLocalDataAccess().storeFriend(factory,contact,true);

                        //store message
                        Message msg = factory.getLocalDataAccess().storeHistory(message);
                        //keep the stored id
                        message.setId(msg.getId());

                        //update recent contact
                        factory.getLocalDataAccess().updateRecentContact(factory.getSession().getUsername(),contact,message);

                        factory.getContactListPresenter().onMessageSent(message);

                        // The recent-contact presenter is notified only while it has a display.
                        // The contact-list presenter is called every time.
                        if (factory.getRecentContactPresenter().getDisplay() != null) {
                            factory.getRecentContactPresenter().onMessageSent(message);
                        }

                        if ((getDisplay() != null && getDisplay().isActivity() && message.getReceiver().equals(getDisplay().getUsername()))) {
                            factory.getPrivateChatPresenter().onMessageSent(message);
                        }

                        if (!getRemoteAccess().checkAccountIsLogined(false, true,true)) {
                            return new TaskResult<Void>(factory.getRootContext().getString(R.string.cannot_connection_server));
                        }

                        // The response must be a JSON object whose result field holds either the
                        // literal "fail" or the uploaded file's location. A non-JSON body or a
                        // missing field throws JSONException and the task fails.
                        String result = HttpUploader.postSingleFiles("http://upload.example/upload.php?action=upl", file);
                        JSONObject object = new JSONObject(result);
                        String uploadurl = object.getString("result");
                        if (! "fail".equals(uploadurl)) {

                            SuleLog.v("Send message:", "to " + message.getReceiver() + " By Net");

                            // The message body must itself parse as a JSON object. The uploaded
                            // location is added under the key remote and the body is rewritten
                            // with it, so the existing fields are kept.
                            JSONObject msgObject = new JSONObject(message.getMessage());
                            msgObject.put("remote",uploadurl);
                            message.setMessage(msgObject.toString());

                            Message send_msg = getRemoteAccess().sendImageMessage(message);
                            if (send_msg != null) {
                                // The returned message's id and status update the stored copy. As
                                // in onReceivedReceiptMessage, the on-screen item is matched by
                                // createTime.
                                factory.getLocalDataAccess().updateMessageStatus(send_msg.getId(), send_msg.getStatus());
                                if (getDisplay() != null && getDisplay().isActivity()) {
                                    getDisplay().updateMessageItemStatus(send_msg.getCreateTime(), send_msg.getStatus());
                                }
                                r = true;
                            }
                        }
                    }

                    taskResult = new TaskResult<Void>(r);

                } catch (SuleConnectionException e) {

                    // Connection, IO and JSON failures all end the task the same way: a failed
                    // result carrying the exception message.
                    taskResult = new TaskResult<Void>(e.getMessage());

                } catch (IOException e) {

                    taskResult = new TaskResult<Void>(e.getMessage());

                } catch (JSONException e) {

                    taskResult = new TaskResult<Void>(e.getMessage());

                }

                return taskResult;
            }

            @Override
            protected void onPostExecute(TaskResult<Void> contactTaskResult) {

                // Completion works as for text: the input is cleared only on success and the
                // dialog is closed, both only while a display is bound.
                if (getDisplay() != null) {
                    if (contactTaskResult.isSuccess()) {
                        getDisplay().clearMessageInput();
                    }

                    getDisplay().closeProgressDialog();
                }
            }
        }.execute();
    }
}
