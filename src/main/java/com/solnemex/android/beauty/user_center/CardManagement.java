/*
 * Shows the driver's name, a bank type spinner and a card number field for binding or changing a
 * withdrawal bank card. Opening the view runs TaskGetBank, which fills the fields from the server
 * and stores the card in shared preferences. The button switches the screen between locked and
 * editable; when editable, it runs TaskBindBank to send the card. Both tasks share one progress
 * dialog field, and each reply is sorted by its Result string into server error, network error,
 * OK, or a message shown as is. Nothing is fetched or sent unless the stored driver_verify_status
 * is 3.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.ViewEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/** 银行卡管理/绑定银行卡 */
public class CardManagement extends Fragment {
	private ViewEditText etName;
    private Spinner spinner;
    private ViewEditText etCardNumber;
    private Button btnEnter;
    private ActivityMain activity;
    /**
     * Each running task is kept in a field so a new click or onDestroy can cancel the earlier one.
     */
    private TaskBindBank mTaskBindBank;
    private String bankCardNumber;
	private TaskGetBank mTaskGetBank;
    /**
     * Both tasks share this field, and each task's onPostExecute dismisses and clears it.
     */
    private ProgressDialog mProgressDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.user_center_card_management, container, false);
		
		// 姓名
		etName = (ViewEditText) v.findViewById(R.id.et_name);
        // The name comes only from the saved register_name preference and is never editable here;
        // TaskBindBank sends that same preference value.
        String name = activity.prefs.getString("register_name", "");
        etName.setText(name);
        etName.setEnabled(false);
		
		// 银行类别
		spinner = (Spinner)v.findViewById(R.id.spinner1);
        // The spinner labels from R.array.bank_type are both shown and sent as bankCode, and
        // TaskGetBank picks a row by an exact label match.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.activity,R.array.bank_type, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
		
		// 银行卡号
		etCardNumber = (ViewEditText) v.findViewById(R.id.et_card_number);
		
		// 保存/修改
		btnEnter = (Button) v.findViewById(R.id.btn_enter);
		btnEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int driverVerifyStatus = activity.prefs.getInt("driver_verify_status", 0);
				if(driverVerifyStatus != 3){
					activity.toastDriverVerifyStatus(driverVerifyStatus);
				} else {
					// A disabled card field means the screen is locked, so the first click only
					// unlocks it and the next click saves.
					if (!etCardNumber.isEnabled()) {
						setEditable(true);
					} else {
						// 输入检查
						String cardNumber = etCardNumber.getText().toString();
						// Only the length is checked: a 15-character entry is refused, while any
						// entry of 16 or more characters is sent.
						if (cardNumber.length() < 16) {
							Utils.toast(activity, "请输入正确的银行卡号！", Toast.LENGTH_SHORT);
						} else {
							// 提交绑定
		        			spinner.getSelectedItem().toString();
		        			// Cancelling the earlier task first keeps at most one bind request in
		        			// flight.
		        			if (mTaskBindBank != null) {
		        				mTaskBindBank.cancel(true);
		        				mTaskBindBank = null;
		        			}
		        			mTaskBindBank = new TaskBindBank();
		        			mTaskBindBank.execute();
						}
					}
				}
			}
		});
		
		// This is the same gate as the button: with any status but 3 the fields stay locked and no
		// fetch runs.
		int driverVerifyStatus = activity.prefs.getInt("driver_verify_status", 0);
		if(driverVerifyStatus != 3){
			activity.toastDriverVerifyStatus(driverVerifyStatus);
			etName.setEnabled(false);
			spinner.setEnabled(false);
			etCardNumber.setEnabled(false);
			
		} else {
			if (mTaskGetBank != null) {
				mTaskGetBank.cancel(true);
				mTaskGetBank = null;
			}
			mTaskGetBank = new TaskGetBank();
			mTaskGetBank.execute();
		}
		
        return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so activity is already set when the view code reads
		// its prefs.
		this.activity = (ActivityMain) getActivity();
	}

	/**
	 * The name field is left out, so it stays disabled in both modes; the button text follows the
	 * mode.
	 */
	private void setEditable(boolean isEditable) {
		spinner.setEnabled(isEditable);
		etCardNumber.setEnabled(isEditable);
		btnEnter.setText(isEditable ? "保存" : "修改");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels both tasks and closes the dialog so that no callback works on a fragment that is
		// gone.
		if (mTaskBindBank != null) {
			mTaskBindBank.cancel(true);
			mTaskBindBank = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mTaskGetBank != null) {
			mTaskGetBank.cancel(true);
			mTaskGetBank = null;
		}
	}
	
    private void log(String msg) {
        Log.e(this.getClass().getSimpleName(), msg);
    }
    
	private class TaskBindBank extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Runs onProgressUpdate on the UI thread, which opens the progress dialog before the
			// request is made.
			publishProgress(1);
			String driverId = activity.prefs.getString("driver_unique_code", "");
			String name = activity.prefs.getString("register_name", "");
			String withdrawAcount = etCardNumber.getText().toString();
			String bankCode = spinner.getSelectedItem().toString();
			// The values are URL-encoded for the query string; if encoding fails, the raw values
			// are sent instead.
			try {
				name = URLEncoder.encode(name, "utf-8");
				bankCode = URLEncoder.encode(bankCode, "utf-8");
				withdrawAcount = URLEncoder.encode(withdrawAcount, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String urlStr = "http://203.0.113.10:8880/app/bindingWithdrawAcount.jsp?driverId="
					+ driverId  + "&type=H&withdrawAcountName=" + name
					+ "&withdrawAcount=" + withdrawAcount + "&bankCode=" + bankCode;
			
			return Utils.doHttpGet(CardManagement.this.activity, urlStr);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog can be cancelled; cancelling it cancels the task, and a cancelled
			// AsyncTask skips onPostExecute.
			mProgressDialog = ProgressDialog.show(activity, null, "正在绑定，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskBindBank != null) {
						mTaskBindBank.cancel(true);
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

			// A reply without Result leaves resultCode null, which falls into the server error
			// branch.
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				// The wording depends on whether the bankCardNumber field is empty.
				Utils.toast(activity, (TextUtils.isEmpty(bankCardNumber) ? "绑定" : "修改") + "成功", Toast.LENGTH_LONG);
				activity.removeFragment(CardManagement.this);
				
				// 保存银行卡信息
				String bankCardNumber = etCardNumber.getText().toString();
				String bankType = spinner.getSelectedItem().toString();
				// Saves the submitted card under the same keys that TaskGetBank writes.
				SharedPreferences.Editor editor = activity.prefs.edit();
				editor.putString("wallet_bank_type", bankType);
				editor.putString("wallet_bank_number", bankCardNumber);
				editor.commit();
				
				setEditable(false);
			} else{
				// Any other Result string is shown to the user as the message itself.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			} 
		}
	}
	
	private class TaskGetBank extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			publishProgress(1);
			String driverId = activity.prefs.getString("driver_unique_code", "");
			String companyId = activity.prefs.getString("register_company_id", "");
			String urlStr = "http://203.0.113.10:8880/app/getBindingWithdrawAcount.jsp?driverId="
                    + driverId  + "&type=H";
			return Utils.doHttpGet(CardManagement.this.activity, urlStr);
		}
	
		@Override
		protected void onProgressUpdate(Integer... values) {
	    	mProgressDialog = ProgressDialog.show(activity, null, "正在获取，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskGetBank != null) {
						mTaskGetBank.cancel(true);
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
    	        
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				// 获取银行卡信息成功
				try {
					// No accountVsWithdraw object means no card is bound, so the screen is set up
					// for a first binding.
					if (result.has("accountVsWithdraw")) {
						JSONObject accountVsWithdrawJson = result.getJSONObject("accountVsWithdraw");
						log("accountVsWithdrawJson==" + accountVsWithdrawJson);
						if (accountVsWithdrawJson != null) {
							if (accountVsWithdrawJson.has("withdrawAcount")) {
								String withdrawAcount = accountVsWithdrawJson.getString("withdrawAcount");
								String bankCode = accountVsWithdrawJson.getString("bankCode");
								// 保存银行卡信息
								SharedPreferences.Editor edit = activity.prefs.edit();
								edit.putString("wallet_bank_type", bankCode);
								edit.putString("wallet_bank_number", withdrawAcount);
								edit.commit();
								
								if (TextUtils.isEmpty(withdrawAcount)) {
									activity.setTitle("绑定银行卡");
									btnEnter.setText("绑定");
								} else {
									activity.setTitle("修改银行卡");
									etCardNumber.setText(withdrawAcount);
									// Selects the first row whose label equals bankCode; if none
									// matches, the spinner keeps its current row.
									for (int i = 0; i < spinner.getCount(); i++) {
										if (TextUtils.equals(spinner.getItemAtPosition(i).toString(), bankCode)) {
											spinner.setSelection(i);
											break;
										}
									}
									btnEnter.setText("修改");
									// Locks the filled fields; the next button click unlocks them
									// for editing.
									setEditable(false);
								}
							} 
						} 
					} else {
						activity.setTitle("绑定银行卡");
						btnEnter.setText("绑定");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.toastServerError(activity);
				}
			} else{
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			} 
		}
	}
	
}
