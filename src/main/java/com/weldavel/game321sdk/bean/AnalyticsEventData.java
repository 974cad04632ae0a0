package com.weldavel.game321sdk.bean;

import java.util.List;
import java.util.Map;

/**
 * Event log record: a list of events with the app and device they came from; Gson writes it with
 * these field names.
 */
public class AnalyticsEventData {

	private String app_key;
	private String device_id;
	private boolean is_debug;
	private String sdk_name;
	private String sdk_version;
	private long timestamp;
	private List<EventData> events;

	public void setApp_key(String app_key) {
		this.app_key = app_key;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public void setIs_debug(boolean is_debug) {
		this.is_debug = is_debug;
	}

	public void setSdk_name(String sdk_name) {
		this.sdk_name = sdk_name;
	}

	public void setSdk_version(String sdk_version) {
		this.sdk_version = sdk_version;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setEvents(List<EventData> events) {
		this.events = events;
	}

	/**
	 * One event: its name, its values and when it happened (ms).
	 */
	public static class EventData {

		private String name;
		private Map<String, Object> values;
		private long time;

		public void setName(String name) {
			this.name = name;
		}

		public void setValues(Map<String, Object> values) {
			this.values = values;
		}

		public void setTime(long time) {
			this.time = time;
		}
	}
}
