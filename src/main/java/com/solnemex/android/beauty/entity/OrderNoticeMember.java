/*
 * Holds one driver assignment record: its status, its response, arrival, comment and complaint
 * details, its picture paths, and a nested Order and Member. It can be filled from a JSONObject.
 * The JSON constructor reads each key only if it is present, so absent keys leave fields null.
 * Parsing runs top to bottom, and the first JSONException stops it; the remaining fields stay
 * unset, but the object is still returned. The fields marked non-domain (createTime, orderId and
 * responseTime) are never read from JSON and change only through setters.
 */
package com.solnemex.android.beauty.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderNoticeMember implements Serializable {

	/**
	 * 司机派单类
	 */

	private Integer id;
	private Order order;
	private String status;
	private String responseTimeStr;
	private String arriveTimeStr;
	private String commentTimeStr;
	private String commentContent;
	private String complainTimeStr;
	private String complainContent;
	private String picsPath;
	private Member member;


	// 非domain属性
	private Date createTime;
	private Integer orderId;
	private Date responseTime;
	/**
	 * Starts as an empty list, so getPicsPathList is non-null even when no picsPath key arrives.
	 * It is filled only by the JSON constructor and is not rebuilt by setPicsPath.
	 */
	private List<String> picsPathList = new LinkedList<String>();

	public OrderNoticeMember() {

	}

	public OrderNoticeMember(JSONObject json) {
		try {
			if (json.has("id")) {
				// getInt throws JSONException when the value is not numeric. Because id is read
				// first, a bad id leaves every other field unset.
				this.id = json.getInt("id");
			}

			if (json.has("status")) {
				this.status = json.getString("status");
			}
			if (json.has("responseTimeStr")) {
				this.responseTimeStr = json.getString("responseTimeStr");
			}
			if (json.has("arriveTimeStr")) {
				this.arriveTimeStr = json.getString("arriveTimeStr");
			}
			if (json.has("commentTimeStr")) {
				this.commentTimeStr = json.getString("commentTimeStr");
			}
			if (json.has("commentContent")) {
				this.commentContent = json.getString("commentContent");
			}
			if (json.has("complainTimeStr")) {
				this.complainTimeStr = json.getString("complainTimeStr");
			}
			if (json.has("complainContent")) {
				this.complainContent = json.getString("complainContent");
			}
			if (json.has("picsPath")) {
				this.picsPath = json.getString("picsPath");
				// Splits on commas: "a.jpg,b.jpg" gives two entries. String.split drops trailing
				// empty parts, so "a.jpg," gives one entry, while an empty string gives a single
				// empty entry.
				String[] picPathArray = picsPath.split(",");
				for (String picPath : picPathArray) {
					this.picsPathList.add(picPath);
				}
			}

			if (json.has("member")){
				JSONObject jsonObj = json.getJSONObject("member");
				// getJSONObject throws JSONException if the member value is not a JSON object,
				// which also skips the order below. The nested object is handed to the Member
				// constructor.
				this.member = new Member(jsonObj);
			}

			if (json.has("order")){
				JSONObject jsonObj = json.getJSONObject("order");
				this.order = new Order(jsonObj);
			}

		} catch (JSONException e) {
			// The exception is only printed, so callers get a partly filled object and no signal
			// that parsing stopped early.
			e.printStackTrace();
		}
	}

	public List<String> getPicsPathList() {
		return picsPathList;
	}

	public void setPicsPathList(List<String> picsPathList) {
		// Replaces the list without touching picsPath, so the two can disagree after this call.
		this.picsPathList = picsPathList;
	}

	public String getPicsPath() {
		return picsPath;
	}

	public void setPicsPath(String picsPath) {
		this.picsPath = picsPath;
	}

	public String getComplainTimeStr() {
		return complainTimeStr;
	}

	public void setComplainTimeStr(String complainTimeStr) {
		this.complainTimeStr = complainTimeStr;
	}

	public String getComplainContent() {
		return complainContent;
	}

	public void setComplainContent(String complainContent) {
		this.complainContent = complainContent;
	}

	public String getCommentTimeStr() {
		return commentTimeStr;
	}

	public void setCommentTimeStr(String commentTimeStr) {
		this.commentTimeStr = commentTimeStr;
	}

	public String getCommentContent() {
		return commentContent;
	}

	public void setCommentContent(String commentContent) {
		this.commentContent = commentContent;
	}

	public Order getOrder() {
		return this.order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	public String getArriveTimeStr() {
		return arriveTimeStr;
	}

	public void setArriveTimeStr(String arriveTimeStr) {
		this.arriveTimeStr = arriveTimeStr;
	}

	public void setResponseTimeStr(String responseTimeStr) {
		this.responseTimeStr = responseTimeStr;
	}

	public Integer getOrderId() {
		return orderId;
	}

	public void setOrderId(Integer orderId) {
		this.orderId = orderId;
	}

	public Date getResponseTime() {
		return this.responseTime;
	}

	public void setResponseTime(Date responseTime) {
		this.responseTime = responseTime;
	}

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Member getMember() {
		return member;
	}

	public void setMember(Member member) {
		this.member = member;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getCreateTime() {
		return this.createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getResponseTimeStr() {
		return responseTimeStr;
	}
}
