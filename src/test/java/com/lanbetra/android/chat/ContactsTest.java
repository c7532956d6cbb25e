/*
 * Robolectric tests that drive the contacts list screen for a logged-in user. logIn registers a
 * fresh account and signs it in through the login form, friend writes contacts straight into local
 * storage, and openList builds the activity and lets queued work finish. Helpers long-press rows,
 * pick context-menu items by their label and read group labels from the expandable adapter. stored
 * reads what the group DAO holds for the session user, so each test checks both the screen and
 * storage. Every test calls logIn first, because friend and stored read the session's username.
 */
package com.lanbetra.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.lanbetra.R;
import com.lanbetra.android.chat.activity.ContactsListActivity;
import com.lanbetra.android.chat.activity.ConversationListActivity;
import com.lanbetra.android.chat.activity.LoginActivity;
import com.lanbetra.android.chat.activity.MainActivity;
import com.lanbetra.android.chat.activity.ProfileActivity;
import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.factory.AppFactoryImpl;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.sqllinte1.dao.ContactGroupDao;
import com.lanbetra.android.chat.sqllinte1.domain.ContactGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My contacts in groups: the list, the group rules, and deleting and moving a contact. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * Every helper reaches the session, local storage and remote access through this call rather
	 * than keeping a factory of its own.
	 */
	static AppFactory factory() {
		return AppFactoryImpl.initFactory(null);
	}

	/**
	 * A fresh user, registered and logged in through LoginActivity, as after a real log-in. With
	 * (name, number) pairs, these are in the phone book, which the app's first start reads and the
	 * log-in makes the user's friends and uploads; returns once the server holds exactly them.
	 */
	static String logIn(String... phoneBook) throws Exception {
		// Booted before any phone book entry is written or any activity is built.
		AppHost.boot();
		Context context = RuntimeEnvironment.getApplication();
		Set<String> numbers = new HashSet<String>();
		// Arguments come in (name, number) pairs, so i steps by 2 and phoneBook[i + 1] is the
		// number. An odd count throws ArrayIndexOutOfBoundsException. For ("A", "1", "B", "2"),
		// numbers ends as {"1", "2"}.
		for (int i = 0; i < phoneBook.length; i += 2) {
			AppHost.phoneBook(context, phoneBook[i], phoneBook[i + 1]);
			numbers.add(phoneBook[i + 1]);
		}
		// MainActivity is started only when there is a phone book to read. The wait polls the
		// read_status_finished flag in local_user_info, with 20000 as its limit.
		if (phoneBook.length > 0) {
			Robolectric.buildActivity(MainActivity.class).setup();
			AppHost.waitFor("the phone book read", () -> context.getSharedPreferences("local_user_info",
					Context.MODE_PRIVATE).getBoolean("read_status_finished", false), 20000);
		}
		// A new number is registered with password secret, and the login form is then filled with
		// the same pair.
		String me = Servers.newPhone();
		Servers.register(me, "secret", "我");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Idling first lets the activity's start-up work finish before the fields are set.
		AppHost.idle();
		((EditText) login.findViewById(R.id.username_or_email_field)).setText(me);
		((EditText) login.findViewById(R.id.password_field)).setText("secret");
		// Success is checked in two ways: the screen hands over to ConversationListActivity, and
		// then remote access reports the account as logged in.
		login.findViewById(R.id.next_button).performClick();
		AppHost.waitForStart(login, ConversationListActivity.class);
		AppHost.waitFor("the log-in", () -> factory().getRemoteAccess().checkAccountIsLogined(), 20000);
		if (phoneBook.length > 0) {
			// The server's address book keys must equal the uploaded numbers as a set, so an extra
			// or missing number keeps the wait going. A failing fetch counts as not yet.
			AppHost.waitFor("the phone book on the server", () -> {
				try {
					return Servers.addressBook(me).keySet().equals(numbers);
				} catch (Exception e) {
					return false;
				}
			}, 20000);
		}
		return me;
	}

	/** Stores a friend of the logged-in user in a group, as the phone book import does. */
	static Contact friend(String nickName, String phone, boolean net, int group) {
		// userId is the session user, which is what stored filters on. Username and phone are the
		// same number.
		Contact contact = new Contact();
		contact.setUserId(factory().getSession().getUsername());
		contact.setUsername(phone);
		contact.setNickName(nickName);
		contact.setPhone(phone);
		contact.setNet(net);
		contact.setGroup(group);
		factory().getLocalDataAccess().storeFriend(factory(), contact, false);
		return contact;
	}

	/** The next start of that activity, already made; the starts before it are dropped. */
	static Intent started(Activity from, Class<?> target) {
		// Started intents are consumed in order, and those for other targets are thrown away, so a
		// later call cannot see them.
		Intent next;
		while ((next = shadowOf(from).getNextStartedActivity()) != null) {
			// Intents with no component are skipped instead of being compared.
			if (next.getComponent() != null && target.getName().equals(next.getComponent().getClassName())) {
				return next;
			}
		}
		throw new AssertionError("no start of " + target.getSimpleName());
	}

	private static ContactsListActivity openList() {
		ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
		AppHost.idle();
		return list;
	}

	private static ExpandableListView listView(ContactsListActivity list) {
		return list.getExpandableListView();
	}

	/** Long-presses the row at that flat position and returns the context menu's dialog. */
	private static AlertDialog longPress(ContactsListActivity list, int flatPosition) {
		// ListView children are only the visible rows, so the flat position is shifted by the
		// first visible one. The assert fails if no context menu opened for that child.
		ExpandableListView view = listView(list);
		AppHost.idle();
		assertTrue(view.showContextMenuForChild(view.getChildAt(flatPosition - view.getFirstVisiblePosition())));
		AppHost.idle();
		// The menu is read as the latest alert dialog, so any alert opened in between would be
		// returned instead.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> items(AlertDialog dialog) {
		List<String> out = new ArrayList<String>();
		// Items are read through the adapter's toString, which is the text that choose matches
		// labels against.
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			out.add(dialog.getListView().getAdapter().getItem(i).toString());
		}
		return out;
	}

	private static void choose(AlertDialog dialog, String item) {
		// Matching is by exact label. A missing label fails with the whole item list in the
		// message.
		int index = items(dialog).indexOf(item);
		assertTrue(item + " in " + items(dialog), index >= 0);
		shadowOf(dialog).clickOnItem(index);
		AppHost.idle();
	}

	private static List<String> groupNames(ContactsListActivity list) {
		List<String> out = new ArrayList<String>();
		// Each label is the group object's toString.
		for (int i = 0; i < listView(list).getExpandableListAdapter().getGroupCount(); i++) {
			out.add(listView(list).getExpandableListAdapter().getGroup(i).toString());
		}
		return out;
	}

	private static List<Contact> stored(int group) {
		// The lookup is scoped to the session user and the group id. A null result becomes an
		// empty list, so callers can test isEmpty.
		List<Contact> contacts = ContactGroupDao.GetDao(RuntimeEnvironment.getApplication()).findContacts(factory().getSession().getUsername(), group);
		return contacts == null ? new ArrayList<Contact>() : contacts;
	}

	/**
	 * logIn with no arguments skips the phone book step entirely.
	 */
	@Test
	public void groupsComeFromTheArrayAndAGroupListsItsContacts() throws Exception {
		logIn();
		Contact zhang = friend("张三", Servers.newPhone(), true, 1);
		Contact li = friend("李四", Servers.newPhone(), false, 2);
		// This contact is saved under another user's id in group 1, and it must not show even
		// though group 1 is the expanded one.
		Contact theirs = new Contact();
		theirs.setUserId(Servers.newPhone());
		theirs.setUsername(Servers.newPhone());
		theirs.setNickName("老王");
		theirs.setPhone(theirs.getUsername());
		theirs.setGroup(1);
		ContactGroupDao.GetDao(RuntimeEnvironment.getApplication()).save(theirs);
		ContactsListActivity list = openList();

		// The first entry of group_name must be the my_contacts string. The adapter lists the
		// array in order, and the first group has id 1.
		String[] names = list.getResources().getStringArray(R.array.group_name);
		assertEquals(names[0], list.getString(R.string.my_contacts));
		assertEquals(Arrays.asList(names), groupNames(list));
		assertEquals(Integer.valueOf(1), ((ContactGroup) listView(list).getExpandableListAdapter().getGroup(0)).getId());
		// Only the first group is open at start, so the group 2 contact stays hidden until
		// expandGroup(1).
		assertTrue(AppHost.texts(list).containsAll(Arrays.asList("张三", zhang.getUsername())));
		assertFalse(AppHost.texts(list).contains("李四") || AppHost.texts(list).contains("老王"));

		listView(list).expandGroup(1);
		AppHost.idle();
		assertTrue(AppHost.texts(list).containsAll(Arrays.asList("李四", li.getUsername())));

		ExpandableListView view = listView(list);
		// Flat position 1 is the first child under the first group header, which is the only own
		// contact in group 1.
		view.performItemClick(view.getChildAt(1), 1, 0);
		Intent profile = started(list, ProfileActivity.class);
		assertEquals(zhang.getUsername(), profile.getStringExtra("username"));
		assertEquals("张三", profile.getStringExtra("nickname"));
		assertTrue(profile.getBooleanExtra("net", false));
	}

	/** Types a name into the group dialog (add or rename) and presses OK. */
	private static void enterGroupName(AlertDialog dialog, String name) {
		((EditText) dialog.findViewById(R.id.add_contact_group_dialog_name)).setText(name);
		// Pressing OK is what runs the name checks and the save.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	private static String latestAlertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * The contact in group 3 is expected in group 1 after the group at list position 2 is deleted.
	 */
	@Test
	public void aGroupIsAddedRenamedAndDeletedAndItsContactsMoveToTheFirst() throws Exception {
		logIn();
		Contact wang = friend("王五", Servers.newPhone(), true, 3);
		ContactsListActivity list = openList();
		int groups = groupNames(list).size();

		// Long-pressing the first group header (flat 0) offers add_new_group.
		choose(longPress(list, 0), list.getString(R.string.add_new_group));
		AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
		// The padded name must show trimmed, appended after the existing groups, with an id larger
		// than the earlier group count.
		enterGroupName(add, "  球友  ");
		assertEquals("球友", groupNames(list).get(groups));
		ContactGroup added = ContactGroupDao.GetDao(list).getContactGroupByGroupName("球友");
		assertTrue(added.getId() > groups);

		// The header's flat position is computed, because expanded groups shift flat positions.
		int flat = listView(list).getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groups));
		choose(longPress(list, flat), list.getString(R.string.rename));
		enterGroupName((AlertDialog) ShadowDialog.getLatestDialog(), "棋友");
		assertEquals("棋友", groupNames(list).get(groups));
		// Renaming keeps the group's id.
		assertEquals(added.getId(), ContactGroupDao.GetDao(list).getContactGroupByGroupName("棋友").getId());

		// The flat position is taken before expanding, which is fine because expanding a group
		// moves only the headers after it.
		flat = listView(list).getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2));
		listView(list).expandGroup(2);
		AppHost.idle();
		choose(longPress(list, flat), list.getString(R.string.delete_this_group));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.del_contact_group_dialog_content), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// The deleted group's name is read from the array at index 2.
		String deleted = list.getResources().getStringArray(R.array.group_name)[2];
		assertFalse(groupNames(list).contains(deleted));
		assertEquals(null, ContactGroupDao.GetDao(list).getContactGroupByGroupName(deleted));
		// The group's contacts move to group 1 and stay on screen.
		assertTrue(stored(1).contains(wang));
		assertTrue(AppHost.texts(list).contains("王五"));
	}

	/**
	 * The first group has no contacts here, so flat 1 later is the second group's header.
	 */
	@Test
	public void groupNamesThatAreEmptyTooLongOrTakenAreRefusedAndTheFirstGroupIsKept() throws Exception {
		logIn();
		ContactsListActivity list = openList();
		int groups = groupNames(list).size();

		AlertDialog menu = longPress(list, 0);
		// The first group's menu holds only add_new_group, so it can be neither renamed nor
		// deleted.
		assertEquals(Arrays.asList(list.getString(R.string.add_new_group)), items(menu));
		choose(menu, list.getString(R.string.add_new_group));
		AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog stays usable after each refusal. Blank input raises input_group_name, and a
		// 46-character name raises the length error.
		enterGroupName(add, "   ");
		assertEquals(list.getString(R.string.input_group_name), latestAlertMessage());
		enterGroupName(add, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六");
		assertEquals(list.getString(R.string.input_group_name_length_error), latestAlertMessage());
		// A name already in the list gets a toast and adds nothing. The 45-character name that
		// follows is accepted, which puts the limit between 45 and 46.
		enterGroupName(add, "家人");
		assertEquals(list.getString(R.string.group_name_isexist, "家人"), ShadowToast.getTextOfLatestToast());
		assertEquals(groups, groupNames(list).size());
		enterGroupName(add, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五");
		assertEquals(groups + 1, groupNames(list).size());

		// Renaming the second group to the first group's name is refused, and the second group
		// keeps its array name.
		choose(longPress(list, 1), list.getString(R.string.rename));
		enterGroupName((AlertDialog) ShadowDialog.getLatestDialog(), list.getString(R.string.my_contacts));
		assertEquals(list.getString(R.string.group_name_isexist, list.getString(R.string.my_contacts)),
				ShadowToast.getTextOfLatestToast());
		assertEquals(list.getResources().getStringArray(R.array.group_name)[1], groupNames(list).get(1));
	}

	@Test
	public void aContactIsDeletedOrMovedToAnotherGroupOrANewOne() throws Exception {
		String me = logIn();
		Contact zhang = friend("张三", Servers.newPhone(), true, 1);
		Contact li = friend("李四", Servers.newPhone(), true, 1);
		Contact wang = friend("王五", Servers.newPhone(), true, 2);
		ContactsListActivity list = openList();
		int groups = groupNames(list).size();

		ExpandableListView view = listView(list);
		// The two group-1 contacts may come in either order, so the child index is chosen by
		// checking which one the adapter holds first.
		int zhangAt = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0,
				((Contact) view.getExpandableListAdapter().getChild(0, 0)).equals(zhang) ? 0 : 1));
		// Deleting removes the friend from local storage as well as from the screen.
		choose(longPress(list, zhangAt), list.getString(R.string.delete_contact));
		assertEquals(null, factory().getLocalDataAccess().findFriend(me, zhang.getUsername()));
		assertFalse(AppHost.texts(list).contains("张三"));

		// After the delete, flat 1 is the one remaining child of the first group.
		choose(longPress(list, 1), list.getString(R.string.move_contact_to_group));
		String family = list.getResources().getStringArray(R.array.group_name)[1];
		choose(ShadowAlertDialog.getLatestAlertDialog(), family);
		// The DAO must list the moved contact before the one already in group 2, so its order
		// matters to this assert.
		assertEquals(Arrays.asList(li, wang), stored(2));
		assertTrue(stored(1).isEmpty());
		listView(list).expandGroup(1);
		AppHost.idle();
		assertTrue(AppHost.texts(list).containsAll(Arrays.asList("李四", "王五")));

		int liAt = listView(list).getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
		choose(longPress(list, liAt), list.getString(R.string.move_contact_to_group));
		// Choosing add_new_group from the move dialog opens the group name dialog.
		choose(ShadowAlertDialog.getLatestAlertDialog(), list.getString(R.string.add_new_group));
		enterGroupName((AlertDialog) ShadowDialog.getLatestDialog(), "新朋友");
		assertEquals("新朋友", groupNames(list).get(groups));
		// The position is computed again after the new group is added, and a second move then
		// picks the new group by its name.
		liAt = listView(list).getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
		choose(longPress(list, liAt), list.getString(R.string.move_contact_to_group));
		choose(ShadowAlertDialog.getLatestAlertDialog(), "新朋友");
		int newGroup = ContactGroupDao.GetDao(list).getContactGroupByGroupName("新朋友").getId();
		assertEquals(Arrays.asList(li), stored(newGroup));
	}
}
