/*
 * ErrorData is a static nested class, so it is created on its own with new ErrorInfo.ErrorData(),
 * filled through its setters and then attached with setMsg; neither class has getters, so the
 * fields are only read when the report is written as JSON.
 */
package com.weldavel.game321sdk.bean;

/**
 * Error report, sent as JSON: {"msg":{...ErrorData...}}.
 */
public class ErrorInfo {

	private ErrorData msg;

	public void setMsg(ErrorData msg) {
		this.msg = msg;
	}

	public static class ErrorData {

		private String appVersion;
		private String deviceName;
		private String osVersion;
		private String appId;
		private String os;
		private String sdkVersion;
		private String tag;
		/**
		 * A primitive long, so a report never given a timestamp still carries 0.
		 */
		private long timestamp;
		/**
		 * Holds text, not a Throwable, so the caller turns the error into a string before setting
		 * it.
		 */
		private String exception;

		public void setAppVersion(String appVersion) {
			this.appVersion = appVersion;
		}

		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
		}

		public void setOsVersion(String osVersion) {
			this.osVersion = osVersion;
		}

		public void setAppId(String appId) {
			this.appId = appId;
		}

		public void setOs(String os) {
			this.os = os;
		}

		public void setSdkVersion(String sdkVersion) {
			this.sdkVersion = sdkVersion;
		}

		public void setTag(String tag) {
			this.tag = tag;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		public void setException(String exception) {
			this.exception = exception;
		}
	}
}
