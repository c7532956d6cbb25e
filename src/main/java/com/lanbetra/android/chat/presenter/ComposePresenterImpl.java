/*
 * Sends one composed text to every recipient in a bundle on a background task, choosing for each
 * recipient between SMS and the remote network send. Each recipient is looked up among the session
 * user's stored friends, and an unknown number is either saved as a phone contact or reported and
 * skipped. SMS sends are posted to the event bus as a MessageSentEvent, and the combined result
 * decides whether the display's input is cleared. bindDisplay must run before onSendButtonClicked,
 * because the text is read from display straight away.
 */
package com.lanbetra.android.chat.presenter;

import android.os.AsyncTask;
import android.os.Bundle;

import com.lanbetra.R;
import com.lanbetra.android.chat.event.MessageSentEvent;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.model.TaskResult;
import com.lanbetra.android.chat.mvp.presenter.BasePresenter;
import com.lanbetra.android.chat.util.ActivityUtil;
import com.lanbetra.android.chat.util.AndroidUtil;
import com.lanbetra.android.chat.util.SuleLog;

public class ComposePresenterImpl extends
        BasePresenter<ComposePresenter.Display> implements ComposePresenter {

    public ComposePresenterImpl(AppFactory factory) {
        super(factory);
    }

    @Override
    public void bindDisplay(ComposePresenter.Display composeMsgView) {
        this.display = composeMsgView;
    }

    @Override
    public void onSendButtonClicked(Bundle sendUsers) {
        // Read on the calling thread before the task starts, so the background loop uses the text
        // as it was when send was clicked.
        final String inputMsg = display.getSendMessage();
        new AsyncTask<Bundle, Void, TaskResult<Void>>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected TaskResult<Void> doInBackground(
                    Bundle... sendUsers) {
                TaskResult<Void> taskResult = null;
                try {
                    // result holds the outcome of the most recent recipient actually sent to, and
                    // failed remembers any network failure across the whole loop.
                    boolean result = false;
                    boolean failed = false;
                    // Keys of the bundle are telephone numbers and values are nicknames. An empty
                    // bundle leaves result false, so the input is kept.
                    Bundle users = sendUsers[0];
                    for (String telephone : users.keySet()) {
                        Message message = new Message();
                        message.setReceiver(telephone);
                        message.setReceiverNickName(users.getString(telephone));
                        message.setMessage(inputMsg);
                        SuleLog.i("PrivateChatPresenterImpl.onSendButtonClicked",
                                message.toString());
                        SuleLog.v("current user telephone", telephone);
                        Contact contact = localDataAccess.findFriend(session.getUsername(),
                                telephone);

                        if (null == contact) {
                            contact = new Contact();
                            contact.setNickName(users.getString(telephone));
                            contact.setUsername(telephone);
                            contact.setPhone(telephone);

                            // An unknown number that counts as a telephone user is saved as an SMS
                            // contact and then sent to. Otherwise an error naming the number is
                            // shown and this recipient is skipped, leaving result and failed
                            // unchanged.
                            if (contact.isTelephoneUser()) {

                                contact.setNet(false);
                                localDataAccess.storeFriend(factory, contact, true);
                            } else {
                                display.showError(
                                        factory.getRootContext().getString(
                                                R.string.add_contact_before_send_msg, telephone));
                                continue;
                            }

                        }
                        message.setTelephone(contact.getPhone());
                        // contact is set here, because the null branch either fills it or
                        // continues. Contacts with net false go by SMS and the rest through the
                        // remote access.
                        if (contact != null && !contact.isNet()) {
                            SuleLog.v("Send message:", "to " + telephone + " by SMS");
                            boolean isFirstSMS = localDataAccess.checkIfFirstSMSMessage(
                                    session.getUsername(), telephone);

                            // Only the first SMS from the session user to this number has the
                            // sms_suffix string appended.
                            if (isFirstSMS) {
                                String sms_suffix = factory.getRootContext().getString(
                                        R.string.sms_suffix);
                                AndroidUtil.sendSmsMessage(telephone, message.getMessage()
                                        + sms_suffix);
                            } else {
                                AndroidUtil.sendSmsMessage(telephone, message.getMessage());
                            }
                            // Sender, delivered status D and type SMS are filled in after sending,
                            // so the posted event describes the finished SMS.
                            // ContactListPresenterImpl.onMessageSent reads type SMS to mark a
                            // contact net false.
                            message.setSender(session.getUsername());
                            message.setSenderNickName(session.getNickName());
                            message.setStatus(Message.Status.D);
                            message.setType(Message.Type.SMS);

                            MessageSentEvent msgEvent = new MessageSentEvent(message);
                            eventBus.onEvent(msgEvent);
                            // An SMS send counts as success without any result from
                            // sendSmsMessage.
                            result = true;
                        } else {
                            SuleLog.v("Send message:", "to " + message.getReceiver() + " By Net ");
                            result = getRemoteAccess().send(message);
                            // A failed network send fails the whole send, whatever the later
                            // recipients give, so the input is kept.
                            failed = failed || !result;
                        }
                    }

                    // Example: SMS to A succeeds and B is a skipped unknown number, so result
                    // stays true and the task succeeds. If a network send to A fails and SMS to B
                    // then succeeds, result is true but failed is true, so the task fails.
                    taskResult = new TaskResult<Void>(result && !failed);
                } catch (Exception e) {
                    SuleLog.e("Send message exception:", e.getMessage());
                    taskResult = new TaskResult<Void>(false);
                }
                return taskResult;
            }

            @Override
            protected void onPostExecute(TaskResult<Void> result) {
                // The input is cleared only on success, so a failed send keeps the text. The
                // progress dialog is closed either way.
                if (display != null) {
                    if (result.isSuccess()) {
                        display.clearMessageInput();
                    }
                    display.closeProgressDialog();
                }
            }
        }.execute(sendUsers);

    }

}
