// Stand-in for the Baidu navigation SDK's BNaviPoint: an end point of a navigation (longitude first).
package com.baidu.navisdk;

public class BNaviPoint {

	/**
	 * The navigation SDK's CoordinateType also names other systems, WGS84 and GCJ02 among them;
	 * only BD09_MC exists here.
	 */
	public enum CoordinateType {
		BD09_MC
	}

	private final double longitude;
	private final double latitude;
	private final String name;
	private final CoordinateType coordinateType;

	public BNaviPoint(double longitude, double latitude, String name, CoordinateType coordinateType) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.name = name;
		this.coordinateType = coordinateType;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getName() {
		return name;
	}

	public CoordinateType getCoordinateType() {
		return coordinateType;
	}
}
