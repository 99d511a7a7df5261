// Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric does
// not hold: one SQLite table of data rows, with the queries that getContacts makes.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

public class ContactsProvider extends ContentProvider {

	private static final int DATA = 0;
	private static final int PHONES = 1;
	private static final int EMAILS = 2;
	private static final int PHOTO = 3;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// A null name keeps the database in memory.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " display_name TEXT, mimetype TEXT, data1 TEXT, data15 BLOB)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the data URI takes inserts, and every column goes in as given; the platform
		// provider requires a raw_contact_id for a data row.
		if (MATCHER.match(uri) != DATA) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert("data", null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		switch (MATCHER.match(uri)) {
			case DATA:
				// The caller's selection is dropped on every match, unlike the platform provider,
				// which applies it.
				selection = null;
				selectionArgs = null;
				break;
			case PHONES:
				selection = "mimetype = ?";
				selectionArgs = new String[] { Phone.CONTENT_ITEM_TYPE };
				break;
			case EMAILS:
				selection = "mimetype = ?";
				selectionArgs = new String[] { Email.CONTENT_ITEM_TYPE };
				break;
			case PHOTO:
				selection = "contact_id = ? AND mimetype = ?";
				selectionArgs = new String[] { uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE };
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return helper.getReadableDatabase().query("data", projection, selection, selectionArgs, null,
				null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, where the platform provider gives MIME types.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
