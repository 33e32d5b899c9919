/*
 * Holds only constants: column names and message ids as strings, and two enums tied to integer
 * codes. OrderStatus.convertEnum is the one lookup, and it scans the values in declaration order.
 */
package com.solnemex.android.beauty.beauty_utils;

/**
 * Column names of the local chat table, socket message ids and the enums of the socket
 * operations and the taxi order states.
 */
public class Constants {

	/**
	 * Columns of the SQLite table local_msg (DatabaseHelper). Changing a name breaks an existing
	 * database.
	 */
	public static class TABLE_COL {
		public static final String ID = "id";
		/** "1" received, else sent */
		public static final String SOURCE_TYPE = "source_type";
		public static final String USER_TYPE = "user_type";
		/** the other party's phone */
		public static final String USER_ID = "user_id";
		/** "1" text, "2" voice */
		public static final String MSG_TYPE = "msg_type";
		public static final String MSG_CONTENT = "msg_content";
		/** "1" unread, "2" read */
		public static final String UNREAD = "unread";
		/** milliseconds */
		public static final String TIME = "msg_time";
		/** the current member's id */
		public static final String MY_USER_ID = "my_user_id";
	}

	/**
	 * Message ids of the socket frames (4 hex characters). Centre to terminal ids start with 8,
	 * terminal to centre ids with 0.
	 */
	public static class SocketCmd {
		/** centre's general reply */
		public static final String COMMONE_MSG_ID = "8001";
		public static final String CENTER_PUSH_NEW_ORDER_MSG_ID = "8B00";
		/** result of grabbing an order (accepted with 0B01) */
		public static final String CENTER_PUSH_GET_ORDER_RESULT_MSG_ID = "8B01";
		public static final String CENTER_PUSH_CANCEL_ORDER_MSG_ID = "8B09";
		public static final String CENTER_PUSH_ORDER_PRICE_MSG_ID = "8B0A";
		public static final String CENTER_PUSH_PASSENGER_FINISH_ORDER_MSG_ID = "8B0B";
		public static final String CENTER_PUSH_SYSYTEM_PARAMETER_MSG_ID = "8103";
		public static final String CENTER_PUSH_DRIVER_FORCE_DOWN_MSG_ID = "8B0C";
		public static final String CENTER_PUSH_PASSENGER_PAY_INFO_MSG_ID = "8B0D";
		/** terminal's general reply to a centre push */
		public static final String RECEIVE_CONFIRM_ORDER_REPLY_COMMMON_REPLY_MSG_ID = "0001";
		public static final String DRIVER_FINISH_ORDER_MSG_ID = "0B07";
		public static final String DRIVER_CANCEL_ORDER_MSG_ID = "0B08";
	}

	/**
	 * The operation waiting for the centre's general reply. 0 means none, so no value is 0.
	 */
	public enum SocketOperate {
		GET_ORDER(1), FINISH_ORDER(2), CANCEL_ORDER(3), ON_OFF_DUTY(4);

		/**
		 * The value is a boxed Integer, so compare it with equals rather than ==.
		 */
		private Integer value;

		private SocketOperate(Integer value) {
			this.value = value;
		}

		public Integer getValue() {
			return value;
		}
	}

	/**
	 * States of a taxi order (DriverOrder.getOrderStatus()); 0 is a new order nobody took yet.
	 */
	public enum OrderStatus {
		NEW("新订单", 0), UNFINISHED("未完成", 1), FINISHED("已完成", 2), CANCEL("已取消", 3);

		/**
		 * Chinese label for display.
		 */
		private String cnName;
		private Integer value;

		private OrderStatus(String cnName, Integer value) {
			this.cnName = cnName;
			this.value = value;
		}

		/**
		 * The state of the given value; null or an unknown value returns null.
		 */
		public static OrderStatus convertEnum(Integer value) {
			// Calls equals on each constant's value, so a null argument matches nothing; for
			// example, 2 gives FINISHED.
			for (OrderStatus status : OrderStatus.values()) {
				if (status.getVauleInt().equals(value)) {
					return status;
				}
			}
			return null;
		}

		public String getCnName() {
			return cnName;
		}

		public Integer getVauleInt() {
			return value;
		}
	}
}
