/*
 * Provides a screen where the user types a contact's phone number twice and submits it as a
 * contact of the type held in contactType, under the current member. While the screen is built, a
 * background thread fetches the invite SMS text and caches it in the activity's preferences. The
 * two text watchers cap each field at 11 characters and change background styles as the length
 * reaches 11. A valid submit runs an AsyncTask that issues the HTTP request and shows a progress
 * dialog. The result code either closes the screen, offers an invite-by-SMS dialog for an
 * unregistered number, or shows an error toast.
 */
package com.solnemex.android.beauty.user_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.solnemex.android.beauty.beauty_utils.ContactorType;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.Member;

import org.json.JSONException;
import org.json.JSONObject;

public class AddContactor extends Fragment {

    private ActivityMain activity;
    private ProgressDialog mProgressDialog;
    private String mProgressDialgTitle;
    private CountDownTimer mProgressDialogTimer;
    private static final int WHAT_WAIT_FOR_RESPONSE_TIME_OUT = 108;
    private final long TIME_WAIT_FOR_RESPONSE = 15000;
    private DriverApp myApp;
    /**
     * Sent to the server as the type parameter and, on success, turned into the screen title
     * through ContactorType.convertEnum, so it must be set before the user submits.
     */
    public String contactType;
    private LinearLayout confirmLayout;
    private LinearLayout phoneLayout;

    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.add_contactor, container, false);
        phoneLayout = (LinearLayout) layout.findViewById(R.id.phoneLayout);
        confirmLayout = (LinearLayout) layout.findViewById(R.id.confirmLayout);

        etPhoneNum = (ClearEditText) layout.findViewById(R.id.phoneNumEdit);
        etPhoneNum.addTextChangedListener(phoneTextWatcher);
        etConfirmPhoneNum = (ClearEditText) layout.findViewById(R.id.confirmPhoneNumEdit);
        etConfirmPhoneNum.addTextChangedListener(confirmTextWatcher);
        // Safe to use activity here because the fragment lifecycle runs onCreate, which assigns
        // it, before onCreateView.
        String phoneNum = activity.prefs.getString("register_phone_num", "");
        if (TextUtils.isEmpty(phoneNum)) {
            Utils.getPhoneNum(activity);
        }

        submitBtn = (Button) layout.findViewById(R.id.btn_next);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("#####click");
                // Checks run in order and stop at the first failure. Since the watchers trim both
                // fields to at most 11 characters, passing the two length checks means exactly 11.
                // For example, "1380013800" (10 characters) fails the first check. Two equal
                // 11-digit numbers that match the logged-in member's mobile are rejected by the
                // fourth check.
                if (etPhoneNum.getText().toString().length() < 11) {
                    Utils.toast(activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
                } else if (etConfirmPhoneNum.getText().toString().length() < 11) {
                    Utils.toast(activity, "请确认再次输入手机号码是否正确！", Toast.LENGTH_SHORT);
                } else if (!etPhoneNum.getText().toString().equals(etConfirmPhoneNum.getText().toString())) {
                    Utils.toast(activity, "请确认两次次输入手机号码是否正确！", Toast.LENGTH_SHORT);
                } else if (etConfirmPhoneNum.getText().toString().equals(myApp.getCurMember().getMobile())) {
                    Utils.toast(activity, "不能输入自己的手机号！", Toast.LENGTH_SHORT);
                } else {
                    // A new task object is needed on each submit because an AsyncTask can be
                    // executed only once. The field also lets the progress dialog's cancel
                    // listener reach the running task.
                    taskAddContactor = new TaskAddContactor();
                    taskAddContactor.execute();
                }
            }
        });

        // Started on each view creation so the invite text is normally already cached by the time
        // the share dialog's confirm button reads it.
        loadOrderData();
        return layout;
    }

    @SuppressLint("NewApi")
    private void showDialogConfirmShare(String mobile) {
        if (Build.VERSION.SDK_INT >= 14) {
            dialog = new AlertDialog.Builder(activity, 4).create();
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
        TextView tv_question = (TextView) layout.findViewById(R.id.tv_question);
        tv_question.setText("您添加的手机号尚未注册万能管家，是否分享？");

        Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
        btnDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final String invitePhoneNum = mobile;
        Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
        btnDialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Read at click time rather than when the dialog opens, so it picks up text stored
                // by loadOrderData even if that finished late. If nothing was stored, it falls
                // back to an empty string.
                String inviteSmsContent = activity.prefs.getString("sms_invite_content", "");
                activity.sendSMS(inviteSmsContent, invitePhoneNum);
            }
        });

        dialog.setView(layout);
        dialog.show();
        // The width is set to 80% of the screen width once the dialog is shown. For example, a
        // 1080 px wide display gives (int)(1080 × 0.8) = 864 px, and the height wraps the content.
        dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
        myApp = (DriverApp) activity.getApplication();
    }

    /**
     * Fetches the SMS invite text on a plain thread, away from the UI thread. Only an "OK" result
     * is stored; error codes produce a toast, and any exception is printed and otherwise ignored.
     */
    private void loadOrderData() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = "http://203.0.113.1:8880/app/getSmsInviteContent.faces";

                    JSONObject result = Utils.doHttpGet(activity, url);

                    String resultCode = null;
                    try {
                        // A JSONException leaves resultCode null, which the next check treats the
                        // same as "server_error".
                        resultCode = result.getString("Result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    log("resultCode:==" + resultCode);
                    if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                        Utils.toastServerError(activity);
                    } else if (TextUtils.equals(resultCode, "network_error")) {
                        Utils.toastNetworkError(activity);
                    } else if (TextUtils.equals(resultCode, "OK")) {
                        String content = result.getString("content");
                        // Saved under the key that the share dialog's confirm button later reads.
                        activity.prefs.edit().putString("sms_invite_content", content).commit();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void log(String text) {
        Log.e("ActivityMain", text);
    }

    /**
     * Keeps the first phone field at no more than 11 characters. Its background turns to the
     * orange style at exactly 11 and back to the normal style below 11.
     */
    TextWatcher phoneTextWatcher = new TextWatcher() {
        private CharSequence temp;
        private int editStart;//光标开始位置
        private int editEnd;//光标结束位置

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Records the whole current text so afterTextChanged can check its length.
            temp = s;
        }

        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

        private void log(String text) {
            Log.e("ActivityMain", text);
        }

        public void afterTextChanged(Editable s) {

            log("afterTextChanged==");
            editStart = etPhoneNum.getSelectionStart();
            editEnd = etPhoneNum.getSelectionEnd();
            // Extra input is cut by deleting the character just before the cursor, then the text
            // is written back and the cursor restored.
            if (temp.length() > 11) {
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                etPhoneNum.setText(s);
                etPhoneNum.setSelection(tempSelection);
            } else if (temp.length() == 11) {
                phoneLayout.setBackgroundResource(R.drawable.editview_orange_bg_style);
            } else if (temp.length() < 11) {
                phoneLayout.setBackgroundResource(R.drawable.editview_bg_style);
            }
        }
    };
    /**
     * Works like phoneTextWatcher for the confirmation field. It also switches the submit button
     * between the orange and gray selectors, so the button's look follows only the confirmation
     * field's length.
     */
    TextWatcher confirmTextWatcher = new TextWatcher() {
        private CharSequence temp;
        private int editStart;//光标开始位置
        private int editEnd;//光标结束位置

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

        private void log(String text) {
            Log.e("ActivityMain", text);
        }

        public void afterTextChanged(Editable s) {

            log("afterTextChanged==");
            editStart = etConfirmPhoneNum.getSelectionStart();
            editEnd = etConfirmPhoneNum.getSelectionEnd();
            if (temp.length() > 11) {
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                etConfirmPhoneNum.setText(s);
                etConfirmPhoneNum.setSelection(tempSelection);
            } else if (temp.length() == 11) {
                confirmLayout.setBackgroundResource(R.drawable.editview_orange_bg_style);
                submitBtn.setBackgroundResource(R.drawable.rect_oranger_layout_selector);
            } else if (temp.length()<11){
                confirmLayout.setBackgroundResource(R.drawable.editview_bg_style);
                submitBtn.setBackgroundResource(R.drawable.rect_bg_gray_selector);
            }
        }
    };

    private TaskAddContactor taskAddContactor;

    /**
     * Submits the new contact over HTTP in the background and then handles the server's result
     * code on the UI thread.
     */
    private class TaskAddContactor extends AsyncTask<Void, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            // Asks for onProgressUpdate to run, so the progress dialog is created on the UI
            // thread, not on the worker thread.
            publishProgress(1);

            Member curMember = myApp.getCurMember();
            // The number is taken from the first field, which the click handler has already
            // checked equals the confirmation field. Uri.encode escapes it for use in the query
            // string.
            String url = "http://203.0.113.1:8880/app/addContactor.faces?memberId=" + curMember.getId() + "&type="
                    + contactType + "&contactorPhoneNum=" + Uri.encode(etPhoneNum.getText().toString());
            return Utils.doHttpGet(activity, url);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The dialog is cancelable. Cancelling it cancels the task, and AsyncTask then calls
            // onCancelled instead of onPostExecute, so no result is handled.
            mProgressDialog = ProgressDialog.show(activity, null, "正在提交，请稍候…", false, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (taskAddContactor != null) {
                                taskAddContactor.cancel(true);
                            }
                        }
                    });
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Dismisses and clears the progress dialog before any branch runs, so a toast or
            // follow-up dialog does not appear under it.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            String resultCode = null;
            try {
                resultCode = result.getString("Result");
                log("resultCode==" + resultCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An empty or null code, for example after a JSONException, is reported as a server
            // error.
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                try {
                    Utils.toast(activity, "添加完成！", Toast.LENGTH_LONG);
                    // On success the fragment removes itself from the top. It then restores the
                    // title for the contact type and the right-hand button, and broadcasts
                    // "action_contactor_data_change" so other parts of the app can refresh their
                    // contact data.
                    activity.removeTopFragment();
                    activity.setTitle(ContactorType.convertEnum(contactType).getCnName());
                    activity.findViewById(R.id.right_btn).setVisibility(View.VISIBLE);
                    activity.sendBroadcast(new Intent("action_contactor_data_change"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (TextUtils.equals(resultCode, "手机号尚未注册")) {
                try {
                    showDialogConfirmShare(etPhoneNum.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Any other code is shown to the user as its raw text.
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }
    }

    private AlertDialog dialog;
    private ClearEditText etPhoneNum;
    private ClearEditText etConfirmPhoneNum;
    private Button submitBtn;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_WAIT_FOR_RESPONSE_TIME_OUT:
                    String title = (String) msg.obj;
                    break;
                default:
                    break;
            }
        }
    };
}
