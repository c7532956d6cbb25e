/*
 * Decides whether an alert dialog is due for a phone number, and records when one was shown.
 */
package com.lanbetra.android.chat.presenter;

public interface SendSmsMessageManager {

	boolean isAlertDialog(String phone);
	
	void insertRecord(String phone);
}
