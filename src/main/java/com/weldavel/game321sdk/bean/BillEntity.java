package com.weldavel.game321sdk.bean;

/**
 * A bill kept in the local database until the payment server has verified it.
 * type: 1 Google Play, 2 Samsung (see BillConstants); state: 0 pending, 1 finished; time in ms.
 */
public class BillEntity {

	private String orderId;
	private int type;
	private String responseData;
	private String signature;
	private int state;
	private long time;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getResponseData() {
		return responseData;
	}

	public void setResponseData(String responseData) {
		this.responseData = responseData;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
