/*
 * Registers a new account from the fields of the bound display, logs in with the account the
 * server returns, and then stores it in the session, shows a success notice, hands off to the
 * logged-in flow and posts welcome messages on the event bus. The server calls run in
 * AsyncTask.doInBackground. Each outcome comes back as a TaskResult to onPostExecute on the UI
 * thread, which picks the error type passed to the display. A second flow asks the server to reset
 * a password for a phone number and this device's id. The display, factory, session and eventBus
 * fields are inherited from BasePresenter.
 */
package com.lanbetra.android.chat.presenter;

import android.os.AsyncTask;

import com.lanbetra.R;
import com.lanbetra.android.chat.SuleApplication;
import com.lanbetra.android.chat.event.ClientEvent;
import com.lanbetra.android.chat.event.ReceivedMessageEvent;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.model.TaskResult;
import com.lanbetra.android.chat.mvp.presenter.BasePresenter;
import com.lanbetra.android.chat.net.ex.RemoteAccessException;
import com.lanbetra.android.chat.util.PresenterUtil;

import java.util.ArrayList;
import java.util.List;

public class RegisterPresenterImpl extends BasePresenter<RegisterPresenter.Display>
        implements RegisterPresenter {

    public RegisterPresenterImpl(AppFactory factory) {
        super(factory);
    }

    @Override
    public void onRegisterButtonClicked() {

        AsyncTask<Void, Void, TaskResult<Contact>> task = new AsyncTask<Void, Void, TaskResult<Contact>>() {
			protected void onPreExecute() {
				if (display != null) {
					display.showProgressDialog();
				}
			}

            @Override
            protected TaskResult<Contact> doInBackground( Void... params) {
                try {
                    // initContact reads the display's fields on the worker thread. The login on
                    // the next line uses the username and password of the contact the server
                    // returned, not the typed values.
                    Contact contact = factory.getSuleServer().register(initContact());
                    factory.getSuleServer().login(contact.getUsername(),contact.getPassword());
                    return new TaskResult<Contact>(contact);
                } catch (RemoteAccessException e) {
                    // A remote failure becomes a TaskResult holding only the exception's message.
                    // onPostExecute compares that text to choose the error type.
                    return new TaskResult<Contact>(e.getMessage());
                } finally {
					if (display != null) {
						display.closeProgressDialog();
					}
				}
            }

			@Override
            protected void onPostExecute(final TaskResult<Contact> result) {
                if (result.isSuccess()) {
                    Contact contact = result.getTarget();
                    // The contact goes into the session before the notice and the login hand-off
                    // that follow.
                    session.setContact(contact);

                    // 显示注册成功dialog，MessageActivity。注意顺序
                    PresenterUtil.showError(factory.getRootContext(),factory.getRootContext().getString(R.string.register_success_dialog_message));
                    PresenterUtil.onLogined(factory, contact, display.asActivity(), true);
                    // Welcome messages are posted only after the login hand-off has started.
                    addWelcomeMessage(contact);
                } else {
                    // A message equal to the localized network-check string is shown as error type
                    // 3, and any other message as type 0. Reset-password failures use type 2.
                    if(result.getErrMsg().equals(factory.getRootContext().getString(R.string.please_check_network))){
                        showError(result.getErrMsg(), 3);
                    }else{
                        showError(result.getErrMsg(), 0);
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Builds the welcome list on a worker thread and posts each message as a ReceivedMessageEvent,
     * in the order of the string array.
     */
    private void addWelcomeMessage(final Contact contact) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                List<Message> messages = generateWelcomeMessage(contact);
                for(int i=0; i<messages.size(); i++){
                    ClientEvent<ReceivedMessageEvent.Handler> event = new ReceivedMessageEvent(messages.get(i));
                    eventBus.onEvent(event);
                }
                return null;
            }
        }.execute();
    }

	private Contact initContact() {
        Contact contact = new Contact();
        contact.setUsername(display.getUsername());
        contact.setPassword(display.getPassword());
        contact.setNickName(display.getNickName());
        contact.setPhone(display.getPhone());
        contact.setEmail(display.getEmail());
        return contact;
    }

    /**
     * Makes one message from "support" for each entry of the welcome_message array, addressed to
     * the new contact. Only the first entry is a format string, filled with the username and
     * password. A null or empty array yields an empty list. With three entries and the clock at T,
     * the create times are T, T+1 and T+2.
     */
    private List<Message> generateWelcomeMessage(Contact contact){
        List<Message> messages = new ArrayList<Message>();
        String[] welcome_msg = SuleApplication.getContext().getResources().getStringArray(R.array.welcome_message);
        if(welcome_msg != null && welcome_msg.length>0){
            for(int i=0;i<welcome_msg.length;i++){
                Message message = new Message();
                message.setSender("support");
                message.setSenderNickName("Support");
                if(i == 0){
                    message.setMessage(String.format(welcome_msg[i], contact.getUsername(),contact.getPassword()));
                }else{
                    message.setMessage(welcome_msg[i]);
                }
                // one millisecond apart: a sender's messages are told apart by their create time
                message.setCreateTime(System.currentTimeMillis() + i);
                message.setReceiver(contact.getUsername());
                message.setReceiverNickName(contact.getNickName());
                // The receive time is read again on each pass, so it need not equal the base
                // create time.
                message.setReceiveTime(System.currentTimeMillis());
                messages.add(message);
            }
            return messages;
        }else{
            return messages;
        }
    }

    /**
     * Closes the progress dialog before showing the error. With no display bound, nothing is
     * shown.
     */
    private void showError(String errMsg, int errorType) {
        if (display != null) {
            display.closeProgressDialog();
            display.showError(errMsg, errorType);
        }
    }

    /**
     * Unlike registration, this flow does not close the dialog in doInBackground. Success closes
     * it in onPostExecute, and failure closes it through showError. TaskResult(true) marks success
     * without a contact.
     */
    @Override
    public void onResetPasswordButtonClicked(final String phone) {
        AsyncTask<Void, Void, TaskResult<Contact>> task = new AsyncTask<Void, Void, TaskResult<Contact>>() {
        	protected void onPreExecute() {
				if (display != null) {
					display.showProgressDialog();
				}
			}

            @Override
            protected TaskResult<Contact> doInBackground(Void... params) {
                try {
                    factory.getSuleServer().resetPassword(phone, PresenterUtil.getDeviceId(display.asActivity().getApplicationContext()));
                    return new TaskResult<Contact>(true);
                } catch (RemoteAccessException e) {
                    return new TaskResult<Contact>(e.getMessage());
                }
            }

            @Override
            protected void onPostExecute(final TaskResult<Contact> result) {
                if (result.isSuccess()) {
                	if (display != null) {
                		display.closeProgressDialog();
                		display.onResetPasswordSuccessful();
                	}
                } else {
                    showError(result.getErrMsg(), 2);
                }
            }
        };
        task.execute();
    }
}
