/*
 * Parses one service item from JSON. id, name and type stay null, and select stays false, when
 * their keys are missing.
 */
package com.solnemex.android.beauty.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A kind of call a member can answer, as sent in "serviceItemList". Keys: "id", "name", "type"
 * (a ServiceTypeEnum value "1", "2" or "3"), "select" (whether the member answers it); each is
 * optional.
 */
public class ServiceItem implements Serializable {

	private Integer id;
	private String name;
	private String type;
	private boolean select = false;

	public ServiceItem(JSONObject json) {
		// Keys are read in order, so a value of the wrong type ends parsing there; a non-boolean
		// "select", for instance, leaves select false while id, name and type are already set.
		try {
			if (json.has("id")) this.id = json.getInt("id");
			if (json.has("name")) this.name = json.getString("name");
			if (json.has("type")) this.type = json.getString("type");
			if (json.has("select")) this.select = json.getBoolean("select");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public boolean getSelect() {
		return select;
	}
}
