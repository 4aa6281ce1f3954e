/*
 * Serves the per-user contact database through a content provider that routes four URI paths to
 * tables. Every operation fetches the helper again through ContactDbHelper.getInstance, so after a
 * user switch or clearContactDb it reaches the current file. query handles peoples, phones,
 * version and the phones-peoples join. insert, delete and update handle only peoples and phones
 * and otherwise return null or 0.
 */
package com.velrodex.sms;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactProvider extends ContentProvider {

	public static final String AUTHORITY = "com.velrodex.hcsmspad.provider.contactprovider";
	private static final int MATCH_PHONE_PEOPLES = 3;
	private static final int MATCH_PEOPLES = 1;
	private static final int MATCH_PHONES = 2;
	private static final int MATCH_VERSION = 4;

	private static final UriMatcher URI_MATCHER;

	private ContactDbHelper dbHelper;

	static {

		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// The matched paths are "peoples", "phones", "phone_peoples" and "contact_version" under
		// AUTHORITY.
		URI_MATCHER.addURI(AUTHORITY, ContactDb.PeoplesTable.TABLE_NAME, MATCH_PEOPLES);
		URI_MATCHER.addURI(AUTHORITY, ContactDb.PhonesTable.TABLE_NAME, MATCH_PHONES);
		URI_MATCHER.addURI(AUTHORITY, ContactDb.PHONE_PEOPLES_TABLE, MATCH_PHONE_PEOPLES);
		URI_MATCHER.addURI(AUTHORITY, ContactDb.VersionTable.KEY, MATCH_VERSION);
	}

	@Override
	public boolean onCreate() {

		return false;
	}

	/**
	 * Called at the start of each operation rather than in onCreate, so the username is read at
	 * call time.
	 */
	private void initDbHelper() {
		dbHelper = ContactDbHelper.getInstance(getContext(), ContactDb.DB_NAME_PREFIX + "_" + AppPreferences.getUsername(getContext()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int matchResult = URI_MATCHER.match(uri);
		Cursor cursor = null;
		initDbHelper();
		if (dbHelper != null) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			switch (matchResult) {
			case MATCH_PEOPLES:
				cursor = db.query(ContactDb.PeoplesTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
				break;

			case MATCH_PHONES:
				cursor = db.query(ContactDb.PhonesTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case MATCH_PHONE_PEOPLES:
				// The left join keeps phones that have no matching person. Because both tables
				// have _id and local_id, projections and selections that name those columns need a
				// table prefix, or SQLite reports an ambiguous column.
				cursor = db.query(ContactDb.PhonesTable.TABLE_NAME + " left join " + ContactDb.PeoplesTable.TABLE_NAME + " on " + ContactDb.PhonesTable.TABLE_NAME + "."
						+ ContactDb.PhoneColumns.PERSON + "=" + ContactDb.PeoplesTable.TABLE_NAME + "." + ContactDb.PeopleColumns.PID, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case MATCH_VERSION:
				// sortOrder is not applied to the version table.
				cursor = db.query(ContactDb.VersionTable.TABLE_NAME, projection, selection, selectionArgs, null, null, null);
				break;
			// An unmatched URI is served from the phones table.
			default:
				cursor = db.query(ContactDb.PhonesTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
				break;

			}
		}

		return cursor;

	}

	@Override
	public String getType(Uri uri) {

		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		int matchResult = URI_MATCHER.match(uri);
		initDbHelper();
		if (dbHelper != null) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			switch (matchResult) {
			case MATCH_PEOPLES:
				// The returned URI ends with the new row id, or with -1 when the insert fails.
				return ContentUris.withAppendedId(uri, db.insert(ContactDb.PeoplesTable.TABLE_NAME, null, values));

			case MATCH_PHONES:
				return ContentUris.withAppendedId(uri, db.insert(ContactDb.PhonesTable.TABLE_NAME, null, values));

			default:
				break;

			}
		}
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int matchResult = URI_MATCHER.match(uri);
		initDbHelper();
		if (dbHelper != null) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			switch (matchResult) {
			case MATCH_PEOPLES:
				return db.delete(ContactDb.PeoplesTable.TABLE_NAME, selection, selectionArgs);

			case MATCH_PHONES:
				return db.delete(ContactDb.PhonesTable.TABLE_NAME, selection, selectionArgs);

			default:
				break;
			}
		}
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int matchResult = URI_MATCHER.match(uri);
		initDbHelper();
		if (dbHelper != null) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			switch (matchResult) {
			case MATCH_PEOPLES:
				return db.update(ContactDb.PeoplesTable.TABLE_NAME, values, selection, selectionArgs);

			case MATCH_PHONES:
				return db.update(ContactDb.PhonesTable.TABLE_NAME, values, selection, selectionArgs);

			default:
				break;

			}
		}
		return 0;
	}

}
