/*
 * Integer result codes: 0 marks success, 900 a JSON parsing error and 901 a server connection
 * error.
 */
package com.weldavel.game321sdk.data.constants;

public class ApiConstants {

	/**
	 * 操作成功
	 */
	public static final int CODE_SUCCESS = 0;
	/***
	 * json解析错误
	 */
	public static final int CODE_JSON_ERROR = 900;
	/***
	 * 服务器连接错误
	 */
	public static final int CODE_SERVER_ERROR = 901;

}
