/*
 * Handles a logout click by calling logout on the remote access directly on the caller's thread.
 * No display is used.
 */
package com.lanbetra.android.chat.presenter;

import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.mvp.presenter.BasePresenter;

public class LogoutPresenterImpl extends BasePresenter<LogoutPresenter.Display> implements
        LogoutPresenter {

    public LogoutPresenterImpl(AppFactory factory) {
        super(factory);
    }

    @Override
    public void onLogoutButtonClicked() {
        getRemoteAccess().logout();
    }

}
