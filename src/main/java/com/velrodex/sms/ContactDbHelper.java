/*
 * Holds one process-wide SQLiteOpenHelper for the per-user contact database. It is rebuilt when
 * marked dirty or when its stored username no longer matches the current preference. On first
 * creation it builds the peoples, phones and version tables, seeds the version to 0, and adds the
 * indexes.
 */
package com.velrodex.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class ContactDbHelper extends SQLiteOpenHelper {

	private Context mContext;

	/**
	 * Set by ContactDb.clearContactDb after it deletes the database file.
	 */
	private boolean dirty = false;

	public String username = "";

	private ContactDbHelper(Context context, String name) {

		super(context, name, null, 1);
		Logger2.logMessage("", "DatabaseHelper");
		mContext = context;

		username = AppPreferences.getUsername(context);

	}

	private static ContactDbHelper sInstance;

	/**
	 * name is used only when a new helper is built. A clean instance for the same user is returned
	 * as it is, whatever name is passed.
	 */
	static public synchronized ContactDbHelper getInstance(Context context, String name) {
		if (sInstance == null || sInstance.isDirty()) {
			if (sInstance != null) {
				sInstance.close();
			}
			sInstance = new ContactDbHelper(context, name);
			sInstance.username = AppPreferences.getUsername(context);

		}

		// A user switch closes the old helper and opens one under the name given here, so each
		// user's calls reach their own file.
		if (!TextUtils.equals(sInstance.username, AppPreferences.getUsername(context))) {
			sInstance.close();
			sInstance = null;
			sInstance = new ContactDbHelper(context, name);
			sInstance.username = AppPreferences.getUsername(context);
		}

		return sInstance;

	}

	static public synchronized ContactDbHelper peekInstance() {
		return sInstance;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		Logger2.logMessage("", "oncreate db");

		db.execSQL(ContactDb.PeoplesTable.CREATE_SQL);

		db.execSQL(ContactDb.PhonesTable.CREATE_SQL);

		db.execSQL(ContactDb.VersionTable.CREATE_SQL);

		ContentValues values = new ContentValues();
		// Seeding 0 means a fresh database matches a source whose version row is 0 or missing, so
		// initContactDb does not wipe it.
		values.put(ContactDb.VersionTable.VID, "0");
		db.insert(ContactDb.VersionTable.TABLE_NAME, null, values);

		db.execSQL(ContactDb.PeoplesTable.INDEX_LOCAL_ID_SQL);
		db.execSQL(ContactDb.PhonesTable.INDEX_LOCAL_ID_SQL);
		db.execSQL(ContactDb.PhonesTable.INDEX_NUMBER_SQL);
		db.execSQL(ContactDb.PhonesTable.INDEX_PERSON_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
