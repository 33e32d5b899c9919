/*
 * Drives the first step of a password reset: it checks that a phone number is registered, has the
 * server send an SMS code, verifies that code, and then swaps itself for ResetPassword2. Pressing
 * the get-code button runs TaskChkPhoneNum, and on "OK" that task starts TaskGetVercode. On "OK"
 * that task starts a 120-second CountDownTimer whose ticks go through mHandler to relabel the
 * button. The next button runs TaskChkVercode, which on "OK" removes this fragment and adds
 * ResetPassword2 with the phone number. The tasks share the hosting activity, the get-code
 * button's enabled state and mProgressDialog.
 */
package com.solnemex.android.beauty.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.ViewEditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reset the password step 1.
 */
public class ResetPassword1 extends Fragment {
	/**
	 * Message code that the countdown timer's callbacks post to mHandler. arg1 carries the seconds
	 * left.
	 */
	private final static int WHAT_COUNT_DOWN = 101;
	// 获取验证码的时候，显示一个倒计时（免得用户乱点）。
	private CountDownTimer mCountDownTimer;

	private ActivityMain activity;
	private ProgressDialog mProgressDialog; // 用于显示进度提示的对话框
	private ViewEditText etPhoneNum, etVercode;
	private Button btnGetVercode;
	/**
	 * Task references kept so a later run or a dialog's cancel listener can reach the running
	 * task.
	 */
	private TaskChkPhoneNum mTaskChkPhoneNum;
	private TaskGetVercode mTaskGetVercode;
	private TaskChkVercode mTaskChkVercode;

	// 获取验证码的时候，显示一个倒计时（免得用户乱点）。
	private Handler mHandler = new Handler() {
		// A positive arg1 keeps the button disabled and shows the seconds left. An arg1 of 0
		// re-enables it and restores its label.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_COUNT_DOWN:
				int countDown = msg.arg1;
				if (countDown > 0) {
					btnGetVercode.setEnabled(false);
					btnGetVercode.setText(countDown + " 秒");
				} else {
					btnGetVercode.setEnabled(true);
					btnGetVercode.setText("获取验证码");
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be an ActivityMain, because prefs, removeFragment and addFragment are used
		// from it later.
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.reset_password_1, container,
				false);

		etPhoneNum = (ViewEditText) layout.findViewById(R.id.et_phone_num);
		// Prefills the saved "register_phone_num". When that is empty, it falls back to
		// Utils.getPhoneNum.
		String phoneNum = activity.prefs
				.getString("register_phone_num", "");
		if (TextUtils.isEmpty(phoneNum)) {
			phoneNum = Utils.getPhoneNum(activity);
		}
		etPhoneNum.setText(phoneNum);

		etVercode = (ViewEditText) layout.findViewById(R.id.et_vercode);
		btnGetVercode = (Button) layout.findViewById(R.id.btn_get_vercode);
		btnGetVercode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 查询手机号是否以注册
				if (etPhoneNum.getText().toString().length() < 11) {
					Utils.toast(activity, "请输入正确的手机号码！",
							Toast.LENGTH_SHORT);
				} else {
					// Disabled before the check starts so repeated taps do not queue more checks.
					// Only the tasks' failure branches or the countdown's end enable it again.
					btnGetVercode.setEnabled(false);
					new TaskChkPhoneNum().execute();
				}
			}
		});

		layout.findViewById(R.id.btn_next).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only lengths are checked. Any text of 11 or more characters passes as a
						// phone number, and 4 or more as a code.
						if (etPhoneNum.getText().toString().length() < 11) {
							Utils.toast(activity, "请输入正确的手机号码！",
									Toast.LENGTH_SHORT);
						} else if (etVercode.getText().toString().length() < 4) {
							Utils.toast(activity, "请输入正确的短信验证码！",
									Toast.LENGTH_SHORT);
						} else {
							// Stored in the field so the progress dialog's cancel listener can
							// cancel this run.
							mTaskChkVercode = new TaskChkVercode();
							mTaskChkVercode.execute();
						}
					}
				});

		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops the timer so no more ticks reach mHandler after the fragment is destroyed.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
	}

	private class TaskGetVercode extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			String url = "http://203.0.113.10:8880"
					+ "/app/sendVerCode.faces?tel="
					+ Uri.encode(etPhoneNum.getText().toString());
			// The returned JSONObject's "Result" string selects the branch in onPostExecute.
			return Utils.doHttpGet(activity, url);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			btnGetVercode.setText("正在获取…");
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			String resultCode = null;
			// If "Result" is absent, getString throws, resultCode stays null, and
			// TextUtils.isEmpty(null) sends it to the server-error branch.
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			} else if (TextUtils.equals(resultCode, "OK")) {
				btnGetVercode.setEnabled(false);
				btnGetVercode.setText("120 秒");
				Utils.toast(activity, "验证码已发送，测试使用：1234！",
						Toast.LENGTH_SHORT);

				// Cancels any earlier timer first, so only one timer drives the button label.
				if (mCountDownTimer != null) {
					mCountDownTimer.cancel();
					mCountDownTimer = null;
				}

				// Counts down 120100 ms with a tick each 1000 ms. The first tick reports about
				// 120100 ms, and 120100/1000 = 120, so the label starts at "120 秒" rather than
				// 119.
				mCountDownTimer = new CountDownTimer(120100, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
						Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
						// Integer division truncates. For example, 119999 ms shows as 119.
						msg.arg1 = (int) (millisUntilFinished / 1000);
						mHandler.sendMessage(msg);
					}

					@Override
					public void onFinish() {
						Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
						msg.arg1 = 0;
						mHandler.sendMessage(msg);
					}
				};
				mCountDownTimer.start();
			} else {
				// Any unrecognised result code is shown to the user as the message text.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			}
		}
	}

	private class TaskChkVercode extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Makes onProgressUpdate run on the UI thread, which shows the progress dialog while
			// the request runs.
			publishProgress(1);

			String url = "http://203.0.113.10:8880"
					+ "/app/checkVerCode.faces?code="
					+ Uri.encode(etVercode.getText().toString()) + "&tel="
					+ Uri.encode(etPhoneNum.getText().toString());
			return Utils.doHttpGet(activity, url);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog is cancellable. Cancelling it cancels mTaskChkVercode with interruption.
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在校验验证码，请稍候…", false, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mTaskChkVercode != null) {
								mTaskChkVercode.cancel(true);
							}
						}
					});
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Closes the dialog before any result branch runs, so it never outlives the request.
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

			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				// The next step receives the phone number under "phone_num", read from the field
				// at this moment.
				activity.removeFragment(ResetPassword1.this);

				ResetPassword2 fragment = new ResetPassword2();
				Bundle args = new Bundle();
				args.putString("phone_num", etPhoneNum.getText().toString());
				fragment.setArguments(args);
				activity.addFragment(fragment);
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				// On a rejected code the field is cleared and focused so the user can type it
				// again.
				etVercode.setText("");
				etVercode.requestFocus();
			}
		}
	}

	private class TaskChkPhoneNum extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Asks the server whether this number is registered before any code is sent.
			String url = "http://203.0.113.10:8880"
					+ "/app/checkDriverPhone.faces?tel="
					+ Uri.encode(etPhoneNum.getText().toString());
			return Utils.doHttpGet(activity, url);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在检查手机号是否已注册，请稍候…", false, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mTaskChkPhoneNum != null) {
								mTaskChkPhoneNum.cancel(true);
							}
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
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (TextUtils.isEmpty(resultCode)
					|| TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			} else if (TextUtils.equals(resultCode, "OK")) {
				// "OK" means the number is registered. Any earlier code request is cancelled, and
				// a new one is started. The button stays disabled until that request's result.
				if (mTaskGetVercode != null) {
					mTaskGetVercode.cancel(true);
					mTaskGetVercode = null;
				}

				mTaskGetVercode = new TaskGetVercode();
				mTaskGetVercode.execute();
			} else {
				// Every result code other than the four handled above is reported as an
				// unregistered number.
				Utils.toast(activity, "手机号未注册", Toast.LENGTH_LONG);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			}
		}
	}
}
