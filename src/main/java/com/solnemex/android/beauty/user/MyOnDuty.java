/*
 * Shows a driver's on-duty screen: it loads the driver's unfinished orders, lets the driver go on
 * or off duty, tracks elapsed duty time and online status, and sets a 0–3 people count. Order
 * loading runs on a plain thread that always posts its list to mHandler, which builds one
 * ViewOrderOnDuty page per two orders for the ViewPager. Going on duty starts a Timer whose ticks
 * reach mHandler; each tick refreshes the hour/minute display and starts a TaskOnline, which may
 * in turn start a TaskUploadGps. isOnDuty, getOnDutyTime, mProgressDialog and the order lists are
 * shared by these tasks and the handler. onCreate must run before onCreateView, because it sets
 * activity, which every loader and task dereferences.
 */
package com.solnemex.android.beauty.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Constants;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.ViewOrderOnDuty;
import com.solnemex.android.beauty.entity.Driver;
import com.solnemex.android.beauty.entity.DriverOrder;
import com.solnemex.android.beauty.order.OrderDetail;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOnDuty extends Fragment implements OnClickListener {

	/**
	 * Set in onCreate from getActivity(); every network task and the handler use it, so the
	 * fragment must stay attached while they run.
	 */
	private ActivityMain activity;
	private View fragmentContainer;
	/**
	 * Paging arrows; their visibility is set when orders load and again on every page change.
	 */
	private ImageButton ibtnPre, ibtnNex;
	protected ViewPager mPager;
	private LinearLayout layoutUnfinished;
	private Button btnLeftMenu;
	private LinearLayout peopleNumLayout;
	private LinearLayout layoutMenuPopup;
	/**
	 * Replaced wholesale by the loader's list on each load; page p shows the orders at indexes 2p
	 * and 2p+1.
	 */
	private ArrayList<DriverOrder> listOrder = new ArrayList<DriverOrder>();
	/**
	 * One view per pager page, each holding up to two orders; rebuilt from listOrder on every
	 * non-empty load.
	 */
	private ArrayList<ViewOrderOnDuty> listViewOrder = new ArrayList<ViewOrderOnDuty>();
	private TextView tvOndutyHour, tvOndutyMinute, tvOndutyOrderCount,
			tvDutyMsg;

	private Button btnGoOffWork;

	private TextView tvPeopleCount;

	/**
	 * Selection in the people dialog, kept as the text sent to the server and then shown; it is
	 * only copied to tvPeopleCount after the server answers OK.
	 */
	private String peopleCount = "0";

	private String driverPhoneNum;
	private TaskOnDuty taskOnDuty;
	private TaskOnline taskOnline;
	/**
	 * One slot shared by all tasks: whichever task shows a progress dialog stores it here, and its
	 * onPostExecute dismisses it and clears the field.
	 */
	private ProgressDialog mProgressDialog;
	private TaskSetDriverPeopleNum taskSetDriverPeopleNum;
	// 上次上传GPS的时间
	private long lastUploadTime;
	/**
	 * Started from TaskOnline.onPostExecute only when more than 30 s have passed since
	 * lastUploadTime.
	 */
	private TaskUploadGps taskUploadGps;

	/**
	 * Created when going on duty and cancelled and nulled when going off duty or on destroy,
	 * because a cancelled java.util.Timer cannot schedule again.
	 */
	private Timer mTimer;
	private TimerTask taskOndutyTime;
	/**
	 * Message codes for mHandler: the timer tick and the delivery of a loaded order list.
	 */
	private final int WHAT_ON_TIME_DUTY = 101;
	private final int WHAT_LOAD_DATA = 102;
	/**
	 * Start time of the current duty in milliseconds, also persisted under "on_duty_time"; 0 is
	 * stored when going off duty.
	 */
	private long getOnDutyTime = 0;
	private int orderCount = 0;

	/** 上班 */
	private boolean isOnDuty = false;

	/**
	 * Kept as a field so TaskSetDriverPeopleNum can dismiss it once the server accepts the new
	 * count.
	 */
	private AlertDialog dialog;

	/**
	 * Inflates the layout, wires the buttons and starts the first order load; activity must
	 * already be set by onCreate.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		fragmentContainer = inflater.inflate(R.layout.my_on_duty, container,
				false);
		mPager = (ViewPager) fragmentContainer.findViewById(R.id.viewpager);
		peopleNumLayout = (LinearLayout) fragmentContainer
				.findViewById(R.id.peopleNumLayout);
		// Tapping the people-count area opens the 0–3 selection dialog.
		peopleNumLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				log("onClick(" + view + ")");
				showDialogOrderCanceled();
			}
		});
		ibtnPre = (ImageButton) fragmentContainer
				.findViewById(R.id.ibtn_order_pre);
		ibtnPre.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				log("onClick(" + view + ")");
				// The arrows are hidden at the first and last page by onPageSelected, so these
				// steps normally stay in range.
				mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
			}
		});
		ibtnNex = (ImageButton) fragmentContainer
				.findViewById(R.id.ibtn_order_next);
		ibtnNex.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				log("onClick(" + view + ")");
				mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
			}
		});
		tvOndutyHour = (TextView) fragmentContainer
				.findViewById(R.id.tv_onduty_hour);
		tvOndutyMinute = (TextView) fragmentContainer
				.findViewById(R.id.tv_onduty_minute);
		tvOndutyOrderCount = (TextView) fragmentContainer
				.findViewById(R.id.tv_count_order);
		// orderCount was read from prefs in onCreate, before this view existed.
		tvOndutyOrderCount.setText(orderCount + "");
		tvDutyMsg = (TextView) fragmentContainer.findViewById(R.id.btn_mode_msg);
		tvPeopleCount = (TextView) fragmentContainer
				.findViewById(R.id.peopleCount);
		btnGoOffWork = (Button) fragmentContainer.findViewById(R.id.btn_go_off_work);
		btnGoOffWork.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh task is needed per press because an AsyncTask runs only once; the
				// direction (on or off) is decided from isOnDuty when it runs.
				taskOnDuty = new TaskOnDuty();
				taskOnDuty.execute();
			}
		});

		btnLeftMenu = (Button) fragmentContainer.findViewById(R.id.btn_left_menu);
		layoutMenuPopup = (LinearLayout) fragmentContainer
				.findViewById(R.id.layout_menu_popup);
		btnGoOffWork = (Button) fragmentContainer.findViewById(R.id.btn_go_off_work);
		layoutUnfinished = (LinearLayout) fragmentContainer
				.findViewById(R.id.layout_unfinished);
		btnLeftMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.toggleLayoutMenuPopup();
			}
		});
		// Runs on every view creation, so returning to this fragment reloads the orders.
		loadOrderData();
		return fragmentContainer;
	}

	/**
	 * Fetches the first page of unfinished orders on a new thread; whatever happens, the finally
	 * block posts the list (empty on any failure) so the UI always leaves its loading state.
	 */
	private void loadOrderData() {
		log("loadOrderData()");

		new Thread() {
			public void run() {
				ArrayList<DriverOrder> newOrders = new ArrayList<DriverOrder>();
				try {

					Driver curDriver = activity.getCurDriver();

					String url = "http://203.0.113.10:8880/app/driverOrderList.faces?driverId=" + curDriver.getId() + "&curPage=1&orderStatus=" + Constants.OrderStatus.UNFINISHED.getVauleInt();
					JSONObject result = Utils.doHttpGet(activity, url);
					String resultCode = null;
					try {
						// A missing "Result" key leaves resultCode null, which the next check
						// treats as a server error.
						resultCode = result.getString("Result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					log("resultCode:==" + resultCode);
					if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
						Utils.toastServerError(activity);
					} else if (TextUtils.equals(resultCode, "network_error")) {
						Utils.toastNetworkError(activity);
					} else if (TextUtils.equals(resultCode, "OK")) {
						// An "OK" answer without "orderList" yields an empty list, shown as no
						// orders.
						if (result.has("orderList")) {
							JSONArray orderArray = result.getJSONArray("orderList");
							DriverOrder driverOrder = null;
							for (int i = 0; i < orderArray.length(); i++) {
								JSONObject json = orderArray.getJSONObject(i);
								driverOrder = new DriverOrder(json);
								newOrders.add(driverOrder);
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The list is handed to the main-thread handler, which installs it; this
					// thread does not touch it after posting.
					mHandler.obtainMessage(WHAT_LOAD_DATA, newOrders).sendToTarget();
				}
			}

		}.start();
	}

	/**
	 * Restores the persisted duty start time and order count, then registers the receiver that
	 * reloads orders on each "action_order_data_changed" broadcast; onDestroy unregisters it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		if (activity != null && activity.prefs != null) {
			driverPhoneNum = activity.prefs.getString("register_phone_num", "");
		}
		if (activity != null && activity.prefs != null) {
			getOnDutyTime = activity.prefs.getLong("on_duty_time", 0);
			log("---getOnDutyTime===:" + getOnDutyTime);
			orderCount = activity.prefs.getInt("on_duty_order_coumt", 0);
		}
		activity.registerReceiver(receiver, new IntentFilter(
				"action_order_data_changed"));
	}

	/**
	 * Re-reads the order count from prefs on every resume; the null check covers a resume before
	 * the view is created.
	 */
	@Override
	public void onResume() {
		super.onResume();
		log("onResume()");
		if (activity != null && activity.prefs != null) {
			orderCount = activity.prefs.getInt("on_duty_order_coumt", 0);
			if (tvOndutyOrderCount != null) {
				tvOndutyOrderCount.setText(orderCount + "");
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * Stops the timer so no more WHAT_ON_TIME_DUTY ticks reach the handler, and unregisters the
	 * receiver registered in onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (taskOndutyTime != null) {
			taskOndutyTime.cancel();
			taskOndutyTime = null;
		}
		activity.unregisterReceiver(receiver);
	}

	/**
	 * Every message is written at error level under the class's simple name.
	 */
	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}

	/**
	 * Serves the prebuilt page views; a new adapter is created per load and registers itself as
	 * the pager's page listener in its constructor.
	 */
	class MyPageAdapter extends PagerAdapter implements OnPageChangeListener {

		public MyPageAdapter() {
			if (mPager != null) {
				mPager.setOnPageChangeListener(this);
			}
		}

		@Override
		public int getCount() {
			return listViewOrder.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Views are already filled by the handler; this only attaches them and binds clicks,
			// so page 1 opens orders 2 and 3 in OrderDetail.
			ViewOrderOnDuty view = listViewOrder.get(position);
			view.findViewById(R.id.layout_order_pre).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							OrderDetail orderDetail = new OrderDetail();
							DriverOrder order = listOrder.get(position * 2);
							orderDetail.setDriverOrder(order);
							activity.addFragment(orderDetail);
						}
					});
			view.findViewById(R.id.layout_order_next).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							OrderDetail orderDetail = new OrderDetail();
							DriverOrder order = listOrder.get(position * 2 + 1);
							orderDetail.setDriverOrder(order);
							activity.addFragment(orderDetail);
						}
					});
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Guarded because a reload can rebuild listViewOrder with fewer pages than the pager
			// is still removing.
			if (position < listViewOrder.size()) {
				container.removeView(listViewOrder.get(position));
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		/**
		 * posNext is the first order index of the following page; the next arrow shows only if
		 * that order exists. With 5 orders, page 1 gives posNext 4, 4 < 5, so the arrow shows;
		 * page 2 gives posNext 6, so it hides. With 4 orders, page 1 gives posNext 4 and hides it.
		 */
		@Override
		public void onPageSelected(int position) {
			log("onPageSelected(" + position + ")");
			if (listOrder.size() > 0) {
				int posNext = (position + 1) * 2;
				if (posNext + 1 > listOrder.size()) {
					ibtnNex.setVisibility(View.INVISIBLE);
				} else {
					if (listOrder.size() > 2) {
						ibtnNex.setVisibility(View.VISIBLE);
					} else {
						ibtnNex.setVisibility(View.INVISIBLE);
					}
				}
				if (position == 0) {
					ibtnPre.setVisibility(View.INVISIBLE);
				} else {
					ibtnPre.setVisibility(View.VISIBLE);
				}
			} else {
				// No orders: both arrows are removed from layout entirely instead of just made
				// invisible.
				ibtnPre.setVisibility(View.GONE);
				ibtnNex.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Clicks on the popup itself are only logged; clicks anywhere else close the popup if it is
	 * open.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_menu_popup) {
			log("点击菜单里面");
		} else {
			log("点击菜单外面面");
			if (layoutMenuPopup.getVisibility() == View.VISIBLE) {
				layoutMenuPopup.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the dialog for picking 0–3 people; on SDK 14 and above the builder is given a theme
	 * argument.
	 */
	@SuppressLint("NewApi")
	private void showDialogOrderCanceled() {
		if (Build.VERSION.SDK_INT >= 14) {

			dialog = new AlertDialog.Builder(activity, 4).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		View layout = activity.getLayoutInflater().inflate(
				R.layout.dialog_layout_set_people_num, null);
		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		final Button people0Btn = (Button) layout
				.findViewById(R.id.people0Btn);
		final Button people1Btn = (Button) layout
				.findViewById(R.id.people1Btn);
		final Button people2Btn = (Button) layout
				.findViewById(R.id.people2Btn);
		final Button people3Btn = (Button) layout
				.findViewById(R.id.people3Btn);

		// Highlights the button matching the count shown on screen; a value outside 0–3 leaves all
		// four buttons in their layout styling.
		String curentPeopleNumStr = tvPeopleCount.getText().toString();
		if (Integer.parseInt(curentPeopleNumStr) == 0) {
			people0Btn.setBackgroundResource(R.drawable.green_cricle_choose);
			people0Btn.setTextColor(getResources().getColor(R.color.normal));
			people1Btn.setBackgroundResource(R.drawable.green_circle);
			people1Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));
			people2Btn.setBackgroundResource(R.drawable.green_circle);
			people2Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));
			people3Btn.setBackgroundResource(R.drawable.green_circle);
			people3Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));
		} else if (Integer.parseInt(curentPeopleNumStr) == 1) {
			people0Btn.setBackgroundResource(R.drawable.green_circle);
			people0Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));
			people1Btn.setBackgroundResource(R.drawable.green_cricle_choose);
			people1Btn.setTextColor(getResources().getColor(R.color.normal));
			people2Btn.setBackgroundResource(R.drawable.green_circle);
			people2Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));
			people3Btn.setBackgroundResource(R.drawable.green_circle);
			people3Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));
		} else if (Integer.parseInt(curentPeopleNumStr) == 2) {
			people0Btn.setBackgroundResource(R.drawable.green_circle);
			people0Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));
			people1Btn.setBackgroundResource(R.drawable.green_circle);
			people1Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));
			people2Btn.setBackgroundResource(R.drawable.green_cricle_choose);
			people2Btn.setTextColor(getResources().getColor(R.color.normal));
			people3Btn.setBackgroundResource(R.drawable.green_circle);
			people3Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));
		} else if (Integer.parseInt(curentPeopleNumStr) == 3) {
			people0Btn.setBackgroundResource(R.drawable.green_circle);
			people0Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));
			people1Btn.setBackgroundResource(R.drawable.green_circle);
			people1Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));
			people2Btn.setBackgroundResource(R.drawable.green_circle);
			people2Btn.setTextColor(getResources().getColor(
					R.color.green_font_color));
			people3Btn.setBackgroundResource(R.drawable.green_cricle_choose);
			people3Btn.setTextColor(getResources().getColor(R.color.normal));
		}

		// Each button sets peopleCount and restyles all four so exactly one is highlighted;
		// nothing is sent until enter. Confirming without a tap sends whatever peopleCount already
		// holds, initially "0" or the last pick.
		people0Btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				peopleCount = "0";
				people0Btn.setBackgroundResource(R.drawable.green_cricle_choose);
				people0Btn.setTextColor(getResources().getColor(
						R.color.normal));
				people1Btn.setBackgroundResource(R.drawable.green_circle);
				people1Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
				people2Btn.setBackgroundResource(R.drawable.green_circle);
				people2Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
				people3Btn.setBackgroundResource(R.drawable.green_circle);
				people3Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
			}
		});

		people1Btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				peopleCount = "1";
				people0Btn.setBackgroundResource(R.drawable.green_circle);
				people0Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
				people1Btn.setBackgroundResource(R.drawable.green_cricle_choose);
				people1Btn.setTextColor(getResources().getColor(R.color.normal));
				people2Btn.setBackgroundResource(R.drawable.green_circle);
				people2Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
				people3Btn.setBackgroundResource(R.drawable.green_circle);
				people3Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
			}
		});

		people2Btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				peopleCount = "2";
				people0Btn.setBackgroundResource(R.drawable.green_circle);
				people0Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
				people1Btn.setBackgroundResource(R.drawable.green_circle);
				people1Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
				people2Btn.setBackgroundResource(R.drawable.green_cricle_choose);
				people2Btn.setTextColor(getResources().getColor(R.color.normal));
				people3Btn.setBackgroundResource(R.drawable.green_circle);
				people3Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
			}
		});

		people3Btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				peopleCount = "3";
				people0Btn.setBackgroundResource(R.drawable.green_circle);
				people0Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
				people1Btn.setBackgroundResource(R.drawable.green_circle);
				people1Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
				people2Btn.setBackgroundResource(R.drawable.green_circle);
				people2Btn.setTextColor(getResources().getColor(
						R.color.green_font_color));
				people3Btn.setBackgroundResource(R.drawable.green_cricle_choose);
				people3Btn.setTextColor(getResources().getColor(R.color.normal));
			}
		});

		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		final Button btnDialogEnter = (Button) layout
				.findViewById(R.id.btn_enter);
		// Sends the selection; the dialog stays open until the server answers OK, so a failed
		// request can be retried.
		btnDialogEnter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				taskSetDriverPeopleNum = new TaskSetDriverPeopleNum();
				taskSetDriverPeopleNum.execute();
			}
		});
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
			}
		});
		dialog.setView(layout);
		dialog.show();
		// The dialog width is set to 80% of the screen width, e.g. 864 px on a 1080 px wide
		// screen, with height wrapping the content.
		dialog.getWindow().setLayout(
				(int) (activity.mDisplayMetrics.widthPixels * 0.8f),
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Any "action_order_data_changed" broadcast triggers a full reload of the order pages.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadOrderData();
		}
	};

	/**
	 * Created during fragment construction on the main thread, so handleMessage runs there; both
	 * the loader thread and the Timer thread post to it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_ON_TIME_DUTY:
				// Elapsed seconds plus 60, so the display runs one minute ahead: 3630 s on duty
				// becomes 3690 s, shown as 1 hour 1 minute.
				long mNumS = (System.currentTimeMillis() - getOnDutyTime) / 1000 + 60;
				int hour = (int) (mNumS / 3600);
				int minute = (int) (mNumS % 3600 / 60);
				if (tvOndutyHour != null) {
					tvOndutyHour.setText(hour + "");
				}
				if (tvOndutyMinute != null) {
					tvOndutyMinute.setText(minute + "");
				}

				// 检查获取在线情况
				taskOnline = new TaskOnline();
				// Each tick, every 10 s, starts a new TaskOnline, so the status line and duty
				// button follow the latest online check.
				taskOnline.execute();
				break;
			case WHAT_LOAD_DATA:
				// The loader's list becomes listOrder directly; the page click handlers index into
				// it.
				listOrder = (ArrayList<DriverOrder>) msg.obj;
				if (listOrder.size() > 0) {
					listViewOrder.clear();
					// Pages = ceil(n/2): 5 orders give 3 pages, labelled "1/5" and "2/5" through
					// "5/5", and the last page has only its first slot filled.
					for (int i = 0; i < (listOrder.size() + 1) / 2; i++) {
						log("position:" + i);
						ViewOrderOnDuty view = new ViewOrderOnDuty(activity);
						int posPre = i * 2;
						DriverOrder orderPre = listOrder.get(posPre);
						view.setPreOrderTime(orderPre.getStartTime());
						view.setPreOrderAddrStart(orderPre.getStartAddr());
						view.setPreOrderAddrEnd(orderPre.getEndAddr());
						view.setPreOrderPosition((posPre + 1) + "/"
								+ listOrder.size());

						int posNext = posPre + 1;
						// With an odd count the last page has no second order, so that slot is
						// hidden.
						if (posNext >= listOrder.size()) {
							view.hideNextOrder();
						} else {
							DriverOrder orderNext = listOrder.get(posNext);
							view.setNextOrderTime(orderNext.getStartTime());
							view.setNextOrderAddrStart(orderNext
									.getStartAddr());
							view.setNextOrderAddrEnd(orderNext.getEndAddr());
							view.setNextOrderPosition((posNext + 1) + "/"
									+ listOrder.size());
						}
						listViewOrder.add(view);
					}

					mPager.setVisibility(View.VISIBLE);
					// More than 2 orders means more than one page, so the next arrow shows; the
					// previous arrow hides because the new adapter starts at page 0.
					if (listOrder.size() > 2) {
						ibtnNex.setVisibility(View.VISIBLE);
					} else {
						ibtnNex.setVisibility(View.INVISIBLE);
					}
					ibtnPre.setVisibility(View.INVISIBLE);
					mPager.setAdapter(new MyPageAdapter());
					layoutUnfinished.setVisibility(View.VISIBLE);
				} else {
					mPager.setVisibility(View.GONE);
					ibtnPre.setVisibility(View.INVISIBLE);
					ibtnNex.setVisibility(View.INVISIBLE);
					layoutUnfinished.setVisibility(View.INVISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Toggles duty on the server: it sends onDuty=true when isOnDuty is false and false otherwise,
	 * and flips local state only when the server answers OK.
	 */
	private class TaskOnDuty extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			// Publishing progress is what shows the wait dialog on the UI thread, since there is
			// no onPreExecute.
			publishProgress(1);
			Driver curDriver = activity.getCurDriver();
			String onDutyValue = "";
			if (!isOnDuty) {
				onDutyValue = "true";
			} else {
				onDutyValue = "false";
			}
			String url = "http://203.0.113.10:8880/app/setOnDuty.faces?driverId="
					+ curDriver.getId() + "&onDuty=" + onDutyValue;
			String openfireUrl = getResources().getString(R.string.openfire_url);
			String openfireOnlineUrl = "http://"+openfireUrl+":9090/plugins/online/status";
			return Utils.doHttpGet(activity, url);
		}

		protected void onProgressUpdate(Integer... progress) {
			mProgressDialog = ProgressDialog.show(activity, null, "请稍候…",
					false, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							if (taskOnDuty != null) {
								// Cancelling the wait dialog cancels the task; a cancelled
								// AsyncTask calls onCancelled instead of onPostExecute, so duty
								// state stays unchanged.
								taskOnDuty.cancel(true);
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
				// A reply without "Result" leaves resultCode null and is reported as a server
				// error.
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
				String btnText = btnGoOffWork.getText().toString();
				Driver curDriver = activity.getCurDriver();
				// Going on duty: the start time is kept in memory and in prefs under
				// "on_duty_time", which onCreate reads back.
				if (!isOnDuty) {
					isOnDuty = true;
					tvDutyMsg.setText("工作中");
					btnGoOffWork.setText("下班");
					curDriver.setOnDuty(isOnDuty);
					long nowTime = System.currentTimeMillis();
					getOnDutyTime = nowTime;
					activity.prefs.edit().putLong("on_duty_time", nowTime).commit();

					// Reconnects the messaging link through openFireManager, which TaskOnline
					// later checks for presence.
					activity.mService.openFireManager.reConnection();
					if (mTimer == null) {
						mTimer = new Timer();
					}
					// Any earlier task is cancelled and replaced, because a TimerTask that was
					// scheduled or cancelled cannot be scheduled again.
					if (taskOndutyTime != null) {
						taskOndutyTime.cancel();
						taskOndutyTime = null;
					}
					if(taskOndutyTime == null) {
						taskOndutyTime = new TimerTask() {
						 
							@Override
							public void run() {
								mHandler.sendEmptyMessage(WHAT_ON_TIME_DUTY);
							}
						};
					}
					
					if (taskOndutyTime != null && taskOndutyTime != null) {
						// First tick after 5 s, then every 10 s until going off duty or onDestroy.
						mTimer.schedule(taskOndutyTime, 5000, 10 * 1000); // 启动周期执行任务
					}
				} else {
					// Going off duty: stores 0 as the start time, stops the timer and task so
					// ticks end, then logs out of openFireManager.
					isOnDuty = false;
					curDriver.setOnDuty(isOnDuty);

					activity.prefs.edit().putLong("on_duty_time", 0).commit();

					tvDutyMsg.setText("空闲");
					btnGoOffWork.setText("上班");

					if (mTimer != null) {
						mTimer.cancel();
						mTimer = null;
					}
					if (taskOndutyTime != null) {
						taskOndutyTime.cancel();
						taskOndutyTime = null;
					}
					activity.mService.openFireManager.logoutOpenfire();
				}
			} else {
				// Any other result code is shown to the driver as toast text.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}

	}

	/**
	 * Polls a plain-text status page and treats the driver as online when it contains the driver's
	 * tel followed by "d"; the result overrides isOnDuty and the duty button text.
	 */
	private class TaskOnline extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			String openfireUrl = getResources().getString(R.string.openfire_url);
			String onlineUrl = "http://"+openfireUrl+":9090/plugins/online/status";
			
			return Utils.doHttpGetString(activity, onlineUrl);
		}

		protected void onProgressUpdate(Integer... progress) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在检测在线，请稍候…",
					false, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							if (taskOnline != null) {
								taskOnline.cancel(true);
							}
						}
					});
		}

		@Override
		protected void onPostExecute(String result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			Driver curDriver = activity.getCurDriver();
			// A plain substring search on the response: any occurrence of the tel plus "d" counts
			// as online.
			if(result.indexOf(curDriver.getTel()+"d")>-1){//在线
				
				isOnDuty = true;
				curDriver.setOnDuty(true);
				tvDutyMsg.setText("工作中");
				btnGoOffWork.setText("下班");
				// lastUploadTime starts at 0, so the first online check uploads; after that, with
				// 10-s ticks, an upload at 0 s skips the ticks at 10, 20 and about 30 s.
				if (System.currentTimeMillis() - lastUploadTime > 30 * 1000) {
					taskUploadGps = new TaskUploadGps();
					taskUploadGps.execute();
				}
			}else{//断线
				// Marking offline sets isOnDuty false, so the next press of the duty button makes
				// TaskOnDuty send onDuty=true. The timer keeps ticking, and a later online check
				// switches the screen back to working.
				isOnDuty = false;
				curDriver.setOnDuty(false);
				tvDutyMsg.setText("断线");
				btnGoOffWork.setText("重新\n上班");
			}
		}
	}

	/**
	 * Sends the chosen people count for the current driver; on OK it closes the dialog and shows
	 * the new count.
	 */
	private class TaskSetDriverPeopleNum extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			publishProgress(1);
			Driver curDriver = activity.getCurDriver();
			String onDutyValue = "";
			
			if (btnGoOffWork.getText().toString().equals("上班")) {
				onDutyValue = "true";
			} else {
				onDutyValue = "false";
			}
			// Only driverId and peopleNum go to the server.
			String url = "http://203.0.113.10:8880/app/setDriverPeopleNum.faces?driverId="
					+ curDriver.getId() + "&peopleNum=" + peopleCount;
			
			return Utils.doHttpGet(activity, url);
		}

		protected void onProgressUpdate(Integer... progress) {
			mProgressDialog = ProgressDialog.show(activity, null, "请稍候…",
					false, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							if (taskSetDriverPeopleNum != null) {
								taskSetDriverPeopleNum.cancel(true);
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
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				// The shown count changes only after the server accepts it; on any other result
				// the dialog stays open.
				dialog.dismiss();
				tvPeopleCount.setText(peopleCount);
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Uploads the service's current location; with no location it sends nothing and leaves
	 * lastUploadTime as it was, so the next online check tries again.
	 */
	private class TaskUploadGps extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... arg0) {
				
			BDLocation curLocation = activity.mService.getCurrentlocation();
			if (curLocation != null) {
				Driver curDriver = activity.getCurDriver();
				String url = "http://203.0.113.10:8880/app/uploadGps.faces"
						+ "?driverId=" + curDriver.getId() + "&longti="
						+ curLocation.getLongitude() + "&lati="
						+ curLocation.getLatitude() + "&cityCode=" + curLocation.getCityCode();
				Utils.doHttpGet(activity, url);
				// Stamped after the request returns, whatever its outcome, and read by TaskOnline
				// on the main thread.
				lastUploadTime = System.currentTimeMillis();
			}

			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(String result) {
			
		}
	}
	
	/**
	 * Requests weather for the coordinates passed as params[0] (latitude) and params[1]
	 * (longitude).
	 */
	private class TaskWeather extends AsyncTask<Double, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Double... params) {
			String url = "https://http://203.0.113.10:8880"
					+ "&module=Driver&action=GetWeatherInfo" + "&lat="+params[0]
					+ "&lng=" + params[1] + "&terminal=";
			return Utils.doHttpsGet(activity, url);
		}

		protected void onProgressUpdate(Integer... progress) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在删除，请稍候…",
					false, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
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
			if (TextUtils.isEmpty(resultCode)|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				try {
					// Expects Msg.results[0].weather_data[0]; a missing level throws, and the
					// exception is caught and printed.
					JSONObject msg = result.getJSONObject("Msg");
					JSONArray results = msg.getJSONArray("results");
					JSONObject first = results.getJSONObject(0);
					JSONArray weatherData = first.getJSONArray("weather_data");
					JSONObject next = weatherData.getJSONObject(0);
					String temperature = next.getString("temperature");
					String weather = next.getString("weather");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
		}
	}
}
