/*
 * Hosts a ViewPager of child fragments and a password check that switches CarBasicInfo to its
 * settings list. showDialog collects a password, and a long enough one starts TaskLogin. TaskLogin
 * encrypts and URL-encodes the password, sends it with the phone number and company id from
 * preferences through Utils.doHttpsGet, and shows a cancelable progress dialog while it waits. An
 * "OK" result closes the password dialog and refills CarBasicInfo, and other results show a toast.
 * onDestroy cancels a running task and closes the progress dialog so neither outlives the
 * fragment.
 */
package com.solnemex.android.beauty.user_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.ViewEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CarInfo extends Fragment {

	private AlertDialog dialog;
	private ProgressDialog mProgressDialog;
	private ActivityMain activity;
	private ArrayList<Fragment> listFragment = new ArrayList<Fragment>();
	
	private CarBasicInfo mFragmentCarBasicInfo;
	private CarDeviceStatus mFragmentCarDeviceStatus;
	private ViewPager mPager;
	private TaskLogin mTaskLogin;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		// The child is created in onCreate so listFragment is filled before onCreateView hands it
		// to the pager adapter, which then reports one page.
		mFragmentCarBasicInfo = new CarBasicInfo();
		listFragment.add(mFragmentCarBasicInfo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(
				R.layout.user_center_car_info, container, false);
		mPager = (ViewPager) layout.findViewById(R.id.viewpager);
		// The child fragment manager makes the pages belong to this fragment rather than to the
		// activity.
		mPager.setAdapter(new MyViewPagerAdapter(getChildFragmentManager()));
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		return layout;
	}

	@SuppressLint("NewApi") 
	private void showDialog() {
		
		// From API 14 on, the builder is given an extra theme argument; below that it uses its
		// default constructor.
		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.Builder(activity, 4).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		View layout = activity.getLayoutInflater().inflate(
				R.layout.dialog_layout_chk_pwd, null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		final ViewEditText etPwd = (ViewEditText) layout.findViewById(R.id.et_pwd);
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pwd = etPwd.getText().toString();
				int iPwd = pwd.length();
				// Passwords shorter than four characters get a toast and no request, so "abc"
				// stops here and "abcd" starts a task. Each valid tap stores a new TaskLogin in
				// mTaskLogin, so onDestroy and the progress dialog's cancel act on the latest one.
				if (iPwd < 4) {
					Utils.toast(activity, "请输入长度大于4位的密码！", Toast.LENGTH_SHORT);
				} else {
					mTaskLogin = new TaskLogin();
					mTaskLogin.execute(pwd);
				}
			}
		});
		
		dialog.setView(layout);
		dialog.show();
		// The window is resized after show() to 80% of the screen width, so 1080 pixels gives 864,
		// and its height wraps the content.
		dialog.getWindow().setLayout((int) (0.8f * activity.mDisplayMetrics.widthPixels), ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	private void setListAfterChkPwd() {
		if (mFragmentCarBasicInfo != null) {
			mFragmentCarBasicInfo.setListAfterChkPwd();
		}
	}
	
	private void setListBeforeChkPwd() {
		if (mFragmentCarBasicInfo != null) {
			mFragmentCarBasicInfo.setListBeforeChkPwd();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask does not reach onPostExecute, so the progress dialog is also
		// dismissed here rather than left open.
		if (mTaskLogin != null) {
			mTaskLogin.cancel(true);
			mTaskLogin = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void log(String log) {
		Log.d(this.getClass().getSimpleName(), log);
	}

	public class MyViewPagerAdapter extends FragmentPagerAdapter {

		public MyViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return listFragment.get(position);
		}

		@Override
		public int getCount() {
			return listFragment.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
	}

	public class MyOnPageChangeListener implements
			ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int position) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
		}
	}
	
	private class TaskLogin extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... args) {
			// publishProgress hands off to the UI thread, where onProgressUpdate opens the
			// progress dialog. It is called once, so one dialog is created per task.
			publishProgress(1);
			String companyId = activity.prefs.getString("register_company_name", "");
			String pwd = Utils.desEncrypt(activity, args[0]);

			try {
				pwd = java.net.URLEncoder.encode(pwd, "utf-8");
			} catch (UnsupportedEncodingException e) {
				// If UTF-8 encoding fails, pwd keeps the encrypted but unencoded value and the
				// request goes on.
				e.printStackTrace();
			}
			
			String phoneNum = activity.prefs.getString("register_phone_num", "");
			String url = "https://http://203.0.113.10:8880"
					+ "&module=Driver&action=DriverLoginCheck" 
					+ "&phoneNo=" + phoneNum 
					+ "&pwd=" + pwd
					+ "&companyid=" + companyId;
			return Utils.doHttpsGet(activity, url);
		}

		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在验证密码，请稍候…", false, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mTaskLogin != null) {
								mTaskLogin.cancel(true);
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

			// resultCode stays null when the response has no "Result" string, which leads to the
			// server-error branch below.
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Branch order: an empty value or "server_error" shows the server-error toast,
			// "network_error" shows the network toast, and "OK" closes the password dialog and
			// switches to the settings list. Any other value is shown to the user verbatim as a
			// long toast.
			if (!TextUtils.isEmpty(resultCode)
					&& !TextUtils.equals(resultCode, "server_error")) {
				if (TextUtils.equals(resultCode, "network_error")) {
					Utils.toastNetworkError(activity);
				} else {
					if (TextUtils.equals(resultCode, "OK")) {
						if (dialog != null) {
							dialog.dismiss();
						}
						setListAfterChkPwd();
					} else {
						Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
					}
				}
			} else {
				Utils.toastServerError(activity);
			}
		}
	}
}
