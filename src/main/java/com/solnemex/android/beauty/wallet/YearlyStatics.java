/*
 * Shows the driver's income for every year as a chart. The view is inflated with its year selector
 * hidden, and TaskGetData fetches the data with yearTime=ALL over HTTPS. The task turns
 * "Msg"."TimeOrderList" into StatisticsMessage entries in listData, then adds a new ViewGraphical
 * to layout. tv works as the status line for loading and errors, and it is hidden on success.
 */
package com.solnemex.android.beauty.wallet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class YearlyStatics extends Fragment{
	
	private TaskGetData mTaskGetData;
	private ActivityMain activity;
    private LinearLayout layout;
	private TextView tv;
    private ViewGraphical view;
	LinkedList<StatisticsMessage> listData = new LinkedList<StatisticsMessage>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.wallet_income_statics2, null);
		layout = (LinearLayout) parent.findViewById(R.id.layout);
		// tv is looked up inside layout, so the status text and the chart share the same
		// container.
		tv = (TextView)layout.findViewById(R.id.tv);
		// The year selector is hidden because the request always asks for all years.
		parent.findViewById(R.id.layout_year).setVisibility(View.GONE);
		if (mTaskGetData!=null) {
			mTaskGetData.cancel(true);
			mTaskGetData = null;
		}
		mTaskGetData = new TaskGetData();
		mTaskGetData.execute();
		return parent;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTaskGetData!=null) {
			mTaskGetData.cancel(true);
			mTaskGetData = null;
		}
	}
    private class TaskGetData extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... v) {
			publishProgress(1);
			String driverId = activity.prefs.getString("driver_unique_code", "");
			String url = "https://http://203.0.113.10:8880&module=Driver&action=GetYearIncome&driverID="+driverId+"&yearTime=ALL";
			return Utils.doHttpsGet(activity, url);
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Loading is shown through tv, not a dialog, so the user cannot cancel it here.
			tv.setText("正在加载…");
			tv.setVisibility(View.VISIBLE);
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode)||TextUtils.equals(resultCode, "server_error")) {
				tv.setText("服务器出错");
			}else if (TextUtils.equals(resultCode, "network_error")) {
				tv.setText("网络出错");
			}else if (TextUtils.equals(resultCode, "OK")) {
				try {
					JSONObject arrTemp = result.getJSONObject("Msg");
					JSONArray arr = arrTemp.optJSONArray("TimeOrderList");
					// The list is cleared first, so a rebuilt view does not stack entries on top
					// of earlier ones.
					listData.clear();
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						String time = obj.getString("StaticTime");
						double value = obj.getDouble("PayTotal");
						// The cast truncates toward zero, so 1234.99 is charted as 1234.
						listData.add(new StatisticsMessage(time, (int)value));
					}
					tv.setVisibility(View.GONE);
					// Each successful result builds a new chart from listData and adds it to
					// layout.
					view = new ViewGraphical(activity, null,"（年）",listData);
					layout.addView(view);
				} catch (JSONException e) {
					e.printStackTrace();
					tv.setText("服务器出错");
				}
			}else {
				// Any other code is shown inside the brackets of the failure text.
				tv.setText("获取失败（"+resultCode+"）");
			}
		}
	}
}
