/*
 * Lists three order request kinds, each with a label and a code string from "0" to "2", and
 * convertEnum maps a code back to its constant.
 */
package com.solnemex.android.beauty.beauty_utils;

public enum  OrderRequestType {
	TXT("文字","0"),VOICE("语音","1"),QUICK("快速","2");
	private String cnName;
	private String eName;
	
	public String getEName() {
		return eName;
	}

	public void setEName(String name) {
		this.eName = name;
	}

	private OrderRequestType(String cnName, String name) {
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
	 * Returns null for an unknown or null code; setEName changes matching.
	 */
	public static OrderRequestType convertEnum(String sStatus) {
		OrderRequestType[] ssts = OrderRequestType.values();
		for (OrderRequestType status : ssts) {
			if (status.getEName().equals(sStatus)) {
				return status;
			}
		}
		return null;
	}

}
