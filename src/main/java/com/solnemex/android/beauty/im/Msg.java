/*
 * Plain holder for one chat message: its text or voice URL, display date, direction, voice and
 * unread flags, send status, and a millisecond timestamp kept as a string. AdapterMsg reads these
 * fields to choose a row's layout and indicators; nothing here validates or converts them.
 */
package com.solnemex.android.beauty.im;

/**
 * 
 * 消息类，用于设置和获取类中属性.
 * 
 */
public class Msg {

	private Integer id;

	private String userid;

	private String status;
	
	/** 输入的内容 **/
	private String msg;

	/** 内容发生的时间 **/
	private String date;

	/**
	 * Compared with AdapterMsg.FROM_IN. Any other non-null value is shown as outgoing, and null
	 * throws when the adapter calls equals on it.
	 */
	private String from;

	/**
	 * Boxed, so it can be null, but the adapter unboxes isVoice() and isUnRead() in conditions,
	 * which throws NullPointerException on null.
	 */
	private Boolean isVoice;// true语音,false文字
	private Boolean isUnRead;// true未读,false已读
	/**
	 * The adapter parses this with Long.parseLong to compare neighbouring messages, so it must
	 * hold digits only, such as "90000".
	 */
	private String strTimeLong;// 时间，单位为毫秒
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Boolean getIsVoice() {
		return isVoice;
	}

	public void setIsVoice(Boolean isVoice) {
		this.isVoice = isVoice;
	}

	public Boolean getIsUnRead() {
		return isUnRead;
	}

	public void setIsUnRead(Boolean isUnRead) {
		this.isUnRead = isUnRead;
	}

	public String getStrTimeLong() {
		return strTimeLong;
	}

	public void setStrTimeLong(String strTimeLong) {
		this.strTimeLong = strTimeLong;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * Reads the same field as getIsVoice; both accessor pairs read and write isVoice, and the same
	 * holds for isUnRead below.
	 */
	public Boolean isVoice() {
		return isVoice;
	}

	public void setVoice(Boolean isVoice) {
		this.isVoice = isVoice;
	}

	public Boolean isUnRead() {
		return isUnRead;
	}

	public void setUnRead(Boolean isUnRead) {
		this.isUnRead = isUnRead;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * status stays null with this constructor, which the adapter treats as sent successfully.
	 */
	public Msg(Integer id, String userid, String msg, String date, String from, Boolean isVoice, Boolean isUnRead,String strTimeLong) {
		super();
		this.id = id;
		this.userid = userid;
		this.msg = msg;
		this.date = date;
		this.from = from;
		this.isVoice = isVoice;
		this.isUnRead = isUnRead;
		this.strTimeLong = strTimeLong;
	}
	
	
	public Msg(Integer id, String userid, String msg, String date, String from,
			Boolean isVoice, Boolean isUnRead, String strTimeLong,
			String status) {
		super();
		this.id = id;
		this.userid = userid;
		this.msg = msg;
		this.date = date;
		this.from = from;
		this.isVoice = isVoice;
		this.isUnRead = isUnRead;
		this.strTimeLong = strTimeLong;
		this.status = status;
	}

	
	public Msg(Integer id, String userid, String msg, String date, String from,
			Boolean isVoice, Boolean isUnRead, String strTimeLong,
			Boolean isPhoto) {
		super();
		this.id = id;
		this.userid = userid;
		this.msg = msg;
		this.date = date;
		this.from = from;
		this.isVoice = isVoice;
		this.isUnRead = isUnRead;
		this.strTimeLong = strTimeLong;
	}

	
}
