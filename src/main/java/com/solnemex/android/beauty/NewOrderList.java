/*
 * Shows a paged, pull-down list of new driver orders fetched from the server, and lets an on-duty
 * driver accept one. onCreateView builds the list and adapter and starts the first load.
 * loadOrderData fetches one page on a background thread and posts the parsed orders to mHandler,
 * which appends them to listHistoryOrder on the UI thread and clears the isRefreshing and
 * isLoadingMore flags. Pull-to-refresh, auto load-more and the "action_order_data_changed"
 * broadcast all lead to gotoFirstPage or to the next page, and the two flags keep these from
 * overlapping. The accept button runs TaskAcceptOrder, which on success opens the order's detail
 * and broadcasts the change, so this list reloads from page one.
 */
package com.solnemex.android.beauty;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.beauty_utils.Constants;
import com.solnemex.android.beauty.beauty_utils.Order;
import com.solnemex.android.beauty.beauty_utils.PullDownListView;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.ViewLoading;
import com.solnemex.android.beauty.entity.Driver;
import com.solnemex.android.beauty.entity.DriverOrder;
import com.solnemex.android.beauty.entity.PageList;
import com.solnemex.android.beauty.order.OrderDetail;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewOrderList extends Fragment implements PullDownListView.OnRefreshListioner {
	private ActivityMain activity;

	private ViewLoading viewLoading;

	private PullDownListView listView;
	private ListView mListView;

	/**
	 * 在listview中显示的历史订单
	 */
	private ArrayList<DriverOrder> listHistoryOrder = new ArrayList<DriverOrder>();

	// 以年月日为基础，统计每日的订单总数和总价
	private ArrayList<DayTotal> listDayTotal = new ArrayList<DayTotal>();

	/**
	 * 以yearDay表示某一天
	 */
	class DayTotal {
		public int yearDay;
		public int totalOrderCount;
		public double totalOrderFee;

		public DayTotal(int yearDay, int totalOrderCount, double totalOrderFee) {
			this.yearDay = yearDay;
			this.totalOrderCount = totalOrderCount;
			this.totalOrderFee = totalOrderFee;
		}
	}

	private MyAdapter adapter;

	public NewOrderList() {
		super();
	}

	/**
	 * Created by initMediaPlayer each time playOrder gets audio focus; the completion listener
	 * releases it after playback.
	 */
	MediaPlayer mMediaPlayer = null;

	// 按日期倒排序
	String sortOrder = "time DESC";

	/**
	 * The only message code mHandler acts on; loadOrderData posts it once per call, whatever the
	 * outcome.
	 */
	private final int WHAT_LOAD_DATA = 101;

	private final int WHAT_ARG1_ERROR = 201;
	private final int WHAT_ARG1_OK = 202;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		driverPhoneNum = activity.prefs.getString("register_phone_num", "");

		// Registered for the fragment's whole life, until onDestroy, so the list reloads whenever
		// any sender, TaskAcceptOrder included, sends this action.
		activity.registerReceiver(receiver, new IntentFilter(
				"action_order_data_changed"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Paired with the registration in onCreate so the receiver does not outlive the fragment.
		activity.unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		log("History onResume");

	}

	@Override
	public void onPause() {
		super.onPause();
		log("History onPause");

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any change to order data discards the loaded pages and starts again from page 1.
			gotoFirstPage();
		}
	};

	/**
	 * Fetches the page currently held in pageList. The finally block always posts WHAT_LOAD_DATA,
	 * even after an exception, so the handler always clears the flags; after a failure the posted
	 * list holds only the orders parsed before the error, possibly none.
	 */
	private void loadOrderData() {
		new Thread() {
			@Override
			public void run() {
				if (pageList.getCurPage() == 1) {
					// The loading view is only shown for the first page, and it must be touched on
					// the UI thread.
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							viewLoading.showLoading();

						}
					});
				}
				final ArrayList<DriverOrder> loadedOrders = new ArrayList<DriverOrder>();
				try {
					activity.getCurDriver();
					// 获取订单列表
					String url = "http://203.0.113.10:8880"
							+ "/app/driverOrderList.faces?orderStatus=0"
							+ "&curPage=" + pageList.getCurPage();
					JSONObject result = Utils.doHttpGet(activity, url);

					String resultCode = null;
					try {
						resultCode = result.getString("Result");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					log("resultCode:==" + resultCode);
					// An empty or missing Result counts as a server error, and network_error gets
					// its own toast. Only OK is parsed; any other code leaves loadedOrders empty.
					if (TextUtils.isEmpty(resultCode)
							|| TextUtils.equals(resultCode,
									"server_error")) {
						Utils.toastServerError(activity);
					} else if (TextUtils.equals(resultCode,
							"network_error")) {
						Utils.toastNetworkError(activity);
					} else if (TextUtils.equals(resultCode, "OK")) {

						if (result.has("orderList")) {

							JSONArray orderArray = result
									.getJSONArray("orderList");

							// Each element becomes one DriverOrder in server order; an exception
							// on one element jumps to the outer catch, keeping the orders already
							// added.
							for (int i = 0; i < orderArray.length(); i++) {
								JSONObject json = orderArray
										.getJSONObject(i);
								DriverOrder driverOrder = new DriverOrder(json);
								loadedOrders.add(driverOrder);


							}
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mHandler.obtainMessage(WHAT_LOAD_DATA, loadedOrders).sendToTarget();
				}

			};

		}.start();
	}

	/**
	 * 完全重新来过
	 */
	private void gotoFirstPage() {
		// Clearing before the fetch empties the list at once, so the handler's append rebuilds
		// page 1 instead of adding it after old rows.
		listHistoryOrder.clear();
		adapter.notifyDataSetChanged();
		pageList.setCurPage(1);

		// While set, onLoadMore ends its gesture at once without fetching, until the handler
		// clears the flag.
		isRefreshing = true;
		loadOrderData();

	}

	private boolean isRefreshing = false, isLoadingMore = false;

	@Override
	public void onRefresh() {
		// A load-more in progress wins: the pull gesture is closed at once and no request is sent,
		// so two fetches never move pageList at the same time.
		if (isLoadingMore) {
			listView.onRefreshComplete();
			return;
		}

		gotoFirstPage();

	}

	@Override
	public void onLoadMore() {
		if (isRefreshing) {
			listView.onLoadMoreComplete();
			return;
		}

		// The page is advanced before the fetch. For example, after pages 1 and 2 curPage becomes
		// 3 and the request carries curPage=3. It stays at 3 even if that page comes back empty.
		int nextPage = pageList.getCurPage() + 1;

		pageList.setCurPage(nextPage);

		isLoadingMore = true;
		loadOrderData();

	}

	/**
	 * Built with the no-argument constructor, so messages run on the looper of the thread that
	 * created the fragment, where views may be touched.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			case WHAT_LOAD_DATA:
				log("----loagding---");
				// New rows are appended: after gotoFirstPage, page 1 lands in an empty list, and
				// later pages extend it.
				if (msg.obj != null)
					listHistoryOrder.addAll((ArrayList<DriverOrder>) msg.obj);
				if (adapter != null)
					adapter.notifyDataSetChanged();

				viewLoading.hide();
				// The toast only appears when load-more leaves the whole list empty. With 10 rows
				// loaded and an empty next page the size is still 10, so nothing is shown.
				if (listHistoryOrder.size() > 0)
					viewLoading.hide();
				else {
					if (isLoadingMore)
						Utils.toast(activity, "没有更多了", Toast.LENGTH_LONG);
				}

				if (isRefreshing)
					listView.onRefreshComplete();

				if (isLoadingMore) {
					listView.onLoadMoreComplete();
				}

				// Both flags are reset here, so refresh and load-more only work again once this
				// message arrives for every fetch.
				isRefreshing = false;
				isLoadingMore = false;

				break;
			}
		}
	};

	private String driverPhoneNum;

	/**
	 * Caches one row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public TextView tvOrderStatus;
		public TextView tvStartTime;
		public TextView tvOrderType;
		public TextView tvStartAddr;
		public TextView tvEndAddr;
        public LinearLayout pinLayout;
        public TextView tvPeopleNum;
        public TextView tvPrice;
        public TextView tvBondId;
        public TextView tvReserveTime;
		public Button acceptBtn;
	}

	/**
	 * Reads listHistoryOrder directly, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	class MyAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return listHistoryOrder.size();
		}

		public Object getItem(int position) {
			return listHistoryOrder.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final DriverOrder order = listHistoryOrder.get(position);
			ViewHolder holder;
			// A null convertView means a fresh row is inflated and its holder built; otherwise the
			// recycled row's holder is reused.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.item_new_order, null);
				holder = new ViewHolder();

				holder.tvOrderStatus = (TextView) convertView
						.findViewById(R.id.tv_order_status);

				holder.tvStartTime = (TextView) convertView
						.findViewById(R.id.tv_start_time);

				holder.tvOrderType = (TextView) convertView
						.findViewById(R.id.tv_order_type);

				holder.tvStartAddr = (TextView) convertView
						.findViewById(R.id.tv_addr_start);

				holder.tvEndAddr = (TextView) convertView
						.findViewById(R.id.tv_addr_end);

               holder.pinLayout = (LinearLayout)convertView
                       .findViewById(R.id.pin_layout);

               holder.tvPeopleNum = (TextView)convertView
                       .findViewById(R.id.people_num);

               holder.tvPrice = (TextView)convertView
                       .findViewById(R.id.price);

               holder.tvBondId = (TextView)convertView
                       .findViewById(R.id.bondId);

               holder.tvReserveTime = (TextView) convertView
                       .findViewById(R.id.tv_reserve_time);

				holder.acceptBtn = (Button) convertView
						.findViewById(R.id.btn_accept_order);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

            // Rows are recycled, so both branches set both visibilities. Any type other than "p"
            // shows the reserve time and hides the pin layout, which keeps its space as INVISIBLE;
            // "p" shows the pin layout and removes the reserve time with GONE.
            if (!order.getOrderType().equals("p")){//预约车
                holder.pinLayout.setVisibility(View.INVISIBLE);
                holder.tvReserveTime.setVisibility(View.VISIBLE);
                holder.tvReserveTime.setText(order.getUseTimeStr());
            }
            else {//拼车
                holder.pinLayout.setVisibility(View.VISIBLE);
                holder.tvReserveTime.setVisibility(View.GONE);
            }


			log("order is null===:" + (order != null));
			if (order.getOrderStatus() != null) {
				holder.tvOrderStatus.setText(Constants.OrderStatus.convertEnum(
                        order.getOrderStatus()).getCnName());
			}

            holder.tvStartTime.setText(order.getStartTime());

			// Only "r" gets the reservation label; any other type, "p" included, gets the carpool
			// label.
			if (order.getOrderType().equals("r"))
				holder.tvOrderType.setText("预约车");
			else
				holder.tvOrderType.setText("拼车");
			holder.tvStartAddr.setText(order.getStartAddr());
			holder.tvEndAddr.setText(order.getEndAddr());

            // Only "p" rows refresh people count and price; other rows may keep recycled text, but
            // it stays hidden with pinLayout.
            if (order.getOrderType().equals("p")) {
                // A null count shows as an empty string rather than the text "null".
                String peopleCount = order.getPeopleCount() ==  null  ? "" : order
                        .getPeopleCount() + "";
                System.out.println("peopleCount==" + peopleCount);
                holder.tvPeopleNum.setText(peopleCount);
                holder.tvPrice.setText(order.getPrice()+"");
            }

			// A null or zero bond id hides this view; any other value shows it.
			if (order.getBondId() == null || (order.getBondId().intValue()==0))
				holder.tvBondId.setVisibility(View.GONE);
			else
				holder.tvBondId.setVisibility(View.VISIBLE);

			// The listener is replaced on every bind, so the captured order always matches the
			// row's current position.
			holder.acceptBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Driver driver = activity.getCurDriver();
					// Only on-duty drivers may accept. The chosen order goes into dealOrder
					// because the task takes no parameters and reads it from there.
					if (driver.isOnDuty()) {
						dealOrder = order;

						taskAcceptOrder = new TaskAcceptOrder();
						taskAcceptOrder.execute();
					} else
						Utils.toast(activity, "您还未设置上班", Toast.LENGTH_SHORT);
				}
			});

			return convertView;
		}
	}

	/**
	 * Set by the accept button just before TaskAcceptOrder starts and read in its background step;
	 * a later tap overwrites it.
	 */
	DriverOrder dealOrder;

	private ProgressDialog mProgressDialog;
	/**
	 * The most recently started accept task, kept so that cancelling the progress dialog can stop
	 * it.
	 */
	private TaskAcceptOrder taskAcceptOrder;

	private class TaskAcceptOrder extends
			AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Makes onProgressUpdate open the dialog on the UI thread; the value 1 itself is not
			// read.
			publishProgress(1);

			Driver driver = activity.getCurDriver();
			String orderType = dealOrder.getOrderType();

			// Identifies the driver, the order and its type, taken from the order the button
			// stored.
			final String url = "http://203.0.113.10:8880" + "/app/driverAcceptOrder.faces?"
					+ "driverId" + "=" + driver.getId() + "&"
					+ "orderId" + "=" + dealOrder.getId() + "&"
					+ "orderType" + "=" + orderType;

			return Utils.doHttpGet(activity, url);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// A cancelable dialog; cancelling it calls cancel(true), after which AsyncTask skips
			// onPostExecute.
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在接单，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskAcceptOrder != null)
								taskAcceptOrder.cancel(true);
						}
					});
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The dialog is closed before the result is handled, whatever the outcome.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			String resultCode = null;
			try {
				log("result json===" + result);
				resultCode = result.getString("Result");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// Same mapping as the list load, except that unrecognised codes are shown to the
			// driver as a raw toast.
			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				// An OK reply without driverOrder changes nothing on screen.
				if (result.has("driverOrder")) {
					activity.removeTopFragment();
					DriverOrder driverOrder = new DriverOrder(
							result.optJSONObject("driverOrder"));
					// Adds one to the on-duty order count: a stored 2 becomes 3, and a missing key
					// starts from 0, giving 1. commit() writes synchronously.
					int orderCount = activity.prefs.getInt(
							"on_duty_order_coumt", 0) + 1;
					activity.prefs.edit()
							.putInt("on_duty_order_coumt", orderCount)
							.commit();

					OrderDetail orderDetail = new OrderDetail();
					orderDetail.setDriverOrder(driverOrder);
					activity.addFragment(orderDetail);

					// Also reaches this fragment's own receiver while it is registered, which
					// reloads the list from page 1.
					activity.sendBroadcast(new Intent(
							"action_order_data_changed"));

				}
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	private PageList pageList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(
				R.layout.history, container, false);

		viewLoading = (ViewLoading) layout.findViewById(R.id.view_loading);
		listView = (PullDownListView) layout.findViewById(R.id.pullDownlistView);
		listView.setRefreshListioner(this);
		// The adapter is attached to the ListView wrapped inside the pull-down view, not to the
		// wrapper.
		mListView = listView.mListView;
		listView.setAutoLoadMore(true);// 设置支持自动加载更多

		adapter = new MyAdapter(activity);
		mListView.setAdapter(adapter);

		// The page size comes from a string resource and must parse as an integer, or
		// Integer.parseInt throws and view creation stops.
		String rowPerPageStr = getResources().getString(R.string.row_per_page);
		pageList = new PageList(Integer.parseInt(rowPerPageStr));

		// The first load uses whatever page PageList starts on; the loading view appears only if
		// that page is 1.
		loadOrderData();

		return layout;
	}

	/**
	 * Plays the order's voice file only after audio focus is granted. Preparation is asynchronous,
	 * so playback starts in onPrepared rather than here.
	 */
	private void playOrder(Order order) {

		// 1. 调用AudioManager.requestAudiofocus获取audiofocus。
		AudioManager am = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
		int result = am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {

			@Override
			public void onAudioFocusChange(int focusChange) {

			}
		}, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {// 如果audiofocus获取成功，则创建一个MediaPlayer开始播放。
			// 创建MediaPlayer对象并初始化，让MediaPlayer处于空闲状态
			initMediaPlayer(order);

			// 准备及开始MediaPlayer
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				// 当MediaPlayer组件装载媒体完成时触发
				public void onPrepared(MediaPlayer mp) {
					log("onPrepared(" + mp + ")");
					mp.start();
				}
			});

			// 为mPlayer创建一个错误监听器，该监听器的onError方法在MediaPlayer对象进行异步操作遇到错误后被调用。
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					log("onError(" + mp + "," + what + "," + extra + ")");
					// Returning true marks the error as handled, so MediaPlayer does not go on to
					// call the completion listener.
					mp.reset();// 重置MediaPlayer对象使其处于Idle状态
					return true;
				}
			});

			// 给mPlayer注册播放完毕事件监听器
			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							mp.release();// 释放MediaPlayer对象
						}
					});
			// Called last so that all three listeners are in place before preparation can finish.
			mMediaPlayer.prepareAsync();
		}

	}

	private void initMediaPlayer(Order order) {
		mMediaPlayer = new MediaPlayer();

		try {
			// Only the name after the last '/' is kept: a voiceUrl ending in /a/b.mp3 plays b.mp3
			// under the external path prefix. With no '/', lastIndexOf gives -1 and the whole
			// string is used.
			int lastsign = order.voiceUrl.lastIndexOf("/");
			String filename = order.voiceUrl.substring(lastsign + 1);
			// 播放外部存储目录下同名的音频文件
			mMediaPlayer.setDataSource(Utils.getExternalPathPrefix(activity)
					+ filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear search by day; returns null when no entry matches.
	 */
	private DayTotal getDayTotal(int yearDay) {
		for (DayTotal dayTotal : listDayTotal) {
			if (dayTotal.yearDay == yearDay)
				return dayTotal;
		}
		return null;
	}

	/**
	 * Time.yearDay ranges from 0 to 365, so the same date in different years gives the same value.
	 */
	private int getYearDay(long timeLong) {
		Time time = new Time();
		time.set(timeLong);
		return time.yearDay;
	}

	private void log(String string) {
		// Logs at error level, tagged with the runtime class's simple name.
		Log.e(getClass().getSimpleName(), string);
	}
}
