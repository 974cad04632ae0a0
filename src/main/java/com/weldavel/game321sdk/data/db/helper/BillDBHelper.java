/*
 * Reads, adds and deletes order records in the bill table through DBUtil, mapping rows to and from
 * BillEntity. Each method synchronizes on the shared BaseDBHelp.sHelp lock. The three database
 * methods get the DBUtil instance, run their query or change and close DBUtil before returning.
 * getBillList calls parseBillEntity for every row while it already holds the lock. Because Java
 * monitors are reentrant, that nested synchronized block does not deadlock.
 */
package com.weldavel.game321sdk.data.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.weldavel.game321sdk.bean.BillEntity;
import com.weldavel.game321sdk.data.constants.BillConstants;
import com.weldavel.game321sdk.data.db.DBUtil;
import com.weldavel.game321sdk.data.db.table.BillTable;

import java.util.ArrayList;
import java.util.List;

public class BillDBHelper extends BaseDBHelp {

	private static final String TAG = "BillDBHelper";

	/**
	 * 读取订单列表
	 * 
	 * @param context
	 * @param type
	 *            0:所有记录 ,1:googleplay, 2:三星
	 * @return
	 */
	public static List<BillEntity> getBillList(Context context, int type) {
		synchronized (BaseDBHelp.sHelp) {
			// 用时间倒序记录
			String orderBy = BillTable.COLUMN_TIME + " DESC";
			DBUtil dbUtil = DBUtil.getInstance(context);
			String selection = null;
			String[] selectionArgs = null;
			// Type 0 (BILL_TYPE_ALL) leaves the selection and args null, so every row is returned.
			// Any other value, such as 1, keeps only rows whose type column equals "1".
			if (type != BillConstants.BILL_TYPE_ALL) {
				selection = BillTable.COLUMN_TYPE + "= ?";
				selectionArgs = new String[] { String.valueOf(type) };
			}
			Cursor cursor = dbUtil.selectData(BillTable.TABLE_NAME, null,
					selection, selectionArgs, null, null, orderBy);

			// A null cursor makes the method return null instead of an empty list. A query with no
			// matching rows still returns an empty list, so callers see two different empty
			// results.
			if (cursor == null) {
				dbUtil.close();
				return null;
			}
			List<BillEntity> list = new ArrayList<BillEntity>();
			// Rows come back newest first because of the DESC order on the time column.
			while (cursor.moveToNext()) {
				list.add(parseBillEntity(cursor));
			}
			cursor.close();
			dbUtil.close();

			return list;
		}
	}

	/**
	 * 添加新订单
	 * 
	 * @param context
	 * @param billEntity
	 */
	public static void addBill(Context context, BillEntity billEntity) {
		synchronized (BaseDBHelp.sHelp) {
			DBUtil dbUtil = DBUtil.getInstance(context);
			ContentValues values = new ContentValues();
			values.put(BillTable.COLUMN_ORDER_ID, billEntity.getOrderId());
			values.put(BillTable.COLUMN_TYPE, billEntity.getType());
			values.put(BillTable.COLUMN_RESPONSE_DATA,
					billEntity.getResponseData());
			values.put(BillTable.COLUMN_SIGNATURE, billEntity.getSignature());
			values.put(BillTable.COLUMN_STATUS, billEntity.getState());
			values.put(BillTable.COLUMN_TIME, billEntity.getTime());
			// Duplicate check on order ID and type together. If a matching row exists, no insert
			// happens and nothing is updated. Calling addBill twice for the same order therefore
			// keeps one row, and the second call's values, such as a changed state, are not
			// written.
			String selection = BillTable.COLUMN_ORDER_ID + "= ? and "
					+ BillTable.COLUMN_TYPE + "= ?";
			String[] selectionArgs = new String[] { billEntity.getOrderId(),
					String.valueOf(billEntity.getType()) };
			Cursor cursor = dbUtil.selectData(BillTable.TABLE_NAME, null,
					selection, selectionArgs, null, null, null);
			// A null cursor is handled like an empty result, so the insert still runs.
			if (cursor == null || cursor.getCount() == 0) {
				dbUtil.insertData(BillTable.TABLE_NAME, values);
			}
			if (cursor != null) {
				cursor.close();
			}
			dbUtil.close();
		}
	}

	/**
	 * 删除指定订单
	 * 
	 * @param context
	 * @param orderId
	 */
	public static void deleteBill(Context context, String orderId) {
		synchronized (BaseDBHelp.sHelp) {
			String selection = BillTable.COLUMN_ORDER_ID + "= ?";
			String[] selectionArgs = new String[] { orderId };
			DBUtil dbUtil = DBUtil.getInstance(context);
			// Deletes every row with this order ID whatever its type. A Google Play order and a
			// Samsung order sharing the same ID would both be removed.
			dbUtil.deleteData(BillTable.TABLE_NAME, selection, selectionArgs);
			dbUtil.close();
		}
	}

	/**
	 * Reads the row the cursor currently points at, looking up each column by name. The caller
	 * must position the cursor first. Unlike the BaseDBHelp readers, this method has no null
	 * check, so a null cursor is not handled here.
	 */
	public static BillEntity parseBillEntity(Cursor cursor) {
		synchronized (BaseDBHelp.sHelp) {
			String orderId = cursor.getString(cursor
					.getColumnIndex(BillTable.COLUMN_ORDER_ID));
			int type = cursor.getInt(cursor.getColumnIndex(BillTable.COLUMN_TYPE));
			String responseData = cursor.getString(cursor
					.getColumnIndex(BillTable.COLUMN_RESPONSE_DATA));
			String signature = cursor.getString(cursor
					.getColumnIndex(BillTable.COLUMN_SIGNATURE));
			int state = cursor.getInt(cursor.getColumnIndex(BillTable.COLUMN_STATUS));
			// The time value is stored in milliseconds, as the column's comment states.
			long time = cursor.getLong(cursor.getColumnIndex(BillTable.COLUMN_TIME));
			BillEntity billEntity = new BillEntity();
			billEntity.setOrderId(orderId);
			billEntity.setType(type);
			billEntity.setResponseData(responseData);
			billEntity.setSignature(signature);
			billEntity.setState(state);
			billEntity.setTime(time);
			return billEntity;
		}
	}
}
