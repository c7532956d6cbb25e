/*
 * Drives the account screens from end to end under Robolectric. Each test calls AppHost.boot first
 * so it starts as a new app process, builds an activity, fills in its fields and clicks. It then
 * idles or polls the main looper until the expected activity start, dialog, toast or stored data
 * shows up. Results are checked inside the app, through the factory's session and local data, and
 * also from outside it, by calling the account server's login action and logging in to the XMPP
 * hosts directly. Every wait here gives up after 20 seconds.
 */
package com.lanbetra.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanbetra.R;
import com.lanbetra.android.chat.activity.ConversationListActivity;
import com.lanbetra.android.chat.activity.LoginActivity;
import com.lanbetra.android.chat.activity.MainActivity;
import com.lanbetra.android.chat.activity.RegisterNameActivity;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.factory.AppFactoryImpl;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.mvp.EventBusImpl;
import com.lanbetra.android.chat.net.LocalResolver;
import com.lanbetra.android.chat.net.jabber.JabberRemoteAccess;
import com.lanbetra.android.chat.net.jabber.JabberUtil;
import com.lanbetra.android.chat.net.jabber.SuleXMPPConnection;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** First start, register, log in and reset the password, against the server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Looked up on each call instead of kept in a field, because AppHost.boot clears
	 * AppFactoryImpl's static factory, and a test that boots twice would otherwise read the first
	 * process's session.
	 */
	private static AppFactory factory() {
		return AppFactoryImpl.initFactory(null);
	}

	/** Waits for a dialog with that title to show. */
	private static AlertDialog waitForDialog(String title) {
		// Polls because the dialog opens only after the request has been answered. Requiring
		// isShowing stops a dialog that was already dismissed with the same title from satisfying
		// a later wait.
		AppHost.waitFor("the dialog " + title, () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && shadowOf(dialog).getTitle() != null
					&& title.equals(shadowOf(dialog).getTitle().toString());
		}, 20000);
		// Returns the latest dialog again, which is the one the condition matched unless a newer
		// dialog opened in between.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static void text(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	/** Logs in to XMPP host with a resource of its own, so the app's connection is left alone. */
	private static boolean xmppLogin(SuleXMPPConnection connection, String user, String password) {
		// Any failure to connect or log in, including a refused password, comes back as false
		// instead of an exception, so a test can assert that an old password no longer works.
		try {
			connection.connect();
			connection.login(user, password, "test");
			return connection.isAuthenticated();
		} catch (Exception e) {
			return false;
		} finally {
			// Runs whether or not the log-in worked, so each check starts from a closed
			// connection.
			connection.disconnect();
		}
	}

	/**
	 * Returns the activity unfinished, so the caller can wait either for the next activity or for
	 * a failure dialog.
	 */
	private static LoginActivity logIn(String phone, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Lets the work the activity posted during setup finish before its fields are filled in.
		AppHost.idle();
		text(login, R.id.username_or_email_field, phone);
		text(login, R.id.password_field, password);
		login.findViewById(R.id.next_button).performClick();
		return login;
	}

	@Test
	public void firstStartReadsPhoneBookAndLoginUploadsItAsFriends() throws Exception {
		AppHost.boot();
		String me = Servers.newPhone();
		String friend = Servers.newPhone();
		String stranger = Servers.newPhone();
		Servers.register(me, "pass1", "我");
		Servers.register(friend, "pass2", "张三");
		Context context = RuntimeEnvironment.getApplication();
		AppHost.phoneBook(context, "张三", friend);
		AppHost.phoneBook(context, "李四", stranger);
		// Adds a SIM entry with a name but no number. The count of two below shows that it is not
		// read as a friend.
		ContentValues simEntryWithoutNumber = new ContentValues();
		simEntryWithoutNumber.put("name", "王五");
		context.getContentResolver().insert(Uri.parse(LocalResolver.SIM_CONTENT_URI), simEntryWithoutNumber);

		Robolectric.buildActivity(MainActivity.class).setup();
		// The phone book is read in the background, and the app records that it is done in the
		// local_user_info preferences, which is what the test waits on.
		AppHost.waitFor("the phone book read", () -> context.getSharedPreferences("local_user_info",
				Context.MODE_PRIVATE).getBoolean("read_status_finished", false), 20000);
		// Before log-in, the contacts that were read are kept under the owner name "my", which
		// gives two here, one for each person in the phone book.
		assertEquals(2, factory().getLocalDataAccess().getFriends("my").size());

		AppHost.waitForStart(logIn(me, "pass1"), ConversationListActivity.class);
		// After log-in, the same two entries appear under the user's own phone number.
		AppHost.waitFor("the phone book to become friends",
				() -> factory().getLocalDataAccess().getFriends(me).size() == 2, 20000);
		List<Contact> friends = factory().getLocalDataAccess().getFriends(me);
		// contains compares through Contact.equals, here against contacts that carry only a
		// username; if the check fails, the message lists the nicknames that were found.
		assertTrue(friends.get(0).getNickName() + friends.get(1).getNickName(),
				friends.contains(contactNamed(friend)) && friends.contains(contactNamed(stranger)));
		// Of the two numbers only friend was registered. The wait passes once the server holds
		// just that one in my friend list.
		AppHost.waitFor("the upload", () -> Servers.onlyFriendOnServer(me, friend), 20000);
	}

	@Test
	public void anXmppLogInThatFailedIsTriedAgain() throws Exception {
		AppHost.boot();
		String phone = Servers.newPhone();
		Servers.register(phone, "secret", "小红");
		Contact contact = contactNamed(phone);
		contact.setPassword("wrong1");
		Session session = new Session();
		session.setContact(contact);
		// Built directly on a session whose contact the test keeps, so the password can be changed
		// under it between attempts.
		JabberRemoteAccess xmpp = new JabberRemoteAccess(new EventBusImpl(), session, RuntimeEnvironment.getApplication());
		assertFalse(xmpp.checkAccountIsLogined(false, false));
		contact.setPassword("secret");
		// Repeated checks must succeed once the same contact holds the right password, so the
		// earlier failure does not stop later attempts.
		AppHost.waitFor("the XMPP log-in", () -> xmpp.checkAccountIsLogined(false, false), 20000);
		// Closes the connection so that it does not stay logged in during later tests.
		xmpp.disconnect();
	}

	@Test
	public void aPhoneBookEntryWithoutANameIsReadUnderItsNumber() throws Exception {
		AppHost.boot();
		String nameless = Servers.newPhone();
		Context context = RuntimeEnvironment.getApplication();
		// Adds a person with no display name.
		AppHost.phoneBook(context, null, nameless);

		Robolectric.buildActivity(MainActivity.class).setup();
		AppHost.waitFor("the phone book read", () -> context.getSharedPreferences("local_user_info",
				Context.MODE_PRIVATE).getBoolean("read_status_finished", false), 20000);
		// The friend read from that entry takes the number as its nickname.
		assertEquals(nameless, factory().getLocalDataAccess().getFriends("my").get(0).getNickName());
	}

	private static Contact contactNamed(String username) {
		Contact contact = new Contact();
		contact.setUsername(username);
		return contact;
	}

	@Test
	public void registerMakesTheAccountLogsInToBothHostsAndLandsWithWelcomeMessages() throws Exception {
		AppHost.boot();
		String phone = Servers.newPhone();
		RegisterNameActivity register = Robolectric.buildActivity(RegisterNameActivity.class).setup().get();
		AppHost.idle();
		text(register, R.id.register_nick_name, "小明");
		text(register, R.id.phone_field, phone);
		// The agreement is ticked after a valid name and phone are entered, which enables next.
		register.findViewById(R.id.agreement_check).performClick();
		Button next = (Button) register.findViewById(R.id.next_button);
		assertTrue(next.isEnabled());
		next.performClick();

		AppHost.waitForStart(register, ConversationListActivity.class);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// The app makes the password, and the user never types it. Eight or more characters is the
		// only rule checked here.
		String password = factory().getSession().getPassword();
		assertTrue(password, password.length() >= 8);
		// Checks from outside the app that the server holds the account under the phone, with the
		// generated password and the chosen nickname.
		JSONObject user = Servers.post("/account/?action=login", "user_name", phone, "password", password)
				.getJSONObject("data").getJSONObject("user");
		assertEquals("小明", user.getString("displayname"));
		// The same phone and password must log in to both XMPP hosts, the chat one and the VoIP
		// one.
		assertTrue(xmppLogin(JabberUtil.getConnection(null), phone, password));
		assertTrue(xmppLogin(JabberUtil.getVoipConnection(null), phone, password));
		// The app's own two connections must also be logged in.
		AppHost.waitFor("both XMPP log-ins", () -> factory().getRemoteAccess().checkAccountIsLogined()
				&& factory().getVoipRemoteAccess().checkAccountIsLogined(), 20000);

		String[] welcome = register.getResources().getStringArray(R.array.welcome_message);
		// Welcome messages are stored as history from support to the new user, one for each entry
		// of the welcome_message array. The first entry is a format string, filled in with the
		// phone and then the password.
		AppHost.waitFor("the welcome messages", () -> factory().getLocalDataAccess()
				.getHistoryList("support", phone, 100).size() == welcome.length, 20000);
		List<Message> messages = factory().getLocalDataAccess().getHistoryList("support", phone, 100);
		assertEquals(String.format(welcome[0], phone, password), messages.get(0).getMessage());
		assertEquals(welcome[1], messages.get(1).getMessage());
	}

	@Test
	public void registerRefusesATakenNameWithTheServersReason() throws Exception {
		AppHost.boot();
		String phone = Servers.newPhone();
		// The phone is taken beforehand, with another nickname and the password 1234.
		Servers.register(phone, "1234", "先来的");
		RegisterNameActivity register = Robolectric.buildActivity(RegisterNameActivity.class).setup().get();
		AppHost.idle();
		text(register, R.id.register_nick_name, "后到的");
		text(register, R.id.phone_field, phone);
		register.findViewById(R.id.agreement_check).performClick();
		register.findViewById(R.id.next_button).performClick();

		AlertDialog dialog = waitForDialog("注册失败");
		// The dialog shows the reason text from the server's reply.
		assertEquals("用户名已被注册", message(dialog));
		assertFalse(ShadowToast.showedToast("注册成功"));
		// assertNotNull on either "" or null is used here to assert that the reset-password button
		// is shown.
		assertNotNull(register.findViewById(R.id.button_reset_password).isShown() ? "" : null);
		// The first account is unchanged: it still logs in with 1234 and keeps its nickname.
		assertEquals("先来的", Servers.post("/account/?action=login", "user_name", phone, "password", "1234")
				.getJSONObject("data").getJSONObject("user").getString("displayname"));
	}

	@Test
	public void registerToastsForABadPhoneAndAnUntickedAgreement() {
		AppHost.boot();
		RegisterNameActivity register = Robolectric.buildActivity(RegisterNameActivity.class).setup().get();
		AppHost.idle();
		CheckBox agreement = (CheckBox) register.findViewById(R.id.agreement_check);
		Button next = (Button) register.findViewById(R.id.next_button);
		text(register, R.id.register_nick_name, "小明");
		// A five-digit number is not a valid phone.
		text(register, R.id.phone_field, "12345");
		// Ticking the agreement is where the phone is checked. A malformed phone gives a toast and
		// leaves next disabled.
		agreement.performClick();
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		assertFalse(next.isEnabled());

		text(register, R.id.phone_field, Servers.newPhone());
		// With a valid phone, this second click leaves the box unticked, and the toast asks for
		// the agreement instead.
		agreement.performClick();
		assertFalse(agreement.isChecked());
		assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast());
		assertFalse(next.isEnabled());
	}

	@Test
	public void loginLandsOnTheConversationListAndARestartSkipsTheWelcomeScreen() throws Exception {
		AppHost.boot();
		String phone = Servers.newPhone();
		Servers.register(phone, "secret", "小红");
		LoginActivity login = logIn(phone, "secret");
		AppHost.waitForStart(login, ConversationListActivity.class);
		// The login screen finishes itself once the conversation list starts.
		assertTrue(login.isFinishing());
		// The nickname comes from the server's reply, since nothing was typed for it.
		assertEquals("小红", factory().getSession().getNickName());
		AppHost.waitFor("the XMPP log-in", () -> factory().getRemoteAccess().checkAccountIsLogined(), 20000);

		// A second boot starts the app again as a new process, so only what the app stored carries
		// over, not its statics.
		AppHost.boot();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.waitForStart(main, ConversationListActivity.class);
		// With the stored log-in, MainActivity goes straight to the conversation list and
		// finishes.
		assertTrue(main.isFinishing());
		// The session is rebuilt from storage with the same username.
		assertEquals(phone, factory().getSession().getUsername());
	}

	@Test
	public void eachFailedLogInShowsTheServersReasonForIt() throws Exception {
		AppHost.boot();
		String phone = Servers.newPhone();
		Servers.register(phone, "secret", "小红");
		LoginActivity login = logIn(phone, "wrong1");
		AlertDialog dialog = waitForDialog("登录失败");
		assertEquals("密码错误", message(dialog));
		// A failed log-in leaves the session not marked as logged in before.
		assertFalse(factory().getSession().isLoginedBefore());
		// The forgot-password link is offered after the failure.
		assertTrue(login.findViewById(R.id.forgot_password_field).isShown());

		// The first dialog has to be closed, because waitForDialog accepts only a showing dialog,
		// so the next wait can pass only on a new failure dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A number that was never registered gets a different reason from the server.
		text(login, R.id.username_or_email_field, Servers.newPhone());
		login.findViewById(R.id.next_button).performClick();
		assertEquals("用户名不存在", message(waitForDialog("登录失败")));
	}

	@Test
	public void emptyFieldsKeepNextOffAndMalformedOnesToast() {
		AppHost.boot();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppHost.idle();
		Button next = (Button) login.findViewById(R.id.next_button);
		text(login, R.id.username_or_email_field, "13900000000");
		// Next stays disabled until both fields hold text.
		assertFalse(next.isEnabled());
		text(login, R.id.password_field, "12");
		// Only emptiness decides whether next is enabled; the password's length is checked on the
		// click.
		assertTrue(next.isEnabled());
		next.performClick();
		assertEquals("密码格式不正确（至少4位）", ShadowToast.getTextOfLatestToast());
		// A space makes the username malformed.
		text(login, R.id.username_or_email_field, "小 明");
		next.performClick();
		assertEquals("用户名格式不正确", ShadowToast.getTextOfLatestToast());
		text(login, R.id.password_field, "");
		assertFalse(next.isEnabled());
		// None of these cases opened any dialog.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Opens the reset dialog from the forgot-password link, types the phone and presses the
	 * positive button. It then idles so that the button's handling runs, and returns the dialog so
	 * the caller can tell whether it closed.
	 */
	private static AlertDialog openResetDialog(LoginActivity login, String phone) {
		login.findViewById(R.id.forgot_password_field).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.input_resetpwd_phone)).setText(phone);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		return dialog;
	}

	@Test
	public void aKnownPhoneGetsANewPassword() throws Exception {
		AppHost.boot();
		String phone = Servers.newPhone();
		Servers.register(phone, "oldpass", "小刚");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppHost.idle();
		AlertDialog reset = openResetDialog(login, phone);
		// A well-formed phone closes the reset dialog at once; the result comes later, in a second
		// dialog.
		assertFalse(reset.isShowing());

		AlertDialog done = waitForDialog("重置密码");
		assertEquals("新密码已通过短信发送到您的手机，请查收", message(done));
		// The last outbox entry is the SMS this reset sent; it names the phone and carries the new
		// password.
		JSONArray outbox = Servers.outbox();
		JSONObject sms = outbox.getJSONObject(outbox.length() - 1);
		assertEquals(phone, sms.getString("to"));
		String password = sms.getString("password");
		// In the server's reply format a code of 0 means success.
		assertEquals(0, Servers.post("/account/?action=login", "user_name", phone, "password", password)
				.getInt("code"));
		assertTrue(xmppLogin(JabberUtil.getConnection(null), phone, password));
		// The old password is refused by the XMPP host as well, so the reset reached both the
		// account server and XMPP.
		assertFalse(xmppLogin(JabberUtil.getConnection(null), phone, "oldpass"));
	}

	@Test
	public void anUnknownPhoneShowsTheFailureDialogAndAMalformedOneIsRefused() throws Exception {
		AppHost.boot();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AppHost.idle();
		AlertDialog malformed = openResetDialog(login, "1234");
		// A four-digit phone leaves the reset dialog open.
		assertTrue(malformed.isShowing());
		// The negative button closes it.
		malformed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertFalse(malformed.isShowing());

		// A well-formed phone that was never registered gets the failure dialog with the server's
		// reason.
		openResetDialog(login, Servers.newPhone());
		assertEquals("该手机号码未注册", message(waitForDialog("重置密码失败")));
	}
}
