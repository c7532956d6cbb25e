/*
 * Contract for logging out: a display type with no members of its own and one click handler.
 */
package com.lanbetra.android.chat.presenter;

import com.lanbetra.android.chat.mvp.view.BaseDisplay;

public interface LogoutPresenter {

    interface Display extends BaseDisplay {

    }

    void onLogoutButtonClicked();

}
