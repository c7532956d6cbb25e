/*
 * Serves contact search suggestions for the system search UI. A suggestion URI is matched, its
 * last path segment is taken as a lowercased query, and the local store is asked for the session
 * user's friends matching that name. The matches are turned into a MatrixCursor with one row per
 * contact. The match list is kept in a field so that getContactData can later return a contact by
 * its row position. Insert, update, delete and getType do nothing.
 */
package com.lanbetra.android.chat.provider;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.SearchRecentSuggestionsProvider;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.lanbetra.android.chat.factory.AppFactory;
import com.lanbetra.android.chat.factory.AppFactoryImpl;
import com.lanbetra.android.chat.model.Contact;
import com.lanbetra.android.chat.model.Session;
import com.lanbetra.android.chat.sqllite.LocalDataAccess;

import java.util.List;

/**
 * 联系人搜索
 * 
 */
public class SearchProvider extends SearchRecentSuggestionsProvider {
	public static final int MODE = DATABASE_MODE_QUERIES;
	/**
	 * Not final, but the matcher and CONTENT_URI_CONTACT read it once at class load, so
	 * reassigning it later changes neither.
	 */
	public static String AUTHORITY = "com.lanbetra.android.chat.provider.SearchProvider";
	public static final Uri CONTENT_URI_CONTACT = Uri.parse("content://"
			+ AUTHORITY + "/contact");
	/**
	 * Only SEARCH_CONTACT_SUGGEST is handled by query; URIs matching the other two codes fall into
	 * the default branch and throw.
	 */
	private static final int SEARCH_CONTACT = 1;
	private static final int GET_CONTACT = 2;
	private static final int SEARCH_CONTACT_SUGGEST = 11;

	private static final UriMatcher sURIMatcher = buildUriMatcher();
	/**
	 * The order here must match the array built in columnValuesOfContact, since MatrixCursor fills
	 * columns by position.
	 */
	private static final String[] COLUMNS = { "_id", // must include this column
			SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA, "nickname", "username" };
	/**
	 * The list from the most recent search, or null until getContactSuggestions has run with a
	 * factory available.
	 */
	private List<Contact> result;

	/**
	 * Constructor, required to tell the SearchSuggestionsProvider the
	 * authority.
	 */
	public SearchProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}

	/**
	 * The bare suggest path and the path with a trailing segment map to the same code; query tells
	 * them apart by counting path segments.
	 */
	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(AUTHORITY, "contact", SEARCH_CONTACT);
		matcher.addURI(AUTHORITY, "contact/*", GET_CONTACT);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY,
				SEARCH_CONTACT_SUGGEST);
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
				SEARCH_CONTACT_SUGGEST);
		return matcher;
	}

	/**
	 * 真正的处理搜索的地方
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		switch (sURIMatcher.match(uri)) {
		case SEARCH_CONTACT_SUGGEST:
			// Handle the case when the user has entered a query term
			String query = null;
			// For example, "search_suggest_query/Al" has two segments and gives "al", while the
			// bare path has one segment and leaves query null.
			if (uri.getPathSegments().size() > 1) {
				query = uri.getLastPathSegment().toLowerCase();
			}
			return getContactSuggestions(query, projection);
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	/**
	 * Returns null when no factory is available. The projection is ignored, so the cursor always
	 * carries all six columns. Row ids start at 0 for each search: three matches get ids 0, 1 and
	 * 2.
	 */
	public Cursor getContactSuggestions(String query, String[] projection) {
		AppFactory factory = AppFactoryImpl.initFactory(getContext());
		if (null != factory) {
			LocalDataAccess localDataAccess = factory.getLocalDataAccess();
			Session session = factory.getSession();
			// A null query becomes "", so the empty-query case still reaches searchFriendsByName.
			query = query == null ? "" : query;
			result = localDataAccess.searchFriendsByName(
					session.getUsername(), query);
			MatrixCursor cursor = new MatrixCursor(COLUMNS);
			long id = 0;
			for (Contact contact : result) {
				cursor.addRow(columnValuesOfContact(id++, contact));
			}
			return cursor;
		}
		return null;
	}

	/**
	 * The intent data joins username, nickname and the isNet flag with "|", for example
	 * "bob|Bob|true".
	 */
	private Object[] columnValuesOfContact(long id, Contact contact) {
		return new Object[] {
				id,// _ID
				contact.getNickName(),// SUGGEST_COLUMN_TEXT_1
				contact.getUsername(),// SUGGEST_COLUMN_TEXT_2
				contact.getUsername() + "|" + contact.getNickName() + "|"
						+ contact.isNet(),// SUGGEST_COLUMN_INTENT_DATA
				contact.getNickName(),// nickname
				contact.getUsername() };// username
	}

	/**
	 * return the matching contact.
	 * 
	 * @param position
	 *            the position of the contact in the last search result.
	 */
	public Contact getContactData(int position) {
		// The position matches the row _id from the latest search, so a search must have run
		// first.
		return result.get(position);
	}

}
