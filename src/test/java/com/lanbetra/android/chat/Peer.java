package com.lanbetra.android.chat;

import android.content.Context;

import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.factory.AppFactoryImpl;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.net.LocalResolver;
import com.lanbetra.android.chat.net.jabber.JabberUtil;
import com.lanbetra.android.chat.net.jabber.SuleXMPPConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.json.JSONException;

/**
 * The other party of a chat: a second account on the XMPP server, logged in with a plain Smack
 * client that speaks the app's message JSON through JabberUtil, as the friend's app would. Also
 * starts the app on this phone as a user who logged in before, and stores that user's friends.
 */
final class Peer implements AutoCloseable {

	final String user;
	final String nick;
	private final SuleXMPPConnection connection = JabberUtil.getConnection(null);
	/**
	 * The listener thread adds and the test thread reads, so every use of the inbox holds its
	 * lock.
	 */
	private final List<Message> inbox = new ArrayList<Message>();
	/**
	 * The last create time sent, kept so each new one is strictly later.
	 */
	private long lastTime;

	/** A new account on the servers, logged in on the chat host. */
	Peer(String nick) throws Exception {
		this.user = Servers.newPhone();
		this.nick = nick;
		Servers.register(user, "peerpass", nick);
		connection.connect();
		// The listener goes in before the log-in, so no message that arrives right after it is
		// missed.
		connection.addPacketListener(packet -> {
			try {
				Message m = JabberUtil.json2Message(((org.jivesoftware.smack.packet.Message) packet).getBody());
				synchronized (inbox) {
					inbox.add(m);
				}
			} catch (JSONException e) {
				// not the app's JSON
			}
		}, new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
		// Bodies that are not the app's JSON are dropped by the listener, so the inbox holds only
		// app messages.
		connection.login(user, "peerpass", "test");
	}

	/** The app on this machine, started again as a user who logged in before: it logs in to XMPP. */
	static AppFactory startLoggedIn(String phone, String nick) throws Exception {
		Servers.register(phone, "mypass", nick);
		// The first boot gives a factory in which to store the session. The second starts the app
		// again as a user already logged in.
		AppHost.boot();
		Contact me = new Contact();
		me.setUsername(phone);
		me.setPassword("mypass");
		me.setNickName(nick);
		me.setPhone(phone);
		Session session = new Session();
		session.setContact(me);
		factory().getLocalDataAccess().storeSession(session);
		LocalResolver.updateLoginStatus(factory().getRootContext(), true); // as a log-in leaves it
		// the app looked for a newer version of itself today (once a day), so screens open as usual
		factory().getRootContext().getSharedPreferences("local_user_info", Context.MODE_PRIVATE).edit()
				.putLong("update_check_time", System.currentTimeMillis()).commit();
		AppHost.boot();
		// Returns only once XMPP is logged in, or fails after 20 seconds.
		AppHost.waitFor("the XMPP log-in", () -> factory().getRemoteAccess().checkAccountIsLogined(), 20000);
		return factory();
	}

	static AppFactory factory() {
		return AppFactoryImpl.initFactory(null);
	}

	/** A friend stored in the app's contacts, a member (net) or not. */
	static Contact addFriend(String username, String nick, boolean net) {
		Contact c = new Contact();
		c.setUserId(factory().getSession().getUsername());
		c.setUsername(username);
		c.setNickName(nick);
		c.setPhone(username);
		c.setNet(net);
		factory().getLocalDataAccess().storeFriend(factory(), c, false);
		return c;
	}

	/** Sends a text to the app's user as the friend's app does; returns what was sent. */
	Message say(String to, String text) throws JSONException {
		Message m = new Message();
		m.setSender(user);
		m.setSenderNickName(nick);
		m.setReceiver(to);
		m.setMessage(text);
		m.setTelephone(user);
		// Two says in the same millisecond get t and t + 1, so each message keeps its own create
		// time; a receipt returns that time.
		m.setCreateTime(lastTime = Math.max(System.currentTimeMillis(), lastTime + 1));
		send(m);
		return m;
	}

	void send(Message m) throws JSONException {
		sendBody(m.getReceiver(), JabberUtil.message2Json(m));
	}

	void sendBody(String to, String body) {
		org.jivesoftware.smack.packet.Message packet = new org.jivesoftware.smack.packet.Message(
				JabberUtil.toJID(to));
		packet.setBody(body);
		connection.sendPacket(packet);
	}

	/** The receipt the friend's app returns for a message it got. */
	void receipt(Message got) throws JSONException {
		Message r = new Message();
		r.setSender(user);
		r.setReceiver(got.getSender());
		r.setType(Message.Type.RECEIPT);
		r.setStatus(Message.Status.D);
		// The receipt carries the create time of the message it answers and goes back to that
		// message's sender.
		r.setCreateTime(got.getCreateTime());
		send(r);
	}

	/** Waits for the first message received that matches. */
	Message await(String what, Predicate<Message> match) {
		// A lambda cannot assign a local, so the match passes out through a one-element array.
		Message[] found = new Message[1];
		AppHost.waitFor(what, () -> (found[0] = find(match)) != null, 20000);
		return found[0];
	}

	List<Message> received(Predicate<Message> match) {
		List<Message> out = new ArrayList<Message>();
		// The predicate runs under the inbox lock, on a copy taken in arrival order.
		synchronized (inbox) {
			for (Message m : inbox) {
				if (match.test(m)) {
					out.add(m);
				}
			}
		}
		return out;
	}

	private Message find(Predicate<Message> match) {
		List<Message> all = received(match);
		return all.isEmpty() ? null : all.get(0);
	}

	boolean isConnected() {
		// Authenticated, not merely connected.
		return connection.isAuthenticated();
	}

	@Override
	public void close() {
		connection.disconnect();
	}
}
