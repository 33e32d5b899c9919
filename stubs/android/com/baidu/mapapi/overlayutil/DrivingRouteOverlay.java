// Stand-in for the Baidu SDK sample's DrivingRouteOverlay: puts a marker at each end of the route
// on the map and centres the map on the route with a zoom that shows it whole.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;

public class DrivingRouteOverlay {

	private final BaiduMap map;
	private DrivingRouteLine line;

	public DrivingRouteOverlay(BaiduMap map) {
		this.map = map;
	}

	public void setData(DrivingRouteLine line) {
		this.line = line;
	}

	/**
	 * No line along the route is drawn, and the end markers get no icon, so MapView paints them as
	 * plain red dots; the SDK sample overlay draws the route itself.
	 */
	public void addToMap() {
		if (line == null)
			return;
		map.addOverlay(new MarkerOptions().position(line.getStarting()).zIndex(10));
		map.addOverlay(new MarkerOptions().position(line.getTerminal()).zIndex(10));
	}

	public void zoomToSpan() {
		if (line == null)
			return;
		LatLng a = line.getStarting();
		LatLng b = line.getTerminal();
		double span = Math.max(Math.abs(a.latitude - b.latitude), Math.abs(a.longitude - b.longitude));
		// Fit the span into about 240dp at 256dp per 360 degrees at zoom 0.
		float zoom = span <= 0 ? 16 : (float) Math.floor(Math.log(240 * 360 / (256 * span)) / Math.log(2));
		map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
				.target(new LatLng((a.latitude + b.latitude) / 2, (a.longitude + b.longitude) / 2))
				.zoom(zoom).build()));
	}
}
