/*
 * Checked exception that carries a detail message for remote-access failures.
 */
package com.lanbetra.android.chat.net.ex;

public class RemoteAccessException extends Exception {

	public RemoteAccessException(String detailMessage) {
		super(detailMessage);
	}

}
