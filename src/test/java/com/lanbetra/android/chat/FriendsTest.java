/*
 * Robolectric tests that drive the friends screens through their views: finding a server user and
 * adding them, adding a contact by hand, what a profile's chat and call buttons start, SMS
 * invitations built from the call log, and the apps page. Most tests log in through the
 * ContactsTest helpers, open screens with open, click views, then check the started intents,
 * toasts, the local store reached through factory() and the test servers reached through Servers.
 * Work that finishes in the background is polled with AppHost.waitFor, with a limit of 20000 ms.
 */
package com.lanbetra.android.chat;

import static com.lanbetra.android.chat.ContactsTest.factory;
import static com.lanbetra.android.chat.ContactsTest.friend;
import static com.lanbetra.android.chat.ContactsTest.logIn;
import static com.lanbetra.android.chat.ContactsTest.started;
import static com.lanbetra.android.chat.AppHost.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.lanbetra.R;
import com.lanbetra.android.chat.activity.AddNewContactActivity;
import com.lanbetra.android.chat.activity.CallUserActivity;
import com.lanbetra.android.chat.activity.ChatActivity;
import com.lanbetra.android.chat.activity.ContactsListActivity;
import com.lanbetra.android.chat.activity.InviteFriendActivity;
import com.lanbetra.android.chat.activity.ProfileActivity;
import com.lanbetra.android.chat.activity.SearchRemoteContactActivity;
import com.lanbetra.android.chat.activity.ShowAppsActivity;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.sqllinte1.dao.ContactGroupDao;
import com.lanbetra.android.chat.util.AndroidUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Friends: found on the server, added by hand, their profile, SMS invitations, and the apps page. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/**
	 * Builds the activity around the given intent and runs Robolectric's setup, which takes it
	 * through its start-up lifecycle up to visible. It then calls AppHost.idle() before returning,
	 * so assertions run only after that step.
	 */
	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		AppHost.idle();
		return activity;
	}

	/**
	 * Sets the text directly rather than sending key events. The cast throws ClassCastException if
	 * the id is not an EditText, and the call fails on null if the id is not in the layout.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Copies a stored contact into the same extras the tests pass to ProfileActivity by hand:
	 * username, nickname, phone and the net flag.
	 */
	private static Intent profileOf(Contact contact) {
		return new Intent().putExtra("username", contact.getUsername()).putExtra("nickname", contact.getNickName())
				.putExtra("phone", contact.getPhone()).putExtra("net", contact.isNet());
	}

	@Test
	public void aUserFoundOnTheServerOpensItsProfileAndAddingStoresTheFriendAndOpensTheChat() throws Exception {
		String me = logIn();
		String wang = Servers.newPhone();
		Servers.register(wang, "pass9", "老王");
		ContactsListActivity list = open(ContactsListActivity.class, new Intent());
		list.findViewById(R.id.button_add_contact).performClick();
		SearchRemoteContactActivity search = open(SearchRemoteContactActivity.class,
				started(list, SearchRemoteContactActivity.class));

		// The search is by the registered phone number, which is also wang's username on the
		// server.
		type(search, R.id.new_contact_field, wang);
		search.findViewById(R.id.done_button).performClick();
		// The lookup goes to the server, so the test waits for the ProfileActivity intent instead
		// of reading it at once.
		Intent found = waitForStart(search, ProfileActivity.class);
		assertEquals("老王", found.getStringExtra("nickname"));
		assertEquals(ProfileActivity.REMOTE_SEARCH, found.getStringExtra("fromWhere"));

		ProfileActivity profile = open(ProfileActivity.class, found);
		assertTrue(AppHost.texts(profile).containsAll(Arrays.asList("老王", wang, "加为好友")));
		// A stranger found by search shows no call button, unlike a stored member friend in the
		// profile test further down.
		assertFalse(profile.findViewById(R.id.call).isShown());
		profile.findViewById(R.id.profile_action_box).performClick();
		Intent chat = waitForStart(profile, ChatActivity.class);
		assertEquals(wang, chat.getStringExtra("username"));
		// The friend is stored under the logged-in user and marked net, because they were found on
		// the server.
		Contact stored = factory().getLocalDataAccess().findFriend(me, wang);
		assertEquals("老王", stored.getNickName());
		assertTrue(stored.isNet());
		// The server-side friendship lags behind the local store, so it is polled. The check
		// requires wang to be the only friend on the server.
		AppHost.waitFor("the friend on the server", () -> Servers.onlyFriendOnServer(me, wang), 20000);
	}

	@Test
	public void searchingNobodyMyselfOrNothingShowsItsMessage() throws Exception {
		String me = logIn();
		SearchRemoteContactActivity search = open(SearchRemoteContactActivity.class, new Intent());
		type(search, R.id.new_contact_field, me);
		// Searching for your own number is refused with a toast that is checked right away, with
		// no wait for the server. The same holds for the empty field below.
		search.findViewById(R.id.done_button).performClick();
		assertEquals(search.getString(R.string.contact_cant_add_self), ShadowToast.getTextOfLatestToast());
		type(search, R.id.new_contact_field, "");
		search.findViewById(R.id.done_button).performClick();
		assertEquals(search.getString(R.string.search_remote_contact_error), ShadowToast.getTextOfLatestToast());

		// A fresh number with a prefix cannot match any registered user, so only this case has to
		// wait for the server's answer.
		type(search, R.id.new_contact_field, "nobody" + Servers.newPhone());
		search.findViewById(R.id.done_button).performClick();
		AppHost.waitFor("the no-record message",
				() -> search.getString(R.string.search_no_record).equals(ShadowToast.getTextOfLatestToast()), 20000);
		// getNextStartedActivity is null, so none of the three searches opened a profile.
		assertEquals(null, shadowOf(search).getNextStartedActivity());
	}

	@Test
	public void aStrangersProfileShowsANicknameWithAPercentSign() throws Exception {
		logIn();
		String phone = Servers.newPhone();
		ProfileActivity profile = open(ProfileActivity.class, new Intent().putExtra("username", phone)
				.putExtra("nickname", "百分百%").putExtra("phone", phone));
		// The nickname, percent sign included, has to come through unchanged inside the add-friend
		// prompt.
		assertTrue(AppHost.texts(profile).contains("把百分百%加为好友，就可以和TA聊天"));
	}

	@Test
	public void aContactAddedByHandIsAnSmsFriendWithItsPhoneAndItsProfileOpens() throws Exception {
		String me = logIn();
		SearchRemoteContactActivity search = open(SearchRemoteContactActivity.class, new Intent());
		search.findViewById(R.id.add_new_contact_button).performClick();
		AddNewContactActivity add = open(AddNewContactActivity.class, started(search, AddNewContactActivity.class));
		String phone = Servers.newPhone();

		// Next stays disabled until both the nickname and the phone have been typed.
		assertFalse(add.findViewById(R.id.next_button).isEnabled());
		type(add, R.id.add_contact_nickname, "小张");
		type(add, R.id.add_contact_phone, phone);
		add.findViewById(R.id.next_button).performClick();
		Intent profile = started(add, ProfileActivity.class);
		assertEquals(phone, profile.getStringExtra("username"));
		assertEquals("小张", profile.getStringExtra("nickname"));
		Contact stored = factory().getLocalDataAccess().findFriend(me, phone);
		assertEquals(phone, stored.getPhone());
		// A contact added by hand is stored with its phone and with net false, which makes it an
		// SMS friend and not a member.
		assertFalse(stored.isNet());
		ProfileActivity opened = open(ProfileActivity.class, profile);
		// Unlike a stranger's profile, this one offers "发起聊天" (start a chat) at once, because the
		// contact is already a friend.
		assertTrue(AppHost.texts(opened).containsAll(Arrays.asList("小张", phone, "发起聊天")));
	}

	@Test
	public void afterAContactIsAddedByHandTheServerGivesEachItsInitialAndTheGroupListsThemInThatOrder()
			throws Exception {
		String zhang = Servers.newPhone(), wang = Servers.newPhone(), li = Servers.newPhone();
		String me = logIn("张伟", zhang, "王芳", wang);
		// The log-in turns both phone-book entries into friends in the background, and the
		// hand-added contact is only added after both exist.
		AppHost.waitFor("the phone book as friends", () -> factory().getLocalDataAccess().getFriends(me).size() == 2, 20000);
		Contact theirs = new Contact(); // another user's contact on this phone, in that user's group 2
		theirs.setUserId(Servers.newPhone());
		theirs.setUsername(li);
		theirs.setNickName("刘洋");
		theirs.setPhone(li);
		theirs.setSign("1");
		theirs.setGroup(2);
		// This row shares li's phone with the contact about to be added. The last assertion checks
		// that adding li for this user leaves that row's nickname as it was.
		ContactGroupDao.GetDao(RuntimeEnvironment.getApplication()).save(theirs);
		AddNewContactActivity add = open(AddNewContactActivity.class, new Intent());
		type(add, R.id.add_contact_nickname, "李娜");
		type(add, R.id.add_contact_phone, li);
		add.findViewById(R.id.next_button).performClick();

		List<String> initials = Arrays.asList("L", "W", "Z");
		// The server fills in each contact's sign. Group 1 of the session user must read L, W, Z
		// in the order findContacts returns, one sign per friend.
		AppHost.waitFor("the initials from the server", () -> {
			List<String> signs = new ArrayList<String>();
			for (Contact c : ContactGroupDao.GetDao(RuntimeEnvironment.getApplication()).findContacts(factory().getSession().getUsername(), 1)) {
				signs.add(c.getSign());
			}
			return signs.equals(initials);
		}, 20000);
		List<String> shown = AppHost.texts(open(ContactsListActivity.class, new Intent()));
		// retainAll keeps list order, so after other screen texts are dropped the list holds the
		// three names in the order the screen shows them.
		shown.retainAll(Arrays.asList("张伟", "王芳", "李娜"));
		assertEquals(Arrays.asList("李娜", "王芳", "张伟"), shown);
		assertEquals(3, factory().getLocalDataAccess().getFriends(me).size());
		assertEquals("刘洋", factory().getLocalDataAccess().findFriend(theirs.getUserId(), li).getNickName());
	}

	@Test
	public void aBadNameOrPhoneIsRefusedWithItsToast() throws Exception {
		String me = logIn();
		AddNewContactActivity add = open(AddNewContactActivity.class, new Intent());
		// The nickname holds a space, so it is refused even though the phone is valid.
		type(add, R.id.add_contact_nickname, "小 张");
		type(add, R.id.add_contact_phone, Servers.newPhone());
		add.findViewById(R.id.next_button).performClick();
		assertEquals(add.getString(R.string.nickname_format_error), ShadowToast.getTextOfLatestToast());
		type(add, R.id.add_contact_nickname, "小张");
		// The nickname is valid this time, so the toast can come only from the five-digit phone.
		type(add, R.id.add_contact_phone, "12345");
		add.findViewById(R.id.next_button).performClick();
		assertEquals(add.getString(R.string.phone_formmat_error), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(add).getNextStartedActivity());
		// Neither bad entry stores a friend or opens a screen.
		assertTrue(factory().getLocalDataAccess().getFriends(me).isEmpty());
	}

	@Test
	public void aFriendsProfileStartsAChatAndCallsAMemberInTheAppAndOthersByPhone() throws Exception {
		logIn();
		// Both friends are stored through ContactsTest.friend. The third argument sets whether the
		// friend is a member (net) or an SMS friend.
		Contact member = friend("张三", Servers.newPhone(), true, 1);
		Contact smsFriend = friend("李四", Servers.newPhone(), false, 1);

		ProfileActivity profile = open(ProfileActivity.class, profileOf(member));
		assertTrue(AppHost.texts(profile).containsAll(Arrays.asList("张三", "发起聊天", "给张三发消息")));
		profile.findViewById(R.id.profile_action_box).performClick();
		Intent chat = waitForStart(profile, ChatActivity.class);
		assertEquals(member.getUsername(), chat.getStringExtra("username"));
		assertEquals("张三", chat.getStringExtra("nickname"));
		assertTrue(profile.findViewById(R.id.call).isShown());
		// For a member the call button starts the in-app CallUserActivity with the friend's
		// username and nickname.
		profile.findViewById(R.id.call).performClick();
		Intent call = started(profile, CallUserActivity.class);
		assertEquals(member.getUsername(), call.getStringExtra("username"));
		assertEquals("张三", call.getStringExtra("nickname"));

		ProfileActivity other = open(ProfileActivity.class, profileOf(smsFriend));
		// For an SMS friend the same button dials the phone with ACTION_CALL and a tel: URI.
		other.findViewById(R.id.call).performClick();
		Intent dial = shadowOf(other).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals(Uri.parse("tel:" + smsFriend.getPhone()), dial.getData());
	}

	/**
	 * Writes a row into the system call log provider through the application's content resolver.
	 * The dates 5000, 4000 and 3000 fall in that order, newest first.
	 */
	private static void callLog(Context context, String name, String number, long date) {
		ContentValues row = new ContentValues();
		row.put(CallLog.Calls.NUMBER, number);
		row.put(CallLog.Calls.CACHED_NAME, name);
		row.put(CallLog.Calls.DATE, date);
		context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
	}

	/**
	 * getChildAt counts only the rows that are laid out, so a row index matches a list position
	 * only while every row fits on the screen without scrolling.
	 */
	private static CheckBox tick(ListView list, int row) {
		return (CheckBox) list.getChildAt(row).findViewById(android.R.id.selectedIcon);
	}

	@Test
	public void invitationsGoBySmsToTheTickedNumbersAndTheServerLearnsThem() throws Exception {
		List<String> numbers = new ArrayList<String>();
		for (int i = 0; i < 5; i++) {
			numbers.add(Servers.newPhone());
		}
		String me = logIn("李四", numbers.get(3), "周五", numbers.get(4));
		Set<String> known = new HashSet<String>(numbers.subList(3, 5)); // the log-in uploaded the phone book
		Context context = RuntimeEnvironment.getApplication();
		callLog(context, "赵一", numbers.get(0), 5000);
		callLog(context, "钱二", numbers.get(1), 4000);
		callLog(context, "孙三", numbers.get(2), 3000);
		List<AndroidUtil.CallLogBean> offer = AndroidUtil.GetCallLog2(context, factory());
		InviteFriendActivity invite = open(InviteFriendActivity.class,
				new Intent().putExtra("result", (Serializable) offer));

		ListView list = invite.getListView();
		// All five offered numbers are laid out as rows. The first four start ticked and the fifth
		// does not.
		assertEquals(5, list.getChildCount());
		for (int i = 0; i < 5; i++) {
			assertEquals(i < 4, tick(list, i).isChecked());
		}
		List<String> shown = AppHost.texts(invite);
		assertTrue(shown.containsAll(Arrays.asList("赵一", "钱二", "孙三")) && shown.containsAll(numbers));
		CheckBox all = (CheckBox) invite.findViewById(R.id.contacts_select_all);
		all.performClick();
		for (int i = 0; i < 5; i++) {
			assertTrue(tick(list, i).isChecked());
		}
		// A second click on select-all is expected to clear every tick, so that clicking rows 0
		// and 4 leaves exactly those two ticked.
		all.performClick();
		list.getChildAt(0).performClick();
		list.getChildAt(4).performClick();
		// This reads phones from offer by row index, so it assumes the rows follow the order of
		// offer.
		Set<String> ticked = new HashSet<String>(Arrays.asList(offer.get(0).phone, offer.get(4).phone));
		known.addAll(ticked);

		// the app hands the numbers to the server only if its XMPP state reads CONNECTED
		AppHost.waitFor("the XMPP state", () -> factory().getRemoteAccess().checkAccountIsLogined(true, true), 20000);
		invite.findViewById(R.id.done_button).performClick();
		// Sending reports success in a toast and closes the screen at once. The server side is
		// checked afterwards by polling.
		assertEquals(invite.getString(R.string.invite_success), ShadowToast.getTextOfLatestToast());
		assertTrue(invite.isFinishing());
		// The outbox must hold invitations to exactly the ticked numbers, and the uploaded address
		// book must be the phone book plus those numbers. Any exception counts as false, so
		// polling goes on until the limit.
		AppHost.waitFor("the invitations on the server", () -> {
			try {
				return invitedBy(me).equals(ticked) && Servers.addressBook(me).keySet().equals(known);
			} catch (Exception e) {
				return false;
			}
		}, 20000);
		org.robolectric.shadows.ShadowSmsManager.TextMultipartParams sms =
				shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		// Only the last SMS sent is inspected, so it may have gone to either ticked number.
		assertTrue(ticked.contains(sms.getDestinationAddress()));
		// The body may be split into several parts, so they are joined before being compared with
		// the invite text.
		assertEquals(invite.getString(R.string.setting_invite_msg_body), String.join("", sms.getParts()));
	}

	/**
	 * Walks the test server's outbox and collects the "to" of every entry whose kind is "invite"
	 * and whose user_name is the given user. The set merges repeated sends to the same number.
	 */
	private static Set<String> invitedBy(String user) throws Exception {
		Set<String> to = new HashSet<String>();
		JSONArray outbox = Servers.outbox();
		for (int i = 0; i < outbox.length(); i++) {
			JSONObject sms = outbox.getJSONObject(i);
			if ("invite".equals(sms.getString("kind")) && user.equals(sms.getString("user_name"))) {
				to.add(sms.getString("to"));
			}
		}
		return to;
	}

	@Test
	public void theAppsPageShowsItsRowsAndTheFirstOpensItsWebPage() throws Exception {
		// This test needs no log-in. It only boots the app.
		AppHost.boot();
		ShowAppsActivity apps = open(ShowAppsActivity.class, new Intent());
		assertTrue(AppHost.texts(apps).containsAll(Arrays.asList(apps.getString(R.string.taonan_name),
				apps.getString(R.string.taonan_introduce), apps.getString(R.string.developing_new_application))));
		assertEquals(View.VISIBLE, apps.findViewById(R.id.bottom_bar_new_application).getVisibility());
		// A volume key must not close the page, unlike a back press.
		apps.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(apps.isFinishing());
		ListView list = apps.getListView();
		// Clicking the first row opens the URL from taonan_3g_url with ACTION_VIEW, instead of
		// another screen of the app.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent web = shadowOf(apps).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse(apps.getString(R.string.taonan_3g_url)), web.getData());
	}
}
