/*
 * Defines the schema and content URIs of a per-user contact database, with peoples, phones and
 * version tables, and imports contacts into it from a contact.db file under external storage.
 * initContactDb first opens the source file and gets the target through ContactDbHelper. It then
 * compares the two version rows, and on a mismatch it wipes the target and ContactCache. After
 * that it upserts peoples, then phones, inside one transaction that is committed every 400 rows.
 * clearContactDb deletes the per-user file and marks the helper dirty, so the next
 * ContactDbHelper.getInstance builds a fresh database. The per-user database name is
 * DB_NAME_PREFIX, then "_", then the username.
 */
package com.velrodex.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.velrodex.hcsmspad.HcSmsPadApp;

import java.io.File;

public class ContactDb {

	public static final String DB_NAME_PREFIX = "contact_db2";
	public static final String AUTHORITY = "com.velrodex.hcsmspad.provider.contactprovider";
	public static final String CONTACT_DIR_NAME = "hcpadsms_contact";
	/**
	 * Evaluated once when the class loads, so it reflects the external storage directory at that
	 * moment.
	 */
	public static final String CONTACT_DIR_PATH = Environment.getExternalStorageDirectory() + "/" + CONTACT_DIR_NAME + "/";

	public static final String DB_FILE_NAME = "contact.db";
	public static final String PHONE_PEOPLES_TABLE = "phone_peoples";
	/**
	 * ContactProvider maps this path to phones left-joined with peoples on phones.person =
	 * peoples.pid.
	 */
	public static final Uri PHONE_PEOPLES_URI = Uri.parse("content://" + AUTHORITY + "/" + PHONE_PEOPLES_TABLE);

	public static class TableBase {

		public static final String TYPE_PRIMARY_KEY = "INTEGER PRIMARY KEY";
		public static final String TYPE_TEXT = "TEXT";
		public static final String TYPE_BLOB = "BLOB";

		public static final String TYPE_INTEGER_DEFAULT_0 = "INTEGER DEFAULT 0";
		public static final String TYPE_INTEGER_DEFAULT_0_ALT = "INTEGER DEFAULT 0";
		/**
		 * Newest modification time first.
		 */
		public static final String DEFAULT_SORT_ORDER = PeopleColumns.DATE + " DESC";
	}

	/**
	 * pid is the key that phones.person refers to. It is used by the provider join and by
	 * copyPeoples when it drops a person's phones.
	 */
	public static class PeopleColumns {
		public static final String ID = "_id";
		public static final String PID = "pid";
		public static final String LOCAL_ID = "local_id";
		public static final String NAME = "name";
		public static final String SORT_KEY = "sortkey";

		public static final String NICKNAME = "nickname";
		public static final String NAME_BOOK = "namebook";

		public static final String NAME_HASH = "namehash";

		public static final String PHOTO = "photo";

		/**
		 * Holds one of the ActionType codes copied from the source. initContactDb and copyPeoples
		 * act on UPDATE and DELETE.
		 */
		public static final String ACTION = "action";

		public static final String DATE = "modified";

	}

	public final static class PeoplesTable extends TableBase {
		public static final String TABLE_NAME = "peoples";

		public static final String KEY = TABLE_NAME;

		/**
		 * local_id is INTEGER PRIMARY KEY, so SQLite assigns it as the rowid whenever an insert
		 * omits it, as copyPeoples always does.
		 */
		public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + "(" + PeopleColumns.LOCAL_ID + " " + TYPE_PRIMARY_KEY + "," + PeopleColumns.ID + " " + TYPE_INTEGER_DEFAULT_0 + "," + PeopleColumns.NAME
				+ " " + TYPE_TEXT + "," + PeopleColumns.NICKNAME + " " + TYPE_TEXT + "," + PeopleColumns.SORT_KEY + " " + TYPE_TEXT + "," + PeopleColumns.NAME_HASH + " " + TYPE_TEXT + ","
				+ PeopleColumns.NAME_BOOK + " " + TYPE_TEXT + "," + PeopleColumns.PID + " " + TYPE_INTEGER_DEFAULT_0 + "," + PeopleColumns.ACTION + " " + TYPE_INTEGER_DEFAULT_0 + ","
				+ PeopleColumns.DATE + " " + TYPE_INTEGER_DEFAULT_0 + "," + PeopleColumns.PHOTO + " " + TYPE_BLOB + ");";

		public static final String INDEX_LOCAL_ID_SQL = "create index " + TABLE_NAME + "_" + PeopleColumns.LOCAL_ID + "_index on " + TABLE_NAME + "(" + PeopleColumns.LOCAL_ID + ");";

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
	}

	public static class PhoneColumns {

		public static final String PERSON = "person";
		public static final String NUMBER = "number";
		public static final String TYPE = "type";

		public static final String ID = "_id";
		public static final String LOCAL_ID = "local_id";
		public static final String LABEL = "label";

		public static final String UNUMBER = "unumber";
	}

	public final static class PhonesTable extends TableBase {

		public static final String TABLE_NAME = "phones";

		public static final String KEY = TABLE_NAME;

		public static String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + "(" + PhoneColumns.LOCAL_ID + " " + TYPE_PRIMARY_KEY + "," + PhoneColumns.ID + " "
				+ TYPE_INTEGER_DEFAULT_0_ALT + "," + PhoneColumns.PERSON + " " + TYPE_INTEGER_DEFAULT_0_ALT + "," + PhoneColumns.NUMBER + " " + TYPE_TEXT + "," + PhoneColumns.TYPE + " "
				+ TYPE_INTEGER_DEFAULT_0_ALT + "," + PhoneColumns.LABEL + " " + TYPE_TEXT + "," + PhoneColumns.UNUMBER + " " + TYPE_TEXT + ");";

		public static String CREATE_FTS_SQL = "CREATE " + "Virtual" + " TABLE " + TABLE_NAME + " USING fts3" + "(" + PhoneColumns.LOCAL_ID + " " + TYPE_PRIMARY_KEY
				+ "," + PhoneColumns.ID + " " + TYPE_INTEGER_DEFAULT_0_ALT + "," + PhoneColumns.PERSON + " " + TYPE_INTEGER_DEFAULT_0_ALT + "," + PhoneColumns.NUMBER + " " + TYPE_TEXT + ","
				+ PhoneColumns.TYPE + " " + TYPE_INTEGER_DEFAULT_0_ALT + "," + PhoneColumns.LABEL + " " + TYPE_TEXT + "," + PhoneColumns.UNUMBER + " " + TYPE_TEXT + ");";

		public static final String INDEX_PERSON_SQL = "create index " + TABLE_NAME + "_" + PhoneColumns.PERSON + "_index on " + TABLE_NAME + "(" + PhoneColumns.PERSON + ");";
		public static final String INDEX_NUMBER_SQL = "create index " + TABLE_NAME + "_" + PhoneColumns.NUMBER + "_index on " + TABLE_NAME + "(" + PhoneColumns.NUMBER + ");";
		public static final String INDEX_LOCAL_ID_SQL = "create index " + TABLE_NAME + "_" + PhoneColumns.LOCAL_ID + "_index on " + TABLE_NAME + "(" + PhoneColumns.LOCAL_ID + ");";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	}

	public static final class VersionTable extends TableBase {

		public static final String TABLE_NAME = "version";
		/**
		 * KEY is the URI path segment, not the table name. A URI ending in "contact_version" is
		 * routed by ContactProvider to the "version" table.
		 */
		public static final String KEY = "contact_version";

		/**
		 * The table is expected to hold a single row. Its vid is compared between the source and
		 * target databases, and ContactDbHelper.onCreate seeds it with 0.
		 */
		public static String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + "(" + VersionTable.VID + " " + TYPE_INTEGER_DEFAULT_0_ALT + ");";

		public static final String VID = "vid";

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + KEY);
	}

	/**
	 * Codes stored in the action column. UPDATE and DELETE make copyPeoples drop that person's
	 * phones before the upsert. DELETE rows are then removed from the target peoples table by
	 * initContactDb.
	 */
	public static final class ActionType {
		public static final int ADD = 1;
		public static final int UPDATE = 2;
		public static final int DELETE = 3;

	}

	/**
	 * Counts rows written by copyPeoples and copyPhones combined during one import. initContactDb
	 * resets it in its finally block.
	 */
	private static int batchCounter = 0;

	/**
	 * Rebuilds the external storage path from its parent and name. It returns null when contact.db
	 * is absent, and in that case initContactDb writes nothing. openOrCreateDatabase is reached
	 * only when the file already exists.
	 */
	public static synchronized SQLiteDatabase openContactDb() {

		File externalDir = Environment.getExternalStorageDirectory();
		String dir = externalDir.getParent() + "/" + externalDir.getName();

		File contactDb = new File(dir + "/" + CONTACT_DIR_NAME + "/" + DB_FILE_NAME);

		if (contactDb.exists()) {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(contactDb, null);

			return db;
		} else {
			return null;
		}
	}

	// Commits the running transaction every 400 rows and starts a new one.
	private static void checkBatchCommit(SQLiteDatabase db) {
		// The counter spans both tables, so commit points fall on the combined row stream. For
		// example, after 300 peoples rows the 100th phones row triggers the first commit.
		batchCounter++;
		if (batchCounter % 400 == 0) {
			db.setTransactionSuccessful();
			db.endTransaction();
			db.beginTransaction();
			Logger2.logNotice("mirren", "commit msg db transaction");
		}

	}

	/**
	 * The order matters: the version check and any wipe come before the peoples copy, the action-3
	 * delete follows it, and phones are copied last. All of these run under the target transaction
	 * begun below.
	 */
	public static void initContactDb(Context context, String jid) {
		Logger2.logMessage("mirren", "begin init contact_db:");

		SQLiteDatabase targetDb = null;
		SQLiteDatabase homeDb = ContactDb.openContactDb();
		targetDb = ContactDbHelper.getInstance(context, ContactDb.DB_NAME_PREFIX + "_" + AppPreferences.getUsername(context)).getWritableDatabase();

		Cursor homeVersionCursor = null;
		Cursor targetVersionCursor = null;
		Cursor cursor_peoples = null;
		Cursor cursor_phones = null;

		try {

			// A single transaction wraps the import, and checkBatchCommit splits it into committed
			// chunks. When homeDb is null, the transaction ends without setTransactionSuccessful,
			// so no rows are written.
			targetDb.beginTransaction();

			if (homeDb != null) {

				// A missing or empty version table on either side counts as version 0.
				int homeVersion = 0;
				homeVersionCursor = homeDb.query(VersionTable.TABLE_NAME, new String[] { VersionTable.VID }, null, null, null, null, null);

				if (homeVersionCursor != null && homeVersionCursor.moveToFirst()) {
					homeVersion = homeVersionCursor.getInt(0);
				}

				int targetVersion = 0;
				targetVersionCursor = targetDb.query(VersionTable.TABLE_NAME, new String[] { VersionTable.VID }, null, null, null, null, null);

				if (targetVersionCursor != null && targetVersionCursor.moveToFirst()) {
					targetVersion = targetVersionCursor.getInt(0);
				}

				// Any difference, higher or lower, wipes all three target tables and the in-memory
				// cache, then stores the source version. For example, source 5 and target 4 give
				// an empty target with vid 5 before the copy. Equal versions keep the existing
				// rows, which the copy then upserts.
				if (homeVersion != targetVersion) {
					targetDb.delete(ContactDb.PeoplesTable.TABLE_NAME, null, null);
					targetDb.delete(ContactDb.PhonesTable.TABLE_NAME, null, null);
					targetDb.delete(ContactDb.VersionTable.TABLE_NAME, null, null);

					ContactCache.clearAll();
					ContentValues values = new ContentValues();
					values.put(VersionTable.VID, homeVersion);
					targetDb.insert(VersionTable.TABLE_NAME, null, values);

				}

				cursor_peoples = homeDb.query(PeoplesTable.TABLE_NAME, null, null, null, null, null, null);
				copyPeoples(context, cursor_peoples, targetDb);
				// Runs through ContactProvider, which reaches the database through ContactDbHelper
				// under the same per-user name. It removes the people rows marked DELETE that were
				// just copied, and whose phones copyPeoples already dropped.
				context.getContentResolver().delete(PeoplesTable.CONTENT_URI, PeopleColumns.ACTION + "= 3", null);

				cursor_phones = homeDb.query(PhonesTable.TABLE_NAME, null, null, null, null, null, null);
				copyPhones(context, cursor_phones, targetDb);

				// copyPeoples and copyPhones catch their own exceptions. An error inside them ends
				// that table's copy but does not stop this commit.
				targetDb.setTransactionSuccessful();
			}
		} catch (Exception e) {
			Logger2.logMessage("", "init contact_db fail catch exception");
			e.printStackTrace();

		} finally {

			// Reset here so the next import starts its 400-row batches from zero.
			batchCounter = 0;

			if (targetDb != null) {
				// Without setTransactionSuccessful, this rolls back everything written since the
				// last batch commit.
				targetDb.endTransaction();

			}

			if (homeVersionCursor != null) {
				homeVersionCursor.close();
			}

			if (targetVersionCursor != null) {
				targetVersionCursor.close();
			}

			if (cursor_peoples != null) {
				cursor_peoples.close();
			}

			if (cursor_phones != null) {
				cursor_phones.close();
			}
			if (homeDb != null) {
				// Only the source database is closed. The target belongs to the ContactDbHelper
				// singleton and stays open.
				homeDb.close();
			}

		}

		Logger2.logMessage("mirren", "end init contact_db:");
	}

	private static void copyPeoples(Context context, Cursor cursor, SQLiteDatabase targetDb) {

		try {
			if (cursor.moveToFirst()) {
				do {

					ContentValues values = new ContentValues();

					// Values are read as strings. getAsInteger parses them later, and SQLite
					// column affinity stores numeric text in INTEGER columns as numbers.
					values.put(PeopleColumns.ID, cursor.getString(cursor.getColumnIndex(PeopleColumns.ID)));
					values.put(PeopleColumns.PID, cursor.getString(cursor.getColumnIndex(PeopleColumns.PID)));
					values.put(PeopleColumns.NAME, cursor.getString(cursor.getColumnIndex(PeopleColumns.NAME)));
					values.put(PeopleColumns.NICKNAME, cursor.getString(cursor.getColumnIndex(PeopleColumns.NICKNAME)));
					values.put(PeopleColumns.SORT_KEY, cursor.getString(cursor.getColumnIndex(PeopleColumns.SORT_KEY)));

					values.put(PeopleColumns.NAME_BOOK, cursor.getString(cursor.getColumnIndex(PeopleColumns.NAME_BOOK)));
					values.put(PeopleColumns.NAME_HASH, cursor.getString(cursor.getColumnIndex(PeopleColumns.NAME_HASH)));
					values.put(PeopleColumns.ACTION, cursor.getString(cursor.getColumnIndex(PeopleColumns.ACTION)));
					// The photo is the only column read as a blob.
					values.put(PeopleColumns.PHOTO, cursor.getBlob(cursor.getColumnIndex(PeopleColumns.PHOTO)));
					values.put(PeopleColumns.DATE, cursor.getString(cursor.getColumnIndex(PeopleColumns.DATE)));

					// A null action makes getAsInteger return null, and unboxing it throws. The
					// catch at the end of the method absorbs that and stops copying the remaining
					// rows.
					if ((values.getAsInteger(PeopleColumns.ACTION) == ActionType.UPDATE || values.getAsInteger(PeopleColumns.ACTION) == ActionType.DELETE)) {
						// Dropping the person's phones lets copyPhones write that person's current
						// set.
						targetDb.delete(ContactDb.PhonesTable.TABLE_NAME, PhoneColumns.PERSON + "=" + values.getAsInteger(PeopleColumns.PID), null);
					}

					// This is an upsert keyed on pid: every row with that pid is updated, and an
					// insert happens only when none matched. For example, an existing pid 42 is
					// overwritten in place, while a new pid gets a new local_id.
					if (targetDb.update(PeoplesTable.TABLE_NAME, values, PeopleColumns.PID + "=" + values.getAsInteger(PeopleColumns.PID), null) == 0) {
						targetDb.insert(PeoplesTable.TABLE_NAME, null, values);
					}

					checkBatchCommit(targetDb);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {

		}

	}

	private static void copyPhones(Context context, Cursor cursor, SQLiteDatabase targetDb) {
		try {

			if (cursor.moveToFirst()) {
				do {

					ContentValues values = new ContentValues();

					values.put(PhoneColumns.ID, cursor.getString(cursor.getColumnIndex(PhoneColumns.ID)));
					values.put(PhoneColumns.PERSON, cursor.getString(cursor.getColumnIndex(PhoneColumns.PERSON)));
					values.put(PhoneColumns.NUMBER, cursor.getString(cursor.getColumnIndex(PhoneColumns.NUMBER)));
					values.put(PhoneColumns.UNUMBER, cursor.getString(cursor.getColumnIndex(PhoneColumns.UNUMBER)));
					values.put(PhoneColumns.TYPE, cursor.getString(cursor.getColumnIndex(PhoneColumns.TYPE)));
					values.put(PhoneColumns.LABEL, cursor.getString(cursor.getColumnIndex(PhoneColumns.LABEL)));

					// Phones are upserted on _id. PeopleColumns.ID and PhoneColumns.ID are both
					// "_id", so this key matches the phones column.
					if (targetDb.update(PhonesTable.TABLE_NAME, values, PeopleColumns.ID + "=" + values.getAsInteger(PeopleColumns.ID), null) == 0) {
						targetDb.insert(PhonesTable.TABLE_NAME, null, values);
					}

					checkBatchCommit(targetDb);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Copies every column by name. It tries getString first and falls back to getBlob when that
	 * throws, then upserts on _id like copyPhones.
	 */
	@SuppressWarnings("unused")
	private static void copyTable(SQLiteDatabase targetDb, Cursor cursor, String table) {

		if (cursor.moveToFirst()) {
			do {
				ContentValues values = new ContentValues();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					String name = cursor.getColumnName(i);

					try {
						values.put(name, cursor.getString(i));
					} catch (Exception e) {
						values.put(name, cursor.getBlob(i));
					}

				}

				if (targetDb.update(table, values, PeopleColumns.ID + "=" + values.getAsInteger(PeopleColumns.ID), null) == 0) {
					targetDb.insert(table, null, values);
				}

			} while (cursor.moveToNext());
		}

	}

	/**
	 * Runs an aggregate projection through the provider's peoples URI. An empty table yields a
	 * NULL max, which reads as 0, and any exception also leaves 0. In the catch, the cursor is
	 * closed and nulled so the finally block does not close it a second time.
	 */
	public static long getMaxDate() {
		long maxDate = 0;
		Cursor cursor = null;
		try {
			cursor = HcSmsPadApp.getContext().getContentResolver()
					.query(PeoplesTable.CONTENT_URI, new String[] { "max(" + PeopleColumns.DATE + ") as max_date" }, null, null, null);
			if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
				maxDate = cursor.getLong(cursor.getColumnIndex("max_date"));
			}
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return maxDate;

	}

	/**
	 * Does nothing when the per-user file is absent. Otherwise it clears the cache, deletes the
	 * file, and marks the helper dirty, so the next getInstance closes the helper and a new one
	 * recreates the schema through onCreate.
	 */
	public static synchronized void clearContactDb() {

		Logger2.logNotice("mirren", "clear contact db on contactDb.java");
		String dbPath = AppUtils.getDatabaseDir(HcSmsPadApp.getContext()) + "/" + DB_NAME_PREFIX + "_" + AppPreferences.getUsername(HcSmsPadApp.getContext());

		File file = new File(dbPath);
		if (file.exists()) {
			ContactCache.clearAll();
			file.delete();
			ContactDbHelper.getInstance(HcSmsPadApp.getContext(), DB_NAME_PREFIX + "_" + AppPreferences.getUsername(HcSmsPadApp.getContext())).setDirty(true);

			Logger2.logNotice("mirren", "clear contact db");

		}
	}
}
