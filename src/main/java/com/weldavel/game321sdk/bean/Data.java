package com.weldavel.game321sdk.bean;

import java.io.Serializable;

/**
 * The account of a login reply. Serializable, since it travels inside the LOGIN_USER extra.
 */
public class Data implements Serializable {

	private String id;
	private String token;
	private String fbUserId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getFbUserId() {
		return fbUserId;
	}

	public void setFbUserId(String fbUserId) {
		this.fbUserId = fbUserId;
	}
}
