/*
 * Shows one incoming order on a Baidu map and lets the user accept it or drop it through server
 * calls, then opens a chat with the order's creator. The host must hand over the order with
 * setNewOrder before the view is built, because onCreateView reads newOrder at once. Work that
 * leaves the main thread (the accept, cancel and upload AsyncTasks and the profile-photo Runnable)
 * reports back by posting message codes to mHandler, which makes every view and map change on the
 * main thread. Shared state is the order, the app-wide current order and address in myApp, and the
 * creator icon drawable written by the photo thread. The address receiver and the map view follow
 * the resume/pause/destroy lifecycle.
 */
package com.solnemex.android.beauty.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.ant.liao.GifView;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.AsyncImageLoader;
import com.solnemex.android.beauty.beauty_utils.CallbackImpl;
import com.solnemex.android.beauty.beauty_utils.CircularImage;
import com.solnemex.android.beauty.beauty_utils.CommMethod;
import com.solnemex.android.beauty.beauty_utils.ServiceTypeEnum;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.AddressInfo;
import com.solnemex.android.beauty.entity.DriverOrder;
import com.solnemex.android.beauty.entity.Member;
import com.solnemex.android.beauty.entity.Order;
import com.solnemex.android.beauty.entity.ServiceItem;
import com.solnemex.android.beauty.im.ActivityFormClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built with no arguments; its inputs come only through the setters, so newOrder must be set
 * before the fragment is shown.
 */
public class PrepareAcceptService extends Fragment {

	/**
	 * Order shown by this screen. Nearly every method dereferences it without a check, so it must
	 * be non-null for the fragment's whole life.
	 */
	public Order newOrder;//当前订单
	private DriverApp myApp;
	private ActivityMain activity;
	private ServiceItem serviceItem;
	private DriverOrder driverOrder;
	private TextView shitingTv;//试听
	private TextView noticeTv;
	private AsyncImageLoader loader = AsyncImageLoader.getInstance();
	private GifView gfView;//语音动画
	TextView tvDownCount;//呼叫计时
	private EditText inputTxt;

	private LinearLayout voiceLayout,sendLayout,mobileLayout,locationLayout,pinLayout,bottomMenuLayout,callQuickLayout;//bottom_menu_layout
	
	
	private LinearLayout closeVoiceLayout,layoutBottomBtn;
	
	/**
	 * Must run before onCreateView, which reads the order's title, accept state, member and
	 * coordinates.
	 */
	public void setNewOrder(Order newOrder) {
		this.newOrder = newOrder;
	}
	
	/**
	 * onCreateView only tests this for null to pick the title source. When it is set, the title
	 * still comes from newOrder.getServiceItemName().
	 */
	public void setServiceItem(ServiceItem serviceItem) {
		this.serviceItem = serviceItem;
	}
	
	public void setDriverOrder(DriverOrder driverOrder) {
		this.driverOrder = driverOrder;
	}
	
	public Order getNewOrder() {
		return newOrder;
	}
	
	public ServiceItem getServiceItem() {
		return serviceItem;
	}
	
    private BaiduMap mBaiduMap;
    private MapView mMapView;
    /**
     * drawSuportor declares a local of the same name with a different icon, so this field is not
     * the one used for supporter markers.
     */
    BitmapDescriptor bdCarLocation = BitmapDescriptorFactory.fromResource(R.drawable.car_position);
    private Button btnNav,btnCallPassenger,btnGetOn;
    private Button btnAccept;

	private GeoCoder mSearch;
    private RoutePlanSearch mRoutePlanSearch;
	private TextView startAddressTv;//出发地址
    private RelativeLayout layoutOrderDetail;

	private ImageView voiceImage,playSoundImage;
	private TextView tvPushDriverCount;
	public static final int PUSH_ORDER_SUCCESS = 1070;
	public static final int PUSH_ORDER_ERROR = 1071;
	/**
	 * Message codes for mHandler. Each must differ from the others in this class, because
	 * handleMessage switches on them.
	 */
	private final int WHAT_NEW_LOCATION = 107;
	/**
	 * Zoom level used both for the first move to the user's position and by the location button.
	 */
	private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;//默认地图缩放级别
	private final int MAP_ANIMATION_DEFAULT_DURATION = 300;
	private final int WHAT_LOAD_MEMBER = 301;
	private boolean mIsEngineInitSuccess = false;
	/**
	 * locationStart comes from the service's current fix in onCreateView. WHAT_NEW_LOCATION reads
	 * it without a null check, so that message is posted only after a non-null fix is stored.
	 */
	private BDLocation locationStart,locationEnd;
	private final int SUBMIT_OK = 101;
	/**
	 * Members that drawSuportor turns into map markers, one per entry, in list order.
	 */
	public List<Member> curMemberList = new LinkedList<Member>();
	private int driverListIndex = 0;
	private boolean startCheckStatus = false;
	private final int SEARCH_NEAR_SUPORTOR = 302;
	private final int WHAT_DOWN_TIME = 303;
	TextView tvCall;
	/**
	 * Wherever the countdown stops, this is cancelled and then set to null, so later null checks
	 * mean no timer is running.
	 */
	private Timer mTimer;
	private TimerTask taskDownCountTime;
	private final int START_RECORDING_CALL = 304;
	private final int STOP_RECORD = 305;
	
	private ImageView ivBarCode;//条码
	private final int UPDATE_FILE_SUCCESS = 306;
	/**
	 * Name returned by the server after a voice upload reports OK.
	 */
	private String resultAmrName = null;
	public View creatorPopView = null;
	private File dirFile1;
	private TextView tvCreatorNickname,tvDistance,tvCreatorMemberMobile;
	private CircularImage popProfile;
	private final int WHAT_UPLOAD_VOICE_FAIL = 307;
	private final int WHAT_CANCELORDER_FAIL = 308;
	private final int WHAT_CANCELORDER_SUCCESS = 309;
	
	private final int WHAT_ACCEPT_OK = 400;
	
	private ProgressDialog mProgressDialog;
	private TaskUploadVoice taskUploadVoice ;
	private CircularImage createMemberProfileImage;
	private Marker carMarker,creatorLocationMarker;
	private GifView loadingGif;
	private final int WHAT_LOAD_MEMBER_PROFILE_FAIL = 1004;
	private final int WHAT_LOAD_MEMBER_PROFILE_SUCCESS = 1005;
	private TaskAcceptOrder taskAcceptOrder;
	private TaskCancelOrder taskCancelOrder;
	/**
	 * Creator icon. It holds the default profile icon until the photo thread replaces it with the
	 * downloaded bitmap and posts a message. The handler then applies whichever drawable is
	 * current.
	 */
	private Drawable drawableCreatorProfile;
	/**
	 * Supporter markers from the last drawSuportor call, kept so the next call can remove them
	 * before drawing again.
	 */
	private List<Marker> carMarkerList;
	boolean isRunning = false;

	/**
	 * Runs on the main thread through WHAT_ACCEPT_OK after the accept call succeeds.
	 * TaskAcceptOrder stores newOrder as myApp's current order just before posting, so
	 * getCurOrder() here is the same order. The service type must be non-null, because equals is
	 * called on it.
	 */
	public void acceptOrderFinish(){
		log("acceptOrderFinish newOrde.serviceType=="+newOrder.getServiceType());
		if(newOrder.getServiceType().equals(ServiceTypeEnum.jjhj.getEName())){//等于紧急回家(创建者的手机号码)
			mobileLayout.setVisibility(View.VISIBLE);
			bottomMenuLayout.setVisibility(View.GONE);
			
			tvCreatorMemberMobile.setText(myApp.getCurOrder().getMember().getMobile());
		}else{
			btnAccept.setText("关闭应答");
		}
	}
	
	/**
	 * Shows the placeholder resource first. If the loader already has a cached drawable for the
	 * url, that drawable replaces the placeholder at once; otherwise the placeholder stays and any
	 * later change is left to callbackImpl. Any exception is only printed.
	 */
	private void loadImage(ImageView imageView, String url,int id) {
		try {
			imageView.setImageResource(id);
			CallbackImpl callbackImpl = new CallbackImpl(imageView);
			Drawable cacheImage = loader.loadDrawable(url, callbackImpl);
			if (cacheImage != null) {
				imageView.setImageDrawable(cacheImage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A no-argument Handler binds to the looper of the thread that creates the fragment, normally
	 * the main thread. That is why background work posts here instead of touching views itself.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Failure and success are handled the same way. On failure drawableCreatorProfile
			// still holds the default icon, so the creator marker is drawn either way.
			case WHAT_LOAD_MEMBER_PROFILE_FAIL:
				createMemberProfileImage.setImageDrawable(drawableCreatorProfile);
				drawCreatorMarker();
				break;
			case WHAT_LOAD_MEMBER_PROFILE_SUCCESS:
				createMemberProfileImage.setImageDrawable(drawableCreatorProfile);
				drawCreatorMarker();
				break;
			case WHAT_CANCELORDER_SUCCESS:
				cancelSucess();				
				break;
			case WHAT_ACCEPT_OK:
				// acceptOrderFinish runs first so the screen shows its accepted state. goChat then
				// sees isAccept() already set to true by TaskAcceptOrder.
				acceptOrderFinish();				
				goChat();
				break;
			case WHAT_CANCELORDER_FAIL:
				Utils.toast(activity,"取消呼叫失败，稍后再试！",Toast.LENGTH_LONG);	
				break;
			case WHAT_NEW_LOCATION:
				log("mHandler WHAT_NEW_LOCATION =="+locationStart.getLatitude()+"|"+locationStart.getLongitude());
				mapAnimateTo(locationStart.getLatitude(), locationStart.getLongitude(), BAIDU_MAP_DEFAULT_ZOOM_LEVEL, MAP_ANIMATION_DEFAULT_DURATION);
				// The accuracy circle uses the fix's radius. The configuration keeps the map's
				// current location mode but swaps the my-location icon for the car image.
				MyLocationData locData = new MyLocationData.Builder().accuracy(locationStart.getRadius()).direction(100).latitude(locationStart.getLatitude()).longitude(locationStart.getLongitude()).build();
	            mBaiduMap.setMyLocationData(locData);
	            BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.car_position);
	            com.baidu.mapapi.map.MyLocationConfiguration config = new MyLocationConfiguration(mBaiduMap.getLocationConfigeration().locationMode, false,mCurrentMarker);
	            mBaiduMap.setMyLocationConfigeration(config);
				break;
			case WHAT_LOAD_MEMBER:
				drawSuportor();
				break;
			case WHAT_DOWN_TIME:
				// Each WHAT_DOWN_TIME message lowers the countdown by one.
				updateDownTextView();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Clears the app-wide current order first, so nothing later treats it as live, and then stops
	 * the countdown. It removes this fragment and broadcasts so other listeners can remove their
	 * own new-order fragment.
	 */
	public void cancelSucess() {
        //删除订单
        myApp.setCurOrder(null);
        //取消定时器
        if(mTimer!=null){
        	mTimer.cancel();
        	mTimer = null;
        }

        activity.removeFragment(PrepareAcceptService.this);
        
        Intent intent = new Intent("broadcast_remove_new_order_fragment");
		myApp.sendBroadcast(intent);
	}

	/**
	 * Countdown start value. timeFirst is put back to it once the count reaches zero.
	 */
	private int defaultLimit = 20;
	private int timeFirst = defaultLimit;
	/**
	 * Decrements before showing, so from 20 the first call shows 19 and the twentieth shows 0. At
	 * exactly 0 it toasts, hides the counter, stops the timer, resets to 20 and restores the call
	 * label. A later round counts down from 19 again.
	 */
	public void updateDownTextView(){
		timeFirst--;
		log("timeFirst=="+timeFirst);
		tvDownCount.setText(""+timeFirst);
		if(timeFirst==0){
			Utils.toast(activity,"附近没有应答！",Toast.LENGTH_LONG);	
			tvDownCount.setVisibility(View.GONE);
			if(mTimer!=null){
				mTimer.cancel();
				mTimer = null;
			}
			timeFirst = defaultLimit;
			tvCall.setText("快速呼叫");
		}
	}
	
	/**
	 * Removes the previous batch of markers first, so repeated calls do not pile markers on the
	 * map. Each member gets zIndex 1001 + i; for three members that is 1001, 1002 and 1003, so
	 * later entries draw above earlier ones and all draw above the creator marker at 9. With an
	 * empty or null list the old markers are still removed and carMarkerList is left as it was.
	 */
	public void drawSuportor(){
		log("drawSuportor");
		if(carMarkerList!=null && carMarkerList.size()>0){
			for(Marker marker:this.carMarkerList){
				marker.remove();
			}
		}

		int zIndex = 1001;
		BitmapDescriptor bdCarLocation = BitmapDescriptorFactory.fromResource(R.drawable.supportor_position);
		if(curMemberList!=null && curMemberList.size()>0){
			// A fresh list per redraw, so it only ever holds markers that are on the map now.
			carMarkerList = new LinkedList<Marker>();
			int j = curMemberList.size();
			for(int i =0;i<j;i++){
				Member member = curMemberList.get(i);
				LatLng llcarLocation = new LatLng(
						member.getLati(), 
						member.getLongi()
						);
				log("lati:" + member.getLati() + " longti:" + member.getLongi());
				// 构建MarkerOption，用于在地图上添加Marker
				OverlayOptions ooA = new MarkerOptions().position(llcarLocation)
						.icon(bdCarLocation).zIndex(zIndex+i).draggable(false);

				log("add a member name==" + member.getNickname());
				Marker newMarker = (Marker) (mBaiduMap.addOverlay(ooA));
				this.carMarkerList.add(newMarker);
			}
		}
	}
	
	/**
	 * The casts require the host to be ActivityMain and its application to be DriverApp; otherwise
	 * a ClassCastException is thrown here.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate("+savedInstanceState+")");
        activity = (ActivityMain)getActivity();
        myApp = (DriverApp)activity.getApplication();
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		log("onCreateView()");
		final View layout = inflater.inflate(R.layout.prepare_accept_service,
				container, false);
		
		// A set serviceItem means a named service item, so the order's item name is the title.
		// Otherwise the title is the display name of the enum matching the order's service type.
		if(serviceItem!=null){
			activity.setTitle(newOrder.getServiceItemName());
		}else{
			activity.setTitle(ServiceTypeEnum.convertEnum(newOrder.getServiceType()).getCnName());
		}
		tvCall = (TextView)layout.findViewById(R.id.call_tv);

		// The popup view is inflated outside the fragment layout. drawCreatorMarker fills it and
		// renders it into a bitmap marker icon, so its child views are reached through
		// creatorPopView and not through layout.
		creatorPopView =activity.getLayoutInflater().inflate(R.layout.popview,null);
		tvCreatorNickname = (TextView)creatorPopView.findViewById(R.id.creator_nickname);
		tvDistance = (TextView)creatorPopView.findViewById(R.id.distance);
		// The mobile text view belongs to the main layout, not the popup. It is shown for the jjhj
		// service type once the order is accepted.
		tvCreatorMemberMobile = (TextView)layout.findViewById(R.id.tvCreatorMemberMobile);
		popProfile = (CircularImage) creatorPopView.findViewById(R.id.popProfile);
		drawableCreatorProfile = activity.getResources().getDrawable(R.drawable.profiles_ico);
        
        mMapView = (MapView) layout.findViewById(R.id.bmapView);
		startAddressTv = (TextView) layout.findViewById(R.id.startAddressTv);
		bottomMenuLayout = (LinearLayout) layout.findViewById(R.id.bottommenu_layout);
		voiceLayout = (LinearLayout) layout.findViewById(R.id.voiceLayout);
		voiceLayout.setVisibility(View.GONE);//先默认隐藏
		mobileLayout = (LinearLayout) layout.findViewById(R.id.mobile_layout);
		locationLayout = (LinearLayout) layout.findViewById(R.id.locationLayout);
		// Recenters only when a fix was obtained at start-up; without one the tap does nothing.
		locationLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(locationStart!=null){
					mapAnimateTo(locationStart.getLatitude(), locationStart.getLongitude(), BAIDU_MAP_DEFAULT_ZOOM_LEVEL, MAP_ANIMATION_DEFAULT_DURATION);
				}
			}
		});
		

		
		layout.findViewById(R.id.startAddrLayout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	            // Opens the location picker. A changed start address comes back through the
	            // action_start_address_changed broadcast handled by commonReplyReceiver.
	            activity.addFragment(new MyOptionLocation());
			}
		});
		btnAccept = (Button)layout.findViewById(R.id.btn_accept);
		btnAccept.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The one button toggles: it sends an accept request while the order is unaccepted
				// and a cancel request once it is accepted. The order's flag is flipped only by
				// TaskAcceptOrder on success.
				if(!newOrder.isAccept){//先判断是否已经应答了,如果应答了就不用再执行应答操作
					taskAcceptOrder = new TaskAcceptOrder();
					taskAcceptOrder.execute();
				}else{
					taskCancelOrder = new TaskCancelOrder();
					taskCancelOrder.execute();					
				}
			}
		});
		
        mBaiduMap = mMapView.getMap();
		hideZoomBar();
        // Only the creator marker opens the chat. Returning true for every marker consumes the
        // click, so supporter markers get no default handling either.
        mBaiduMap.setOnMarkerClickListener(new OnMarkerClickListener(){
         public boolean onMarkerClick(Marker marker) {
            log("setOnMarkerClickListener");            
             if(marker == creatorLocationMarker){//创建者
            	 goChat();
             }
             return true;
             }
         });
        
        // The service's last fix, which may be null. In that case the map is not moved and no
        // reverse geocode is requested.
        final BDLocation location = activity.mService.getCurrentlocation();
        log("location==="+location);
		//初始化当前位置
		if(location!=null){
			locationStart = location;
	        mHandler.sendEmptyMessage(WHAT_NEW_LOCATION);	
		}

	    // 初始化搜索模块，注册事件监听
        mSearch = GeoCoder.newInstance();
        OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
            public void onGetGeoCodeResult(GeoCodeResult result) {
                if (result != null
                        && result.error != SearchResult.ERRORNO.NO_ERROR) {
                }
            }

            // Picks the POI closest to the queried point by a linear scan. With distances 120, 45
            // and 80 it keeps the second. Ties keep the earlier POI because only a strictly
            // smaller distance replaces it. An error or null result leaves the address text
            // unchanged.
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            	log("onGetReverseGeoCodeResult");
            	
                if (result == null
                        || result.error != SearchResult.ERRORNO.NO_ERROR) {
                	
                }else{
                	
                	List<PoiInfo> poiInfoList = result.getPoiList();
                	PoiInfo nearestInfo = null;
                	double nearestDistanct = 0;
                	if(poiInfoList!=null && poiInfoList.size()>0){
                		for(PoiInfo info:poiInfoList){
                			double distanct = ActivityMain.getShortDistance(
                					result.getLocation().longitude,
                					result.getLocation().latitude, 
                					info.location.longitude, 
                					info.location.latitude);

                			if(nearestInfo == null){
                				nearestInfo = info;
                				nearestDistanct = distanct;
                			}else if(distanct<nearestDistanct){
                				nearestInfo = info;
        						nearestDistanct = distanct;
                			}
                		}
                	}
                	
                	// Only a matched POI becomes the app-wide current address, storing the queried
                	// coordinates and the POI name. The fallback just shows the full address with
                	// the province and city text removed and stores nothing.
                	if(nearestInfo!=null){
                		startAddressTv.setText(nearestInfo.name);
                    	AddressInfo curAddressInfo = new AddressInfo();
                    	curAddressInfo.setLati(result.getLocation().latitude + "");
                    	curAddressInfo.setLongi(result.getLocation().longitude + "");
                    	curAddressInfo.setName(nearestInfo.name);
                    	myApp.setCurAddressInfo(curAddressInfo);
                	}else{
                		startAddressTv.setText(result.getAddress().replace(result.getAddressDetail().province, "").replace(result.getAddressDetail().city, ""));
                	}
                }
            }
        };
        mSearch.setOnGetGeoCodeResultListener(listener);
        
		// The reverse geocode is asynchronous; its answer arrives later in the listener registered
		// above, which must be set before this request.
		if(location!=null){
            LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
 	        //由经纬度得出当前位置
 	        ReverseGeoCodeOption reverseGeoCodeOptionnew = new ReverseGeoCodeOption();
 	        reverseGeoCodeOptionnew.location(ll);
 	        mSearch.reverseGeoCode(reverseGeoCodeOptionnew);
		}
		
		createMemberProfileImage = (CircularImage)layout.findViewById(R.id.createMemberProfileImage);

		layout.findViewById(R.id.callImage).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callMember();
			}
		});
		
        // Rebuilds the accepted state for an order that was already accepted when the screen
        // opens. This mirrors acceptOrderFinish, but reads the mobile number from newOrder's
        // member instead of myApp's current order.
        if(newOrder!=null){
        	if(!newOrder.isAccept()){
        		btnAccept.setText("一键应答");  
        	}else{
    			btnAccept.setText("关闭应答");  
    			
    			log("newOrder.getServiceType()=="+newOrder.getServiceType());
    			if(newOrder.getServiceType().equals(ServiceTypeEnum.jjhj.getEName())){//等于紧急回家(创建者的手机号码)
    				mobileLayout.setVisibility(View.VISIBLE);
    				bottomMenuLayout.setVisibility(View.GONE);
    				tvCreatorMemberMobile.setText(newOrder.getMember().getMobile());
    			}
        	}
        	// With a photo path the download runs on a new thread and the marker is drawn when its
        	// message arrives. Without one the marker is drawn now with the default icon. In both
        	// cases drawCreatorMarker runs on the main thread.
        	if(newOrder.getMember().getPhotoPath()!=null){
    			Thread mThread = new Thread(new TaskMemberProfile(myApp,newOrder.getMember().getPhotoPath()));
    			mThread.start();
        	}else{
        		createMemberProfileImage.setImageDrawable(drawableCreatorProfile);
        		drawCreatorMarker();
        	}
		}
        // Opening the screen for an already accepted order goes straight to chat, except for jjhj
        // orders, where goChat does nothing.
        if(newOrder.isAccept()){
        	goChat();
        }
        
		return layout;
	}
    
    /**
     * Fills the popup with the creator's nickname, distance and icon, snapshots it as the marker
     * image and places it at the order's coordinates with zIndex 9, below supporter markers. The
     * order's latitude and longitude are strings, and a non-numeric value throws
     * NumberFormatException from parseDouble.
     */
    public void drawCreatorMarker(){

		log("drawCreatorMarker===");
		
		tvCreatorNickname.setText(newOrder.getCreator());
		
		BDLocation curLocation = activity.mService.getCurrentlocation();
		if(curLocation!=null){
			// The distance is measured from the order member's stored position to the current fix,
			// not from the order's own coordinates used for the marker. Without a fix the distance
			// text is left as it was.
			double distanceDouble = DriverApp.getShortDistance(newOrder.getMember().getLongi(), 
					newOrder.getMember().getLati(), 
					curLocation.getLongitude(), 
					curLocation.getLatitude());
			tvDistance.setText(CommMethod.getDistanceFomat(distanceDouble));
		}

		popProfile.setImageDrawable(drawableCreatorProfile);
		
		// fromView copies the popup's current look, so later changes to the popup views do not
		// update this marker.
		BitmapDescriptor icon = BitmapDescriptorFactory.fromView(creatorPopView);


		LatLng llcarLocation = new LatLng(
				Double.parseDouble(newOrder.getLatitude()), 
				Double.parseDouble(newOrder.getLongitude())
				);
		
		final int zIndex = 9;
		// 构建MarkerOption，用于在地图上添加Marker
		OverlayOptions ooA = new MarkerOptions().position(llcarLocation)
				.icon(icon).zIndex(zIndex).draggable(false);

		log("add creator name==" + newOrder.getCreator());
		creatorLocationMarker = (Marker) (mBaiduMap.addOverlay(ooA));
    }
    
    /**
     * For jjhj orders this never opens chat. For other types it asks the user to accept first
     * until the order is accepted, then opens the chat activity with the creator as the other
     * party and this user's mobile as the id.
     */
    public void goChat(){
    	if(!newOrder.getServiceType().equals(ServiceTypeEnum.jjhj.getEName())){
        	if(!newOrder.isAccept()){
        		Utils.toast(activity,"请您先应答！",Toast.LENGTH_LONG);		
        	}else{
        		Intent intent = new Intent(activity, ActivityFormClient.class);
            	intent.putExtra("THE_OTHER_USER_NICKNAME", newOrder.getCreator());
            	intent.putExtra("USERID", myApp.getCurMember().getMobile());
                intent.putExtra("THE_OTHER_USER_USERNAME", newOrder.getCreatorMobile());
                intent.putExtra("THE_OTHER_USER_USERTYPE", "1");
                intent.putExtra("THE_OTHER_USER_USERID", newOrder.getCreatorId());
                startActivity(intent);
        	}
        }
    }

    public void callMember(){
    	String callPhoneNum = newOrder.getCreatorMobile();
		// ACTION_CALL dials straight away without a confirmation screen; Android requires the
		// CALL_PHONE permission for it.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ callPhoneNum));  
	    startActivity(intent);
    }
    
    @Override 
    public void onDestroy() {
    	// Dismisses any confirm dialog and stops the countdown so neither outlives the fragment.
    	// It then ends the map view, which must get the host's destroy callback.
    	super.onDestroy();  
    	log("onDestroy()");
    	
        if(dialog!=null){
       	 	dialog.dismiss();
       	 	dialog = null;
        }
        
        if(mTimer!=null){
        	mTimer.cancel();
        	mTimer = null;
        }
        
    	mMapView.onDestroy();
	}
    
    public void finish(){
    	log("finish()");
    	activity.removeFragment(this);
    }

    //接收通知
	BroadcastReceiver commonReplyReceiver = new  BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {	
			log("commonReplyReceiver onReceive("+intent+")");
			// Handles only the address-changed action. The new address is read from myApp, not
			// from the intent's extras, and a null address leaves the text as it was.
			if(TextUtils.equals(intent.getAction(),"action_start_address_changed")){
				log("ACTION_START_ADDRESS_CHANGED");
				AddressInfo addressInfo = myApp.getCurAddressInfo();
				if(addressInfo!=null){
					startAddressTv.setText(addressInfo.getName());
				}
			}
		}
	};

     /**
      * Registers the receiver each time the screen resumes. It must stay paired with the
      * unregister in onPause, because unregistering a receiver that is not registered throws
      * IllegalArgumentException.
      */
     @Override
     public void onResume() {
     	super.onResume();
     	log("startService onResume");
     	mMapView.onResume();
     	mBaiduMap.setMyLocationEnabled(true);
     	
 		IntentFilter filter = new IntentFilter();
 		filter.addAction("action_start_address_changed");
 		activity.registerReceiver(commonReplyReceiver, filter);
  	}
    
     @Override
	public void onPause() {
		super.onPause();
		log("onPause");
		mMapView.onPause();
		// Stops my-location drawing and address updates while the screen is hidden, matching what
		// onResume turned on.
		mBaiduMap.setMyLocationEnabled(false);
		activity.unregisterReceiver(commonReplyReceiver);
	}
     
    private void log(String msg) {
 		// All messages go out at error level under the tag "Map", whatever their content.
 		Log.e("Map", msg);
 	}
    
	//处理提示框*********************************************************************************
	private AlertDialog dialog;
	/**
	 * Confirming only removes this fragment; no server call is made and the order is left as it
	 * is. Close and cancel just dismiss the dialog.
	 */
	@SuppressLint("NewApi")
	private void showDialogConfirmPay(int value){
		// 新版本系统使用带主题的对话框
		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.Builder(activity,4).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null); 
		ImageButton ibtnClose = (ImageButton)layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView)layout.findViewById(R.id.tv_question);
		tvQuestion.setText("取消订单将降低您的信誉度，是否取消？");	
		
		Button btnDialogCancel = (Button)layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
    			
    	Button btnDialogEnter = (Button)layout.findViewById(R.id.btn_enter);
    	btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				activity.removeFragment(PrepareAcceptService.this);
			}
		});
		//点击事件*** 结束 
		dialog.setView(layout);
		
		dialog.show();
		// The width is set after show(), once the dialog's window has its layout. It is 80% of the
		// screen width, so 1080 px gives 864 px, and the height wraps the content.
		dialog.getWindow().setLayout((int)(activity.mDisplayMetrics.widthPixels*0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	// 对zoomControls的处理
	private void hideZoomBar() {
		// Scans the map view's direct children for its ZoomControls and hides the first one found.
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
    /**
     * Two steps: a zoom-only animation when zoomLevel is positive, then a combined move to the
     * point at that zoom over durationMs. A zero or negative level skips the first step but still
     * goes into the combined status. Any exception is only printed.
     */
    public void mapAnimateTo(double latitude, double longitude, int zoomLevel, int durationMs) {
		try {
			if (zoomLevel > 0) {
				MapStatusUpdate status = MapStatusUpdateFactory.zoomTo(zoomLevel);
				if (status != null && mBaiduMap != null) {
					mBaiduMap.animateMapStatus(status);
				}
			}
			LatLng ll = new LatLng(latitude, longitude);
	        MapStatus.Builder build  = new MapStatus.Builder();
	        MapStatus status = build.zoom(zoomLevel).target(ll).build();
	        MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(status);
			
			if (u != null && mBaiduMap != null) {
				mBaiduMap.animateMapStatus(u, durationMs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//处理提示框*********************************************************************************
	@SuppressLint("NewApi")
	private void showDialogConfirmGetOn(){
		// 新版本系统使用带主题的对话框
		if (Build.VERSION.SDK_INT >= 14) {
			// Same dialog layout with a different question. Confirm only dismisses the dialog and
			// takes no further action.
			dialog = new AlertDialog.Builder(activity,4).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null); 
		ImageButton ibtnClose = (ImageButton)layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView)layout.findViewById(R.id.tv_question);
		tvQuestion.setText("确认乘客上车后完成订单，是否确认？");	
		
		Button btnDialogCancel = (Button)layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
    			
    	Button btnDialogEnter = (Button)layout.findViewById(R.id.btn_enter);
    	btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dialog!=null){
					dialog.dismiss();	
				}
			}
		});
		//点击事件*** 结束 
		dialog.setView(layout);
		
		dialog.show();
		dialog.getWindow().setLayout((int)(activity.mDisplayMetrics.widthPixels*0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	//***************发送语音通话 begin -*************
	private MediaRecorder iMediaRecorder;
	/**
	 * Recording state. isStopRecord tells the countdown's onFinish whether a manual stop already
	 * happened, and amrFileName is the final name of the last recording.
	 */
	private boolean isSDCardExit;
	private File iRecAudioDir;
	private File iRecAudioFile;

	private String iTempFileNameString;
	private boolean isStopRecord;
	private long recordTimeLong;
	private CountDownTimer countDownTimer;
	private String amrFileName;
	private MediaPlayer mp;
	private String audioFileID;
	
	/**
	 * Shows the recording UI and pauses the map view while recording; closeVoice resumes it. It
	 * then starts an AMR narrow-band recording into a timestamp-named temp file and a ten-second
	 * countdown that stops the recording on its own.
	 */
	private void startRecording() {
		voiceImage.setClickable(false);
		gfView.setVisibility(View.VISIBLE);
		playSoundImage.setImageResource(R.drawable.play);
		playSoundImage.setVisibility(View.GONE);
		noticeTv.setText("例:我在哪、要去哪");
		noticeTv.setVisibility(View.VISIBLE);
		shitingTv.setVisibility(View.GONE);
		
		mMapView.onPause();
		
		voiceLayout.setVisibility(View.VISIBLE);
		try {
			isSDCardExit = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
			if (isSDCardExit) {
				iRecAudioDir = Environment.getExternalStorageDirectory();
				// The folder is built from a fixed mount prefix plus the app name rather than from
				// iRecAudioDir, and mkdir creates only that last folder. Without a mounted card
				// dirFile1 stays as it was, and a null directory makes createTempFile use the
				// default temp folder.
				String path1 = File.separator+"mnt"+File.separator+"sdcard"+File.separator+activity.getResources().getString(R.string.app_name)+File.separator;
				dirFile1 = new File(path1);
				if (!dirFile1.exists()) {
					dirFile1.mkdir();
				}
			}
			iTempFileNameString = CommMethod.formatDate(new Date(), "yyyyMMddHHmmssSSSS");
			System.out.println("iTempFileNameString:" + iTempFileNameString);
			// createTempFile adds random characters between the timestamp prefix and the .amr
			// suffix. stopRecording later renames the file to drop them.
			iRecAudioFile = File.createTempFile(iTempFileNameString, ".amr", dirFile1);

			try {
				iMediaRecorder = null;
				iMediaRecorder = new MediaRecorder();
				iMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				iMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				iMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				iMediaRecorder.setOutputFile(iRecAudioFile.getAbsolutePath());
				System.out.println("-------path:" + iRecAudioFile.getAbsolutePath());
				iMediaRecorder.prepare();
				iMediaRecorder.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Utils.toast(activity,"无法录音，请重试。",Toast.LENGTH_LONG);
			}
			isStopRecord = false;
			recordTimeLong = 0;
			countDownTimer =null;
			countDownTimer = new CountDownTimer(10 * 1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Elapsed time from the remaining time. With 7000 ms left at a tick,
					// recordTimeLong becomes 3000.
					recordTimeLong = 10 * 1000 - millisUntilFinished;
				}
				@Override
				public void onFinish() {
					// A user who already stopped leaves isStopRecord true, so the timer does not
					// stop the released recorder a second time.
					if (!isStopRecord) {
						stopRecording();
					}
				}
			};
			countDownTimer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops and releases the recorder only while both the recorder and the file exist; a nulled
	 * recorder makes a repeat call skip this part. The file is renamed to a new timestamp name
	 * with no random suffix. amrFileName is assigned even if the rename fails, and in that case it
	 * names a file that does not exist.
	 */
	protected void stopRecording() {
		voiceImage.setClickable(true);
		sendLayout.setVisibility(View.VISIBLE);
		bottomMenuLayout.setVisibility(View.GONE);

		gfView.setVisibility(View.GONE);
		playSoundImage.setVisibility(View.VISIBLE);
		shitingTv.setVisibility(View.VISIBLE);
		noticeTv.setVisibility(View.GONE);
		
		if (iRecAudioFile != null && iMediaRecorder != null) {
			iMediaRecorder.stop();
			iMediaRecorder.release();
			iMediaRecorder = null;
			isStopRecord = true;
			
			//修改文件名字*****************************************
			if(iRecAudioFile.exists()){
				String iTempFileNameString = CommMethod.formatDate(new Date(), "yyyyMMddHHmmssSSSS");
				String c = iRecAudioFile.getParent();
				amrFileName =c+File.separator+iTempFileNameString+ ".amr";
				System.out.println(amrFileName);
				File mm = new File(amrFileName);
				if(iRecAudioFile.renameTo(mm)){
				   System.out.println("修改成功!");
				}else{
				   System.out.println("修改失败");
				}
			}
		}
	}

	/**
	 * Deletes the last renamed recording, if any, and restores the normal bottom menu. It resumes
	 * the map view paused by startRecording.
	 */
	private void closeVoice(){
		sendLayout.setVisibility(View.GONE);
		bottomMenuLayout.setVisibility(View.VISIBLE);
		voiceLayout.setVisibility(View.GONE);

		gfView.setVisibility(View.GONE);
		playSoundImage.setVisibility(View.GONE);
		if (amrFileName != null) {
			try {
				File iOldFile = new File(amrFileName);
				if (iOldFile.exists()) {
					iOldFile.delete();
					
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mMapView.onResume();
	}
	/**
	 * A new MediaPlayer is made on every call. The completion listener releases it and restores
	 * the play icon. setDataSource accepts either a local path or a network URL.
	 */
	private void playAmr(String url) {
        mp = new MediaPlayer();
        try {
        	playSoundImage.setImageResource(R.drawable.pause_sound);
			mp.setDataSource(url);
			mp.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Utils.toast(activity,"语音文件不存在！",Toast.LENGTH_LONG);	
		}
		mp.start();
		
		mp.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				arg0.release();
				playSoundImage.setImageResource(R.drawable.play);
				Utils.toast(activity,"播放结束",Toast.LENGTH_LONG);
			}
		});
	}
	//*************发送语音**************************************************************************
	private class TaskUploadVoice extends AsyncTask<String, Integer, JSONObject> {
		
		/**
		 * The network check returns a ready-made error JSON before any progress dialog appears.
		 * Otherwise it posts the member id and the Base64 text of the file at params[0].
		 */
		@Override
		protected JSONObject doInBackground(String... params) {
			if(!Utils.isNetworkAvailable(activity)){  
				return Utils.getNetworkErrorJson();
			}
	
			// publishProgress is used only to open the progress dialog on the main thread.
			publishProgress(1);
			String urlStr = "http://203.0.113.10:8880/app/";
			urlStr += "uploadVoice.faces";
			log(urlStr);
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			String voiceStr =  Utils.File2StrByBase64(activity,params[0]);
			
			log("voiceStr:"+voiceStr);
			pairs.add(new BasicNameValuePair("memberId",""+myApp.getCurMember().getId()));
			pairs.add(new BasicNameValuePair("strbase64",voiceStr));

			return Utils.doHttpPost(activity,urlStr, pairs);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog can be cancelled. Cancelling it cancels the task and clears the
			// reference, so a later upload makes a new task.
			mProgressDialog = ProgressDialog.show(activity,null, "正在上传，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskUploadVoice != null) {
								taskUploadVoice.cancel(true);
								taskUploadVoice = null;
							}
						}
					});
		}

		/**
		 * A missing or empty Result is treated as a server error; network_error and any non-OK
		 * code count as failures as well. On OK the server's amrName is kept. Each outcome is then
		 * posted to mHandler as a message code.
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")){
				Utils.toastServerError(activity);	
				mHandler.sendEmptyMessage(WHAT_UPLOAD_VOICE_FAIL);
			}else if(TextUtils.equals(resultCode, "network_error")){
				Utils.toastNetworkError(activity);	
				mHandler.sendEmptyMessage(WHAT_UPLOAD_VOICE_FAIL);
			}else{
				if(TextUtils.equals(resultCode, "OK")){
					try {
						resultAmrName = result.getString("amrName");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mHandler.sendEmptyMessage(UPDATE_FILE_SUCCESS);	
				}else{
					mHandler.sendEmptyMessage(WHAT_UPLOAD_VOICE_FAIL);
					Utils.toast(activity,"上传失败！",Toast.LENGTH_LONG);	
				}
			}
		}
	}
	
	/**
	 * Runs on its own thread, not an AsyncTask. It downloads the creator's photo into the app's
	 * memberProfile folder, decodes it into drawableCreatorProfile and posts success; any
	 * exception posts failure. Its own myApp field, taken from the given context, hides the
	 * fragment's field inside run.
	 */
	public class TaskMemberProfile implements Runnable {
		Context mContext;
		DriverApp myApp;
		String phoneNum;
		String strUserId = "";
		private boolean isSDCardExit;
		File dirFile1, dirFile2;
		private Time currentTime;
		private org.jivesoftware.smack.packet.Message message;
		String path;
		
		public TaskMemberProfile(Context c,String path) {
			mContext = c;
			this.path = path; 
			myApp = (DriverApp) mContext.getApplicationContext();
			Log.d("", "Thread TaskMemberProfile started...");
		}

		@Override
		public void run() {
			// An already interrupted thread, or a card that is not mounted, does nothing and posts
			// no message, so the creator marker is not drawn in that case.
			boolean isInterrupted = Thread.currentThread().isInterrupted();// 线程是否已经为中断状态
			try {
				if (isInterrupted) {
			    } else {
					isSDCardExit = Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
					if (isSDCardExit) {
						// 第一级目录
						String path1 = File.separator+"mnt"+File.separator+"sdcard"+File.separator+myApp.getResources().getString(R.string.app_name)+File.separator;
						// 第二级目录
						String path2 = path1+"memberProfile"+File.separator; 
						System.out.println("path1:" + path1);
						System.out.println("path2:" + path2);
						dirFile1 = new File(path1);
						dirFile2 = new File(path2);
						// mkdir makes one level at a time, so the parent folder is created before
						// the memberProfile folder.
						if (!dirFile1.exists()) {//第一级目录不存在
							dirFile1.mkdir();
							dirFile2.mkdir();
						} else if (!dirFile2.exists()) {//第一级目录存在
							dirFile2.mkdir();
						}
						
		    		 	String filename=path;
		    		 	File file = new File(dirFile2,filename);
		    		 	String basePath = dirFile2.getCanonicalPath() + File.separator;
		    		 	// Compares canonical paths, so a photo path that resolves outside
		    		 	// memberProfile is rejected before any download. For example, one starting
		    		 	// with "../" fails this check and ends in the failure message.
		    		 	if (!file.getCanonicalPath().startsWith(basePath)) {
		    		 		throw new IOException("Invalid profile photo path: " + filename);
		    		 	}
				    		URL myURL = new URL(
				    				 Utils.serverUrl(activity, "http://203.0.113.10:8880/profilePhoto/"+path));
				    		URLConnection conn = myURL.openConnection();
				    		conn.connect();
				    		InputStream is;
								is = conn.getInputStream();
								FileOutputStream fos =  new FileOutputStream(file);
								byte[] buf = new byte[1024];
								int numread;
									// Copies the response to the local file in 1 KB chunks until
									// read returns -1.
									while ((numread = is.read(buf)) != -1) {
									fos.write(buf, 0, numread);
								    }
									
							        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
							        
							        // The field is written on this worker thread and read by the
							        // handler after the success message that follows.
							        drawableCreatorProfile = new BitmapDrawable(bitmap);
									mHandler.sendEmptyMessage(WHAT_LOAD_MEMBER_PROFILE_SUCCESS);											
						}
					}
			}catch(Exception e){
				e.printStackTrace();	
				mHandler.sendEmptyMessage(WHAT_LOAD_MEMBER_PROFILE_FAIL);
			}
		}
	}
	
	//***************发送语音通话 end -*************
	private class TaskAcceptOrder extends AsyncTask<Void, Integer, JSONObject> {
		
		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			
			final Member curMember = myApp.getCurMember();
			String nameString = newOrder.getServiceItemName();
			String urlStr = "http://203.0.113.10:8880/app/acceptOrder.faces?memberId="+curMember.getId()+"&orderId="+newOrder.getId();
		
			return Utils.doHttpGet(activity,urlStr);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity,null, "正在接单，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskAcceptOrder != null) {
								taskAcceptOrder.cancel(true);
							}
						}
					});
		}

		/**
		 * On OK it marks the order accepted and makes it the app-wide current order before posting
		 * WHAT_ACCEPT_OK, which acceptOrderFinish and TaskCancelOrder both depend on. Any other
		 * non-error code is shown to the user as it came.
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")){
				Utils.toastServerError(activity);	
			}else if(TextUtils.equals(resultCode, "network_error")){
				Utils.toastNetworkError(activity);	
			}else{
				if(TextUtils.equals(resultCode, "OK")){
					Utils.toast(activity,"应答成功",Toast.LENGTH_LONG);			
					newOrder.setAccept(true);//已应答
					myApp.setCurOrder(newOrder);
					mHandler.sendEmptyMessage(WHAT_ACCEPT_OK);	
				}else{
					Utils.toast(activity,resultCode,Toast.LENGTH_LONG);	
				}
			}
		}
	}

	private class TaskCancelOrder extends AsyncTask<String, Integer, JSONObject> {
		
		/**
		 * Sends myApp's current order id, not newOrder's. It therefore relies on the accept
		 * success having stored the order with setCurOrder.
		 */
		@Override
		protected JSONObject doInBackground(String... params) {
			if(!Utils.isNetworkAvailable(activity)){  
				return Utils.getNetworkErrorJson();
			}
	
			publishProgress(1);
			
			String urlStr = "http://203.0.113.10:8880/app/";
			urlStr += "cancelAcceptOrder.faces";
			log(urlStr);
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("memberId",""+myApp.getCurMember().getId()));
			pairs.add(new BasicNameValuePair("orderId",""+myApp.getCurOrder().getId()));

			return Utils.doHttpPost(activity,urlStr, pairs);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity,null, "正在取消，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskCancelOrder != null) {
								taskCancelOrder.cancel(true);
								taskCancelOrder = null;
							}
						}
					});
		}

		/**
		 * Only OK leads to cancelSucess, which clears the current order and removes the screen.
		 * Every other outcome posts WHAT_CANCELORDER_FAIL, so the screen and the order stay as
		 * they were.
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")){
				Utils.toastServerError(activity);	
				mHandler.sendEmptyMessage(WHAT_CANCELORDER_FAIL);
			}else if(TextUtils.equals(resultCode, "network_error")){
				Utils.toastNetworkError(activity);	
				mHandler.sendEmptyMessage(WHAT_CANCELORDER_FAIL);
			}else{
				if(TextUtils.equals(resultCode, "OK")){
					mHandler.sendEmptyMessage(WHAT_CANCELORDER_SUCCESS);	
				}else{
					mHandler.sendEmptyMessage(WHAT_CANCELORDER_FAIL);
				}
			}
		}
	}
}
