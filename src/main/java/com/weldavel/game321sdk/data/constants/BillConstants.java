/*
 * Integer codes for local order records. BILL_TYPE values are matched against the bill table's
 * type column, where 0 means all types when querying. BILL_STATUS values fill its state column.
 */
package com.weldavel.game321sdk.data.constants;

public class BillConstants {

	/**
	 * 全部的本地订单记录
	 */
	public static final int BILL_TYPE_ALL = 0;
	/**
	 * googleplay订单
	 */
	public static final int BILL_TYPE_GOOGLEPLAY = 1;
	/**
	 * samsung订单
	 */
	public static final int BILL_TYPE_SAMSUNG = 2;

	/**
	 * 未完成
	 */
	public static final int BILL_STATUS_PENDING = 0;
	/**
	 * 已完成
	 */
	public static final int BILL_STATUS_FINISH = 1;
}
