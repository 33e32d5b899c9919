/*
 * Lets a member raise an emergency service request in one of three ways: a one-tap quick call, a
 * typed message, or a short recorded voice clip. Pressing the voice image posts
 * START_RECORDING_CALL to mHandler, which records AMR audio to a temporary file with a 10-second
 * CountDownTimer. Releasing it posts STOP_RECORD, which either discards a clip shorter than 1000
 * ms or renames the file and shows the send and play controls. Sending runs TaskUploadVoice;
 * whatever its outcome, mHandler then calls voiceOrderSubmit, which runs TaskNewOrder with the
 * server's amrName or null. TaskNewOrder posts the member and current address held by DriverApp,
 * stores the returned orderId in the app's current Order, and SUBMIT_OK replaces this fragment
 * with ServiceWaitResponse. Fields such as resultAmrName, recordTimeLong, isStopRecord and
 * mProgressDialog carry state between these steps, and mHandler runs every step on the main
 * thread.
 */
package com.solnemex.android.beauty.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.CommMethod;
import com.solnemex.android.beauty.beauty_utils.OrderRequestType;
import com.solnemex.android.beauty.beauty_utils.ServiceTypeEnum;
import com.solnemex.android.beauty.beauty_utils.SoundMeter;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.AddressInfo;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own root-view touch listener, and onTouch always returns true, so touches that reach
 * the root view are consumed there instead of passing to views behind the fragment.
 */
public class StartEmergenceService extends Fragment implements OnTouchListener {
	private ServiceItem serviceItem;
	private ActivityMain activity;
	private ImageView voiceImage;
	private Button  btnJinji;
	private  EditText inputTxt;
	private  TextView shitingTv;
	
	private TextView noticeTv;
	
	private ImageView playSoundImage; 
	private LinearLayout closeVoiceLayout;
	
	//录音
	 private SoundMeter mSensor;
	 private ImageView volume;
	 /**
	  * Delay in milliseconds between amplitude samples taken by mPollTask while recording.
	  */
	 private static final int POLL_INTERVAL = 300;
	 private View rcChat_popup;
	 private LinearLayout voice_rcd_hint_rcding;
	
	private MediaRecorder iMediaRecorder;
	private File iRecAudioFile;
	private File iRecAudioDir;
	public static final int PUSH_ORDER_SUCCESS = 1070;
	public static final int PUSH_ORDER_ERROR = 1071;
	
	

	/**
	 * Central message switch on the main thread. Background tasks, input listeners and the
	 * countdown Timer send message codes here (the private final ints declared below), so every
	 * view update and recorder change happens on the UI thread in arrival order.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(final android.os.Message msg) {
			switch (msg.what) {
			case SUBMIT_OK:
				goWaitJjhj();
				break;
			case WHAT_DOWN_TIME:
				updateDownTextView();
				break;
			case START_RECORDING_CALL:
				startRecording();
				break;
			case STOP_RECORD:
				// recordTimeLong only advances on the recording timer's once-per-second ticks, so
				// releasing before the second tick leaves it below 1000 and takes the short-clip
				// branch.
				log("recordTimeLong=="+recordTimeLong);
				//停止录音
				rcChat_popup.setVisibility(View.GONE);
				voiceLayout.setVisibility(View.VISIBLE);
				stop();
				// Short-clip path: the timer is cancelled so its onFinish cannot call
				// stopRecording later. MediaRecorder.stop throws a RuntimeException when almost
				// nothing has been recorded, hence the catch before release. The temporary file is
				// left on disk, and amrFileName keeps its previous value.
				if(recordTimeLong < 1000) {
					
					playSoundImage.setImageResource(R.drawable.little);
					playSoundImage.setVisibility(View.VISIBLE);
					shitingTv.setText("时间太短！");
					
					shitingTv.setVisibility(View.GONE);
					Utils.toast(activity, "录音时间过短！", Toast.LENGTH_LONG);
					isStopRecord = true;
					if (countDownTimer != null) {
						countDownTimer.cancel();
					}
					if (iMediaRecorder != null) {
						try {
							iMediaRecorder.stop();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
						iMediaRecorder.release();
						iMediaRecorder = null;
					}
				}else {
					stopRecording();
				}
				break;
			// resultAmrName has just been set by TaskUploadVoice.onPostExecute.
			case UPDATE_FILE_SUCCESS:
				voiceOrderSubmit();
				
				break;
			// After an upload failure the order is still submitted, but with a null amrName value.
			case WHAT_UPLOAD_VOICE_FAIL:
				resultAmrName = null;
				voiceOrderSubmit();;
				
				break;
			case WHAT_CANCELORDER_FAIL:
				Utils.toast(activity, "取消呼叫失败，稍后再试！", Toast.LENGTH_LONG);
				break;
			case WHAT_CANCELORDER_SUCCESS:
				cancelSucess();
				break;
			default:
				break;
			}
		};
	};
	
	
	/**
	 * Elapsed milliseconds of the current recording, computed in onTick as 10000 minus
	 * millisUntilFinished; for example, a tick with 7000 ms left gives 3000.
	 */
	private long recordTimeLong;
	private boolean isSDCardExit;
	private String iTempFileNameString;
	private File dirFile1;
	private final int WHAT_LOAD_MEMBER = 301;
	private final int SUBMIT_OK = 101;
	public  List<Member> curMemberList = new LinkedList<Member>();
	private ProgressDialog mProgressDialog;
	private DriverApp myApp;
	private TaskNewOrder taskNewOrder;
	private final int SEARCH_NEAR_SUPORTOR = 302; // 搜索附近符合条件的服务人员
	private final int WHAT_DOWN_TIME = 303;
	private Timer mTimer;
	private TimerTask taskDownCountTime;
	TextView tvDownCount;
	TextView tvCall;
	
	private TaskCancelOrder taskCancelOrder;
	private AlertDialog dialog;

	private MediaPlayer mp;
	private String amrFileName;

	/**
	 * Marks that the recorder has been stopped. It is set to false when recording starts and to
	 * true once either stop path has run, so the timer's onFinish does not stop the recorder a
	 * second time.
	 */
	private boolean isStopRecord;

	private CountDownTimer countDownTimer;
	private TaskUploadVoice taskUploadVoice;
	private TextView startAddressTv;
	
	
	public ServiceItem getServiceItem() {
		return serviceItem;
	}

	public void setServiceItem(ServiceItem serviceItem) {
		this.serviceItem = serviceItem;
	}

	
	private LinearLayout callQuickLayout;
	private LinearLayout  sound_file;
	private LinearLayout sendLayout;
	private LinearLayout bottomMenuLayout;
	private LinearLayout voiceLayout;
	private GifView loadingGif;
	
	private final int START_RECORDING_CALL = 304;
	private final int STOP_RECORD = 305;
	private final int UPDATE_FILE_SUCCESS = 306;
	private final int WHAT_UPLOAD_VOICE_FAIL = 307;
	private final int WHAT_CANCELORDER_FAIL = 308;
	private final int WHAT_CANCELORDER_SUCCESS = 309;
	private String  audioFileID;
	boolean isRunning = false;
	/**
	 * Starting value of the response countdown, in seconds. timeFirst holds the seconds left and
	 * is reset to this value whenever the countdown ends or the order is cancelled.
	 */
	private int defaultLimit = 20;
	private int timeFirst = defaultLimit;
	/**
	 * Runs from WHAT_CANCELORDER_SUCCESS. It clears the app's current order and stops the
	 * countdown. The Timer is cancelled and set to null because a cancelled java.util.Timer
	 * refuses new tasks, which forces showDownCount to create a fresh one.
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
	 * Called after the voice upload finishes, whether it succeeded or failed. Passing a null
	 * noticeObjectType makes TaskNewOrder navigate to the waiting screen on success.
	 */
	public void voiceOrderSubmit() {
		log("voiceOrderSubmit");
		taskNewOrder = new TaskNewOrder(OrderRequestType.VOICE.getEName(),null);
		taskNewOrder.execute();		
	}
	

	/**
	 * Handles one WHAT_DOWN_TIME message per second. Starting from 20, the twentieth tick reaches
	 * 0, shows the no-answer toast, cancels the Timer and restores the quick-call label and limit.
	 */
	public void updateDownTextView() {
		timeFirst--;
		log("timeFirst=="+timeFirst);
		tvDownCount.setText(timeFirst+"");
		if(timeFirst == 0) {
			// 附近没有应答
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
	 * Hides the voice and send panels and shows the bottom menu again.
	 */
	private void successCreateOrder() {
		voiceLayout.setVisibility(View.GONE);
		sendLayout.setVisibility(View.GONE);
		bottomMenuLayout.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Removes this fragment through the activity first, then adds a ServiceWaitResponse tagged
	 * with the jjhj service type.
	 */
	private void goWaitJjhj() {
		log("goWaitJjhj");
		finish();
		ServiceWaitResponse serviceWaitResponse = new ServiceWaitResponse();
		serviceWaitResponse.setServiceType(ServiceTypeEnum.jjhj.getEName());
		activity.addFragment(serviceWaitResponse);
	}
	
	/**
	 * Reuses mTimer if one exists, otherwise creates it. The task first fires after 1000 ms and
	 * then every 1000 ms. It runs on the Timer's own thread, so it only posts WHAT_DOWN_TIME to
	 * mHandler and never touches views itself. Calling this again while a countdown is running
	 * schedules a second task on the same Timer.
	 */
	private void showDownCount() {
		isRunning = true;
		tvDownCount.setVisibility(View.VISIBLE);
		tvDownCount.setText("120");
		if (mTimer == null) {
			mTimer = new Timer();
		}
		// 每秒发一次倒计时消息
		taskDownCountTime = new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(WHAT_DOWN_TIME);
			}
		};
		if (taskDownCountTime != null) {
			mTimer.schedule(taskDownCountTime, 1000, 1000);
		}
	}
	
	/**
	 * Posts a new order. type is the OrderRequestType name (QUICK, TXT or VOICE). A null
	 * noticeObjectType leaves that parameter out and sends SUBMIT_OK on success; a non-null value
	 * is sent to the server, and the user then stays on this screen.
	 */
	private class TaskNewOrder extends AsyncTask<String, Integer, JSONObject> {
		String type = "0";
		String noticeObjectType = "";
		TaskNewOrder(String type,String noticeObjectType) {
			this.type = type;
			this.noticeObjectType = noticeObjectType;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObject = null;
			// With no network, the JSON from Utils.getNetworkErrorJson takes the place of the
			// server reply, so onPostExecute reads its Result field the same way it reads a real
			// response.
			if (!Utils.isNetworkAvailable(activity)) {
				jsonObject = Utils.getNetworkErrorJson();
			} else {

				// Routes to onProgressUpdate, which runs on the UI thread, because the progress
				// dialog cannot be shown from this background thread.
				publishProgress(1);
				myApp.getCurMember();
				String url = "http://203.0.113.10:8880/app/newOrder.faces";
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				// Requires the app to hold a current AddressInfo; onCreate only fills one in when
				// the location service has a fix and no address is already set.
				log("startAddr===" + myApp.getCurAddressInfo().getName());
				log("latitude===" + myApp.getCurAddressInfo().getLati());
				log("longitude===" + myApp.getCurAddressInfo().getLongi());
				nvps.add(new BasicNameValuePair("memberId", myApp.getCurMember()
						.getId() + ""));
                if (noticeObjectType!=null) {
                	nvps.add(new BasicNameValuePair("noticeObjectType", noticeObjectType));
				}
				
				nvps.add(new BasicNameValuePair("serviceType", ServiceTypeEnum.jjhj.getEName() + ""));
				nvps.add(new BasicNameValuePair("startAddr", myApp.getCurAddressInfo().getName()));
				nvps.add(new BasicNameValuePair("latitude", myApp.getCurAddressInfo().getLati()));
				nvps.add(new BasicNameValuePair("longitude", myApp.getCurAddressInfo().getLongi()));
				nvps.add(new BasicNameValuePair("requestType", type));
			    
				// Only TXT adds msg, read from inputTxt, and only VOICE adds amrName; QUICK sends
				// neither.
				if (type.equals(OrderRequestType.TXT.getEName())) {
					nvps.add(new BasicNameValuePair("msg", inputTxt.getText().toString()));
				} else if (type.equals(OrderRequestType.VOICE.getEName())) {
					log("amrName:"+resultAmrName);
					nvps.add(new BasicNameValuePair("amrName", resultAmrName));
				}
				jsonObject = Utils.doHttpPost(activity, url, nvps);
			}
			return jsonObject;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog can be cancelled, and cancelling cancels the task with interruption.
			// AsyncTask then skips onPostExecute, so the dismissal that the cancel performs is the
			// only one.
			mProgressDialog = ProgressDialog.show(activity, null, "正在处理，请稍候…",
					false, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskNewOrder != null) {
								taskNewOrder.cancel(true);
							}
						}
					});
		}

		/**
		 * Sorts the reply by its Result string: empty or server_error gives the server-error
		 * toast, network_error gives the network toast, OK reads orderId, and any other text is
		 * shown to the user as is.
		 */
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			String resultStr = null;
			try {
				resultStr = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultStr)
					|| TextUtils.equals(resultStr, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultStr, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultStr, "OK")) {
				try {
					int oid = result.getInt("orderId");
					// Assumes the app already holds a current Order; only its id is updated here.
					Order myOrder = myApp.getCurOrder();
					myOrder.setId(oid);
					if (noticeObjectType == null) {
						mHandler.sendEmptyMessage(SUBMIT_OK);
					}
					Utils.toast(activity, "等待响应", Toast.LENGTH_LONG);
					inputTxt.setText("");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Utils.toast(activity, resultStr, Toast.LENGTH_LONG);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate(" + savedInstanceState + ")");
		

		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();
		if (activity.mService.getCurrentlocation()!=null) {
			double longitude = activity.mService.getCurrentlocation().getLongitude();
			double latitude = activity.mService.getCurrentlocation().getLatitude();
			String address = activity.mService.getCurrentlocation().getAddrStr();
			if (myApp.getCurAddressInfo() == null) {
				AddressInfo addressInfo = new AddressInfo();
				addressInfo.setName(address);
				addressInfo.setLati(latitude +"");
				addressInfo.setLongi(longitude +"");
				myApp.setCurAddressInfo(addressInfo);;
			}
		}
	}
	
	
   
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		view.setOnTouchListener(this);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		log("onCreateView()");

		// Looks up the child views and wires their listeners; the SoundMeter is created at the
		// end, before any recording can start.
		View layout = inflater.inflate(R.layout.start_exigence_service, container, false);
		tvCall = (TextView) layout.findViewById(R.id.call_tv);
		sendLayout = (LinearLayout) layout.findViewById(R.id.send_layout);
		
		layout.findViewById(R.id.btn_jinji).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any running order task is cancelled before a new one starts. A new AsyncTask is
				// made each time because an instance can run only once.
				log("btn_jinji click####");
				if (taskNewOrder!=null) {
					taskNewOrder.cancel(true);
					taskNewOrder = null;
				}
				taskNewOrder = new TaskNewOrder(OrderRequestType.QUICK.getEName(),null);
				taskNewOrder.execute();
			}
			
		});
		
		
		
		layout.findViewById(R.id.send_layout_content).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uploads the file named by amrFileName. Its result always leads back through
				// mHandler to voiceOrderSubmit.
				log("sendLayout click####");
				if (taskUploadVoice!=null) {
					taskUploadVoice.cancel(true);
					taskUploadVoice = null;
				}
				taskUploadVoice = new TaskUploadVoice();
				taskUploadVoice.execute(amrFileName);
			}

		});
		
		
		bottomMenuLayout = (LinearLayout) layout.findViewById(R.id.bottommenu_layout);
		
		
		voiceLayout = (LinearLayout) layout.findViewById(R.id.voiceLayout);
		// Hidden until the first STOP_RECORD message makes it visible.
		voiceLayout.setVisibility(View.GONE);
		inputTxt = (EditText) layout.findViewById(R.id.txt);
		inputTxt.setImeOptions(EditorInfo.IME_ACTION_SEND);
		inputTxt.setInputType(EditorInfo.TYPE_CLASS_TEXT); 
		inputTxt.setSingleLine(true);
		inputTxt.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.d("###", actionId + "," + event);
				// Accepts either the IME send action or a hardware Enter key; event is null for
				// pure IME actions, hence the null check. Returning true consumes the action.
				if ((actionId == EditorInfo.IME_ACTION_SEND) || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					if (TextUtils.isEmpty(inputTxt.getText())) {
						Utils.toast(activity, "请输入文子内容", Toast.LENGTH_LONG);
					} else {
						InputMethodManager imm = ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
						// Toggles the soft keyboard before the text order is submitted.
						if (imm.isActive()) {
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
						taskNewOrder = new TaskNewOrder(OrderRequestType.TXT.getEName(),null);
						taskNewOrder.execute();
					}
					return true;
				}
				return false;
			}
		});
		
		voiceImage = (ImageView) layout.findViewById(R.id.voiceImage);
		voiceImage.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Without a network, nothing is recorded. Returning true for ACTION_DOWN is what
				// lets this listener receive the matching ACTION_UP.
				if (!myApp.isNetworkAvailable()) {
					Utils.toastNetworkError(activity);
				}else {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Start and stop go through mHandler instead of being called directly, so
						// they run in order on the main thread.
						mHandler.sendEmptyMessage(START_RECORDING_CALL);
					}else if (event.getAction() == MotionEvent.ACTION_UP) {
						// 停止录音
						mHandler.sendEmptyMessage(STOP_RECORD);
					}
				}
				return true;
			}
		});
		
		
		playSoundImage = (ImageView) layout.findViewById(R.id.playSoundImage);
		closeVoiceLayout = (LinearLayout) layout.findViewById(R.id.closeVoiceLayout);
		noticeTv = (TextView) layout.findViewById(R.id.noticeTv);
		shitingTv = (TextView) layout.findViewById(R.id.shitingTv);
		playSoundImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					playAmr(amrFileName);
			}
		});
		
		closeVoiceLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					closeVoice();
			}
		});
		
		rcChat_popup = layout.findViewById(R.id.rcChat_popup);
		volume = (ImageView) layout.findViewById(R.id.volume);
		voice_rcd_hint_rcding = (LinearLayout) layout.findViewById(R.id.voice_rcd_hint_rcding);
	
		mSensor = new SoundMeter();
		
		return layout;
	}
	
	
	/**
	 * Binds the meter to the recorder and starts a poll loop. mPollTask reposts itself every
	 * POLL_INTERVAL ms until stop removes it.
	 */
	public void start(MediaRecorder iMediaRecorder) {
		mSensor.start(iMediaRecorder);
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);
	}

	/**
	 * Removes any pending poll and sleep callbacks before stopping the meter, then resets the
	 * level image to its lowest step.
	 */
	private void stop() {
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);
		mSensor.stop();
		volume.setImageResource(R.drawable.amp1);
	}

	private Runnable mSleepTask = new Runnable() {
		public void run() {
			stop();
		}
	};

	private Runnable mPollTask = new Runnable() {
		public void run() {
			double amp = mSensor.getAmplitude();
			updateDisplay(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	/**
	 * Truncates the amplitude to an int and maps each pair of values to one of seven images. For
	 * example, 5.8 becomes 5 and shows amp3, while 12 or more, or any negative value, falls to
	 * amp7.
	 */
	private void updateDisplay(double signalEMA) {
		switch ((int) signalEMA) {
		case 0:
		case 1:
			volume.setImageResource(R.drawable.amp1);
			break;
		case 2:
		case 3:
			volume.setImageResource(R.drawable.amp2);

			break;
		case 4:
		case 5:
			volume.setImageResource(R.drawable.amp3);
			break;
		case 6:
		case 7:
			volume.setImageResource(R.drawable.amp4);
			break;
		case 8:
		case 9:
			volume.setImageResource(R.drawable.amp5);
			break;
		case 10:
		case 11:
			volume.setImageResource(R.drawable.amp6);
			break;
		default:
			volume.setImageResource(R.drawable.amp7);
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Removal is delegated to ActivityMain, which owns the fragment transactions.
	 */
	public void finish() {
		log("finish()");
		activity.removeFragment(this);

	}
	
	
	/**
	 * Reacts only to start-address changes, copying the app's current address name into
	 * startAddressTv when that view is set. The cancel-order action is only logged.
	 */
	BroadcastReceiver commonReplyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			log("commonReplyReceiver onReceive(" + intent + ")");
			if (TextUtils.equals(intent.getAction(), "socket_broadcast_passenger_cancel_order_notice")) {
				log("RECEIVE_ORDER_PASSENGER_FINISH_ORDER_BROADCAST");
			}else if(TextUtils.equals(intent.getAction(), "action_start_address_changed")){
				log("ACTION_START_ADDRESS_CHANGED");
				AddressInfo addressInfo = myApp.getCurAddressInfo();
				 if (addressInfo != null && startAddressTv != null) {
					 startAddressTv.setText(addressInfo.getName());
				}
			}
		}
	};
	
       
	/**
	 * Registration here must stay paired with unregistration in onPause; unregistering a receiver
	 * that is not registered throws IllegalArgumentException.
	 */
	public void onResume() {
		super.onResume();
		log("startService onResume");
		IntentFilter filter = new IntentFilter();
		filter.addAction("socket_broadcast_order_msg_change");
		filter.addAction("action_start_address_changed");
		activity.registerReceiver(commonReplyReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		log("onPause");
		activity.unregisterReceiver(commonReplyReceiver);
	}
	
	/**
	 * Writes at error level under the tag "Map".
	 */
	private void log(String text) {
		Log.e("Map", text);
	}
	
	/**
	 * Uses the dark device-default theme on API 14 and above, where that constant exists.
	 * Confirming dismisses the dialog and removes this fragment.
	 */
	@SuppressLint("NewApi")
	private void showDialogConfirmPay(int type) {
		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}

		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("取消订单将降低您的信誉度，是否取消？");
		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				activity.removeFragment(StartEmergenceService.this);
			}
		});
		dialog.setView(layout);
		dialog.show();
		// The width is set after show(), once the dialog window exists, to 80% of the screen
		// width; for example, 1080 px gives 864 px.
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), LayoutParams.WRAP_CONTENT);
	}
	
	@SuppressLint("NewApi")
	private void showDialogConfirmGetOn() {
		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}

		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("确认乘客上车后完成订单，是否确认？");
		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * 开始录音
	 */
	private void startRecording() {
		// Clicks on the voice image are disabled until stopRecording re-enables them.
		voiceImage.setClickable(false);
		
		try {
			// 判断是否有外部存储设备sdcard
			isSDCardExit = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
			if (isSDCardExit) {
				iRecAudioDir = Environment.getExternalStorageDirectory();
				// The directory is a fixed /mnt/sdcard/<app name>/ path. If storage is not
				// mounted, dirFile1 keeps its earlier value, and a null directory makes
				// createTempFile use the system temp directory.
				String path1 = File.separator + "mnt" + File.separator + "sdcard"
						+ File.separator + activity.getResources().getString(R.string.app_name) + File.separator;
				dirFile1 = new File(path1);
				if (!dirFile1.exists())
					dirFile1.mkdir();
			}
			// A millisecond timestamp serves as the temp-file prefix; createTempFile adds its own
			// random digits between the prefix and ".amr".
			iTempFileNameString = CommMethod.formatDate(new Date(),
					"yyyyMMddHHmmssSSSS");
			System.out.println("iTempFileNameString:" + iTempFileNameString);
			iRecAudioFile = File.createTempFile(iTempFileNameString, ".amr",
					dirFile1);
			try {
				iMediaRecorder = null;
				// MediaRecorder requires this exact order: source, output format, encoder, output
				// file, prepare, start. Calls out of order throw IllegalStateException.
				iMediaRecorder = new MediaRecorder();
				iMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				iMediaRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				iMediaRecorder
						.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				iMediaRecorder
						.setOutputFile(iRecAudioFile.getAbsolutePath());
				System.out.println("-------path:"
						+ iRecAudioFile.getAbsolutePath());
				
				iMediaRecorder.prepare();
				iMediaRecorder.start();
				rcChat_popup.setVisibility(View.VISIBLE);
				mHandler.postDelayed(new Runnable() {
		            public void run() {
		            
		            }
		                
		        }, 300);
				start(iMediaRecorder);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Utils.toast(activity, "无法录音，请重试。", Toast.LENGTH_LONG);
			}
			
			isStopRecord = false;
			recordTimeLong = 0;
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			countDownTimer = null;
			// Caps a recording at 10 seconds, ticking every second. onFinish stops the recording
			// automatically unless a stop path has already set isStopRecord.
			countDownTimer = new CountDownTimer(10 * 1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					recordTimeLong = 10*1000 - millisUntilFinished;
					System.out.println("recordTimeLong:" + recordTimeLong);
				}

				@Override
				public void onFinish() {
					// stop recording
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
	 * 
	 */
	protected void stopRecording() {
		// Shows the send panel and playback controls. Then it stops and releases the recorder and
		// renames the temp file to a plain timestamp name. amrFileName is assigned before
		// renameTo, so it names the new path whether or not the rename succeeds.
		voiceImage.setClickable(true);
		sendLayout.setVisibility(View.VISIBLE);
		bottomMenuLayout.setVisibility(View.GONE);
		playSoundImage.setImageResource(R.drawable.play);
		playSoundImage.setVisibility(View.VISIBLE);
		shitingTv.setVisibility(View.VISIBLE);
		noticeTv.setVisibility(View.GONE);
		if (iRecAudioFile != null) {
			// 结束录音
			if (iMediaRecorder != null) {
				iMediaRecorder.stop();
				iMediaRecorder.release();
				iMediaRecorder = null;
				isStopRecord = true;
				if (iRecAudioFile.exists()) {
					String fileName = CommMethod.formatDate(new Date(), "yyyyMMddHHmmssSSSS");
					String fileParent = iRecAudioFile.getParent();

					amrFileName = fileParent + File.separator + fileName + ".amr";
					System.out.println(amrFileName);
					File newFile = new File(amrFileName);
					boolean isSuccess = iRecAudioFile.renameTo(newFile);
					if (isSuccess) {
						System.out.println("修改成功!");
					} else {
						System.out.println("修改失败");
					}
				}
				
			}
		}
	}
	
	
	/**
	 * Restores the menu and deletes the file at amrFileName; amrFileName itself is not cleared.
	 */
	private void closeVoice() {
		sendLayout.setVisibility(View.GONE);
		bottomMenuLayout.setVisibility(View.VISIBLE);
		voiceLayout.setVisibility(View.GONE);
		playSoundImage.setVisibility(View.GONE);
		if (amrFileName!=null) {
			try {
				File voiceFile = new File(amrFileName);
				if(voiceFile.exists()){
					voiceFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates a new MediaPlayer on every call and prepares it synchronously. If preparation fails,
	 * the player is released and the play icon restored. On completion, the listener releases the
	 * player it receives, while the mp field still refers to it.
	 */
	private void playAmr(String amrFileName2) {
		 mp = new MediaPlayer();
		 boolean prepared = false;
		 try {
			 playSoundImage.setImageResource(R.drawable.pause_sound);
			 mp.setDataSource(amrFileName2);
			 mp.prepare();
			 prepared = true;
		 } catch (IllegalArgumentException e) {
			 e.printStackTrace();
		 } catch (IllegalStateException e) {
			 e.printStackTrace();
		 } catch (IOException e) {
			 e.printStackTrace();
			 Utils.toast(activity, "语音文件不存在！", Toast.LENGTH_LONG);
		 }
		 if (!prepared) {
			 mp.release();
			 mp = null;
			 playSoundImage.setImageResource(R.drawable.play);
			 return;
		 }
		 mp.start();
		 mp.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				arg0.release();
				playSoundImage.setImageResource(R.drawable.play);
				Utils.toast(activity, "播放结束", Toast.LENGTH_LONG);
			}
		 });
	}
	
	/**
	 * Runs its body on the UI thread. While isRunning is set it decrements the same timeFirst
	 * counter as updateDownTextView, and at 0 it clears isRunning and hides the countdown.
	 */
	TimerTask task = new TimerTask() { 
		  @Override 
		  public void run() { 
		    activity.runOnUiThread(new Runnable() {  
		      public void run() {  
		        if(isRunning) {
		        	timeFirst--;
		        	  log("timeFirst=="+timeFirst);
		              tvDownCount.setText( timeFirst+"");
		              if(timeFirst==0){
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
	 * Name of the uploaded clip as returned by the server, which TaskNewOrder sends for VOICE
	 * orders. It is null after a failed upload.
	 */
	private String resultAmrName = null;
	/**
	 * params[0] is the local file path, whose whole contents are read into memory as a Base64
	 * string parameter. Every outcome sends either UPDATE_FILE_SUCCESS or WHAT_UPLOAD_VOICE_FAIL,
	 * so a voice order is submitted either way.
	 */
	private class TaskUploadVoice extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObject = null;
			if (!Utils.isNetworkAvailable(activity)) {
				jsonObject = Utils.getNetworkErrorJson();
			} else {
				publishProgress(1);
				String url = "http://203.0.113.10:8880/app/";
				url += "uploadVoice.faces";
				log(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				String voiceStr = Utils.File2StrByBase64(activity, params[0]);
				log("voiceStr:"+voiceStr);
				nvps.add(new BasicNameValuePair("memberId", myApp.getCurMember().getId() + ""));
				nvps.add(new BasicNameValuePair("strbase64", voiceStr));
				jsonObject = Utils.doHttpPost(activity, url, nvps);
			}
			return jsonObject;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在上传，请稍候…",
					false, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskUploadVoice != null) {
								taskUploadVoice.cancel(true);
								taskUploadVoice = null;
							}
						}
					});
		}

		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			String resultStr = null;
			try {
				resultStr = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultStr) || TextUtils.equals(resultStr, "server_error")) {
				Utils.toastServerError(activity);
				mHandler.sendEmptyMessage(WHAT_UPLOAD_VOICE_FAIL);
			} else if (TextUtils.equals(resultStr, "network_error")) {
				Utils.toastNetworkError(activity);
				mHandler.sendEmptyMessage(WHAT_UPLOAD_VOICE_FAIL);
			} else if (TextUtils.equals(resultStr, "OK")) {
				try {
					// If amrName is missing from the reply, resultAmrName keeps its earlier value
					// and the success message is still sent.
					resultAmrName = result.getString("amrName");	
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(UPDATE_FILE_SUCCESS);
			} else {
				mHandler.sendEmptyMessage(WHAT_UPLOAD_VOICE_FAIL);
				Utils.toast(activity, "上传失败！", Toast.LENGTH_LONG);
			}
		}
	}
	
	/**
	 * Asks the server to cancel the app's current order, which must be set. Only an OK reply
	 * reaches cancelSucess through mHandler; every other outcome sends WHAT_CANCELORDER_FAIL.
	 */
	private class TaskCancelOrder extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObject = null;
			if (!Utils.isNetworkAvailable(activity)) {
				jsonObject = Utils.getNetworkErrorJson();
			} else {
				publishProgress(1);
				String url = "http://203.0.113.10:8880/app/";
				url += "cancelOrder.faces";
				log(url);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("memberId", myApp.getCurMember().getId() + ""));
				nvps.add(new BasicNameValuePair("orderId", myApp.getCurOrder().getId() + ""));
				jsonObject = Utils.doHttpPost(activity, url, nvps);
			}
			return jsonObject;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在取消，请稍候…",
					false, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskCancelOrder != null) {
								taskCancelOrder.cancel(true);
								taskCancelOrder = null;
							}
						}
					});
		}

		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			String resultStr = null;
			try {
				resultStr = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Server and network errors show their own toast here and then a second failure toast
			// from the handler.
			if (TextUtils.isEmpty(resultStr) || TextUtils.equals(resultStr, "server_error")) {
				Utils.toastServerError(activity);
				mHandler.sendEmptyMessage(WHAT_CANCELORDER_FAIL);
			} else if (TextUtils.equals(resultStr, "network_error")) {
				Utils.toastNetworkError(activity);
				mHandler.sendEmptyMessage(WHAT_CANCELORDER_FAIL);
			} else if (TextUtils.equals(resultStr, "OK")) {
				mHandler.sendEmptyMessage(WHAT_CANCELORDER_SUCCESS);
			} else {
				mHandler.sendEmptyMessage(WHAT_CANCELORDER_FAIL);
			}
		}
	}
	
}
