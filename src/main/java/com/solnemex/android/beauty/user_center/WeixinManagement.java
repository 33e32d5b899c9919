/*
 * Lets a verified driver view and bind a Weixin withdrawal account. When the view is built with
 * verify status 3, TaskGetBank fetches the bound account; its result sets the title, the button
 * label and the edit state, and caches the account under "wallet_weixin". The button first unlocks
 * the account field, then on a second press starts TaskBindBank, which sends driver id, name and
 * account as a GET request and on "OK" stores the account and removes this fragment. Both tasks
 * show a cancellable dialog held in the shared mProgressDialog field, and onDestroy cancels both
 * tasks and dismisses the dialog.
 */
package com.solnemex.android.beauty.user_center;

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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.ViewEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信管理
 *
 */
public class WeixinManagement extends Fragment
{
	/**
	 * Cached in onCreate; every task and listener reads preferences and shows toasts through it.
	 */
	private ActivityMain activity;
    
    private ViewEditText etName;
    private ViewEditText etCardNumber;
    private Button btnEnter;
    
    /**
     * At most one bind request is kept: a new submit cancels the previous task before replacing
     * it.
     */
    private TaskBindBank mTaskBindBank;
	/**
	 * Shared by both tasks; each overwrites it in onProgressUpdate and nulls it after dismissing
	 * in onPostExecute.
	 */
	private ProgressDialog mProgressDialog;
    
    /**
     * Account last returned by TaskGetBank; empty or null means nothing is bound yet, which makes
     * the success toast say bind rather than modify.
     */
    private String alipayAccount;
    
    private TaskGetBank mTaskGetBank;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.user_center_weixin, container, false);
		
		etName = (ViewEditText) layout.findViewById(R.id.et_name);
		String name = activity.prefs.getString("register_name", "");
		etName.setText(name);
		
		etCardNumber = (ViewEditText) layout.findViewById(R.id.et_alipay);
		btnEnter = (Button) layout.findViewById(R.id.btn_enter);
		
		btnEnter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Status is re-read on every press so a value stored while the screen is open
				// takes effect; anything other than 3 shows the status toast and stops.
				int driverVerifyStatus = activity.prefs.getInt("driver_verify_status", 0);
				if(driverVerifyStatus != 3)
				{
					activity.toastDriverVerifyStatus(driverVerifyStatus);
					return;
				}
				
				// The field doubles as a mode flag: disabled means a bound account is being shown,
				// so the first press only unlocks editing and the next press submits.
				if(!etCardNumber.isEnabled())
				{
					setEditable(true);
				}
				else
				{
					String alipay = etCardNumber.getText().toString(); 
					// Only empty input is rejected; the account text gets no format check.
					if(alipay.length() == 0)
					{
						Utils.toast(activity, "请输入正确的支付宝账号！", Toast.LENGTH_SHORT);
					}
					else
					{
						// A cancelled AsyncTask skips onPostExecute, so only the newest task
						// updates the screen.
						if(mTaskBindBank != null)
						{
							mTaskBindBank.cancel(true);
							mTaskBindBank = null;
						}
						mTaskBindBank = new TaskBindBank();
						mTaskBindBank.execute();
					}
				}
			}
		});
		
		int driverVerifyStatus = activity.prefs.getInt("driver_verify_status", 0);
		log("driverVerifyStatus=="+driverVerifyStatus);
		// For unverified drivers both fields are locked and no fetch is made, so the button keeps
		// its layout label.
		if(driverVerifyStatus != 3)
		{
			activity.toastDriverVerifyStatus(driverVerifyStatus);
			etName.setEnabled(false);
			etCardNumber.setEnabled(false);
		}
		else
		{
			// Rebuilding the view, e.g. when returning from the back stack, cancels any fetch
			// still running before starting a fresh one.
			if(mTaskGetBank != null)
			{
				mTaskGetBank.cancel(true);
				mTaskGetBank = null;
			}
			mTaskGetBank = new TaskGetBank();
			mTaskGetBank.execute();
		}
		
		return layout;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}
    
    /**
     * Labels the button save when editable and modify when locked; the name field is never toggled
     * here.
     */
    private void setEditable(boolean enable)
    {
    	etCardNumber.setEnabled(enable);
    	btnEnter.setText(enable ? "保存" : "修改");
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// A cancelled task skips onPostExecute, so its callbacks do not touch the activity or
		// views after the fragment is destroyed.
		if(mTaskBindBank != null)
		{
			mTaskBindBank.cancel(true);
			mTaskBindBank = null;
		}
		
		if (mProgressDialog != null) 
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		if(mTaskGetBank != null)
		{
			mTaskGetBank.cancel(true);
			mTaskGetBank = null;
		}
	}
	
	private class TaskBindBank extends AsyncTask<Void, Integer, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params) 
		{
			// publishProgress hands off to the UI thread so onProgressUpdate can show the dialog;
			// the value 1 is not read.
			publishProgress(1);
			
			// The name comes from preferences, not from the etName field, so edits to that field
			// are not sent.
			String driverId = activity.prefs.getString("driver_unique_code", "");
			String driverName = activity.prefs.getString("register_name", "");
			try {
				// Free-text values are URL-encoded as UTF-8 before going into the query string;
				// driverId is inserted as stored.
				driverName = URLEncoder.encode(driverName, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String weixin = etCardNumber.getText().toString();
			try {
				weixin = URLEncoder.encode(weixin, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// The type parameter W is the same one TaskGetBank queries with, so the fetch reads
			// back what this request binds.
			String url = "http://203.0.113.10:8880/app/bindingWithdrawAcount.faces?driverId=" + driverId
					+ "&withdrawAcountType=W&withdrawAcountName=" + driverName + "&withdrawAcount=" + weixin;
			return Utils.doHttpGet(activity, url);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Cancelling the dialog, e.g. with back, cancels the task, which then skips
			// onPostExecute.
			mProgressDialog = ProgressDialog.show(activity, null, "正在绑定，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(mTaskBindBank != null)
						mTaskBindBank.cancel(true);
				}
			});
		}
		
		@Override
		protected void onPostExecute(JSONObject result) 
		{
			if (mProgressDialog != null) 
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			String resultCode = null;
			try 
			{
				// A missing Result key leaves resultCode null, which the next check treats as a
				// server error.
				resultCode = result.getString("Result");
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Checks run in order: empty or server_error, then network_error, then OK; any other
			// string is shown to the user as the message itself.
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error"))
			{
				Utils.toastServerError(activity);
			}
			else if (TextUtils.equals(resultCode, "network_error"))
			{
				Utils.toastNetworkError(activity);
			}
			else if(TextUtils.equals(resultCode, "OK"))
			{
				Utils.toast(activity, (TextUtils.isEmpty(alipayAccount) ? "绑定" : "修改") + "成功", Toast.LENGTH_LONG);
				
				String weixin = etCardNumber.getText().toString();
				SharedPreferences.Editor edit = activity.prefs.edit();
				// commit writes synchronously, so the cached account is stored before the fragment
				// is removed.
				edit.putString("wallet_weixin", weixin);
				edit.commit();
				
				// setEditable runs after removeFragment, so it updates the views of a fragment
				// that is already being removed.
				activity.removeFragment(WeixinManagement.this);
				
				setEditable(false);
			}
			else
			{
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}
	
	private class TaskGetBank extends AsyncTask<Void, Integer, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params) 
		{
			// Same progress handshake as TaskBindBank, this time showing the fetch dialog.
			publishProgress(1);
			
			String driverId = activity.prefs.getString("driver_unique_code", "");
			
			String url = "http://203.0.113.10:8880/app/getBindingWithdrawAcount.jsp?driverId=" + driverId
					+ "&withdrawAcountType=W";
			return Utils.doHttpGet(activity, url);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在获取，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(mTaskGetBank != null)
						mTaskGetBank.cancel(true);
				}
			});
		}
		
		@Override
		protected void onPostExecute(JSONObject result) 
		{
			if (mProgressDialog != null) 
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			String resultCode = null;
			try 
			{
				resultCode = result.getString("Result");
			} 
			catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error"))
			{
				Utils.toastServerError(activity);
			}
			else if (TextUtils.equals(resultCode, "network_error"))
			{
				Utils.toastNetworkError(activity);
			}
			else if(TextUtils.equals(resultCode, "OK"))
			{
				try {
					// A missing accountVsWithdraw object means no account is bound, so the screen
					// switches to bind mode; an object without withdrawAcount leaves title and
					// button unchanged.
					if(result.has("accountVsWithdraw"))
					{
						JSONObject accountVsWithdrawJson = result.getJSONObject("accountVsWithdraw");
						log("accountVsWithdrawJson=="+accountVsWithdrawJson);
						if(accountVsWithdrawJson != null)
						{
							if(accountVsWithdrawJson.has("withdrawAcount"))
							{
								String withdrawAcount = accountVsWithdrawJson.getString("withdrawAcount");
								alipayAccount = withdrawAcount;
								
								SharedPreferences.Editor edit = activity.prefs.edit();
								edit.putString("wallet_weixin", withdrawAcount);
								edit.commit();
								
								// Example: withdrawAcount "" sets the bind title and label and
								// leaves the field enabled; a non-empty value fills the field,
								// locks it and labels the button modify.
								if(TextUtils.isEmpty(withdrawAcount))
								{
									activity.setTitle("绑定微信");
									btnEnter.setText("绑定");
								}
								else
								{
									activity.setTitle("修改微信");
									etCardNumber.setText(withdrawAcount);
									btnEnter.setText("修改");
									
									setEditable(false);
								}
							}
						}
					}
					else
					{
						activity.setTitle("绑定微信");
						btnEnter.setText("绑定");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.toastServerError(activity);
				}
			}
			else
			{
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}
	
	/**
	 * Debug log tagged with the runtime class's simple name.
	 */
	private void log(String msg)
	{
		Log.d(getClass().getSimpleName(), msg);
	}
}
