/*
 * Serializable holder of a place name with its latitude and longitude, kept as text exactly as
 * given and never parsed here; every field is null until its setter is called.
 */
package com.solnemex.android.beauty.entity;

import java.io.Serializable;

/**
 * A chosen place: its name and coordinates as decimal text.
 */
public class AddressInfo implements Serializable {

	private String name;
	private String lati;
	private String longi;

	public AddressInfo() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLati() {
		return lati;
	}

	public void setLati(String lati) {
		this.lati = lati;
	}

	public String getLongi() {
		return longi;
	}

	public void setLongi(String longi) {
		this.longi = longi;
	}
}
