/*
 * Runs login and password reset against the server on background tasks, showing a progress dialog
 * first and handling the outcome on the main thread. Each background step wraps either a value or
 * the exception's message in a TaskResult, which onPostExecute checks with isSuccess. A successful
 * login shows a toast and hands the returned user to PresenterUtil.onLogined, and failures go to
 * the display's showError.
 */
package com.lanbetra.android.chat.presenter;

import android.os.AsyncTask;

import com.lanbetra.R;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.TaskResult;
import com.lanbetra.android.chat.mvp.presenter.BasePresenter;
import com.lanbetra.android.chat.net.ex.RemoteAccessException;
import com.lanbetra.android.chat.util.ActivityUtil;
import com.lanbetra.android.chat.util.PresenterUtil;

public class LoginPresenterImpl extends BasePresenter<LoginPresenter.Display> implements
        LoginPresenter {

    public LoginPresenterImpl(AppFactory factory) {
        super(factory);
    }

    @Override
    public void onLoginButtonClicked() {

        // The progress dialog is shown only when a display is bound. The background step still
        // reads the username and password from display, so a display must be bound before the
        // click.
        AsyncTask<Void, Void, TaskResult<Contact>> asyncTask = new AsyncTask<Void, Void, TaskResult<Contact>>() {

            @Override
            protected void onPreExecute() {
                if (display != null) {
                    display.showProgressDialog();
                }
            }

            @Override
            protected TaskResult<Contact> doInBackground(Void... params) {
                TaskResult<Contact> taskResult = null;
                try {
                    Contact user = factory.getSuleServer().login(display.getUsername(),
                            display.getPassword());
                    // Success wraps the returned user so onPostExecute can pass it on through
                    // getTarget. A RemoteAccessException instead carries its message to showError.
                    taskResult = new TaskResult<Contact>(user);
                } catch (RemoteAccessException e) {
                    taskResult = new TaskResult<Contact>(e.getMessage());
                }
                return taskResult;
            }

            @Override
            protected void onPostExecute(TaskResult<Contact> result) {
                // The dialog is closed before either branch, for success and failure alike.
                display.closeProgressDialog();

                if (result.isSuccess()) {
                    ActivityUtil.toast(factory.getRootContext(),
                            factory.getRootContext().getString(R.string.login_success_message));
                    // The display's activity is passed along, so the display must still be bound
                    // when the task finishes.
                    PresenterUtil.onLogined(factory, result.getTarget(), display.asActivity(), false);
                } else {
                    if (display != null) {
                        display.showError(result.getErrMsg());
                    }
                }

            }

        };
        asyncTask.execute();
    }

    /**
     * Register clicks do nothing in this presenter.
     */
    @Override
    public void onRegisterButtonClicked() {
    }

    @Override
    public void onResetPasswordButtonClicked(final String telephone) {
        AsyncTask<Void, Void, TaskResult<Contact>> asyncTask = new AsyncTask<Void, Void, TaskResult<Contact>>() {

            @Override
            protected void onPreExecute() {
                if (display != null) {
                    display.showProgressDialog();
                }
            }

            @Override
            protected TaskResult<Contact> doInBackground(Void... params) {
                TaskResult<Contact> taskResult = null;
                try {
                    // The device id comes from the display activity's application context, so a
                    // display must be bound during the background step too.
                    factory.getSuleServer().resetPassword(
                            telephone,
                            PresenterUtil.getDeviceId(display.asActivity()
                                    .getApplicationContext()));
                    // A reset returns no user, so success is just the boolean true.
                    taskResult = new TaskResult<Contact>(true);
                } catch (RemoteAccessException e) {
                    taskResult = new TaskResult<Contact>(e.getMessage());
                }
                return taskResult;
            }

            @Override
            protected void onPostExecute(TaskResult<Contact> result) {
                // On success the dialog is closed and the display is told the reset worked. On
                // failure, closing the dialog is left to showError, as the comment below states.
                if (result.isSuccess()) {
                    if (display != null) {
                        display.closeProgressDialog();
                        display.onResetPasswordSuccessful();
                    }
                } else {
                    // 2 is the error code passed for reset failures; showError closes the dialog.
                    display.showError(result.getErrMsg(), 2);
                }
            }
        };
        asyncTask.execute();

    }
}
