/*
 * Drives the chat screens under Robolectric against real XMPP peers. Each test logs a fresh user
 * in through Peer and adds a friend, either one with the app or one reached by SMS. It then opens
 * ChatActivity from an intent and acts as the user by typing and clicking. The static helpers read
 * results from the bubble adapter, status-icon drawables, toasts, dialogs, the shadow SMS manager
 * and the local history store. CallTest also uses afterASecond from here. The send button refuses
 * a send that follows the previous one too closely, so tests that send twice in a row wait with
 * afterASecond between the sends.
 */
package com.lanbetra.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.R;
import com.lanbetra.android.chat.activity.ChatActivity;
import com.lanbetra.android.chat.activity.ComposeActivity;
import com.lanbetra.android.chat.activity.ConversationListActivity;
import com.lanbetra.android.chat.activity.WarnSendMessageBySmsDialog;
import com.lanbetra.android.chat.model.ConversationData;
import com.lanbetra.android.chat.model.Message;
import com.lanbetra.android.chat.presenter.SendSmsMessageManagerImpl;
import com.lanbetra.android.chat.util.SmileyParser;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The chat screen: texts over XMPP, SMS to friends without the app, smileys, the message menu. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Opens the chat as the contact list would, with empty phone and email extras, and lets the
	 * screen's start-up work finish before returning it.
	 */
	static ChatActivity openChat(String username, String nick) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
		intent.putExtra("username", username);
		intent.putExtra("nickname", nick);
		intent.putExtra("phone", "");
		intent.putExtra("email", "");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		AppHost.idle();
		return chat;
	}

	/** The user taps the input field and types. */
	static EditText type(Activity chat, String text) {
		EditText input = (EditText) chat.findViewById(R.id.txt_new_message);
		input.requestFocus();
		shadowOf(chat).setCurrentFocus(input); // what the window reports once the field has focus
		input.setText(text);
		return input;
	}

	static void send(Activity chat, String text) {
		type(chat, text);
		chat.findViewById(R.id.button_send_message).performClick();
	}

	/** Lets a second pass, as the send button asks, while the app runs on. */
	static void afterASecond() {
		// 1100 ms leaves a margin over the send button's one-second gap. The wait runs by wall
		// clock while AppHost keeps the app running, with a 5-second limit.
		long end = System.currentTimeMillis() + 1100;
		AppHost.waitFor("a second", () -> System.currentTimeMillis() >= end, 5000);
	}

	static ListView bubbles(Activity chat) {
		return (ListView) chat.findViewById(android.R.id.list);
	}

	static void waitForBubbles(Activity chat, int count) {
		// The adapter is null until the screen sets it, so both are checked; the count must match
		// exactly, not at least.
		AppHost.waitFor(count + " bubbles", () -> bubbles(chat).getAdapter() != null
				&& bubbles(chat).getAdapter().getCount() == count, 20000);
	}

	static View bubble(Activity chat, int position) {
		ListView list = bubbles(chat);
		// Asks the adapter for a fresh row with no recycled view, so the row reflects the
		// adapter's data even before the list has laid out.
		return list.getAdapter().getView(position, null, list);
	}

	static int statusIcon(Activity chat, int position) {
		ImageView icon = (ImageView) bubble(chat, position).findViewById(R.id.message_status);
		// Gives the resource id the shadow recorded for the icon's drawable, for comparison with
		// R.drawable ids.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	/** The smileys shown as images in a text: the drawables of its image spans. */
	static int[] smileys(CharSequence text) {
		// The text must be Spanned, such as an EditText's or TextView's content; a plain String
		// fails the cast.
		ImageSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ImageSpan.class);
		int[] ids = new int[spans.length];
		for (int i = 0; i < spans.length; i++) {
			ids[i] = shadowOf(spans[i].getDrawable()).getCreatedFromResId();
		}
		return ids;
	}

	/** Lays the list's rows out on a phone-sized screen, as the next frame would. */
	static void layOut(ListView list) {
		AppHost.idle();
		// Without measuring and laying out, the ListView creates no child views, and getChildAt in
		// longPressAndPick would return null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/** Long-presses a row of the list and picks the context menu item with that title. */
	static void longPressAndPick(ListView list, int position, String title) {
		layOut(list);
		// Child views are indexed from the first visible row, so the adapter position is shifted
		// by getFirstVisiblePosition.
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		pick(title);
	}

	/** Picks the item with that title from the context menu on screen. */
	static void pick(String title) {
		// The context menu is taken as the latest alert dialog, and items are matched by the exact
		// text of toString.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(items.getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				AppHost.idle();
				return;
			}
		}
		// Fails the test rather than returning when no item has that title.
		throw new AssertionError("no menu item " + title);
	}

	static List<Message> history(String me, String friend) {
		// Up to 100 messages between the two users from the local store. These tests read index 0
		// as the oldest.
		return Peer.factory().getLocalDataAccess().getHistoryList(me, friend, 100);
	}

	static Intent nextStarted(Activity activity, Class<?> target) {
		// Consumes the next started activity from the shadow's queue and fails unless it is of the
		// target class.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(target.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void aTextGoesToTheFriendOverXmppAndIsMarkedDeliveredByItsReceipt() throws Exception {
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		try (Peer friend = new Peer("张三")) {
			Peer.addFriend(friend.user, "张三", true);
			ChatActivity chat = openChat(friend.user, "张三");
			View sendButton = chat.findViewById(R.id.button_send_message);

			// An empty send must be ignored without starting the send gap; otherwise the next
			// click would be refused and the friend would get nothing.
			type(chat, "");
			sendButton.performClick();
			type(chat, "你好");
			sendButton.performClick();
			// This click falls within the gap and is refused with the toast. The final count shows
			// only one copy reached the friend.
			sendButton.performClick();
			assertEquals("发送太频繁了，请稍后再发", ShadowToast.getTextOfLatestToast());

			Message got = friend.await("the text", m -> "你好".equals(m.getMessage()));
			assertEquals(me, got.getSender());
			assertEquals(Message.Type.NORMAL, got.getType());
			waitForBubbles(chat, 1);
			// Before any receipt, the bubble shows the sent icon and the stored message has status
			// S.
			assertEquals(R.drawable.convo_receipt_sent, statusIcon(chat, 0));
			assertEquals(Message.Status.S, history(me, friend.user).get(0).getStatus());
			assertEquals("", ((EditText) chat.findViewById(R.id.txt_new_message)).getText().toString());

			friend.receipt(got);
			AppHost.waitFor("delivered", () -> statusIcon(chat, 0) == R.drawable.convo_receipt_delivered, 20000);
			assertEquals(1, history(me, friend.user).size());
			assertEquals(Message.Status.D, history(me, friend.user).get(0).getStatus());
			// The predicate accepts everything, so the friend received exactly one message in all.
			assertEquals(1, friend.received(m -> true).size());
		}
	}

	@Test
	public void aReceiptMarksOnlyItsOwnMessageFromItsOwnFriend() throws Exception {
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		try (Peer friend = new Peer("张三"); Peer stranger = new Peer("路人")) {
			// not in the contacts: the chat takes the friend for a member and goes over XMPP
			ChatActivity chat = openChat(friend.user, "张三");
			send(chat, "一");
			afterASecond();
			send(chat, "二");
			Message first = friend.await("the first", m -> "一".equals(m.getMessage()));
			Message second = friend.await("the second", m -> "二".equals(m.getMessage()));
			waitForBubbles(chat, 2);

			// This receipt carries the first message's create time but comes from a user other
			// than the friend, so it must leave the first message at S while the friend's real
			// receipt marks the second one D.
			Message forged = new Message();
			forged.setSender(stranger.user);
			forged.setReceiver(me);
			forged.setType(Message.Type.RECEIPT);
			forged.setStatus(Message.Status.D);
			forged.setCreateTime(first.getCreateTime());
			stranger.send(forged);
			friend.receipt(second);

			AppHost.waitFor("the second delivered",
					() -> statusIcon(chat, 1) == R.drawable.convo_receipt_delivered, 20000);
			assertEquals(R.drawable.convo_receipt_sent, statusIcon(chat, 0));
			List<Message> stored = history(me, friend.user);
			assertEquals(Message.Status.S, stored.get(0).getStatus());
			assertEquals(Message.Status.D, stored.get(1).getStatus());
		}
	}

	@Test
	public void aTextArrivingInTheOpenChatShowsIsStoredAndAnsweredWithAReceipt() throws Exception {
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		try (Peer friend = new Peer("张三")) {
			Peer.addFriend(friend.user, "张三", true);
			ChatActivity chat = openChat(friend.user, "张三");
			// say returns the message as sent, whose create time the app's receipt must echo.
			Message sent = friend.say(me, "在吗");

			waitForBubbles(chat, 1);
			TextView in = (TextView) bubble(chat, 0).findViewById(R.id.in_message);
			assertEquals("在吗", in.getText().toString());
			assertEquals(View.VISIBLE, bubble(chat, 0).findViewById(R.id.in_message_part).getVisibility());
			Message receipt = friend.await("the receipt", m -> m.getType() == Message.Type.RECEIPT);
			// The receipt is matched to its message by create time, as the forged receipt above
			// also relies on.
			assertEquals(sent.getCreateTime(), receipt.getCreateTime());
			assertEquals(me, receipt.getSender());
			// With the chat open, the stored message goes on to read status R.
			AppHost.waitFor("read", () -> history(me, friend.user).size() == 1
					&& history(me, friend.user).get(0).getStatus() == Message.Status.R, 20000);
		}
	}

	@Test
	public void aTextArrivingWithTheChatClosedUpdatesItsRowAndNotifiesAChatToOpen() throws Exception {
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		try (Peer friend = new Peer("张三")) {
			Peer.addFriend(friend.user, "张三", true);
			ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
			AppHost.idle();
			// The message arrives while only the conversation list is open.
			friend.say(me, "回个电话");

			ListView rows = (ListView) list.findViewById(android.R.id.list);
			AppHost.waitFor("the row", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1, 20000);
			View row = rows.getAdapter().getView(0, null, rows);
			assertEquals("张三", ((TextView) row.findViewById(R.id.conversation_name)).getText().toString());
			assertEquals("[已收到]回个电话",
					((TextView) row.findViewById(R.id.conversation_last_msg)).getText().toString());
			// With the chat closed the message stays at D, not the R an open chat gives.
			assertEquals(Message.Status.D, history(me, friend.user).get(0).getStatus());

			NotificationManager nm = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification is posted under the id R.layout.activity_chat, and its content
			// intent opens ChatActivity for the sender.
			AppHost.waitFor("the notification", () -> shadowOf(nm).getNotification(R.layout.activity_chat) != null, 20000);
			Notification n = shadowOf(nm).getNotification(R.layout.activity_chat);
			Intent open = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(friend.user, open.getStringExtra("username"));
			friend.await("the receipt", m -> m.getType() == Message.Type.RECEIPT);
		}
	}

	@Test
	public void aMalformedBodyAndADuplicateDeliveryAreDroppedAndTheConnectionStays() throws Exception {
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		try (Peer friend = new Peer("张三")) {
			// A body that is not a message at all comes first and must be dropped without breaking
			// the connection.
			friend.sendBody(me, "这不是JSON");
			Message once = friend.say(me, "第一条");
			// Sending the same message object again is the duplicate delivery.
			friend.send(once);
			Message last = friend.say(me, "第二条");

			// The last message's receipt is awaited before counting, so the duplicate has had its
			// chance to be answered.
			friend.await("the last receipt",
					m -> m.getType() == Message.Type.RECEIPT && m.getCreateTime() == last.getCreateTime());
			// The duplicate gets no second receipt and is not stored twice: the history holds two
			// messages, oldest first.
			assertEquals(1, friend.received(m -> m.getType() == Message.Type.RECEIPT
					&& m.getCreateTime() == once.getCreateTime()).size());
			List<Message> stored = history(me, friend.user);
			assertEquals(2, stored.size());
			assertEquals("第一条", stored.get(0).getMessage());
			assertEquals("第二条", stored.get(1).getMessage());
			assertTrue(Peer.factory().getRemoteAccess().checkAccountIsLogined());
		}
	}

	/**
	 * The chat starts WarnSendMessageBySmsDialog as an activity, so the dialog is built here from
	 * that intent.
	 */
	private static WarnSendMessageBySmsDialog warning(ChatActivity chat) {
		Intent intent = nextStarted(chat, WarnSendMessageBySmsDialog.class);
		WarnSendMessageBySmsDialog dialog = Robolectric.buildActivity(WarnSendMessageBySmsDialog.class, intent)
				.setup().get();
		AppHost.idle();
		return dialog;
	}

	/** Ends the warning with that button and hands its result back to the chat. */
	private static void answer(ChatActivity chat, WarnSendMessageBySmsDialog dialog, int button) {
		dialog.findViewById(button).performClick();
		assertTrue(dialog.isFinishing());
		// Robolectric does not pass a finished activity's result back by itself, so receiveResult
		// hands the dialog's code and intent to the chat as onActivityResult would receive them.
		shadowOf(chat).receiveResult(new Intent(chat, WarnSendMessageBySmsDialog.class),
				shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	private static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	private static String lastSms(String to) {
		// Waits for a multipart send and clears it so the next call waits for a new one. The
		// address is checked, and the parts are joined back into one text.
		AppHost.waitFor("the SMS", () -> sms().getLastSentMultipartTextMessageParams() != null, 20000);
		ShadowSmsManager.TextMultipartParams params = sms().getLastSentMultipartTextMessageParams();
		sms().clearLastSentMultipartTextMessageParams();
		assertEquals(to, params.getDestinationAddress());
		return String.join("", params.getParts());
	}

	@Test
	public void aFriendWithoutTheAppGetsAnSmsAfterTheWarningWhichTheBoxSilencesForADay() throws Exception {
		String me = Servers.newPhone();
		String phone = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		// Added with false, unlike the XMPP friends elsewhere, so the chat sends to this number by
		// SMS.
		Peer.addFriend(phone, "李四", false);
		ChatActivity chat = openChat(phone, "李四");
		// For an SMS friend the label under the name shows the phone number.
		assertEquals(phone, ((TextView) chat.findViewById(R.id.label_chat_message_date)).getText().toString());
		String suffix = chat.getString(R.string.sms_suffix);

		send(chat, "晚上吃饭");
		WarnSendMessageBySmsDialog dialog = warning(chat);
		assertTrue(AppHost.texts(dialog).contains(
				"李四 还没有使用即时聊天，消息将以短信发送，可能产生短信费用。"));
		answer(chat, dialog, R.id.warn_send_message_by_sms_dialog_agree);
		// This first SMS goes out with the sms_suffix appended, while the later ones below carry
		// the bare text.
		assertEquals("晚上吃饭" + suffix, lastSms(phone));
		waitForBubbles(chat, 1);
		assertEquals(R.drawable.convo_receipt_sms, statusIcon(chat, 0));
		Message stored = history(me, phone).get(0);
		assertEquals(Message.Type.SMS, stored.getType());
		assertEquals("晚上吃饭", stored.getMessage());

		afterASecond();
		send(chat, "七点");
		dialog = warning(chat);
		((CheckBox) dialog.findViewById(R.id.warn_send_message_by_sms_dialog_alert_again)).setChecked(true);
		answer(chat, dialog, R.id.warn_send_message_by_sms_dialog_agree);
		assertEquals("七点", lastSms(phone));

		afterASecond();
		send(chat, "老地方");
		assertEquals("老地方", lastSms(phone));
		// The silenced number gets its SMS with no warning started.
		assertNull(shadowOf(chat).getNextStartedActivity());
		waitForBubbles(chat, 3);

		// a day later the warning comes back
		Field field = SendSmsMessageManagerImpl.class.getDeclaredField("alertRecord");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, Long> record = (Map<String, Long>) field.get(null);
		record.put(phone, record.get(phone) - 24 * 60 * 60 * 1000 - 1000);
		afterASecond();
		send(chat, "明天呢");
		warning(chat);
	}

	@Test
	public void cancellingTheWarningSendsNothing() throws Exception {
		String me = Servers.newPhone();
		String phone = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		Peer.addFriend(phone, "李四", false);
		ChatActivity chat = openChat(phone, "李四");

		send(chat, "在吗");
		// Cancelling sends no SMS and stores nothing, and the typed text stays in the input.
		answer(chat, warning(chat), R.id.warn_send_message_by_sms_dialog_cancel);
		AppHost.idle();
		assertNull(sms().getLastSentMultipartTextMessageParams());
		assertEquals(0, history(me, phone).size());
		assertEquals(0, bubbles(chat).getAdapter().getCount());
		assertEquals("在吗", ((EditText) chat.findViewById(R.id.txt_new_message)).getText().toString());
	}

	@Test
	public void aSmileyPickedGoesInAtTheCursorAndShowsAsAnImage() throws Exception {
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		try (Peer friend = new Peer("张三")) {
			Peer.addFriend(friend.user, "张三", true);
			ChatActivity chat = openChat(friend.user, "张三");
			EditText input = type(chat, "好的");
			// Puts the cursor after the first character, so the smiley goes between the two.
			input.setSelection(1);

			chat.findViewById(R.id.chat_add_face).performClick();
			Dialog faces = ShadowDialog.getLatestDialog();
			assertTrue(faces.isShowing());
			GridView grid = (GridView) faces.findViewById(R.id.smiley_gridview);
			Map<String, Integer> map = SmileyParser.getInstance(chat).getSmileyMap();
			// The smiley grid offers 20 items, and picking one closes the dialog.
			assertEquals(20, grid.getAdapter().getCount());
			String face = (String) grid.getAdapter().getItem(3);
			shadowOf(grid).performItemClick(3);

			assertFalse(faces.isShowing());
			assertEquals("好" + face + "的", input.getText().toString());
			// The inserted smiley shows as an ImageSpan whose drawable is the one the smiley map
			// gives for that text.
			assertEquals(map.get(face).intValue(), smileys(input.getText())[0]);
			chat.findViewById(R.id.button_send_message).performClick();

			friend.await("the text", m -> ("好" + face + "的").equals(m.getMessage()));
			waitForBubbles(chat, 1);
			TextView out = (TextView) bubble(chat, 0).findViewById(R.id.out_message);
			assertEquals(map.get(face).intValue(), smileys(out.getText())[0]);

			ConversationListActivity list = Robolectric.buildActivity(ConversationListActivity.class).setup().get();
			ListView rows = (ListView) list.findViewById(android.R.id.list);
			View row = rows.getAdapter().getView(0, null, rows);
			CharSequence last = ((TextView) row.findViewById(R.id.conversation_last_msg)).getText();
			// The conversation row shows the message with its sent prefix and still draws the
			// smiley as an image.
			assertEquals("[已发送]好" + face + "的", last.toString());
			assertEquals(map.get(face).intValue(), smileys(last)[0]);
		}
	}

	@Test
	public void theMessageMenuCopiesForwardsAndDeletes() throws Exception {
		String me = Servers.newPhone();
		Peer.startLoggedIn(me, "我");
		try (Peer friend = new Peer("张三")) {
			Peer.addFriend(friend.user, "张三", true);
			ChatActivity chat = openChat(friend.user, "张三");
			friend.say(me, "第一条");
			waitForBubbles(chat, 1);
			send(chat, "第二条");
			waitForBubbles(chat, 2);
			ListView list = bubbles(chat);

			// Row 1 is the user's own message, sent after the friend's one at row 0.
			longPressAndPick(list, 1, "复制");
			ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
			assertEquals("第二条", clipboard.getText().toString());

			// Forwarding opens ComposeActivity with the message already in its input.
			longPressAndPick(list, 0, "转发");
			Intent forward = nextStarted(chat, ComposeActivity.class);
			ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class, forward).setup().get();
			assertEquals("第一条",
					((EditText) compose.findViewById(R.id.compose_input_message)).getText().toString());

			// Deleting removes the bubble and the stored message, and the conversation row falls
			// back to the remaining message.
			longPressAndPick(list, 1, "删除");
			assertEquals(1, list.getAdapter().getCount());
			assertEquals(1, history(me, friend.user).size());
			List<ConversationData> rows = Peer.factory().getLocalDataAccess().getRecentContactData(me, 0, 10);
			assertEquals("第一条", rows.get(0).getMessage());

			// Deleting the last message also removes the conversation's row.
			longPressAndPick(list, 0, "删除");
			assertEquals(0, list.getAdapter().getCount());
			assertEquals(0, history(me, friend.user).size());
			assertEquals(0, Peer.factory().getLocalDataAccess().getRecentContactData(me, 0, 10).size());
		}
	}
}
