// Stand-in for the Baidu search SDK's ReverseGeoCodeResult: address and nearby places of a point.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {

	/**
	 * The SDK's AddressComponent also has a street number, which is absent here.
	 */
	public static class AddressComponent {
		public String province;
		public String city;
		public String district;
		public String street;
	}

	LatLng location;
	String address;
	int cityCode;
	AddressComponent addressDetail = new AddressComponent();
	ArrayList<PoiInfo> poiList = new ArrayList<PoiInfo>();

	public LatLng getLocation() {
		return location;
	}

	public String getAddress() {
		return address;
	}

	public int getCityCode() {
		return cityCode;
	}

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}

	/** Nearby places, nearest first (an ArrayList). */
	public List<PoiInfo> getPoiList() {
		return poiList;
	}

	@Override
	public String toString() {
		return "ReverseGeoCodeResult(" + error + ", " + address + ", " + poiList + ")";
	}
}
