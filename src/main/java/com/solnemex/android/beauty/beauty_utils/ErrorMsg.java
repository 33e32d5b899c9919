/*
 * Immutable pair of a result code and its message text, both kept exactly as the strings passed
 * in.
 */
package com.solnemex.android.beauty.beauty_utils;

/**
 * One line "code#msg" of the raw resource result_msg.
 */
public class ErrorMsg {

	private String code;
	private String msg;

	public ErrorMsg(String code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
