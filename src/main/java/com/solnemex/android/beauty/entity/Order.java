/*
 * Holds one service request with its creator, the members who accepted, cancelled or confirmed it,
 * and a notice record, built through setters or from a server JSON object. The JSON constructor
 * copies present keys and builds nested Member and OrderNoticeMember objects from their
 * sub-objects. It also derives two values: the countdown length from the service type, and the
 * voice URL from a fixed base. createTime, serviceItem and serviceItemId are never set from JSON.
 */
package com.solnemex.android.beauty.entity;

import com.solnemex.android.beauty.beauty_utils.ServiceTypeEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Order implements Serializable {
	private Integer id;
	/**
	 * serviceItem is set only by the six-argument constructor or setServiceItem.
	 */
	private ServiceItem serviceItem;
	private Member member;
	private Integer serviceItemId;
	private Member acceptOrderMember;
	private Member cancelAcceptOrderMember;
	private OrderNoticeMember orderNoticeMember;
	private Member confirmMember;
	/**
	 * Public field that also backs isAccept() and setAccept(); both paths read and write the same
	 * value.
	 */
	public boolean isAccept;
	/**
	 * Defaults to false and is not read from JSON.
	 */
	private boolean createCancel=false;
	public boolean isCreateCancel() {
		return createCancel;
	}
	public void setCreateCancel(boolean createCancel) {
		this.createCancel = createCancel;
	}
	public Member getCancelAcceptOrderMember() {
		return cancelAcceptOrderMember;
	}
	public void setCancelAcceptOrderMember(Member cancelAcceptOrderMember) {
		this.cancelAcceptOrderMember = cancelAcceptOrderMember;
	}
	public Member getConfirmMember() {
		return confirmMember;
	}
	public void setConfirmMember(Member confirmMember) {
		this.confirmMember = confirmMember;
	}
	/**
	 * Countdown value, 60 by default; the JSON constructor raises it to 1800 for the group and
	 * thqb service types.
	 */
	public Integer downCountValue =60;
	public OrderNoticeMember getOrderNoticeMember() {
		return orderNoticeMember;
	}
	public void setOrderNoticeMember(OrderNoticeMember orderNoticeMember) {
		this.orderNoticeMember = orderNoticeMember;
	}
	/**
	 * Primitive, so it reads 0 when the JSON has no "responseNum" key.
	 */
	public int responseNum;
	public int getResponseNum() {
		return responseNum;
	}
	public void setResponseNum(int responseNum) {
		this.responseNum = responseNum;
	}
	public Integer getDownCountValue() {
		return downCountValue;
	}
	public void setDownCountValue(Integer downCountValue) {
		this.downCountValue = downCountValue;
	}
	public Member getAcceptOrderMember() {
		return acceptOrderMember;
	}
	public void setAcceptOrderMember(Member acceptOrderMember) {
		this.acceptOrderMember = acceptOrderMember;
	}
	/**
	 * Filled only by the six-argument constructor or setCreateTime; JSON supplies createTimeStr
	 * instead.
	 */
	private Date createTime;
	private String status;
	private String requestType;
	private String requestMsg;
	private String latitude;
	private String longitude;
	private String startAddr;
	private String serviceItemName;
	private String createTimeStr;
	private String creator;
	private Integer creatorId;
	private String creatorMobile;
	private String creatorMemberPhotoPath;
	public String getCreatorMemberPhotoPath() {
		return creatorMemberPhotoPath;
	}
	public void setCreatorMemberPhotoPath(String creatorMemberPhotoPath) {
		this.creatorMemberPhotoPath = creatorMemberPhotoPath;
	}
	private String serviceType;
	public String getServiceType() {
		return serviceType;
	}
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	public boolean isAccept() {
		return isAccept;
	}
	public void setAccept(boolean isAccept) {
		this.isAccept = isAccept;
	}
	public String getCreatorMobile() {
		return creatorMobile;
	}
	public void setCreatorMobile(String creatorMobile) {
		this.creatorMobile = creatorMobile;
	}
	private String distanceStr;
	public String getDistanceStr() {
		return distanceStr;
	}
	public void setDistanceStr(String distanceStr) {
		this.distanceStr = distanceStr;
	}
	private String voiceUrl;
	public String getVoiceUrl() {
		return voiceUrl;
	}
	public void setVoiceUrl(String voiceUrl) {
		this.voiceUrl = voiceUrl;
	}
	public String getServiceItemName() {
		return serviceItemName;
	}
	/**
	 * Only setter for serviceItemName; the JSON constructor writes the field directly.
	 */
	public void setServiceItemNamme(String serviceItemName) {
		this.serviceItemName = serviceItemName;
	}
	public String getCreateTimeStr() {
		return createTimeStr;
	}
	public void setCreateTimeStr(String createTimeStr) {
		this.createTimeStr = createTimeStr;
	}
	public String getCreator() {
		return creator;
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
	public Integer getCreatorId() {
		return creatorId;
	}
	public void setCreatorId(Integer creatorId) {
		this.creatorId = creatorId;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public String getStartAddr() {
		return startAddr;
	}
	public void setStartAddr(String startAddr) {
		this.startAddr = startAddr;
	}

	public String getRequestType() {
		return requestType;
	}
	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}
	public Order()
	{}

	/**
	 * The acceptOrderMembers set is not stored; id, the member roles and all string fields stay at
	 * their defaults.
	 */
	public Order(ServiceItem serviceItem, Member member, Integer serviceItemId, Date createTime,String status,Set acceptOrderMembers)
	{
		this.serviceItem=serviceItem;
		this.member=member;
		this.serviceItemId=serviceItemId;
		this.createTime=createTime;
		this.status=status;

	}
	/**
	 * All reads share one try block: a JSONException on any key, such as a non-object "member",
	 * skips every key after it and is only printed, so a partly filled order is returned. A
	 * NumberFormatException raised inside a nested Member constructor is not caught here and
	 * leaves this constructor.
	 */
	public Order(JSONObject json) {
		try{
			if(json.has("id"))this.setId(json.getInt("id"));
			if(json.has("status"))this.status=json.getString("status");
			if(json.has("requestType"))this.requestType=json.getString("requestType");
			if(json.has("requestMsg"))this.setRequestMsg(json.getString("requestMsg"));
			if(json.has("latitude"))this.latitude=json.getString("latitude");
			if(json.has("longitude"))this.longitude=json.getString("longitude");
			if(json.has("startAddr"))this.startAddr=json.getString("startAddr");
			if(json.has("serviceItemName"))this.serviceItemName=json.getString("serviceItemName");
			if(json.has("createTimeStr"))this.createTimeStr=json.getString("createTimeStr");
			if(json.has("creator"))this.creator=json.getString("creator");
			if(json.has("creatorId"))this.creatorId=json.getInt("creatorId");
			if(json.has("responseNum"))this.responseNum=json.getInt("responseNum");
			if(json.has("creatorMobile"))this.creatorMobile=json.getString("creatorMobile");
			if(json.has("serviceType")){
				this.serviceType=json.getString("serviceType");
				// Either service type gives 600*3 = 1800, while any other type keeps the default
				// 60. The comparison is an exact, case-sensitive equals against each constant's
				// EName.
				if(this.serviceType.equals(ServiceTypeEnum.group.getEName())||this.serviceType.equals(ServiceTypeEnum.thqb.getEName())){
					this.downCountValue=600*3;
				}
			}
			if(json.has("creatorMemberPhotoPath"))this.creatorMemberPhotoPath=json.getString("creatorMemberPhotoPath");
			// The stored URL is the fixed base followed by the JSON value, so "x1" becomes the
			// base plus "x1"; no separator or encoding is added.
			if(json.has("voiceUrl"))this.voiceUrl="http://203.0.113.10:8880/voiceFile/"+json.getString("voiceUrl");
			// Each nested member is parsed by Member(JSONObject), which catches its own
			// JSONExceptions, so such an error inside it does not stop this constructor.
			if(json.has("acceptOrderMember")){
				JSONObject jsonObj=json.getJSONObject("acceptOrderMember");
				this.acceptOrderMember=new Member(jsonObj);
			}
			if(json.has("cancelAcceptOrderMember")){
				JSONObject jsonObj=json.getJSONObject("cancelAcceptOrderMember");
				this.cancelAcceptOrderMember=new Member(jsonObj);
			}
			if(json.has("member")){
				JSONObject jsonObj=json.getJSONObject("member");
				this.member=new Member(jsonObj);
			}
			if(json.has("orderNoticeMember")){
				JSONObject jsonObj=json.getJSONObject("orderNoticeMember");
				this.orderNoticeMember=new OrderNoticeMember(jsonObj);
			}
			if(json.has("requestMsg"))this.requestMsg=json.getString("requestMsg");

			if(json.has("confirmMember")){
				JSONObject jsonObj=json.getJSONObject("confirmMember");
				this.confirmMember=new Member(jsonObj);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}

	}
	public String getRequestMsg() {
		return requestMsg;
	}
	public void setRequestMsg(String requestMsg) {
		this.requestMsg = requestMsg;
	}
	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public ServiceItem getServiceItem() {
		return this.serviceItem;
	}

	public void setServiceItem(ServiceItem serviceItem) {
		this.serviceItem = serviceItem;
	}

	/**
	 * The creator member, from the JSON "member" sub-object or the six-argument constructor.
	 */
	public Member getMember() {
		return this.member;
	}

	public void setMember(Member member) {
		this.member = member;
	}


	public Integer getServiceItemId() {
		return serviceItemId;
	}
	public void setServiceItemId(Integer serviceItemId) {
		this.serviceItemId = serviceItemId;
	}
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}


	/**
	 * Set from the JSON "status" key or by the six-argument constructor; null otherwise.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
