package com.weldavel.game321sdk.bean;

/**
 * Reply of the token login. Data is a non-static inner class, so code creates it with
 * result.new Data().
 */
public class TokenLoginResult extends BaseResult {

	private Data data;

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public class Data {

		private String id;
		/**
		 * "1" for a guest account, "0" otherwise.
		 */
		private String guest;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getGuest() {
			return guest;
		}

		public void setGuest(String guest) {
			this.guest = guest;
		}
	}
}
