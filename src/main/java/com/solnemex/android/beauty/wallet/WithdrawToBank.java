/*
 * Sends a withdrawal of a typed amount to the bound bank card. The form shows the registered name,
 * the card number from wallet_bank_number and the bank type from wallet_bank_type. A non-empty
 * amount opens a confirmation dialog; confirming runs a background GET carrying the driver code,
 * card number, amount and bank code. The reply's Result code picks the toast, and on OK the
 * fragment removes itself. Fields hold the dialogs and the task so onDestroy and the cancel
 * listener can stop them.
 */
package com.solnemex.android.beauty.wallet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.ViewEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawToBank extends Fragment {

    /**
     * Set in onCreate, which runs before onCreateView reads prefs from it.
     */
    private ActivityMain activity;
    private ViewEditText etName;
    private ViewEditText etAccount;
    /**
     * Shows the stored bank type. It is made visible even when wallet_bank_type is empty.
     */
    private TextView tvHintBank;
    private ViewEditText etValue;
    private AlertDialog dialog;
    private ProgressDialog mProgressDialog;
    /**
     * Holds the only running withdrawal; confirmations replace it and the progress dialog's cancel
     * listener stops it.
     */
    private TaskWithdraw mTaskWithdraw;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.wallet_withdraw_to_bank, container, false);

        etName = (ViewEditText) layout.findViewById(R.id.et_name);
        etAccount = (ViewEditText) layout.findViewById(R.id.et_account);
        etValue = (ViewEditText) layout.findViewById(R.id.et_value);
        tvHintBank = (TextView) layout.findViewById(R.id.tv_hint_bank);

        // Display only. The request reads the card number and bank type from prefs again, so edits
        // to these fields are not sent.
        String name = activity.prefs.getString("register_name", "");
        String bank = activity.prefs.getString("wallet_bank_type", "");
        String account = activity.prefs.getString("wallet_bank_number", "");
        etName.setText(name);
        etAccount.setText(account);
        tvHintBank.setVisibility(TextView.VISIBLE);
        tvHintBank.setText(bank);

        layout.findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = etValue.getText().toString();
                // Only an empty field is rejected; any other text goes to the confirmation as
                // typed.
                if (value.length() == 0) {
                    Utils.toast(activity, "请输入提现金额！", Toast.LENGTH_SHORT);
                } else {
                    showDialogConfirm(value);
                }
            }
        });

        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
    }

    @Override
    public void onDestroy() {
        // Cancels the request and closes the confirmation dialog so neither acts on the fragment
        // after it is destroyed.
        super.onDestroy();
        if (mTaskWithdraw != null) {
            mTaskWithdraw.cancel(true);
            mTaskWithdraw = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }


    @SuppressLint("NewApi")
    private void showDialogConfirm(final String value) {
        // THEME_DEVICE_DEFAULT_DARK exists from API 14, hence the version check and the NewApi
        // suppression.
        if (Build.VERSION.SDK_INT >= 14) {
            dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        } else {
            dialog = new AlertDialog.Builder(activity).create();
        }

        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
        ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
        // The four-character prefix puts the amount at indices 4 to 4 + value.length(). For "200"
        // that is 4 to 7, so only the amount is coloured.
        String str = "您将提现" + value + "元到银行卡";
        tvQuestion.setText(Utils.colorString(4, 4 + value.length(), str, getResources().getColor(R.color.money_orange)));

        Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
        btnDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
        btnDialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss first, then cancel any earlier task, so the fragment tracks only the
                // newest withdrawal task.
                dialog.dismiss();

                if (mTaskWithdraw != null) {
                    mTaskWithdraw.cancel(true);
                    mTaskWithdraw = null;
                }
                mTaskWithdraw = new TaskWithdraw();
                mTaskWithdraw.execute(value);
            }
        });

        dialog.setView(layout);
        dialog.show();
        // Sized after show() to 80% of the screen width, e.g. 864 px on a display 1080 px wide.
        dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels*0.8f), WindowManager.LayoutParams.WRAP_CONTENT);
    }


    private class TaskWithdraw extends AsyncTask<String, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            // Runs onProgressUpdate on the UI thread to show the progress dialog; the value 1 is
            // not used.
            publishProgress(1);

            String driverId = activity.prefs.getString("driver_unique_code", "");
            String driverAccount = activity.prefs.getString("wallet_bank_number", "");
            // Bank type is read here as well as the card number, because this endpoint needs it as
            // bankCode.
            String bankCode = activity.prefs.getString("wallet_bank_type", "");
            // 提现的金额
            String value = params[0];

            // Card number, amount and bank code are URL-encoded as UTF-8 for the query string; if
            // encoding throws, the raw values are used.
            try {
                driverAccount = URLEncoder.encode(driverAccount, "utf-8");
                value = URLEncoder.encode(value, "utf-8");
                bankCode = URLEncoder.encode(bankCode, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Bank withdrawals use withdrawAcountType H and add bankCode; otherwise the parameters
            // match the Alipay request.
            String url = "http://203.0.113.10:8880/app/driverWithDraw.faces?"
                    + "driverId=" + driverId
                    + "&withdrawAcountType=H"
                    + "&withdrawAcount=" + driverAccount
                    + "&wallet=" + value
                    + "&bankCode=" + bankCode;

            return Utils.doHttpGet(activity, url);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Cancelable progress dialog. Cancelling it cancels the task, so onPostExecute is
            // skipped.
            mProgressDialog = ProgressDialog.show(activity, null, "正在提交，请稍候…", false, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mTaskWithdraw != null) {
                        mTaskWithdraw.cancel(true);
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

            // Stays null when the reply lacks Result, which leads to the server error toast.
            String resultCode = null;
            try {
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Empty or server_error and network_error get the shared toasts. OK reports success
            // and closes the form, and any other text is shown unchanged.
            if (!TextUtils.isEmpty(resultCode) && !TextUtils.equals(resultCode, "server_error")) {
                if (TextUtils.equals(resultCode, "network_error")) {
                    Utils.toastNetworkError(activity);
                } else if (TextUtils.equals(resultCode, "OK")) {
                    Utils.toast(activity, "提现成功", Toast.LENGTH_LONG);
                    // Removing the form on success keeps the same amount from being confirmed
                    // again from it.
                    activity.removeFragment(WithdrawToBank.this);
                } else {
                    Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
                }
            } else {
                Utils.toastServerError(activity);
            }
        }

    }




}
