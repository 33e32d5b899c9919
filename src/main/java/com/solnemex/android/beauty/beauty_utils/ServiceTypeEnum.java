/*
 * Lists five service types, each with a label and an id string from "1" to "5", and convertEnum
 * maps an id back to its constant.
 */
package com.solnemex.android.beauty.beauty_utils;

/*
 * 服务类型id，1.周边服务,2.交友娱乐,3.同城服务,4.紧急呼叫,5.群呼叫
 */
public enum  ServiceTypeEnum {
	zbfw("周边服务","1"),jyyl("交友娱乐","2"),thqb("同城服务","3"),
	jjhj("紧急呼叫","4"),group("群呼叫","5");
	private String cnName;
	private String eName;
	
	public String getEName() {
		return eName;
	}

	public void setEName(String name) {
		this.eName = name;
	}

	private ServiceTypeEnum(String cnName, String name) {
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
	 * Returns null for an unknown or null id; setEName changes matching for every caller.
	 */
	public static ServiceTypeEnum convertEnum(String sStatus) {
		ServiceTypeEnum[] stes = ServiceTypeEnum.values();
		for (ServiceTypeEnum status : stes) {
			if (status.getEName().equals(sStatus)) {
				return status;
			}
		}
		return null;
	}

}
