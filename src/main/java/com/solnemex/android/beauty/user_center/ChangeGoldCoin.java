/*
 * Shows an exchange rule fetched from the server and lets a logged-in member trade gold coins with
 * one button. loadOrderData runs the rule request on a plain thread and stores channgeDescription
 * and useGoldCoinNum, then posts to mHandler so the text is set on the handler's thread. The
 * button checks login and that the member holds at least useGoldCoinNum coins before
 * TaskChangeGoldCoin posts the member id. On OK, mHandler sends a gold_coin_change broadcast
 * through the application. The root view consumes every touch, and onDestroy closes the dialog
 * field.
 */
package com.solnemex.android.beauty.user_center;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.Member;
import com.solnemex.android.beauty.user.Login;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeGoldCoin extends Fragment implements View.OnTouchListener {
	private ActivityMain activity;
	TextView tvRule;
    private DriverApp myApp;
    private ProgressDialog mProgressDialog;
    private final int WHAT_NEW_LOCATION = 107;
    private final int WHAT_LOAD_DATA = 101;
    private final int WHAT_CHANGE_SUCCESS = 102;
    private String channgeDescription;
    /**
     * The coin cost is kept as the server's string; it stays null until the rule request returns
     * OK with this key.
     */
    private String useGoldCoinNum;
    private AlertDialog dialog;
    private TaskChangeGoldCoin taskChangeGoldCoin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate(" + savedInstanceState + ")");
        activity = (ActivityMain) getActivity();
        myApp = (DriverApp) activity.getApplication();
    }

    /**
     * Returning true consumes every touch on the root view, so taps do not pass through to views
     * beneath this fragment.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setOnTouchListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log("onCreateView()");
        View v = inflater.inflate(R.layout.change_goldcoin, container, false);
        tvRule = (TextView) v.findViewById(R.id.tvRule);
        v.findViewById(R.id.btnChange).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When not logged in, shows a prompt and opens the Login fragment instead of
				// exchanging.
				if (!activity.isLoginedIn()) {
					activity.toastLoginFirst();
					activity.addFragment(new Login());
				} else {
					// An empty cost means the rule request failed or lacked the key, so the
					// exchange is refused as a server error.
					if (TextUtils.isEmpty(useGoldCoinNum)) {
						Utils.toastServerError(activity);
					} else if (myApp.getCurMember().getGlodCoin()<Integer.parseInt(useGoldCoinNum)) {
						Utils.toast(activity, "金币数不足以兑换！", Toast.LENGTH_LONG);
					}else{
		                taskChangeGoldCoin = new TaskChangeGoldCoin();
		                taskChangeGoldCoin.execute();
					}
				}
			}
		});
        // The rule fetch starts with every new view, and its reply fills tvRule later.
        loadOrderData();
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy()");
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
 
    public void finish() {
        log("finish()");
        activity.removeFragment(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("startService onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause");
    }

    private void log(String msg) {
        Log.e("Map",msg);
    }
    
    /**
     * The Handler uses the looper of the thread that creates the fragment, so messages from the
     * loader thread are handled there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_LOAD_DATA:
                	tvRule.setText(channgeDescription);
                    break;
                case WHAT_CHANGE_SUCCESS:
                	// After a successful exchange, this broadcasts gold_coin_change through the
                	// application context.
                	Intent gold_loop = new Intent("gold_coin_change");
    	        	myApp.sendBroadcast(gold_loop);
                    break;
            }
        }
    };
    
    private void loadOrderData() {
		new Thread(){
			@Override
			public void run() {
				try {
					Member curMember = myApp.getCurMember();
					// The rule request is keyed by the current member's id.
					String urlStr = "http://203.0.113.10:8880/app/getChangeRule.faces?memberId="+curMember.getId();
					JSONObject resultJson = Utils.doHttpGet(activity, urlStr);
					String resultCode = null;
					try {
						resultCode = resultJson.getString("Result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					log("resultCode:==" + resultCode);
					if (TextUtils.isEmpty(resultCode)
							|| TextUtils.equals(resultCode, "server_error")) {
						Utils.toastServerError(activity);
					} else if (TextUtils.equals(resultCode, "network_error")) {
						Utils.toastNetworkError(activity);
					} else if (TextUtils.equals(resultCode, "OK")) {
						// 获取兑换规则成功
						if (resultJson.has("channgeDescription")) {
							channgeDescription = resultJson.getString("channgeDescription");
						}
						
						if (resultJson.has("useGoldCoinNum")) {
							useGoldCoinNum = resultJson.getString("useGoldCoinNum");
						}
					} 
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs even after errors, so tvRule is always set, and it gets null text when
					// no description arrived.
					mHandler.sendEmptyMessage(WHAT_LOAD_DATA);
				}
			};
		}.start();
	}
    
    private class TaskChangeGoldCoin extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
        	JSONObject result;
    		// Without a network, the request is skipped and a prepared network-error reply goes
    		// straight to onPostExecute, with no dialog shown.
    		if (!Utils.isNetworkAvailable(activity)) {
    			result = Utils.getNetworkErrorJson();
    		} else {
        		publishProgress(1);
    			Member curMember = myApp.getCurMember();
    			String urlStr = "http://203.0.113.10:8880/app/changeGoldCoin.faces";
    			List<NameValuePair> params2 = new ArrayList<>();
    			// Only memberId is posted; the cost is not sent.
    			params2.add(new BasicNameValuePair("memberId",curMember.getId()+""));
    			result = Utils.doHttpPost(activity, urlStr, params2);
        	}
        	return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Cancelling this dialog cancels the task, so onPostExecute and the broadcast are
            // skipped.
            mProgressDialog = ProgressDialog.show(activity, null,
                    "请稍候…",
                    false, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (taskChangeGoldCoin != null) {
                                taskChangeGoldCoin.cancel(true);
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
            try {
				String resultCode = result.getString("Result");
				if (TextUtils.isEmpty(resultCode)
						|| TextUtils.equals(resultCode, "server_error")) {
					Utils.toastServerError(activity);
				} else if (TextUtils.equals(resultCode, "network_error")) {
					Utils.toastNetworkError(activity);
				} else if (TextUtils.equals(resultCode, "OK")) {
					// The toast shows at once, while the broadcast goes out when mHandler handles
					// WHAT_CHANGE_SUCCESS.
					Utils.toast(activity, "兑换完成", Toast.LENGTH_LONG);
					mHandler.sendEmptyMessage(WHAT_CHANGE_SUCCESS);
				} else {
					Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    }
    
}
