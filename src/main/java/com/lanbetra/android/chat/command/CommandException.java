package com.lanbetra.android.chat.command;

/**
 * Unchecked error raised for any command string that cannot be parsed.
 */
public class CommandException extends RuntimeException {

	/**
	 * 
	 * @param message the error message
	 */
	public CommandException(String message) {
		super(message);
	}
}
