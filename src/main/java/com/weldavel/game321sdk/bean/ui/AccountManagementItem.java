/*
 * Extends AccountItem with an int hint, which is set once in the constructor. The bind account
 * string starts null and is only filled later through its setter.
 */
package com.weldavel.game321sdk.bean.ui;

import com.weldavel.game321sdk.data.enums.AccountType;

public class AccountManagementItem extends AccountItem {

	public int hint;
	private String bindAccount;

	public AccountManagementItem(AccountType accountType, int name, int resImg,
			int bgColor, int hint) {
		super(accountType, name, resImg, bgColor);
		this.hint = hint;
	}

	public void setBindAccount(String bindAccount) {
		this.bindAccount = bindAccount;
	}

	public String getBindAccount() {
		return bindAccount;
	}
}
