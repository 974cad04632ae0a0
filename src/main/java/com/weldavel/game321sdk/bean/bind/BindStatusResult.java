/*
 * Result object that extends BaseResult with a Data payload. The payload holds one BindAccount for
 * each of four login kinds: guest, facebook, google and ngames. Any of the four can be null when
 * that kind was never set.
 */
package com.weldavel.game321sdk.bean.bind;

import com.weldavel.game321sdk.bean.BaseResult;

public class BindStatusResult extends BaseResult {

	private Data data;

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	/**
	 * Data is an inner, non-static class, so creating one directly needs an enclosing
	 * BindStatusResult instance.
	 */
	public class Data {

		private BindAccount guest;
		private BindAccount facebook;
		private BindAccount google;
		private BindAccount ngames;

		public BindAccount getGuest() {
			return guest;
		}

		public void setGuest(BindAccount guest) {
			this.guest = guest;
		}

		public BindAccount getFacebook() {
			return facebook;
		}

		public void setFacebook(BindAccount facebook) {
			this.facebook = facebook;
		}

		public BindAccount getGoogle() {
			return google;
		}

		public void setGoogle(BindAccount google) {
			this.google = google;
		}

		public BindAccount getNgames() {
			return ngames;
		}

		public void setNgames(BindAccount ngames) {
			this.ngames = ngames;
		}
	}
}
