/*
 * Shows the form used to create a call group, edit one or join one, chosen by groupOperateType.
 * The caller sets groupOperateType, and callGroup for an edit, before the fragment is shown.
 * onCreate caches the host ActivityMain and DriverApp, and onCreateView sets the button text and
 * activity title for the operation. On submit it checks that both fields are filled, then starts
 * TaskGroupSaveOrUpdate, which posts the name, the hashed password and the operation type to the
 * server off the UI thread. Its onPostExecute closes the progress dialog and acts on the returned
 * Result code: it shows a toast, pops this fragment and broadcasts a data-change action, or offers
 * the share dialog.
 */
package com.solnemex.android.beauty.user_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.solnemex.android.beauty.beauty_utils.GroupOperateType;
import com.solnemex.android.beauty.beauty_utils.MD5;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.CallGroup;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupCreateOrEdit extends Fragment {
    // 创建群 修改群资料 加入群的页面
    private static final int WHAT_WAIT_FOR_RESPONSE_TIME_OUT = 108;
    private final long TIME_WAIT_FOR_RESPONSE = 15000;  // 15s

    public String contactType;

    public String getGroupOperateType() {
        return groupOperateType;
    }

    /**
     * 添加类型分：创建=add  编辑=edit  加入=join
     *
     */
    public void setGroupOperateType(String groupOperateType) {
        this.groupOperateType = groupOperateType;
    }

    /**
     * Must be set before onCreateView runs, because equals is called on it there and again in the
     * background task. A value that matches none of the add, edit or join ENames leaves the button
     * with its layout text and the activity title unchanged.
     */
    private String groupOperateType;

    private Button submitBtn;
    private CountDownTimer mProgressDialogTimer;
    /**
     * Read only for the edit operation, where its id is sent as callGroupId, so it must be set
     * before an edit is submitted.
     */
    private CallGroup callGroup;
    private ProgressDialog mProgressDialog;
    private String mProgressDialgTitle;
    private DriverApp myApp;

    private LinearLayout phoneLayout;
    private LinearLayout confirmLayout;

    private AlertDialog dialog;

    private ClearEditText etPhoneNum;
    private ClearEditText etConfirmPhoneNum;
    private ActivityMain activity;
    /**
     * Kept in a field so the progress dialog's cancel listener can reach the running task.
     */
    private TaskGroupSaveOrUpdate taskGroupSaveOrUpdate;

    public CallGroup getCallGroup() {
        return callGroup;
    }

    public void setCallGroup(CallGroup callGroup) {
        this.callGroup = callGroup;
    }

    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    private void log(String s) {
        Log.e("ActivityMain", s);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.group_add_or_edit, container, false);

        phoneLayout = (LinearLayout) layout.findViewById(R.id.phoneLayout);
        confirmLayout = (LinearLayout) layout.findViewById(R.id.confirmLayout);

        etPhoneNum = (ClearEditText) layout.findViewById(R.id.phoneNumEdit);
        etConfirmPhoneNum = (ClearEditText) layout.findViewById(R.id.confirmPhoneNumEdit);

        submitBtn = (Button) layout.findViewById(R.id.btn_next);

        // activity is already set here because Fragment calls onCreate before onCreateView.
        if (groupOperateType.equals(GroupOperateType.add.getEName())) {
            submitBtn.setText("提交");
            activity.setTitle("群呼设置");
        } else if (groupOperateType.equals(GroupOperateType.edit.getEName())) {
            submitBtn.setText("群呼设置");
            activity.setTitle("修改");
        } else if (groupOperateType.equals(GroupOperateType.join.getEName())) {
            submitBtn.setText("加入");
            activity.setTitle("加入群");
        }

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("#####click");
                // Both fields must be non-empty before any request starts. The first is sent as
                // groupName and the second, after hashing, as password. An empty field only shows
                // a toast and sends nothing.
                if (etPhoneNum.getText().toString().length() == 0) {
                    Utils.toast(activity, "请输入群名称！", Toast.LENGTH_SHORT);
                } else if (etConfirmPhoneNum.getText().toString().length() == 0) {
                    Utils.toast(activity, "请输入密码！", Toast.LENGTH_SHORT);
                } else {
                    // An AsyncTask can execute only once, so each valid click builds a new task
                    // and overwrites the field with it.
                    taskGroupSaveOrUpdate = new TaskGroupSaveOrUpdate();
                    taskGroupSaveOrUpdate.execute();
                }
            }
        });

        return layout;
    }

    @SuppressLint("NewApi")
    private void showDialogConfirmShare() {
        // 弹出分享确认对话框
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog = new AlertDialog.Builder(this.activity, 4).create();
        } else {
            dialog = new AlertDialog.Builder(this.activity).create();
        }
        View layout = this.activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
        ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
        // The question tells the user that the phone number entered is not registered and asks
        // whether to share the app.
        tvQuestion.setText("您添加的手机号尚未注册万能管家，是否分享？");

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
                // Confirm dismisses the dialog and then asks the activity to share. Cancel and the
                // close icon only dismiss it.
                dialog.dismiss();
                activity.share("万能管家App");
            }
        });
        dialog.setView(layout);
        dialog.show();
        // The width is set after show() to 80% of the screen width, with the height wrapping the
        // content. For example, a 1080 px wide screen gives (int)(1080 * 0.8f) = 864 px.
        dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is cast to ActivityMain, so this fragment must be hosted by that activity.
        // Both references are cached for the view code, the dialogs and the task.
        activity = (ActivityMain) getActivity();
        myApp = (DriverApp) activity.getApplication();
    }

    private class TaskGroupSaveOrUpdate extends AsyncTask<Void, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            // doInBackground runs off the UI thread, so it requests the progress dialog through
            // publishProgress; onProgressUpdate then shows it on the UI thread.
            publishProgress(1);
            myApp.getCurMember();
            String str = etConfirmPhoneNum.getText().toString();
            // The password text is hashed with MD5.makeMD5Str, and only that hash is put into the
            // request.
            String key = MD5.makeMD5Str(str);

            String urlAppend = "http://203.0.113.10:8880/app/groupSaveOrUpdateOrJoin.faces";
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            // memberId is taken from DriverApp's current member, so a member must be set there
            // before submitting.
            pairs.add(new BasicNameValuePair("memberId", myApp.getCurMember().getId() + ""));
            pairs.add(new BasicNameValuePair("groupName", etPhoneNum.getText().toString()));
            pairs.add(new BasicNameValuePair("password", key));
            pairs.add(new BasicNameValuePair("groupOperatetype", groupOperateType));
            // Only edit adds callGroupId. Add and join send just the member id, name, password
            // hash and operation type.
            if (groupOperateType.equals(GroupOperateType.edit.getEName())) {
                pairs.add(new BasicNameValuePair("callGroupId", callGroup.getId() + ""));
            }

            // The JSON reply returned here is handed to onPostExecute, which reads its Result
            // field.
            return Utils.doHttpPost(activity, urlAppend, pairs);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            switch (values[0]) {
                case 1:
                    // The dialog can be cancelled. Doing so calls cancel(true) on the task, and
                    // AsyncTask then calls onCancelled instead of onPostExecute, so none of the
                    // result handling runs.
                    mProgressDialog = ProgressDialog.show(activity, null, "正在提交，请稍候…", false, true,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (taskGroupSaveOrUpdate != null) {
                                        taskGroupSaveOrUpdate.cancel(true);
                                    }
                                }
                            });
                    break;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // The progress dialog is closed and cleared first so that every result branch starts
            // with no dialog on screen.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            String resultCode = null;
            try {
                // A reply without a Result string leaves resultCode null, and the check below
                // treats that the same as server_error.
                resultCode = result.getString("Result");
                log("resultCode==" + resultCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                // On OK the fragment removes itself from the top of the activity and broadcasts
                // action_contactor_data_change for receivers elsewhere. An exception in these
                // steps is only printed.
                try {
                    Utils.toast(activity, "添加完成！", Toast.LENGTH_LONG);
                    activity.removeTopFragment();
                    activity.sendBroadcast(new Intent("action_contactor_data_change"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (TextUtils.equals(resultCode, "手机号尚未注册")) {
                try {
                    showDialogConfirmShare();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // 显示服务器端的提醒
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Works on etPhoneNum and keeps its text at most charMaxNum (11) characters long. It switches
     * phoneLayout's background when the length is exactly 11 and back when it is shorter.
     */
    TextWatcher msTextWatcher = new TextWatcher() {
        private CharSequence temp;//输入的文本
        private int editStart;//光标开始位置
        private int editEnd;//光标结束位置
        private final int charMaxNum = 11;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // onTextChanged runs before afterTextChanged, so temp already holds the new text when
            // the length checks run.
            temp = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {

        }

        private void log(String s) {
            Log.e("ActivityMain", s);
        }

        @Override
        public void afterTextChanged(Editable s) {
            log("afterTextChanged==");
            editStart = etPhoneNum.getSelectionStart();
            editEnd = etPhoneNum.getSelectionEnd();
            // Typing a 12th character at the end leaves the cursor at 12, which gives delete(11,
            // 12) and removes the character just typed before the text is written back into the
            // field.
            if (temp.length() > charMaxNum) {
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
     * Applies the same 11-character limit to etConfirmPhoneNum. It also switches the submit button
     * between the orange and gray selectors at that length, along with confirmLayout's background.
     */
    TextWatcher mConfirmTextWatcher = new TextWatcher() {
        private CharSequence temp;//输入的文本
        private int editStart;//光标开始位置
        private int editEnd;//光标结束位置
        private final int charMaxNum = 11;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {

        }

        private void log(String s) {
            Log.e("ActivityMain", s);
        }

        @Override
        public void afterTextChanged(Editable s) {
            log("afterTextChanged==");
            editStart = etConfirmPhoneNum.getSelectionStart();
            editEnd = etConfirmPhoneNum.getSelectionEnd();
            if (temp.length() > charMaxNum) {
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                etConfirmPhoneNum.setText(s);
                etConfirmPhoneNum.setSelection(tempSelection);
            } else if (temp.length() == 11) {
                confirmLayout.setBackgroundResource(R.drawable.editview_orange_bg_style);
                submitBtn.setBackgroundResource(R.drawable.rect_oranger_layout_selector);
            } else if (temp.length() < 11) {
                confirmLayout.setBackgroundResource(R.drawable.editview_bg_style);
                submitBtn.setBackgroundResource(R.drawable.rect_bg_gray_selector);
            }
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_WAIT_FOR_RESPONSE_TIME_OUT:
                    String reason = (String) msg.obj;
                    break;
            }
        }
    };
}
