/*
 * Changes the logged-in member's password. The save button checks the three fields on the device
 * and only then starts TaskUpdatePwd with the old and new password. The task posts the phone
 * number from preferences and MD5 digests of both passwords, with a cancellable progress dialog
 * shown meanwhile. On OK it stores the new password in preferences and removes this fragment; any
 * other result is shown in a toast and the form stays open.
 */
package com.solnemex.android.beauty.user_center;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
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
 * 修改密码：原密码、新密码、确认新密码，提交到 updatePasswdCode.faces。
 */
public class UpdatePassword extends Fragment {

	private ActivityMain activity;
	private ProgressDialog mProgressDialog;
	private ViewEditText etOldPwd, etNewPwd, etChkNewPwd;
	/**
	 * Kept so that cancelling the progress dialog can cancel the running task.
	 */
	private TaskUpdatePwd mTaskUpdatePwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.update_password, container,
				false);

		etOldPwd = (ViewEditText) layout.findViewById(R.id.et_old_pwd);
		etNewPwd = (ViewEditText) layout.findViewById(R.id.et_new_pwd);
		etChkNewPwd = (ViewEditText) layout.findViewById(R.id.et_chk_new_pwd);

		layout.findViewById(R.id.btn_save).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						String oldPwd = etOldPwd.getText().toString();
						String newPwd = etNewPwd.getText().toString();
						String chkNewPwd = etChkNewPwd.getText().toString();
						// The checks run in order and stop at the first failure: empty old
						// password, new password too short, then a confirmation that does not
						// match.
						if (TextUtils.isEmpty(oldPwd)) {
							Utils.toast(activity, "请输入原密码！",
									Toast.LENGTH_SHORT);
						} else if (newPwd.length() < 6) {
							Utils.toast(activity, "请输入长度大于6位的新密码！",
									Toast.LENGTH_SHORT);
						} else if (!TextUtils.equals(chkNewPwd, newPwd)) {
							Utils.toast(activity, "新密码输入不一致！！",
									Toast.LENGTH_SHORT);
							// Only the confirmation field is cleared, so the user retypes just
							// that field.
							etChkNewPwd.setText("");
						} else {
							// Each valid tap creates a new task, because an AsyncTask can be
							// executed only once.
							mTaskUpdatePwd = new TaskUpdatePwd();
							mTaskUpdatePwd.execute(oldPwd, newPwd);
						}
					}
				});

		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed so it does not outlive the fragment's window.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private class TaskUpdatePwd extends AsyncTask<String, Integer, JSONObject> {
		/**
		 * Saved in doInBackground so that onPostExecute can store the new password after an OK.
		 */
		private String newPwd;

		@Override
		protected JSONObject doInBackground(String... params) {
			// publishProgress hands over to onProgressUpdate on the main thread, where the dialog
			// can be created.
			publishProgress(1);
			newPwd = params[1];

			// The account is identified by the phone number stored at login; if none was stored,
			// an empty string is sent.
			String phoneNum = activity.prefs.getString("register_phone_num", "");
			String url = "http://203.0.113.10:8880" + "/app/updatePasswdCode.faces";

			List<NameValuePair> paramsArray = new ArrayList<NameValuePair>();
			paramsArray.add(new BasicNameValuePair("tel", phoneNum));
			// The request carries only MD5 digests from MD5.makeMD5Str, never the passwords as
			// typed.
			paramsArray.add(new BasicNameValuePair("oldPasswd", MD5.makeMD5Str(params[0])));
			paramsArray.add(new BasicNameValuePair("newPasswd", MD5.makeMD5Str(newPwd)));

			log("url==" + url);
			return Utils.doHttpPost(activity, url, paramsArray);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The arguments make the dialog not indeterminate but cancellable; back-cancelling
			// calls cancel(true), and a cancelled AsyncTask then skips onPostExecute.
			mProgressDialog = ProgressDialog.show(activity, null,
					"正在修改密码，请稍候…", false, true, new OnCancelListener() {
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
			// The dialog is dismissed before the result is read, whatever that result is.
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
				// On success the password is stored as typed under register_pwd; commit writes it
				// before the fragment is removed.
				activity.prefs.edit().putString("register_pwd", newPwd).commit();
				Utils.toast(activity, "修改成功！", Toast.LENGTH_LONG);
				// UpdatePassword.this is the enclosing fragment, which ActivityMain.removeFragment
				// takes off the screen.
				activity.removeFragment(UpdatePassword.this);
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}
}
