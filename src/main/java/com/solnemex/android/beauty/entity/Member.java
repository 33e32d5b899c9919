/*
 * Holds a member's profile, score counters and last GPS position, built either through setters or
 * from a server JSON object. The JSON constructor copies present keys through the setters. For a
 * nested "activateScoreMember" object, it builds a second Member recursively only to keep its
 * mobile number. The password and the Invalid flag are never read from JSON.
 */
package com.solnemex.android.beauty.entity;

import java.io.Serializable;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Member implements Serializable {

	private Integer id;
	private String mobile;
	private String nickname;
	private Integer score;
	private Integer glodCoin;
	private Double lati;
	private Double longi;
	public String photoPath;
	public String getPhotoPath() {
		return photoPath;
	}
	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}
	public Double getLati() {
		return lati;
	}
	public void setLati(Double lati) {
		this.lati = lati;
	}
	public Double getLongi() {
		return longi;
	}
	public void setLongi(Double longi) {
		this.longi = longi;
	}
	private String status;

	private String passwd;
	public String getPasswd() {
		return passwd;
	}
	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
	private Integer goodNum;
	private Integer starNum;
	private Integer commentNum;
	/**
	 * Package-private flag, false by default and changed only through setInvalid.
	 */
	boolean Invalid;
	public boolean isInvalid() {
		return Invalid;
	}
	public void setInvalid(boolean invalid) {
		Invalid = invalid;
	}
	public Integer getGoodNum() {
		return goodNum;
	}
	public void setGoodNum(Integer goodNum) {
		this.goodNum = goodNum;
	}
	public Integer getStarNum() {
		return starNum;
	}
	public void setStarNum(Integer starNum) {
		this.starNum = starNum;
	}
	public Integer getCommentNum() {
		return commentNum;
	}
	public void setCommentNum(Integer commentNum) {
		this.commentNum = commentNum;
	}
	/** default constructor */  
	public Member() {  
	}  

	/** full constructor; the relation sets are not stored */  
	public Member( String mobile, String nickname, Integer score, Integer value_add_score, Set memberRelationsForCreateMemberId, Set memberRelationsForContactId) {  
		this.mobile = mobile;  
		this.nickname = nickname;  
		this.score = score;  
		// The value_add_score argument is stored as glodCoin; id and the remaining fields stay
		// null.
		this.glodCoin = value_add_score;  
	}  


	/**
	 * All reads share one try block, so a JSONException on one key skips the keys after it and is
	 * only printed. The coordinates are read as strings and parsed with Double.parseDouble. A
	 * value such as "abc" throws NumberFormatException, which this catch does not handle, so it
	 * leaves the constructor.
	 */
	public Member(JSONObject json) {
		try{
			if(json.has("id"))this.id=json.getInt("id");
			if(json.has("mobile"))this.setMobile(json.getString("mobile"));
			if(json.has("nickname"))this.setNickname(json.getString("nickname"));
			if(json.has("status"))this.setStatus(json.getString("status"));
			if(json.has("score"))this.setScore(json.getInt("score"));
			if(json.has("glodCoin"))this.setGlodCoin(json.getInt("glodCoin"));
			if(json.has("lastGpsLati"))this.setLati(Double.parseDouble(json.getString("lastGpsLati")));
			if(json.has("lastGpsLongTi"))this.setLongi(Double.parseDouble(json.getString("lastGpsLongTi")));
			if(json.has("photoPath"))this.setPhotoPath(json.getString("photoPath"));
			if(json.has("goodNum"))this.setGoodNum(json.getInt("goodNum"));
			if(json.has("starNum"))this.setStarNum(json.getInt("starNum"));
			if(json.has("commentNum"))this.setCommentNum(json.getInt("commentNum"));
			if(json.has("activateScore"))this.setActivateScore(json.getBoolean("activateScore"));
			if(json.has("activateScoreMember")){
			// getJSONObject throws JSONException if the value is not an object; the nested
			// member's own JSONExceptions are caught inside its constructor.
			JSONObject jsonMember=json.getJSONObject("activateScoreMember");
			Member activateMember=new Member(jsonMember);
			// Only the nested member's mobile is kept; a missing mobile there leaves this field
			// null.
			this.setActivateScoreMemberMobile(activateMember.getMobile());
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Stays false unless the JSON has "activateScore" or the setter is called.
	 */
	private boolean activateScore=false;
	public boolean isActivateScore() {
		return activateScore;
	}
	public void setActivateScore(boolean activateScore) {
		this.activateScore = activateScore;
	}
	private String activateScoreMemberMobile;


	public String getActivateScoreMemberMobile() {
		return activateScoreMemberMobile;
	}
	public void setActivateScoreMemberMobile(String activateScoreMemberMobile) {
		this.activateScoreMemberMobile = activateScoreMemberMobile;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}


	public String getMobile() {
		return this.mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}


	public String getNickname() {
		return this.nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}


	public Integer getScore() {
		return this.score;
	}

	public void setScore(Integer score) {
		this.score = score;
	}


	public Integer getGlodCoin() {
		return this.glodCoin;
	}

	/**
	 * The parameter name differs from the field; this writes glodCoin, which the JSON constructor
	 * reads from the "glodCoin" key.
	 */
	public void setGlodCoin(Integer value_add_score) {
		this.glodCoin = value_add_score;
	}

}
