/*
 * Shows the members of one call group in a list. onCreateView inflates the list and starts
 * TaskGetGroupMemberListData, which posts the current member id and the group's id to the server.
 * Its onPostExecute turns groupMemberList in the reply into Member objects, appends them to the
 * shared list and posts WHAT_LOAD_DATA to mHandler. The handler calls groupRefresh, which builds a
 * new MyAdapter over that list and binds it to the ListView. callGroup must be set before the view
 * is created.
 */
package com.solnemex.android.beauty.user_center;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.CallGroup;
import com.solnemex.android.beauty.entity.Member;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 组员列表
 */
public class GroupMemberList extends Fragment implements View.OnTouchListener {
    private final int WHAT_NEW_LOCATION = 107;
    private final int WHAT_LOAD_DATA = 101;

    private final int WHAT_DEL_GROUP_SUCCESS = 102;
    private final int WHAT_LOGOUT_GROUP_SUCCESS = 103;
    private final int WHAT_CHANGE_RECEIVE_STATUS_SUCCESS = 104;

    public CallGroup getCallGroup() {
        return callGroup;
    }

    public void setCallGroup(CallGroup callGroup) {
        this.callGroup = callGroup;
    }

    /**
     * Must be set before onCreateView, because the load task sends its id as callGroupId.
     */
    private CallGroup callGroup;
    private ListView listView;

    private ImageView ivBarCode;

    private ActivityMain activity;

    private RelativeLayout layoutOrderDetail;

    private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;

    private MyAdapter adapter;
    private TaskGetGroupMemberListData taskGetGroupMemberListData;
    /**
     * Shared state: onPostExecute appends to it on the UI thread and MyAdapter reads it for every
     * row. Nothing in this class removes entries.
     */
    List<Member> groupMemberList = new LinkedList<>();

    private BDLocation locationStart;
    private BDLocation locationEnd;
    private AlertDialog dialog;

    private DriverApp myApp;
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate(" + savedInstanceState + ")");
        activity = (ActivityMain) getActivity();
        myApp = (DriverApp) activity.getApplication();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch that reaches the root view, so taps stop at this
        // fragment instead of passing to views beneath it.
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setOnTouchListener(this);
    }


    public void groupRefresh() {
        myGroupListNoticeDataChange();
    }


    public void myGroupListNoticeDataChange() {
        // A new adapter is built and bound on every refresh. listView must already exist, which
        // holds once onCreateView has run.
        adapter = new MyAdapter(activity);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log("onCreateView()");

        View layout = inflater.inflate(R.layout.group_member_list, container, false);
        listView = (ListView) layout.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                log("onItemClick(" + position + ")");
            }
        });

        // The load starts as soon as the view is created. The field lets the progress dialog's
        // cancel listener stop it.
        taskGetGroupMemberListData = new TaskGetGroupMemberListData();
        taskGetGroupMemberListData.execute();
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy()");
        // Any dialog still held is dismissed and released when the fragment is destroyed.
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

    private void log(String s) {
        Log.e("Map", s);
    }


    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted by the task once parsing finishes. The rebind runs on the thread that
                // created this handler, which is the one that built the fragment.
                case WHAT_LOAD_DATA:
                    log("----loagding---");
                    groupRefresh();
                    break;

                default:
                    break;
            }
        }
    };

    class MyAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return groupMemberList.size();
        }

        @Override
        public Object getItem(int position) {
            return groupMemberList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            log("myGoup getView=== position===" + position);
            ViewHolder viewHolder;
            // Each row is inflated once and then reused. The holder in the view's tag keeps the
            // nickname TextView, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.group_member_item, null);
                viewHolder = new ViewHolder();
                viewHolder.tvNickname = (TextView) convertView.findViewById(R.id.nickname);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Member member = groupMemberList.get(position);

            // Only a non-null member writes its nickname into the row.
            if (member != null) {
                viewHolder.tvNickname.setText(member.getNickname());
            }
            return convertView;
        }

    }

    private class TaskGetGroupMemberListData extends AsyncTask<String, Integer, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject result = null;

            // With no network the request is skipped and no progress dialog appears.
            // Utils.getNetworkErrorJson supplies the reply, which onPostExecute handles like any
            // other.
            if (!Utils.isNetworkAvailable(activity)) {
                result = Utils.getNetworkErrorJson();
            } else {
                publishProgress(1);
                myApp.getCurMember();
                String urlAppend = "http://203.0.113.10:8880/app/groupMemberList.faces";
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                pairs.add(new BasicNameValuePair("memberId", myApp.getCurMember().getId() + ""));
                pairs.add(new BasicNameValuePair("callGroupId", callGroup.getId() + ""));

                result = Utils.doHttpPost(activity, urlAppend, pairs);
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            switch (values[0]) {
                case 1:
                    // The dialog can be cancelled, and cancelling it calls cancel(true) on the
                    // task. AsyncTask then calls onCancelled instead of onPostExecute, so the list
                    // is not filled.
                    mProgressDialog = ProgressDialog.show(activity, null, "请稍候…", false, true,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (taskGetGroupMemberListData != null) {
                                        taskGetGroupMemberListData.cancel(true);
                                    }
                                }
                            });
                    break;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            String resultCode = null;
            try {
                // A reply without a Result string leaves resultCode null, which is handled the
                // same as server_error.
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                try {
                    // For example, an array of 3 objects appends 3 Members in the server's order.
                    // An OK reply with no groupMemberList still posts WHAT_LOAD_DATA, so the list
                    // is rebound with whatever it already holds.
                    if (result.has("groupMemberList")) {
                        JSONArray jsonArray = result.getJSONArray("groupMemberList");
                        log(" groupMemberList jsonArray.length()===" + jsonArray.length());

                        for (int i = 0, j = jsonArray.length(); i < j; i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            Member member = new Member(jsonObject);
                            groupMemberList.add(member);
                        }
                    }

                    mHandler.sendEmptyMessage(WHAT_LOAD_DATA);
                } catch (JSONException e) {
                    // If a JSONException is thrown partway through, members already appended stay
                    // in the list, but WHAT_LOAD_DATA is not sent.
                    e.printStackTrace();
                }
            } else {
                // 显示服务器端的提醒
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }
    }


    /**
     * Holds the views of one recycled row; getView only fills tvNickname.
     */
    static class ViewHolder {
        public TextView tvNickname;
        public LinearLayout pinLayout;
    }


}
