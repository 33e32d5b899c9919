/*
 * Shows one year's income as a chart, fetched from the server one year at a time. onCreate sets
 * thisYear to the current year. Creating the view, and each previous-year or next-year click,
 * cancels any running task and starts a new one; the clicks first change thisYear. The task shows
 * a loading text and disables the year buttons. When it finishes, it re-enables them and either
 * swaps in a new ViewGraphical chart built from the returned list or leaves an error message in
 * tv.
 */
package com.solnemex.android.beauty.wallet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.StatisticsMessage;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.ViewGraphical;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonthlyStatics extends Fragment {
	private ActivityMain activity;
	private TaskGetData mTaskGetData;
	LinkedList<StatisticsMessage> listData = new LinkedList<StatisticsMessage>();
	private int thisYear;
	private TextView tv;
	private TextView tvYear;
	private ImageView ivYearPre;
	private ImageView ivYearNext;
	private LinearLayout layout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (ActivityMain) getActivity();
		
		Time time = new Time();
		time.setToNow();
		
		thisYear = time.year;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.wallet_income_statics2, null);
		layout = (LinearLayout) parent.findViewById(R.id.layout);
		tvYear = (TextView) parent.findViewById(R.id.tv_year);
		tvYear.setText(thisYear+"");
		ivYearPre = (ImageView) parent.findViewById(R.id.iv_year_pre);
		ivYearPre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The year changes before the fetch starts; the request URL is built from the
				// thisYear field as it stands when the background work runs.
				tvYear.setText(""+(--thisYear));
				if (mTaskGetData != null) {
					mTaskGetData.cancel(true);
					mTaskGetData = null;
				}
				mTaskGetData = new TaskGetData();
				mTaskGetData.execute(thisYear);
			}
		});
		ivYearNext = (ImageView) parent.findViewById(R.id.iv_year_next);
		// findViewById on a view returns that view itself when its own id matches, so this
		// listener is attached to ivYearNext.
		ivYearNext.findViewById(R.id.iv_year_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tvYear.setText(""+(++thisYear));
				if (mTaskGetData != null) {
					mTaskGetData.cancel(true);
					mTaskGetData = null;
				}
				mTaskGetData = new TaskGetData();
				mTaskGetData.execute(thisYear);
			}
		});
		
		// tv is looked up inside layout, the same container that receives the chart.
		tv = (TextView) layout.findViewById(R.id.tv);

		if (mTaskGetData != null) {
			mTaskGetData.cancel(true);
			mTaskGetData = null;
		}
		mTaskGetData = new TaskGetData();
		mTaskGetData.execute(thisYear);

		return parent;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mTaskGetData != null) {
			mTaskGetData.cancel(true);
			mTaskGetData = null;
		}
	}

	private void log(String msg) {
		Log.d(getClass().getSimpleName(), msg);
	}

	private class TaskGetData extends AsyncTask<Integer, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Integer... params) {
			publishProgress(1);

			String driverId = activity.prefs.getString("driver_unique_code", "");
			String urlString = "https://http://203.0.113.10:8880" + "&module=Driver&action=GetYearIncome&" +
					"driverID=" + driverId + "&yearTime=" + thisYear;
			return Utils.doHttpsGet(activity, urlString);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			tv.setText("正在加载…");
			tv.setVisibility(View.VISIBLE);
			// The buttons stay disabled until onPostExecute, so no second year change can start
			// while a request is running.
			ivYearPre.setEnabled(false);
			ivYearNext.setEnabled(false);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			ivYearPre.setEnabled(true);
			ivYearNext.setEnabled(true);
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A missing Result key leaves resultCode null, and the result is shown as a server
			// error.
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				tv.setText("服务器出错");
			} else if (TextUtils.equals(resultCode, "network_error")) {
				tv.setText("网络出错");
			} else if (TextUtils.equals(resultCode, "OK")) {
				try {
					JSONObject msg = result.getJSONObject("Msg");
					JSONArray arr = msg.optJSONArray("TimeOrderList");
					listData.clear();
					// Walks the array from last to first, so listData holds the entries in reverse
					// server order; each double total is truncated to int, e.g. 1234.9 becomes
					// 1234.
					for (int index = arr.length() - 1; index >= 0; index--) {
						JSONObject obj = arr.getJSONObject(index);
						String time = obj.getString("StaticTime");
						double value = obj.getDouble("PayTotal");
						listData.add(new StatisticsMessage(time, (int)value));
					}
					
					try {
						// 为了刷新数据，手动清除之前显示的图表控件
						View viewGraphical = layout.getChildAt(1);
						// The previous chart is expected at child index 1; any other view there is
						// left in place, and the new chart is always appended at the end.
						if (viewGraphical instanceof ViewGraphical) {
							layout.removeView(viewGraphical);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// 新创建图表
					ViewGraphical view = new ViewGraphical(activity, null, "（月）", listData);
					layout.addView(view);
					
					tv.setVisibility(View.GONE);
					// Returning here keeps the loading text hidden; every failure path below
					// leaves tv visible with a message.
					return;
				} catch (JSONException e) {
					e.printStackTrace();
					tv.setText("服务器出错");
				}
			} else {
				tv.setText("获取失败（" + resultCode + "）");
			}
		}
	}
}
