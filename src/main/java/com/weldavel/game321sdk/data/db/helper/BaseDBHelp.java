/*
 * Static column readers over an Android Cursor that return "", 0 or -1 when the cursor is null. It
 * also holds one shared instance that subclasses use as a lock.
 */
package com.weldavel.game321sdk.data.db.helper;

import android.database.Cursor;

public class BaseDBHelp {

	/**
	 * Lock object: each BillDBHelper method synchronizes on it, so database work through those
	 * helpers runs one call at a time.
	 */
	protected static final BaseDBHelp sHelp = new BaseDBHelp();

	public static int PAGE_COOUNT = 20;

	public static String GetColumnStr(Cursor cursor, String colName) {
		if (null == cursor) {
			return "";
		}
		return cursor.getString(GetColumnIndex(cursor, colName));
	}

	public static int GetColumnInt(Cursor cursor, String colName) {
		if (null == cursor) {
			return 0;
		}
		return cursor.getInt(GetColumnIndex(cursor, colName));
	}

	public static long GetColumnLong(Cursor cursor, String colName) {
		if (null == cursor) {
			return 0;
		}

		return cursor.getLong(GetColumnIndex(cursor, colName));
	}

	/**
	 * Returns -1 both for a null cursor and for a column name the cursor does not have.
	 */
	public static int GetColumnIndex(Cursor cursor, String colName) {
		if (null == cursor) {
			return -1;
		}
		return cursor.getColumnIndex(colName);
	}

}
