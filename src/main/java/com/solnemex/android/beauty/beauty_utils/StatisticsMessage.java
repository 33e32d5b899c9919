/*
 * Pairs a type string with a count in two public fields.
 */
package com.solnemex.android.beauty.beauty_utils;

public class StatisticsMessage {
	public String type;
	public int number;

	public StatisticsMessage(String type, int number) {
		this.type = type;
		this.number = number;
	}

}
