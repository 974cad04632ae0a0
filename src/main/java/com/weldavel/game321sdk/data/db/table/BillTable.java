/*
 * Table and column names for the bill table, used by SQL's CREATE statement and by BillDBHelper's
 * queries. The _ID column comes from BaseColumns. The names are static but not final.
 */
package com.weldavel.game321sdk.data.db.table;

import android.provider.BaseColumns;

public class BillTable implements BaseColumns {

	public static String TABLE_NAME = "bill";

	/** 订单号 */
	public static String COLUMN_ORDER_ID = "order_id";
	/** 订单类型 @see BillConstants */
	public static String COLUMN_TYPE = "type";
	/**
	 * 订单信息
	 */
	public static String COLUMN_RESPONSE_DATA = "response_data";
	/**
	 * 购买时候的签名
	 */
	public static String COLUMN_SIGNATURE = "signature";
	/**
	 * 状态 0未完成， 1已完成
	 */
	public static String COLUMN_STATUS = "state";
	/**
	 * 时间 毫秒
	 */
	public static String COLUMN_TIME = "time";

}
