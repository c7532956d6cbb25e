/*
 * Parses and writes pipe-separated control commands that may carry a marker prefix. parserCommand
 * splits the text and creates a registered subclass by reflection, or a plain Command for any
 * other type. It fills support, isReturn, version and author from fields 1 to 4, then calls
 * analysis and onCreateCommand in that order. getCommandString writes the same layout back, with
 * the class name as the type. Any failure while parsing surfaces as CommandException.
 */
package com.lanbetra.android.chat.command;

import com.lanbetra.android.chat.factory.AppFactory;

import java.util.ArrayList;
import java.util.List;

public class Command {
	/**
	 * Fully qualified class names that parserCommand may instantiate; the static block registers
	 * the two shown subclasses.
	 */
	private static List<String> supportClasses = new ArrayList<String>();
	public static void configure(String clazz) {
		supportClasses.add(clazz);
	}
	static {
		configure("com.lanbetra.android.chat.command.AudioCcciaCommand");
		configure("com.lanbetra.android.chat.command.HangupCallCommand");
	}
	
	public static final String SULE_COMMAND = "%SULE_COMMAND%";

	public static Command parserCommand(String str, AppFactory factory) {
		if(str == null)
			throw new NullPointerException("the command string is null");
		String temp_command_string = str;
		// The prefix is optional, so text without it is parsed unchanged.
		if(temp_command_string.startsWith(SULE_COMMAND))
			temp_command_string = temp_command_string.substring(SULE_COMMAND.length(), temp_command_string.length());
		try {
			String[] params = temp_command_string.split("\\|");
			Command command;
			String _temp_type = params[0];
			if (_temp_type == null) {
				throw new CommandException("type is null");
			}
			String type = _temp_type.trim();
			if (supportClasses.contains(type)) {
				// Reflection needs a public no-argument constructor, which the subclasses get
				// implicitly.
				command = (Command)Class.forName(type).newInstance();
			} else { //不是我们在终端能够解析的命令
				command = new Command();
			}
			// Input with only one field fails here with an index error; support must be all digits
			// after trimming, so " 1 " passes and "-1" or "" fails.
			String _temp_support = params[1];
			if (_temp_support == null || !_temp_support.trim().matches("[0-9]+")) {
				throw new CommandException("support[" + _temp_support + "] is wrong format");
			}
			command.support = Integer.parseInt(params[1].trim());
			command.type = type;

			// Fields 2 to 4 are optional; missing ones keep the constructor defaults (isReturn
			// true, version and author empty).
			if(params.length > 2) {
				String temp_isReturn = params[2];
				// Only "1" gives true; any other value, such as "0" or "yes", gives false.
				if(temp_isReturn != null)
					command.isReturn = temp_isReturn.trim().equals("1");
			}
			if (params.length > 3) {
				command.version = params[3].trim();
			}
			if(params.length > 4) {
				command.author = params[4].trim();
			}
			command.type = type;
			// analysis runs first so the subclass has its extra fields before onCreateCommand acts
			// on them.
			command.analysis(params);
			command.onCreateCommand(factory);
			return command;
		} catch (Exception ex) {
			// Every exception, including a CommandException thrown above, is rethrown as a new
			// CommandException with only its message.
			throw new CommandException(ex.getMessage());
		}
	}
	
	protected String receiver;
	/**
	 * Written back as the number itself, so a parsed 2 is sent on as 2.
	 */
	protected Integer support;	//0 is false, else is true
	protected String version;
	protected String author;
	protected Boolean isReturn;
	private String type;
	
	/**
	 * Defaults used when parsed text omits fields and by the subclass factories.
	 */
	public Command() {
		support = 0;
		version = "";
		author = "";
		isReturn = true;
	}
	
	public boolean isSupport() {
		// Any nonzero value counts as supported.
		return support != 0;
	}
	
	public void makeSupport(boolean isSupport) {
		support = isSupport ? 1 : 0;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
	
	/**
	 * A default plain Command gives
	 * "%SULE_COMMAND%com.lanbetra.android.chat.command.Command|0|1||", which parserCommand reads
	 * back field for field.
	 */
	public String getCommandString() {
		return new StringBuffer(SULE_COMMAND)
			.append(getClass().getName())
			.append("|").append(support)
			.append("|").append(isReturn ? "1" : "0")
			.append("|").append(version)
			.append("|").append(author)
			.toString();
	}
	
	public String getReceiver() {
		return receiver;
	}
	
	public boolean isReturn() {
		return isReturn;
	}
	
	protected void onCreateCommand(AppFactory factory) {}
	
	protected void analysis(String[] params) {}
	
	@Override
	public String toString() {
		return new StringBuffer()
			.append("class[").append(getClass().getName()).append("]")
			.append("support[").append(isSupport()).append("]")
			.append(" receiver[").append(receiver)
			.append("] author[").append(author)
			.append("] version[").append(version)
			.append("] isReturn[").append(isReturn())
			.append("] ")
			.toString();
	}
}
