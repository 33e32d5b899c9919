/*
 * Serializable holder of the passenger's phone number, read through getPhoneNum.
 */
package com.solnemex.android.beauty.entity;

import java.io.Serializable;

/**
 * The passenger of the current taxi order (DriverApp.getServicePassenger).
 */
public class Passenger implements Serializable {

	private String phoneNum;

	public String getPhoneNum() {
		return phoneNum;
	}
}
