/*
 * Implements a phone-number login screen as a fragment inside ActivityMain: the user enters a
 * phone number, requests an SMS code, then submits phone plus code to the server. The get-code
 * button runs TaskGetVercode, which on success starts a 120-second CountDownTimer whose ticks go
 * through mHandler to relabel and disable that button. The next button runs TaskLogin, which on
 * success saves the returned member in the activity's prefs and the app object, then replaces this
 * fragment with Home. Each task reads the "Result" field of its JSON reply and treats empty or
 * "server_error", "network_error", "OK" and any other text (shown as a toast) separately. The
 * tasks share one mProgressDialog field and the button states.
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
import android.view.View.OnClickListener;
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
import com.solnemex.android.beauty.user_center.Clause;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tasks are kept in fields so that dialog cancel listeners and onDestroy can cancel them.
 */
public class Login extends Fragment {
	
	/**
	 * Replaced after cancelling any earlier instance when TaskChkPhoneNum gets "OK"; the button
	 * click replaces it directly.
	 */
	private TaskGetVercode mTaskGetVercode;
	
	private TaskChkPhoneNum mTaskChkPhoneNum;
	private TaskLogin mTasklogin;
	private TaskChkVercode mTaskChkVercode;
	/**
	 * 短信验证码倒计时;
	 */
	private CountDownTimer mCountDownTimer;
	/**
	 * 标记手机号码是否已验证;
	 */
	private boolean phoneNumberChecked;
	private ClearEditText etPhoneNum;
	private ClearEditText etPwd;
	private LinearLayout phoneLayout;
	private ClearEditText etVercode;

	private Button btnGetVercode;
	private Button btnNext;
	private ProgressDialog mProgressDialog;
	

	/**
	 * Cast in onCreate, so the host activity must be an ActivityMain or the cast throws; every
	 * listener and task reaches prefs and fragment navigation through it.
	 */
	private ActivityMain activity;

	private DriverApp myApp;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		myApp =(DriverApp) activity.getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.register_1, container, false);
		phoneLayout=(LinearLayout)layout.findViewById(R.id.phoneLayout);
		etPhoneNum = (ClearEditText) layout.findViewById(R.id.phoneNumEdit);
		etPhoneNum.addTextChangedListener(mTextWatcher);
		// A number saved by a previous successful login wins; the device number from Utils is used
		// only when none is saved.
		String phoneNum = activity.prefs.getString("register_phone_num", "");
		if (TextUtils.isEmpty(phoneNum)) {
			phoneNum = Utils.getPhoneNum(activity);
		}
		// setText fires mTextWatcher while btnGetVercode is still null, so a prefilled 11-digit
		// number does not get the orange styling at creation.
		etPhoneNum.setText(phoneNum);
		
	    etVercode=(ClearEditText)layout.findViewById(R.id.et_vercode);
	    etVercode.addTextChangedListener(mTextWatcherCheckCode);

		btnGetVercode = (Button) layout.findViewById(R.id.btn_get_vercode);
		
		layout.findViewById(R.id.linkClause).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.addFragment(new Clause());
			}
		});
		
		btnGetVercode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the character count is checked; mTextWatcher keeps the field at 11
				// characters at most. The button is disabled before the request so repeat taps
				// cannot start a second request.
				if (etPhoneNum.getText().toString().length() < 11) {
					Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
				} else {
					btnGetVercode.setEnabled(false);
					if (mTaskChkPhoneNum != null) {
						mTaskChkPhoneNum.cancel(true);
						mTaskChkPhoneNum = null;
					}
					mTaskGetVercode = new TaskGetVercode();
					mTaskGetVercode.execute();
				}
			}
		});
		
		btnNext = (Button) layout.findViewById(R.id.btn_next);
		btnNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (etPhoneNum.getText().toString().length() < 11) {
					Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
				}else{
					// If the field still holds the saved number, the code length is not checked
					// and TaskLogin sends whatever is in the code field, even if it is empty.
					phoneNumberChecked = TextUtils.equals(etPhoneNum.getText().toString(), activity.prefs.getString("register_phone_num", ""));
					if(!phoneNumberChecked&&etVercode.getText().toString().length()<4){
							Utils.toast(activity, "请输入正确的短信验证码！", Toast.LENGTH_SHORT);
					}else{
						mTasklogin = new TaskLogin();
						mTasklogin.execute();
					}
				}
			}
		});
		
		return layout;
	}
	
	/**
	 * Asks the host activity to remove this fragment; TaskLogin calls it before adding Home.
	 */
	public void finish() {
		log("finish()");
		activity.removeFragment(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops further tick messages from updating buttons after the view is
		// gone. Dismissing the dialog keeps it from outliving the fragment.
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
	
	private void log(String text){
		Log.e("ActivityMain", text);
	}
	
	/**
	 * Asks the server over HTTPS GET whether the phone number is unique. On "OK" it chains into
	 * TaskGetVercode; any other outcome re-enables the get-code button with its default label.
	 */
	private class TaskChkPhoneNum extends AsyncTask<Void, Integer, JSONObject>{

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			String url = "https://http://203.0.113.1:8880" + "&module=Public&action=IsUniquePhone&userType=1"
					+"&PhoneNo="+Uri.encode(etPhoneNum.getText().toString())+"&companyID=";
			return Utils.doHttpsGet(activity, url);
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog is cancelable, and cancelling it cancels the task. With cancel, AsyncTask
			// skips onPostExecute, so none of the branches below run.
			mProgressDialog = ProgressDialog.show(activity, null, "正在检查手机号是否已注册，请稍候…", false,
					true, new DialogInterface.OnCancelListener() {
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
			// If the "Result" key is absent, getString throws, resultCode stays null and the
			// server-error branch handles it.
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")){
				Utils.toastServerError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			}else if(TextUtils.equals(resultCode, "network_error")){
				Utils.toastNetworkError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			}else{
				if(TextUtils.equals(resultCode, "OK")){
					if (mTaskGetVercode != null) {
						mTaskGetVercode.cancel(true);
						mTaskGetVercode = null;
					}
					mTaskGetVercode = new TaskGetVercode();
					mTaskGetVercode.execute();
				}else{
					// Any result other than the three known codes is treated as a readable message
					// from the server and shown as-is.
					Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
					btnGetVercode.setEnabled(true);
					btnGetVercode.setText("获取验证码");
				}
			}
		}
	}
	
	/**
	 * Message code for countdown updates; the seconds left travel in arg1.
	 */
	private final static int WHAT_COUNT_DOWN = 101;
	private class TaskGetVercode extends AsyncTask<Void, Integer, JSONObject>{
		@Override
		protected JSONObject doInBackground(Void... arg0) {
			// Runs onProgressUpdate on the UI thread to show the in-progress label before the
			// blocking GET.
			publishProgress(1);
			String url = "http://203.0.113.1:8880/app/sendVerCode.faces"+"?tel="+Uri.encode(etPhoneNum.getText().toString());
			return Utils.doHttpGet(activity, url);
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			btnGetVercode.setText("正在获取…");
			btnGetVercode.setEnabled(false);
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")){
				Utils.toastServerError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			}else if(TextUtils.equals(resultCode, "network_error")){
				Utils.toastNetworkError(activity);
				btnGetVercode.setEnabled(true);
				btnGetVercode.setText("获取验证码");
			}else{
				if(TextUtils.equals(resultCode, "OK")){
					Utils.toast(activity, "验证码已发送", Toast.LENGTH_LONG);
					btnGetVercode.setEnabled(false);
					btnGetVercode.setText("120 秒");
					
					if (mCountDownTimer != null) {
						mCountDownTimer.cancel();
						mCountDownTimer = null;
					}
					// The extra 100 ms makes the first tick report 120 seconds: about 120100/1000
					// = 120 with integer division, where 120000 would usually give 119. onFinish
					// sends 0 so the button is restored even when the timer skips a final tick.
					mCountDownTimer = new CountDownTimer(120100, 1000) {
						@Override
						public void onTick(long millisUntilFinished) {
							Message msg = mHandler.obtainMessage(WHAT_COUNT_DOWN);
							msg.arg1 = (int) (millisUntilFinished/1000);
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
				}else{
					Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
					btnGetVercode.setEnabled(true);
					btnGetVercode.setText("获取验证码");
				}
			}
		}
	}
	
	/**
	 * Built when the fragment is constructed, so it is bound to that thread's Looper. A positive
	 * arg1 shows the seconds left and keeps the button disabled; 0 re-enables it and resets its
	 * label.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case WHAT_COUNT_DOWN:
				int countDown = msg.arg1;
				if(countDown > 0){
					btnGetVercode.setEnabled(false);
					btnGetVercode.setText(countDown +" 秒");
				}else{
					btnGetVercode.setEnabled(true);
					btnGetVercode.setText("获取验证码");
				}
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Posts "tel" and "verCode" form pairs to the login endpoint through Utils.doHttpPost.
	 */
	private class TaskLogin extends AsyncTask<Void, Integer, JSONObject>{
		@Override
		protected JSONObject doInBackground(Void... arg0) {
			publishProgress(1);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("tel", etPhoneNum.getText().toString()+""));
			pairs.add(new BasicNameValuePair("verCode",etVercode.getText().toString()));
			String urlStr = "http://203.0.113.1:8880/app/login.jsp";
			
			return Utils.doHttpPost(activity, urlStr, pairs);
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在提交，请稍候…", false,
					true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mTasklogin != null) {
								mTasklogin.cancel(true);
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
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")){
				Utils.toastServerError(activity);
			}else if(TextUtils.equals(resultCode, "network_error")){
				Utils.toastNetworkError(activity);
			}else{
				if(TextUtils.equals(resultCode, "OK")){
					try {
						// An "OK" reply without a "member" object does nothing visible: the dialog
						// is already gone, no toast is shown and the screen stays.
						if(result.has("member")){
								Member member=new Member(result.optJSONObject("member"));
								// The saved register_phone_num is what later lets onCreateView
								// prefill the field and the next button skip the code check.
								// commit writes synchronously, before the navigation below.
								SharedPreferences.Editor edit = activity.prefs.edit();
								edit.putString("register_phone_num", member.getMobile());
								edit.putString("driver_unique_code", member.getId()+"");
								edit.putInt("member_gold_coin", member.getGlodCoin());
								edit.putInt("member_score", member.getScore());
								edit.putString("member_status", member.getStatus());
								edit.putString("register_portrait_image_url", member.getPhotoPath());
								edit.putString("register_name", member.getNickname());
								edit.putString("register_portrait_image_url", member.getPhotoPath());
								edit.putBoolean("activate_score", member.isActivateScore());
								edit.putString("activate_score_mobile", member.getActivateScoreMemberMobile());
								edit.commit();
							    // Shows or hides a view in the host activity's layout depending on
							    // the member's activate-score flag.
							    if (member.isActivateScore()) {
									activity.findViewById(R.id.tv_activate_score).setVisibility(View.GONE);
								}else{
									activity.findViewById(R.id.tv_activate_score).setVisibility(View.VISIBLE);
								}
								myApp.setCurMember(member);
								// This fragment is removed before Home is added. An exception
								// anywhere in this block is only printed; if it happens after
								// commit, the prefs are already saved while the user stays on this
								// screen.
								finish();
								activity.addFragment(new Home());
						}
							
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				}
			}
		}
	}
	
	/**
	 * Saves the phone text and etPwd text into prefs, then opens Register2. TaskChkVercode calls
	 * it on "OK".
	 */
	public void goNext() {
		log("goNext()");
		SharedPreferences.Editor edit = activity.prefs.edit();
		edit.putString("register_phone_num", etPhoneNum.getText().toString());
		edit.putString("register_pwd", etPwd.getText().toString());
		edit.commit();
		activity.addFragment(new Register2());
	}
	
	/**
	 * Sends the code as "key" and the phone as "tel" by GET. On "OK" it moves on through goNext;
	 * on any other text it clears the code field and refocuses it for another try.
	 */
	private class TaskChkVercode extends AsyncTask<Void, Integer, JSONObject>{

		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			String url ="http://203.0.113.1:8880/app/checkVerCode.jsp"+"?key="+Uri.encode(etVercode.getText().toString())+"&tel="+Uri.encode(etPhoneNum.getText().toString());
			return Utils.doHttpGet(activity, url);
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在校验验证码，请稍候…", false,
					true, new DialogInterface.OnCancelListener() {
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
			if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")){
				Utils.toastServerError(activity);
			}else if(TextUtils.equals(resultCode, "network_error")){
				Utils.toastNetworkError(activity);
			}else{
				if(TextUtils.equals(resultCode, "OK")){
					goNext();
				}else{
					Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
					etVercode.setText("");
					etVercode.requestFocus();
				}
			}
		}
	}
	
	/**
	 * Shared by both watchers. onTextChanged stores the new text in temp, and afterTextChanged for
	 * the same edit reads it, since TextWatcher calls them in that order.
	 */
	private int editStart;
	private int editEnd;
	private CharSequence temp; 
	TextWatcher mTextWatcher= new TextWatcher(){
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp=s;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			log("afterTextChanged==");
			editStart = etPhoneNum.getSelectionStart();
			editEnd = etPhoneNum.getSelectionEnd();
			// Removes the character before the cursor plus any selection. Typing a 12th digit at
			// the end gives cursor 12, so the range 11 to 12 is deleted and 11 digits remain.
			if(temp.length()>11){
				s.delete(editStart-1, editEnd);
				int tempSelection = editStart;
				etPhoneNum.setText(s);
				etPhoneNum.setSelection(tempSelection);
			}else if(temp.length()==11){
				// views may not be bound yet while onCreateView fills in the saved number
				if(phoneLayout!=null&&btnGetVercode!=null){
					phoneLayout.setBackgroundResource(R.drawable.editview_orange_bg_style);
					btnGetVercode.setBackgroundResource(R.drawable.rect_oranger_layout_selector);
				}
			}else if(temp.length()<11){
				if(phoneLayout!=null&&btnGetVercode!=null){
					phoneLayout.setBackgroundResource(R.drawable.editview_bg_style);
					btnGetVercode.setBackgroundResource(R.drawable.rect_bg_gray_selector);
				}
			}
			
		}
	};
	
	TextWatcher mTextWatcherCheckCode= new TextWatcher(){
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp=s;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			log("afterTextChanged==");
			editStart = etVercode.getSelectionStart();
			editEnd = etVercode.getSelectionEnd();
			// The code field is also capped at 11 characters. Length 4 styles the next button
			// orange, below 4 gray, and lengths 5 to 11 leave its current style unchanged.
			if(temp.length()>11){
				s.delete(editStart-1, editEnd);
				int tempSelection = editStart;
				etVercode.setText(s);
				etVercode.setSelection(tempSelection);
			}else if(temp.length()==4){
				btnNext.setBackgroundResource(R.drawable.rect_oranger_layout_selector);
			}else if(temp.length()<4){
				btnNext.setBackgroundResource(R.drawable.rect_bg_gray_selector);
			}
			
		}
	};
	
}
