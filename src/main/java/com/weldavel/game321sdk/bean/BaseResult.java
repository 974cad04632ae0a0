package com.weldavel.game321sdk.bean;

import java.io.Serializable;

/**
 * Common reply of the account API: ret 0 means success. The server sends "msg"; code in the SDK
 * also reads "message", so the two-argument constructor fills both.
 */
public class BaseResult implements Serializable {

	private int ret;
	private String msg;
	private String message;

	public BaseResult() {
	}

	public BaseResult(int ret, String msg) {
		this.ret = ret;
		this.msg = msg;
		this.message = msg;
	}

	public int getRet() {
		return ret;
	}

	public void setRet(int ret) {
		this.ret = ret;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
