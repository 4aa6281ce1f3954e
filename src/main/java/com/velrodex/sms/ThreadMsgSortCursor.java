/*
 * Cursor wrapper that presents the wrapped cursor's rows in reverse order. The constructor lists
 * every row position and reverses the list, and each move translates the logical position through
 * that list before moving the wrapped cursor.
 */
package com.velrodex.sms;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThreadMsgSortCursor extends CursorWrapper {
    private static final String LOGTAG = "ThreadMsgSortCursor";
    private static final boolean DEBUG = false;
    public static final int SORT_MODE_ONE = 1;
    public static final int SORT_MODE_TWO = 2;
    public static final int SORT_MODE_THREE = 3;
    private int mPos;
    private Cursor mCursor;
    private List<Integer> sortedPositions;

    public ThreadMsgSortCursor(Cursor cursor) {
        super(cursor);

        mCursor = cursor;
        mPos = -1;

        // The mapping is built once, here, from the current row count. With 3 rows it becomes [2,
        // 1, 0], so moveToFirst lands on the wrapped cursor's last row.
        rebuildSortList();
        reverseSortList();
    }

    protected void rebuildSortList() {

        if (sortedPositions != null) {
            sortedPositions.clear();
        } else {
            sortedPositions = new ArrayList<Integer>();
        }

        for (int i = 0; i < mCursor.getCount(); i++) {
            sortedPositions.add(i);
        }
    }

    protected void reverseSortList() {
        if (sortedPositions == null) {
            return;
        }

        Collections.reverse(sortedPositions);
    }

    protected int getSortedIndex(int pos) {
        return sortedPositions.get(pos);
    }

    public boolean moveToPosition(int position) {
        // The position is recorded even when out of range, and relative moves continue from it.
        // After moveToNext runs past the end, moveToPrevious returns to the last row.
        mPos = position;
        // A position outside the rows (an empty cursor included) returns false without moving the wrapped cursor.
        if (position >= 0 && position < sortedPositions.size()) {
            int sorted = getSortedIndex(position);
            return mCursor.moveToPosition(sorted);
        } else {
            Logger2.logDebug(LOGTAG, "ThreadMsgSortCursor---------->mSortList is empty------");

            return false;
        }
    }

    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    public boolean moveToLast() {
        // getCount comes from the wrapped cursor and matches the size of the list as long as the
        // row count has not changed since construction.
        return moveToPosition(getCount() - 1);
    }

    public boolean moveToNext() {
        return moveToPosition(mPos + 1);
    }

    public boolean moveToPrevious() {
        return moveToPosition(mPos - 1);
    }

    public boolean move(int offset) {
        return moveToPosition(mPos + offset);
    }

    public int getPosition() {
        return mPos;
    }
}
