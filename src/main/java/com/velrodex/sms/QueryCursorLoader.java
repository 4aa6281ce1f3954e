/*
 * On each background load, runs a second, separately configured query only to record its row
 * count, then performs the ordinary CursorLoader query given to the constructor. setQuery supplies
 * the counting query's uri, projection, selection and sort order, so it should be called before a
 * load. getLastCount returns the count from the most recent load.
 */
package com.velrodex.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

public class QueryCursorLoader extends CursorLoader {
    private Uri uri;
    private String selection;
    private String[] selectionArgs;
    private String[] projection;
    private String sortOrder;
    /**
     * Written on the background thread in queryCursor. It stays zero until a load counts rows and
     * keeps the previous count when the counting query returns null.
     */
    private int lastCount;

    @Override
    protected Cursor onLoadInBackground() {
        // Delegates to queryCursor so the counting query and the regular query both run on the
        // background thread.
        return queryCursor();
    }

    public QueryCursorLoader(Context context, Uri uri, String[] projection,
                             String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);

    }

    public void setQuery(Uri uri, String[] projection, String selection,
                         String[] selectionArgs, String sortOrder) {
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;

    }

    public int getLastCount() {
        return lastCount;
    }

    protected Cursor queryCursor() {
        Logger2.logNotice("MyLoader", "===loadInBackground");

        // count the rows of the separately configured query before the regular load
        Cursor cursor = getContext().getContentResolver().query(uri,
                projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            lastCount = cursor.getCount();
            cursor.close();
        }

        return super.onLoadInBackground();
    }

}
