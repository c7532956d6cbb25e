/*
 * Robolectric tests, with HostSearchManager as a shadow, for the conversation list and the compose
 * screen. Peer.startLoggedIn sets up the user and Peer.addFriend adds contacts. earlier writes a
 * message and its recent-contact row straight into local storage, while live Peer objects send,
 * receive and acknowledge texts so the screens must react to traffic. Row helpers build each row
 * from the list adapter and join name, relative date and last message with "|". The compose tests
 * check the recipients field, the picker's result, which recipients get XMPP and which get SMS,
 * and what history keeps.
 */
package com.lanbetra.android.chat;

import static com.lanbetra.android.chat.ChatTest.history;
import static com.lanbetra.android.chat.ChatTest.nextStarted;
import static com.lanbetra.android.chat.ChatTest.smileys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.lanbetra.R;
import com.lanbetra.android.chat.activity.ChatActivity;
import com.lanbetra.android.chat.activity.ComposeActivity;
import com.lanbetra.android.chat.activity.ContactsDialogActivity;
import com.lanbetra.android.chat.activity.ContactsListActivity;
import com.lanbetra.android.chat.activity.ConversationListActivity;
import com.lanbetra.android.chat.activity.InviteFriendActivity;
import com.lanbetra.android.chat.activity.SettingActivity;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.ConversationData;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.sqllinte1.dao.ContactGroupDao;
import com.lanbetra.android.chat.sqllite.SQL;
import com.lanbetra.android.chat.sqllite.LocalDataAccess;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The conversation list, and composing one text to several people. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSearchManager.class)
public class ConversationsTest {

	/** The contacts search dialog (searchable_contacts) is on screen; it is dismissed again. */
	private static void assertSearchDialogShows() {
		// Only the latest dialog is checked, by its simple class name. Dismissing it means a later
		// call passes only if a search dialog is shown again.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		assertEquals("SearchDialog", dialog.getClass().getSimpleName());
		dialog.dismiss();
	}

	/**
	 * As a long, products such as 4 * 24 * HOUR, which is 345600000 ms, stay in long arithmetic.
	 */
	private static final long HOUR = 60 * 60 * 1000L;

	/** A message of an earlier day, stored as the app stores one it sent or received. */
	private static void earlier(String me, String from, String to, String nick, String text, long time) {
		// The message is stored with status D and with equal create and receive times.
		LocalDataAccess db = Peer.factory().getLocalDataAccess();
		Message m = new Message();
		m.setSender(from);
		m.setReceiver(to);
		m.setMessage(text);
		m.setCreateTime(time);
		m.setReceiveTime(time);
		m.setStatus(Message.Status.D);
		db.storeHistory(m);
		Contact other = new Contact();
		// The recent-contact entry is keyed on whichever of from and to is not me, so a message
		// sent by me is listed under its receiver.
		other.setUsername(me.equals(from) ? to : from);
		other.setNickName(nick);
		db.updateRecentContact(me, other, m);
	}

	private static ListView rows(Activity list) {
		return (ListView) list.findViewById(android.R.id.list);
	}

	/** Name, date and last message of a row. */
	private static String row(Activity list, int position) {
		// getView with no recycled view builds a fresh row each call, so it reflects the adapter's
		// current data even without layout.
		View row = rows(list).getAdapter().getView(position, null, rows(list));
		return text(row, R.id.conversation_name) + "|" + text(row, R.id.conversation_date) + "|"
				+ text(row, R.id.conversation_last_msg);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int portrait(Activity list, int position) {
		View row = rows(list).getAdapter().getView(position, null, rows(list));
		// getCreatedFromResId gives the drawable's resource id, so portraits are compared against
		// R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(R.id.conversation_contact_img)).getDrawable())
				.getCreatedFromResId();
	}

	private static ConversationListActivity openList() {
		ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
		AppHost.idle();
		return list;
	}

	/**
	 * There are three friends but only two stored messages, so the list starts with two rows.
	 */
	@Test
	public void theListShowsNewestFirstAndASentOrReceivedTextMovesItsRowToTheTop() throws Exception {
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		try (Peer zhang = new Peer("张三"); Peer li = new Peer("李四")) {
			Peer.addFriend(zhang.user, "张三", true);
			Peer.addFriend(li.user, "李四", true);
			String wang = Servers.newPhone();
			Peer.addFriend(wang, "王五", false);
			long now = System.currentTimeMillis();
			earlier(me, zhang.user, me, "张三", "明天见[微笑]", now - 4 * 24 * HOUR);
			earlier(me, me, wang, "王五", "晚安", now - 3 * HOUR);

			ConversationListActivity list = openList();
			assertEquals(2, rows(list).getAdapter().getCount());
			// The sent message of 3 hours ago sorts above the received one of 4 days ago. The sent
			// row and the received row each carry their own prefix.
			assertEquals("王五|3小时前|[已发送]晚安", row(list, 0));
			assertEquals("张三|4天前|[已收到]明天见[微笑]", row(list, 1));
			View zhangRow = rows(list).getAdapter().getView(1, null, rows(list));
			// The emoticon code in the last message must render as exactly one smiley.
			assertEquals(1, smileys(((TextView) zhangRow.findViewById(R.id.conversation_last_msg)).getText()).length);
			assertEquals(R.drawable.portrait_new_trans, portrait(list, 1));
			assertEquals(R.drawable.portrait_trans, portrait(list, 0));

			// A live message from a friend with no row yet adds a third row at the top.
			li.say(me, "在吗");
			AppHost.waitFor("李四 on top", () -> rows(list).getAdapter().getCount() == 3
					&& row(list, 0).equals("李四|刚刚|[已收到]在吗"), 20000);

			// Clicking the old received row at position 2 opens ChatActivity for that friend. Its
			// stored status turns to R and its portrait changes.
			shadowOf(rows(list)).performItemClick(2);
			Intent open = nextStarted(list, ChatActivity.class);
			assertEquals(zhang.user, open.getStringExtra("username"));
			assertEquals(R.drawable.portrait_trans, portrait(list, 2));
			assertEquals(Message.Status.R, Peer.factory().getLocalDataAccess()
					.getRecentContactData(me, 0, 10).get(2).getStatus());

			ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
			AppHost.idle();
			// Sending from the chat moves that row to the top without adding a row.
			ChatTest.send(chat, "好的");
			AppHost.waitFor("张三 on top", () -> row(list, 0).equals("张三|刚刚|[已发送]好的"), 20000);
			assertEquals(3, rows(list).getAdapter().getCount());
			// After the peer's receipt, the same row switches to the prefix the received rows use,
			// so the prefix follows status rather than direction.
			zhang.receipt(zhang.await("好的", m -> "好的".equals(m.getMessage())));
			AppHost.waitFor("the receipt on 张三's row", () -> row(list, 0).equals("张三|刚刚|[已收到]好的"), 20000);
		}
	}

	@Test
	public void deleteChatRemovesTheConversationAndTheButtonsMenuAndBottomBarOpenTheirScreens()
			throws Exception {
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		String wang = Servers.newPhone();
		Peer.addFriend(wang, "王五", false);
		earlier(me, me, wang, "王五", "晚安", System.currentTimeMillis() - HOUR);
		ConversationListActivity list = openList();
		// the first time the list opens for a user it offers to invite the phone book, empty here
		AppHost.waitFor("the invite check", () -> "没有可邀请的联系人".equals(ShadowToast.getTextOfLatestToast()), 20000);

		// Deleting the conversation clears the row, the recent-contact data and the stored
		// history.
		ChatTest.longPressAndPick(rows(list), 0, "删除会话");
		assertEquals(0, rows(list).getAdapter().getCount());
		assertEquals(0, Peer.factory().getLocalDataAccess().getRecentContactData(me, 0, 10).size());
		assertEquals(0, history(me, wang).size());

		list.findViewById(R.id.button_compose).performClick();
		nextStarted(list, ComposeActivity.class);
		list.findViewById(R.id.button_invite).performClick();
		// The invite screen starts only after some work, so the wait peeks, which leaves the
		// intent for nextStarted to consume.
		AppHost.waitFor("the invite screen", () -> shadowOf(list).peekNextStartedActivity() != null, 20000);
		Intent invite = nextStarted(list, InviteFriendActivity.class);
		// Its result extra must hold a list with one entry.
		assertEquals(1, ((List<?>) invite.getSerializableExtra("result")).size());
		list.findViewById(R.id.button_search).performClick();
		assertSearchDialogShows();
		shadowOf(list).clickMenuItem(R.id.search_menu);
		assertSearchDialogShows();

		shadowOf(list).clickMenuItem(R.id.compose_menu);
		nextStarted(list, ComposeActivity.class);
		shadowOf(list).clickMenuItem(R.id.contacts_menu);
		nextStarted(list, ContactsListActivity.class);
		shadowOf(list).clickMenuItem(R.id.settings_menu);
		nextStarted(list, SettingActivity.class);

		list.findViewById(R.id.bottom_bar_recent_contact).performClick();
		// The recent-contact tab starts nothing.
		assertNull(shadowOf(list).getNextStartedActivity());
		list.findViewById(R.id.bottom_bar_mycontacts).performClick();
		nextStarted(list, ContactsListActivity.class);
		list.findViewById(R.id.bottom_bar_setting).performClick();
		nextStarted(list, SettingActivity.class);
	}

	@Test
	public void contactsOfAnotherUserOfThePhoneShowNeitherInTheListNorInThePicker() throws Exception {
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		String wang = Servers.newPhone();
		Peer.addFriend(wang, "王五", false);
		String other = Servers.newPhone();
		// Another user's contacts are saved, one with the same number as the own friend, so rows
		// must be filtered by user id and not by number.
		for (String name : new String[] { wang, Servers.newPhone() }) {
			Contact theirs = new Contact();
			theirs.setUserId(other);
			theirs.setUsername(name);
			theirs.setNickName("老王");
			theirs.setPhone(name);
			ContactGroupDao.GetDao(Peer.factory().getRootContext()).save(theirs);
		}
		earlier(me, me, wang, "王五", "晚安", System.currentTimeMillis() - HOUR);
		assertEquals(1, rows(openList()).getAdapter().getCount());
		ContactsDialogActivity picker = Robolectric.buildActivity(ContactsDialogActivity.class).setup().get();
		AppHost.idle();
		// The picker lists one row for all groups, and still one after selecting spinner position
		// 1.
		assertEquals(1, rows(picker).getAdapter().getCount());
		((Spinner) picker.findViewById(R.id.select_group_hidden)).setSelection(1);
		AppHost.idle();
		assertEquals(1, rows(picker).getAdapter().getCount());
	}

	@Test
	public void conversationsOfAVersionTwoDatabaseListAfterTheUpgrade() throws Exception {
		// The database is created at version 2 with the older contact and conversation tables
		// before the app starts, so opening it must upgrade them.
		SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("suledb", 0, null);
		old.execSQL(SQL.TABLE_MESSAGE_CREATE);
		old.execSQL(SQL.TABLE_SESSION_CREATE);
		old.execSQL("create table contact(user text not null, username text not null, password text,"
				+ " nickname text not null, email text, net integer, sign text, phone text not null)");
		old.execSQL("create table conversation(user text not null, username text not null,"
				+ " nickname text not null, message text, status text, time NUMERIC)");
		old.setVersion(2);
		old.close();
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		String wang = Servers.newPhone();
		Peer.addFriend(wang, "王五", false);
		earlier(me, me, wang, "王五", "晚安", System.currentTimeMillis() - HOUR);
		assertEquals("王五|1小时前|[已发送]晚安", row(openList(), 0));
	}

	private static ShadowSmsManager sms() {
		// The shadow records the last multipart send, and the tests read the destination and parts
		// from it.
		return shadowOf(SmsManager.getDefault());
	}

	private static ComposeActivity openCompose() {
		ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class).setup().get();
		AppHost.idle();
		return compose;
	}

	private static void to(ComposeActivity compose, String names) {
		((EditText) compose.findViewById(R.id.contacts_compose_to)).setText(names);
	}

	private static EditText message(ComposeActivity compose) {
		return (EditText) compose.findViewById(R.id.compose_input_message);
	}

	/**
	 * The greeting the switcher shows. Robolectric's ViewAnimator shadow keeps the shown child apart
	 * from the one TextSwitcher writes to, which stays the second, so the text is read there.
	 */
	private static String greeting(ComposeActivity compose) {
		TextSwitcher switcher = (TextSwitcher) compose.findViewById(R.id.benison_message_switcher);
		// Reading child 1 matches what TextSwitcher writes, per the note above.
		return ((TextView) switcher.getChildAt(1)).getText().toString();
	}

	@Test
	public void composeSendsOneTextToSeveralByXmppForMembersAndSmsForOthers() throws Exception {
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		try (Peer zhang = new Peer("张三")) {
			Peer.addFriend(zhang.user, "张三", true);
			String li = Servers.newPhone();
			Peer.addFriend(li, "李四", false);
			Peer.addFriend(Servers.newPhone(), "王五", false);
			ComposeActivity compose = openCompose();
			View send = compose.findViewById(R.id.button_send_message);

			String[] greetings = compose.getResources().getStringArray(R.array.benison_message);
			assertEquals(greetings[0], greeting(compose));
			// next moves forward by one. previous twice from index 1 wraps to the last greeting.
			compose.findViewById(R.id.next).performClick();
			assertEquals(greetings[1], greeting(compose));
			compose.findViewById(R.id.previous).performClick();
			compose.findViewById(R.id.previous).performClick();
			assertEquals(greetings[greetings.length - 1], greeting(compose));
			// Clicking the switcher copies the shown greeting into the message field.
			compose.findViewById(R.id.benison_message_switcher).performClick();
			assertEquals(greetings[greetings.length - 1], message(compose).getText().toString());

			// The checks run in order: empty recipients first, then an empty message once a
			// recipient is set.
			send.performClick();
			assertEquals("请输入收件人", ShadowToast.getTextOfLatestToast());
			to(compose, zhang.user + ";");
			message(compose).setText("");
			send.performClick();
			assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());

			compose.findViewById(R.id.choose_contacts_menu).performClick();
			Intent choose = nextStarted(compose, ContactsDialogActivity.class);
			ContactsDialogActivity picker = Robolectric.buildActivity(ContactsDialogActivity.class, choose)
					.setup().get();
			AppHost.idle();
			Spinner groups = (Spinner) picker.findViewById(R.id.select_group_hidden);
			// The spinner has an extra first entry for all groups, followed by one entry per
			// group_name item.
			assertEquals("全部分组", groups.getSelectedItem().toString());
			assertEquals(picker.getResources().getStringArray(R.array.group_name).length + 1,
					groups.getAdapter().getCount());
			assertEquals(3, rows(picker).getAdapter().getCount());
			((EditText) picker.findViewById(R.id.input_string)).setText("李");
			assertEquals(1, rows(picker).getAdapter().getCount());
			groups.setSelection(2);
			AppHost.idle();
			assertEquals("家人", groups.getSelectedItem().toString());
			assertEquals(0, rows(picker).getAdapter().getCount());
			groups.setSelection(1);
			AppHost.idle();
			assertEquals(1, rows(picker).getAdapter().getCount());
			ChatTest.layOut(rows(picker));
			((CheckBox) picker.findViewById(R.id.contacts_select_all)).setChecked(true);
			picker.findViewById(R.id.done_button).performClick();
			assertTrue(picker.isFinishing());
			// The picker's result is fed back to compose by hand, as the system would on return.
			shadowOf(compose).receiveResult(choose, shadowOf(picker).getResultCode(),
					shadowOf(picker).getResultIntent());
			String field = ((EditText) compose.findViewById(R.id.contacts_compose_to)).getText().toString();
			// The field keeps the number typed earlier and gains the one row checked by
			// select-all.
			assertTrue(field, field.contains(zhang.user + ";") && field.contains(li + ";"));

			message(compose).setText("周末聚餐");
			send.performClick();
			AppHost.waitFor("the sending", () -> compose.isFinishing(), 20000);
			assertEquals("消息已发送", ShadowToast.getTextOfLatestToast());
			nextStarted(compose, ConversationListActivity.class);

			// The member peer gets the text over XMPP from me.
			Message got = zhang.await("the text", m -> "周末聚餐".equals(m.getMessage()));
			assertEquals(me, got.getSender());
			AppHost.waitFor("the SMS", () -> sms().getLastSentMultipartTextMessageParams() != null, 20000);
			assertEquals(li, sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
			// The SMS recipient gets the text with sms_suffix appended, and the multipart parts
			// join back into it.
			assertEquals("周末聚餐" + compose.getString(R.string.sms_suffix),
					String.join("", sms().getLastSentMultipartTextMessageParams().getParts()));
			AppHost.waitFor("both stored", () -> history(me, li).size() == 1 && history(me, zhang.user).size() == 1,
					20000);
			// History keeps the SMS one as type SMS and the XMPP one with status S.
			assertEquals(Message.Type.SMS, history(me, li).get(0).getType());
			assertEquals(Message.Status.S, history(me, zhang.user).get(0).getStatus());
		}
	}

	@Test
	public void anUnknownMobileNumberGetsAnSmsAndAnUnknownNameIsRefused() throws Exception {
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		String stranger = Servers.newPhone();
		ComposeActivity compose = openCompose();
		// 小明 is neither a number nor a contact, while the stranger's number is.
		to(compose, "小明;" + stranger + ";");
		message(compose).setText("你好");
		compose.findViewById(R.id.button_send_message).performClick();

		AppHost.waitFor("the refusal", () -> ShadowToast.showedToast("请先把 小明 加为联系人再发送"),
				20000);
		AppHost.waitFor("the SMS", () -> sms().getLastSentMultipartTextMessageParams() != null, 20000);
		assertEquals(stranger, sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
		// The stranger is stored as a friend with net false, and only that conversation is listed.
		Contact stored = Peer.factory().getLocalDataAccess().findFriend(me, stranger);
		assertEquals(Boolean.FALSE, stored.isNet());
		assertEquals(0, history(me, "小明").size());
		List<ConversationData> rows = Peer.factory().getLocalDataAccess().getRecentContactData(me, 0, 10);
		assertEquals(1, rows.size());
		assertEquals(stranger, rows.get(0).getUsername());
	}

	@Test
	public void composeKeepsTheEditedTextSendsToTheFieldAsItIsAndReportsOnlyASuccess() throws Exception {
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		String li = Servers.newPhone();
		Peer.addFriend(li, "李四", false);
		// The intent's message extra prefills the field, and the test then edits it.
		ActivityController<ComposeActivity> controller = Robolectric.buildActivity(ComposeActivity.class,
				new Intent().putExtra("message", "转发的")).setup();
		ComposeActivity compose = controller.get();
		AppHost.idle();
		View send = compose.findViewById(R.id.button_send_message);
		message(compose).setText("改过的");
		compose.findViewById(R.id.choose_contacts_menu).performClick();
		Intent choose = nextStarted(compose, ContactsDialogActivity.class);
		// The result is delivered between pause and resume, like a return from the picker. The
		// edited text must survive, not the extra.
		controller.pause();
		// The result intent maps each chosen number to its name.
		shadowOf(compose).receiveResult(choose, Activity.RESULT_OK, new Intent().putExtra(li, "李四"));
		controller.resume();
		assertEquals("改过的", message(compose).getText().toString());

		to(compose, "");
		send.performClick();
		assertEquals("请输入收件人", ShadowToast.getTextOfLatestToast());
		// A field holding only an unknown name is refused, and the screen stays open.
		to(compose, "小明");
		send.performClick();
		AppHost.waitFor("the refusal", () -> ShadowToast.showedToast("请先把 小明 加为联系人再发送"),
				20000);
		assertFalse(compose.isFinishing());

		// A space after the separator is tolerated, and the unknown name does not stop sending to
		// the known number, after which the screen finishes.
		to(compose, "小明; " + li);
		send.performClick();
		AppHost.waitFor("the sending", () -> compose.isFinishing(), 20000);
		assertEquals(li, sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
	}
}
