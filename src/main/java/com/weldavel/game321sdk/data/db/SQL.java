/*
 * Holds the CREATE TABLE IF NOT EXISTS statement for the bill table, built from BillTable's names.
 * It defines an autoincrement _id key, text order ID, response data and signature, integer type
 * and state, and a LONG time column.
 */
package com.weldavel.game321sdk.data.db;

import com.weldavel.game321sdk.data.db.table.BillTable;

public class SQL {

	public SQL() {
	}

	/**
	 * 订单表
	 */
	public static final String CREATE_TABLE_BILL = "CREATE TABLE IF NOT EXISTS "
			+ BillTable.TABLE_NAME + "(" + BillTable._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + BillTable.COLUMN_ORDER_ID
			+ " TEXT , " + BillTable.COLUMN_TYPE + " INTEGER , "
			+ BillTable.COLUMN_RESPONSE_DATA + " TEXT , "
			+ BillTable.COLUMN_SIGNATURE + " TEXT , "
			+ BillTable.COLUMN_STATUS + " INTEGER , "
			+ BillTable.COLUMN_TIME + " LONG)";

}
