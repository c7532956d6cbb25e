/*
 * Stand-in for the phone's media provider (android.provider.MediaStore, authority "media"), which
 * Robolectric does not hold: the gallery answers a picked picture with a content://media URI,
 * whose MediaStore.Images.Media.DATA column names the picture's file and whose stream is that
 * file. Android also asks it to scan the file an app of an old target SDK hands the camera
 * (MediaStore.scanFile, for EXTRA_OUTPUT), and gives the camera the picture's content URI instead.
 * It is a device part, not the app's code: the tests register it with Robolectric. It starts
 * empty and holds the pictures inserted or scanned, at content://media/external/images/media.
 */
package stubs.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {

	public static final String AUTHORITY = MediaStore.AUTHORITY;

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table images (_id integer primary key autoincrement, _data text)");
		return true;
	}

	/** .../images/media/ID selects that picture; .../images/media all of them. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if ("media".equals(uri.getLastPathSegment())) {
			return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
		}
		return db.query("images", projection, "_id = ?", new String[] { uri.getLastPathSegment() },
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("images", null, values));
	}

	/** MediaStore.scanFile(file): the file's picture row, as {Intent.EXTRA_STREAM: its URI}. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, arg);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
		return out;
	}

	/** The picture's file, as named in its _data column. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return openFileHelper(uri, mode);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes nothing and reports 0 rows, unlike the phone's media provider, which updates the
		// matching rows.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Gives no MIME type, unlike the phone's media provider, which names the picture's type.
		return null;
	}
}
