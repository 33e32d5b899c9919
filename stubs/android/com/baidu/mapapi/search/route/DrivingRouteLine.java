// Stand-in for the Baidu search SDK's DrivingRouteLine: here a straight line from start to end,
// with its length in metres and a duration at 30 km/h in seconds.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

import stubmap.Places;

public class DrivingRouteLine {

	private final LatLng starting;
	private final LatLng terminal;

	DrivingRouteLine(LatLng starting, LatLng terminal) {
		this.starting = starting;
		this.terminal = terminal;
	}

	public LatLng getStarting() {
		return starting;
	}

	public LatLng getTerminal() {
		return terminal;
	}

	public int getDistance() {
		return (int) Places.distance(starting.latitude, starting.longitude, terminal.latitude,
				terminal.longitude);
	}

	public int getDuration() {
		return (int) (getDistance() / (30000.0 / 3600));
	}
}
