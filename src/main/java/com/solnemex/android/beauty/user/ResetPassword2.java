/*
 * Completes the password reset for the phone number handed over by the first step. It checks that
 * the new password was typed the same way twice, then posts the number and the MD5 hash of the
 * password to the server. A cancelable progress dialog covers the request. On "OK" the fragment
 * removes itself; any other reply shows a server or network error, or the reply code itself, and
 * keeps the fragment open.
 */
package com.solnemex.android.beauty.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
import com.solnemex.android.beauty.beauty_utils.MD5;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.ViewEditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reset the password.
 */
public class ResetPassword2 extends Fragment {
	private final static int WHAT_COUNT_DOWN = 101;
	private CountDownTimer mCountDownTimer;

	private ActivityMain activity;
	/**
	 * Set from the "phone_num" argument, and stays null if the fragment was created without
	 * arguments.
	 */
	private String phoneNum;
	private ProgressDialog mProgressDialog; // 用于显示进度提示的对话框
	private ViewEditText etNewPwd, etChkNewPwd;
	private Button btnGetVercode;
	private TaskUpdatePwd mTaskUpdatePwd;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_COUNT_DOWN:
				int countDown = msg.arg1;
				if (countDown > 0) {
					btnGetVercode.setEnabled(false);
					btnGetVercode.setText(countDown + " 秒后重新获取");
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
		activity = (ActivityMain) getActivity();
		// ResetPassword1 sets "phone_num" on these arguments before adding this fragment.
		if (getArguments() != null) {
			phoneNum = getArguments().getString("phone_num");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.reset_password_2, container,
				false);

		etNewPwd = (ViewEditText) layout.findViewById(R.id.et_new_pwd);
		etChkNewPwd = (ViewEditText) layout.findViewById(R.id.et_chk_new_pwd);

		layout.findViewById(R.id.btn_next).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The minimum is 6 characters: "abcde" is rejected and "abcdef" is
						// accepted, for both fields.
						if (etNewPwd.getText().toString().length() < 6) {
							Utils.toast(activity, "请输入长度大于6位的新密码！",
									Toast.LENGTH_SHORT);
						} else if (etChkNewPwd.getText().toString().length() < 6) {
							Utils.toast(activity, "请再次输入新密码！",
									Toast.LENGTH_SHORT);
						} else if (!TextUtils.equals(etChkNewPwd.getText()
								.toString(), etNewPwd.getText().toString())) {
							// On a mismatch only the confirmation field is cleared, so the first
							// entry stays for another try.
							Utils.toast(activity, "新密码输入不一致！！",
									Toast.LENGTH_SHORT);
							etChkNewPwd.setText("");
						} else {
							// Kept in a field so the dialog's cancel listener can reach and cancel
							// it.
							mTaskUpdatePwd = new TaskUpdatePwd();
							mTaskUpdatePwd.execute();
						}
					}
				});

		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dismisses a dialog that is still showing when the fragment is destroyed, so the dialog
		// does not outlive it.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private class TaskUpdatePwd extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Runs onProgressUpdate on the UI thread so the dialog appears before the request is
			// sent.
			publishProgress(1);

			String newPwd = etNewPwd.getText().toString();
			// Only the hash leaves the device, sent as "newPasswd" next to "tel".
			newPwd = MD5.makeMD5Str(newPwd);
			String url = "http://203.0.113.10:8880" + "/app/updatePasswdCode.faces";

			List<NameValuePair> paramsArray = new ArrayList<NameValuePair>();
			paramsArray.add(new BasicNameValuePair("tel", phoneNum));
			paramsArray.add(new BasicNameValuePair("newPasswd", newPwd));

			// The two pairs go in the POST body, unlike the step-one requests, which put their
			// values in the URL.
			return Utils.doHttpPost(activity, url, paramsArray);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在重置密码，请稍候…", false, true, new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mTaskUpdatePwd != null) {
								mTaskUpdatePwd.cancel(true);
							}
						}
					});
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Dismissed before the reply is read so the dialog closes on every outcome.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			// Stays null if "Result" is missing, and is then reported as a server error.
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
				Utils.toast(activity, "修改成功！", Toast.LENGTH_LONG);
				// Step one was already removed when this fragment was added, so neither reset step
				// remains after success.
				activity.removeFragment(ResetPassword2.this);
			} else {
				// Other codes are shown as the server sent them, and the typed passwords stay in
				// place for a retry.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}
}
