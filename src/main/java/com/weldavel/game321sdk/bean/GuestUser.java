/*
 * Serializable holder for two pairs of credentials: the guest login's ID and token, and the user
 * ID and token that replace them after binding. All four fields start null and are only read or
 * written through plain getters and setters.
 */
package com.weldavel.game321sdk.bean;

import java.io.Serializable;

public class GuestUser implements Serializable{
	/**
	 *	游客登录的ID与Token
	 */
	private String guestId;
	private String guestToken;
	
	/**
	 * 绑定成功后切换的用户ID与Token
	 */
	private String currentUserId;
	private String currentUserToken;
	
	public String getGuestId() {
		return guestId;
	}
	public void setGuestId(String guestId) {
		this.guestId = guestId;
	}
	public String getGuestToken() {
		return guestToken;
	}
	public void setGuestToken(String guestToken) {
		this.guestToken = guestToken;
	}
	public String getCurrentUserId() {
		return currentUserId;
	}
	public void setCurrentUserId(String currentUserId) {
		this.currentUserId = currentUserId;
	}
	public String getCurrentUserToken() {
		return currentUserToken;
	}
	public void setCurrentUserToken(String currentUserToken) {
		this.currentUserToken = currentUserToken;
	}
	
	
}
