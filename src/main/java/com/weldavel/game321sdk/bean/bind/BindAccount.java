package com.weldavel.game321sdk.bean.bind;

/**
 * One bound account in the bind-status reply; only its display name is sent.
 */
public class BindAccount {

	private String name;

	public String getName() {
		return name;
	}
}
