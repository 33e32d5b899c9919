/*
 * Parses one gold coin ledger entry from JSON, setting each field only when its key is present, so
 * absent keys leave the field null. value is an Integer, so callers must check it for null before
 * using it as a number.
 */
package com.solnemex.android.beauty.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the member's gold coin ledger, as sent in "goldCoinDetailList". Keys: "value"
 * (signed), "operateType" (a GoldCoinOperateEnum value), "createTimeStr"; each is optional.
 */
public class GoldCoinDetail implements Serializable {

	private Integer value;
	private String operateType;
	private String createTimeStr;

	public GoldCoinDetail(JSONObject json) {
		// A value of the wrong type stops parsing at that key, and the fields read after it stay
		// null.
		try {
			if (json.has("value")) this.value = json.getInt("value");
			if (json.has("operateType")) this.operateType = json.getString("operateType");
			if (json.has("createTimeStr")) this.createTimeStr = json.getString("createTimeStr");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public Integer getValue() {
		return value;
	}

	public String getOperateType() {
		return operateType;
	}

	public String getCreateTimeStr() {
		return createTimeStr;
	}
}
