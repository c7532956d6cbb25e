/*
 * Tests what the app does with no user action. After logging in through Peer, a test feeds the app
 * events the way the system sends them: an SMS_RECEIVED broadcast built from a raw PDU, a
 * connectivity change, or an interrupt to the service's keep-alive thread. It then waits on the
 * looper until local history, the conversation list or a peer's inbox shows the effect. service()
 * reaches the running SuleSmsService by binding to it and reading its SuleBinder. Messages are
 * written straight into local storage with a chosen status and age, to check which ones the app
 * sends again.
 */
package com.lanbetra.android.chat;

import static com.lanbetra.android.chat.ChatTest.history;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.widget.ListView;

import com.lanbetra.R;
import com.lanbetra.android.chat.activity.ConversationListActivity;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.model.ConversationData;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.net.LocalResolver;
import com.lanbetra.android.chat.service.SuleSmsService;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the app does on its own: incoming SMS, the server's notices, keep-alive and resend. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/** The phone receives an SMS (one GSM deliver PDU in UCS-2), as the radio broadcasts it. */
	private static void sms(String from, String text, long time) {
		// Writes a GSM SMS-DELIVER PDU.
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no service centre
		pdu.write(4); // SMS-DELIVER, no more messages
		// The address length counts digits, not bytes: an 11-digit number gives 11 here and 6
		// bytes below.
		pdu.write(from.length());
		// Type of address 0x81: unknown number type, ISDN numbering plan.
		pdu.write(0x81);
		// Digits are packed two to a byte, so an odd count is padded with F, which the decoder
		// drops.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Each pair is written swapped: the digits "13" become 0x31, and a trailing "8F"
			// becomes 0xF8.
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		// Protocol identifier 0, a plain short message.
		pdu.write(0);
		pdu.write(8); // UCS-2
		// The timestamp is written in UTC, and the final time-zone byte is 0, so the receiver
		// reads back the same instant.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(time);
		for (int v : new int[] { c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0 }) {
			// Each field becomes two decimal digits swapped into one byte: minute 47 gives (7 <<
			// 4) | 4 = 0x74. The year keeps only its last two digits.
			pdu.write((v % 10) << 4 | v / 10);
		}
		// UCS-2 is written as UTF-16BE, so each of these Chinese characters takes two bytes.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// For UCS-2 the user data length counts bytes and is written as a single byte, so a
		// five-character text gives 10, and only texts of up to 127 characters fit.
		pdu.write(body.length);
		pdu.write(body, 0, body.length);
		// Broadcast as the radio does, with the PDU in the pdus extra; the idle then runs the
		// receivers on the main looper.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu.toByteArray() }));
		AppHost.idle();
	}

	/**
	 * Scans my 100 most recent conversations for the one with that username. It returns null until
	 * that conversation exists, which the waits below treat as not there yet.
	 */
	private static ConversationData conversation(String me, String with) {
		for (ConversationData row : Peer.factory().getLocalDataAccess().getRecentContactData(me, 0, 100)) {
			if (with.equals(row.getUsername())) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void anSmsIsStoredFromItsNumberAndOneFromAnAppUserHasTheServerLookThemUp() throws Exception {
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		Context context = RuntimeEnvironment.getApplication();
		String wang = Servers.newPhone();
		// wang is only a phone book entry and is never registered.
		AppHost.phoneBook(context, "老王", wang);
		sms(wang, "晚上吃饭吗", System.currentTimeMillis());
		AppHost.waitFor("the SMS", () -> history(me, wang).size() == 1, 20000);
		Message got = history(me, wang).get(0);
		// The message is stored as an SMS, under wang's number.
		assertEquals(Message.Type.SMS, got.getType());
		assertEquals("晚上吃饭吗", got.getMessage());
		AppHost.waitFor("its conversation", () -> conversation(me, wang) != null, 20000);
		// The conversation takes its name from the phone book.
		assertEquals("老王", conversation(me, wang).getNickName());
		// The number is also kept in the temp preferences, under the number followed by "phone".
		assertEquals(wang, context.getSharedPreferences("temp", Context.MODE_PRIVATE).getString(wang + "phone", null));

		String li = Servers.newPhone();
		Servers.register(li, "lipass", "小李");
		Peer.addFriend(li, "小李", false);
		// A text that ends with the app's sms_suffix is stored without the suffix.
		sms(li, "你好" + context.getString(R.string.sms_suffix), System.currentTimeMillis());
		AppHost.waitFor("the app user's SMS", () -> history(me, li).size() == 1, 20000);
		assertEquals("你好", history(me, li).get(0).getMessage());
		// After that SMS, li's friend record is marked isNet.
		assertTrue(Peer.factory().getLocalDataAccess().findFriend(me, li).isNet());
	}

	@Test
	public void beforeLogInNoSmsIsStored() throws Exception {
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		Context context = RuntimeEnvironment.getApplication();
		// With the stored log-in status set to false, the first SMS must be dropped.
		LocalResolver.updateLoginStatus(context, false);
		String wang = Servers.newPhone();
		long now = System.currentTimeMillis();
		sms(wang, "第一条", now - 5000);
		LocalResolver.updateLoginStatus(context, true);
		sms(wang, "第二条", now);
		// Each sms call idles the looper, so the first SMS was already handled before the status
		// went back to true; after that only the second one is in history.
		AppHost.waitFor("the SMS", () -> history(me, wang).size() > 0, 20000);
		assertEquals("第二条", history(me, wang).get(0).getMessage());
		assertEquals(1, history(me, wang).size());
	}

	@Test
	public void aNewMemberWhoseNumberIsInMyUploadedPhoneBookShowsAsAConversation() throws Exception {
		String classmate = Servers.newPhone();
		String me = ContactsTest.logIn("老同学", classmate);
		ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
		// classmate registers only after the conversation list is showing, so the new row has to
		// arrive while the list is open.
		Servers.register(classmate, "pass", "小同学");
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		AppHost.waitFor("the new member's conversation", () -> rows.getAdapter().getCount() == 1, 20000);
		// The row's message names the newcomer by the nickname used at registration.
		assertEquals("小同学 也在用即时聊天了，和TA聊聊吧！", conversation(me, classmate).getMessage());
		// The screen shows 老同学, the name given to ContactsTest.logIn.
		assertTrue(AppHost.texts(list).contains("老同学"));
		assertTrue(Peer.factory().getLocalDataAccess().findFriend(me, classmate).isNet());
	}

	@Test
	public void aServiceStoppedAndStartedAgainListensForSmsOnce() throws Exception {
		Peer.startLoggedIn(Servers.newPhone(), "我");
		// Stops the bound service, then creates a new one in its place.
		service().onDestroy();
		Robolectric.buildService(SuleSmsService.class).create();
		// Counts the receivers for SMS_RECEIVED: two would mean the stopped service's receiver was
		// left registered.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(r -> r.intentFilter.hasAction("android.provider.Telephony.SMS_RECEIVED")).count());
	}

	/**
	 * Binds to reach the running service. The idle is needed because onServiceConnected is
	 * delivered on the main looper; the result is null if no connection came.
	 */
	private static SuleSmsService service() {
		SuleSmsService[] bound = new SuleSmsService[1];
		Context context = RuntimeEnvironment.getApplication();
		context.bindService(new Intent(context, SuleSmsService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = ((SuleSmsService.SuleBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		AppHost.idle();
		return bound[0];
	}

	/**
	 * Sends a Wi-Fi connectivity broadcast in the given state. DetailedState.valueOf works for
	 * CONNECTED and DISCONNECTED because both enums have those names.
	 */
	private static void network(NetworkInfo.State state) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
				ConnectivityManager.TYPE_WIFI, 0, true, state);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		AppHost.idle();
	}

	/**
	 * Writes one of my messages straight into local history with a chosen status and creation
	 * time, without sending it. It returns the stored message, so its id can be matched later.
	 */
	private static Message sent(String me, String to, String text, Message.Status status, long time) {
		Message m = new Message();
		m.setSender(me);
		m.setReceiver(to);
		m.setMessage(text);
		m.setStatus(status);
		m.setCreateTime(time);
		return Peer.factory().getLocalDataAccess().storeHistory(m);
	}

	@Test
	public void aNetworkChangeOrTheKeepAliveLogsBothConnectionsInAndItsCcciaResendsWhatIsStillAtS()
			throws Exception {
		String me = Servers.newPhone();
		AppFactory app = Peer.startLoggedIn(me, "我");
		try (Peer friend = new Peer("张三")) {
			Peer.addFriend(friend.user, "张三", true);
			// Both connections are dropped first, so the wait below shows the network change
			// logging them in again.
			app.getRemoteAccess().disconnect();
			app.getVoipRemoteAccess().disconnect();
			// Off and then on, as a reconnect broadcasts it.
			network(NetworkInfo.State.DISCONNECTED);
			network(NetworkInfo.State.CONNECTED);
			AppHost.waitFor("both logged in after the network change", () -> app.getRemoteAccess().checkAccountIsLogined()
					&& app.getVoipRemoteAccess().checkAccountIsLogined(), 20000);

			long now = System.currentTimeMillis();
			// Three messages to the friend: one delivered (D), one still S but only 10 s old, and
			// one S that is a minute old. Only the last one is expected to be resent.
			sent(me, friend.user, "已送到", Message.Status.D, now - 61000);
			sent(me, friend.user, "刚发出", Message.Status.S, now - 10000);
			Message lost = sent(me, friend.user, "没送到", Message.Status.S, now - 60000);
			// Dropping the connections again means the next log-in has to come from the
			// keep-alive.
			app.getRemoteAccess().disconnect();
			app.getVoipRemoteAccess().disconnect();
			// The keep-alive thread is a private field of the bound service, so it is reached by
			// reflection.
			Field loop = SuleSmsService.class.getDeclaredField("ccciaThread");
			loop.setAccessible(true);
			((Thread) loop.get(service())).interrupt(); // its minute's sleep ends now
			AppHost.waitFor("both logged in by the keep-alive", () -> app.getRemoteAccess().checkAccountIsLogined()
					&& app.getVoipRemoteAccess().checkAccountIsLogined(), 20000);

			// Before resending, the app sends the friend a type C message.
			Message ping = friend.await("the CCCIA", m -> Message.Type.C.equals(m.getType()));
			Message pong = new Message(); // the friend's app answers as SuleSmsService does
			pong.setSender(friend.user);
			pong.setReceiver(me);
			pong.setType(Message.Type.C);
			pong.setStatus(Message.Status.D);
			pong.setMessage(SuleSmsService.CCCIA);
			// The answer reuses the ping's creation time.
			pong.setCreateTime(ping.getCreateTime());
			friend.send(pong);
			// After that answer, the old S text arrives at the friend again.
			friend.await("the resent text", m -> "没送到".equals(m.getMessage()));
			List<Message> texts = friend.received(m -> m.getMessage() != null && !SuleSmsService.CCCIA.equals(m.getMessage()));
			assertEquals(1, texts.size()); // what was delivered, and what was sent just now, stay
			// The resent message keeps its id and is marked D in my history.
			AppHost.waitFor("the resent text marked D", () -> history(me, friend.user).stream()
					.anyMatch(m -> m.getId() == lost.getId() && Message.Status.D.equals(m.getStatus())), 20000);
			// The recent S message keeps its status.
			assertFalse(history(me, friend.user).stream()
					.anyMatch(m -> "刚发出".equals(m.getMessage()) && !Message.Status.S.equals(m.getStatus())));
		}
	}
}
