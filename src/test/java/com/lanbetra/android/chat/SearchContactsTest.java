/*
 * Tests contact search from ContactsListActivity, with HostSearchManager installed as a shadow.
 * The search dialog is reached through the search button, the options menu and the results
 * screen's bottom bar, and is identified by its query hint. A suggestion sends ACTION_VIEW to
 * SearchLocalContactActivity, which starts ProfileActivity and finishes. A submitted query sends
 * ACTION_SEARCH, whose results list matches, and a tapped row also starts ProfileActivity.
 */
package com.lanbetra.android.chat;

import static com.lanbetra.android.chat.ContactsTest.friend;
import static com.lanbetra.android.chat.ContactsTest.logIn;
import static com.lanbetra.android.chat.ContactsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.SearchView;

import com.android.internal.view.menu.MenuBuilder;
import com.lanbetra.R;
import com.lanbetra.android.chat.activity.ContactsListActivity;
import com.lanbetra.android.chat.activity.ProfileActivity;
import com.lanbetra.android.chat.activity.SearchLocalContactActivity;
import com.lanbetra.android.chat.model.Contact;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Searching my contacts: the search dialog with SearchProvider's suggestions, and the results screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSearchManager.class)
public class SearchContactsTest {

	/**
	 * Searches depth first, in child order, and returns the root itself when it matches. It
	 * returns the first match found, or null when no view of that type exists.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The search dialog now on screen, set up from searchable_contacts (its hint shows). */
	private static SearchView searchDialog(Activity from) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog must exist and be showing; otherwise the search button opened nothing.
		assertTrue(dialog != null && dialog.isShowing());
		// the window manager's part: the dialog's window gets its first frame and is made visible
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		dialog.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		SearchView view = find(dialog.getWindow().getDecorView(), SearchView.class);
		// The hint ties the dialog to the contacts search configuration rather than to some other
		// search.
		assertEquals(from.getString(R.string.search_contacts_hint), view.getQueryHint().toString());
		return view;
	}

	@Test
	public void aSuggestionOpensTheProfileAndSubmittingListsMatches() throws Exception {
		logIn();
		// Two names start with 张 and one does not, so the query "张" must give exactly two
		// suggestions.
		Contact zhang = friend("张三", Servers.newPhone(), true, 1);
		Contact zhangFei = friend("张飞", Servers.newPhone(), false, 2);
		friend("李四", Servers.newPhone(), true, 1);
		ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
		AppHost.idle();

		list.findViewById(R.id.button_search).performClick();
		SearchView search = searchDialog(list);
		AutoCompleteTextView field = find(search, AutoCompleteTextView.class);
		field.setText("张");
		// Suggestions load asynchronously, so the test waits up to 10000 ms for the count to reach
		// 2.
		AppHost.waitFor("the suggestions", () -> search.getSuggestionsAdapter().getCount() == 2, 10000);
		Cursor rows = search.getSuggestionsAdapter().getCursor();
		rows.moveToFirst();
		// The row order is not fixed, so 张飞's position is read from the first row's TEXT_1: 0 if
		// that row is 张飞, otherwise 1.
		int fei = "张飞".equals(rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1))) ? 0 : 1;
		// The field's listener is called directly, with the position also used as the id.
		field.getOnItemClickListener().onItemClick(null, null, fei, fei);
		Intent view = started(list, SearchLocalContactActivity.class);
		assertEquals(Intent.ACTION_VIEW, view.getAction());

		SearchLocalContactActivity opened = Robolectric.buildActivity(SearchLocalContactActivity.class, view).setup().get();
		Intent profile = started(opened, ProfileActivity.class);
		// The profile extras must be 张飞's username and nickname, and net must be false rather than
		// the default true.
		assertEquals(zhangFei.getUsername(), profile.getStringExtra("username"));
		assertEquals("张飞", profile.getStringExtra("nickname"));
		assertEquals(false, profile.getBooleanExtra("net", true));
		assertTrue(opened.isFinishing());

		// A second route to the dialog: the options menu is built by hand and its search_menu item
		// is selected.
		Menu menu = new MenuBuilder(list);
		list.onCreateOptionsMenu(menu);
		list.onOptionsItemSelected(menu.findItem(R.id.search_menu));
		// Submitting with true sends the query as ACTION_SEARCH instead of only filling the field.
		searchDialog(list).setQuery("张", true);
		Intent submit = started(list, SearchLocalContactActivity.class);
		assertEquals(Intent.ACTION_SEARCH, submit.getAction());
		SearchLocalContactActivity results = Robolectric.buildActivity(SearchLocalContactActivity.class, submit).setup().get();
		AppHost.idle();
		assertTrue(AppHost.texts(results).containsAll(Arrays.asList("张三", zhang.getUsername(), "张飞")));
		// 李四 does not match "张" and must not be listed.
		assertFalse(AppHost.texts(results).contains("李四"));
		ListView rowsView = results.getListView();
		int at = 0;
		// Column 5 of the row cursor holds the username. The loop has no end check, so it runs
		// past the list if 张三 is absent.
		while (!zhang.getUsername().equals(((Cursor) rowsView.getItemAtPosition(at)).getString(5))) {
			at++;
		}
		rowsView.performItemClick(rowsView.getChildAt(at), at, at);
		assertEquals(zhang.getUsername(), started(results, ProfileActivity.class).getStringExtra("username"));

		// The results screen's own search button must open the same dialog again.
		results.findViewById(R.id.bottom_bar_search_friend).performClick();
		searchDialog(results);
	}
}
