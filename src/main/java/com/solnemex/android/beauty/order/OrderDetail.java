/*
 * Shows one order's details to a driver, together with a map of the driver's position and a
 * driving route from the order's start to its end. The order is passed in through setDriverOrder
 * and drawn at once. TaskGetOrderInfo then refreshes it from the server when the view is created,
 * on every resume and on every order-change broadcast, and updateUIinfo redraws the views from the
 * new copy. A known current location at view creation is posted to mHandler, which centres the
 * map, requests the route and draws the car marker. Confirming boarding runs TaskGetOn, and the
 * navigation button hands the order's coordinates to the navigation engine started in onCreate.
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.navisdk.BNaviEngineManager.NaviEngineInitListener;
import com.baidu.navisdk.BNaviPoint;
import com.baidu.navisdk.BNaviPoint.CoordinateType;
import com.baidu.navisdk.BaiduNaviManager;
import com.baidu.navisdk.BaiduNaviManager.OnStartNavigationListener;
import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Constants;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.Driver;
import com.solnemex.android.beauty.entity.DriverOrder;
import com.solnemex.android.beauty.map.BNavigatorActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetail extends Fragment {
	/**
	 * Host activity, cast in onCreate. Tasks, dialogs and the receiver use it for context, the
	 * current driver, the location service and display metrics, so the fragment must be attached
	 * to an ActivityMain.
	 */
	private ActivityMain activity;
	private DriverApp myApp;

	private RelativeLayout layoutOrderDetail;

	/**
	 * Shared by both async tasks: each task shows a new dialog in onProgressUpdate, then dismisses
	 * it and clears the field in onPostExecute.
	 */
	private ProgressDialog mProgressDialog;
	private TextView tvOrderPrice, tvPeopleNum, tvBondId, tvReserveTime, tvStartTime,
			tvOrderType, tvStartAddr, tvEndAddr,
			tvOrderStatus, tvPassengerName, tvMessage;

	private Button btnCallPassenger, btnGetOn;

	/**
	 * Set through setDriverOrder before the view exists, and replaced by the server copy each time
	 * TaskGetOrderInfo succeeds. Both tasks read its id in the background, so it must be non-null
	 * before onCreateView starts them.
	 */
	private DriverOrder driverOrder;

	/**
	 * Holds the confirmation dialog shown most recently, so its close, cancel and enter handlers
	 * and onDestroy all dismiss that same instance.
	 */
	private AlertDialog dialog;

	private Button btnNav;

	/**
	 * The latest order fetch. It is replaced on every create, resume and broadcast, so the
	 * progress dialog's cancel listener acts on whichever task the field holds at that moment.
	 */
	private TaskGetOrderInfo taskGetOrderInfo;

	private LinearLayout layoutBottomBtn;

	private LinearLayout pinLayout;

	private ImageView ivBarCode;
	/**
	 * Message code handled by mHandler; the message carries no data, and the handler reads the
	 * position from locationStart.
	 */
	final private int WHAT_NEW_LOCATION = 107;
	
	/**
	 * locationStart holds the driver position read from the location service when the view is
	 * created; mHandler reads it when handling the location message.
	 */
	private BDLocation locationStart, locationEnd;
	
	private MapView mMapView;
	private BaiduMap mBaiduMap;

	/**
	 * Zoom used when centring on the driver, together with the 300 ms animation duration below.
	 */
	private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;
	private final int MAP_ANIMATION_DEFAULT_DURATION = 300;
	/**
	 * Created in onCreateView and destroyed in onDestroy; its driving results arrive in
	 * routePlanResultlistener.
	 */
	private RoutePlanSearch mRoutePlanSearch;
	/**
	 * Set to true only by mNaviEngineInitListener once the engine reports success.
	 */
	private boolean mIsEngineInitSuccess = false;


	/**
	 * Call this before the view is created, because onCreateView and both tasks dereference the
	 * order.
	 */
	public void setDriverOrder(DriverOrder driverOrder) {
		this.driverOrder = driverOrder;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate(" + savedInstanceState + ")");
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();
		// Starts the navigation engine on each fragment creation, using Utils.getSdcardDir as its
		// data directory. Engine progress goes to mNaviEngineInitListener; the inline auth
		// listener only shows a long toast when the status is nonzero.
		BaiduNaviManager.getInstance().initEngine(activity, Utils.getSdcardDir(),
				mNaviEngineInitListener, new LBSAuthManagerListener() {
					
					@Override
					public void onAuthResult(int status, String msg) {
						if (0 != status) {
							String errorMsg = "百度地图服务器出错，暂无法使用！";
							Utils.toast(activity, errorMsg, Toast.LENGTH_LONG);
						}
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {

		log("onCreateView()");
		// Inflated without attaching to the container, because the fragment manager adds the
		// returned view itself.
		final View layout = inflater.inflate(R.layout.order_detail, container, false);

		pinLayout = (LinearLayout) layout.findViewById(R.id.pinLayout);
		tvOrderPrice = (TextView) layout.findViewById(R.id.orderPrice);
		tvPeopleNum = (TextView) layout.findViewById(R.id.peopleNum);
		tvBondId = (TextView) layout.findViewById(R.id.bondId);
		tvReserveTime = (TextView) layout.findViewById(R.id.tv_reserve_time);
		tvStartTime = (TextView) layout.findViewById(R.id.tv_start_time);
		tvOrderType = (TextView) layout.findViewById(R.id.tv_order_type);
		tvStartAddr = (TextView) layout.findViewById(R.id.tv_start_addr);
		tvEndAddr = (TextView) layout.findViewById(R.id.tv_end_addr);
		tvOrderStatus = (TextView) layout.findViewById(R.id.tv_order_status);
		tvPassengerName = (TextView) layout.findViewById(R.id.tv_passenger_name);
		tvMessage = (TextView) layout.findViewById(R.id.tv_message);

		btnCallPassenger = (Button) layout.findViewById(R.id.btn_call_passenger);
		btnGetOn = (Button) layout.findViewById(R.id.btn_get_on);
		layoutBottomBtn = (LinearLayout) layout.findViewById(R.id.layout_bottom_btn);

		btnNav = (Button) layout.findViewById(R.id.btn_nav);

		mMapView = (MapView) layout.findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		// 去除默认的缩放按钮
		hideZoomBar();
		// Created before the location message is posted, so requestRoutePlan, which runs later
		// from mHandler, finds a search object with its listener already set.
		mRoutePlanSearch = RoutePlanSearch.newInstance();
		mRoutePlanSearch.setOnGetRoutePlanResultListener(routePlanResultlistener);

		// Reads the service's last known location. When there is one, the map work is queued to
		// mHandler rather than done inline, so it runs after onCreateView returns.
		BDLocation location = activity.mService.getCurrentlocation();
		if (location != null) {
			locationStart = location;
			mHandler.sendEmptyMessage(WHAT_NEW_LOCATION);
		}


		// Fills the views from the order passed in, using the same rules as updateUIinfo, so the
		// screen shows data before the server reply arrives. Type "r" hides the price and people
		// block. Type "p" is labelled as carpool and hides the reserve time; every other type
		// shows the reserve time.
		if (driverOrder != null) {
			if (driverOrder.getOrderType().equals("r")) {
				pinLayout.setVisibility(View.GONE);
			} else {
				tvOrderPrice.setText(driverOrder.getPrice() + "");
				log("tvPeopleNum==" + tvPeopleNum);
				log("driverOrder.getPeopleCount()==" + driverOrder.getPeopleCount());
				tvPeopleNum.setText(driverOrder.getPeopleCount() + "");
			}

			// A null bond id and a bond id of 0 both mean no bond, so the label appears only for a
			// non-zero id.
			if (driverOrder.getBondId() == null || driverOrder.getBondId() == 0) {
				tvBondId.setVisibility(View.GONE);
			} else {
				tvBondId.setVisibility(View.VISIBLE);
			}

			if (driverOrder.getOrderStatus() != null) {
				tvOrderStatus.setText(Constants.OrderStatus.
						convertEnum(driverOrder.getOrderStatus()).getCnName());
			}

			tvStartTime.setText(driverOrder.getStartTime());
			if (driverOrder.getOrderType().equals("p")) {
				tvOrderType.setText("拼车");
				tvReserveTime.setVisibility(View.GONE);
			} else {
				tvOrderType.setText("预约打车");
				tvReserveTime.setVisibility(View.VISIBLE);
				tvReserveTime.setText(driverOrder.getUseTimeStr());
			}
			tvStartAddr.setText(driverOrder.getStartAddr());
			tvEndAddr.setText(driverOrder.getEndAddr());
			tvPassengerName.setText(driverOrder.getPassengerName());
			// The bottom buttons stay visible only when the status is known and is neither
			// finished nor cancelled; a missing status hides them.
			if (driverOrder.getOrderStatus() != null) {
				if (driverOrder.getOrderStatus().equals(Constants.OrderStatus.FINISHED.getVauleInt())
						|| driverOrder.getOrderStatus().equals(Constants.OrderStatus.CANCEL.getVauleInt())) {
					layoutBottomBtn.setVisibility(View.GONE);
				} else {
					layoutBottomBtn.setVisibility(View.VISIBLE);
				}
			} else {
				layoutBottomBtn.setVisibility(View.GONE);
			}
		}

		// Does nothing when the order or its phone number is null.
		btnCallPassenger.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (driverOrder != null && driverOrder.getPassengerTel() != null) {
					Utils.call(activity, driverOrder.getPassengerTel());
				}
			}
		});

		btnGetOn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (driverOrder != null) {
					showDialogConfirmGetOn();
				}
			}
		});

		btnNav.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				navigate();
			}
		});

		// Fetches fresh order data right away; onResume, which follows in the lifecycle, starts
		// another fetch of its own.
		taskGetOrderInfo = new TaskGetOrderInfo();
		taskGetOrderInfo.execute();
		return layout;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		// Dismissed here so that a dialog still showing does not outlive the fragment. The map
		// view and route search, both created in onCreateView, are released afterwards.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		mMapView.onDestroy();
		mRoutePlanSearch.destroy();
	}

	/**
	 * Removal is delegated to ActivityMain.removeFragment.
	 */
	public void finish() {
		log("finish()");
		activity.removeFragment(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		log("order detail onResume");
		// Every resume starts a new fetch and stores it in the field the progress dialog's cancel
		// listener reads.
		taskGetOrderInfo = new TaskGetOrderInfo();
		taskGetOrderInfo.execute();
		mMapView.onResume();
		mBaiduMap.setMyLocationEnabled(true);
		// 注册广播接收服务器消息
		IntentFilter iFilter = new IntentFilter();
		// Only the order-change action is registered. Registration is paired with
		// unregisterReceiver in onPause, so updates arrive only while the fragment is resumed.
		iFilter.addAction("socket_broadcast_order_msg_change");
		activity.registerReceiver(commonReplyReceiver, iFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		log("onPause");
		mMapView.onPause();
		// Mirrors onResume. unregisterReceiver throws IllegalArgumentException for a receiver that
		// is not registered, so this relies on onResume having registered it.
		mBaiduMap.setMyLocationEnabled(false);
		activity.unregisterReceiver(commonReplyReceiver);
	}

	/**
	 * All logging goes out at error level under the tag "Map".
	 */
	private void log(String str) {
		Log.e("Map", str);
	}

	/**
	 * Runs on the main thread. An order-change broadcast starts a new TaskGetOrderInfo, which
	 * refreshes driverOrder and the views; the passenger-cancel action is only logged.
	 */
	BroadcastReceiver commonReplyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			log("commonReplyReceiver onReceive(" + intent + ")");

			if (TextUtils.equals(intent.getAction(),
					"socket_broadcast_passenger_cancel_order_notice")) {
				log("RECEIVE_ORDER_PASSENGER_FINISH_ORDER_BROADCAST");
			} else if (TextUtils.equals(intent.getAction(),
					"socket_broadcast_order_msg_change")) {
				log("RECEIVE_ORDER_UPDATE_BROADCAST");
				taskGetOrderInfo = new TaskGetOrderInfo();
				taskGetOrderInfo.execute();
			}
		}
	};

	/**
	 * Only drivingSearch is ever requested, so the walking and transit callbacks are left empty.
	 */
	OnGetRoutePlanResultListener routePlanResultlistener = new OnGetRoutePlanResultListener() {
		
		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult walkingResult) {
		}
		
		@Override
		public void onGetTransitRouteResult(TransitRouteResult transitResult) {
		}
		
		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult result) {
	        // A null result or any error code gives a short toast. Otherwise the first route line
	        // is drawn as an overlay, and the map zooms to fit it.
	        if (result == null
	        || result.error != SearchResult.ERRORNO.NO_ERROR) {
	        	Utils.toast(activity, "未找到合适线路！", Toast.LENGTH_SHORT);
	        } else if (mBaiduMap != null) {
	            DrivingRouteLine route = result.getRouteLines().get(0);
	            DrivingRouteOverlay overlay = new DrivingRouteOverlay(mBaiduMap);
	            overlay.setData(route);
	            overlay.addToMap();
	            overlay.zoomToSpan();
	        }
		}
	};

	/**
	 * Builds the same custom dialog as showDialogConfirmGetOn, with a cancel-order question.
	 * Confirming dismisses it and removes this fragment; no request is sent.
	 */
	@SuppressLint("NewApi")
	private void showDialogConfirmPay(int orderId) {
		// THEME_DEVICE_DEFAULT_DARK exists from API 14, so older devices get a default-themed
		// builder; the SuppressLint covers this guarded use.
		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.
					Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}

		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
		// 关闭键
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tv = (TextView) layout.findViewById(R.id.tv_question);
		tv.setText("取消订单将降低您的信誉度，是否取消？");
		// 取消键
		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// 确定键
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				activity.removeFragment(OrderDetail.this);
			}
		});

		dialog.setView(layout);
		dialog.show();
		// Width is 80% of the screen width from the activity's display metrics, truncated to an
		// int (for example, 1080 px gives 864); height wraps the content.
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels	* 0.8f),
				LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Redraws every order field from driverOrder with the same rules as the first fill in
	 * onCreateView. TaskGetOrderInfo calls it after replacing the order; a null order leaves the
	 * views as they are.
	 */
	public void updateUIinfo() {
		if (driverOrder != null) {
			if (driverOrder.getOrderType().equals("r")) {
				pinLayout.setVisibility(View.GONE);
			} else {
				tvOrderPrice.setText(driverOrder.getPrice() + "");
				log("tvPeopleNum==" + tvPeopleNum);
				log("driverOrder.getPeopleCount()==" + driverOrder.getPeopleCount());
				tvPeopleNum.setText(driverOrder.getPeopleCount() + "");
			}

			if (driverOrder.getBondId() == null || driverOrder.getBondId() == 0) {
				tvBondId.setVisibility(View.GONE);
			} else {
				tvBondId.setVisibility(View.VISIBLE);
			}

			if (driverOrder.getOrderStatus() != null) {
				tvOrderStatus.setText(Constants.OrderStatus.
						convertEnum(driverOrder.getOrderStatus()).getCnName());
			}

			tvStartTime.setText(driverOrder.getStartTime());
			if (driverOrder.getOrderType().equals("p")) {
				tvOrderType.setText("拼车");
				tvReserveTime.setVisibility(View.GONE);
			} else {
				tvOrderType.setText("预约打车");
				tvReserveTime.setVisibility(View.VISIBLE);
				tvReserveTime.setText(driverOrder.getUseTimeStr());
			}
			tvStartAddr.setText(driverOrder.getStartAddr());
			tvEndAddr.setText(driverOrder.getEndAddr());
			tvPassengerName.setText(driverOrder.getPassengerName());
			if (driverOrder.getOrderStatus() != null) {
				if (driverOrder.getOrderStatus().equals(Constants.OrderStatus.FINISHED.getVauleInt())
						|| driverOrder.getOrderStatus().equals(Constants.OrderStatus.CANCEL.getVauleInt())) {
					layoutBottomBtn.setVisibility(View.GONE);
				} else {
					layoutBottomBtn.setVisibility(View.VISIBLE);
				}
			} else {
				layoutBottomBtn.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks the driver to confirm that the passenger has boarded. Enter dismisses the dialog and
	 * starts TaskGetOn; close and cancel only dismiss.
	 */
	@SuppressLint("NewApi")
	private void showDialogConfirmGetOn() {
		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.
					Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}

		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
		// 关闭键
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tv = (TextView) layout.findViewById(R.id.tv_question);
		tv.setText("确认乘客上车后完成订单，是否确认？");
		// 取消键
		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// 确定键
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The null check covers onDestroy having already dismissed and cleared the dialog.
				if (dialog != null) {
					dialog.dismiss();
				}
				taskGetOn = new TaskGetOn();
				taskGetOn.execute();
			}
		});

		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels	* 0.8f),
				LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Held in a field so that the progress dialog's cancel listener can reach the running task.
	 */
	private TaskGetOn taskGetOn;
	/**
	 * Reports boarding to the server for the current driver and order. On OK it hides the action
	 * buttons, sets the shown status to finished locally and broadcasts action_order_data_changed
	 * so that other receivers can reload.
	 */
	private class	TaskGetOn extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// publishProgress makes onProgressUpdate run on the main thread, where the progress
			// dialog can be shown; doInBackground cannot touch views.
			publishProgress(1);
			Driver curDriver = activity.getCurDriver();
			// A plain GET with both ids in the query string; Utils.doHttpGet returns the JSON that
			// onPostExecute reads.
			String url = "http://203.0.113.10:8880/app/getOn.faces?driverId=" + curDriver.getId() + "&orderId=" + driverOrder.getId();
			return Utils.doHttpGet(activity, url);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog is cancelable. Cancelling it calls cancel(true) on the task, and a
			// cancelled AsyncTask gets onCancelled instead of onPostExecute, so the result
			// handling below is skipped.
			mProgressDialog = ProgressDialog.show(activity,
					null, "正在处理，请稍候…", false, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskGetOn != null) {
								taskGetOn.cancel(true);
							}
						}
					}
			);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			// resultCode stays null when the reply has no "Result" key. The JSONException is
			// caught and printed, and the empty code then falls into the server-error branch.
			String resultCode = null;

			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Codes are checked in this order: empty or server_error, then network_error, then OK.
			// Any other string is shown to the user as the message itself.
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode,
					"server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				layoutBottomBtn.setVisibility(View.GONE);
				tvOrderStatus.setText(Constants.OrderStatus.FINISHED.getCnName());
				activity.sendBroadcast(new Intent("action_order_data_changed"));
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

    /**
     * Fetches the latest copy of this order for the current driver. On OK with a driverOrder
     * object, it builds a new DriverOrder from that JSON and redraws the views; an OK reply
     * without that key leaves the screen unchanged.
     */
    private class TaskGetOrderInfo extends AsyncTask<Void, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            publishProgress(1);
            Driver curDriver = activity.getCurDriver();
            String url = "http://203.0.113.10:8880/app/getOrderInfo.faces?driverId=" + curDriver.getId() + "&orderId=" +
            		driverOrder.getId();
            return Utils.doHttpGet(activity, url);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog = ProgressDialog.show(activity,
                    null, "正在处理，请稍候…", false, true, new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (taskGetOrderInfo != null) {
                                taskGetOrderInfo.cancel(true);
                            }
                        }
                    }
            );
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
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode,
                    "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                if (result.has("driverOrder")) {
                    driverOrder = new DriverOrder(result.optJSONObject("driverOrder"));
                    updateUIinfo();
                }
            } else {
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }
    }
    /**
     * Scans the map view's children for the first ZoomControls and hides it, which removes the
     * built-in zoom buttons. It expects such a child to be present.
     */
    private void hideZoomBar(){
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
   * 地图定位到某位置
   * @param lat 纬度
   * @param lng 经度
   * @param zoom 缩放级别
   * @param duration 动画时间（毫秒）
   */
	 public void mapAnimateTo(final double lat, final double lng,
			 final int zoom, final int duration) {
		 // When zoom is positive, a zoom-only animation runs first, then a combined
		 // zoom-and-target animation over the given duration. Exceptions from the map are caught
		 // and printed, leaving the map where it was.
		 try {
			 if (zoom > 0) {
				 final MapStatusUpdate status = MapStatusUpdateFactory
						 .zoomTo(zoom);
				 if (status != null && mBaiduMap != null) {
					 mBaiduMap.animateMapStatus(status);
				 }
			 }
			 LatLng ll = new LatLng(lat, lng);
			 final MapStatus.Builder build = new MapStatus.Builder();
			 // The builder gets the zoom even when it is 0 or below; the check above only skips
			 // the separate zoom step.
			 final MapStatus status = build.zoom(zoom).target(ll).build();
			 final MapStatusUpdate u = MapStatusUpdateFactory
					 .newMapStatus(status);
			 if (u != null && mBaiduMap != null) {
				 mBaiduMap.animateMapStatus(u, duration);
			 }
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	 }

	/**
	 * Handles WHAT_NEW_LOCATION on the main thread: it centres on locationStart at zoom 16 over
	 * 300 ms, requests the driving route, then feeds the position into the my-location layer with
	 * a car icon. locationStart must be set before the message is sent, as onCreateView does.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case WHAT_NEW_LOCATION:
					mapAnimateTo(locationStart.getLatitude(), locationStart.getLongitude(),
							BAIDU_MAP_DEFAULT_ZOOM_LEVEL,
							MAP_ANIMATION_DEFAULT_DURATION);


					requestRoutePlan();
					// Direction is fixed at 100 degrees, and accuracy takes the location's radius,
					// which sizes the accuracy circle the layer draws.
					MyLocationData locData = new MyLocationData.Builder()
							.accuracy(locationStart.getRadius())
							.direction(100)
							.latitude(locationStart.getLatitude())
							.longitude(locationStart.getLongitude()).build();
					mBaiduMap.setMyLocationData(locData);
					BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory
							.fromResource(R.drawable.car_position);
					// Keeps the current location mode, passes false for direction display and only
					// replaces the marker with the car drawable.
					MyLocationConfiguration config = new MyLocationConfiguration(
							mBaiduMap.getLocationConfigeration().locationMode, false,
							mCurrentMarker);
					mBaiduMap.setMyLocationConfigeration(config);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Builds start and end nodes from the order's coordinate strings and starts an asynchronous
	 * driving search. The reply arrives in routePlanResultlistener, and only the search call
	 * itself is inside the try.
	 */
	private void requestRoutePlan() {
		log("requestRoutePlan()");
		if (activity != null && activity.mBound && activity.mService.getCurrentlocation() != null) {
			activity.mService.getCurrentlocation();
		}

		// All four coordinates are required; if any is missing, no route is requested and no
		// message is shown.
		if (driverOrder.getStartlati() == null
				|| driverOrder.getStartLongi() == null
				|| driverOrder.getEndLati() == null
				|| driverOrder.getEndLongi() == null) {
			return;
		}
		double startLati = Double.parseDouble(driverOrder.getStartlati());
		double startLongti = Double.parseDouble(driverOrder.getStartLongi());
		PlanNode stNode = PlanNode.withLocation(new LatLng(startLati, startLongti));

		double endLati = Double.parseDouble(driverOrder.getEndLati());
		double endLongti = Double.parseDouble(driverOrder.getEndLongi());
		LatLng endLocation = new LatLng(endLati, endLongti);
		PlanNode enNode = PlanNode.withLocation(endLocation);

		if (mRoutePlanSearch != null) {
			try {
				mRoutePlanSearch.drivingSearch((new DrivingRoutePlanOption()).from(stNode).to(enNode));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts turn-by-turn navigation from the order's start to its end, returning quietly when
	 * detached or when any coordinate is missing. The navigator's config bundle is forwarded as
	 * extras to BNavigatorActivity in onJumpToNavigator.
	 */
	protected void navigate() {
		if (activity == null) {
			return;
		}
		if (driverOrder.getStartlati() == null
				|| driverOrder.getStartLongi() == null
				|| driverOrder.getEndLati() == null
				|| driverOrder.getEndLongi() == null) {
			return;
		}
		double startLati = Double.parseDouble(driverOrder.getStartlati());
		double startLongti = Double.parseDouble(driverOrder.getStartLongi());
		// BNaviPoint takes longitude before latitude. The order's values are declared as BD09
		// Mercator coordinates and passed without conversion.
		BNaviPoint startPoint = new BNaviPoint(startLongti, startLati,
				driverOrder.getStartAddr(), CoordinateType.BD09_MC);

		double endLati = Double.parseDouble(driverOrder.getEndLati());
		double endLongti = Double.parseDouble(driverOrder.getEndLongi());
		BNaviPoint endPoint = new BNaviPoint(endLongti, endLati, driverOrder.getEndAddr(),
				CoordinateType.BD09_MC);
		BaiduNaviManager.getInstance().launchNavigator(activity, startPoint, endPoint,
				2,
				true, 1,
				new OnStartNavigationListener() {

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

	/**
	 * Only success is recorded, in mIsEngineInitSuccess; the start and failure callbacks do
	 * nothing.
	 */
	private NaviEngineInitListener mNaviEngineInitListener = new NaviEngineInitListener() {
		@Override
		public void engineInitSuccess() {
			mIsEngineInitSuccess = true;
		}

		@Override
		public void engineInitStart() {
		}

		@Override
		public void engineInitFail() {
		}
	};

}
