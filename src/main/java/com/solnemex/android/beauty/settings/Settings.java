/*
 * Lists three driver settings pages and opens each as a fragment; those pages save their values to
 * the activity's SharedPreferences and then call runTaskSetDriverRarelyDuty on this fragment. The
 * task reads the saved values on a background thread and posts them with the driver id, showing a
 * cancelable progress dialog meanwhile. On an "OK" reply it closes the page that made the request,
 * found by its class name tag; any other reply becomes a toast.
 */
package com.solnemex.android.beauty.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置：打开换班、下车接单、返程接单三个设置页；各页保存后调用 runTaskSetDriverRarelyDuty 提交到服务器。
 * 各页以 Settings.class.getName() 为 tag 找到本 Fragment，所以要经 activity.addFragment(new Settings()) 打开。
 */
public class Settings extends Fragment {

	/** runTaskSetDriverRarelyDuty 的 type：0 下车接单，1 返程接单，2 换班 */
	private static final int TYPE_OFF_CAR = 0;
	private static final int TYPE_RETURN = 1;
	private static final int TYPE_CHANGE_SHIFTS = 2;

	private ActivityMain activity;
	/**
	 * Shared between the task, which shows the dialog, and onDestroy, which dismisses it so that
	 * the dialog does not outlive the fragment.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Holds the latest task, so that the dialog's cancel listener cancels that one.
	 */
	private TaskSetDriverRarelyDuty mTaskSetDriverRarelyDuty;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.settings_main, container, false);

		layout.findViewById(R.id.item_change_shifts).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new ChangeShiftsOrder());
			}
		});
		layout.findViewById(R.id.item_off_car_order).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new OffCarOrder());
			}
		});
		layout.findViewById(R.id.item_return_order).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new ReturnOrder());
			}
		});

		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * 读取设置页刚保存的 prefs，提交到服务器；成功后关闭该设置页。
	 */
	public void runTaskSetDriverRarelyDuty(int type) {
		// Each call makes a new task, because an AsyncTask can run only once. A second call while
		// a task is running replaces the field, so the dialog's cancel then reaches only the newer
		// task.
		mTaskSetDriverRarelyDuty = new TaskSetDriverRarelyDuty(type);
		mTaskSetDriverRarelyDuty.execute();
	}

	private class TaskSetDriverRarelyDuty extends AsyncTask<Void, Integer, JSONObject> {
		private int type;

		public TaskSetDriverRarelyDuty(int type) {
			this.type = type;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Progress is published first so that onProgressUpdate shows the dialog on the main
			// thread before the request starts.
			publishProgress(1);
			SharedPreferences prefs = activity.prefs;
			String driverId = prefs.getString("driver_unique_code", "");
			String url = "http://203.0.113.10:8880/app/setDriverRarelyDuty.faces";

			List<NameValuePair> paramsArray = new ArrayList<NameValuePair>();
			paramsArray.add(new BasicNameValuePair("driverId", driverId));
			paramsArray.add(new BasicNameValuePair("type", type + ""));
			// Each type adds its own keys from prefs, and a missing pref becomes "" or 0; a type
			// other than 0, 1 or 2 sends only driverId and type.
			if (type == TYPE_OFF_CAR) {
				paramsArray.add(new BasicNameValuePair("phoneNum",
						prefs.getString("settings_offcar_phone_num", "")));
			} else if (type == TYPE_RETURN) {
				paramsArray.add(new BasicNameValuePair("returnAddr",
						Utils.formatString2Addr(prefs.getString("settings_return_addr", ""))));
				paramsArray.add(new BasicNameValuePair("returnRadius",
						prefs.getInt("settings_return_radius", 0) + ""));
			} else if (type == TYPE_CHANGE_SHIFTS) {
				paramsArray.add(new BasicNameValuePair("changeShiftsAddr",
						Utils.formatString2Addr(prefs.getString("settings_change_shifts_addr", ""))));
				paramsArray.add(new BasicNameValuePair("changeShiftsTime",
						prefs.getString("settings_change_shifts_time", "")));
				paramsArray.add(new BasicNameValuePair("timeInAdvance",
						prefs.getString("settings_change_shifts_time_in_advance", "")));
			}

			log("url==" + url + " type==" + type);
			return Utils.doHttpPost(activity, url, paramsArray);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Cancelable, so the back key cancels the dialog; cancel(true) also interrupts the
			// background thread, and a cancelled AsyncTask skips onPostExecute.
			mProgressDialog = ProgressDialog.show(activity, null, "正在提交设置，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mTaskSetDriverRarelyDuty != null) {
								mTaskSetDriverRarelyDuty.cancel(true);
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
				// A reply without "Result" leaves resultCode null, which the first branch treats
				// the same as "server_error".
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				Utils.toast(activity, "设置成功！", Toast.LENGTH_SHORT);
				// Any type other than 0 or 1 maps to ChangeShiftsOrder. The page is looked up by
				// its class name as tag, and when no fragment has that tag, nothing is removed.
				Class<?> page = type == TYPE_OFF_CAR ? OffCarOrder.class
						: type == TYPE_RETURN ? ReturnOrder.class : ChangeShiftsOrder.class;
				Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(page.getName());
				if (fragment != null) {
					activity.removeFragment(fragment);
				}
			} else {
				// Any other code is shown to the user as it came, for the longer toast duration.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}
}
