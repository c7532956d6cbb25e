/*
 * Declares the contract for registration and password reset. The presenter binds a Display that
 * supplies the username, nickname, phone, email, password and welcome text. The Display reports
 * back through field-specific errors, progress dialogs and a reset-success callback.
 */
package com.lanbetra.android.chat.presenter;

import com.lanbetra.android.chat.mvp.view.BaseDisplay;

public interface RegisterPresenter {

    interface Display extends BaseDisplay {

        String getUsername();

        void setUsername(String username);

        String getNickName();

        void setNickName(String nickName);

        void setPassword(String password);

        String getPhone();

        String getEmail();

        void setEmail(String email);

        String getPassword();

        void showError(String message, int inputType);

        void onResetPasswordSuccessful();

        void showProgressDialog();

        void closeProgressDialog();

        String getWelcomeMessage();
    }

    void bindDisplay(Display display);

    BaseDisplay getDisplay();

    void onRegisterButtonClicked();

    void onResetPasswordButtonClicked(String account);
}
