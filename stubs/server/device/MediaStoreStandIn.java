/*
 * Stands in for the device's media store (Android's MediaProvider, authority "media"): the audio
 * files it has indexed, one table queried with the caller's selection and order. Like the real
 * one, it derives each title's sort key itself.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

public class MediaStoreStandIn extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// Memory only, unlike MediaProvider, whose index persists.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT, artist TEXT,"
				+ " album TEXT, album_id INTEGER, duration INTEGER, _data TEXT, _display_name TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query("audio", projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values.put(MediaStore.Audio.Media.TITLE_KEY, MediaStore.Audio.keyFor(values.getAsString(MediaStore.Audio.Media.TITLE)));
		return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every uri, unlike MediaProvider, which returns a MIME type.
		return null;
	}

	/** Deletes the row that the uri names by its _ID, or else the rows of the selection; the count deleted. */
	@Override
	public int delete(Uri uri, String selection, String[] args) {
		String id = uri.getLastPathSegment();
		if (id != null && TextUtils.isDigitsOnly(id)) {
			selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
			args = DatabaseUtils.appendSelectionArgs(args, new String[] { id });
		}
		return db.delete("audio", selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Changes nothing and returns 0, unlike MediaProvider, which updates the matching rows.
		return 0;
	}
}
