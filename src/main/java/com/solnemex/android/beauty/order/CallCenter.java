/*
 * Shows a Baidu map that centers on the device's last known location and puts one marker on it for
 * each order member in the application's order list. onCreateView builds the map and
 * reverse-geocodes the start point to store the nearest named place as the app's current address.
 * Then initData draws the markers. Each member's photo is downloaded on a worker thread and handed
 * back through mHandler, which adds the marker on the handler's thread. Markers are matched back
 * to members and orders by exact coordinates, so a tap opens a chat with that member. A receiver
 * registered in onCreate and released in onDestroy removes a marker when its order is cancelled
 * and redraws all markers when the order list changes.
 */
package com.solnemex.android.beauty.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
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
import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.CircularImage;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.AddressInfo;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CallCenter extends Fragment {


	public  static final int PUSH_ORDER_SUCCESS = 1070;
	public  static final int PUSH_ORDER_ERROR = 1071;

	private ActivityMain activity;
	private AlertDialog dialog;

	/**
	 * Message code that makes mHandler recenter the map on locationStart and refresh the
	 * my-location layer; it is sent only after locationStart is set, because the handler reads it
	 * without a null check.
	 */
	private final int WHAT_NEW_LOCATION = 107;

	/**
	 * Zoom level used whenever the map recenters on the start location, both on the first fix and
	 * when locationLayout is tapped.
	 */
	private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;
	private final int MAP_ANIMATION_DEFAULT_DURATION = 300;
	private final int WHAT_LOAD_MEMBER = 301;
	TextView tvCall;
	private MapView mMapView;

	private boolean mIsEngineInitSuccess = false;

	private LinearLayout locationLayout;
	private BaiduMap mBaiduMap;
	private GeoCoder mSearch;
	private BDLocation locationStart;
	private BDLocation locationEnd;
	TextView tvDownCount;
	/**
	 * Markers currently drawn, one per order member; created lazily by
	 * addOneCallMemberProfileMarker and emptied by initData.
	 */
	private List<Marker> carMarkerList;

	private TextView startAddressTv;
	private DriverApp myApp;
	private final int SUBMIT_OK = 101;
	private ProgressDialog mProgressDialog;
	public List<Member> curMemberList = new LinkedList<Member>();
	private boolean startCheckStatus = false;
	private final int SEARCH_NEAR_SUPORTOR = 302;
	private final int WHAT_DOWN_TIME = 303;
	private ImageView voiceImage;
	private TimerTask taskDownCountTime;
	private Timer mTimer;
	private final int START_RECORDING_CALL = 304;
	private final int STOP_RECORD = 305;
	private final int UPDATE_FILE_SUCCESS = 306;
	private final int WHAT_UPLOAD_VOICE_FAIL = 307;

	private final int WHAT_CANCELORDER_FAIL = 308;
	private final int WHAT_CANCELORDER_SUCCESS = 309;


	/**
	 * Codes posted by TaskMemberProfile; arg1 carries the order id so the handler can look the
	 * order up again through myApp.
	 */
	private final int WHAT_LOAD_MEMBER_PROFILE_FAIL = 1004;
	private final int WHAT_LOAD_MEMBER_PROFILE_SUCCESS = 1005;


	/**
	 * Image placed into the popup view when a marker icon is built. It starts as the default
	 * profile icon and is replaced by each successful photo download, so a later failed download
	 * or photo-less order reuses the last photo that arrived.
	 */
	private Drawable drawableCallMemberProfile;
	private boolean isStopRecord;
	private ServiceItem serviceItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate(" + savedInstanceState + ")");
		// The host must be an ActivityMain or this cast fails; activity and myApp are read by
		// every later step, including onCreateView.
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();

		// Listens for order cancellations and order-list changes; onDestroy unregisters the same
		// receiver object, so the two calls must stay paired.
		IntentFilter filter = new IntentFilter();
		filter.addAction("broadcast_my_orders_change");
		filter.addAction("broadcast_creator_cancel_order");

		activity.registerReceiver(
				commonReplyReceiver,
				filter);
	}


	@Override
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		log("onCreateView()");
		View layout = inflater.inflate(R.layout.call_center, container, false);
		// Loaded before initData runs at the end of this method, so markers drawn before any photo
		// arrives get the default icon.
		drawableCallMemberProfile = activity.getResources().getDrawable(R.drawable.profiles_ico);
		
		mMapView = (MapView) layout.findViewById(R.id.bmapView);

		locationLayout = (LinearLayout) layout.findViewById(R.id.locationLayout);
		// Tapping the location bar recenters on the stored start point; before any fix exists the
		// tap does nothing.
		locationLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(locationStart!=null)
					mapAnimateTo(locationStart.getLatitude(),locationStart.getLongitude(), BAIDU_MAP_DEFAULT_ZOOM_LEVEL, MAP_ANIMATION_DEFAULT_DURATION);

			}
		});

		mBaiduMap = mMapView.getMap();

		// Must follow the mMapView lookup, since it scans the map view's children.
		this.hideZoomBar();
		// Reads the service's last fix once; when there is none, the map is not centered and no
		// reverse geocoding is started.
		BDLocation location = activity.mService.getCurrentlocation();
		log("location===" + location);
		if(location!=null) {
			locationStart = location;
			// The recentering itself runs later, when mHandler processes this message.
			mHandler.sendEmptyMessage(WHAT_NEW_LOCATION);
		}

		// 初始化GeoCoder模块  

		mSearch = GeoCoder.newInstance();
		OnGetGeoCoderResultListener getoCoderlistener = new OnGetGeoCoderResultListener() {


			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				if (result != null && result.error != SearchResult.ERRORNO.NO_ERROR) {
					return;
				}
			}

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				CallCenter.this.log("onGetReverseGeoCodeResult");
				// Picks the point of interest closest to the geocoded location by a linear scan;
				// only a strictly smaller distance replaces the current pick, so ties keep the
				// first one. For example, distances 120, 80, 80 select the second entry.
				if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
					List<PoiInfo> poiInfoList = result.getPoiList();
					PoiInfo nearestInfo= null;
					double nearestDistanct =0;
					if(poiInfoList!=null&&poiInfoList.size()>0)
					{
						for (PoiInfo poiInfo:poiInfoList) {
							double distanct = ActivityMain.getShortDistance(result.getLocation().longitude,result.getLocation().latitude,poiInfo.location.longitude,poiInfo.location.latitude) ;
							System.out.println(poiInfo.name+" distanct:"+distanct);

							if(nearestInfo==null)
							{
								nearestInfo = poiInfo;
								nearestDistanct = distanct;
							}
							else if(distanct<nearestDistanct)
							{
								nearestInfo = poiInfo;
								nearestDistanct = distanct;
							}
						}
					}


					// The app's current address gets the geocoded coordinates but the name of the
					// nearest place rather than the street address.
					if(nearestInfo!=null)
					{
						System.out.println("nearestInfo:"+nearestInfo.name);
						System.out.println("result.getLocation().longitude:"+result.getLocation().longitude);
						System.out.println("result.getLocation().latitude:"+result.getLocation().latitude);
						AddressInfo curAddressInfo = new AddressInfo();
						curAddressInfo.setLati(result.getLocation().latitude+"");
						curAddressInfo.setLongi(result.getLocation().longitude+"");
						curAddressInfo.setName(nearestInfo.name);
						myApp.setCurAddressInfo(curAddressInfo);
					}
					else
					{
						// Without any place, the full address is shown with the province and city
						// text removed wherever it occurs; for example, province "P" + city "C" +
						// "Street 5" shows as "Street 5".
						if(startAddressTv!=null)
							startAddressTv.setText(result.getAddress().replace(result.getAddressDetail().province, "").replace(result.getAddressDetail().city, ""));
					}
				}

			}
		};
		mSearch.setOnGetGeoCodeResultListener(getoCoderlistener);
		// Started only when a fix exists; the result arrives asynchronously in the listener above.
		if(location!=null) {
			LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
			ReverseGeoCodeOption reverseGeoCodeOptionnew = new ReverseGeoCodeOption();
			reverseGeoCodeOptionnew.location(ll);
			mSearch.reverseGeoCode(reverseGeoCodeOptionnew);
		}

		// Returning true marks the tap as handled by this listener.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			/**
			 * 地图 Marker 覆盖物点击事件监听函数
			 * @param marker 被点击的 marker
			 */
			@Override
			public boolean onMarkerClick(Marker marker){
				log("setOnMarkerClickListener");

				pointReponseMember(marker);

				return true;}
		});

		// Runs last so that mBaiduMap and the default drawable are ready before markers are drawn.
		initData();
		return layout;
	}

	/**
	 * Finds the member whose stored coordinates equal the marker position exactly; this matches
	 * because addOneCallMemberProfileMarker builds each marker position from those same values. If
	 * two members share coordinates, the first in callMemberList wins.
	 */
	public void pointReponseMember(Marker marker)
	{
		log("pointCar"+marker.getPosition().latitude+"|"+marker.getPosition().longitude);
		Member member = null;
		Order order  = null;

		int j =  callMemberList.size();

		for (int i=0;i<j;i++)
		{
			Member tempMember = callMemberList.get(i);
			if(tempMember.getLati().doubleValue()==marker.getPosition().latitude&&tempMember.getLongi().doubleValue()==marker.getPosition().longitude)
			{
				member  = tempMember;
				// The order is the one in myApp.orders that holds this same member object.
				for (Order o : myApp.orders)
					if (o.getMember() == tempMember) { order = o; break; }
				break;
			}
		}

		log("tag responseMember=="+member);
		// A matching member opens the chat even when no order holds that member instance; the
		// order extra is then null.
		if(member!=null)
		{
			goChat(member,order);
		}

	}

	public void goChat(Member member,Order order)
	{
		// The extras identify the local user by mobile number and the other side by nickname,
		// mobile and id; the user type from this screen is always "1".
		Intent intent = new Intent(activity, ActivityFormClient.class);
		intent.putExtra("THE_OTHER_USER_NICKNAME", member.getNickname());
		intent.putExtra("USERID", myApp.getCurMember().getMobile());
		intent.putExtra("THE_OTHER_USER_USERNAME", member.getMobile());
		intent.putExtra("THE_OTHER_USER_USERTYPE", "1");
		intent.putExtra("THE_OTHER_USER_USERID", member.getId());


		Bundle b = new Bundle();
		// The order travels as a Serializable under "newOrder" and may be null.
		b.putSerializable("newOrder", order);
		intent.putExtras(b);
		startActivity(intent);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		// Dismisses a dialog that is still showing so it does not outlive the fragment.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		// This pairs with the registration in onCreate.
		activity.unregisterReceiver(commonReplyReceiver);
		
		// Releases the map; no use of mMapView or mBaiduMap may come after this.
		mMapView.onDestroy();
	}


	public void finish() {
		log("finish()");
		activity.removeFragment(this);
	}

	/**
	 * Removes from the map the first marker whose position exactly equals the order member's
	 * coordinates. The Marker object stays in carMarkerList until the next initData clears the
	 * list. With no markers yet, nothing happens.
	 */
	public void removeMarkerBy(Order order)
	{
		log("removeMarkerBy");
		log("order.getMember().getLati=="+order.getMember().getLati());
		log("order.getMember().getLongi=="+order.getMember().getLongi());

		if(carMarkerList!=null&&carMarkerList.size()>0)
		{
			for (Marker marker:carMarkerList)
			{

				log("marker.getLati=="+marker.getPosition().latitude);
				log("marker.getLongi=="+marker.getPosition().longitude);

				if(order.getMember().getLati().doubleValue()==marker.getPosition().latitude&&order.getMember().getLongi().doubleValue()==marker.getPosition().longitude)
				{
					marker.remove();
					break;
				}
			}
		}
	}



	/**
	 * Downloads one member photo on a worker thread and reports back through mHandler. On success,
	 * obj carries a BitmapDrawable; on failure, only the id is sent. Both messages carry the order
	 * id in arg1.
	 */
	public class TaskMemberProfile implements Runnable {

		private Time currentTime;
		File dirFile1;
		File dirFile2;
		private boolean isSDCardExit;
		private org.jivesoftware.smack.packet.Message message;
		String phoneNum;
		String strUserId = "";
		Context mContext;
		String path;
		int orderId;

		DriverApp myApp;

		public TaskMemberProfile(Context context, String path,int orderId)
		{
			mContext = context;
			this.path = path;
			this.orderId = orderId;
			this.myApp = (DriverApp)
					mContext.getApplicationContext();
			Log.d("", "Thread TaskMemberProfile started...");
		}




		@Override
		public void run() {
			// An interrupted thread skips the whole download and posts nothing.
			boolean state = Thread.currentThread().isInterrupted();
			try {
				if (!state) {
					isSDCardExit = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
					// Without mounted external storage nothing is posted either, so that order
					// gets no marker.
					if (!isSDCardExit) {

					} else {

						// Photos are stored under /mnt/sdcard/<app name>/memberProfile/.
						String path1 = File.separator + "mnt"
								+ File.separator + "sdcard" + File.separator
								+ myApp.getResources().getString(R.string.app_name)
								+ File.separator;
						String path2 = path1 + "memberProfile"
								+ File.separator;
						System.out.println("path1:"+path1);
						System.out.println("path2:"+path2);

						dirFile1 = new File(path1);
						dirFile2 = new File(path2);


						// The parent is created first when missing, because mkdir creates only one
						// directory level.
						if (!dirFile1.exists()) {
							dirFile1.mkdir();
							dirFile2.mkdir();
						} else if(!dirFile2.exists())

						{
							dirFile2.mkdir();
						}

						String filename = path;
						File file = new File(dirFile2, filename );
						String baseDir = dirFile2.getCanonicalPath() + File.separator;
						// Canonical paths resolve ".." segments, so a path such as "../x.jpg"
						// lands outside memberProfile and is refused; the IOException ends in the
						// failure message below.
						if (!file.getCanonicalPath().startsWith(baseDir)) {
							throw new IOException("Invalid profile photo path: " + filename);
						}

						// The download URL is built from the same photo path that names the local
						// file.
						URL myURL = new URL(Utils.serverUrl(activity, "http://203.0.113.10:8880/profilePhoto/"+path));

						URLConnection conn = myURL.openConnection();
						conn.connect();
						InputStream is = conn.getInputStream();
						// 输出的文件流
						FileOutputStream fos = new FileOutputStream(file);
						// 开始读取
						byte[] buf = new byte[1024];
						int numread;
						while((numread= is.read(buf))!=-1){
							fos.write(buf,0,numread);
						}
						fos.close();
						is.close();
						// The file is fully written and closed before it is decoded.
						Bitmap bitmap= BitmapFactory.decodeFile(file.getPath());
						// The downloaded image travels with the message and becomes the current
						// drawable on the main thread just before this order's marker is added.
						Message msg = mHandler.obtainMessage(WHAT_LOAD_MEMBER_PROFILE_SUCCESS);
						msg.obj = new BitmapDrawable(bitmap);
						msg.arg1 = this.orderId;
						mHandler.sendMessage(msg);
						return;


					}
				}
			} catch (Exception e) {
				// Any failure, whether network, file or path, still posts the order id, so the
				// handler draws the marker with the current drawable.
				e.printStackTrace();
				Message msg = mHandler.obtainMessage(WHAT_LOAD_MEMBER_PROFILE_FAIL);
				msg.arg1=this.orderId;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Registered without a handler, so it runs on the main thread. A cancellation removes only
	 * that order's marker, while any change to the order list clears and redraws every marker.
	 */
	BroadcastReceiver commonReplyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {


			CallCenter.this.log("commonReplyReceiver onReceive(" + intent + ")");
			if(TextUtils.equals(intent.getAction(), "broadcast_creator_cancel_order")) {
				CallCenter.this.log("MEMBER_CANCEL_ORDER_BROADCAST");
				// Expects the cancelled order as a Serializable extra; its member's coordinates
				// select the marker.
				Order order = (Order) intent.getSerializableExtra("creatorCancelOrder");
				removeMarkerBy(order);
			}
			else if( TextUtils.equals(intent.getAction(), "broadcast_my_orders_change"))
			{

				CallCenter.this.log("WHAT_FOR_ORDER_COUNT_CHANGE");
				Order serializableExtra = (Order) intent.getSerializableExtra("order");
				initData();
			}


		}
	};


	/**
	 * Bound to the looper of the thread that creates the fragment; TaskMemberProfile reaches the
	 * map and views only through this handler.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case WHAT_CANCELORDER_FAIL:
					Utils.toast(activity,"取消呼叫失败，稍后再试！",Toast.LENGTH_LONG);
					break;
				case WHAT_LOAD_MEMBER_PROFILE_FAIL:
					int loadFailOrderId = msg.arg1;
					// The order is looked up again by id, since it may have left myApp.orders
					// while the download ran; a missing order draws nothing.
					Order orderFail = myApp.getOrderByOrderId(loadFailOrderId);
					if(orderFail!=null)
						addOneCallMemberProfileMarker(orderFail);
					break;

				case WHAT_LOAD_MEMBER_PROFILE_SUCCESS:
					int orderId = msg.arg1;
					Order order = myApp.getOrderByOrderId(orderId);
					if(order!=null) {
						// Stored before drawing so that addOneCallMemberProfileMarker places this
						// photo in the popup.
						drawableCallMemberProfile = (Drawable) msg.obj;
						addOneCallMemberProfileMarker(order);
					}

					break;
				case WHAT_NEW_LOCATION:
					// Recenters, then feeds the fix into the my-location layer with its accuracy
					// radius and a fixed direction of 100 degrees.
					log("mHandler WHAT_NEW_LOCATION =="+locationStart.getLatitude()+"|"+locationStart.getLongitude());
					mapAnimateTo(locationStart.getLatitude(),locationStart.getLongitude(), BAIDU_MAP_DEFAULT_ZOOM_LEVEL, MAP_ANIMATION_DEFAULT_DURATION);

					MyLocationData locData = new MyLocationData.Builder()
							.accuracy(locationStart.getRadius())
							// 此处设置开发者获取到的方向信息，顺时针0-360
							.direction(100)
							.latitude(locationStart.getLatitude())
							.longitude(locationStart.getLongitude()).build();
					mBaiduMap.setMyLocationData(locData);

					// Keeps the current location mode but uses the car icon and turns off
					// direction display.
					BitmapDescriptor mCurrentMarker= BitmapDescriptorFactory.fromResource(R.drawable.car_position);
					MyLocationConfiguration config = new MyLocationConfiguration(
							mBaiduMap.getLocationConfigeration().locationMode, false, mCurrentMarker);
					mBaiduMap.setMyLocationConfigeration(config);

					break;


				default:
					break;
			}
		}
	};
	boolean isRunning = false;

	private File dirFile1;


	private int defaultLimit = 199;
	private int timeFirst = defaultLimit;
	private View callMemberPopView;
	private TextView tvCallMemberNickname;
	private CircularImage popProfile;
	private CircularImage responseMemberProfileImage;
	int zIndex = 1001;
	private boolean isSDCardExit;
	private EditText inputTxt;
	private Button cancelBtn;
	private MediaPlayer mp;

	/**
	 * Members drawn in the current pass; pointReponseMember searches this list to map a tapped
	 * marker back to a member.
	 */
	public List<Member> callMemberList = new LinkedList<Member>();

	/**
	 * Rebuilds the markers from scratch by removing the existing ones, clearing the member list
	 * and drawing each order again. Markers for orders with photos appear only as each download
	 * finishes, so they can arrive in a different order from myApp.orders.
	 */
	public void initData()
	{
		log("initData");

		// Markers are removed from the map and their entries dropped from carMarkerList.
		if(carMarkerList!=null&&carMarkerList.size()>0)
		{
			for (Marker marker:carMarkerList)
			{
				marker.remove();
			}
			carMarkerList.clear();
		}
		callMemberList.clear();


		for(Order order:myApp.orders)
		{
			drawCallMember(order);
		}
	}



	public void drawCallMember(Order order) {
		log("drawResponesMember");
		// Stops and drops any pending timer before drawing.
		if(mTimer!=null)
		{
			mTimer.cancel();
			mTimer = null;
		}

		// Orders without a member are skipped entirely.
		if(order.getMember()!=null) {
			callMemberList.add(order.getMember());

			// A fresh popup is inflated into shared fields for each order.
			// addOneCallMemberProfileMarker sets the nickname and image on whichever popup is
			// current and renders it at once, so each icon still shows its own order's text.
			callMemberPopView = activity.getLayoutInflater().inflate(R.layout.popview, null);
			popProfile = (CircularImage) callMemberPopView.findViewById(R.id.popProfile);
			tvCallMemberNickname = (TextView) callMemberPopView.findViewById(R.id.creator_nickname);

			// With a photo path, the marker waits for the download thread's message; without one,
			// it is added now with the current drawable.
			if(order.getCreatorMemberPhotoPath()!=null) {
				Thread task = new Thread(new TaskMemberProfile(myApp, order.getCreatorMemberPhotoPath(),order.getId()));
				task.start();
			}
			else
			{
				addOneCallMemberProfileMarker(order);
			}
		}

	}

	/**
	 * Renders the popup into a bitmap icon at call time, so later changes to the view or drawable
	 * do not alter this marker. The position comes from the member's coordinates, which the
	 * exact-match lookups in pointReponseMember and removeMarkerBy rely on.
	 */
	public void addOneCallMemberProfileMarker(Order order)
	{
		if(carMarkerList==null)
			carMarkerList = new LinkedList<Marker>();

		tvCallMemberNickname.setText(order.getCreator());

		popProfile.setImageDrawable(drawableCallMemberProfile);
		BitmapDescriptor icon = BitmapDescriptorFactory.fromView(callMemberPopView);

		LatLng llcarLocation= new LatLng(order.getMember().getLati(),order.getMember().getLongi());

		// All member markers share z-index 9 and cannot be dragged, so their positions stay equal
		// to the member coordinates.
		OverlayOptions ooA = new MarkerOptions().position(llcarLocation).icon(icon)
				.zIndex(9).draggable(false);

		Marker  newMarker = (Marker) (mBaiduMap.addOverlay(ooA));

		carMarkerList.add(newMarker);
	}



	@Override
	public void onResume() {

		super.onResume();
		log("CallCenter onResume");

		// The map view follows the fragment lifecycle, and the my-location layer is on only while
		// the fragment is resumed.
		mMapView.onResume();
		mBaiduMap.setMyLocationEnabled(true);


	}
	@Override
	public void onPause() {
		super.onPause();
		log("onPause");
		
		mMapView.onPause();
		mBaiduMap.setMyLocationEnabled(false);
	}
	
	private void log(String msg) {
		Log.e("Map", msg);
	}
	
	

	/**
	 * Hides the first ZoomControls child of the map view. Precondition: the map view contains such
	 * a child, since the result is used without a check.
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

	/**
	 * With a positive zoom level, a zoom animation starts first, followed by a combined
	 * zoom-and-target animation over durationMs; for example, 16 and 300 move the map to level 16
	 * at the point over 300 ms. Any exception from the map is printed and swallowed, so callers
	 * never see failures.
	 */
	public void mapAnimateTo(double latitude, double longitude, int zoomLevel,
			int durationMs) {
		try {
			if (zoomLevel > 0) {
				MapStatusUpdate status = MapStatusUpdateFactory.zoomTo(zoomLevel);
				if (status != null && mBaiduMap != null) {
					mBaiduMap.animateMapStatus(status);
				}
			}
			LatLng ll = new LatLng(latitude, longitude);
			MapStatus.Builder build = new MapStatus.Builder();
			MapStatus status = build.zoom(zoomLevel).target(ll).build();
			MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(status);
			if (u != null && mBaiduMap != null) {
				mBaiduMap.animateMapStatus(u, durationMs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Builds a confirmation dialog whose close, cancel and confirm buttons all only dismiss it;
	 * the dark device theme is used from API 14 on.
	 */
	@SuppressLint("NewApi")
	private void showDialogConfirmGetOn() {
		if(Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.Builder(activity,AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		
		View layout = activity.getLayoutInflater().inflate(
				R.layout.dialog_layout, null);

		ImageButton ibtnClose = (ImageButton)layout.findViewById(R.id.ibtn_close);
		

		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		
		
		TextView tvQuestion =(TextView)layout.findViewById(R.id.tv_question);
		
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
				if(dialog!=null)
					dialog.dismiss();
			}
		});

		dialog.setView(layout);
		// The dialog is shown before resizing; its window is then set to 80% of the screen width
		// (1080 px gives 864 px) with a wrapped height.
		dialog.show();
		
		// 设置对话框的大小
		dialog.getWindow().setLayout((int)(activity.mDisplayMetrics.widthPixels*0.8f),ViewGroup.LayoutParams.WRAP_CONTENT);
	}

}
