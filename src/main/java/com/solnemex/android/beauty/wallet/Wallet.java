/*
 * Shows the driver's wallet and the entry points for withdrawing money. Each time the view is
 * created, a background task fetches the balance, total income and total withdrawal from the
 * server and writes the formatted amounts into three text views. One layout holds two panels. The
 * withdraw button hides the summary panel and shows the method panel. There, the bank, Alipay and
 * WeChat entries each look up a bound account in SharedPreferences and open either the matching
 * account management screen or the withdrawal form. The task and its progress dialog are kept in
 * fields so that onDestroy can stop both.
 */
package com.solnemex.android.beauty.wallet;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.user_center.AlipayManagement;
import com.solnemex.android.beauty.user_center.CardManagement;
import com.solnemex.android.beauty.user_center.WeixinManagement;

import org.json.JSONException;
import org.json.JSONObject;

public class Wallet extends Fragment{

    /**
     * Set in onCreate, which the fragment lifecycle runs before onCreateView, so the click
     * handlers and the task can use its prefs and addFragment.
     */
    private ActivityMain activity;
    private ProgressDialog mProgressDialog;
    /**
     * Holds at most one fetch. onCreateView cancels any earlier one before starting another, and
     * the progress dialog's cancel listener reads this field to stop it.
     */
    private TaskGetData mTaskGetData;

    private TextView tvBalance;
    private TextView tvTotalIncome;
    private TextView tvTotalWithdrawal;
    /**
     * Summary panel and withdrawal-method panel share one inflated layout; only their visibility
     * changes. Nothing in this class hides the second panel again.
     */
    public LinearLayout layoutWallet1;
    public LinearLayout layoutWallet2;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();

    }



    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.wallet, container, false);

        // 钱包的余额
        tvBalance = (TextView) layout.findViewById(R.id.tv_balance);
        // 总收入
        tvTotalIncome = (TextView) layout.findViewById(R.id.tv_total_income);
        // 总提现
        tvTotalWithdrawal = (TextView) layout.findViewById(R.id.tv_total_withdrawal);
        // 收入明细
        layout.findViewById(R.id.tv_income_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.addFragment(new IncomeDetails());
            }
        });
        // 提现记录
        layout.findViewById(R.id.tv_withdrawal_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.addFragment(new WithdrawalDetails());
            }
        });

        // 钱包页 开始
        layoutWallet1 = (LinearLayout) layout.findViewById(R.id.layout_wallet1);
        // 提现方式选择页
        layoutWallet2 = (LinearLayout) layout.findViewById(R.id.layout_wallet2);
        // 提现
        layout.findViewById(R.id.tv_withdraw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching between the panels by visibility keeps the choice of method inside
                // this fragment instead of pushing a new screen.
                layoutWallet1.setVisibility(LinearLayout.GONE);
                layoutWallet2.setVisibility(LinearLayout.VISIBLE);
            }
        });
        // 收益统计
        layout.findViewById(R.id.tv_income_statics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.addFragment(new IncomeStatics());
            }
        });

        // 提现到银行
        layout.findViewById(R.id.tv_withdraw_to_bank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty stored bank number means no card is bound, so the user is sent to card
                // management instead of the form. WithdrawToBank sends this same key, so it relies
                // on this check.
                String bank = activity.prefs.getString("wallet_bank_number", "");
                if (TextUtils.isEmpty(bank)) {
                    Utils.toast(activity, "请绑定银行账号", Toast.LENGTH_SHORT);
                    activity.addFragment(new CardManagement());
                } else {
                    activity.addFragment(new WithdrawToBank());
                }
            }
        });
        // 提现到支付宝
        layout.findViewById(R.id.tv_withdraw_to_alipay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same gate for Alipay, keyed on wallet_alipay, which WithdrawToAlipay later sends
                // as the withdrawal account.
                String alipay = activity.prefs.getString("wallet_alipay", "");
                if (TextUtils.isEmpty(alipay)) {
                    Utils.toast(activity, "请绑定支付宝账号", Toast.LENGTH_SHORT);
                    activity.addFragment(new AlipayManagement());
                } else {
                    activity.addFragment(new WithdrawToAlipay());
                }
            }
        });
        // 提现到微信
        layout.findViewById(R.id.tv_withdraw_to_weixin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same gate for WeChat, keyed on wallet_weixin.
                String weixin = activity.prefs.getString("wallet_weixin", "");
                if (TextUtils.isEmpty(weixin)) {
                    Utils.toast(activity, "请绑定微信账号", Toast.LENGTH_SHORT);
                    activity.addFragment(new WeixinManagement());
                } else {
                    activity.addFragment(new WithdrawToWeixin());
                }
            }
        });

        // 钱包页 结束


        // 获取钱包数据
        if (mTaskGetData != null) {
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }
        mTaskGetData = new TaskGetData();
        mTaskGetData.execute();

        return layout;
    }

    @Override
    public void onDestroy() {
        // Closes the dialog and cancels the task so neither outlives the fragment. A cancelled
        // AsyncTask skips onPostExecute, so the views are not touched afterwards.
        super.onDestroy();
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }

        if (mTaskGetData != null) {
            mTaskGetData.cancel(true);
            mTaskGetData = null;
        }
    }


    /**
     * Fetches the account summary off the UI thread. It takes no input, uses progress only as a
     * signal to show the dialog, and returns the parsed server reply.
     */
    private class TaskGetData extends AsyncTask<Void, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            // publishProgress hands control to onProgressUpdate on the UI thread, where the dialog
            // can be created; the value 1 is never read.
            publishProgress(1);

            // The stored driver code goes straight into the query string; with nothing stored, the
            // parameter is sent empty.
            String driverId = activity.prefs.getString("driver_unique_code", "");
            String url = "http://203.0.113.10:8880/app/GetDriverAcountInfo.faces?driverId=" + driverId;

            return Utils.doHttpGet(activity, url);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Cancelable dialog: backing out of it cancels the running task through the field, and
            // a cancelled task never reaches onPostExecute.
            mProgressDialog = ProgressDialog.show(activity, null, "正在获取，请稍候…", false, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mTaskGetData != null) {
                        mTaskGetData.cancel(true);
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

            // Stays null when the reply has no Result key, which then leads to the server error
            // toast below.
            String resultCode = null;
            try {
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Dispatch on Result. Empty or server_error gives the generic server error toast,
            // network_error gives the network toast, and OK fills in the figures. Any other text
            // is shown to the user as the server's message.
            if (!TextUtils.isEmpty(resultCode) && !TextUtils.equals(resultCode, "server_error")) {
                if (TextUtils.equals(resultCode, "network_error")) {
                    Utils.toastNetworkError(activity);
                } else if (TextUtils.equals(resultCode, "OK")) {

                    try {
                        // A missing account object or a missing amount key throws here and is
                        // caught below as a server error, leaving the text views unchanged.
                        JSONObject account = result.getJSONObject("account");

                        // 余额
                        String balance = account.getString("money");
                        // 总收入
                        String income = account.getString("tatalIncome");
                        // 总提现
                        String withdraw = account.getString("totalWithdraw");

                        // An empty amount shows as 0.00; otherwise the server string goes through
                        // Utils.formatMoney. For example, money "" and tatalIncome "1200" show
                        // 0.00 and the formatted 1200.
                        tvBalance.setText(TextUtils.isEmpty(balance) ? "0.00" : Utils.formatMoney(balance));
                        tvTotalIncome.setText(TextUtils.isEmpty(income) ? "0.00" : Utils.formatMoney(income));
                        tvTotalWithdrawal.setText(TextUtils.isEmpty(withdraw) ? "0.00" : Utils.formatMoney(withdraw));

                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.toastServerError(activity);
                    }

                } else {
                    Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
                }
            } else {
                Utils.toastServerError(activity);
            }
        }

    }

}
