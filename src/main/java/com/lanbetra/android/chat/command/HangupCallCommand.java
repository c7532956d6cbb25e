/*
 * Hang-up command with no extra fields; getCommand sets isReturn to false, so it serializes as "0"
 * in the third field.
 */
package com.lanbetra.android.chat.command;

public class HangupCallCommand extends Command {

	public static HangupCallCommand getCommand(String receiver, String author, String version) {
		HangupCallCommand command = new HangupCallCommand();
		command.receiver = receiver;
		command.version = version;
		command.author = author;
		command.isReturn = false;
		return command;
	}
}
