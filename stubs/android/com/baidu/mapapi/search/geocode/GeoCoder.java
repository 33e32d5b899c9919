// Stand-in for the Baidu search SDK's GeoCoder: answers from the place list in stubmap.Places.
// geocode finds the named place of the city; reverseGeoCode gives the address of the nearest
// place and the nearest places as POIs. Answers arrive later on the main thread.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import stubmap.Places;

/**
 * Unlike the Baidu SDK's GeoCoder, which asks Baidu's online service, this stub answers from the
 * fixed place list in stubmap.Places. Results are posted to the listener later, so the calls
 * return before any answer arrives.
 */
public class GeoCoder {

	private OnGetGeoCoderResultListener listener;
	private boolean destroyed;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean geocode(GeoCodeOption option) {
		if (destroyed || option == null)
			return false;
		final GeoCodeResult result = new GeoCodeResult();
		result.address = option.address;
		Places.Place p = Places.find(option.city, option.address);
		if (p != null) {
			result.error = SearchResult.ERRORNO.NO_ERROR;
			result.location = new LatLng(p.latitude, p.longitude);
		}
		Places.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null)
					listener.onGetGeoCodeResult(result);
			}
		});
		return true;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (destroyed || option == null || option.location == null)
			return false;
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
		result.location = option.location;
		for (Places.Place p : Places.nearest(option.location.latitude, option.location.longitude, 5)) {
			if (result.poiList.isEmpty()) {
				result.error = SearchResult.ERRORNO.NO_ERROR;
				result.address = p.fullAddress();
				result.cityCode = Integer.parseInt(p.cityCode);
				result.addressDetail.province = Places.PROVINCE;
				result.addressDetail.city = p.city;
				result.addressDetail.district = p.district;
				result.addressDetail.street = p.street;
			}
			PoiInfo poi = new PoiInfo();
			poi.name = p.name;
			poi.address = p.address();
			poi.city = p.city;
			poi.location = new LatLng(p.latitude, p.longitude);
			result.poiList.add(poi);
		}
		Places.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null)
					listener.onGetReverseGeoCodeResult(result);
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
		listener = null;
	}
}
