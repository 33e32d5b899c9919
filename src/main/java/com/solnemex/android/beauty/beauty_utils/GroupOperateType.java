/*
 * Names three group operations, each with a label and a code string from "0" to "2", and resolves
 * a code back to its constant.
 */
package com.solnemex.android.beauty.beauty_utils;

public enum  GroupOperateType {
	add("添加群","0"),edit("修改群","1"),join("加入群","2");

	private String cnName;
	private String eName;
	
	public String getEName() {
		return eName;
	}

	public void setEName(String name) {
		this.eName = name;
	}

	private GroupOperateType(String cnName, String name) {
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
	 * An unknown or null code returns null; setEName changes what matches here.
	 */
	public static GroupOperateType convertEnum(String sStatus) {
		GroupOperateType[] ssts = GroupOperateType.values();
		for (GroupOperateType status : ssts) {
			if (status.getEName().equals(sStatus)) {
				return status;
			}
		}
		return null;
	}

}
