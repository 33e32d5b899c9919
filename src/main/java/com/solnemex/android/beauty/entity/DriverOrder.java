/*
 * Holds one ride order between a driver and a passenger, filled either through setters or from a
 * server JSON object. The JSON constructor copies only keys that are present and maps several
 * differently named keys onto fields. Other fields, such as the comment ranks, tips, carId and
 * driverResponse, are set only through setters. Coordinates and times are kept as strings, exactly
 * as read.
 */
package com.solnemex.android.beauty.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverOrder implements Serializable {

	private Integer id;
	private String startAddr; 
	private String endAddr; 
	private String startLongi; 
	private String startlati; 
	private String endLongi; 
	private String endLati; 
	private Integer carId; 
	private String driverName; 
	private String driverTel;
	private String startTime;
	private String passengerName;
	private String passengerTel;
	private String orderType;
	/**
	 * Numeric order status read from the JSON "status" key; the String status field below is never
	 * filled by the JSON constructor.
	 */
	private Integer orderStatus;
	private String message;
	private Integer passengerId;
	private Integer driverId;
	private String status;
	/**
	 * Comment ranks are nullable Doubles, left null by the JSON constructor until a setter assigns
	 * them.
	 */
	private  Double fromDriverCommentRank;
	private String fromDriverCommentText;
	private Double fromPassengerCommentRank;
	private String fromPassengerCommentText;
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public Double getFromDriverCommentRank() {
		return fromDriverCommentRank;
	}
	public void setFromDriverCommentRank(Double fromDriverCommentRank) {
		this.fromDriverCommentRank = fromDriverCommentRank;
	}
	public String getFromDriverCommentText() {
		return fromDriverCommentText;
	}
	public void setFromDriverCommentText(String fromDriverCommentText) {
		this.fromDriverCommentText = fromDriverCommentText;
	}
	public Double getFromPassengerCommentRank() {
		return fromPassengerCommentRank;
	}
	public void setFromPassengerCommentRank(Double fromPassengerCommentRank) {
		this.fromPassengerCommentRank = fromPassengerCommentRank;
	}
	public String getFromPassengerCommentText() {
		return fromPassengerCommentText;
	}
	public void setFromPassengerCommentText(String fromPassengerCommentText) {
		this.fromPassengerCommentText = fromPassengerCommentText;
	}
	public Integer getPassengerId() {
		return passengerId;
	}
	public void setPassengerId(Integer passengerId) {
		this.passengerId = passengerId;
	}
	public Integer getDriverId() {
		return driverId;
	}
	public void setDriverId(Integer driverId) {
		this.driverId = driverId;
	}
	public String getPassengerName() {
		return passengerName;
	}
	public void setPassengerName(String passengerName) {
		this.passengerName = passengerName;
	}
	public String getPassengerTel() {
		return passengerTel;
	}
	public void setPassengerTel(String passengerTel) {
		this.passengerTel = passengerTel;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	/**
	 * Reads each key only if present, so absent keys leave fields at their defaults (null, or 0.0
	 * for price). All reads share one try block: a JSONException on one key, such as a non-numeric
	 * "id", skips every key after it. The exception is only printed, so the caller still gets a
	 * partly filled object.
	 */
	public DriverOrder(JSONObject json)
	{
		try{
			if(json.has("id"))this.id=json.getInt("id");
			// JSON key names differ from field names here: "addr" and "destination" fill the start
			// and end addresses, and "longti" and "lati" fill the start coordinates.
			if(json.has("addr"))this.startAddr=json.getString("addr");
			if(json.has("destination"))this.endAddr=json.getString("destination");
			if(json.has("longti"))this.startLongi=json.getString("longti");
			if(json.has("lati"))this.startlati=json.getString("lati");
			if(json.has("endLongi"))this.endLongi=json.getString("endLongi");
			if(json.has("endLati"))this.endLati=json.getString("endLati");
			if(json.has("driverId"))this.driverId=json.getInt("driverId");
			if(json.has("driverName"))this.driverName=json.getString("driverName");
			// "driverPhoneNum" fills driverTel, and "passengerPhoneNum" below fills passengerTel.
			if(json.has("driverPhoneNum"))this.driverTel=json.getString("driverPhoneNum");
			// The "createTimeStr" key fills startTime, not the createTimeStr field, which stays
			// null unless its setter is called.
			if(json.has("createTimeStr"))this.startTime=json.getString("createTimeStr");
			if(json.has("passengerName"))this.passengerName=json.getString("passengerName");
			if(json.has("passengerPhoneNum"))this.passengerTel=json.getString("passengerPhoneNum");
			if(json.has("type"))this.orderType=json.getString("type");
			if(json.has("status"))this.orderStatus=json.getInt("status");
			if(json.has("peopleCount"))this.peopleCount=json.getInt("peopleCount");
			// price is a primitive double and reads as 0.0 when the key is absent, while payPrice
			// is a Double and stays null, so callers must check the two differently.
			if(json.has("price"))this.price=json.getDouble("price");
			if(json.has("bondId"))this.bondId=json.getInt("bondId");
			if(json.has("useTimeStr"))this.useTimeStr=json.getString("useTimeStr");
			if(json.has("payPrice"))this.payPrice=json.getDouble("payPrice");
		}catch(JSONException e){
			e.printStackTrace();
		}

	}
	private Integer peopleCount;
	public Integer getPeopleCount() {
		return peopleCount;
	}
	/**
	 * Writes peopleCount, which the JSON constructor fills from the "peopleCount" key.
	 */
	public void setPeopleNum(Integer peopleNum) {
		this.peopleCount = peopleNum;
	}
	private double price;
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	private String driverResponse;
	/**
	 * Leaves every field at its default, for building an order through setters.
	 */
	public DriverOrder()
	{

	}
	public String getDriverResponse() {
		return driverResponse;
	}
	public void setDriverResponse(String driverResponse) {
		this.driverResponse = driverResponse;
	}
	public Integer getTips() {
		return tips;
	}
	public void setTips(Integer tips) {
		this.tips = tips;
	}
	private Integer tips;
	private String createTimeStr;
	public String getCreateTimeStr() {
		return createTimeStr;
	}
	public void setCreateTimeStr(String createTimeStr) {
		this.createTimeStr = createTimeStr;
	}

	private Integer bondId;
	private String useTimeStr;
	private Double payPrice;

	public Double getPayPrice() {
		return payPrice;
	}
	public void setPayPrice(Double payPrice) {
		this.payPrice = payPrice;
	}
	public String getUseTimeStr() {
		return useTimeStr;
	}
	public void setUseTimeStr(String useTimeStr) {
		this.useTimeStr = useTimeStr;
	}
	public Integer getBondId() {
		return bondId;
	}
	public void setBondId(Integer bondId) {
		this.bondId = bondId;
	}
	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}


	public String getStartAddr() {
		return this.startAddr;
	}

	public void setStartAddr(String startAddr) {
		this.startAddr = startAddr;
	}


	public String getEndAddr() {
		return this.endAddr;
	}

	public void setEndAddr(String endAddr) {
		this.endAddr = endAddr;
	}


	public String getStartLongi() {
		return this.startLongi;
	}

	public void setStartLongi(String startLongi) {
		this.startLongi = startLongi;
	}


	public String getStartlati() {
		return this.startlati;
	}

	public void setStartlati(String startlati) {
		this.startlati = startlati;
	}


	public String getEndLongi() {
		return this.endLongi;
	}

	public void setEndLongi(String endLongi) {
		this.endLongi = endLongi;
	}


	public String getEndLati() {
		return this.endLati;
	}

	public void setEndLati(String endLati) {
		this.endLati = endLati;
	}


	/**
	 * carId is never read from JSON; only this setter assigns it.
	 */
	public Integer getCarId() {
		return this.carId;
	}

	public void setCarId(Integer carId) {
		this.carId = carId;
	}


	public String getDriverName() {
		return this.driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}


	public String getDriverTel() {
		return this.driverTel;
	}

	public void setDriverTel(String driverTel) {
		this.driverTel = driverTel;
	}

	public String getStartTime() {
		return this.startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}


	/**
	 * Holds the JSON "type" value as given, unparsed.
	 */
	public String getOrderType() {
		return this.orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}


	/**
	 * Returns null when the JSON had no "status" key or an earlier read failed in the constructor.
	 */
	public Integer getOrderStatus() {
		return this.orderStatus;
	}

	public void setOrderStatus(Integer orderStatus) {
		this.orderStatus = orderStatus;
	}

}
