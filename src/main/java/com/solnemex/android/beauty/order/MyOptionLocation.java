/*
 * Lets the user pick a start address, either from places near the current location or from keyword
 * suggestions. When the view is built, the current location is reverse-geocoded and the nearby
 * POIs fill the list through MyAdapter. Typing in the keyword field requests Baidu suggestions,
 * which replace the list and switch it to AdapterSuggestionAddress. Because listAddress holds
 * either kind, the item click handler checks each element's class name. A POI is saved at once. A
 * suggestion is first geocoded to get coordinates. Both paths store an AddressInfo on the app,
 * broadcast "action_start_address_changed" and remove the fragment.
 */
package com.solnemex.android.beauty.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.ClearEditText;
import com.solnemex.android.beauty.entity.AddressInfo;

import java.util.ArrayList;
import java.util.List;

public class MyOptionLocation extends Fragment {

	private ActivityMain activity;
	private DriverApp myApp;
	private final int WHAT_NEW_LOCATION = 107;
	/**
	 * The only message code mHandler acts on; it triggers a refresh of MyAdapter.
	 */
	private final int WHAT_LOAD_DATA = 101;
	private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;
	private final int MAP_ANIMATION_DEFAULT_DURATION = 300;
	private AlertDialog dialog;

	private ImageView ivBarCode;

	private MyAdapter adapter;
	private RelativeLayout layoutOrderDetail;
	private ClearEditText keywordEdit;
	/**
	 * Raw list shared by both adapters and the click handler. Each setter replaces it wholesale,
	 * so it holds either all PoiInfo (reverse geocode) or all SuggestionInfo (suggestion search),
	 * and the installed adapter must match that kind.
	 */
	private ArrayList listAddress = new ArrayList();
	private BDLocation locationStart;
	private BDLocation locationEnd;
	/**
	 * Created on click. For a suggestion it is finished later in onGetGeoCodeResult, which relies
	 * on the click having set it first.
	 */
	private AddressInfo addressInfo;
	private ListView listView;
	private AdapterSuggestionAddress adapterSuggestion;
	private SuggestionSearch mSuggestionSearch;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		log("onCreate(" + savedInstanceState + ")");
		// The host must be an ActivityMain; its mService and removeFragment are used throughout.
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();
	}
	/**
	 * Installs a fresh AdapterSuggestionAddress so that getView casts elements to SuggestionInfo;
	 * the incoming list must be an ArrayList at runtime for the cast to succeed.
	 */
	public void setListView(List<SuggestionResult.SuggestionInfo> list) {
		listAddress = (ArrayList<SuggestionResult.SuggestionInfo>) list;
		adapterSuggestion = new AdapterSuggestionAddress(activity);
		listView.setAdapter(adapterSuggestion);
		adapter.notifyDataSetChanged();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		log("onCreateView()");
		
		View layout = inflater.inflate(R.layout.my_option_address, container, false);
		keywordEdit =  (ClearEditText) layout.findViewById(R.id.keywordEdit);
		listView =  (ListView) layout.findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				log("onItemClick(" + position + ")");
				// Picks the path by element type. A SuggestionInfo has no coordinates yet and goes
				// through geocoding; a PoiInfo already carries a location and is saved directly.
				String clsname = listAddress.get(position).getClass().getName();
				if (clsname.contains("SuggestionInfo")) {
					SuggestionResult.SuggestionInfo poiInfo = (SuggestionResult.SuggestionInfo) listAddress.get(position);
					addressInfo = new AddressInfo();
					addressInfo.setName(poiInfo.key);
					// Geocodes the suggestion's key within its city; onGetGeoCodeResult then fills
					// in the latitude and longitude and completes the selection.
					mSearch.geocode(new GeoCodeOption().city(poiInfo.city).address(poiInfo.key));
				}else if (clsname.contains("PoiInfo") ) {
					PoiInfo poiInfo = (PoiInfo) listAddress.get(position);
					addressInfo = new AddressInfo();
					addressInfo.setName(poiInfo.name);
					addressInfo.setLati(poiInfo.location.latitude+"");
					addressInfo.setLongi(poiInfo.location.longitude+"");
					// Order matters: the address is stored before the broadcast so receivers read
					// the new value, and the fragment is removed last.
					myApp.setCurAddressInfo(addressInfo);
					activity.sendBroadcast(new Intent("action_start_address_changed"));
					activity.removeFragment(MyOptionLocation.this);
				}
			}
		});
		adapter = new MyAdapter(activity);

		listView.setAdapter(adapter);


		 // May be null, in which case no reverse geocode is sent and the list stays empty until
		 // the user types.
		 BDLocation location = activity.mService.getCurrentlocation();
		 log("location==="+location);

		// 地址搜索
		mSearch = GeoCoder.newInstance();
		OnGetGeoCoderResultListener getoCoderlistener = new OnGetGeoCoderResultListener() {
			// 地址—>经纬度
			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				// A null or failed result is ignored, so the fragment stays open with nothing
				// saved.
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				} else {
					System.out.println(result.getAddress());
					System.out.println("latlng:" + result.getLocation());
					addressInfo.setLati(result.getLocation().latitude+"");
					addressInfo.setLongi(result.getLocation().longitude+"");
					myApp.setCurAddressInfo(addressInfo);
					activity.sendBroadcast(new Intent("action_start_address_changed"));
					activity.removeFragment(MyOptionLocation.this);
				}
			}

			// 经纬度—>地址
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				log("onGetReverseGeoCodeResult");
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {

				} else {
					// Nearby POIs from the reverse geocode become the initial list shown by
					// MyAdapter.
					List<PoiInfo> poiInfoList = result.getPoiList();
					setPoiInfoListView(poiInfoList);
				}
			}
		};
		// Registered before reverseGeoCode is called so that both forward and reverse results
		// reach this listener.
		mSearch.setOnGetGeoCodeResultListener(getoCoderlistener);
		if (location != null) {
			LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
			ReverseGeoCodeOption reverseGeoCodeOptionnew= new ReverseGeoCodeOption();
			reverseGeoCodeOptionnew.location(ll);

			// 周边检索
			mSearch.reverseGeoCode(reverseGeoCodeOptionnew);
		}
OnGetSuggestionResultListener listener;
		mSuggestionSearch = SuggestionSearch.newInstance();

		listener = new OnGetSuggestionResultListener() {

			@Override
			public void onGetSuggestionResult(SuggestionResult res) {
				// A null response or missing suggestions leaves the current list unchanged.
				if (res == null || res.getAllSuggestions() == null) {
					return;
				}
				setListView(res.getAllSuggestions());
			}
		};
		mSuggestionSearch.setOnGetSuggestionResultListener(listener);


		keywordEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				String keywordStr = arg0.toString().trim();
				// Blank or whitespace-only input sends no request, so the previous list remains.
				if (!keywordStr.equals("")) {
					String city=null;
					if (activity.mService.getCurrentlocation() != null)
						city = activity.mService.getCurrentlocation().getCity();
					// The location's city can be absent or the literal string "null"; either case
					// falls back to a fixed default city so the request always has one.
					if (city == null || city.equals("null")) {
						city = "珠海";
					}
					mSuggestionSearch.requestSuggestion(
							new SuggestionSearchOption().keyword(keywordStr).city(city)
					);

				}
			}


			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
		});





		return layout;
	}

	/**
	 * Reattaches MyAdapter because it casts elements to PoiInfo. The cast requires an
	 * ArrayList at runtime.
	 */
	public void setPoiInfoListView(List<PoiInfo> list) {
		listAddress = (ArrayList<PoiInfo>) list;
		listView.setAdapter(adapter);
		// The refresh is posted through mHandler rather than called directly; handleMessage then
		// notifies MyAdapter.
		mHandler.sendEmptyMessage(WHAT_LOAD_DATA);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();

		log("onDestroy()");

		// Dismisses any dialog still showing when the fragment is destroyed, then clears the
		// reference.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

	}
	public void finish() {
		log("finish()");
		activity.removeFragment(this);
	}

	/**
	 * 地址搜索
	 */
	private GeoCoder mSearch;
	@Override
	public void onResume() {
		super.onResume();
		
		log("startService onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		log("onPause");
	}

	/**
	 * Renders listAddress on the assumption that every element is a SuggestionInfo. It shows the
	 * key and the city joined directly to the district; item ids are always 0.
	 */
	class AdapterSuggestionAddress extends BaseAdapter {
		LayoutInflater mInflater;

		public AdapterSuggestionAddress(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listAddress.size();
		}

		@Override
		public Object getItem(int position) {
			return listAddress.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Standard holder reuse: a recycled row keeps its TextViews in the tag, so
			// findViewById runs only when a row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.suggestion_list_item, null);
				holder = new ViewHolder();
				holder.addressName = (TextView) convertView.findViewById(R.id.addressName);
				holder.cityName = (TextView) convertView.findViewById(R.id.cityName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			SuggestionResult.SuggestionInfo poiInfo = (SuggestionResult.SuggestionInfo) listAddress.get(position);
			if (poiInfo != null) {
				holder.addressName.setText(poiInfo.key);
				holder.cityName.setText(poiInfo.city+poiInfo.district);
			}

			return convertView;
		}
	}
	/**
	 * Row view cache used by both adapters; both inflate the same suggestion_list_item layout.
	 */
	static class ViewHolder {
		public LinearLayout pinLayout;
		public TextView addressName;
		public TextView cityName;
	}

	/**
	 * 地址列表
	 * 
	 */
	class MyAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listAddress.size();
		}

		@Override
		public Object getItem(int position) {
			return listAddress.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.suggestion_list_item, null);
				holder = new ViewHolder();
				holder.addressName = (TextView) convertView.findViewById(R.id.addressName);
				holder.cityName = (TextView) convertView.findViewById(R.id.cityName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Assumes every element is a PoiInfo and shows its name above its address.
			PoiInfo poiInfo = (PoiInfo) listAddress.get(position);
			if (poiInfo != null) {
				holder.addressName.setText(poiInfo.name);
				holder.cityName.setText(poiInfo.address);
			}

			return convertView;
		}
	}

	/**
	 * Only WHAT_LOAD_DATA does anything. It refreshes MyAdapter if onCreateView has already
	 * created it.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case WHAT_LOAD_DATA:
				log("----loagding---");
				if (adapter != null){
					adapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}

		};
	};
	/**
	 * All logging goes out at error level under the tag "Map".
	 */
	private void log(String text) {
		Log.e("Map", text);
	}
}
