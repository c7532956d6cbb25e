package com.lanbetra.android.chat;

import com.lanbetra.android.chat.command.Command;
import com.lanbetra.android.chat.event.ReceiveCallEvent;
import com.lanbetra.android.chat.event.ReceivedMessageEvent;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.mvp.EventBus;
import com.lanbetra.android.chat.mvp.EventBusImpl;
import com.lanbetra.android.chat.net.jabber.JabberRemoteAccess;
import com.lanbetra.android.chat.net.jabber.voip.JabberVoipAccess;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/**
 * The friend's phone in a call test: the app's own chat and voice access classes on their own
 * connections and event bus, answering commands as the app's SuleSmsService does (the command's
 * own code runs against this phone's session and voice line) and ringing on an incoming Jingle
 * session as the service does, without a screen.
 */
final class OtherPhone implements ReceivedMessageEvent.Handler, ReceiveCallEvent.Handler {

	final String user;
	/**
	 * A bus of its own, so this phone's events never reach the app's handlers.
	 */
	final EventBus bus = new EventBusImpl();
	final JabberRemoteAccess chat;
	final JabberVoipAccess voip;
	/** Commands received from the app, in order. */
	final List<Command> commands = new CopyOnWriteArrayList<Command>();
	/**
	 * Written on a connection thread and read by the test thread.
	 */
	volatile String ringingFrom;
	private final AppFactory factory;

	OtherPhone(String user, String password) {
		this.user = user;
		Contact contact = new Contact();
		contact.setUsername(user);
		contact.setPassword(password);
		Session session = new Session();
		session.setContact(contact);
		chat = new JabberRemoteAccess(bus, session, RuntimeEnvironment.getApplication());
		voip = new JabberVoipAccess(bus, session, RuntimeEnvironment.getApplication());
		// Commands run against this proxy see only the session and the voice access. Any other
		// method returns null, and one returning a primitive would throw NullPointerException.
		factory = (AppFactory) Proxy.newProxyInstance(AppFactory.class.getClassLoader(),
				new Class<?>[] { AppFactory.class }, (proxy, method, args) ->
						method.getName().equals("getSession") ? session
								: method.getName().equals("getVoipRemoteAccess") ? voip : null);
		bus.addHandler(ReceivedMessageEvent.TYPE, this);
		bus.addHandler(ReceiveCallEvent.TYPE, this);
		// Both log-ins must finish, and jm must be set, before calls can ring.
		AppHost.waitFor(user + "'s phone to log in", () -> chat.checkAccountIsLogined()
				&& voip.checkAccountIsLogined() && field(voip, "jm") != null, 20000);
	}

	/**
	 * A field of the voice access: its Jingle manager ("jm", built on a thread of its own after
	 * the log-in) or its calls ("outcoming", "incoming").
	 */
	static Object field(JabberVoipAccess voip, String name) {
		try {
			Field field = JabberVoipAccess.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(voip);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends a command as SuleSmsService.sendCommand does. */
	void send(Command command) {
		Message message = new Message();
		message.setType(Message.Type.C);
		message.setStatus(Message.Status.I);
		message.setMessage(command.getCommandString());
		message.setReceiver(command.getReceiver());
		chat.sendNoReceipt(message);
	}

	/** As SuleSmsService: a command that wants an answer is sent back as parsed, marked D. */
	@Override
	public void onReceivedMessage(ReceivedMessageEvent event) {
		Message message = event.getMessage();
		// Other messages and commands lacking the prefix are ignored.
		if (Message.Type.C.equals(message.getType())
				&& message.getMessage().startsWith(Command.SULE_COMMAND)) {
			Command command = Command.parserCommand(message.getMessage(), factory);
			// Only an incoming command that wants an answer is echoed back to its sender. The
			// reply is marked D, so the other side does not answer it again.
			if (Message.Status.I.equals(message.getStatus()) && command.isReturn()) {
				message.setReceiver(message.getSender());
				message.setStatus(Message.Status.D);
				message.setMessage(command.getCommandString());
				chat.sendNoReceipt(message);
			}
			// Recorded whether or not it was answered.
			commands.add(command);
		}
	}

	/** As SuleSmsService: the line rings when it was free or waiting for this call. */
	@Override
	public void onReceiveCall(ReceiveCallEvent event) {
		// The line rings only at status 20 or below; above that the call is ignored and
		// ringingFrom keeps its old value.
		if (voip.getCurrentStatus() <= 20) {
			voip.setCurrentStatus(30);
			ringingFrom = event.getUsername();
		}
	}

	/** Accepts the ringing call as IncomingCallActivity does. */
	boolean accept() {
		// The status is set before the accept, in the same order as IncomingCallActivity.
		voip.setCurrentStatus(50);
		return voip.onAcceptIncomingCall();
	}

	<T extends Command> T waitForCommand(Class<T> type) {
		// Polls for up to 20 seconds, then returns the earliest command of that type.
		AppHost.waitFor(user + " to get a " + type.getSimpleName(),
				() -> commands.stream().anyMatch(type::isInstance), 20000);
		return type.cast(commands.stream().filter(type::isInstance).findFirst().get());
	}

	void close() {
		chat.disconnect();
		voip.disconnect();
	}
}
