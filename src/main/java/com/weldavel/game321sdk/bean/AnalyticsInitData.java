/*
 * A write-only holder, filled through setters and written by field rather than by accessor:
 * renaming any field, including those in the nested Metrics, changes the JSON key the server
 * receives. Metrics nests as an object under the metrics key.
 */
package com.weldavel.game321sdk.bean;

/**
 * Start-up log record; Gson writes it with these field names.
 */
public class AnalyticsInitData {

	private String app_key;
	private String device_id;
	private String idfa;
	/**
	 * is_debug and timestamp are primitives, so a record whose setters were never called still
	 * writes false and 0 instead of leaving them out.
	 */
	private boolean is_debug;
	private String sdk_name;
	private String sdk_version;
	private long timestamp;
	/**
	 * A null metrics is left out of the JSON, since Gson skips null fields by default.
	 */
	private Metrics metrics;

	public void setApp_key(String app_key) {
		this.app_key = app_key;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public void setIdfa(String idfa) {
		this.idfa = idfa;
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

	public void setMetrics(Metrics metrics) {
		this.metrics = metrics;
	}

	/**
	 * Device details of the start-up record.
	 */
	public static class Metrics {

		private String app_version;
		private String carrier;
		private String device;
		/**
		 * Unlike most keys here it has no underscore, so the key sent is exactly isbroken.
		 */
		private boolean isbroken;
		private String locale;
		private String network;
		private String os;
		private String os_version;
		private String resolution;

		public void setApp_version(String app_version) {
			this.app_version = app_version;
		}

		public void setCarrier(String carrier) {
			this.carrier = carrier;
		}

		public void setDevice(String device) {
			this.device = device;
		}

		public void setIsbroken(boolean isbroken) {
			this.isbroken = isbroken;
		}

		public void setLocale(String locale) {
			this.locale = locale;
		}

		public void setNetwork(String network) {
			this.network = network;
		}

		public void setOs(String os) {
			this.os = os;
		}

		public void setOs_version(String os_version) {
			this.os_version = os_version;
		}

		public void setResolution(String resolution) {
			this.resolution = resolution;
		}
	}
}
