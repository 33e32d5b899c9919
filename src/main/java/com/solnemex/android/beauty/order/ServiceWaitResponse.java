/*
 * Runs a map screen where a member places a service call and then waits for supporters to answer.
 * On creation it centres the map on the device location, reverse-geocodes the nearest place as the
 * start address, fetches nearby idle supporters and draws them as markers. It then submits a
 * quick, text or voice order and counts down while it waits. Background AsyncTasks and a download
 * thread send their results back as messages to mHandler, which makes the UI changes. A receiver
 * that is registered only while the fragment is resumed handles accept, responder-cancel and
 * address-change broadcasts. The application's current order and current address are the shared
 * state: whether the current order has an id decides if the call button places an order or cancels
 * one.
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
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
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
import com.solnemex.android.beauty.beauty_utils.CircularImage;
import com.solnemex.android.beauty.beauty_utils.CommMethod;
import com.solnemex.android.beauty.beauty_utils.OrderRequestType;
import com.solnemex.android.beauty.beauty_utils.ServiceTypeEnum;
import com.solnemex.android.beauty.beauty_utils.SoundMeter;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.downloader.ScoreTypeEnum;
import com.solnemex.android.beauty.entity.AddressInfo;
import com.solnemex.android.beauty.entity.CallGroup;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceWaitResponse extends Fragment {
	
	/**
	 * Limits a recording to ten seconds and feeds recordTimeLong on each tick.
	 */
	private CountDownTimer countDownTimer;
    private MediaPlayer mp;
    private SoundMeter mSensor;
    /**
     * Set to true once stopRecording has stopped the recorder, so the countdown's onFinish does
     * not stop it a second time.
     */
    private boolean isStopRecord;
    /**
     * Milliseconds recorded so far, taken from the countdown ticks. STOP_RECORD compares it with
     * 1000 to reject very short recordings.
     */
    private long recordTimeLong;
	
	/**
	 * Delay in milliseconds between amplitude polls by mPollTask, and before the first poll in
	 * start.
	 */
	private final static int POLL_INTERVAL = 300;
	private ImageView ivBarCode;
	/**
	 * Drives the once-a-second wait countdown. It is null when no countdown runs, and it is
	 * cancelled on accept, cancel, timeout and destroy.
	 */
	private Timer mTimer;
	private TimerTask taskDownCountTime;
	private View responseMemberPopView;
	TextView tvDownCount;
	private BDLocation locationEnd;
	public String serviceType;
	private ServiceItem serviceItem;
	private MapView mapView;
	private AlertDialog dialog;
	private BaiduMap mBaiduMap;
	private DriverOrder driverOrder;
	private BDLocation locationStart;
	private static final int WHAT_NEW_LOCATION=107;
    private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL=16;
    private final int MAP_ANIMATION_DEFAULT_DURATION=300;
	private static final int WHAT_LOAD_MEMBER=301;
	private boolean mIsEngineInitSuccess=false;
	private List<Marker> carMarkerList;
	private static final int SUBMIT_OK=101;
	public static final int PUSH_ORDER_SUCCESS=1070;
	public static final int PUSH_ORDER_ERROR=1071;
    private EditText inputTxt;
    private ImageView volumeImage;
    /**
     * Nearby idle supporters from the last fetch. showCar draws them, and TaskNewOrder joins them
     * into the pushSuportors parameter.
     */
    public List<Member> curMemberList=new LinkedList<Member>();
    /**
     * Markers for members who accepted the order. Each marker's title is the member's mobile, so
     * marker clicks and cancel broadcasts can find it.
     */
    private List<Marker> responseMemberMarkerList=new LinkedList<Marker>();
    private int driverListIndex =0;
    private boolean startCheckStatus=false;
	private static final int SEARCH_NEAR_SUPORTOR = 302;
	private static final int WHAT_DOWN_TIME = 303;
	private DriverApp myApp;
	TextView tvCall;
	private ProgressDialog mProgressDialog;
	private TextView noticeTv;
	private TaskCancelOrder taskCancelOrder;
	private ActivityMain activity;
	private TaskNewOrder taskNewOrder;
	private LinearLayout pinLayout;
	private TextView startAddressTv;
	private LinearLayout layoutBottomBtn;
	private LinearLayout locationLayout;
	private LinearLayout callQuickLayout;
	private LinearLayout sendLayout;
	private LinearLayout voiceLayout;
	private LinearLayout bottomMenuLayout;
	private ImageView voiceImage;
	private ImageView playSoundImage;
	boolean isRunning=false;
    private int defaultLimit=60;
    /**
     * Reset to defaultLimit on cancel or timeout. The countdown itself reads the order's
     * downCountValue rather than this field.
     */
    private int timeFirst= defaultLimit;
    /**
     * Name the server returned for the uploaded voice file. It is cleared after a failed upload,
     * so the voice order then goes out with a null amrName.
     */
    private String resultAmrName=null;
	private RoutePlanSearch mRoutePlanSearch;
	private Button btnNav;
	private Button btnCallPassenger;
	private Button btnGetOn;
	private RelativeLayout layoutOrderDetail;
	private Button cancelBtn;
	/**
	 * Local path of the renamed recording, used for playback, upload and deletion.
	 */
	private String amrFileName;
	private GeoCoder mSearch;
	private LinearLayout contentLayout;
	private CallGroup callGroup;
	/**
	 * Members who accepted the order. pointReponseMember searches it by the clicked marker's
	 * title.
	 */
	public List<Member> responseMemberList=new LinkedList<Member>();
	private TaskUploadVoice taskUploadVoice;
	private LinearLayout closeVoiceLayout;
	private TextView shitingTv;
	private Marker myLocationMarker;
    BitmapDescriptor bdMyLocation = BitmapDescriptorFactory.fromResource(R.drawable.car_position);
    BitmapDescriptor bdCarLocation = BitmapDescriptorFactory.fromResource(R.drawable.supportor_position);
	private boolean isSDCardExit;
	private File iRecAudioDir;
	private File iRecAudioFile;
	private MediaRecorder iMediaRecorder;
	private String iTempFileNameString;
	private String audioFileID;
	private File dirFile1;
	private TaskGetNearIdelSupportor taskGetNearIdelSupportor;
	private static final int START_RECORDING_CALL = 304;
	private static final int STOP_RECORD = 305;
	private static final int UPDATE_FILE_SUCCESS = 306;
	private static final int WHAT_UPLOAD_VOICE_FAIL = 307;
	private static final int WHAT_CANCELORDER_FAIL = 308;
	private static final int WHAT_CANCELORDER_SUCCESS = 309;
    private LinearLayout voice_rcd_hint_rcding,sound_file;
    private View rcChat_popup;
    /**
     * Icon put into the responder pop view. It starts as the default profile drawable and
     * TaskMemberProfile replaces it with the downloaded photo.
     */
    private Drawable drawableResponseMemberProfile;
    private CircularImage popProfile;
    /**
     * Latest accepted order from the broadcast. addOneResponseMemberProfileMarker reads this
     * field, so it must be set before drawResponesMember runs.
     */
    private Order acceptOrder;
    private TextView tvDistance;
    private TextView tvResponseNickname;
    private CircularImage responseMemberProfileImage;
	private GifView gfView;
	private GifView loadingGif;
	private TextView tvPushDriverCount;
	private static final int WHAT_LOAD_MEMBER_PROFILE_FAIL = 1004;
	private static final int WHAT_LOAD_MEMBER_PROFILE_SUCCESS = 1005;
	/**
	 * Base z-order for supporter markers, where marker i gets zIndex+i. For example, three
	 * supporters get 1001, 1002 and 1003, and after one accept the redraw starts at 1002.
	 */
	int zIndex = 1001;

	public CallGroup getCallGroup() {
		return callGroup;
	}

	public void setCallGroup(CallGroup callGroup) {
		this.callGroup = callGroup;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public ServiceItem getServiceItem() {
		return serviceItem;
	}

	public void setServiceItem(ServiceItem serviceItem) {
		this.serviceItem = serviceItem;
	}
	
	public void setDriverOrder(DriverOrder driverOrder){
		this.driverOrder = driverOrder;
	}
	
	/**
	 * Starts the sound meter on the active recorder and schedules the first amplitude poll after
	 * 300 ms. mPollTask keeps rescheduling itself until stop removes it.
	 */
	public void start(MediaRecorder iMediaRecorder) {
		mSensor.start(iMediaRecorder);
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}

	/**
	 * Central dispatcher: the timer task, the AsyncTasks and the profile download thread post
	 * message codes here, and each case calls the matching UI step.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case WHAT_NEW_LOCATION:
					// Requires locationStart to be non-null; onCreateView sends this message only
					// after assigning it.
					log("mHandler WHAT_NEW_LOCATION =="+locationStart.getLatitude()+"|"+locationStart.getLongitude() );
					mapAnimateTo(locationStart.getLatitude(), locationStart.getLongitude(), BAIDU_MAP_DEFAULT_ZOOM_LEVEL, MAP_ANIMATION_DEFAULT_DURATION);
					break;
				case SUBMIT_OK:
					successCreateOrder();
					break;
				// Sent once the supporter list has been parsed. The markers are drawn first; for
				// the jjhj service type a QUICK order is then submitted at once, so its push list
				// is the freshly fetched supporters.
				case WHAT_LOAD_MEMBER:
					showCar();
					if (serviceType.equals(ServiceTypeEnum.jjhj.getEName())) {
						if (serviceType.equals(ServiceTypeEnum.jjhj.getEName())||myApp.getCurMember().getScore().intValue() > 0) {
							taskNewOrder = new TaskNewOrder(OrderRequestType.QUICK.getEName());
							taskNewOrder.execute();
						}else{
							Utils.toast(activity, "您已没有积分，不能呼叫！", Toast.LENGTH_LONG);
						}
					}
					break;
				// Sent after the reverse geocode stored a new current address: mark the start
				// point, then fetch supporters around it.
				case SEARCH_NEAR_SUPORTOR:
					setStartPlace();
					refreshNearIdleList();
					break;
				case WHAT_DOWN_TIME:
					updateDownTextView();
					break;
				// 开始录音
				case START_RECORDING_CALL:
					startRecording();
					break;
				// 停止录音
				case STOP_RECORD:
					// Finger released: hide the recording popup and stop amplitude polling before
					// deciding whether to keep the recording.
					log("停止录音");
					rcChat_popup.setVisibility(View.GONE);
					voiceLayout.setVisibility(View.VISIBLE);
					stop();
					// Releasing before the second countdown tick leaves recordTimeLong below 1000.
					// For example, a half-second press sees about 0, so the recording is
					// discarded.
					if (recordTimeLong < 1000) {
						playSoundImage.setImageResource(R.drawable.little);
						playSoundImage.setVisibility(View.VISIBLE);
						shitingTv.setText("时间太短！");
						shitingTv.setVisibility(View.GONE);
						Utils.toast(activity, "录音时间过短！", Toast.LENGTH_LONG);
						if (countDownTimer != null) {
							countDownTimer.cancel();
						}
						// MediaRecorder.stop throws a RuntimeException when almost nothing was
						// captured, so it is wrapped in try. The recorder is released and nulled
						// either way, so a later stopRecording skips it.
						if (iMediaRecorder != null) {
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
				// The upload succeeded and resultAmrName holds the server name, so the voice order
				// can now be submitted.
				case UPDATE_FILE_SUCCESS:
					voiceOrderSubmit();
					break;
				// A failed upload still submits the voice order, but with the name cleared.
				case WHAT_UPLOAD_VOICE_FAIL:
					resultAmrName = null;
					voiceOrderSubmit();
					break;
				case WHAT_CANCELORDER_FAIL:
					Utils.toast(activity, "取消呼叫失败，稍后再试！", Toast.LENGTH_LONG);
					break;
				case WHAT_CANCELORDER_SUCCESS:
					cancelSucess();
					break;
				// Both outcomes add the responder marker. On failure it keeps whatever icon
				// drawableResponseMemberProfile already holds.
				case WHAT_LOAD_MEMBER_PROFILE_FAIL:
					addOneResponseMemberProfileMarker();
					break;
				case WHAT_LOAD_MEMBER_PROFILE_SUCCESS:
					addOneResponseMemberProfileMarker();
					break;
				default:
					break;
			}
		}
	};
	/**
	 * 停止录音
	 */
	private void stop() {
		// Removing both callbacks ends the self-rescheduling poll loop. The recorder itself is
		// stopped by stopRecording or by the STOP_RECORD branch.
		log("stop###11");
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);
		volumeImage.setImageResource(R.drawable.amp1);
		log("stop###22");
	}

	private Runnable mSleepTask = new Runnable() {
		@Override
		public void run() {
			stop();
		}
	};

	/**
	 * Reads the current amplitude, updates the volume image and reposts itself every POLL_INTERVAL
	 * ms.
	 */
	private Runnable mPollTask = new Runnable() {
		@Override
		public void run() {
			double amp = mSensor.getAmplitude();
			updateDisplay(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	/**
	 * 更新录音指示波形
	 * @param signalEMA
	 */
	private void updateDisplay(double signalEMA) {
		// The amplitude is truncated to an int and mapped in pairs to seven images. For example,
		// 5.8 becomes 5 and selects amp3, while 12 or more, or any negative value, selects amp7.
		switch ((int) signalEMA) {
			case 0:
			case 1:
				volumeImage.setImageResource(R.drawable.amp1);
				break;
			case 2:
			case 3:
				volumeImage.setImageResource(R.drawable.amp2);
				break;
			case 4:
			case 5:
				volumeImage.setImageResource(R.drawable.amp3);
				break;
			case 6:
			case 7:
				volumeImage.setImageResource(R.drawable.amp4);
				break;
			case 8:
			case 9:
				volumeImage.setImageResource(R.drawable.amp5);
				break;
			case 10:
			case 11:
				volumeImage.setImageResource(R.drawable.amp6);
				break;
			default:
				volumeImage.setImageResource(R.drawable.amp7);
		}
	}
	
	/**
	 * The list is cleared before the fetch because onPostExecute appends to it; otherwise old
	 * supporters would be drawn again and pushed again.
	 */
	private void refreshNearIdleList(){
		log("refreshNearIdleList");
		curMemberList.clear();
		taskGetNearIdelSupportor=new TaskGetNearIdelSupportor();
		taskGetNearIdelSupportor.execute();
	}
	
	/**
	 * Returns the screen to idle: call label, cleared current order, responder markers removed and
	 * countdown stopped. The jjhj type then closes the fragment, while other types fetch
	 * supporters again.
	 */
	public void cancelSucess(){
		log("cancelSucess");
		tvCall.setText("呼叫");
		voiceImage.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.VISIBLE);
		myApp.setCurOrder(null);
		clearResponsMemberListMarker();
		tvDownCount.setVisibility(View.GONE);
		if(mTimer!=null){
			mTimer.cancel();
			mTimer=null;
		}
		timeFirst= defaultLimit;
		if (serviceType.equals(ServiceTypeEnum.jjhj.getEName())) {
			finish();
		} else {
			refreshNearIdleList();
		}
	}
	
	public void voiceOrderSubmit(){
		log("voiceOrderSubmit");
		// Same gate as the quick call: the jjhj type is always allowed, and every other type needs
		// a positive score.
		if (serviceType.equals(ServiceTypeEnum.jjhj.getEName())||myApp.getCurMember().getScore().intValue() > 0) {
			taskNewOrder = new TaskNewOrder(OrderRequestType.VOICE.getEName());
			taskNewOrder.execute();
		}else{
			Utils.toast(activity, "您已没有积分，不能呼叫！", Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * One countdown tick. The value is stored on the current order so that onCreateView can resume
	 * it after the view is recreated. Starting from 60, the 60th tick reaches 0, which toasts,
	 * stops the timer and clears the order.
	 */
	public void updateDownTextView(){
		int downCountValue = myApp.getCurOrder().getDownCountValue();
		downCountValue--;
		myApp.getCurOrder().setDownCountValue(downCountValue);
		log("downCountValue=="+downCountValue);
		tvDownCount.setText(new StringBuilder().append(downCountValue).toString());
		if(downCountValue==0){
			Utils.toast(activity, "附近没有应答！", Toast.LENGTH_LONG);
			tvDownCount.setVisibility(View.GONE);
			if(mTimer!=null){
				mTimer.cancel();
				mTimer=null;
			}
			timeFirst= defaultLimit;
			tvCall.setText("呼叫");
			myApp.setCurOrder(null);
		}
	}

    /**
     * Switches the call button label between send and call depending on whether the input holds
     * text. callQuickLayout later compares this label text to decide what to do.
     */
    TextWatcher mTextWatcherCheckCode = new TextWatcher() {
        private CharSequence temp;
        private int editStart;
        private int editEnd;

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        public void afterTextChanged(Editable s) {
            log("afterTextChanged==");
            editStart = inputTxt.getSelectionStart();
            editEnd = inputTxt.getSelectionEnd();
            if (temp.length() > 0) {
                tvCall.setText("发送");
            } else {
                tvCall.setText("呼叫");
            }
        }
    };
	
	/**
	 * Enters the waiting state. The "取消" label makes the next tap on callQuickLayout run
	 * TaskCancelOrder.
	 */
	private void successCreateOrder(){
		showDownCount();
		tvCall.setText("取消");
		voiceImage.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
		voiceLayout.setVisibility(View.GONE);
		sendLayout.setVisibility(View.GONE);
		bottomMenuLayout.setVisibility(View.VISIBLE);
	}
	
	
	private void showDownCount() {

		log("showDownCount");
		// Only these four service types get a visible countdown. Other types keep their stored
		// value, but no timer runs for them.
		if (myApp.getCurOrder().getServiceType().equals(ServiceTypeEnum.jjhj.getEName())
				||myApp.getCurOrder().getServiceType().equals(ServiceTypeEnum.zbfw.getEName())
				||myApp.getCurOrder().getServiceType().equals(ServiceTypeEnum.jyyl.getEName())
				||myApp.getCurOrder().getServiceType().equals(ServiceTypeEnum.thqb.getEName())
		) {
			isRunning = true;
			tvDownCount.setVisibility(View.VISIBLE);
			log("timeFirst===="+timeFirst);
			log("tvDownCount===="+tvDownCount);
			tvDownCount.setText("" + myApp.getCurOrder().getDownCountValue());
			// An existing timer is reused, but a new TimerTask is scheduled on every call.
			if(mTimer==null){
				mTimer = new Timer();
			}
			// The TimerTask runs on the Timer's own thread, so it only posts WHAT_DOWN_TIME and
			// leaves the view update to mHandler.
			taskDownCountTime=new TimerTask() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(WHAT_DOWN_TIME);
				}
			};
				
			if(taskDownCountTime!=null){
				if(taskDownCountTime!=null){
					// First tick after one second, then every second.
					mTimer.schedule(taskDownCountTime,1000,1000);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate("+savedInstanceState+")");
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();
	}

	/**
	 * Builds the screen and wires every control. If a location is known it centres the map and
	 * starts a reverse geocode, which leads on to the supporter fetch. If an order is already open
	 * it restores the waiting state.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		log("onCreateView()");
		View layout = inflater.inflate(R.layout.service_wait_response, container, false);
		// The title comes from the service item, or else from the service type's display name. A
		// call group, checked below, overrides both.
		if (serviceItem!=null) {
			activity.setTitle(serviceItem.getName());
		} else if(serviceType!=null){
			activity.setTitle(ServiceTypeEnum.convertEnum(serviceType).getCnName());
		}
		rcChat_popup = layout.findViewById(R.id.rcChat_popup);
		volumeImage = (ImageView) layout.findViewById(R.id.volume);
		mSensor = new SoundMeter();
		voice_rcd_hint_rcding = (LinearLayout) layout.findViewById(R.id.voice_rcd_hint_rcding);
		if (callGroup!=null) {
			activity.setTitle(callGroup.getGroupName()+"群呼叫");
		}
		drawableResponseMemberProfile=activity.getResources().getDrawable(R.drawable.profiles_ico);
		tvCall=(TextView)layout.findViewById(R.id.call_tv);
		// The countdown view lives in the activity's title bar rather than in this layout, so this
		// fragment has to hide it again itself.
		tvDownCount=(TextView)activity.findViewById(R.id.right_title);
		tvDownCount.setTextColor(getResources().getColor(R.color.oranger_font_color));
		tvDownCount.getPaint().setFakeBoldText(true);
		tvDownCount.setTextSize(20);
		mapView =(MapView)layout.findViewById(R.id.bmapView);
		startAddressTv=(TextView)layout.findViewById(R.id.startAddressTv);
		sendLayout=(LinearLayout)layout.findViewById(R.id.send_layout);
		contentLayout=(LinearLayout)layout.findViewById(R.id.content_layout);
		callQuickLayout=(LinearLayout)layout.findViewById(R.id.call_quick_layout);
		callQuickLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log("callQuickLayout click####");
				// With an open order, the button acts according to its label: "取消" cancels the
				// order, "呼叫" only warns, and "发送" does nothing. With no order it submits a QUICK
				// order, which also carries any typed text as msg.
				if (myApp.getCurOrder().getId()!=null) {
					if(tvCall.getText().equals("呼叫")){
						Utils.toast(activity, "当前订单未完成，请稍后!", Toast.LENGTH_LONG);
					}else if(tvCall.getText().equals("取消")){
						// A task still running from an earlier tap is cancelled before a new
						// cancel request is sent.
						if(taskCancelOrder!=null){
							taskCancelOrder.cancel(true);
							taskCancelOrder =null;
						}					
						taskCancelOrder = new TaskCancelOrder();
						taskCancelOrder.execute();
					}
				}else{

					if (serviceType.equals(ServiceTypeEnum.jjhj.getEName())||myApp.getCurMember().getScore().intValue() > 0) {
						taskNewOrder = new TaskNewOrder(OrderRequestType.QUICK.getEName());
						taskNewOrder.execute();
					}else{
						Utils.toast(activity, "您已没有积分，不能呼叫！", Toast.LENGTH_LONG);
					}
				}
			}
		});

		// Uploads the last recording. The result then leads through the handler to
		// voiceOrderSubmit.
		layout.findViewById(R.id.send_layout_content).setOnClickListener(new  View.OnClickListener(){
			public void onClick(View v){
				log("sendLayout click####");
				if(taskUploadVoice!=null){
					taskUploadVoice.cancel(true);
					taskUploadVoice =null;
				}					
				taskUploadVoice = new TaskUploadVoice();
				taskUploadVoice.execute(amrFileName);
			}
		});
		
		bottomMenuLayout=(LinearLayout)layout.findViewById(R.id.bottommenu_layout);
		voiceLayout=(LinearLayout)layout.findViewById(R.id.voiceLayout);
		voiceLayout.setVisibility(View.GONE);
		locationLayout=(LinearLayout)layout.findViewById(R.id.locationLayout);
		// Recentres on the last known device location; the tap is ignored until a location has
		// arrived.
		locationLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(locationStart!=null){
					mapAnimateTo(locationStart.getLatitude(), locationStart.getLongitude(), BAIDU_MAP_DEFAULT_ZOOM_LEVEL, MAP_ANIMATION_DEFAULT_DURATION);
				}
			}			
		});

		// Opens location selection. A changed start address is handled by the
		// action_start_address_changed case in commonReplyReceiver.
		layout.findViewById(R.id.startAddrLayout).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				activity.addFragment(new MyOptionLocation());
			}
		});
		
		mBaiduMap = mapView.getMap();
		hideZoomBar();
		
		// With no location yet, the map is not centred and no reverse geocode runs. The start
		// address and the supporters then load only after an address-change broadcast.
		BDLocation location = activity.mService.getCurrentlocation();
		log("location==="+location);
		if(location!=null){
			locationStart=location;
			mHandler.sendEmptyMessage(WHAT_NEW_LOCATION);
		}	
		
		mSearch = GeoCoder.newInstance();
		OnGetGeoCoderResultListener getoCoderlistener=new OnGetGeoCoderResultListener() {
            public void onGetGeoCodeResult(GeoCodeResult result) {
				if (result != null && result.error != SearchResult.ERRORNO.NO_ERROR) {

				}
            }
			// Picks the POI closest to the geocoded point by a linear scan, where the first POI
			// seeds the minimum. For example, distances of 120, 45 and 80 choose the second POI.
			// The stored address uses the geocoded point's coordinates with the POI's name.
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				log("onGetReverseGeoCodeResult");
				if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
					List<PoiInfo> poiInfoList=result.getPoiList();
					PoiInfo nearestInfo=null;
					double nearestDistanct=0;
					if(poiInfoList!=null&&poiInfoList.size()>0){
						for(PoiInfo info:poiInfoList){
							double distanct=ActivityMain.getShortDistance(
									result.getLocation().longitude, result.getLocation().latitude,
									info.location.longitude, info.location.latitude);
							System.out.println(
									info.name
											+" distanct:"+distanct);
							if(nearestInfo==null){
								nearestInfo=info;
								nearestDistanct=distanct;
							}else{
								if(distanct<nearestDistanct){
									nearestInfo=info;
									nearestDistanct=distanct;
								}
							}
						}
					}
					if(nearestInfo!=null){
						System.out.println("nearestInfo:"+nearestInfo.name);
						System.out.println("result.getLocation().longitude:"+result.getLocation().longitude);
						System.out.println("result.getLocation().latitude:"+result.getLocation().latitude);
						startAddressTv.setText(nearestInfo.name);
						AddressInfo curAddressInfo=new AddressInfo();
						curAddressInfo.setLati(result.getLocation().latitude+"");
						curAddressInfo.setLongi(result.getLocation().longitude+"");
						curAddressInfo.setName(nearestInfo.name);
						myApp.setCurAddressInfo(curAddressInfo);
						mHandler.sendEmptyMessage(SEARCH_NEAR_SUPORTOR);
					}else{
						// With no POI, only the text is shown: the address with the province and
						// city substrings removed. No address is stored and no supporters are
						// fetched.
						startAddressTv.setText((result.getAddress().replace(result.getAddressDetail().province, "")).replace(result.getAddressDetail().city, ""));
					}
				}
			}
        };
		mSearch.setOnGetGeoCodeResultListener(getoCoderlistener);
		if(location!=null){
            LatLng ll = new LatLng(location.getLatitude(),
                    location.getLongitude());
			ReverseGeoCodeOption reverseGeoCodeOptionnew=new ReverseGeoCodeOption();
			reverseGeoCodeOptionnew.location(ll);
            mSearch.reverseGeoCode(reverseGeoCodeOptionnew);
        }

        inputTxt = (EditText) layout.findViewById(R.id.txt);
        // Lets the message box wrap over several lines instead of scrolling sideways.
        inputTxt.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputTxt.setGravity(Gravity.TOP);
        inputTxt.setSingleLine(false);
        inputTxt.setHorizontallyScrolling(false);
        inputTxt.addTextChangedListener(mTextWatcherCheckCode);
		voiceImage=(ImageView)layout.findViewById(R.id.voiceImage);
		// Press-to-talk: ACTION_DOWN starts recording and ACTION_UP stops it, both through the
		// handler. Recording is refused while offline or while an order is open.
		voiceImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(!myApp.isNetworkAvailable()){
					Utils.toastNetworkError(activity);
				}else{
					if (myApp.getCurOrder().getId()!=null) {
						Utils.toast(activity, "当前订单未完成，请稍后", Toast.LENGTH_LONG);
					}else{
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							mHandler.sendEmptyMessage(START_RECORDING_CALL);
						}else if (event.getAction() == MotionEvent.ACTION_UP) {
							mHandler.sendEmptyMessage(STOP_RECORD);
						}
					}
				}
				// Consuming every event is what lets this view receive the ACTION_UP that follows
				// an ACTION_DOWN.
				return true;
			}
		});
		playSoundImage=(ImageView)layout.findViewById(R.id.playSoundImage);
		closeVoiceLayout=(LinearLayout)layout.findViewById(R.id.closeVoiceLayout);
		noticeTv=(TextView)layout.findViewById(R.id.noticeTv);
		shitingTv=(TextView)layout.findViewById(R.id.shitingTv);
		playSoundImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playAmr(amrFileName);
			}
		});
		closeVoiceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeVoice();
			}
		});
		// Supporter markers also carry mobiles as titles, but a click opens a chat only when the
		// title belongs to a member who accepted.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				log("setOnMarkerClickListener");
				pointReponseMember(marker);
				return true;
			}
		});

		// When the view is recreated during an open order, the countdown resumes from the value
		// stored on the order and the button offers cancel.
		if (myApp.getCurOrder().getId()!=null) {
			timeFirst=myApp.getCurOrder().getDownCountValue();
			showDownCount();
			tvCall.setText("取消");
		}else{
			tvCall.setText("呼叫");
			tvDownCount.setVisibility(View.GONE);
		}
        return layout;
	}

	/**
	 * Finds the first accepted member whose mobile equals the marker title and opens a chat with
	 * them. If no one matches, nothing happens.
	 */
	public void pointReponseMember(Marker marker){
		log("marker=="+marker.getTitle());
		Member member=null;

		for (Member tempMember:responseMemberList){
			if(tempMember.getMobile().equals(marker.getTitle())){
				member=tempMember;
				break;
			}
		}
		log("tag responseMember=="+member);
		if(member!=null) {
			goChat(member);
		}
	}
    public void goChat( Member member) {
		// The chat screen gets this member's mobile as USERID and the other side's nickname,
		// mobile and id, with the user type fixed to "1".
		Intent intent = new Intent(activity,ActivityFormClient.class);
    	intent.putExtra("THE_OTHER_USER_NICKNAME", member.getNickname());
		intent.putExtra("USERID", myApp.getCurMember().getMobile());
		intent.putExtra("THE_OTHER_USER_USERNAME", member.getMobile());
		intent.putExtra("THE_OTHER_USER_USERTYPE", "1");
		intent.putExtra("THE_OTHER_USER_USERID", member.getId());
		startActivity(intent);
    }

	@Override
	public void onDestroy() {
		// Cancelling the timer here stops ticks from being posted to a handler whose views are
		// gone. The map view gets its matching destroy call.
		super.onDestroy();
		log("onDestroy()");
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (mTimer!=null){
			mTimer.cancel();
			mTimer=null;
		}
		mapView.onDestroy();
	}

	public void finish(){
		log("finish()");
		activity.removeFragment(this);
	}


	/**
	 * Removes the first responder marker whose title matches the mobile of the member who
	 * withdrew, both from the map and from the list.
	 */
	public void removeResponseMaker(Order responseCancelOrder){
		log("removeResponseMaker==");
		if(responseMemberMarkerList!=null){
			Marker removeMaker=null;
			for (Marker marker:responseMemberMarkerList){
				if(marker.getTitle().equals(responseCancelOrder.getCancelAcceptOrderMember().getMobile())){
					removeMaker=marker;
					break;
				}
			}
			if(removeMaker!=null){
				removeMaker.remove();
				responseMemberMarkerList.remove(removeMaker);
			}
		}
	}

	/**
	 * An acceptance stops the countdown. The member is recorded and a fresh pop view is inflated
	 * for addOneResponseMemberProfileMarker to fill in.
	 */
	public void drawResponesMember(Order order){
		log("drawResponesMember");
		if (mTimer!=null) {
			mTimer.cancel();
			mTimer=null;
		}
		if (tvDownCount.getVisibility()==View.VISIBLE) {
			tvDownCount.setVisibility(View.GONE);
		}
		if(order.getAcceptOrderMember()!=null){
			responseMemberList.add(order.getAcceptOrderMember());
			responseMemberPopView = activity.getLayoutInflater().inflate(R.layout.popview, null);
			popProfile=(CircularImage)responseMemberPopView.findViewById(R.id.popProfile);
			tvResponseNickname=(TextView)responseMemberPopView.findViewById(R.id.creator_nickname);
			tvDistance=(TextView)responseMemberPopView.findViewById(R.id.distance);
			Member member=order.getAcceptOrderMember();
			// With a photo path, the marker is added by the handler once the download thread
			// finishes or fails. Without one, it is added immediately with the default icon.
			if(member.getPhotoPath()!=null){
				new Thread(new TaskMemberProfile(myApp,member.getPhotoPath())).start();
			}
			else
				addOneResponseMemberProfileMarker();
		}
	}

	/**
	 * Fills the pop view from the acceptOrder field rather than from a parameter, turns the view
	 * into a bitmap icon and places it at the responder's coordinates. The mobile title is what
	 * the click and cancel lookups match on.
	 */
	public void addOneResponseMemberProfileMarker(){
		if(carMarkerList==null)
			carMarkerList=new LinkedList<>();
		tvResponseNickname.setText(acceptOrder.getAcceptOrderMember().getNickname());
		tvDistance.setText(acceptOrder.getDistanceStr());
		popProfile.setImageDrawable(drawableResponseMemberProfile);
		BitmapDescriptor icon=BitmapDescriptorFactory.fromView(responseMemberPopView);
		LatLng llcarLocation = new LatLng(acceptOrder.getAcceptOrderMember().getLati(), acceptOrder.getAcceptOrderMember().getLongi());
		OverlayOptions ooA = new MarkerOptions().position(llcarLocation).icon(icon).zIndex(9)
				.draggable(false);
		Marker newMarker = (Marker) mBaiduMap.addOverlay(ooA);
		newMarker.setTitle(acceptOrder.getAcceptOrderMember().getMobile());
		responseMemberMarkerList.add(newMarker);
	}
	
	/**
	 * The map lifecycle is forwarded to the map view. The receiver registered here is unregistered
	 * in onPause, so broadcasts are handled only while this fragment is resumed.
	 */
	@Override  
    public void onResume() {  
        super.onResume();  
        log("startService onResume");
        mapView.onResume(); 
        mBaiduMap.setMyLocationEnabled(true);

		IntentFilter filter = new IntentFilter();
		filter.addAction("action_start_address_changed");
		filter.addAction("broadcast_member_accept_order");
		filter.addAction("broadcast_response_cancel_order");
		activity.registerReceiver(commonReplyReceiver,filter);
    }
	
	@Override  
    public void onPause() {  
        super.onPause();  
        log("onPause");
        mapView.onPause();
        mBaiduMap.setMyLocationEnabled(false);
		activity.unregisterReceiver(commonReplyReceiver);
    }
	
	private void log(String msg){
		Log.e("Map", msg);
	}
	
	/**
	 * Confirmation dialog whose confirm button closes this fragment. API 14 and above use the dark
	 * device theme. The width is set after show() to 80% of the screen, for example 864 px on a
	 * 1080 px display.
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
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		((TextView) layout.findViewById(R.id.tv_question)).setText("取消订单将降低您的信誉度，是否取消？");
		Button btnDialogCancel = (Button) layout
				.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnDialogEnter = (Button) layout
				.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				activity.removeFragment(ServiceWaitResponse.this);
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout(
				(int) (activity.mDisplayMetrics.widthPixels * 0.8f),
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Hides the first ZoomControls child of the map view.
	 */
	private void hideZoomBar() {
		int childCount = mapView.getChildCount();
		View zoom = null;
		for (int i = 0; i < childCount; i++) {
			View child = mapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				zoom = child;
				break;
			}
		}
		zoom.setVisibility(View.GONE);
	}

	/**
	 * Runs up to two animations: a plain zoom when zoomLevel is positive, then a combined
	 * zoom-and-target animation over durationMs. Any exception is printed and ignored.
	 */
	public void mapAnimateTo(double latitude, double longitude, int zoomLevel, int durationMs) {
		try{
			if(zoomLevel > 0){
				MapStatusUpdate status = MapStatusUpdateFactory.zoomTo(zoomLevel);
				if(status != null){
					if(mBaiduMap!=null){
						mBaiduMap.animateMapStatus(status);   //缩放地图
					}
				}
			}
			LatLng ll = new LatLng(latitude, longitude);
			MapStatus.Builder build = new MapStatus.Builder();
			MapStatus status = build.zoom(zoomLevel).target(ll).build();
			MapStatusUpdate u = MapStatusUpdateFactory.newMapStatus(status);
			if(u!=null){
				if(mBaiduMap!=null){
					mBaiduMap.animateMapStatus(u,durationMs);
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Same dialog layout as showDialogConfirmPay, but the confirm button only dismisses it.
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
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		((TextView) layout.findViewById(R.id.tv_question)).setText("确认乘客上车后完成订单，是否确认？");
		Button btnDialogCancel = (Button) layout
				.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnDialogEnter = (Button) layout
				.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dialog!=null) {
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
	 * Fetches idle supporters near the current address and hands them to the handler as
	 * WHAT_LOAD_MEMBER.
	 */
	private class TaskGetNearIdelSupportor extends AsyncTask<String, Integer, JSONObject>{
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject networkErrorJson = null;
			if (!Utils.isNetworkAvailable(activity)) {
				networkErrorJson = Utils.getNetworkErrorJson();
			} else {
				// Requires myApp.getCurAddressInfo() to be set; the reverse geocode or an address
				// change fills it before this task starts.
				Member member = myApp.getCurMember();
				String urlStr = "http://203.0.113.10:8880/app/online_drivers_list_android.faces";
				log("urlStr:"+urlStr);

				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("memberId", member.getId()+""));
				pairs.add(new BasicNameValuePair("serviceType", serviceType+""));
				if (serviceItem!=null) {
					pairs.add(new BasicNameValuePair("serviceItemId", serviceItem.getId()+""));
				}
				if(callGroup!=null){
					pairs.add(new BasicNameValuePair("callGroupId", callGroup.getId()+""));
				}
				pairs.add(new BasicNameValuePair("latitude", myApp.getCurAddressInfo().getLati()));
				pairs.add(new BasicNameValuePair("longitude", myApp.getCurAddressInfo().getLongi()));
				// The city code is sent only when the location service has a fix.
				BDLocation curLocation = activity.mService.getCurrentlocation();
				if (curLocation != null) {
					pairs.add(new BasicNameValuePair("cityCode", curLocation.getCityCode()));
				}

				networkErrorJson = Utils.doHttpPost(activity, urlStr, pairs);
			}
			return networkErrorJson;
		}

		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在处理，请稍候…", false, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (taskNewOrder!=null) {
							taskNewOrder.cancel(true);
						}
					}
				});
		}

		/**
		 * Every task reads the "Result" key the same way: empty or server_error gives a server
		 * toast, network_error gives a network toast, OK is processed, and any other code is shown
		 * as is.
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
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			}else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else {
				if (TextUtils.equals(resultCode, "OK")) {
					try {
						// A response without serverSupportList counts as zero supporters, but
						// WHAT_LOAD_MEMBER is still sent.
						if (result.has("serverSupportList")) {
							JSONArray orderArray = result.getJSONArray("serverSupportList");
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
				}else{
					Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				}	
			}
		}
	}

	/**
	 * Submits a new order of the given request type to every supporter in curMemberList. On
	 * success it stores the order id, which flips the UI into waiting mode.
	 */
	private class TaskNewOrder extends AsyncTask<String, Integer, JSONObject>{
		/**
		 * Enum name from OrderRequestType. It decides whether the voice file name or the typed
		 * text is sent.
		 */
		String type="0";
		TaskNewOrder(String type){
			this.type=type;
		}
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject networkErrorJson = null;
			if (!Utils.isNetworkAvailable(activity)) {
				networkErrorJson = Utils.getNetworkErrorJson();
			} else {
				publishProgress(1);
				Member member = myApp.getCurMember();
				String urlStr = "http://203.0.113.10:8880/app/newOrder.faces";

				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				// Supporters are joined as id_mobile pairs separated by '#'. For example, ids 7
				// and 9 with mobiles A and B give "7_A#9_B", and an empty list gives "".
				String supportors="";
				for (Member m:curMemberList) {
					if (supportors.length()==0) {
						supportors=m.getId()+"_"+m.getMobile();
					}else{
						supportors+="#"+m.getId()+"_"+m.getMobile();
					}
				}
				
				log("push member=="+supportors);
				pairs.add(new BasicNameValuePair("memberId", myApp.getCurMember().getId()+""));
				pairs.add(new BasicNameValuePair("serviceType", serviceType+""));
				if (serviceItem!=null) {
					pairs.add(new BasicNameValuePair("serviceItemId", serviceItem.getId()+""));
				}
				if (callGroup!=null) {
					pairs.add(new BasicNameValuePair("callGroupId", callGroup.getId()+""));
				}
				pairs.add(new BasicNameValuePair("startAddr", myApp.getCurAddressInfo().getName()));
				pairs.add(new BasicNameValuePair("latitude", myApp.getCurAddressInfo().getLati()));
				pairs.add(new BasicNameValuePair("longitude", myApp.getCurAddressInfo().getLongi()));
				pairs.add(new BasicNameValuePair("requestType", type));
				pairs.add(new BasicNameValuePair("pushSuportors", supportors));
				if (type.equals(OrderRequestType.VOICE.getEName())) {
					log("amrName:"+resultAmrName);
					pairs.add(new BasicNameValuePair("amrName", resultAmrName));
				}else{
					pairs.add(new BasicNameValuePair("msg", inputTxt.getText().toString()));
				}
				
				networkErrorJson = Utils.doHttpPost(activity, urlStr, pairs);
			}
			return networkErrorJson;
		}

		/**
		 * Shown only after publishProgress, that is, only when the network was available.
		 * Cancelling the dialog cancels the submit task.
		 */
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在处理，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskNewOrder!=null) {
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
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			}else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else {
				if (TextUtils.equals(resultCode, "OK")) {
					try {
						// The score is charged for the call before the order fields are filled.
						activity.updateScore(ScoreTypeEnum.ScoreType.CALL.getEnName());
						int orderId=result.getInt("orderId");
						Order curOrder=myApp.getCurOrder();
						curOrder.setServiceType(serviceType);
						curOrder.setMember(myApp.getCurMember());
						if (curOrder.getServiceType().equals(ServiceTypeEnum.jjhj.getEName())
								||curOrder.getServiceType().equals(ServiceTypeEnum.zbfw.getEName())
								||curOrder.getServiceType().equals(ServiceTypeEnum.jyyl.getEName())
								||curOrder.getServiceType().equals(ServiceTypeEnum.thqb.getEName())) {
							// 60 seconds for the four countdown types and 30*60 = 1800 for all
							// others, which showDownCount never counts down.
							curOrder.setDownCountValue(60);
						}else{
							curOrder.setDownCountValue(30*60);
						}
						// The id must be set before SUBMIT_OK is handled: showDownCount and the
						// call button both depend on the order having an id.
						curOrder.setId(orderId);
						mHandler.sendEmptyMessage(SUBMIT_OK);
						Utils.toast(activity, "等待响应", Toast.LENGTH_LONG);
						inputTxt.setText("");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				}	
			}
		}
	}
	
	private void startRecording(){
		// Blocks further presses and pauses the map view for the duration of the recording;
		// closeVoice resumes the map.
		voiceImage.setClickable(false);
		playSoundImage.setImageResource(R.drawable.play);
		playSoundImage.setVisibility(View.GONE);
		noticeTv.setVisibility(View.GONE);
		shitingTv.setVisibility(View.GONE);
		mapView.onPause();
		voiceLayout.setVisibility(View.VISIBLE);
		try { 
			// The directory is only prepared when external storage is mounted. Otherwise dirFile1
			// keeps its earlier value, and if that is null, createTempFile falls back to the
			// default temp directory.
			isSDCardExit = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if(isSDCardExit){
				iRecAudioDir = Environment.getExternalStorageDirectory();
				String path1 = File.separator + "mnt" + File.separator + "sdcard" + File.separator
						+ activity.getResources().getString(R.string.app_name) + File.separator;
				dirFile1 = new File(path1);	
				if (!dirFile1.exists()) {
					dirFile1.mkdir();
				}
			}
			iTempFileNameString = CommMethod.formatDate(new Date(), "yyyyMMddHHmmssSSSS");
			System.out.println("iTempFileNameString:"+iTempFileNameString);
			// createTempFile adds random characters between the timestamp prefix and ".amr", which
			// is why stopRecording renames the file afterwards.
			iRecAudioFile = File.createTempFile(iTempFileNameString, ".amr", dirFile1);
			try{
				iMediaRecorder = null;
				// MediaRecorder requires this order: source, output format, encoder, output file,
				// prepare, start.
				iMediaRecorder = new MediaRecorder();
				iMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				iMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				iMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				iMediaRecorder.setOutputFile(iRecAudioFile.getAbsolutePath());
				System.out.println("-------path:"+iRecAudioFile.getAbsolutePath());
				iMediaRecorder.prepare();
				iMediaRecorder.start();
				rcChat_popup.setVisibility(View.VISIBLE);
				mHandler.postDelayed(new Runnable(){
					public void run(){

					}
				},POLL_INTERVAL);
				start(iMediaRecorder);
			}catch(IllegalStateException e){
				// If prepare throws an IOException instead, the outer catch skips the countdown
				// setup below.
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

				// Elapsed time is 10000 minus the remaining time. For example, a tick with 7000 ms
				// left gives 3000.
				@Override
				public void onTick(long millisUntilFinished) {
					recordTimeLong = 10000 - millisUntilFinished;
				}

				@Override
				public void onFinish() {
					// Stops the recording automatically at ten seconds unless the user already
					// released the button.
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
	 * Shows the send panel. If a recorder is active it is stopped and released, and the temp file
	 * is renamed to a plain timestamp name in the same folder; that path becomes amrFileName.
	 */
	protected void stopRecording() {
		log("stopRecording");
		voiceImage.setClickable(true);
		sendLayout.setVisibility(View.VISIBLE);
		bottomMenuLayout.setVisibility(View.GONE);
		playSoundImage.setVisibility(View.VISIBLE);
		shitingTv.setVisibility(View.VISIBLE);
		noticeTv.setVisibility(View.GONE);
		// If the STOP_RECORD branch or an earlier stop already nulled the recorder, this block is
		// skipped, so calling it twice stops nothing.
		if(iRecAudioFile!=null&&iMediaRecorder!=null){
			iMediaRecorder.stop();
			iMediaRecorder.release();
			iMediaRecorder= null;
			isStopRecord=true;
			if(iRecAudioFile.exists()){
				String iTempFileNameString = CommMethod.formatDate(new Date(), "yyyyMMddHHmmssSSSS");
				String c = iRecAudioFile.getParent();
				amrFileName=c+File.separator+iTempFileNameString+".amr";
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
	 * Returns to the bottom menu, deletes the recorded file if there is one, and resumes the map
	 * view that startRecording paused.
	 */
	private void closeVoice(){
		sendLayout.setVisibility(View.GONE);
		bottomMenuLayout.setVisibility(View.VISIBLE);
		voiceLayout.setVisibility(View.GONE);
		playSoundImage.setVisibility(View.GONE);
		if(amrFileName!=null)
			try{
				File voiceFile=new File(amrFileName);
				if(voiceFile.exists()){
					voiceFile.delete();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		mapView.onResume();
	}
	private void playAmr(String url) {
		// A new player is made on every tap. prepare() is synchronous, so errors surface in the
		// catches below, which release the player and restore the play icon.
		mp = new MediaPlayer();
		try {
			playSoundImage.setImageResource(R.drawable.pause_sound);
			mp.setDataSource(url);
			mp.prepare();

		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
			mp.release();
			playSoundImage.setImageResource(R.drawable.play);
			return;
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
			mp.release();
			playSoundImage.setImageResource(R.drawable.play);
			return;
		}catch (IOException e1) {
			e1.printStackTrace();
			Utils.toast(activity,"语音文件不存在！",Toast.LENGTH_LONG);
			mp.release();
			playSoundImage.setImageResource(R.drawable.play);
			return;
		}
		mp.start();
		// The player releases itself when playback ends and puts the play icon back.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				mediaPlayer.release();
				playSoundImage.setImageResource(R.drawable.play);
				Utils.toast(activity,"播放结束",Toast.LENGTH_LONG);
			}
		});
	}
	/**
	 * Replaces every supporter marker with one per member in curMemberList, each titled with the
	 * member's mobile. An empty list leaves the map without supporter markers.
	 */
	public void showCar() {
		clearCarListMarker();
		if(curMemberList!=null&&curMemberList.size()>0){
			carMarkerList=null;
			carMarkerList=new LinkedList<Marker>();
			int j=curMemberList.size();
			for (int i=0;i<j;i++) {
				Member driver=curMemberList.get(i);
				LatLng llcarLocation = new LatLng(driver.getLati(), driver.getLongi());
				OverlayOptions ooA = new MarkerOptions().position(llcarLocation).icon(bdCarLocation).zIndex(zIndex+i)
						.draggable(false);
				log("add a car name=="+driver.getMobile());
				Marker newMarker = (Marker) mBaiduMap.addOverlay(ooA);
				newMarker.setTitle(driver.getMobile());
				carMarkerList.add(newMarker);
			}
		}
	}

	/**
	 * Redraws every supporter except the one who accepted, with z-order shifted up by one. The
	 * broadcast handler clears the old markers just before calling this.
	 */
	public void removeResponseMember(Order responseOrder) {
		zIndex++;
		if(curMemberList!=null&&curMemberList.size()>0){
			carMarkerList=null;
			carMarkerList=new LinkedList<Marker>();
			int j=curMemberList.size();
			for (int i=0;i<j;i++) {
				Member driver=curMemberList.get(i);
				if(!driver.getMobile().equals(responseOrder.getAcceptOrderMember().getMobile())){
					LatLng llcarLocation = new LatLng(driver.getLati(), driver.getLongi());
					OverlayOptions ooA = new MarkerOptions().position(llcarLocation).icon(bdCarLocation).zIndex(zIndex+i)
							.draggable(false);
					log("add a car name=="+driver.getMobile());
					Marker newMarker = (Marker) mBaiduMap.addOverlay(ooA);
					newMarker.setTitle(driver.getMobile());
					carMarkerList.add(newMarker);
				}
			}
		}
	}

	/**
	 * Removes the responder markers from the map and empties the list; the list object itself is
	 * kept.
	 */
	public void clearResponsMemberListMarker(){
		if(responseMemberMarkerList!=null&&responseMemberMarkerList.size()>0){
			System.out.println("responseMemberMarkerList responseMemberMarkerList.size()=="+responseMemberMarkerList.size());
			for (Marker marker : responseMemberMarkerList) {
				marker.remove();
				log("a.remove");
			}
			responseMemberMarkerList.clear();
		}
	}

	/**
	 * Besides clearing, this sets the list to null, so the next drawing method creates a fresh
	 * one.
	 */
	public void clearCarListMarker(){
		if(carMarkerList!=null&&carMarkerList.size()>0){
			System.out.println("clearCarListMarker carMarkerList.size()=="+carMarkerList.size());
			for (Marker marker : carMarkerList) {
				marker.remove();
				log("a.remove");
			}
			carMarkerList.clear();
		}else{
			System.out.println("clearCarListMarker carMarkerList.size()==0");
		}
		carMarkerList=null;
	}

	/**
	 * Moves the start marker to the current address and recentres the map on it. The marker is
	 * created once and moved after that.
	 */
	public void setStartPlace(){
		System.out.println("setStartPlace==");
		// The address coordinates are stored as strings, so Double.parseDouble throws
		// NumberFormatException if they are not numeric.
		LatLng llmyLocation = new LatLng(Double.parseDouble(myApp.getCurAddressInfo().getLati()),Double.parseDouble(myApp.getCurAddressInfo().getLongi()));
		if (myLocationMarker==null) {
			OverlayOptions ooA = new MarkerOptions().position(llmyLocation).icon(bdMyLocation).zIndex(9)
					.draggable(false);
			myLocationMarker = (Marker) mBaiduMap.addOverlay(ooA);
		}
		startAddressTv.setText(myApp.getCurAddressInfo().getName());
		myLocationMarker.setPosition(llmyLocation);
		animateMapCenter();
	}

	/**
	 * Pans to the current address without changing the zoom level, and does nothing if no address
	 * is set.
	 */
	public void animateMapCenter(){
		log("animateMapCenter");
		if (myApp.getCurAddressInfo()!=null) {
			LatLng ll = new LatLng(Double.parseDouble(myApp.getCurAddressInfo().getLati()),
					Double.parseDouble(myApp.getCurAddressInfo().getLongi()));

			MapStatusUpdate u = MapStatusUpdateFactory
					.newLatLng(ll);
			mBaiduMap.animateMapStatus(u);
		}
	}

	/**
	 * Receives three actions while the fragment is resumed: a responder withdrawing, a
	 * start-address change, and a member accepting the order.
	 */
	BroadcastReceiver commonReplyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			log("commonReplyReceiver onReceive(" + intent + ")");
			if (TextUtils.equals(intent.getAction(), "broadcast_response_cancel_order")) {
				log("RESPONSE_MEMBER_CANCEL_ORDER_BROADCAST");
				Order responseCancelOrder = (Order) intent.getSerializableExtra("responderCancelOrder");
				removeResponseMaker(responseCancelOrder);
			}else if (TextUtils.equals(intent.getAction(), "action_start_address_changed")) {
				// A new start address means a new marker position and a new supporter fetch. A
				// null address is ignored.
				log("ACTION_START_ADDRESS_CHANGED");
				AddressInfo addressInfo=myApp.getCurAddressInfo();
				if(addressInfo!=null){
					setStartPlace();
					refreshNearIdleList();
				}
			}else if (TextUtils.equals(intent.getAction(), "broadcast_member_accept_order")) {
				log("MEMBER_ACCEPT_ORDER_BROADCAST");
				acceptOrder=(Order)intent.getSerializableExtra("acceptOrder");
				acceptOrder.setAccept(true);
				// The distance is from the responder to the device's current location. Dividing by
				// 1000 gives the kilometre figure shown, which is then passed through
				// DriverApp.getDouble with 1.
				double distance = DriverApp.getShortDistance(acceptOrder.getAcceptOrderMember().getLongi(), acceptOrder.getAcceptOrderMember().getLati(),
						activity.mService.getCurrentlocation().getLongitude(), activity.mService.getCurrentlocation().getLatitude());
				distance=distance/1000;
				log("distance=="+distance);
				distance=DriverApp.getDouble(distance, 1);
				// Zero gets its own label, so it shows as "0公里" rather than "0.0公里".
				if(distance==0){
					acceptOrder.setDistanceStr("0公里");
				}else{
					acceptOrder.setDistanceStr(distance+"公里");
				}
				myApp.getCurOrder().setAccept(true);
				log("acceptOrder.getid=="+acceptOrder.getId());
				log("myApp.getCurOrder().getId().=="+myApp.getCurOrder().getId());
				// The accept is drawn only when it is for the current order. The current order is
				// then signalled, the supporter markers are replaced without the responder, and
				// the responder marker is drawn.
				if(acceptOrder!=null&&myApp.getCurOrder()!=null&&myApp.getCurOrder().getId().equals(acceptOrder.getId())){
					myApp.vibratorAndSoundNotice();
					clearCarListMarker();
					removeResponseMember(acceptOrder);
					drawResponesMember(acceptOrder);
				}
			}
		}
	};
    /**
     * Uploads a recording as a Base64 string in a form field. Every outcome ends in a handler
     * message that leads to voiceOrderSubmit.
     */
    private class TaskUploadVoice extends AsyncTask<String,Integer,JSONObject>{
		@Override
	    protected JSONObject doInBackground(String... params) {
	    	JSONObject networkErrorJson = null;
			if (!Utils.isNetworkAvailable(activity)) {
				networkErrorJson = Utils.getNetworkErrorJson();
			} else {
				publishProgress(1);
			    String urlStr="http://203.0.113.10:8880/app/";
			    urlStr+="uploadVoice.faces";
			    log(urlStr);
			    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			    // params[0] is the local file path passed in from amrFileName.
			    String voiceStr=Utils.File2StrByBase64(activity, params[0]);
			    log("voiceStr:"+voiceStr);
			    pairs.add(new BasicNameValuePair("memberId", myApp.getCurMember().getId()+""));
			    pairs.add(new BasicNameValuePair("strbase64", voiceStr));
			    
			    networkErrorJson = Utils.doHttpPost(activity, urlStr, pairs);
			}
			return networkErrorJson;
	    }

        protected void onProgressUpdate(Integer... values) {
            mProgressDialog = ProgressDialog.show(activity, null, "正在上传，请稍候…", false, true,
				new DialogInterface.OnCancelListener() {                          
					@Override
					public void onCancel(DialogInterface dialog) {
						if (taskUploadVoice!=null) {
							taskUploadVoice.cancel(true);
							taskUploadVoice=null;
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
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Server, network and unknown failures all send WHAT_UPLOAD_VOICE_FAIL, so the order
			// is still submitted, without a voice name.
			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
				mHandler.sendEmptyMessage(WHAT_UPLOAD_VOICE_FAIL);
			}else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
				mHandler.sendEmptyMessage(WHAT_UPLOAD_VOICE_FAIL);
			} else {
				if (TextUtils.equals(resultCode, "OK")) {
					try {
						// If an OK reply has no amrName, the exception is printed and
						// resultAmrName keeps its previous value.
						resultAmrName=result.getString("amrName");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mHandler.sendEmptyMessage(UPDATE_FILE_SUCCESS);
				}else{
					mHandler.sendEmptyMessage(WHAT_UPLOAD_VOICE_FAIL);
					Utils.toast(activity, "上传失败！", Toast.LENGTH_LONG);
				}	
			}
        }
    }

    /**
     * Cancels the current order on the server. Success leads to cancelSucess through the handler,
     * and every failure leads to a failure toast.
     */
    private class TaskCancelOrder extends AsyncTask<String, Integer, JSONObject> {
    	@Override
	    protected JSONObject doInBackground(String... params) {
			JSONObject networkErrorJson = null;
			if (!Utils.isNetworkAvailable(activity)) {
				networkErrorJson = Utils.getNetworkErrorJson();
			} else {
				publishProgress(1);
			    String urlStr="http://203.0.113.10:8880/app/";
			    urlStr+="cancelOrder.faces";
			    log(urlStr);
			    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			    pairs.add(new BasicNameValuePair("memberId", myApp.getCurMember().getId()+""));
			    // Uses the current order's id, so this task is meant for use only while an order
			    // is open.
			    pairs.add(new BasicNameValuePair("orderId", myApp.getCurOrder().getId()+""));
			    networkErrorJson = Utils.doHttpPost(activity, urlStr, pairs);
			}
			return networkErrorJson;
	    }

		protected void onProgressUpdate(Integer... values) {
		    mProgressDialog = ProgressDialog.show(activity, null, "正在取消，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskCancelOrder!=null) {
								taskCancelOrder.cancel(true);
								taskCancelOrder=null;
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
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
				mHandler.sendEmptyMessage(WHAT_CANCELORDER_FAIL);
			}else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
				mHandler.sendEmptyMessage(WHAT_CANCELORDER_FAIL);
			} else {
				if (TextUtils.equals(resultCode, "OK")) {
					mHandler.sendEmptyMessage(WHAT_CANCELORDER_SUCCESS);
				}else{
					mHandler.sendEmptyMessage(WHAT_CANCELORDER_FAIL);
				}	
			}
		}
    }

	/**
	 * Runs on a plain Thread. It downloads a responder's photo into the app folder's memberProfile
	 * directory, swaps it into drawableResponseMemberProfile and asks the handler to add the
	 * marker.
	 */
	public class TaskMemberProfile implements Runnable{
		String strUserId = "";
		private org.jivesoftware.smack.packet.Message message;
		String phoneNum;
		DriverApp myApp;
		private Time currentTime;
		private boolean isSDCardExit;
		File dirFile1;
		File dirFile2;
		Context mContext;
		String path;

		/**
		 * path is the photo's name on the server, and it is also used as the local file name.
		 */
		public TaskMemberProfile(Context context, String path){
			this.mContext = context;
			this.path=path;
			myApp = (DriverApp)mContext.getApplicationContext();
			Log.d("", "Thread TaskMemberProfile started...");
		}
		/**
		 * If the thread is interrupted or storage is not mounted, no message is posted, so no
		 * responder marker is added through this path.
		 */
		@Override
		public void run() {
			boolean interrupted =Thread.currentThread().isInterrupted();
			try {
				if(!interrupted){
					isSDCardExit = Environment
							.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED);
					if (isSDCardExit) {
						String path1 = File.separator + "mnt" + File.separator + "sdcard" + File.separator
								+ myApp.getResources().getString(R.string.app_name) + File.separator;
						String path2 =path1+ "memberProfile"
								+ File.separator;
						System.out.println("path1:" + path1);
						System.out.println("path2:" + path2);
						dirFile1 = new File(path1);
						dirFile2 = new File(path2);
						// mkdir makes only one level at a time, so the parent folder is created
						// before memberProfile.
						if (!dirFile1.exists()) {
							dirFile1.mkdir();
							dirFile2.mkdir();
						}else{
							if (!dirFile2.exists()) {
								dirFile2.mkdir();
							}
						}
						String filename=path;
						File file = new File(dirFile2,filename);
						// Rejects names that resolve outside memberProfile. For example,
						// "../x.jpg" resolves to the parent folder and throws, which posts the
						// failure message.
						if (!file.getCanonicalPath().startsWith(dirFile2.getCanonicalPath() + File.separator)) {
							throw new IOException("Invalid profile file name: " + filename);
						}
						// The download address is the profilePhoto path plus the photo name,
						// passed through Utils.serverUrl.
						URL myURL = new URL(Utils.serverUrl(activity, "http://203.0.113.10:8880/profilePhoto/"+path));
						URLConnection conn = myURL.openConnection();
						conn.connect();
						InputStream is = conn.getInputStream();
						
						FileOutputStream fos = new FileOutputStream(file);

						int numread;
						byte[] buf = new byte[1024];

						// Copies the response into the local file in chunks of up to 1024 bytes
						// until read returns -1.
						while (true) {
							numread = is.read(buf);
							if (numread == -1) {
								break;
							} else {
								fos.write(buf, 0, numread);
							}
						}
						// The decoded bitmap replaces the shared icon field before the handler
						// message, so addOneResponseMemberProfileMarker finds the new image when
						// the message is handled.
						Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
						drawableResponseMemberProfile=new BitmapDrawable(bitmap);
						mHandler.sendEmptyMessage(WHAT_LOAD_MEMBER_PROFILE_SUCCESS);
					}
				}
			}catch (Exception e){
				e.printStackTrace();
				mHandler.sendEmptyMessage(WHAT_LOAD_MEMBER_PROFILE_FAIL);
			}
		}
	}
}
