/*
 * Callback for a delivered Command, which may be a subclass such as AudioCcciaCommand.
 */
package com.lanbetra.android.chat.command;

public interface CommandListener {
	void onCommand(Command command);
}
