/*
 * Plain UI item that pairs an AccountType with three int values for its name, image and background
 * color. All of its fields are public and mutable.
 */
package com.weldavel.game321sdk.bean.ui;

import com.weldavel.game321sdk.data.enums.AccountType;

public class AccountItem {

	public AccountType accountType;
	public int name;
	public int resImg;
	public int bgColor;

	public AccountItem(AccountType accountType, int name, int resImg,
			int bgColor) {
		this.accountType = accountType;
		this.name = name;
		this.resImg = resImg;
		this.bgColor = bgColor;
	}

}
