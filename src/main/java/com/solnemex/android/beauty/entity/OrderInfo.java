/*
 * Serializable bean that carries one order's fields between components: status, start and end
 * text, distance, coordinates, voice URL and passenger mobile. Every field has a plain getter and
 * setter pair, with no validation and no derived values. The fields are package-private, so code
 * in the same package can also read them directly. Implementing Serializable lets the whole object
 * be written to a Bundle or a stream, as long as every field stays serializable.
 */
package com.solnemex.android.beauty.entity;

import java.io.Serializable;

public class OrderInfo implements Serializable {
	String status;
	Integer bondId;
	/**
	 * Stored as a primitive boolean while the accessors use Boolean, so passing null to setIsGrab
	 * or setIsSuccess throws a NullPointerException on unboxing. Both flags read false until they
	 * are set.
	 */
	boolean isGrab;
	boolean isSuccess;
	String voiceUrl;
	String distanceStr;
	String fromStr;
	String toStr;

	String msgBodySequence;
	String orderId;
	String useCarTime;
	/**
	 * Defaults to an empty string, so getInvalidTime returns "" rather than null unless null is
	 * set explicitly. The String fields without an initializer read null until they are set.
	 */
	String invalidTime = "";
	String type;
	String description;
	/**
	 * The coordinates default to 0, so an unset point reads as 0,0 and callers cannot tell it
	 * apart from a real position at 0,0.
	 */
	double passengerLongitudeDouble = 0;
	double passengerlatitudeDouble = 0;
	double goalLongitudeDouble = 0;
	double goalLatitudeDouble = 0;
	/**
	 * Empty by default, like invalidTime, so getPasengerMobile returns "" rather than null before
	 * it is set.
	 */
	String pasengerMobile = "";

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Integer getBondId() {
		return bondId;
	}

	public void setBondId(Integer bondId) {
		this.bondId = bondId;
	}

	public Boolean getIsGrab() {
		return isGrab;
	}

	public void setIsGrab(Boolean isGrab) {
		this.isGrab = isGrab;
	}

	public Boolean getIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(Boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public String getVoiceUrl() {
		return this.voiceUrl;
	}

	public void setVoiceUrl(String voiceUrl) {
		this.voiceUrl = voiceUrl;
	}

	public String getDistanceStr() {
		return this.distanceStr;
	}

	public void setDistanceStr(String distanceStr) {
		this.distanceStr = distanceStr;
	}

	public String getFromStr() {
		return this.fromStr;
	}

	public void setFromStr(String fromStr) {
		this.fromStr = fromStr;
	}

	public String getToStr() {
		return this.toStr;
	}

	public void setToStr(String toStr) {
		this.toStr = toStr;
	}

	public String getMsgBodySequence() {
		return this.msgBodySequence;
	}

	public void setMsgBodySequence(String msgBodySequence) {
		this.msgBodySequence = msgBodySequence;
	}

	public String getUseCarTime() {
		return this.useCarTime;
	}

	public void setUseCarTime(String useCarTime) {
		this.useCarTime = useCarTime;
	}

	public String getInvalidTime() {
		return this.invalidTime;
	}

	public void setInvalidTime(String invalidTime) {
		this.invalidTime = invalidTime;
	}

	public double getPassengerLongitudeDouble() {
		return passengerLongitudeDouble;
	}

	public void setPassengerLongitudeDouble(double passengerLongitudeDouble) {
		this.passengerLongitudeDouble = passengerLongitudeDouble;
	}

	public double getPassengerlatitudeDouble() {
		return passengerlatitudeDouble;
	}

	public void setPassengerlatitudeDouble(double passengerlatitudeDouble) {
		this.passengerlatitudeDouble = passengerlatitudeDouble;
	}

	public double getGoalLongitudeDouble() {
		return goalLongitudeDouble;
	}

	public void setGoalLongitudeDouble(double goalLongitudeDouble) {
		this.goalLongitudeDouble = goalLongitudeDouble;
	}

	public double getGoalLatitudeDouble() {
		return goalLatitudeDouble;
	}

	public void setGoalLatitudeDouble(double goalLatitudeDouble) {
		this.goalLatitudeDouble = goalLatitudeDouble;
	}

	public String getPasengerMobile() {
		return pasengerMobile;
	}

	public void setPasengerMobile(String pasengerMobile) {
		this.pasengerMobile = pasengerMobile;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
