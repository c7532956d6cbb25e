/*
 * Sends nickname and email changes to the remote access layer using the display's new values. It
 * handles setting errors from the event bus, registered in the constructor. fullContacts loads
 * call-log entries off the UI thread and shows them in an invite dialog.
 */
package com.lanbetra.android.chat.presenter;

import android.os.AsyncTask;

import com.lanbetra.android.chat.event.ErrorEvent;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.mvp.presenter.BasePresenter;
import com.lanbetra.android.chat.util.AndroidUtil;

import java.util.List;

public class SettingPresenterImpl extends BasePresenter<SettingPresenter.Display> implements 
		SettingPresenter, ErrorEvent.Handler {

	public SettingPresenterImpl(AppFactory factory) {
		super(factory);
		eventBus.addHandler(ErrorEvent.TYPE, this);
	}

	@Override
	public void onSoundSelectionChanged() {
	}

	@Override
	public void onVibrationSelectionChanged() {
	}

	@Override
	public void onModifyNickNameButtonClicked() {
		// The session is stored locally before the nickname change is sent.
		localDataAccess.storeSession(session);
		getRemoteAccess().modifyNickName(display.getNewNickName());
	}

	@Override
	public void onModifyEmailButtonClicked() {
		getRemoteAccess().modifyEmail(display.getNewEmail());
	}

	@Override
	public void sendConfirmationEmail() {
	}

	
	@Override
	public void onError(ErrorEvent event) {
		// Only a setting error that no handler has marked yet is shown, and it is marked so it is
		// taken once.
		if (!event.handle()) {
			if (event.isSettingError()) {
				event.markHandled();
				display.showError(event.getMessage());
			}
		}
	}

	@Override
	public void fullContacts() {
		new AsyncTask<Void, Void, List<AndroidUtil.CallLogBean>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				display.showProcessDialog();
			}

			@Override
			protected List<AndroidUtil.CallLogBean> doInBackground(Void... params) {
				// Reads the call log on the worker thread. onPostExecute closes the dialog, then
				// passes this list unchanged to showInviteDialog.
				return AndroidUtil.GetCallLog2(display.asActivity().getApplicationContext(),factory);
			}

			@Override
			protected void onPostExecute(final List<AndroidUtil.CallLogBean> result) {
				super.onPostExecute(result);
				display.closeProcessDialog();
				display.showInviteDialog(result);
			}
		}.execute();
	}
}
