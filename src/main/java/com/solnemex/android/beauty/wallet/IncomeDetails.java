/*
 * Shows a driver's income entries as a list grouped by day, with each day headed by that day's
 * summed income. When the view is created, a background task fetches up to 100 entries from the
 * server using the driver code stored in the activity's preferences. Its result handler fills
 * listNotice, rebuilds the per-day totals in listDayTotal and refreshes the adapter. The adapter
 * reads both lists on the UI thread and shows a day header only on the first row of each day. The
 * task is cancelled and restarted whenever the view is recreated, and cancelled when the fragment
 * is destroyed.
 */
package com.solnemex.android.beauty.wallet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomeDetails extends Fragment {
	private ActivityMain activity;
	private TaskGetData mTaskGetData;
	private ArrayList<Notice> listNotice = new ArrayList<Notice>();
	private ArrayList<DayTotal> listDayTotal = new ArrayList<DayTotal>();
	private MyAdapter adapter;
	
	private ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires this fragment to live inside ActivityMain; the stored reference later
		// supplies the preferences, the context for the adapter and dialogs, and the toasts.
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview, null);
		
		// The shared list layout's hint text is hidden because an empty result is reported by a
		// toast instead.
		view.findViewById(R.id.tv_hint).setVisibility(View.GONE);
		
		ListView listview = (ListView) view.findViewById(R.id.listview);
		adapter = new MyAdapter(activity);
		listview.setAdapter(adapter);
		
		// A task left over from an earlier view is cancelled so that only one fetch can write into
		// the shared lists.
		if (mTaskGetData != null) {
			mTaskGetData.cancel(true);
			mTaskGetData = null;
		}
		mTaskGetData = new TaskGetData();
		mTaskGetData.execute();
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mTaskGetData != null) {
			mTaskGetData.cancel(true);
			mTaskGetData = null;
		}
	}
	
	class MyAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		
		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listNotice.size();
		}

		@Override
		public Object getItem(int position) {
			return listNotice.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag
			// only when no old row is passed in.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_income_details, null);
				holder = new ViewHolder();
				holder.layoutTitleBar = (LinearLayout) convertView.findViewById(R.id.layout_title_bar);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
				holder.tvMoney = (TextView) convertView.findViewById(R.id.tv_money);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tvDate = (TextView) convertView.findViewById(R.id.tv_order_status);
				holder.tvFeeSum = (TextView) convertView.findViewById(R.id.tv_fee_sum);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Notice notice = listNotice.get(position);
			Notice noticePre = null;
			if (position > 0)
				noticePre = listNotice.get(position - 1);
			
			Time time = new Time();
			time.set(notice.time);
			holder.tvTime.setText(time.format("%H:%M"));
			holder.tvDate.setText(time.format("%Y-%m-%d日"));
			holder.tvContent.setText(notice.content);
			holder.tvMoney.setText(notice.money + "");
			// Reset first because a recycled row may still show another day's total; it stays 0.00
			// when no DayTotal matches this row's day.
			holder.tvFeeSum.setText("0.00");
			
			// getDayTotal scans listDayTotal in order and returns the first entry whose day of
			// year matches, or null.
			DayTotal dayTotal = getDayTotal(time.yearDay);
			if (dayTotal != null)
				holder.tvFeeSum.setText(Utils.formatMoney(dayTotal.totalOrderFee));
			
			Time timePre = new Time();
			if (noticePre != null)
				timePre.set(noticePre.time);
			// The header bar shows on the first row and wherever the previous row falls on a
			// different day of year; e.g. rows at 09:00 and 15:00 on the same day show it only
			// above the 09:00 row.
			if (noticePre != null && timePre.yearDay == time.yearDay)
				holder.layoutTitleBar.setVisibility(View.GONE);
			else
				holder.layoutTitleBar.setVisibility(View.VISIBLE);
			
			return convertView;
		}
		
	}
	static class ViewHolder {
		public LinearLayout layoutTitleBar;
		public TextView tvTime;
		public TextView tvDate;
		public TextView tvContent;
		public TextView tvMoney;
		public TextView tvFeeSum;
	}
	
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
	
	private DayTotal getDayTotal(int yearDay) {
		for (DayTotal dayTotal : listDayTotal) {
			if (dayTotal.yearDay == yearDay)
				return dayTotal;
		}
		return null;
	}
	
	private int getYearDay(long timeLong) {
		Time time = new Time();
		time.set(timeLong);
		
		return time.yearDay;
	}
	
	class Notice {
		public long time;
		public String content;
		public double money;
		
		public Notice(long time, String content, double money) {
			this.time = time;
			this.content = content;
			this.money = money;
		}
	}
	
	private class TaskGetData extends AsyncTask<Void, Integer, JSONObject> {

	    @Override
	    protected JSONObject doInBackground(Void... params) {
	    	// publishProgress hands over to the UI thread, so onProgressUpdate can show the
	    	// progress dialog while the request runs.
	    	publishProgress(1);
	    	
	    	// If no driver code is stored, the driverId parameter is empty, and the request is
	    	// still sent.
	    	String driverId = activity.prefs.getString("driver_unique_code", "");
	    	int pageSize = 100;
	    	int curPage = 0;
	        String urlString = "http://203.0.113.10:8880"
	        		+ "/app/GetIncomeDetail.faces"
	        		+ "?driverId=" + driverId
	        		+ "&pageSize=" + pageSize
	                + "&curPage=" + curPage;
	        return Utils.doHttpGet(activity, urlString);
	    }

	    @Override
	    protected void onProgressUpdate(Integer... values) {
	    	// The dialog can be cancelled by the user; doing so cancels the task, and a cancelled
	    	// AsyncTask never reaches onPostExecute.
	    	mProgressDialog = ProgressDialog.show(activity, null, "正在获取，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskGetData != null) {
						mTaskGetData.cancel(true);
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
				// A missing Result key leaves resultCode null, which the first branch below treats
				// as a server error.
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				try {
					// Without IncomeList, the previous lists and rows stay as they were, and only
					// the empty-list toast below can follow.
					if (result.has("IncomeList")) {
						JSONArray arr = result.optJSONArray("IncomeList");
						listNotice.clear();
						for (int index = 0; index < arr.length(); index++) {
							JSONObject obj = arr.getJSONObject(index);
							long time = obj.getLong("PayTime");
							double value = obj.getDouble("income");
							// Every entry gets the same fixed content label; only the time and the
							// amount come from the server.
							listNotice.add(new Notice(time, "车费收入", value));
						}
						
						// 统计同一天的订单汇总
						int lastYearDay = 0;
						// Consecutive entries with the same day of year are folded into one
						// running total, so a day's total is complete only when all its entries
						// arrive next to one another. Starting at day 0 with count 0 does no harm:
						// a first entry on day 0 takes the equal branch and becomes count 1 with
						// its own amount.
						int totalOrderCount = 0;
						double totalOrderFee = 0;
						listDayTotal.clear();
						for (int i = 0; i < listNotice.size(); i++) {
							Notice order = listNotice.get(i);
							int tempYearDay = getYearDay(order.time);
							if (tempYearDay == lastYearDay) {
								totalOrderCount++;
								totalOrderFee += order.money;
							} else {
								// A day's total is saved when a different day begins; e.g. entries
								// of 10 and 5 on day 40, then 8 on day 41, save DayTotal(40, 2,
								// 15) on reaching day 41.
								if (totalOrderCount > 0)
									listDayTotal.add(new DayTotal(lastYearDay, totalOrderCount, totalOrderFee));
								
								lastYearDay = tempYearDay;
								totalOrderCount = 1;
								totalOrderFee = order.money;
							}
						}
						// The last day has no following entry to trigger its save, so it is added
						// after the loop.
						if (totalOrderCount > 0)
							listDayTotal.add(new DayTotal(lastYearDay, totalOrderCount, totalOrderFee));
						
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					
					if (listNotice.size() == 0) {
						Utils.toast(activity, "暂无数据", Toast.LENGTH_SHORT);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.toastServerError(activity);
				}
			} else {
				// Any other Result value is shown to the user unchanged.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
	    }
	}
}
