/*
 * Shows the current member's points and a list of point changes fetched from the server.
 * onCreateView fills the header, binds MyAdapter to scoreDetailList and starts loadOrderData. The
 * worker thread parses the response into its own list and always posts it to mHandler, which
 * appends it, refreshes the adapter and shows the score stored on the current member. Nothing
 * reloads the list after creation; no broadcast is listened for here.
 */
package com.solnemex.android.beauty.user_center;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.AsyncImageLoader;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.downloader.ScoreTypeEnum;
import com.solnemex.android.beauty.entity.Member;
import com.solnemex.android.beauty.entity.ScoreDetail;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberScore extends Fragment implements View.OnTouchListener {
    private ActivityMain activity;
    private DriverApp myApp;

    private AlertDialog dialog;
    private ProgressDialog mProgressDialog;
    private AsyncImageLoader loader = AsyncImageLoader.getInstance();
    private ListView mListView;
    private MyAdapter adapter;
    TextView tvScoreValue;
    TextView tvActivateScoreMobile;


    private final int WHAT_NEW_LOCATION = 107;
    private final int WHAT_LOAD_DATA = 101;
    private final int WHAT_COMMENT_SUCCESS = 102;

    /**
     * Read by the adapter and appended to only by mHandler.
     */
    private List<ScoreDetail> scoreDetailList = new LinkedList<ScoreDetail>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate(" + savedInstanceState + ")");

        activity = (ActivityMain) getActivity();
        myApp = (DriverApp) activity.getApplication();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch on the root view so touches never pass to views under this
        // fragment.
        return true;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Prevent event fall through
        view.setOnTouchListener(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log("onCreateView()");

        View layout = inflater.inflate(R.layout.member_score, container, false);
        tvScoreValue = (TextView) layout.findViewById(R.id.scoreValue);
        tvActivateScoreMobile = (TextView) layout.findViewById(R.id.tvActivateScoreMobile);
        // The activation mobile line is set only when the member has one; otherwise the layout's
        // own text stays. getCurMember is dereferenced directly, so a member must already be set
        // when the view is built.
        if(!TextUtils.isEmpty(myApp.getCurMember().getActivateScoreMemberMobile())){
            // The mobile value is wrapped in parentheses after the fixed label.
            tvActivateScoreMobile.setText("积分激活码("+myApp.getCurMember().getActivateScoreMemberMobile()+")");
        }

        mListView = (ListView) layout.findViewById(R.id.listView);
        adapter = new MyAdapter(activity);
        mListView.setAdapter(adapter);

        // Each call appends another batch, because nothing clears scoreDetailList first.
        loadOrderData();
        return layout;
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
        Log.e("Map", msg);
    }

    class MyAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return scoreDetailList.size();
        }

        @Override
        public Object getItem(int position) {
            return scoreDetailList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            log("myGoup getView=== position===" + position);
            ViewHolder holder;
            // A new row is inflated and its TextViews cached in a ViewHolder tag; a recycled row
            // reuses that holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_score_detail, null);
                holder = new ViewHolder();

                holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                holder.tvType = (TextView) convertView.findViewById(R.id.tvType);
                holder.tvValue = (TextView) convertView.findViewById(R.id.tvValue);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ScoreDetail scoreDetail = scoreDetailList.get(position);
            if (scoreDetail != null) {
                log("scoreDetail.getValue()==" + scoreDetail.getValue());
                // Positive amounts get a plus sign: 12 shows "+12", -8 shows "-8" and 0 shows "0".
                holder.tvValue.setText("" + (scoreDetail.getValue() > 0 ? "+" + scoreDetail.getValue() : scoreDetail.getValue()));
                // The score type code is mapped through ScoreTypeEnum.ScoreType.convertEnum to the
                // row label.
                holder.tvType.setText(ScoreTypeEnum.ScoreType.convertEnum(scoreDetail.getScoreType()).getCnName());
                holder.tvTime.setText(scoreDetail.getCreateTimeStr());
            }
            return convertView;
        }
    }

    static class ViewHolder {
        public TextView tvTime;
        public TextView tvType;
        public TextView tvValue;
    }

    private void loadOrderData() {
        new Thread() {
            @Override
            public void run() {
            	// filled here, handed to the list on the main thread with the notify
            	final List<ScoreDetail> loaded = new ArrayList<ScoreDetail>();
                try {
                    Member curMember = myApp.getCurMember();
                    // A null member makes getId throw into the outer catch, and an empty list is
                    // still posted.
                    String url = "http://203.0.113.10:8880/app/scoreDetailList.faces?memberId=" + curMember.getId();

                    log("url==" + url);
                    JSONObject result = Utils.doHttpGet(activity, url);
                    String resultCode = null;
                    try {
                        // Without a "Result" key, resultCode stays null and is handled as a server
                        // error below.
                        resultCode = result.getString("Result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    log("resultCode:==" + resultCode);

                    // These returns still run finally, so the handler is always called and the
                    // score text reset.
                    if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                        Utils.toastServerError(activity);
                        return;
                    }
                    if (TextUtils.equals(resultCode, "network_error")) {
                        Utils.toastNetworkError(activity);
                        return;
                    }
                    // Any other code falls through and posts an empty list.
                    if (TextUtils.equals(resultCode, "OK")) {
                        if (result.has("scoreDetailList")) {
                            JSONArray orderArray = result.getJSONArray("scoreDetailList");
                            // A parse failure mid-array jumps to the outer catch, so only the
                            // entries read so far are posted.
                            for (int i = 0; i < orderArray.length(); i++) {
                                JSONObject json = orderArray.getJSONObject(i);
                                ScoreDetail scoreDetail = new ScoreDetail(json);
                                loaded.add(scoreDetail);
                            }
                        }
                        if (result.has("totalScore")) {
                            String totalScore = result.getString("totalScore");
                            // The total is stored on the member, not in the message; a non-numeric
                            // value throws into the catch and the shown score stays unchanged.
                            myApp.getCurMember().setScore(Integer.parseInt(totalScore));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Exactly one message per load, sent from finally whatever path was taken.
                    mHandler.obtainMessage(WHAT_LOAD_DATA, loaded).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; list and view updates happen
     * here, off the worker thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_LOAD_DATA:
                	if (msg.obj != null) {
                		// The posted list is non-null but may be empty; it is appended after
                		// existing rows.
                		scoreDetailList.addAll((List<ScoreDetail>) msg.obj);
                	}
                    adapter.notifyDataSetChanged();
                    // The score shown is the member's, which the worker set before posting when
                    // the response included totalScore.
                    tvScoreValue.setText("" + myApp.getCurMember().getScore());
                    break;
            }
        }
    };
}
