/*
 * Builds and handles a call-transfer command that tells the other side whether this device can
 * take a voice call. When Command.parserCommand parses one, analysis reads the status field and
 * onCreateCommand runs after it. If another user sent the command and the shared JabberVoipAccess
 * is free, onCreateCommand claims the line and marks the command supported. It then logs in if
 * needed and moves to waiting, and a background thread frees the line after 20 seconds. The status
 * travels as the sixth pipe-separated field.
 */
package com.lanbetra.android.chat.command;

import com.lanbetra.android.chat.event.IncomingCallStatusChangeEvent;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.net.jabber.voip.JabberVoipAccess;

/**
 * 通话传递命令类
 * 
 */
public class AudioCcciaCommand extends Command {
	/**
	 * Sending-side factory: status stays NORMAL, and support stays 0 from the Command constructor.
	 */
	public static AudioCcciaCommand getCommand(String receiver, String author) {
		AudioCcciaCommand command = new AudioCcciaCommand();
		command.receiver = receiver;
		command.author = author;
		return command;
	}

	public static final String BUSY = "busy";
	public static final String NORMAL = "normal";
	
	private String status = NORMAL;

	@Override
	protected void onCreateCommand(AppFactory factory) {
		// Commands authored by the logged-in user keep the status that analysis parsed; for anyone
		// else this block overwrites it.
		if (!factory.getSession().getUsername().equals(author)) {
			JabberVoipAccess remoteAccess = factory.getVoipRemoteAccess();
			int currentStatus = remoteAccess.getCurrentStatus();
			if (currentStatus == IncomingCallStatusChangeEvent.FREE_TIME) {
				status = NORMAL;
				// BUSY is set before the login wait, so a second command checked meanwhile reads
				// BUSY and is answered BUSY.
				remoteAccess.setCurrentStatus(IncomingCallStatusChangeEvent.BUSY);
				
				makeSupport(true);
				
				// The login wait is a fixed five seconds on the parsing thread, and an interrupt
				// just ends it early.
				if (!remoteAccess.checkAccountIsLogined(false, false)) {
					remoteAccess.login();
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				}
				remoteAccess.setCurrentStatus(IncomingCallStatusChangeEvent.WATING_CALL);
				// reset to free time if the incoming call has not progressed within 20 seconds
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(20000);
						} catch (InterruptedException e) {
						}
						// The check covers FREE_TIME, BUSY and WATING_CALL (0, 10, 20), so a call
						// already at RECEIVED (30) or beyond is left alone.
						if (remoteAccess.getCurrentStatus() <= IncomingCallStatusChangeEvent.WATING_CALL) {
							remoteAccess.setCurrentStatus(IncomingCallStatusChangeEvent.FREE_TIME);
						}
					}
				}).start();
			} else {
				status = BUSY;
			}
		}
	}
	
	@Override
	protected void analysis(String[] params) {
		super.analysis(params);
		// Index 5 comes after type, support, isReturn, version and author; shorter input keeps the
		// current status.
		if (params.length > 5) {
			status = params[5].trim();
		}
	}
	
	@Override
	public String getCommandString() {
		// Example output:
		// "%SULE_COMMAND%com.lanbetra.android.chat.command.AudioCcciaCommand|1|1||u1|normal".
		String command = super.getCommandString();
		return new StringBuffer(command)
			.append("|").append(status).toString();
	}
	
	public boolean isBusy() {
		return BUSY.equals(status);
	}
}
