/*
 * Exposes one SQLite table of action tasks through a ContentProvider at a single path,
 * CONTENT_URI. Each of delete, insert, query and update first calls openDatabase, which looks up a
 * helper for a database named after the current user. It then opens that database and acts on
 * Contract.TABLE_NAME only when the URI matches the registered path. Writes are announced through
 * the content resolver, and query cursors watch the same URI so that observers see those changes.
 * The nested Contract class holds the authority, table name, column names and the CREATE TABLE
 * statement built from the Defaults type strings.
 */
package com.velrodex.sms;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ActionTaskProvider extends ContentProvider {

    /**
     * Starts at UriMatcher.NO_MATCH (-1), so any URI other than the one registered below falls
     * through every switch to that method's default return value.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(-1);
  
    private static final int ACTION_TASK_CODE = 1;
    private SQLiteDatabase database;
    private MsgDatabaseHelper dbHelper;

    /**
     * Built from the same authority and KEY used in the matcher registration, so this URI is the
     * one that matches ACTION_TASK_CODE.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + Contract.AUTHORITY + "/actiontask");
    
    static {
        uriMatcher.addURI(Contract.AUTHORITY, Contract.KEY, ACTION_TASK_CODE);
       
    }

    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;
        // Matching happens before the database is opened; an unmatched URI still opens the
        // database but deletes nothing and returns 0.
        int match = uriMatcher.match(uri);
        openDatabase();
        database = this.dbHelper.getWritableDatabase();
        switch (match) {
            case ACTION_TASK_CODE:
                count = database.delete(Contract.TABLE_NAME, where, whereArgs);
                // Notifies even when count is 0, whereas update notifies only after rows change.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
        }
        return count;
    }

    /**
     * No cases are handled, so every URI yields null.
     */
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
        }
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
    	openDatabase();
        database = this.dbHelper.getWritableDatabase();
        Uri newUri;
        switch (uriMatcher.match(uri)) {
            case ACTION_TASK_CODE:
                // pid is UNIQUE, so inserting a duplicate pid fails and insert returns -1; no
                // notification is sent and the returned URI ends in /-1.
                long rowId = database.insert(Contract.TABLE_NAME, null, values);
                if (rowId > 0) {
                	Logger2.logMessage("", " insert uhms success" + values.toString());
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                newUri = ContentUris.withAppendedId(uri, rowId);
                return newUri;
        }
        // An unmatched URI is returned unchanged and nothing is inserted.
        return uri;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      	openDatabase();
          database = this.dbHelper.getReadableDatabase();
          switch (uriMatcher.match(uri)) {
              case ACTION_TASK_CODE:
                 
                  Cursor cursor = database.query(Contract.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                  // Ties the cursor to the request URI so that notifyChange calls from the write
                  // methods reach it.
                  cursor.setNotificationUri(getContext().getContentResolver(), uri);
                  return cursor;
          }
          // An unmatched URI yields null rather than an empty cursor.
          return null;
    }

    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
    	openDatabase();
        database = this.dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case ACTION_TASK_CODE:
                count = database.update(Contract.TABLE_NAME, values, where, whereArgs);
                break;

        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Fetches the helper on every call, keyed by "sms_mms2_" plus the stored username, so each
     * operation uses whichever user is current at that moment; for username u1 the name is
     * sms_mms2_u1.
     */
    private void openDatabase() {
        dbHelper = MsgDatabaseHelper.getInstance(getContext(), "sms_mms2_" + AppPreferences.getUsername(getContext()));
    }

    /**
     * Returns true without opening anything; each data method opens the database when it is
     * called.
     */
    public boolean onCreate() {
        return true;
    }

    public class Defaults {
        public static final String DEFAULT_SORT_ORDER = "modified DESC";
        public static final String INTEGER_PRIMARY_KEY = "INTEGER PRIMARY KEY";
        public static final String INTEGER_DEFAULT_ZERO = "INTEGER DEFAULT 0";
        public static final String TEXT_TYPE = "TEXT";
        public static final String INTEGER_DEFAULT_ZERO_ACTION = "INTEGER DEFAULT 0";
    }

    public class Contract extends Defaults {
        public static final String AUTHORITY = "com.velrodex.hcsmspad.provider.ActionTaskProvider";
        public static final String KEY = "actiontask";
        public static final String TABLE_NAME = KEY;
       
        /**
         * The "if not exists" clause lets this run on every helper start without error. type and
         * actionType default to 0 when an insert omits them, rows are keyed by _id, and pid must
         * differ across rows.
         */
        public static final String CREATE_TABLE_SQL ="CREATE TABLE if not exists " + TABLE_NAME +
                "(" + Columns._ID + " " + INTEGER_PRIMARY_KEY + "," +
                Columns.PID+ " " + TEXT_TYPE+" UNIQUE,"+ 
                Columns.MID+ " " + TEXT_TYPE+","+
                Columns.CID+ " " + TEXT_TYPE+","+
                Columns.DATE + " " + TEXT_TYPE+","+
                Columns.TYPE+ " "+INTEGER_DEFAULT_ZERO+","+
                Columns.ACTION_TYPE+ " "+INTEGER_DEFAULT_ZERO_ACTION+
                ");";

        public final class Columns {
            public static final String _ID = "_id";
            public static final String PID = "pid";
            public static final String MID = "mid";
            public static final String CID= "cid";
            public static final String DATE= "date";
            public static final String TYPE= "type";
            public static final String ACTION_TYPE= "actionType";
        }
    }

}
