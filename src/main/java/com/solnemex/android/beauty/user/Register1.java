/*
 * Runs the first registration screen: the user enters a phone number, asks the server to send an
 * SMS code, and then submits number and code. The get-code button starts TaskGetVercode, and a
 * good reply starts a 120-second CountDownTimer whose ticks go through mHandler to relabel that
 * button. The next button starts TaskRegiter, and a good reply saves the returned Member to the
 * activity's prefs, hands it to the application and replaces this screen with Home. Each task
 * reads the input fields in doInBackground and then branches in onPostExecute on the reply's
 * "Result" string. The tasks share mProgressDialog and the "register_phone_num" pref.
 */
package com.solnemex.android.beauty.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.ClearEditText;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.Member;

import org.json.JSONException;
import org.json.JSONObject;

public class Register1 extends Fragment {

	/**
	 * Message code that mHandler reads; arg1 holds the seconds left.
	 */
	private static final int WHAT_COUNT_DOWN = 101;

	private ActivityMain activity;

	private Button btnGetVercode, btnNext;

	private ProgressDialog mProgressDialog;

	private CountDownTimer mCountDownTimer;

	private TaskGetVercode mTaskGetVercode;

	private TaskChkPhoneNum mTaskChkPhoneNum;

	private TaskChkVercode mTaskChkVercode;

	private TaskRegiter mTaskRegiter;

	private ClearEditText etPhoneNum, etPwd, etVercode;

	private LinearLayout phoneLayout;

	private boolean phoneNumberChecked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires an ActivityMain host; onCreate runs before onCreateView, so activity
		// is set before the view code reads activity.prefs.
		activity = (ActivityMain) getActivity();

		// Publishing this instance lets TaskRegiter later remove it through
		// activity.removeFragment(activity.register1).
		activity.register1 = this;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so
	 * button updates posted from the timer run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case WHAT_COUNT_DOWN:
				int countDown = msg.arg1;
				// With arg1 87 the button reads "87 秒" and stays disabled; at 0 it is re-enabled
				// with the get-code label.
				if (countDown > 0) {
					btnGetVercode.setEnabled(false);
					btnGetVercode.setText(new StringBuilder().append(countDown).append(" 秒").toString());
				} else {
					btnGetVercode.setEnabled(true);
					btnGetVercode.setText("获取验证码");
				}
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.register_1, container, false);

		phoneLayout = (LinearLayout) layout.findViewById(R.id.phoneLayout);

		etPhoneNum = (ClearEditText) layout.findViewById(R.id.phoneNumEdit);

		etPhoneNum.addTextChangedListener(mTextWatcher);

		// Prefills the last saved number, and only if none is saved falls back to
		// Utils.getPhoneNum.
		String phoneNum = activity.prefs.getString("register_phone_num", "");
		if (TextUtils.isEmpty(phoneNum))
			phoneNum = Utils.getPhoneNum(activity);
		// setText fires mTextWatcher before btnGetVercode is assigned below, which is why that
		// watcher null-checks the button.
		etPhoneNum.setText(phoneNum);

		etVercode = (ClearEditText) layout.findViewById(R.id.et_vercode);

		etVercode.addTextChangedListener(mTextWatcherCheckCode);

		btnGetVercode = (Button) layout.findViewById(R.id.btn_get_vercode);

		btnGetVercode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only the length is checked, so any 11 characters pass.
				if (etPhoneNum.getText().toString().length() < 11) {
					Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
					return;
				}

				// Disabling at once blocks a second request while one is in flight; TaskGetVercode
				// re-enables it on every failure branch.
				btnGetVercode.setEnabled(false);

				if (mTaskChkPhoneNum != null) {
					mTaskChkPhoneNum.cancel(true);
					mTaskChkPhoneNum = null;
				}
				mTaskGetVercode = new TaskGetVercode();
				mTaskGetVercode.execute();

			}
		});

		btnNext = (Button) layout.findViewById(R.id.btn_next);

		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (etPhoneNum.getText().toString().length() < 11) {
					Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
					return;
				}

				// a number that was already registered needs no new verification code
				phoneNumberChecked = TextUtils.equals(etPhoneNum.getText().toString(), activity.prefs.getString("register_phone_num", ""));

				// The code is only required to reach 4 characters when the typed number differs
				// from the saved one.
				if (!phoneNumberChecked && etVercode.getText().toString().length() < 4) {
					Utils.toast(activity, "请输入正确的短信验证码！", Toast.LENGTH_SHORT);
					return;
				}

				mTaskRegiter = new TaskRegiter();
				mTaskRegiter.execute();
			}
		});

		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops onTick from posting label updates after the views are gone,
		// and dismissing the dialog avoids leaving its window open.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mTaskChkPhoneNum != null) {
			mTaskChkPhoneNum.cancel(true);
			mTaskChkPhoneNum = null;
		}
		if (mTaskChkVercode != null) {
			mTaskChkVercode.cancel(true);
			mTaskChkVercode = null;
		}
	}

	/**
	 * Caps the phone field at 11 characters and colours the phone row and get-code button orange
	 * at exactly 11 and gray below.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		private CharSequence temp;// 监听前的文本
		private int editStart;// 光标开始位置
		private int editEnd;// 光标结束位置

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Keeps the latest text so afterTextChanged can test its length.
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			log("afterTextChanged==");

			editStart = etPhoneNum.getSelectionStart();
			editEnd = etPhoneNum.getSelectionEnd();

			// A 12th character is removed from just before the cursor and the text is set again;
			// the edit fires this watcher once more with the shorter text.
			if (temp.length() > 11) {
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				etPhoneNum.setText(s);
				etPhoneNum.setSelection(tempSelection);
			} else if (temp.length() == 11 && null != phoneLayout && null != btnGetVercode) {

				phoneLayout.setBackgroundResource(R.drawable.editview_orange_bg_style);
				btnGetVercode.setBackgroundResource(R.drawable.rect_oranger_layout_selector);
			} else if (temp.length() < 11 && null != phoneLayout && null != btnGetVercode) {

				phoneLayout.setBackgroundResource(R.drawable.editview_bg_style);
				btnGetVercode.setBackgroundResource(R.drawable.rect_bg_gray_selector);

			}
		}
	};


	/**
	 * Caps the code field at 11 characters and turns the next button orange at exactly 4 and gray
	 * below 4; lengths 5 to 11 leave the last colour in place.
	 */
	TextWatcher mTextWatcherCheckCode = new TextWatcher() {
		private CharSequence temp;// 监听前的文本
		private int editStart;// 光标开始位置
		private int editEnd;// 光标结束位置

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			log("afterTextChanged==");

			editStart = etVercode.getSelectionStart();
			editEnd = etVercode.getSelectionEnd();

			if (temp.length() > 11) {
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				etVercode.setText(s);
				etVercode.setSelection(tempSelection);
			} else if (temp.length() == 4) {

				btnNext.setBackgroundResource(R.drawable.rect_oranger_layout_selector);
			} else if (temp.length() < 4 ) {

				btnNext.setBackgroundResource(R.drawable.rect_bg_gray_selector);

			}
		}
	};



	/**
	 * Asks the server whether the number is already registered and, on "OK", goes on to request a
	 * code.
	 */
	private class TaskChkPhoneNum extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {

			String url = "https://http://203.0.113.10:8880&module=Public&action=IsUniquePhone&userType=1" + "&PhoneNo=" + Uri.encode(etPhoneNum.getText().toString()) + "&companyID=";


			return Utils.doHttpsGet(activity, url);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog is cancelable, and cancelling it cancels this task.
			mProgressDialog = ProgressDialog.show(activity, null, "正在检查手机号是否已注册，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskChkPhoneNum != null)
						mTaskChkPhoneNum.cancel(true);
				}
			});
			btnGetVercode.setEnabled(false);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			String resultCode = null;
			try {
				// A reply without "Result" throws here, leaving resultCode null, which the next
				// check treats as a server error.
				resultCode = result.getString("Result");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
				return;
			}

			if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			} else if (TextUtils.equals(resultCode, "OK")) {
				// Any earlier code request is cancelled first so only one TaskGetVercode owns the
				// button.
				if (mTaskGetVercode != null) {
					mTaskGetVercode.cancel(true);
					mTaskGetVercode = null;
				}
				mTaskGetVercode = new TaskGetVercode();
				mTaskGetVercode.execute();
			} else {
				// Any other result is shown to the user as the message itself.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			}
		}
	}

	/**
	 * Sends the typed code and number for checking and, on "OK", moves to the next step through
	 * goNext.
	 */
	private class TaskChkVercode extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Shows the progress dialog on the UI thread before the network call starts.
			publishProgress(1);

			String url = "http://203.0.113.10:8880/app/checkVerCode.jsp" + "?key=" + Uri.encode(etVercode.getText().toString())+"&tel="+Uri.encode(etPhoneNum.getText().toString());

			return Utils.doHttpGet(activity, url);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在校验验证码，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskChkVercode != null)
						mTaskChkVercode.cancel(true);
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
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
				return;
			}

			if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				goNext();
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				// A rejected code is cleared and the field refocused for a new entry.
				etVercode.setText("");
				etVercode.requestFocus();
			}
		}
	}

	private void log(String text) {
		// Logs at error level under the tag "ActivityMain".
		Log.e("ActivityMain", text);
	}

	/**
	 * Requests an SMS code for the typed number, then locks the button for a 120-second countdown.
	 */
	private class TaskGetVercode extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);

			String url = "http://203.0.113.10:8880/app/sendVerCode.faces" +"?tel="+ Uri.encode(etPhoneNum.getText().toString());

			return Utils.doHttpGet(activity, url);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Signals that a request is in progress; the button stays disabled until a result
			// arrives.
			btnGetVercode.setText("正在获取…");
			btnGetVercode.setEnabled(false);
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
				return;
			}

			if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			} else if (TextUtils.equals(resultCode, "OK")) {
				btnGetVercode.setEnabled(false);

				btnGetVercode.setText("120 秒");
				// Cancelling the old timer keeps two countdowns from fighting over the label.
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
					mCountDownTimer = null;
				}
				// The extra 100 ms makes the first tick report 120 after integer division: 120100
				// / 1000 = 120.
				mCountDownTimer = new CountDownTimer(120 * 1000 + 100, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
						Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
						// Whole seconds left, rounded down; for example 45900 ms gives 45.
						msg.arg1 = (int) (millisUntilFinished / 1000);
						mHandler.sendMessage(msg);
					}

					@Override
					public void onFinish() {
						// The finish message carries 0, which re-enables the button in mHandler.
						Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
						msg.arg1 = 0;
						mHandler.sendMessage(msg);
					}
				};
				mCountDownTimer.start();
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			}
		}
	}

	/**
	 * Saves the phone number and password to prefs, then pushes Register2.
	 */
	public void goNext() {
		log("goNext()");

		SharedPreferences.Editor edit = activity.prefs.edit();
		edit.putString("register_phone_num", etPhoneNum.getText().toString());
		edit.putString("register_pwd", etPwd.getText().toString());
		// commit writes at once and returns before the next screen is added, so that screen can
		// read these values.
		edit.commit();

		activity.addFragment(new Register2());
	}

	/**
	 * Submits phone number and code; on success stores the returned member and opens Home.
	 */
	private class TaskRegiter extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);

			// Both values are URI-encoded, so special characters cannot break the query string.
			String url = "http://203.0.113.10:8880/app/register.faces" + "?tel="+ Uri.encode(etPhoneNum.getText().toString()) +"&verCode="+Uri.encode(etVercode.getText().toString());

			return Utils.doHttpGet(activity, url);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在提交，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskRegiter != null)
						mTaskRegiter.cancel(true);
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
			// Empty or "server_error" results show a server-error toast and leave the screen as it
			// is.
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
				return;
			}

			if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				try {
					// An "OK" reply without "member" changes nothing on screen.
					if (result.has("member")) {
						Member member = new Member(result.optJSONObject("member"));

						SharedPreferences.Editor edit = activity.prefs.edit();
						// Stores the server's copy of the mobile number, so a later Next press
						// with the same number skips the code length check.
						edit.putString("register_phone_num", member.getMobile());
						edit.putString("driver_unique_code", member.getId()+"");
						edit.putString("driver_unique_code", member.getId() + "");
						// Score and status are cached so later screens can read them from prefs.
						edit.putInt("member_score", member.getScore());
						edit.putString("member_status", member.getStatus());
						edit.commit();
						((DriverApp) activity.getApplication()).setCurMember(member);
						// This screen is removed before Home is added, so returning from Home does
						// not come back to registration.
						activity.removeFragment(activity.register1);
						activity.addFragment(new Home());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}


			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

}
