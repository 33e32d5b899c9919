/*
 * Shows the driver's withdrawal history as a list. Each time the view is created, TaskGetData
 * fetches the records for driver_unique_code and parses "widthDrawList" into Notice objects in
 * listNotice. MyAdapter reads that same list and renders one row per entry. listNotice is changed
 * only in onPostExecute on the UI thread, followed by notifyDataSetChanged, so the adapter never
 * sees a half-built list. onDestroy cancels both the progress dialog and the task.
 */
package com.solnemex.android.beauty.wallet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawalDetails extends Fragment{

	private TaskGetData mTaskGetData;
    /**
     * This list is shared by TaskGetData, which writes it, and MyAdapter, which reads it. Both use
     * it on the UI thread.
     */
    private ArrayList<Notice> listNotice = new ArrayList<Notice>();
    private ActivityMain activity;
    private MyAdapter adapter;
    private ProgressDialog mProgressDialog; 
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}
	@Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview, null);
		view.findViewById(R.id.tv_hint).setVisibility(View.GONE);
		ListView listView = (ListView) view.findViewById(R.id.listview);
		adapter = new MyAdapter(activity);
		listView.setAdapter(adapter);
		// onCreateView runs again when the fragment's view is rebuilt, so any earlier fetch is
		// cancelled and the data is loaded again.
		if (mTaskGetData!=null) {
			mTaskGetData.cancel(true);
			mTaskGetData = null;
		}
		mTaskGetData = new TaskGetData();
		mTaskGetData.execute();
        return view;
    }
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mProgressDialog!=null) {
			// cancel() rather than dismiss() also fires the dialog's OnCancelListener, which
			// cancels the task.
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
		if (mTaskGetData!=null) {
			mTaskGetData.cancel(true);
			mTaskGetData = null;
		}
	}
	private void log(String msg) {
		Log.d(getClass().getSimpleName(), msg);
	}
	/**
	 * Maps a numeric account type and bank code to an icon and a label. ic_bank_abc is the
	 * fallback for any pair that matches no case.
	 */
	class AccountType{
		int type;
		int bankCode;
		public AccountType(int type, int bankCode) {
			this.type = type;
			this.bankCode = bankCode;
		}
		public int getDrawableResId(){
			int i=R.drawable.ic_bank_abc;
			switch (type) {
			case 1:
				i=R.drawable.ic_bank_alipay;
				break;
			case 3:
				i=R.drawable.ic_bank_credit;
				break;
			case 4:
				// bankCode is looked at only when type is 4. Codes 7 to 12 share one icon, so type
				// 4 with code 9 gives ic_bank_pingan, while code 4 falls back to ic_bank_abc.
				switch (bankCode) {
				case 1:
					i=R.drawable.ic_bank_icbc;
					break;
				case 2:
					i=R.drawable.ic_bank_ccb;
					break;
				case 3:
					i=R.drawable.ic_bank_cb;
					break;
				case 5:
					i=R.drawable.ic_bank_jiaotong;
					break;
				case 6:
					i=R.drawable.ic_bank_zhaohang;
					break;
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					i=R.drawable.ic_bank_pingan;
					break;
				default:
					break;
				}
				break;
			}
			return i;
		}
		public String getTypeName(){
			String s;
			switch (type) {
			case 0:
				s = "打车钱包";
				break;
			case 1:
				s = "支付宝";
				break;
			case 2:
				s = "微信";
				break;
			case 3:
				s = "信用卡";
				break;
			case 4:
				s = "储蓄卡";
				break;
			case 5:
				s = "其他";
				break;
			// Type 5 and any unknown type both get the same "其他" label.
			default:
				s = "其他";
				break;
			}
			return s;
		}
	}
	class MyAdapter extends BaseAdapter{
        LayoutInflater mInflater;
		public MyAdapter(Context context) {
	    	mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return listNotice.size();
		}
		public Object getItem(int position) {
			return listNotice.get(position);
		}
		public long getItemId(int position) {
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			log("getView("+position+","+convertView+","+parent+")");
			ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_withdrawal_details, null);
                holder = new ViewHolder();
                holder.tvAccount = (TextView) convertView.findViewById(R.id.tv_account);
                holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                holder.tvMoney = (TextView) convertView.findViewById(R.id.tv_money);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
        		holder.ivType = (ImageView) convertView.findViewById(R.id.iv_type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
			Notice notice = listNotice.get(position);
			Time time = new Time();
			// Time.set(long) reads the value as milliseconds since the epoch. The pattern prints
			// year-month-day, a literal 日, then hour:minute.
			time.set(notice.time);
			holder.tvTime.setText(time.format("%Y-%m-%d日 %H:%M"));
			holder.tvAccount.setText(notice.account);
			// String concatenation uses Double.toString, so 50 is shown as "50.0".
			holder.tvMoney.setText(notice.money+"");
			// Only the codes "A", "W" and "H" set an icon and a text.
			if (notice.withdrawType.equals("A")) {
				holder.ivType.setImageResource(R.drawable.ic_bank_alipay);
				holder.tvContent.setText("提现到支付宝");
			}else if (notice.withdrawType.equals("W")) {
				holder.ivType.setImageResource(R.drawable.ic_bank_weixin_c);
				holder.tvContent.setText("提现到微信");
			}else if (notice.withdrawType.equals("H")) {
				holder.ivType.setImageResource(R.drawable.ic_bank_credit);
				// For "H", bank holds the raw "bankCode" string from the reply, or "" when the
				// reply has none.
				holder.tvContent.setText("提现到"+notice.bank);
			}
			return convertView;
		}
	}
    /**
     * TaskGetData builds entries only with the second constructor. In those entries, type and
     * bankCode stay 0.
     */
    class Notice {
    	public long time;
    	public int type;
    	public int bankCode;
    	public String account;
    	public double money;
    	
    	public String withdrawType;
    	public String bank;
    	
		public Notice(long time, int type, int bankCode, String account, double money) {
			this.time = time;
			this.type = type;
			this.bankCode = bankCode;
			this.account = account;
			this.money = money;
		}

		public Notice(long time, String withdrawType, String bank, String account, double money) {
			this.time = time;
			this.withdrawType = withdrawType;
			this.bank = bank;
			this.account = account;
			this.money = money;
		}
    }
    static class ViewHolder{
    	public TextView tvTime;
        public TextView tvAccount;
        public TextView tvContent;
		public TextView tvMoney;
		public ImageView ivType;
    }
    private class TaskGetData extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... v) {
			publishProgress(1);
			String driverId = activity.prefs.getString("driver_unique_code", "");
			String url = "http://203.0.113.10:8880/app/GetWithDrawDetail.faces?driverId="+driverId;
			return Utils.doHttpGet(activity, url);
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog is cancelable, and cancelling it cancels the fetch, so the list is not
			// updated.
			mProgressDialog = ProgressDialog.show(activity,null,"正在获取，请稍候…",false,true
					,new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskGetData!=null) {
						mTaskGetData.cancel(true);
					}
				}
            });
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog!=null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// A missing "Result" leaves this null, which the isEmpty check reports as a server
			// error.
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode)||TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			}else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			}else if (TextUtils.equals(resultCode, "OK")) {
				try {
					// If the key is absent, the list is neither cleared nor refreshed, and the old
					// rows stay.
					if (result.has("widthDrawList")) {
						JSONArray arr = result.optJSONArray("widthDrawList");
						listNotice.clear();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);
							long time = obj.getLong("withDrawTime");
							double value = obj.getDouble("widthdrawValue");
							JSONObject accountVsWithdrawJson = obj.getJSONObject("accountVsWithdraw");
							String account = accountVsWithdrawJson.getString("withdrawAcount");
							String bankStr="";
							// "bankCode" is optional and defaults to "". The other fields are
							// required, and if any is missing the loop jumps to the catch.
							if (accountVsWithdrawJson.has("bankCode")) {
								bankStr = accountVsWithdrawJson.getString("bankCode");
							}
							String withdrawTypeStr = accountVsWithdrawJson.getString("withdrawType");
							listNotice.add(new Notice(time,withdrawTypeStr,bankStr,account,value));
						}
						if (adapter!=null) {
							adapter.notifyDataSetChanged();
						}
					}
					// This check also runs when the key was absent, so an empty list always gets
					// the no-data toast.
					if (listNotice.size()==0) {
						Utils.toast(activity, "暂无数据", Toast.LENGTH_SHORT);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Malformed entries are reported the same way as a server error.
					Utils.toastServerError(activity);
				}
			}else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}
}
