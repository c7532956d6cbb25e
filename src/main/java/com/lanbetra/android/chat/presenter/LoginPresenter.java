/*
 * Contract for the login screen: the display gives and sets credentials, manages a progress dialog
 * and shows errors, and the presenter handles login, register and password reset clicks.
 */
package com.lanbetra.android.chat.presenter;

import com.lanbetra.android.chat.mvp.view.BaseDisplay;

public interface LoginPresenter {

    Display getDisplay();

    void bindDisplay(Display loginView);

    public static interface Display extends BaseDisplay {

        String getUsername();

        String getPassword();

        void showProgressDialog();

        void closeProgressDialog();

        void showError(String errorMsg);

        /**
         * LoginPresenterImpl passes code 2 when a password reset fails.
         */
        void showError(String errMsg, int errCode);

        void setUsername(String username);

        void setPassword(String password);

        void onResetPasswordSuccessful();

    };

    void onLoginButtonClicked();

    void onRegisterButtonClicked();

    void onResetPasswordButtonClicked(String telephone);

}
