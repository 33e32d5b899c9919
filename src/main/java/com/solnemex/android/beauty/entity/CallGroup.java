/*
 * Builds a call group from one JSON object, reading each key only when it is present. own comes
 * from the caller because the JSON does not carry it. receiveCall is the only field with a setter,
 * so it is the only one that can change after parsing.
 */
package com.solnemex.android.beauty.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call group as sent in "myGroupList" (own) and "addGroupList" (joined). Keys: "id",
 * "groupName", "receiveCall"; each is optional.
 */
public class CallGroup implements Serializable {

	private Integer id;
	private String groupName;
	private boolean receiveCall = false;
	private boolean own;

	/**
	 * own: whether the member created the group (it is not read from the JSON).
	 */
	public CallGroup(JSONObject json, boolean own) {
		this.own = own;
		// A value of the wrong type throws JSONException, which ends reading at that key; the
		// fields after it keep their defaults, null or false for receiveCall.
		try {
			if (json.has("id")) this.id = json.getInt("id");
			if (json.has("groupName")) this.groupName = json.getString("groupName");
			if (json.has("receiveCall")) this.receiveCall = json.getBoolean("receiveCall");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public Integer getId() {
		return id;
	}

	public String getGroupName() {
		return groupName;
	}

	public boolean isOwn() {
		return own;
	}

	/** Whether the member receives the group's calls. */
	public boolean isReceiveCall() {
		return receiveCall;
	}

	public void setReceiveCall(boolean receiveCall) {
		this.receiveCall = receiveCall;
	}
}
