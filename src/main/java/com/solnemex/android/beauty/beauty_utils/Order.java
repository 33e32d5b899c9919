/*
 * Carries one order as public fields: start and end addresses with coordinates, fee, status, two
 * phone numbers, an operation id and a voice link. It implements Serializable, so the whole object
 * can go through Java serialization.
 */
package com.solnemex.android.beauty.beauty_utils;

import java.io.Serializable;

public class Order implements Serializable {

	public int id;
	public int type;
	public long time;
	public String addrStart;
	public String addrEnd;
	public double addrStartLatitude;
	public double addrStartLongitude;
	public double addrEndLatitude;
	public double addrEndLongitude;
	public double fee;
	public String driverPhoneNum;
	public int status;
	public String phoneNum;
	public String operateId;
	public String voiceUrl;

	/**
	 * The argument order differs from the field order: driverPhoneNum comes second, before type.
	 * Positional calls must follow this signature, not the field list.
	 */
	public Order(int id, String driverPhoneNum, int type, long time, String addrStart, String addrEnd,
			double addrStartLatitude, double addrStartLongitude, double addrEndLatitude, double addrEndLongitude,
			double fee,int status,String phoneNum,String operateId,String voiceUrl) {
		this.id = id;
		this.type = type;
		this.time = time;
		this.addrStart = addrStart;
		this.addrEnd = addrEnd;
		this.addrStartLatitude = addrStartLatitude;
		this.addrStartLongitude = addrStartLongitude;
		this.addrEndLatitude = addrEndLatitude;
		this.addrEndLongitude = addrEndLongitude;
		this.fee = fee;
		this.driverPhoneNum = driverPhoneNum;
		this.status = status;
		this.phoneNum = phoneNum;
		this.operateId = operateId;
		this.voiceUrl = voiceUrl;
	}
}
