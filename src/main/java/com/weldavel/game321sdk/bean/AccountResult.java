package com.weldavel.game321sdk.bean;

/**
 * Login or bind reply. accountType is not sent by the server; the SDK sets it after parsing.
 */
public class AccountResult extends BaseResult {

	private Data data;
	private int accountType;

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}
}
