/*
 * Parses one contact entry from JSON into a serializable object that is read only through getters.
 * The constructor copies each key only when it is present. A key of the wrong type raises
 * JSONException, which is printed, and that field and every later field keep their defaults.
 */
package com.solnemex.android.beauty;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A family, neighbour or friend contact of the member, as sent in "contactorList". Keys: "id",
 * "contactorMobile", "registerMember"; each is optional.
 */
public class Contactor implements Serializable {

	/**
	 * null when the JSON has no "id".
	 */
	private Integer id;
	private String contactorMobile;
	private boolean registerMember = false;

	public Contactor(JSONObject json) {
		try {
			if (json.has("id")) this.id = json.getInt("id");
			if (json.has("contactorMobile")) this.contactorMobile = json.getString("contactorMobile");
			// Stays false when the key is absent or an earlier key failed to parse.
			if (json.has("registerMember")) this.registerMember = json.getBoolean("registerMember");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public Integer getId() {
		return id;
	}

	public String getContactorMobile() {
		return contactorMobile;
	}

	/** Whether the contact's phone belongs to a member. */
	public boolean isRegisterMember() {
		return registerMember;
	}
}
