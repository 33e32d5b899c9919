/*
 * Loads up to nine service items for one service type from the server and, when the user taps one,
 * opens a waiting screen for it. onCreate caches the host activity and application and registers a
 * broadcast receiver. onCreateView wires the nine labels and starts TaskGetDataInfo with
 * serviceItemType, so that field must be set through setServiceItemType before the view is
 * created. The task shows a progress dialog and issues an HTTP GET off the UI thread. It then
 * parses the reply into serviceItemList and posts WHAT_LOAD_DATA to mHandler, which fills the
 * labels through setUiValue. onDestroy dismisses the dialog, cancels the task and unregisters the
 * receiver.
 */
package com.solnemex.android.beauty.user_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.ServiceTypeEnum;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.Member;
import com.solnemex.android.beauty.entity.ServiceItem;
import com.solnemex.android.beauty.order.ServiceWaitResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UseServiceItem extends Fragment {

    private TextView tvServiceItemType;
    private static final int WHAT_WAIT_FOR_RESPONSE_TIME_OUT = 108;
    private DriverApp myApp;
    private ActivityMain activity;

    private Button submitBtn;
    View layout;
    private TextView zb_tv0, zb_tv1, zb_tv2, zb_tv3,zb_tv4, zb_tv5, zb_tv6, zb_tv7,zb_tv8;
    private boolean zb0Select, zb1Select, zb2Select, zb3Select, zb4Select, zb5Select, zb6Select, zb7Select,zb8Select;
    public String serviceItemType;
    public String contactType;
    private final long TIME_WAIT_FOR_RESPONSE = 15000L;
    private TaskSetMemberServiceItem taskSetMemberServiceItem;
    /**
     * Shared state: the fetch task refills it on the UI thread, while setUiValue and the click
     * listeners read it. Entry i always corresponds to label zb_tv{i}, and entries past index 8
     * are never shown or selectable.
     */
    private ArrayList<ServiceItem> serviceItemList = new ArrayList<ServiceItem>();
    private TaskGetDataInfo taskGetDataInfo;
    private final int WHAT_LOAD_DATA = 101;
    /**
     * Holds the dialog of the task that is running. It is set in onProgressUpdate and cleared in
     * onPostExecute or onDestroy, so null means no progress dialog is on screen.
     */
    private ProgressDialog mProgressDialog;
    private CountDownTimer mProgressDialogTimer;

    public String getServiceItemType() {
        return serviceItemType;
    }

    /**
     * Must be called before onCreateView runs, because that is where the value is handed to
     * TaskGetDataInfo. setUiValue later converts the same string to the heading text.
     */
    public void setServiceItemType(String serviceItemType) {
        this.serviceItemType = serviceItemType;
    }
    private void log(String string) {
        Log.e("ActivityMain", string);
    }

    /**
     * The fetch task posts WHAT_LOAD_DATA here after parsing, so the label refresh always runs as
     * a separate message on this handler's thread.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case WHAT_WAIT_FOR_RESPONSE_TIME_OUT:
                    String message = (String) msg.obj;
                    break;
                case WHAT_LOAD_DATA:
                    log("----loagding---");
                    setUiValue();
                    break;
            }
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.use_service_item, container, false);
        tvServiceItemType = (TextView) layout.findViewById(R.id.serviceItemType);
        zb_tv0 = (TextView) layout.findViewById(R.id.zb_tv0);
        // All nine labels follow the same pattern. Tapping label k opens a ServiceWaitResponse
        // only when the list has at least k+1 entries, so taps before the data arrives, or on
        // labels past the list's end, do nothing. For example, with 3 items loaded, zb_tv3 checks
        // size()>=4, which fails.
        zb_tv0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log("#####click");
                if(serviceItemList.size()>=1){
                    ServiceWaitResponse serviceWaitResponse = new ServiceWaitResponse();
                    serviceWaitResponse.setServiceItem(serviceItemList.get(0));
                    serviceWaitResponse.setServiceType(serviceItemType);
                    // The new fragment receives both the tapped item and this fragment's
                    // serviceItemType before the activity adds it.
                    activity.addFragment(serviceWaitResponse);
                }
            }
        });
        zb_tv1 = (TextView) layout.findViewById(R.id.zb_tv1);
        zb_tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log("#####click");
                if(serviceItemList.size()>=2){
                    ServiceWaitResponse serviceWaitResponse = new ServiceWaitResponse();
                    serviceWaitResponse.setServiceItem(serviceItemList.get(1));
                    serviceWaitResponse.setServiceType(serviceItemType);
                    activity.addFragment(serviceWaitResponse);
                }
            }
        });
        zb_tv2 = (TextView) layout.findViewById(R.id.zb_tv2);
        zb_tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log("#####click");
                if(serviceItemList.size()>=3){
                    ServiceWaitResponse serviceWaitResponse = new ServiceWaitResponse();
                    serviceWaitResponse.setServiceItem(serviceItemList.get(2));
                    serviceWaitResponse.setServiceType(serviceItemType);
                    activity.addFragment(serviceWaitResponse);
                }
            }
        });
        zb_tv3 = (TextView) layout.findViewById(R.id.zb_tv3);
        zb_tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log("#####click");
                if(serviceItemList.size()>=4){
                    ServiceWaitResponse serviceWaitResponse = new ServiceWaitResponse();
                    serviceWaitResponse.setServiceItem(serviceItemList.get(3));
                    serviceWaitResponse.setServiceType(serviceItemType);
                    activity.addFragment(serviceWaitResponse);
                }
            }
        });
        zb_tv4 = (TextView) layout.findViewById(R.id.zb_tv4);
        zb_tv4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log("#####click");
                if(serviceItemList.size()>=5){
                    ServiceWaitResponse serviceWaitResponse = new ServiceWaitResponse();
                    serviceWaitResponse.setServiceItem(serviceItemList.get(4));
                    serviceWaitResponse.setServiceType(serviceItemType);
                    activity.addFragment(serviceWaitResponse);
                }
            }
        });
        zb_tv5 = (TextView) layout.findViewById(R.id.zb_tv5);
        zb_tv5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log("#####click");
                if(serviceItemList.size()>=6){
                    ServiceWaitResponse serviceWaitResponse = new ServiceWaitResponse();
                    serviceWaitResponse.setServiceItem(serviceItemList.get(5));
                    serviceWaitResponse.setServiceType(serviceItemType);
                    activity.addFragment(serviceWaitResponse);
                }
            }
        });
        zb_tv6 = (TextView) layout.findViewById(R.id.zb_tv6);
        zb_tv6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log("#####click");
                if(serviceItemList.size()>=7){
                    ServiceWaitResponse serviceWaitResponse = new ServiceWaitResponse();
                    serviceWaitResponse.setServiceItem(serviceItemList.get(6));
                    serviceWaitResponse.setServiceType(serviceItemType);
                    activity.addFragment(serviceWaitResponse);
                }
            }
        });
        zb_tv7 = (TextView) layout.findViewById(R.id.zb_tv7);
        zb_tv7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log("#####click");
                if(serviceItemList.size()>=8){
                    ServiceWaitResponse serviceWaitResponse = new ServiceWaitResponse();
                    serviceWaitResponse.setServiceItem(serviceItemList.get(7));
                    serviceWaitResponse.setServiceType(serviceItemType);
                    activity.addFragment(serviceWaitResponse);
                }
            }
        });
        zb_tv8 = (TextView) layout.findViewById(R.id.zb_tv8);
        zb_tv8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                log("#####click");
                if(serviceItemList.size()>=9){
                    ServiceWaitResponse serviceWaitResponse = new ServiceWaitResponse();
                    serviceWaitResponse.setServiceItem(serviceItemList.get(8));
                    serviceWaitResponse.setServiceType(serviceItemType);
                    activity.addFragment(serviceWaitResponse);
                }
            }
        });
        // A new task object is built each time the view is created, because an AsyncTask instance
        // can be executed only once. It captures serviceItemType as it is at this moment.
        taskGetDataInfo = new TaskGetDataInfo(serviceItemType);
        taskGetDataInfo.execute();
        return layout;
    }
    @SuppressLint("NewApi")
    private void showDialogConfirmShare() {
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            dialog = new AlertDialog.Builder(activity,
                    AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        } else {
            dialog = new AlertDialog.Builder(activity).create();
        }

        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);

        ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
        tvQuestion.setText("您添加的手机号尚未注册万能管家，是否分享？");

        Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
        btnDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
        btnDialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                activity.share("万能管家App");
            }
        });

        dialog.setView(layout);
        dialog.show();

        dialog.getWindow().setLayout(
                (int) (activity.mDisplayMetrics.widthPixels * 0.8f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The cast below requires the host to be an ActivityMain. The activity and application are
        // cached here because the tasks, listeners and dialogs all reach them through these
        // fields.
        super.onCreate(savedInstanceState);

        activity = (ActivityMain) getActivity();
        myApp = (DriverApp) activity.getApplication();

        // Paired with unregisterReceiver in onDestroy. Removing either call leaves the
        // registrations unbalanced.
        activity.registerReceiver(receiver, new IntentFilter("action_picture_choice"));
    }
    /**
     * Sets the heading from the ServiceTypeEnum entry for serviceItemType, then copies item names
     * into the labels by position. Items beyond the ninth are ignored, and labels beyond the
     * list's length keep their earlier text. It touches views, so it must run on the UI thread
     * after onCreateView.
     */
    public  void setUiValue(){
        tvServiceItemType.setText(ServiceTypeEnum.convertEnum(serviceItemType).getCnName());
        if(serviceItemList != null){
            ServiceItem s;
            int j = serviceItemList.size();
            for(int i = 0;i<j;i++){
                s = serviceItemList.get(i);
                if (i==0){
                    zb_tv0.setText(s.getName());
                }
                if (i==1){
                    zb_tv1.setText(s.getName());
                }
                if (i==2){
                    zb_tv2.setText(s.getName());
                }
                if (i==3){
                    zb_tv3.setText(s.getName());
                }
                if (i==4){
                    zb_tv4.setText(s.getName());
                }
                if (i==5){
                    zb_tv5.setText(s.getName());
                }
                if (i==6){
                    zb_tv6.setText(s.getName());
                }
                if (i==7){
                    zb_tv7.setText(s.getName());
                }
                if (i==8){
                    zb_tv8.setText(s.getName());
                }
            }
        }
    }
    @Override
    public void onDestroy() {
        // Teardown order: close any visible dialog, stop the fetch, then release the receiver.
        super.onDestroy();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (taskGetDataInfo != null) {
            // A cancelled AsyncTask does not get onPostExecute, so the fetch will not update views
            // after the fragment is destroyed.
            taskGetDataInfo.cancel(true);
            taskGetDataInfo = null;
        }

        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // relies on onCreate having registered it.
        activity.unregisterReceiver(receiver);
    }
    private AlertDialog dialog;
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("onReceive(" + intent + ")");

        }
    };

    /**
     * Fetches the items for one type in three steps. The dialog is raised via publishProgress so
     * it is created on the UI thread, the request runs in doInBackground, and parsing and UI
     * updates happen in onPostExecute on the UI thread.
     */
    private class TaskGetDataInfo extends AsyncTask<Void, Integer, JSONObject> {

        /**
         * Fixed at construction, so later changes to serviceItemType do not affect a running
         * fetch.
         */
        public String type;
        public TaskGetDataInfo(String type){
            this.type = type;
        }
        @Override
        protected JSONObject doInBackground(Void... voids) {

            // publishProgress is the route to onProgressUpdate on the UI thread, where the dialog
            // must be created. The value 1 is not read.
            publishProgress(1);
            // A member must be logged in here, because a null result makes getId() throw before
            // any request is sent.
            Member curMember = myApp.getCurMember();
            // The query carries the current member's id and the service type as plain text
            // appended to the request string.
            String url = "http://203.0.113.10:8880/app/getServiceItemInfo.faces?memberId=" + curMember.getId()+"&type="+type;
            return Utils.doHttpGet(activity, url);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // The dialog can be cancelled by the user. Cancelling it cancels the task through the
            // fragment's field, so onPostExecute is skipped and the list stays as it was.
            mProgressDialog = ProgressDialog.show(activity, null, "正在处理，请稍候…", false, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (taskGetDataInfo != null) {
                                taskGetDataInfo.cancel(true);
                            }
                        }
                    });
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            // The dialog is dismissed first so it closes whatever the reply turns out to be.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            String resultCode = null;
            // If the reply has no "Result" key, resultCode stays null, and the check below treats
            // that like a server error.
            try {
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Branch on resultCode. Empty or "server_error" shows the server-error toast, and
            // "network_error" shows the network toast. "OK" loads the list, and any other string
            // is shown to the user unchanged. For example, "OK" with a three-element array fills
            // zb_tv0 to zb_tv2.
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {

                // An "OK" reply without "serviceItemList" leaves the current list and labels
                // untouched, and no refresh is posted.
                if (result.has("serviceItemList")) {
                    try {
                        JSONArray array = result.getJSONArray("serviceItemList");
                        // Clearing first makes each successful load replace the list rather than
                        // append to it, so reloading does not duplicate entries.
                        serviceItemList.clear();
                        JSONObject json;
                        for (int i = 0; i < array.length(); i++) {
                            json = array.getJSONObject(i);
                            ServiceItem serviceItem = new ServiceItem(json);
                            log("load serviceItem.getName=="+serviceItem.getName());
                            serviceItemList.add(serviceItem);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }finally {
                        // Posted even when parsing fails partway, so any items parsed before the
                        // bad element are still shown.
                        mHandler.sendEmptyMessage(WHAT_LOAD_DATA);
                    }
                }
            } else {
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }
    }

    private class TaskSetMemberServiceItem extends AsyncTask<Void, Integer, JSONObject> {

        public int serviceItemId;
        public boolean isCancel;
        TaskSetMemberServiceItem(int serviceItemId,boolean isCancel){
            this.serviceItemId = serviceItemId;
            this.isCancel = isCancel;
        }
        @Override
        protected JSONObject doInBackground(Void... voids) {

            publishProgress(1);
            Member curMember = myApp.getCurMember();
            String url = "http://203.0.113.10:8880/app/setServiceItem.faces?memberId=" + curMember.getId()+"&serviceItemId="+serviceItemId+"&isCancel="+isCancel;
            return Utils.doHttpGet(activity, url);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            mProgressDialog = ProgressDialog.show(activity, null, "正在处理，请稍候…", false, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (taskSetMemberServiceItem != null) {
                                taskSetMemberServiceItem.cancel(true);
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

                if (result.has("serviceItemList")) {
                    try {
                        JSONArray array = result.getJSONArray("serviceItemList");
                        JSONObject json;
                        for (int i = 0; i < array.length(); i++) {
                            json = array.getJSONObject(i);
                            ServiceItem serviceItem = new ServiceItem(json);
                            log("load serviceItem.getName=="+serviceItem.getName());
                            serviceItemList.add(serviceItem);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }finally {
                        mHandler.sendEmptyMessage(WHAT_LOAD_DATA);
                    }
                }
            } else {
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }
    }
}
