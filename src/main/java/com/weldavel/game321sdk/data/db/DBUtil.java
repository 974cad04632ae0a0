package com.weldavel.game321sdk.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weldavel.analytics.utils.LogUtil;

/**
 * The SDK's database. One helper per process; its close() (SQLiteOpenHelper's) closes the
 * database, and the next call opens it again, so callers may close it after each use.
 */
public class DBUtil extends SQLiteOpenHelper {

	private static final String TAG = "DBUtil";

	private static final String DB_NAME = "sdk_data.db";

	private static final int DB_VERSION = 1;

	private static DBUtil sInstance;

	private DBUtil(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static synchronized DBUtil getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DBUtil(context.getApplicationContext());
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL.CREATE_TABLE_BILL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only one version so far; the table is created if it is missing.
		db.execSQL(SQL.CREATE_TABLE_BILL);
	}

	/**
	 * A query with the values of the selection passed as selectionArgs; null on error.
	 */
	public Cursor selectData(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		try {
			SQLiteDatabase db = getReadableDatabase();
			return db.query(table, columns, selection, selectionArgs, groupBy,
					having, orderBy);
		} catch (SQLException e) {
			LogUtil.e(TAG, "selectData " + table, e);
			return null;
		}
	}

	/**
	 * The new row id, -1 on error.
	 */
	public long insertData(String table, ContentValues values) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			return db.insert(table, null, values);
		} catch (SQLException e) {
			LogUtil.e(TAG, "insertData " + table, e);
			return -1;
		}
	}

	/**
	 * The number of rows removed, 0 on error.
	 */
	public int deleteData(String table, String whereClause, String[] whereArgs) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			return db.delete(table, whereClause, whereArgs);
		} catch (SQLException e) {
			LogUtil.e(TAG, "deleteData " + table, e);
			return 0;
		}
	}
}
