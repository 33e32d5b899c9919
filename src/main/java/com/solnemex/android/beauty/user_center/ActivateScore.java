/*
 * Lets the signed-in member activate points by submitting another person's 11-digit mobile number
 * to the server, along with the member's own id. Two text watchers limit each input field to 11
 * characters and change the field and button backgrounds as the length changes. The submit click
 * checks the input, then starts TaskActivateAcore, which shows a cancelable progress dialog and
 * sends the request. On "OK" it marks the member as activated, saves the flag and number in the
 * activity's preferences and closes the fragment. If the number is not registered, it offers to
 * send an invite SMS whose text loadOrderData fetched into the same preferences when the view was
 * built.
 */
package com.solnemex.android.beauty.user_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.ClearEditText;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.Member;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 激活积分
 */
public class ActivateScore extends Fragment {

	/**
	 * Set in onCreate, which runs before onCreateView, so the view setup and every listener can
	 * use the host activity and its prefs.
	 */
	private ActivityMain activity;
	private DriverApp myApp;

	public String contactType;
	private ClearEditText etPhoneNum;
	private ClearEditText etConfirmPhoneNum;
	private String mProgressDialgTitle;
	private ProgressDialog mProgressDialog;
	/**
	 * Kept in a field so the progress dialog's cancel listener can cancel the request that is
	 * running.
	 */
	private TaskActivateAcore taskActivateAcore;

	
	public String getContactType() {
		return contactType;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}

	private final long TIME_WAIT_FOR_RESPONSE = 15*1000;
	private CountDownTimer mProgressDialogTimer;
	private static final int WHAT_WAIT_FOR_RESPONSE_TIME_OUT = 0x6c;
	private Button submitBtn;
	private LinearLayout phoneLayout;
	/**
	 * Kept in a field because the close, cancel and confirm listeners created inside
	 * showDialogConfirmShare dismiss it; each call builds a new dialog here.
	 */
	private AlertDialog dialog;
	private LinearLayout confirmLayout;

	private void log(String text){
		Log.e("ActivityMain" , text);
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.activate_score, container, false);
		phoneLayout =  (LinearLayout) layout.findViewById(R.id.phoneLayout);
		confirmLayout =  (LinearLayout) layout.findViewById(R.id.confirmLayout);
		etPhoneNum = (ClearEditText) layout.findViewById(R.id.phoneNumEdit);
		etPhoneNum.addTextChangedListener(msTextWatcherTs);
		etConfirmPhoneNum = (ClearEditText) layout.findViewById(R.id.confirmPhoneNumEdit);
		etConfirmPhoneNum.addTextChangedListener(mConfirmTextWatcherTss);
		//读取上次存储的手机号码
		String phoneNum = activity.prefs.getString("register_phone_num", "");
		//或直接读取SIM卡手机号
		if(TextUtils.isEmpty(phoneNum)){
			Utils.getPhoneNum(activity);
		}
		submitBtn = (Button) layout.findViewById(R.id.btn_next);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				log("#####click");
				// The checks run in order: first-field length, confirm-field length, then
				// equality. The watchers cut both fields at 11 characters, so an input that passes
				// the two length checks has exactly 11.
				if(etPhoneNum.getText().toString().length() < 11){
					Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
				}
				else if(etConfirmPhoneNum.getText().toString().length() < 11){
					Utils.toast(activity, "请确认再次输入手机号码是否正确！", Toast.LENGTH_SHORT);
				}
				else if(!etPhoneNum.getText().toString().equals(etConfirmPhoneNum.getText().toString())){
					Utils.toast(activity, "请确认两次次输入手机号码是否正确！", Toast.LENGTH_SHORT);
				}
				else if(etConfirmPhoneNum.getText().toString().equals(myApp.getCurMember().getMobile())){
					Utils.toast(activity, "不能输入自己的手机号！", Toast.LENGTH_SHORT);
				}
				else{
					//发送网络请求，提交输入的手机号
					taskActivateAcore = new TaskActivateAcore();
					taskActivateAcore.execute();
				}
			}

		});
		// Fetches the invite SMS text in the background so it is already in prefs before the share
		// dialog's confirm button reads it.
		loadOrderData();
		return layout;
	}
	
	public void finish(){
		log("finish()");
		activity.removeFragment(ActivateScore.this);
	}

	/**
	 * 对话框：该号码尚未注册万能管家，是否分享？
	 */
	@SuppressLint("NewApi") private void showDialogConfirmShare(final String mobile) {
		// The builder that takes a theme argument is used only on Ice Cream Sandwich and newer;
		// older releases get the default builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// 主题编号 4
			dialog = new AlertDialog.Builder(activity, 4).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}

		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		// 关闭按钮
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("您添加的手机号尚未注册万能管家，是否分享？");

		// 取消按钮
		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		final String invitePhoneNum = mobile;
		// 确定按钮
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// Reads the text that loadOrderData saved; this is an empty string if that fetch
				// failed or has not finished.
				String inviteSmsContent = activity.prefs.getString("sms_invite_content", "");
				//直接发送短信
				activity.sendSMS(inviteSmsContent , invitePhoneNum);
			}
		});

		dialog.setView(layout);
		dialog.show();

		// 设置宽度
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	/**
	 * onTextChanged keeps the current text in temp, and afterTextChanged acts on its length. Over
	 * 11 characters, it deletes from one before the cursor start to the cursor end, e.g. a 12th
	 * digit typed at the end is dropped. Setting the text again re-enters the watcher, which then
	 * takes the length-11 branch.
	 */
	TextWatcher msTextWatcherTs =new TextWatcher() {  
		private int editStart;  
		private int editEnd;
		private CharSequence temp;
        
        @Override  
        public void onTextChanged(CharSequence s, int start, int before,int count) {  
            temp = s;  
        }

        public void beforeTextChanged(CharSequence arg0,
        		int arg1, int arg2, int arg3) {
        }  

        @Override  
        public void afterTextChanged(Editable s) {   
            log("afterTextChanged==");
            editStart =  etPhoneNum.getSelectionStart();  
            editEnd = etPhoneNum.getSelectionEnd(); 
            if (temp.length() > 11) {  
            	s.delete(editStart-1, editEnd);  
                int tempSelection = editStart;  
                etPhoneNum.setText(s);  
                etPhoneNum.setSelection(tempSelection);
            }else if(temp.length() == 11){
            	// Exactly 11 characters gives the orange highlight, and fewer puts back the plain
            	// background, so the colour shows when the length is complete.
            	phoneLayout.setBackgroundResource(R.drawable.editview_orange_bg_style);
            }else if(temp.length() < 11){
            	phoneLayout.setBackgroundResource(R.drawable.editview_bg_style);
            }
        }  
    };
    /**
     * Same trimming as the first field, and it also sets the submit button style: orange only when
     * the confirm field holds 11 characters. The button stays clickable either way, and the click
     * handler does the real checks.
     */
    TextWatcher mConfirmTextWatcherTss =new TextWatcher() {  
		private int editStart;  
		private int editEnd;
		private CharSequence temp;
        
        @Override  
        public void onTextChanged(CharSequence s, int start, int before,int count) {  
            temp = s;  
        }

        public void beforeTextChanged(CharSequence arg0,
        		int arg1, int arg2, int arg3) {
        }  

        @Override  
        public void afterTextChanged(Editable s) {   
            log("afterTextChanged==");
            editStart =  etConfirmPhoneNum.getSelectionStart();  
            editEnd = etConfirmPhoneNum.getSelectionEnd(); 
            if (temp.length() > 11) {  
            	s.delete(editStart-1, editEnd);  
                int tempSelection = editStart;  
                etConfirmPhoneNum.setText(s);  
                etConfirmPhoneNum.setSelection(tempSelection);
            }else if(temp.length() == 11){
            	confirmLayout.setBackgroundResource(R.drawable.editview_orange_bg_style);
            	submitBtn.setBackgroundResource(R.drawable.rect_oranger_layout_selector);
            }else if(temp.length() < 11){
            	confirmLayout.setBackgroundResource(R.drawable.editview_bg_style);
            	submitBtn.setBackgroundResource(R.drawable.rect_bg_gray_selector);
            }
        }  
    };
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host to be an ActivityMain; any other host fails here before the
		// view is built.
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();
	}
	
	private void loadOrderData(){
		// Runs on a plain thread so that the HTTP call stays off the main thread.
		new Thread()
		{
			public void run()
			{
				try
				{
					//无参
					String url = "http://203.0.113.10:8880/app/getSmsInviteContent.faces";
					JSONObject result = Utils.doHttpGet(activity, url);
					String resultCode = null;
					try{
						// A missing "Result" key leaves resultCode null, and the check below
						// treats that as a server error.
						resultCode = result.getString("Result");
					}catch(JSONException e){
						e.printStackTrace();
					}
					log("resultCode:==" + resultCode);
					if(TextUtils.isEmpty(resultCode) 
							|| TextUtils.equals(resultCode , "server_error")){
						Utils.toastServerError(activity);
					}
					else if(TextUtils.equals(resultCode , "network_error")){
						Utils.toastNetworkError(activity);
					}
					else if(TextUtils.equals(resultCode , "OK")){
						String content = result.getString("content");
						// apply() writes in the background, which is enough because the value is
						// read only later, when the user confirms sharing.
						activity.prefs.edit().putString("sms_invite_content", content).apply();
					}
				}catch (Exception e){
					e.printStackTrace();
				}

			}
		}.start();
	}
	private class TaskActivateAcore extends AsyncTask<Void, Integer, JSONObject>{

		@Override
		protected JSONObject doInBackground(Void... params) {
			// The value passed is ignored; the call only makes onProgressUpdate show the progress
			// dialog on the UI thread before the request starts.
			publishProgress(1);
			Member curMember = myApp.getCurMember();
			String url = "http://203.0.113.10:8880/app/activateScore.faces?memberId="
							+ curMember.getId() + "&activateCode="+ Uri.encode(etPhoneNum.getText().toString());
			return Utils.doHttpGet(activity, url);
		}
		@Override
		protected void onProgressUpdate(Integer... values){
			// The dialog can be cancelled; cancelling calls cancel(true), and after that AsyncTask
			// skips onPostExecute, so no result handling happens.
			mProgressDialog = ProgressDialog.show(activity, null, "正在提交，请稍候…", false, true, new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if(taskActivateAcore != null) taskActivateAcore.cancel(true);
				}
			});
		}
		@Override
		protected void onPostExecute(JSONObject result){
			// Dismissed first, so every branch below runs with the dialog gone.
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			String resultCode = null;
			try{
				resultCode = result.getString("Result");
				log("resultCode==" + resultCode);
			}catch(JSONException e){
				e.printStackTrace();
			}
			// An empty or missing result code and an explicit "server_error" both give the
			// server-error toast.
			if(TextUtils.isEmpty(resultCode) 
					|| TextUtils.equals(resultCode , "server_error")){
				Utils.toastServerError(activity);
			}
			else if(TextUtils.equals(resultCode , "network_error")){
				Utils.toastNetworkError(activity);
			}
			else if(TextUtils.equals(resultCode , "OK")){
				try{
					Utils.toast(activity, "积分已经成功激活！", Toast.LENGTH_LONG);
					finish();
					// The activity's activation entry is hidden because activation is now done;
					// the wrapping try stops a failure here from breaking the result handling.
					activity.findViewById(R.id.tv_activate_score).setVisibility(View.GONE);
					myApp.getCurMember().setActivateScore(true);
					myApp.getCurMember().setActivateScoreMemberMobile(etPhoneNum.getText().toString());
					SharedPreferences.Editor edit = activity.prefs.edit();
					// Saves the flag and the activated mobile number with commit(), which writes
					// synchronously before the activity reloads member data.
					edit.putBoolean("activate_score", myApp.getCurMember().isActivateScore());
					edit.putString("activate_score_mobile", etPhoneNum.getText().toString());
					edit.commit();
					activity.loadMemberData();
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
			else if(TextUtils.equals(resultCode , "手机号尚未注册")){
				try{
					showDialogConfirmShare(etPhoneNum.getText().toString());
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
			else{
				// Any other result code is shown to the user as returned.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}

		}
	}
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case WHAT_WAIT_FOR_RESPONSE_TIME_OUT:
				String phoneNumber = (String) msg.obj;
				break;
			}
		}
	};

}
