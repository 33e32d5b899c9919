/*
 * Holds five notice order states, each with a label and a code string from "0" to "4", and
 * convertEnum maps a code back to its state.
 */
package com.solnemex.android.beauty.beauty_utils;

public class NoticeOrderStatusEnum {

	/**
	 * 通知订单状态
	 */
	public enum OrderStatus {
		REPLY("响应","0"),REFUSE("拒绝","1"),CANCEL("取消","2"),
		NOT_RESPONSE("未响应","3"),CONFIRM("已确认","4");

		private String cnName;
		private String value;
		
		private OrderStatus(String cnName, String value) {
			this.cnName = cnName;
			this.value = value;
		}

		/**
		 * Compares against getVaule, so setVaule changes the matches for every caller; no match,
		 * including null, returns null.
		 */
		public static OrderStatus convertEnum(String vaule) {
			OrderStatus[] statuss = OrderStatus.values();
			for (OrderStatus status : statuss) {
				if (status.getVaule().equals(vaule)) {
					return status;
				}
			}
			return null;
		}

		public String getCnName() {
			return cnName;
		}

		public void setCnName(String cnName) {
			this.cnName = cnName;
		}

		public String getVaule() {
			return value;
		}

		public void setVaule(String vaule) {
			this.value = vaule;
		}
		
	}

}
