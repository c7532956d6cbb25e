/*
 * Contract for the settings screen. The view supplies the sound and vibration choices, a new
 * nickname, email and password, a process dialog, and an invite dialog built from call-log
 * entries. The presenter reacts to those changes and loads contacts for inviting.
 */
package com.lanbetra.android.chat.presenter;

import com.lanbetra.android.chat.mvp.view.BaseDisplay;
import com.lanbetra.android.chat.util.AndroidUtil;

import java.util.List;

public interface SettingPresenter {

	public interface Display  extends BaseDisplay{

		boolean getIsSoundOn();

		boolean getIsVibration();

		String getNewNickName();

		String getNewEmail();

		String getNewPassword();

		void showProcessDialog();

		void closeProcessDialog();
		
		void showInviteDialog(final List<AndroidUtil.CallLogBean> contacts);

	}

	void onSoundSelectionChanged();

	void onVibrationSelectionChanged();

	void onModifyNickNameButtonClicked();

	void onModifyEmailButtonClicked();

	void sendConfirmationEmail();

	void bindDisplay(Display display);

	void fullContacts();

}
