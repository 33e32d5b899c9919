/*
 * Parses a news item from JSON, reading id, title and createTimeStr only when present. A missing
 * key leaves its field null, and a value of the wrong type stops reading at that key, leaving the
 * rest null.
 */
package com.solnemex.android.beauty.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A news item; NewsDetail shows its page newsDetail.faces?newsId=id. Keys: "id", "title",
 * "createTimeStr"; each is optional.
 */
public class News implements Serializable {

	private Integer id;
	private String title;
	private String createTimeStr;

	public News(JSONObject json) {
		try {
			if (json.has("id")) this.id = json.getInt("id");
			if (json.has("title")) this.title = json.getString("title");
			if (json.has("createTimeStr")) this.createTimeStr = json.getString("createTimeStr");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public Integer getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getCreateTimeStr() {
		return createTimeStr;
	}
}
