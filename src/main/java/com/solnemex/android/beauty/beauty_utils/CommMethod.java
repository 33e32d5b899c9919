/*
 * Static helpers that format dates and distances, passing rounding and distance maths to
 * DriverApp.
 */
package com.solnemex.android.beauty.beauty_utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.solnemex.android.beauty.DriverApp;

/**
 * Date and distance helpers.
 */
public class CommMethod {

	public static String formatDate(Date date, String pattern) {
		// Builds a new SimpleDateFormat on each call, using the default locale and time zone.
		return new SimpleDateFormat(pattern).format(date);
	}

	/** Metres as kilometres with one decimal, e.g. 1530 gives "1.5公里". */
	public static String getDistanceFomat(double meters) {
		double km = DriverApp.getDouble(meters / 1000, 1);
		// A distance that DriverApp.getDouble returns as 0 is printed as "0公里" rather than
		// "0.0公里".
		if (km == 0) {
			return "0公里";
		}
		return km + "公里";
	}

	/** Metres between two points given in degrees; the same as DriverApp.getShortDistance. */
	public static double getShortDistance(double lon1, double lat1, double lon2, double lat2) {
		return DriverApp.getShortDistance(lon1, lat1, lon2, lat2);
	}
}
