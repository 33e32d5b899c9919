/*
 * Shows the current member's gold coin balance and a list of coin changes fetched from the server.
 * onCreateView inflates the screen, binds MyAdapter to goldCoinDetailList and starts
 * loadOrderData. loadOrderData sends the HTTP request on a new thread, parses the entries into its
 * own list and always posts that list to mHandler. The handler appends the list, refreshes the
 * adapter and shows the balance stored on the current member. A "gold_coin_change" broadcast,
 * listened for from onCreate to onDestroy, clears the list and runs the load again.
 */
package com.solnemex.android.beauty.user_center;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.solnemex.android.beauty.beauty_utils.GoldCoinOperateEnum;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.GoldCoinDetail;
import com.solnemex.android.beauty.entity.Member;
import com.solnemex.android.beauty.user.Login;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTouchListener only so the root view can swallow touches; see onTouch.
 */
public class MemberGoldCoin extends Fragment implements View.OnTouchListener {
    private ActivityMain activity;
    private DriverApp myApp;

    private AlertDialog dialog;
    private ProgressDialog mProgressDialog;
    private AsyncImageLoader loader = AsyncImageLoader.getInstance();
    private ListView mListView;
    private MyAdapter adapter;
    TextView tvScoreValue;

    private final int WHAT_NEW_LOCATION = 107;
    private final int WHAT_LOAD_DATA = 101;
    private final int WHAT_COMMENT_SUCCESS = 102;

    /**
     * Shared by the adapter, mHandler and the receiver; the worker thread never touches it and
     * fills a separate list instead.
     */
    private List<GoldCoinDetail> goldCoinDetailList = new LinkedList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate(" + savedInstanceState + ")");

        activity = (ActivityMain) getActivity();
        myApp = (DriverApp) activity.getApplication();

        IntentFilter filter = new IntentFilter();
        filter.addAction("gold_coin_change");
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment, not its view; each registration needs exactly one matching unregister.
        activity.registerReceiver(commonReplyReceiver, filter);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch on the root view, so taps on empty areas never reach
        // views beneath this fragment.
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

        View layout = inflater.inflate(R.layout.member_gold_coin, container, false);
        tvScoreValue = (TextView) layout.findViewById(R.id.scoreValue);
        mListView = (ListView) layout.findViewById(R.id.listView);
        adapter = new MyAdapter(activity);
        mListView.setAdapter(adapter);

        layout.findViewById(R.id.btnChange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A guest gets the login prompt and the Login screen on top; a logged-in member
                // goes straight to ChangeGoldCoin.
                if(!activity.isLoginedIn()){
                    activity.toastLoginFirst();
                    activity.addFragment(new Login());
                }else{
                    activity.addFragment(new ChangeGoldCoin());
                }
            }
        });

        // Runs on every view creation; the results are appended to goldCoinDetailList when they
        // arrive, not swapped in.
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

        // Pairs with the registerReceiver call in onCreate.
        activity.unregisterReceiver(commonReplyReceiver);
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


    BroadcastReceiver commonReplyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("commonReplyReceiver onReceive(" + intent + ")");
            if (TextUtils.equals(intent.getAction(), "gold_coin_change")) {
                log("GOLD_COIN_CHANGE");
                // The list is cleared before reloading so the appended results do not repeat old
                // entries, and notifying at once shows an empty list while the request runs.
                goldCoinDetailList.clear();
                adapter.notifyDataSetChanged();
                loadOrderData();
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
            return goldCoinDetailList.size();
        }

        @Override
        public Object getItem(int position) {
            return goldCoinDetailList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell entries apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            log("myGoup getView=== position===" + position);
            ViewHolder holder;
            // Rows are recycled: a new row is inflated and its three TextViews cached in a
            // ViewHolder tag, and a reused row takes that holder back.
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

            final GoldCoinDetail goldCoinDetail = goldCoinDetailList.get(position);
            if (goldCoinDetail != null) {
                log("scoreDetail.getValue()==" + goldCoinDetail.getValue());
                // Positive amounts get an explicit plus sign: 5 shows "+5", -3 shows "-3" and 0
                // shows "0".
                holder.tvValue.setText("" + (goldCoinDetail.getValue() > 0 ? "+" + goldCoinDetail.getValue() : goldCoinDetail.getValue()));
                // The numeric operate type is mapped through GoldCoinOperateEnum.CoinOperateType
                // to the label shown in the row.
                holder.tvType.setText(GoldCoinOperateEnum.CoinOperateType.convertEnum(goldCoinDetail.getOperateType()).getCnName());
                holder.tvTime.setText(goldCoinDetail.getCreateTimeStr());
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
            	final List<GoldCoinDetail> loaded = new ArrayList<GoldCoinDetail>();
                try {
                    Member curMember = myApp.getCurMember();
                    // The memberId parameter comes from the current member; if getCurMember
                    // returns null, the outer catch takes the exception and an empty list is still
                    // posted.
                    String url = "http://203.0.113.10:8880/app/memberGoldCoinDetailList.faces?memberId=" + curMember.getId();

                    log("url==" + url);
                    JSONObject result = Utils.doHttpGet(activity, url);
                    String resultCode = null;
                    try {
                        // A missing "Result" key leaves resultCode null, which the next check
                        // treats as a server error.
                        resultCode = result.getString("Result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    log("resultCode:==" + resultCode);

                    // Each early return still passes through finally, so the handler always
                    // receives the list (then empty) and resets the balance text.
                    if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                        Utils.toastServerError(activity);
                        return;
                    }
                    if (TextUtils.equals(resultCode, "network_error")) {
                        Utils.toastNetworkError(activity);
                        return;
                    }
                    // Any other result code falls through without adding entries.
                    if (TextUtils.equals(resultCode, "OK")) {
                        if (result.has("goldCoinDetailList")) {
                            JSONArray orderArray = result.getJSONArray("goldCoinDetailList");
                            // Entries keep the server's order; if one fails to parse, control
                            // jumps to the outer catch and only the entries added before it are
                            // posted.
                            for (int i = 0; i < orderArray.length(); i++) {
                                JSONObject json = orderArray.getJSONObject(i);
                                GoldCoinDetail goldCoinDetail = new GoldCoinDetail(json);
                                loaded.add(goldCoinDetail);
                            }
                        }
                        if (result.has("totalGoldCoin")) {
                            String totalGoldCoin = result.getString("totalGoldCoin");
                            // The total goes onto the shared member object, not into the message,
                            // and the handler reads it back from there; a non-numeric total throws
                            // into the catch and the old balance stays shown.
                            myApp.getCurMember().setGlodCoin(Integer.parseInt(totalGoldCoin));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Posting from finally guarantees exactly one WHAT_LOAD_DATA message per load,
                    // whatever happened above.
                    mHandler.obtainMessage(WHAT_LOAD_DATA, loaded).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Built when the fragment is constructed, so it runs on that thread's looper; the list and
     * views change here, not on the worker thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_LOAD_DATA:
                	if (msg.obj != null) {
                		// The posted list is never null but may be empty; its entries go after
                		// those already shown.
                		goldCoinDetailList.addAll((List<GoldCoinDetail>) msg.obj);
                	}
                    adapter.notifyDataSetChanged();
                    // The balance is read from the member object, which the worker updated before
                    // posting whenever the response carried totalGoldCoin.
                    tvScoreValue.setText("" + myApp.getCurMember().getGlodCoin());
                    break;
            }
        }
    };
}
