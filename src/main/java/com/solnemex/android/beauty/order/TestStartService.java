/*
 * Shows a map centred on the user's position and lets the user place a service order by quick
 * call, typed text or recorded voice. A reverse geocode of the start location picks the nearest
 * POI as the current address, which triggers a fetch of nearby idle service providers that are
 * drawn as markers. Each network call runs in an AsyncTask whose onPostExecute posts a message
 * code to mHandler, and the handler applies the UI change on the main thread. For voice,
 * touch-down records, touch-up renames the file into amrFileName, the send button uploads it, and
 * the upload result leads to TaskNewOrder. State is shared through curMemberList, filled by the
 * nearby fetch and sent with each new order, and through the id on myApp's current order, which
 * decides whether the call button creates or cancels an order.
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
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import com.solnemex.android.beauty.beauty_utils.CommMethod;
import com.solnemex.android.beauty.beauty_utils.OrderRequestType;
import com.solnemex.android.beauty.beauty_utils.ServiceTypeEnum;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.AddressInfo;
import com.solnemex.android.beauty.entity.DriverOrder;
import com.solnemex.android.beauty.entity.Member;
import com.solnemex.android.beauty.entity.Order;
import com.solnemex.android.beauty.entity.ServiceItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestStartService extends Fragment {
	/**
	 * Posted once locationStart holds a fix; the handler centres the map on it and sets the
	 * my-location layer data and icon.
	 */
	private final int WHAT_NEW_LOCATION = 107;
	/**
	 * Used both for the plain zoomTo step and for the zoom inside the combined status that
	 * mapAnimateTo animates.
	 */
	private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;
	private final int MAP_ANIMATION_DEFAULT_DURATION = 300;
	/**
	 * Posted by the nearby-provider task after it has appended to curMemberList, so the markers
	 * are redrawn from the fresh list.
	 */
	private final int WHAT_LOAD_MEMBER = 301;

	/**
	 * Must be set before the view is created and before any task runs: its name becomes the title,
	 * and its id is sent with the nearby-provider and new-order requests.
	 */
	private ServiceItem serviceItem;

	public ServiceItem getServiceItem() {
		return serviceItem;
	}

	public void setServiceItem(ServiceItem serviceItem) {
		this.serviceItem = serviceItem;
	}

	public void setDriverOrder(DriverOrder driverOrder) {
		this.driverOrder = driverOrder;
	}

	private DriverOrder driverOrder;
	private BDLocation locationStart, locationEnd;
	private DriverApp myApp;
	private ActivityMain activity;
	private AlertDialog dialog;
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private ProgressDialog mProgressDialog;
	private TextView tvPushDriverCount;
	private RelativeLayout layoutOrderDetail;
	private LinearLayout layoutBottomBtn;
	private LinearLayout pinLayout;
	/**
	 * Markers currently on the map for providers; drawSuportor removes these before adding new
	 * ones so repeated refreshes do not stack markers.
	 */
	private List<Marker> carMarkerList;
	private Button btnNav, btnGetOn, btnCallPassenger;
	private GeoCoder mSearch;
	private RoutePlanSearch mRoutePlanSearch;
	private boolean mIsEngineInitSuccess = false;
	private EditText inputTxt;
	private LinearLayout sendLayout;
	private LinearLayout voiceLayout;
	private ImageView voiceImage;
	private LinearLayout bottomMenuLayout;
	private TextView startAddressTv;
	private MediaRecorder iMediaRecorder;
	private TextView noticeTv;
	private File iRecAudioDir; // 外存目录
	private File dirFile1; // 目录文件夹
	private File iRecAudioFile; // 临时的录音文件
	private LinearLayout locationLayout;
	private String iTempFileNameString = null;
	TextView tvDownCount;
	private ImageView playSoundImage;

	private GifView gfView;
	private GifView loadingGif;
	private ImageView ivBarCode;
	private LinearLayout closeVoiceLayout;
	private LinearLayout callQuickLayout;

	private TextView shitingTv;
	private MediaPlayer mp;
	private boolean startCheckStatus = false;// 是否已经开启服务
	private TimerTask taskDownCountTime;
	/**
	 * Created lazily by showDownCount, then cancelled and nulled when the countdown reaches zero
	 * or the order is cancelled, so the next order gets a new Timer, because a cancelled
	 * java.util.Timer cannot schedule again.
	 */
	private Timer mTimer;
	TextView tvCall;
	private final int SEARCH_NEAR_SUPORTOR = 302;
	private final int WHAT_DOWN_TIME = 303;
	private final int START_RECORDING_CALL = 304;
	private final int STOP_RECORD = 305;
	private final int UPDATE_FILE_SUCCESS = 306;
	private final int WHAT_UPLOAD_VOICE_FAIL = 307;
	private final int WHAT_CANCELORDER_FAIL = 308;
	private final int WHAT_CANCELORDER_SUCCESS = 309;
	/**
	 * Cleared by refreshNearIdleList and appended on the main thread in the nearby task's
	 * onPostExecute. It is read by drawSuportor and by TaskNewOrder.doInBackground, which runs on
	 * a worker thread.
	 */
	public List<Member> curMemberList = new LinkedList<Member>();
	private int driverListIndex = 0;

	public static final int PUSH_ORDER_SUCCESS = 1070;
	public static final int PUSH_ORDER_ERROR = 1071;
	private TaskNewOrder taskNewOrder;
	private TaskGetNearIdelSupportor taskGetNearIdelSupportor;
	private TaskUploadVoice taskUploadVoice;
	private TaskCancelOrder taskCancelOrder;
	/**
	 * Caps a recording at 10 seconds and feeds the elapsed time into recordTimeLong through its
	 * ticks.
	 */
	private CountDownTimer countDownTimer;
	// 是否已经最终停止录音
	private boolean isStopRecord;
	// 录音时长
	private long recordTimeLong;
	/**
	 * True only when external storage reported MEDIA_MOUNTED at the last recording start.
	 */
	private boolean isSDCardExit;
	// 重命名的AMR名
	private String amrFileName;
	private String audioFileID;
	/**
	 * Server-side name of the uploaded voice file, sent as amrName with a VOICE order; it is reset
	 * to null when the upload fails, so the order goes out without it.
	 */
	private String resultAmrName = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate(" + savedInstanceState + ")");
		// The casts tie this fragment to an ActivityMain host inside a DriverApp application; the
		// activity's mService, mDisplayMetrics and add/removeFragment are used throughout.
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();
	}

	/**
	 * Runs on WHAT_CANCELORDER_SUCCESS: it clears the app's current order, hides the countdown,
	 * stops the timer and resets timeFirst to defaultLimit so the next order counts from 20 again.
	 */
	public void cancelSucess() {
		tvCall.setText("快速呼叫");
		myApp.setCurOrder(null);
		tvDownCount.setVisibility(View.GONE);
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		timeFirst = defaultLimit;
	}

	/**
	 * The VOICE request type makes TaskNewOrder attach resultAmrName, which is null when the
	 * upload failed.
	 */
	public void voiceOrderSubmit() {
		log("voiceOrderSubmit");
		taskNewOrder = new TaskNewOrder(OrderRequestType.VOICE.getEName());
		taskNewOrder.execute();
	}

	/**
	 * Called once per second on the main thread through WHAT_DOWN_TIME. It decrements before
	 * displaying, so from 20 the label shows 19 after the first tick and hits 0 on the 20th tick.
	 * At zero it shows the no-answer toast, stops the timer and restores the quick-call label.
	 */
	public void updateDownTextView() {
		timeFirst--;
		log("timeFirst==" + timeFirst);
		tvDownCount.setText(timeFirst + "");
		if (timeFirst == 0) {
			Utils.toast(activity, "附近没有应答！", Toast.LENGTH_LONG);
			tvDownCount.setVisibility(View.GONE);
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			timeFirst = defaultLimit;
			tvCall.setText("快速呼叫");
		}
	}

	/**
	 * Rebuilds the provider markers from curMemberList. Markers get zIndex 1001 + i, so with three
	 * members they get 1001, 1002 and 1003 and later members draw above earlier ones. An empty
	 * list only removes the old markers.
	 */
	public void drawSuportor() {
		log("drawSuportor");

		if (carMarkerList != null && carMarkerList.size() > 0) {
			for (Marker marker : carMarkerList) {
				marker.remove();
			}
		}
		int zIndex = 1001;
		BitmapDescriptor bdCarLocation = BitmapDescriptorFactory
				.fromResource(R.drawable.supportor_position);
		if (curMemberList != null && curMemberList.size() > 0) {
			carMarkerList = new LinkedList<Marker>();
			for (int i = 0, memberCount = curMemberList.size(); i < memberCount; i++) {
				Member member = curMemberList.get(i);
				LatLng llcarLocation = new LatLng(member.getLati(),
						member.getLongi());

				log("lati:" + member.getLati() + " longti:"
						+ member.getLongi());
				OverlayOptions ooA = new MarkerOptions()
						.position(llcarLocation).icon(bdCarLocation)
						.zIndex(zIndex + i).draggable(false);
				log("add a member name==" + member.getNickname());
				Marker newMarker = (Marker) (mBaiduMap.addOverlay(ooA));
				carMarkerList.add(newMarker);
			}
		}
	}

	/**
	 * Runs on SUBMIT_OK after the server returned an order id; starts the countdown, turns the
	 * call button into the cancel label, and swaps the voice and send panels for the bottom menu.
	 */
	private void successCreateOrder() {
		showDownCount();
		tvCall.setText("取消呼叫");
		voiceLayout.setVisibility(View.GONE);
		sendLayout.setVisibility(View.GONE);
		bottomMenuLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示倒计时
	 */
	private void showDownCount() {
		isRunning = true;
		tvDownCount.setVisibility(View.VISIBLE);
		tvDownCount.setText("120");

		// Reuses a live timer; after a cancel the field is null, so a fresh Timer is made here.
		if (mTimer == null) {
			mTimer = new Timer();
		}
		// A new TimerTask is needed each time because a TimerTask instance can be scheduled only
		// once.
		taskDownCountTime = new TimerTask() {

			@Override
			public void run() {
				// The timer thread must not touch views, so it only posts a message and
				// updateDownTextView runs on the handler's thread.
				mHandler.sendEmptyMessage(WHAT_DOWN_TIME);
			}
		};
		if (taskDownCountTime != null) {
			if (taskDownCountTime != null) {
				// First run after 1000 ms, then every 1000 ms, so the displayed value drops by one
				// per second.
				mTimer.schedule(taskDownCountTime, 1000, 1000);
			}
		}
	}

	/**
	 * Clears the list first so the fetched providers replace the old set instead of being
	 * appended. It is reached through SEARCH_NEAR_SUPORTOR after the reverse geocode stored a
	 * current address, whose coordinates the task sends.
	 */
	private void refreshNearIdleList() {

		curMemberList.clear();

		taskGetNearIdelSupportor = new TaskGetNearIdelSupportor();
		taskGetNearIdelSupportor.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		log("onCreateView()");
		View layout = inflater.inflate(R.layout.start_service, container, false);

		if (serviceItem != null) {
			activity.setTitle(serviceItem.getName());
		}

		// The countdown label lives in the activity's title bar, not in this fragment's layout,
		// hence the lookup on the activity.
		tvDownCount = (TextView) activity.findViewById(R.id.right_title);
		tvCall = (TextView) layout.findViewById(R.id.call_tv);
		tvDownCount.setTextColor(getResources().getColor(
				R.color.oranger_font_color));
		tvDownCount.getPaint().setFakeBoldText(true);
		tvDownCount.setTextSize(20);
		mMapView = (MapView) layout.findViewById(R.id.bmapView);

		startAddressTv = (TextView) layout.findViewById(R.id.startAddressTv);
		sendLayout = (LinearLayout) layout.findViewById(R.id.send_layout);
		callQuickLayout = (LinearLayout) layout
				.findViewById(R.id.call_quick_layout);
		// One button toggles: with an order id present it cancels that order, replacing any cancel
		// task still pending; otherwise it creates a QUICK order.
		callQuickLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				log("callQuickLayout click####");
				if (myApp.getCurOrder().getId() != null) {
					if (taskCancelOrder != null) {
						taskCancelOrder.cancel(true);
						taskCancelOrder = null;
					}
					taskCancelOrder = new TaskCancelOrder();
					taskCancelOrder.execute();
				} else {
					taskNewOrder = new TaskNewOrder(
							OrderRequestType.QUICK.getEName());
					taskNewOrder.execute();
				}

			}
		});

		View sendIv = layout.findViewById(R.id.send_layout_content);
		// Uploads the file left by stopRecording at amrFileName; a still-running upload is
		// cancelled first so only one result drives the order.
		sendIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				log("sendLayout click####");
				if (taskUploadVoice != null) {
					taskUploadVoice.cancel(true);
					taskUploadVoice = null;
				}
				taskUploadVoice = new TaskUploadVoice();
				taskUploadVoice.execute(amrFileName);

			}
		});

		bottomMenuLayout = (LinearLayout) layout
				.findViewById(R.id.bottommenu_layout);

		voiceLayout = (LinearLayout) layout.findViewById(R.id.voiceLayout);
		// Hidden until startRecording shows it.
		voiceLayout.setVisibility(View.GONE);
		locationLayout = (LinearLayout) layout
				.findViewById(R.id.locationLayout);
		// Recentres on the last known start fix; does nothing before a fix exists.
		locationLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (locationStart != null) {
					mapAnimateTo(locationStart.getLatitude(), locationStart.getLongitude(), BAIDU_MAP_DEFAULT_ZOOM_LEVEL,
							MAP_ANIMATION_DEFAULT_DURATION);
				}

			}
		});

		layout.findViewById(R.id.startAddrLayout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The chosen address comes back through the action_start_address_changed
						// broadcast, which commonReplyReceiver reads from myApp.
						activity.addFragment(new MyOptionLocation());

					}
				});

		mBaiduMap = mMapView.getMap();
		// hide the map zoom controls
		hideZoomBar();

		// Takes the cached fix from the activity's service; when it is null the map is not centred
		// and no reverse geocode runs, so no current address is stored and no providers are
		// fetched here.
		BDLocation location = activity.mService.getCurrentlocation();
		log("location===" + location);
		if (location != null) {
			locationStart = location;
			// Posted instead of called directly, so the centring runs from the message queue after
			// onCreateView returns.
			mHandler.sendEmptyMessage(WHAT_NEW_LOCATION);
		}

		// --------------- 地理编码和反地理编码
		// 地理编码检索实例
		mSearch = GeoCoder.newInstance();
		OnGetGeoCoderResultListener getoCoderlistener = new OnGetGeoCoderResultListener() {
			@Override
			// 地理编码回调结果
			public void onGetGeoCodeResult(GeoCodeResult result) {
				// Forward geocode results are not used.
				if (result != null
						&& (result.error != SearchResult.ERRORNO.NO_ERROR)) {
				}

			}

			@Override
			// 反地理编码回调结果
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				log("onGetReverseGeoCodeResult");
				if (result != null
						&& (result.error == SearchResult.ERRORNO.NO_ERROR)) {
					// Chooses the POI closest to the geocoded point with a linear scan seeded by
					// the first entry. For distances 120, 45 and 80 it keeps the second. A tie
					// keeps the earlier POI because the test is strictly less-than.
					List<PoiInfo> poiInfoList = result.getPoiList();
					PoiInfo nearestInfo = null;
					double nearestDistanct = 0;
					// 选出离当前位置最近的POI
					if (poiInfoList != null && poiInfoList.size() > 0) {
						for (PoiInfo info : poiInfoList) {
							// getShortDistance takes longitude before latitude for both points.
							double distanct = ActivityMain
									.getShortDistance(
											result.getLocation().longitude,
											result.getLocation().latitude,
											info.location.longitude,
											info.location.latitude);
							System.out.println(info.name + " distanct:"
									+ distanct);
							if (nearestInfo == null) {
								nearestInfo = info;
								nearestDistanct = distanct;
							} else {
								if (distanct < nearestDistanct) {
									nearestInfo = info;
									nearestDistanct = distanct;
								}
							}
						}
					}

					if (nearestInfo != null) {
						System.out.println("nearestInfo:" + nearestInfo.name);

						System.out.println("result.getLocation().longitude:"
								+ result.getLocation().longitude);

						System.out.println("result.getLocation().latitude:"
								+ result.getLocation().latitude);

						startAddressTv.setText(nearestInfo.name);

						// Stores the geocoded point, not the POI's own location, together with the
						// POI name, as strings. Only this branch stores an address and triggers
						// the provider fetch.
						AddressInfo curAddressInfo = new AddressInfo();
						curAddressInfo.setLati(result.getLocation().latitude
								+ "");
						curAddressInfo.setLongi(result.getLocation().longitude
								+ "");

						curAddressInfo.setName(nearestInfo.name);
						myApp.setCurAddressInfo(curAddressInfo);
						mHandler.sendEmptyMessage(SEARCH_NEAR_SUPORTOR);
					} else {
						// Without POIs, the address text is shown with the province and city names
						// stripped, but no current address is stored.
						startAddressTv.setText(result.getAddress()
								.replace(result.getAddressDetail().province,
										"")
								.replace(result.getAddressDetail().city, ""));
					}

				}
			}
		};
		// 设置地理编码检索监听者
		mSearch.setOnGetGeoCodeResultListener(getoCoderlistener);

		// 搜索起点的周边
		if (location != null) {
			LatLng ll = new LatLng(location.getLatitude(),
					location.getLongitude());

			// The search is asynchronous; the result arrives in the listener's
			// onGetReverseGeoCodeResult.
			ReverseGeoCodeOption reverseGeoCodeOptionnew = new ReverseGeoCodeOption();
			reverseGeoCodeOptionnew.location(ll);
			mSearch.reverseGeoCode(reverseGeoCodeOptionnew);
		}

		inputTxt = (EditText) layout.findViewById(R.id.txt);
		// Single-line text input with a Send action key, so the editor action below can submit the
		// text.
		inputTxt.setImeOptions(EditorInfo.IME_ACTION_SEND);
		inputTxt.setInputType(InputType.TYPE_CLASS_TEXT);
		inputTxt.setSingleLine(true);
		inputTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				Log.d("###", actionId + "," + event);
				// Accepts either the IME Send action or a hardware Enter key event; returning true
				// consumes it, and other actions fall through with false.
				if ((actionId == EditorInfo.IME_ACTION_SEND)
						|| ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					// A current order with an id blocks a new text order until it is cancelled or
					// finished.
					if (myApp.getCurOrder().getId() != null) {
						Utils.toast(activity, "当前订单未完成，请稍后", Toast.LENGTH_LONG);
					} else {
						if (TextUtils.isEmpty(inputTxt.getText())) {
							Utils.toast(activity, "请输入文子内容", Toast.LENGTH_LONG);
						} else {
							InputMethodManager imm = (InputMethodManager) activity
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							// Toggling while the input method is active hides the soft keyboard
							// before the order is sent.
							if (imm.isActive())
								imm.toggleSoftInput(
										InputMethodManager.SHOW_IMPLICIT,
										InputMethodManager.HIDE_NOT_ALWAYS);
							// TaskNewOrder reads inputTxt's text in doInBackground, so the field
							// must keep its content until the request is built.
							taskNewOrder = new TaskNewOrder(
									OrderRequestType.TXT.getEName());
							taskNewOrder.execute();
						}
					}
					return true;
				}
				return false;
			}
		});

		voiceImage = (ImageView) layout.findViewById(R.id.voiceImage);
		// Press-and-hold recording: ACTION_DOWN starts and ACTION_UP stops, while other actions
		// such as MOVE are ignored. Returning true keeps the gesture's later events coming to this
		// view.
		voiceImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Neither start nor stop is posted without network, so touch events are ignored
				// apart from the error toast.
				if (!myApp.isNetworkAvailable()) {
					Utils.toastNetworkError(activity);
				}else{
					if (myApp.getCurOrder().getId() != null) {
						Utils.toast(activity, "当前订单未完成，请稍后", Toast.LENGTH_LONG);
					} else {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							mHandler.sendEmptyMessage(START_RECORDING_CALL);
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							mHandler.sendEmptyMessage(STOP_RECORD);
						}
					}
				}
				
				return true;
			}
		});

		gfView = (GifView) layout.findViewById(R.id.gif1);
		gfView.setGifImage(R.drawable.voice_gif);
		playSoundImage = (ImageView) layout
				.findViewById(R.id.playSoundImage);
		closeVoiceLayout = (LinearLayout) layout
				.findViewById(R.id.closeVoiceLayout);
		noticeTv = (TextView) layout.findViewById(R.id.noticeTv);
		shitingTv = (TextView) layout.findViewById(R.id.shitingTv);
		// Plays the last renamed recording at amrFileName.
		playSoundImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playAmr(amrFileName);
			}
		});
		// Closing discards the recording, deleting its file, and restores the bottom menu.
		closeVoiceLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeVoice();

			}
		});
		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy()");

		// Dismissing here keeps a shown dialog from outliving the fragment; the MapView's own
		// lifecycle calls follow the fragment's.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		mMapView.onDestroy();
	}

	public void finish() {
		log("finish()");
		activity.removeFragment(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		log("startService onResume");
		// The map view needs onResume and onPause forwarded; the receiver is registered here and
		// unregistered in onPause, so it is active only while the fragment is resumed.
		mMapView.onResume();
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);

		IntentFilter filter = new IntentFilter();
		// Of these actions, the receiver acts only on the start-address change.
		filter.addAction("socket_broadcast_order_msg_change");
		filter.addAction("action_start_address_changed");
		activity.registerReceiver(commonReplyReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		log("onPause");
		mMapView.onPause();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);

		activity.unregisterReceiver(commonReplyReceiver);
	}

	/**
	 * Posted by TaskNewOrder once the server returned an order id.
	 */
	private final int SUBMIT_OK = 101;
	/**
	 * Funnels results from timers, async tasks and touch handlers into one place, so each case
	 * runs on the thread whose Looper the handler was bound to when the fragment was constructed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_NEW_LOCATION:
				log("mHandler WHAT_NEW_LOCATION =="
						+ locationStart.getLatitude() + "|"
						+ locationStart.getLongitude());

				// locationStart is set before this message is posted in onCreateView.
				mapAnimateTo(locationStart.getLatitude(), locationStart.getLongitude(), BAIDU_MAP_DEFAULT_ZOOM_LEVEL,
						MAP_ANIMATION_DEFAULT_DURATION);
				// 构造定位数据
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(locationStart.getRadius())
						.direction(100).latitude(locationStart.getLatitude())
						.longitude(locationStart.getLongitude()).build();
				// 设置定位数据
				mBaiduMap.setMyLocationData(locData);

				// 设置自定义图标
				BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory
						.fromResource(R.drawable.car_position);
				// Keeps the map's current location mode, turns off the direction display and
				// replaces the default position icon.
				MyLocationConfiguration config = new MyLocationConfiguration(
						mBaiduMap.getLocationConfigeration().locationMode,
						false, mCurrentMarker);
				mBaiduMap.setMyLocationConfigeration(config);
				break;
			case WHAT_LOAD_MEMBER:

				drawSuportor();
				break;
			case SEARCH_NEAR_SUPORTOR:
				refreshNearIdleList();
				break;
			case WHAT_DOWN_TIME:
				updateDownTextView();
				break;
			case START_RECORDING_CALL:
				startRecording();
				break;
			case STOP_RECORD:
				// recordTimeLong comes from the countdown's ticks. The first tick arrives right at
				// start with about 10000 ms left, which makes it roughly 0, and the next comes
				// about a second later, so releasing within the first second takes this too-short
				// branch.
				if (recordTimeLong < 1000) {
					gfView.setVisibility(View.GONE);
					playSoundImage.setImageResource(R.drawable.little);
					playSoundImage.setVisibility(View.VISIBLE);
					shitingTv.setText("时间太短！");
					shitingTv.setVisibility(View.GONE);

					Utils.toast(activity, "录音时间过短！", Toast.LENGTH_LONG);
					if (countDownTimer != null) {
						countDownTimer.cancel();
						countDownTimer = null;
					}
					if (iMediaRecorder != null) {
						// stop can throw when too little was recorded; it is caught so release
						// still runs and the recorder is dropped.
						try {
							iMediaRecorder.stop();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
						iMediaRecorder.release();
						iMediaRecorder = null;
					}
				} else {
					stopRecording();
				}
				break;
			case UPDATE_FILE_SUCCESS:
				voiceOrderSubmit();
				break;
			case WHAT_UPLOAD_VOICE_FAIL:
				// A failed upload still submits the voice order, with amrName cleared so no stale
				// name is sent.
				resultAmrName = null;
				voiceOrderSubmit();
				break;
			case WHAT_CANCELORDER_FAIL:
				Utils.toast(activity, "取消呼叫失败，稍后再试！", Toast.LENGTH_LONG);
				break;
			case WHAT_CANCELORDER_SUCCESS:
				cancelSucess();
				break;
			case SUBMIT_OK:
				successCreateOrder();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Updates the start-address label from the app's current address when the picker broadcasts a
	 * change.
	 */
	BroadcastReceiver commonReplyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			log("commonReplyReceiver onReceive(" + intent + ")");
			if (TextUtils.equals(intent.getAction(),
					"socket_broadcast_passenger_cancel_order_notice")) {
				log("RECEIVE_ORDER_PASSENGER_FINISH_ORDER_BROADCAST");
			} else if (TextUtils.equals(intent.getAction(),
					"action_start_address_changed")) {
				log("ACTION_START_ADDRESS_CHANGED");
				AddressInfo addressInfo = myApp.getCurAddressInfo();
				if (addressInfo != null) {
					startAddressTv.setText(addressInfo.getName());
				}
			}

		}

	};

	/**
	 * Every message is written at error level under the tag "Map".
	 */
	private void log(String msg) {
		Log.e("Map", msg);
	}

	/**
	 * Confirmation dialog whose enter button removes this fragment. It uses the dark
	 * device-default theme on API 14 and later. The width is set after show to 80 percent of the
	 * screen, e.g. 1080 px wide gives 864.
	 */
	@SuppressLint("NewApi")
	private void showDialogConfirmPay(int value) {
		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.Builder(activity,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		View layout = activity.getLayoutInflater().inflate(
				R.layout.dialog_layout, null);
		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("取消订单将降低您的信誉度，是否取消？");

		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				activity.removeFragment(TestStartService.this);
			}
		});

		dialog.setView(layout);
		dialog.show();

		dialog.getWindow().setLayout(
				(int) (activity.mDisplayMetrics.widthPixels * 0.8f),
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Hides the first ZoomControls child the map view holds.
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
	 * Runs two animations: a zoomTo when zoomLevel is positive, then a combined status of that
	 * zoom and the target point over durationMs. With zoomLevel 0 the first step is skipped but
	 * the second still builds its status with zoom 0. Any exception is only printed.
	 */
	public void mapAnimateTo(double latitude, double longitude, int zoomLevel,
			int durationMs) {
		try {
			if (zoomLevel > 0) {
				MapStatusUpdate status = MapStatusUpdateFactory
						.zoomTo(zoomLevel);
				if (status != null && mBaiduMap != null) {

					mBaiduMap.animateMapStatus(status);

				}
			}

			LatLng ll = new LatLng(latitude, longitude);
			MapStatus.Builder build = new MapStatus.Builder();
			MapStatus status = build.zoom(zoomLevel).target(ll).build();
			MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
					.newMapStatus(status);
			if (mapStatusUpdate != null && mBaiduMap != null) {

				mBaiduMap.animateMapStatus(mapStatusUpdate,
						durationMs);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same dialog layout as the pay confirmation with a different question; here the enter button
	 * only dismisses the dialog.
	 */
	@SuppressLint("NewApi")
	private void showDialogConfirmGetOn() {
		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.Builder(activity,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		View layout = activity.getLayoutInflater().inflate(
				R.layout.dialog_layout, null);
		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("确认乘客上车后完成订单，是否确认？");

		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});

		dialog.setView(layout);
		dialog.show();

		dialog.getWindow().setLayout(
				(int) (activity.mDisplayMetrics.widthPixels * 0.8f),
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Posts memberId and the current order's id to cancel it. Without network it returns the
	 * network-error JSON without showing a dialog. Otherwise publishProgress opens a cancelable
	 * progress dialog whose cancel also cancels this task.
	 */
	private class TaskCancelOrder extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			if (!Utils.isNetworkAvailable(activity)) {
				return Utils.getNetworkErrorJson();
			} else {
				publishProgress(1);

				String urlStr = "http://203.0.113.10:8880/app/";
				String url = urlStr + "cancelOrder.faces";
				log(url);

				List<NameValuePair> pairs = new ArrayList<NameValuePair>();

				pairs.add(new BasicNameValuePair("memberId", myApp
						.getCurMember().getId() + ""));

				pairs.add(new BasicNameValuePair("orderId", myApp.getCurOrder()
						.getId() + ""));

				return Utils.doHttpPost(activity, url, pairs);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在取消，请稍候…", false, true,
					new android.content.DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskCancelOrder != null) {
								taskCancelOrder.cancel(true);
								taskCancelOrder = null;
							}
						}
					});
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			// A missing Result key is caught and leaves resultCode null, which the first branch
			// treats as a server error.
			String resultCode = null;

			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Every outcome except OK posts WHAT_CANCELORDER_FAIL; only OK leads to cancelSucess.
			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
				mHandler.sendEmptyMessage(WHAT_CANCELORDER_FAIL);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
				mHandler.sendEmptyMessage(WHAT_CANCELORDER_FAIL);
			} else if (TextUtils.equals(resultCode, "OK")) {
				mHandler.sendEmptyMessage(WHAT_CANCELORDER_SUCCESS);
			} else {
				mHandler.sendEmptyMessage(WHAT_CANCELORDER_FAIL);
			}

		}

	}

	/**
	 * Flag set by showDownCount and read by the timer task field below.
	 */
	boolean isRunning = false;
	/**
	 * Countdown length in seconds, used as the starting and reset value of timeFirst.
	 */
	private int defaultLimit = 20;
	private int timeFirst = defaultLimit;

	/**
	 * Decrements timeFirst on the UI thread through runOnUiThread while isRunning holds, then
	 * clears the flag and hides the label at zero.
	 */
	TimerTask task = new TimerTask() {

		@Override
		public void run() {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (isRunning) {
						timeFirst--;
						log("timeFirst==" + timeFirst);
						tvDownCount.setText(timeFirst + "");
						if (timeFirst == 0) {
							Utils.toast(activity, "附近应答！", Toast.LENGTH_LONG);
							isRunning = false;
							tvDownCount.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	};

	/**
	 * Fetches the providers near the current address. It sends memberId, serviceItemId, the stored
	 * latitude and longitude, and the city code of the service's current fix.
	 */
	private class TaskGetNearIdelSupportor extends
			AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			if (!Utils.isNetworkAvailable(activity)) {
				return Utils.getNetworkErrorJson();
			} else {
				Member member = myApp.getCurMember();
				String urlStr = "http://203.0.113.10:8880/app/";
				String url = urlStr + "online_drivers_list_android.faces";

				List<NameValuePair> pairs = new ArrayList<NameValuePair>();

				pairs.add(new BasicNameValuePair("memberId", myApp
						.getCurMember().getId() + ""));

				pairs.add(new BasicNameValuePair("serviceItemId", serviceItem
						.getId() + ""));

				pairs.add(new BasicNameValuePair("latitude", myApp
						.getCurAddressInfo().getLati()));
				pairs.add(new BasicNameValuePair("longitude", myApp
						.getCurAddressInfo().getLongi()));

				pairs.add(new BasicNameValuePair("cityCode", activity.mService
						.getCurrentlocation().getCityCode()));

				return Utils.doHttpPost(activity, url, pairs);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在处理，请稍候…", false, true,
					new android.content.DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskNewOrder != null) {
								taskNewOrder.cancel(true);
							}
						}
					});
		}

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
			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				try {
					// Each entry of serverSupportList becomes a Member appended to the cleared
					// list. WHAT_LOAD_MEMBER is posted even when the key is absent, so old markers
					// still get removed.
					if (result.has("serverSupportList")) {
						JSONArray orderArray = result
								.getJSONArray("serverSupportList");
						for (int i = 0; i < orderArray.length(); i++) {
							JSONObject json = orderArray.getJSONObject(i);
							Member member = new Member(json);
							curMemberList.add(member);
						}
					}
					mHandler.sendEmptyMessage(WHAT_LOAD_MEMBER);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// Any other result code is shown to the user as it came.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}

		}

	}

	/**
	 * Creates an order of the given request type, which is the ename of an OrderRequestType value.
	 */
	private class TaskNewOrder extends AsyncTask<String, Integer, JSONObject> {
		String type = "0";

		TaskNewOrder(String type) {
			this.type = type;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			if (!Utils.isNetworkAvailable(activity)) {
				return Utils.getNetworkErrorJson();
			} else {
				publishProgress(1);
				Member member = myApp.getCurMember();
				String urlStr = "http://203.0.113.10:8880/app/";
				String url = urlStr + "newOrder.faces";

				List<NameValuePair> pairs = new ArrayList<NameValuePair>();

				// 以 id_mobile 形式拼接附近服务人员，多个用 # 分隔
				String supportors = "";
				Member m;
				for (int i = 0; i < curMemberList.size(); i++) {
					m = curMemberList.get(i);
					if(supportors.length()==0){
						supportors+=m.getId()+"_"+m.getMobile();
					}else{
						supportors+="#"+m.getId()+"_"+m.getMobile();
					}
				}

				pairs.add(new BasicNameValuePair("memberId", myApp
						.getCurMember().getId() + ""));

				pairs.add(new BasicNameValuePair("serviceType", ServiceTypeEnum.zbfw.getEName()
						+ ""));
				pairs.add(new BasicNameValuePair("serviceItemId", serviceItem
						.getId() + ""));
				pairs.add(new BasicNameValuePair("startAddr", myApp
						.getCurAddressInfo().getName()));

				pairs.add(new BasicNameValuePair("latitude", myApp
						.getCurAddressInfo().getLati()));
				pairs.add(new BasicNameValuePair("longitude", myApp
						.getCurAddressInfo().getLongi()));

				pairs.add(new BasicNameValuePair("requestType", type));
				
				pairs.add(new BasicNameValuePair("pushSuportors", supportors));

				// Only TXT adds msg and only VOICE adds amrName; a QUICK order carries neither.
				if (type.equals(OrderRequestType.TXT.getEName())) {
					pairs.add(new BasicNameValuePair("msg", inputTxt.getText()
							.toString()));
				} else if (type.equals(OrderRequestType.VOICE.getEName())) {
					log("amrName:" + resultAmrName);
					pairs.add(new BasicNameValuePair("amrName", resultAmrName));
				}

				return Utils.doHttpPost(activity, url, pairs);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在处理，请稍候…", false, true,
					new android.content.DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskNewOrder != null) {
								taskNewOrder.cancel(true);
							}
						}
					});
		}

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
			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				try {
					// Storing the id on the app's current order flips the call button to cancel
					// and blocks further text or voice orders; SUBMIT_OK then starts the
					// countdown.
					int orderId = result.getInt("orderId");
					Order curOrder = myApp.getCurOrder();
					curOrder.setId(orderId);
					mHandler.sendEmptyMessage(SUBMIT_OK);
					Utils.toast(activity, "等待响应", Toast.LENGTH_LONG);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}

		}

	}

	/**
	 * 开始录音
	 */
	private void startRecording() {
		// Locks the record button, shows the animated indicator and the voice panel, and pauses
		// the map view until closeVoice resumes it.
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
					Environment.MEDIA_MOUNTED);
			if (isSDCardExit) {
				// 获得外存目录
				iRecAudioDir = Environment.getExternalStorageDirectory();
				// Builds /mnt/sdcard/<app_name>/ as the directory; mkdir creates only that last
				// level.
				String path1 = File.separator
						+ "mnt"
						+ File.separator
						+ "sdcard"
						+ File.separator
						+ activity.getResources().getString(
								R.string.app_name) + File.separator;

				dirFile1 = new File(path1);
				if (!dirFile1.exists()) {
					dirFile1.mkdir();
				}
			}

			// Timestamp prefix for the temporary file; createTempFile adds its own suffix
			// characters plus .amr. If storage was never mounted, dirFile1 stays null and the
			// system temp directory is used.
			iTempFileNameString = CommMethod.formatDate(new Date(),
					"yyyyMMddHHmmssSSSS");
			System.out.println("iTempFileNameString:" + iTempFileNameString);
			// 创建临时录音文件
			iRecAudioFile = File.createTempFile(iTempFileNameString, ".amr",
					dirFile1);
			try {
				iMediaRecorder = null;
				iMediaRecorder = new MediaRecorder();
				// MediaRecorder requires this order: audio source, output format, encoder and
				// output file, then prepare and start.
				iMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				iMediaRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				iMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				iMediaRecorder.setOutputFile(iRecAudioFile.getAbsolutePath());
				System.out.println("-------path:" + iRecAudioFile.getAbsolutePath());
				iMediaRecorder.prepare();
				iMediaRecorder.start();
			} catch (java.lang.IllegalStateException e) {
				e.printStackTrace();
				Utils.toast(activity, "无法录音，请重试。", Toast.LENGTH_LONG);
			}

			isStopRecord = false;
			recordTimeLong = 0;
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			countDownTimer = null;
			// 最长录音10秒，到时自动停止
			countDownTimer = new CountDownTimer(10000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					recordTimeLong = 10000 - millisUntilFinished;
				}

				@Override
				public void onFinish() {
					// Stops automatically at 10 seconds unless the user already released the
					// button.
					if (!isStopRecord) {
						stopRecording();
					}
				}
			}.start();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 停止录音
	 */
	protected void stopRecording() {
		voiceImage.setClickable(true);

		sendLayout.setVisibility(View.VISIBLE);
		bottomMenuLayout.setVisibility(View.GONE);

		gfView.setVisibility(View.GONE);
		playSoundImage.setVisibility(View.VISIBLE);
		shitingTv.setVisibility(View.VISIBLE);
		noticeTv.setVisibility(View.GONE);
		if (iRecAudioFile != null) {
			// After an automatic stop the recorder is null, so a later touch-up only repeats the
			// panel switch.
			if (iMediaRecorder != null) {
				iMediaRecorder.stop();
				iMediaRecorder.release();
				iMediaRecorder = null;
				isStopRecord = true;


				if (iRecAudioFile.exists()) {
					String iTempFileNameString = CommMethod.formatDate(
							new Date(), "yyyyMMddHHmmssSSSS");
					String parentPath = iRecAudioFile.getParent();  
					amrFileName=parentPath+File.separator+iTempFileNameString
							+ ".amr";
					System.out.println(amrFileName);
					File renamedFile = new File(amrFileName);
					boolean isOK = iRecAudioFile.renameTo(renamedFile);

					if (isOK) {
						System.out.println("修改成功!");
					} else {
						System.out.println("修改失败");
					}
				}
			}

		}
	}

	/**
	 * Returns to the bottom menu, deletes the renamed recording if it exists, and resumes the map
	 * view that startRecording paused.
	 */
	private void closeVoice() {
		sendLayout.setVisibility(View.GONE);
		bottomMenuLayout.setVisibility(View.VISIBLE);
		voiceLayout.setVisibility(View.GONE);
		gfView.setVisibility(View.GONE);
		playSoundImage.setVisibility(View.GONE);
		if (amrFileName != null) {
			try {
				File voiceFile = new File(amrFileName);
				if (voiceFile.exists()) {
					voiceFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mMapView.onResume();
	}

	/**
	 * A new MediaPlayer is made per call and prepared synchronously. A failure returns before
	 * playback and toasts only for IOException. On completion the player releases itself and the
	 * play icon returns.
	 */
	private void playAmr(String url) {
		mp = new MediaPlayer();
		try {
			playSoundImage.setImageResource(R.drawable.pause_sound);
			mp.setDataSource(url);
			mp.prepare();
			
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
			return;
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			Utils.toast(activity, "语音文件不存在！", Toast.LENGTH_LONG);
			return;
		}
		mp.start();
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				playSoundImage.setImageResource(R.drawable.play);
				Utils.toast(activity, "播放结束", Toast.LENGTH_LONG);
			}
		});
	}

	/**
	 * Sends the recording as base64 text, read from the path in params[0], together with memberId.
	 * Without network it returns the network-error JSON and no dialog is shown.
	 */
	private class TaskUploadVoice extends
			AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			if (!Utils.isNetworkAvailable(activity)) {
				return Utils.getNetworkErrorJson();
			} else {
				publishProgress(1);

				String urlStr = "http://203.0.113.10:8880/app/";
				String url = urlStr + "uploadVoice.faces";
				log(url);

				List<NameValuePair> pairs = new ArrayList<NameValuePair>();

				String voiceStr = Utils.File2StrByBase64(activity, params[0]);
				log("voiceStr:" + voiceStr);
				pairs.add(new BasicNameValuePair("memberId", myApp
						.getCurMember().getId() + ""));

				pairs.add(new BasicNameValuePair("strbase64", voiceStr));

				return Utils.doHttpPost(activity, url, pairs);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在上传，请稍候…", false, true,
					new android.content.DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskUploadVoice != null) {
								taskUploadVoice.cancel(true);
								taskUploadVoice = null;
							}
						}
					});
		}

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
			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
				mHandler.sendEmptyMessage(WHAT_UPLOAD_VOICE_FAIL);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
				mHandler.sendEmptyMessage(WHAT_UPLOAD_VOICE_FAIL);
			} else if (TextUtils.equals(resultCode, "OK")) {

				// On OK the server's amrName is stored; UPDATE_FILE_SUCCESS is posted even if that
				// key is missing, leaving resultAmrName unchanged.
				try {
					resultAmrName = result.getString("amrName");
				} catch (JSONException e) {

					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(UPDATE_FILE_SUCCESS);
			} else {
				// Every non-OK outcome posts WHAT_UPLOAD_VOICE_FAIL, which still submits the voice
				// order without an amrName.
				mHandler.sendEmptyMessage(WHAT_UPLOAD_VOICE_FAIL);
				Utils.toast(activity, "上传失败！", Toast.LENGTH_LONG);
			}

		}

	}

}
