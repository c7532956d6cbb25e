/*
 * On construction, sends an AudioCcciaCommand through the service before registering itself as a
 * command listener; onCommand then checks each incoming command's type.
 */
package com.lanbetra.android.chat.command;

import com.lanbetra.android.chat.service.SuleSmsService;

public class Test implements CommandListener {

	public Test(SuleSmsService service) {
		service.sendCommand(AudioCcciaCommand.getCommand("sampleuser03", ""));//TODO 发送AudioCcciaCommand
		service.addCommandListener(this);
	}
	
	@Override
	public void onCommand(Command command) {
		boolean isAudioCommand = command instanceof AudioCcciaCommand;
	}

}
