/*
 * Stand-in for the phone's own data providers, which Robolectric does not hold: the phone book
 * (android.provider.Contacts: content://contacts/people, /phones, /contact_methods), the SIM
 * card's contacts (content://icc/adn) and the call log (content://call_log/calls). It is a
 * device part, not the app's code: the start and the tests register it with Robolectric for the
 * authorities "contacts", "icc" and "call_log". It starts empty and holds what is inserted, in
 * an in-memory SQLite database whose columns are the ones those providers name. As on a phone,
 * content://contacts/phones is read through a view that also carries the person's display_name.
 */
package stubs.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class PhoneDataProvider extends ContentProvider {

	public static final String[] AUTHORITIES = { "contacts", "icc", "call_log" };

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table people (_id integer primary key autoincrement,"
				+ " display_name text, number text)");
		db.execSQL("create table phones (_id integer primary key autoincrement, person integer,"
				+ " number text, type integer)");
		db.execSQL("create view phones_with_people as select phones.*, people.display_name"
				+ " from phones left join people on phones.person = people._id");
		db.execSQL("create table contact_methods (_id integer primary key autoincrement,"
				+ " person integer, kind integer, data text)");
		db.execSQL("create table adn (_id integer primary key autoincrement, name text, number text)");
		db.execSQL("create table calls (_id integer primary key autoincrement, number text,"
				+ " name text, type integer, date integer, duration integer)");
		return true;
	}

	/** content://contacts/people -> people, content://icc/adn -> adn, content://call_log/calls -> calls */
	private static String table(Uri uri) {
		// Only the first path segment counts, so people/5 selects every person. The phone's
		// providers select just the row with that id.
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table = "phones".equals(table(uri)) ? "phones_with_people" : table(uri);
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(table(uri), null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
