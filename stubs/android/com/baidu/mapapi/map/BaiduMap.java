// Stand-in for the Baidu Map SDK's BaiduMap: no map tiles; it keeps the camera (centre, zoom), the
// own-position layer and the overlays the app adds, and hands markers to the click listener
// (MapView calls it for a tap on a marker; performMarkerClick does the same from code).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	final List<Overlay> overlays = new ArrayList<Overlay>();
	LatLng target;
	float zoom = 12;
	boolean myLocationEnabled;
	MyLocationData locationData;
	private MyLocationConfiguration locationConfiguration = new MyLocationConfiguration(
			MyLocationConfiguration.LocationMode.NORMAL, false, null);
	private OnMarkerClickListener markerClickListener;
	private final UiSettings uiSettings = new UiSettings();
	/** The view showing this map, told to redraw on changes. */
	MapView view;

	BaiduMap() {
	}

	public void animateMapStatus(MapStatusUpdate update) {
		animateMapStatus(update, 0);
	}

	/** Applies the update at once (the duration is not animated). */
	public void animateMapStatus(MapStatusUpdate update, int durationMs) {
		if (update == null)
			return;
		if (update.target != null)
			target = update.target;
		if (!Float.isNaN(update.zoom))
			zoom = Math.max(3, Math.min(21, update.zoom));
		changed();
	}

	public MapStatus getMapStatus() {
		return new MapStatus(target, zoom);
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		changed();
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMyLocationData(MyLocationData data) {
		locationData = data;
		changed();
	}

	public MyLocationData getLocationData() {
		return locationData;
	}

	public MyLocationConfiguration getLocationConfigeration() {
		return locationConfiguration;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		if (configuration != null)
			locationConfiguration = configuration;
		changed();
	}

	/** Adds the overlay and returns it; for MarkerOptions it is a Marker. */
	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay();
		overlay.map = this;
		overlays.add(overlay);
		changed();
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
		changed();
	}

	/** Stand-in only: the overlays on the map now, in the order they were added. */
	public List<Overlay> getOverlays() {
		return new ArrayList<Overlay>(overlays);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.markerClickListener = listener;
	}

	/** Stand-in only: a click on the marker, as a tap on it gives; false when nobody handles it. */
	public boolean performMarkerClick(Marker marker) {
		return markerClickListener != null && overlays.contains(marker)
				&& markerClickListener.onMarkerClick(marker);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	void changed() {
		if (view != null)
			view.postInvalidate();
	}
}
