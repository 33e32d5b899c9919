/*
 * Lists five order operations, each with a label and a code string from "0" to "4", and
 * convertEnum maps a received code back to its constant.
 */
package com.solnemex.android.beauty.beauty_utils;

/*
 * 订单操作类型
 */
public enum  OperateType {
	new_order("收到新订单","0"),cancel_order("取消订单","1"),passegner_get_on("乘客上车","2"),
	member_accept_order("有人应答请求","3"),finish_call_order("該呼叫已完成","4");
	private String cnName;
	private String eName;
	
	public String getEName() {
		return eName;
	}

	public void setEName(String name) {
		this.eName = name;
	}

	private OperateType(String cnName, String name) {
		this.cnName = cnName;
		this.eName = name;
	}

	public String getCnName() {
		return cnName;
	}

	public void setCnName(String cnName) {
		this.cnName = cnName;
	}
	
	/**
	 * Linear search by getEName; an unknown or null code returns null, and setEName changes which
	 * code matches.
	 */
	public static OperateType convertEnum(String sStatus) {
		OperateType[] ssts = OperateType.values();
		for (OperateType status : ssts) {
			if (status.getEName().equals(sStatus)) {
				return status;
			}
		}
		return null;
	}

}
