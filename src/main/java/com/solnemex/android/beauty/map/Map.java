/*
 * Shows a Baidu map in a fragment of ActivityMain, finds the user's position through the
 * activity's bound service, and starts turn-by-turn navigation from that position to a typed
 * destination. A location broadcast moves the map to the fix and asks for a reverse geocode, whose
 * result fills the start field and sets thisCity. Each change to the destination field asks for
 * suggestions scoped to thisCity, and the enter button geocodes the destination. The geocode
 * result then calls navigate with the start and end locations. Shared fields carry state between
 * these asynchronous callbacks: currentET, reverseGeocodeET, locating, wait2Navigate,
 * locationStart and locationEnd.
 */
package com.solnemex.android.beauty.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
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
import com.baidu.navisdk.BNaviEngineManager;
import com.baidu.navisdk.BNaviPoint;
import com.baidu.navisdk.BaiduNaviManager;
import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Addr;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.ViewEditTextSuggestion;

import java.util.ArrayList;
import java.util.Timer;

public class Map extends Fragment {

    private BaiduMap mBaiduMap;
    private MapView mMapView;
    private ActivityMain activity;
    /**
     * etAddrFrom is disabled and filled only by reverse geocoding, while typing in etAddrTo drives
     * the suggestion requests.
     */
    private ViewEditTextSuggestion etAddrFrom, etAddrTo;
    private RelativeLayout navigationPanel;
    private boolean mIsEngineInitSuccess = false;
    private GeoCoder mGeoCoder = GeoCoder.newInstance();
    private SuggestionSearch mSuggestionSearch = SuggestionSearch.newInstance();
    /**
     * Scopes suggestion and geocode requests. It is set from the service in onCreate when bound,
     * and overwritten by every successful reverse geocode. While it is null, no suggestion request
     * is sent.
     */
    public String thisCity = null;
    /**
     * locating is set by startLocating and cleared by the first location broadcast handled, so one
     * request moves the map once. wait2Navigate is set when a geocode request is accepted, and
     * only lets the geocode result navigate while it is true.
     */
    private boolean locating=false,wait2Navigate=false;

    /**
     * Message codes for mHandler. The ET_ADDR_* values travel in msg.arg1 to say which field asked
     * for suggestions.
     */
    private final static int WHAT_AUTO_SUGGEST = 101;
    private final static int ET_ADDR_FROM = 201;
    private final static int ET_ADDR_TO = 202;
    private final static int WHAT_LOCATE=102;

    /**
     * Used both for the restored last position and for each new location fix.
     */
    private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;

    private Timer mTimer = new Timer();
    private final int MAP_ANIMATION_DEFAULT_DURATION = 300;
    private final int MAP_ANIMATION_NONE = 0;

    /**
     * Field that receives the next suggestion result. It is set only when a suggestion request is
     * accepted.
     */
    private ViewEditTextSuggestion currentET;
    private ViewEditTextSuggestion reverseGeocodeET;

    /**
     * locationStart comes from the latest accepted fix and locationEnd from the geocoded
     * destination. Both must be non-null before navigate runs.
     */
    private BDLocation locationStart,locationEnd;

    public Map() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate(" + savedInstanceState + ")");

        // The cast requires the host to be ActivityMain, whose prefs, mBound and mService are read
        // throughout this class.
        activity = (ActivityMain) getActivity();
        if (activity.mBound)
            thisCity = activity.mService.getThisCity();

        // Starts the navigation engine with the SD card directory. Any non-zero auth status only
        // shows a toast and logs; nothing else is disabled here.
        BaiduNaviManager.getInstance().initEngine(activity, Utils.getSdcardDir(), mNaviEngineInitListener, new LBSAuthManagerListener() {
            @Override
            public void onAuthResult(int status, String msg) {
                log("onAuthResult(" + status + "," + msg + ")");
                if (0 != status) {
                    String str = "百度地图服务器出错，暂无法使用！";
                    Utils.toast(activity, str, Toast.LENGTH_LONG);
                    log("key校验失败，" + str);
                }
            }
        });

        // Both search objects are created at field initialisation, so results can be routed to the
        // listeners from here on.
        mSuggestionSearch.setOnGetSuggestionResultListener(suggestionListener);
        mGeoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
    }

    /**
     * First zooms on its own when zoomLevel is positive, then animates to a status holding both
     * zoom and target over duration ms. With (lat, lng, 16, 0) the map jumps without animation. If
     * mBaiduMap is still null, nothing happens, and any exception is only printed.
     */
    public void mapAnimateTo(double latitude, double longitude, int zoomLevel, int duration) {
        try {
            if(zoomLevel>0) {
                MapStatusUpdate u0 = MapStatusUpdateFactory.zoomTo(zoomLevel);
                if (u0 != null && mBaiduMap != null)
                    mBaiduMap.animateMapStatus(u0);
            }

            LatLng ll = new LatLng(latitude, longitude);
            MapStatus.Builder build = new MapStatus.Builder();
            MapStatus status = build.zoom(zoomLevel).target(ll).build();
            MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(status);

            if (u != null && mBaiduMap != null)
                mBaiduMap.animateMapStatus(u, duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created without a Looper, so it handles messages on the thread that built the fragment.
     * Suggestion requests and the delayed first locate both pass through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_AUTO_SUGGEST: {
                    {
                        if (mSuggestionSearch != null) {
                            String keyword = (String) msg.obj;
                            // An empty keyword, for example after the field is cleared, leaves the
                            // switch with no request and leaves currentET unchanged.
                            if (TextUtils.isEmpty(keyword))
                                break;
                            log("mSuggestionSearch requestSuggestion(" + keyword + ")");
                            boolean suggestionSearchRs = false;
                            if (thisCity != null)
                                suggestionSearchRs = mSuggestionSearch
                                        .requestSuggestion(new SuggestionSearchOption()
                                                .keyword(keyword).city(thisCity));
                            // Only an accepted request redirects currentET, so a refused request
                            // does not move later results to another field.
                            if (suggestionSearchRs) {
                                if (msg.arg1 == ET_ADDR_FROM)
                                    currentET = etAddrFrom;
                                else if (msg.arg1 == ET_ADDR_TO)
                                    currentET = etAddrTo;
                            }
                        }
                    }
                    break;
                }
                // Posted once from onCreateView with a 1000 ms delay, so locating starts
                // automatically shortly after the view exists.
                case WHAT_LOCATE:
                {
                    startLocating();
                    break;
                }
                default:
                    break;
            }
        }
    };

    OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {
        public void onGetGeoCodeResult(GeoCodeResult result) {
            log("GEOCODER...onGetGeoCodeResult(" + result + ")");
            // On failure only a toast is shown; navigation does not start.
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                Utils.toast(activity, "无效地址，请尝试输入具体一点！", Toast.LENGTH_LONG);
            } else if (wait2Navigate) {
                wait2Navigate = false;
                // Copies the geocoded LatLng into a new BDLocation so navigate can read both ends
                // the same way.
                locationEnd = new BDLocation();
                locationEnd.setLatitude(result.getLocation().latitude);
                locationEnd.setLongitude(result.getLocation().longitude);
                navigate();
            }
        }
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            log("GEOCODER...onGetReverseGeoCodeResult(" + result + ")");
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR)
                return;
            else {
                ReverseGeoCodeResult.AddressComponent addrDetail=result.getAddressDetail();
                // Overwrites thisCity on every successful reverse geocode, so later suggestions
                // and geocodes use the current city.
                thisCity=addrDetail.city;

                String province=addrDetail.province;
                // reverseGeocodeET is used only by reverse geocoding; it is cleared here after one
                // address is written.
                if(reverseGeocodeET!=null) {
                    String addr = result.getAddress();
                    // Strips the leading province, then the city, so the field shows a short
                    // address. For example, with province P and city C, "PCRoad 5" becomes "CRoad
                    // 5" and then "Road 5". The city is removed only when it comes right after the
                    // province or starts the address.
                    if (addr.startsWith(province))
                        addr = addr.substring(province.length());
                    if (addr.startsWith(thisCity))
                        addr = addr.substring(thisCity.length());

                    reverseGeocodeET.setText(addr);
                    // Puts the cursor after the inserted text.
                    reverseGeocodeET.setSelection(addr.length());
                    reverseGeocodeET=null;
                }

            }
        }
    };

    OnGetSuggestionResultListener suggestionListener = new OnGetSuggestionResultListener() {
        @Override
        public void onGetSuggestionResult(SuggestionResult res) {
            log("SUGGESTION_RESULT...onGetSuggestionResult(" + res + ")");
            // Results that arrive before any accepted request, while currentET is null, are
            // dropped.
            if (res != null && res.getAllSuggestions() != null && currentET != null) {
                ArrayList<Addr> listStr = new ArrayList<>();
                for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
                    log("-->" + info.city + ", " + info.district + ", " + info.key);
                    // Each suggestion becomes an Addr(city, district, key), in the order the SDK
                    // returns them.
                    listStr.add(new Addr(info.city, info.district, info.key));
                }
                currentET.setSuggestions(listStr);
            }
        }
    };

    /**
     * Only engineInitSuccess changes state, by setting mIsEngineInitSuccess; start and fail just
     * log.
     */
    private BNaviEngineManager.NaviEngineInitListener mNaviEngineInitListener = new BNaviEngineManager.NaviEngineInitListener() {

        @Override
        public void engineInitStart() {
            log("engineInitStart()");
        }

        @Override
        public void engineInitSuccess() {
            log("engineInitSuccess()");
            mIsEngineInitSuccess = true;
        }

        @Override
        public void engineInitFail() {
            log("engineInitFail()");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        log("onCreateView()");
        View layout = inflater.inflate(R.layout.map, container, false);

        mMapView = (MapView) layout.findViewById(R.id.bmapView);
        // mBaiduMap becomes available only here. Earlier calls to mapAnimateTo pass through its
        // null checks without effect.
        mBaiduMap = mMapView.getMap();

        hideZoomBar();

        // Restores the last saved position from prefs, stored as strings under these exact keys.
        // Both must be present, or the map keeps its default view.
        String locationLastLatitude=activity.prefs.getString("location_last_latitude","");
        String locationLastLongitude=activity.prefs.getString("location_last_longtitude","");
        if(!TextUtils.isEmpty(locationLastLongitude) && !TextUtils.isEmpty(locationLastLatitude)){
            double latitude=Double.parseDouble(locationLastLatitude);
            double longitude=Double.parseDouble(locationLastLongitude);
            mapAnimateTo(latitude,longitude, BAIDU_MAP_DEFAULT_ZOOM_LEVEL, 0);
        }

        //-----ivLocate------

        layout.findViewById(R.id.iv_locate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLocating();
            }
        });

        //-----et_addr_from-----

        etAddrFrom = (ViewEditTextSuggestion) layout.findViewById(R.id.et_addr_from);
        etAddrTo = (ViewEditTextSuggestion) layout.findViewById(R.id.et_addr_to);
        layout.findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start text is only checked for being non-empty. The start coordinates come
                // from locationStart, and only the destination text is geocoded.
                String addrFrom = etAddrFrom.getText().toString();
                if (addrFrom.length() == 0) {
                    Utils.toast(activity, "起点不能为空！", Toast.LENGTH_SHORT);
                    return;
                }
                String addrTo = etAddrTo.getText().toString();
                if (addrTo.length() == 0) {
                    Utils.toast(activity, "终点不能为空！", Toast.LENGTH_SHORT);
                    return;
                }
                // Geocodes the destination within thisCity. The flow continues in geoCoderListener
                // only if the request was accepted and wait2Navigate was set.
                boolean geocodeRs= mGeoCoder.geocode(new GeoCodeOption().city(thisCity).address(addrTo));
                if(geocodeRs)
                    wait2Navigate=true;
            }
        });

        etAddrFrom.setEnabled(false);
        etAddrFrom.setCustomEllipsize();

        // Every text change posts an undelayed WHAT_AUTO_SUGGEST tagged ET_ADDR_TO, so each
        // keystroke sends its own request.
        etAddrTo.addOnTextChangedListener(new ViewEditTextSuggestion.OnTextChangedListener() {
            @Override
            public void onTextChanged(Editable s) {
                log("etAddrTo onTextChanged(" + s + ")");
                String keyword = s.toString();
                Message msg = mHandler.obtainMessage(WHAT_AUTO_SUGGEST, keyword);
                msg.arg1 = ET_ADDR_TO;
                mHandler.sendMessage(msg);
            }
        });
        etAddrTo.setCustomEllipsize();

        mHandler.sendEmptyMessageDelayed(WHAT_LOCATE,1000);

        return layout;
    }

    /**
     * Needs locationStart and locationEnd to be set, and uses the current field texts as point
     * names. When the SDK is ready it supplies a bundle that is forwarded to BNavigatorActivity;
     * the downloader callback does nothing.
     */
    protected void navigate() {
        BNaviPoint startPoint = new BNaviPoint(locationStart.getLongitude(), locationStart.getLatitude(), etAddrFrom.getText().toString(), BNaviPoint.CoordinateType.BD09_MC);
        BNaviPoint endPoint = new BNaviPoint(locationEnd.getLongitude(), locationEnd.getLatitude(), etAddrTo.getText().toString(), BNaviPoint.CoordinateType.BD09_MC);
        BaiduNaviManager.getInstance().launchNavigator(activity, startPoint, endPoint, 2, true, 1,
                new BaiduNaviManager.OnStartNavigationListener() {
                    @Override
                    public void onJumpToNavigator(Bundle configParams) {
                        Intent intent = new Intent(activity, BNavigatorActivity.class);
                        intent.putExtras(configParams);
                        startActivity(intent);
                    }

                    @Override
                    public void onJumpToDownloader() {

                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy()");
        // Frees the map view and both search objects. They are created once per fragment instance
        // and are not rebuilt here.
        mMapView.onDestroy();
        mSuggestionSearch.destroy();
        mGeoCoder.destroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume");
        mMapView.onResume();

        // The my-location layer is on only while resumed and is turned off again in onPause.
        mBaiduMap.setMyLocationEnabled(true);

        // Registered in onResume and unregistered in onPause, so broadcasts sent while paused are
        // never seen.
        activity.registerReceiver(locationReceiver,new IntentFilter("action_location_received"));
    }

    /**
     * Has no effect unless the activity is bound. Setting locating before the call lets the
     * receiver accept the next broadcast.
     */
    private void startLocating() {
        if (activity.mBound) {
            locating = true;
            activity.mService.startLocating(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause");
        mMapView.onPause();

        mBaiduMap.setMyLocationEnabled(false);

        activity.unregisterReceiver(locationReceiver);
    }

    /**
     * Finds the first ZoomControls child of the map view and hides it.
     */
    private void hideZoomBar() {
        int childCount = mMapView.getChildCount();
        View zoom = null;
        for (int i = 0; i < childCount; i++) {
            View child = mMapView.getChildAt(i);
            if (child instanceof ZoomControls) {
                zoom = child;
                break;
            }
        }
        zoom.setVisibility(View.GONE);
    }

    private void hideScale() {
        int count = mMapView.getChildCount();
        View scale = null;
        for (int i = 0; i < count; i++) {
            View child = mMapView.getChildAt(i);
            if (child instanceof ZoomControls) {
                scale = child;
                break;
            }
        }
        scale.setVisibility(View.GONE);
    }

    /**
     * Fetches the map again from the view and turns off its compass.
     */
    private void hideCompass() {
        mBaiduMap = mMapView.getMap();
        mBaiduMap.getUiSettings().setCompassEnabled(false);
    }

    private void log(String msg) {
        // Logs at error level, tagged with the simple class name "Map".
        Log.e(Map.class.getSimpleName(), msg);
    }

    BroadcastReceiver locationReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The fix is read from the service, not from the intent extras.
            BDLocation location=activity.mService.getCurrentlocation();
            // Ignored unless a locate request is pending. mMapView is null before onCreateView has
            // run.
            if (location == null || mMapView == null || !locating)
                return;
            log("locationReceiver onReceive()");
            // Cleared before the type check, so even a rejected fix ends the current request.
            locating = false;

            // Only GPS and network fixes are used; other location types leave the map and fields
            // as they are.
            if (location.getLocType() == BDLocation.TypeGpsLocation
                    || location.getLocType() == BDLocation.TypeNetWorkLocation) {
                locationStart=location;

                mapAnimateTo(location.getLatitude(),location.getLongitude(),BAIDU_MAP_DEFAULT_ZOOM_LEVEL,MAP_ANIMATION_DEFAULT_DURATION);

                boolean reverseGeocodeRs=mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption()
                        .location(new LatLng(location.getLatitude(),location.getLongitude())));

                // The start field is targeted only if the reverse geocode request was accepted.
                if(reverseGeocodeRs)
                    reverseGeocodeET=etAddrFrom;

                // Uses the fix radius as the accuracy and a fixed direction value.
                MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
                        .direction(100).latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build();

                mBaiduMap.setMyLocationData(locData);

                BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.car_position);
                // Keeps the current location mode and swaps the marker for the car_position
                // drawable.
                MyLocationConfiguration config= new MyLocationConfiguration(mBaiduMap.getLocationConfigeration().locationMode, false, mCurrentMarker);
                mBaiduMap.setMyLocationConfigeration(config);
            }
        }
    };

}
