// Stand-in for the Baidu Map SDK's MapStatusUpdate: a change of centre and/or zoom.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {

	/** New centre, or null to keep it. */
	final LatLng target;
	/** New zoom, or NaN to keep it. */
	final float zoom;

	MapStatusUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
