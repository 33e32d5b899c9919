/*
 * Parses one score ledger entry from JSON; each field is set only when its key exists and
 * otherwise stays null.
 */
package com.solnemex.android.beauty.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the member's score ledger, as sent in "scoreDetailList". Keys: "value" (signed),
 * "scoreType" (a ScoreTypeEnum value), "createTimeStr"; each is optional.
 */
public class ScoreDetail implements Serializable {

	private Integer value;
	private String scoreType;
	private String createTimeStr;

	public ScoreDetail(JSONObject json) {
		// getInt throws when "value" is not a number; the exception is caught and logged, and the
		// fields read after it stay null, so callers must check value for null before unboxing.
		try {
			if (json.has("value")) this.value = json.getInt("value");
			if (json.has("scoreType")) this.scoreType = json.getString("scoreType");
			if (json.has("createTimeStr")) this.createTimeStr = json.getString("createTimeStr");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public Integer getValue() {
		return value;
	}

	public String getScoreType() {
		return scoreType;
	}

	public String getCreateTimeStr() {
		return createTimeStr;
	}
}
