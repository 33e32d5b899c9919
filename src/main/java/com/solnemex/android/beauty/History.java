/*
 * Shows a paged list of the current driver's past orders in a pull-to-refresh list. onCreateView
 * builds the list and adapter, sizes PageList from a string resource and starts the first load;
 * the pull-down callback, the load-more callback and an "action_order_data_changed" broadcast
 * start later loads. Each load runs on a new thread that fetches one page as JSON, parses it into
 * DriverOrder objects and always posts the batch to mHandler, which appends it on the main thread,
 * refreshes the adapter and ends whichever gesture is active. The isRefreshing and isLoadingMore
 * flags keep the two gestures apart, and tapping a row opens an OrderDetail fragment for that
 * order.
 */
package com.solnemex.android.beauty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.beauty_utils.Constants;
import com.solnemex.android.beauty.beauty_utils.Order;
import com.solnemex.android.beauty.beauty_utils.PullDownListView;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.ViewLoading;
import com.solnemex.android.beauty.entity.Driver;
import com.solnemex.android.beauty.entity.DriverOrder;
import com.solnemex.android.beauty.entity.PageList;
import com.solnemex.android.beauty.order.OrderDetail;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史订单fragment类<br/>
 * 
 * */
public class History extends Fragment implements
        PullDownListView.OnRefreshListioner {
    /**
     * Message code posted by loadOrderData and matched in mHandler.handleMessage.
     */
    private final int WHAT_LOAD_DATA = 100 + 1;
    private final int WHAT_ARG1_ERROR = 200 + 1;
    private final int WHAT_ARG1_OK = 200 + 2;
    /**
     * Backing list for MyAdapter. The loader thread never writes to it; it fills its own list and
     * hands it over through mHandler, so every addition happens on the main thread.
     */
    private ArrayList<DriverOrder> listHistoryOrder = new ArrayList<DriverOrder>();
    /**
     * Searched by getDayTotal by day of the year.
     */
    private ArrayList<DayTotal> listDayTotal = new ArrayList<DayTotal>();
    private PullDownListView listView;
    /**
     * The ListView held inside PullDownListView; the adapter and the row click listener are
     * attached to it, not to the wrapper.
     */
    private ListView mListView;
    private MyAdapter adapter;
    MediaPlayer mMediaPlayer = null;
    String sortOrder = "time DESC";
    private String driverPhoneNum;
    private PageList pageList;
    /**
     * True from gotoFirstPage until mHandler handles the result; while set, onLoadMore ends the
     * load-more gesture at once.
     */
    private boolean isRefreshing = false;
    /**
     * True from onLoadMore until mHandler handles the result; while set, onRefresh ends the
     * pull-down at once.
     */
    private boolean isLoadingMore = false;
    private ViewLoading viewLoading;
    private ActivityMain activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be ActivityMain; any other activity fails this cast with
        // ClassCastException.
        activity = (ActivityMain) this.getActivity();
        SharedPreferences prefs = activity.prefs;
        // Falls back to an empty string when no phone number has been stored.
        driverPhoneNum = prefs.getString("register_phone_num", "");
        IntentFilter intentFilter = new IntentFilter(
                "action_order_data_changed");
        // Registered here and unregistered in onDestroy on the same activity reference, so the two
        // calls must stay paired.
        activity.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("History onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        log("History onPause");
    }

    /**
     * 分页加载历史订单
     * */
    private void loadOrderData() {
        new Thread() {
            @Override
            public void run() {
                final ArrayList<DriverOrder> loadedOrders = new ArrayList<DriverOrder>();
                // Only the first page shows the full-screen loading view; later pages rely on the
                // list's own load-more footer.
                if (pageList.getCurPage() == 1) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            viewLoading.showLoading();

                        }
                    });
                }
                try {
                    Driver curDriver = activity.getCurDriver();
                    // The page number is read when the request is built, so callers must set it on
                    // pageList before calling loadOrderData.
                    String driverOrderListUri = "http://203.0.113.10:8880/app/driverOrderList.faces"
                            + "?driverId=" + curDriver.getId() + "&curPage="
                            + pageList.getCurPage();
                    JSONObject result = Utils.doHttpGet(activity,
                            driverOrderListUri);
                    String resultCode = null;
                    // A missing "Result" key leaves resultCode null, which the next check treats
                    // the same as "server_error".
                    try {
                        resultCode = result.getString("Result");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    log("resultCode:==" + resultCode);
                    // Any result code other than the three handled here produces no toast and an
                    // empty batch.
                    if (TextUtils.isEmpty(resultCode)
                            || TextUtils.equals(resultCode,
                                    "server_error")) {
                        Utils.toastServerError(activity);
                    } else if (TextUtils.equals(resultCode,
                            "OK")) {
                        // A missing "orderList" yields an empty batch, which mHandler still
                        // receives.
                        if (result.has("orderList")) {
                            JSONArray orderArray = result
                                    .getJSONArray("orderList");
                            // If one element fails to parse, the loop exits to the outer catch;
                            // orders parsed before it stay in loadedOrders and are still posted.
                            for (int i = 0; i < orderArray.length(); i++) {
                                JSONObject json = orderArray.getJSONObject(i);
                                DriverOrder driverOrder = new DriverOrder(json);
                                loadedOrders.add(driverOrder);
                            }
                        }
                    } else if (TextUtils.equals(resultCode,
                            "network_error")) {
                        Utils.toastNetworkError(activity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Posting from finally means mHandler runs after every attempt, even a failed
                    // one, so the loading view hides and the active gesture is always completed.
                    mHandler.obtainMessage(WHAT_LOAD_DATA, loadedOrders).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Clears before reloading so the first page replaces the list instead of being appended;
     * curPage is set to 1 before loadOrderData reads it.
     */
    private void gotoFirstPage() {
        listHistoryOrder.clear();
        adapter.notifyDataSetChanged();
        pageList.setCurPage(1);
        isRefreshing = true;
        loadOrderData();
    }

    @Override
    public void onRefresh() {
        // A pull-down that arrives during a load-more is finished immediately rather than queued.
        if (isLoadingMore) {
            listView.onRefreshComplete();
        } else {
            gotoFirstPage();
        }
    }

    @Override
    public void onLoadMore() {
        if (isRefreshing) {
            listView.onLoadMoreComplete();
        } else {
            // Moves the page forward before loading, e.g. from page 2 to 3, because loadOrderData
            // builds its request from the current page.
            int curPage = pageList.getCurPage();
            pageList.setCurPage(curPage + 1);
            isLoadingMore = true;
            loadOrderData();
        }
    }

    /**
     * @return 根据毫秒级时间戳，返回对应的年的第天
     * */
    private int getYearDay(long timeLong) {
        // Time uses the default time zone and its yearDay counts from 0, so 1 January gives 0.
        Time time = new Time();
        time.set(timeLong);
        return time.yearDay;
    }

    /**
     * Reloads from the first page on any order-change broadcast, without checking the
     * isLoadingMore flag.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            gotoFirstPage();
        }
    };
    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that creates
     * the fragment and runs handleMessage there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_LOAD_DATA:
                log("----loagding---");
                if (msg.obj != null) {
                    // The cast holds because loadOrderData only ever posts an
                    // ArrayList<DriverOrder> under WHAT_LOAD_DATA.
                    listHistoryOrder.addAll((ArrayList<DriverOrder>) msg.obj);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                viewLoading.hide();
                // The fixed message is toasted only when the whole list is still empty after a
                // load-more; a non-empty list shows nothing even if the new page was empty.
                if (listHistoryOrder.size() > 0) {
                    viewLoading.hide();
                } else if (isLoadingMore)
                    Utils.toast(activity, "\u6ca1\u6709\u66f4\u591a\u4e86", Toast.LENGTH_LONG);
                // Each flag ends only its own gesture on the PullDownListView.
                if (isRefreshing) {
                    listView.onRefreshComplete();
                }
                if (isLoadingMore) {
                    listView.onLoadMoreComplete();
                }
                // Both flags are cleared after every load, so the next pull-down or load-more is
                // accepted.
                isRefreshing = false;
                isLoadingMore = false;
                break;
            }
        }
    };

    /**
     * 历史订单listview的适配器
     * */
    class MyAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Count and items come straight from listHistoryOrder, so notifyDataSetChanged must
            // follow every change to that list.
            return listHistoryOrder.size();
        }

        @Override
        public Object getItem(int position) {
            return listHistoryOrder.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // View lookups happen only when a row is first inflated; recycled rows reuse the
            // cached ViewHolder from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_history, null);
                holder = new ViewHolder();
                holder.tvOrderStatus = (TextView) convertView
                        .findViewById(R.id.tv_order_status);
                holder.tvStartTime = (TextView) convertView
                        .findViewById(R.id.tv_start_time);
                holder.tvOrderType = (TextView) convertView
                        .findViewById(R.id.tv_order_type);
                holder.tvStartAddr = (TextView) convertView
                        .findViewById(R.id.tv_addr_start);
                holder.tvEndAddr = (TextView) convertView
                        .findViewById(R.id.tv_addr_end);
                holder.pinLayout = (LinearLayout) convertView
                        .findViewById(R.id.pin_layout);
                holder.tvPeopleNum = (TextView) convertView
                        .findViewById(R.id.people_num);
                holder.tvPrice = (TextView) convertView
                        .findViewById(R.id.price);
                holder.tvBondId = (TextView) convertView
                        .findViewById(R.id.bondId);
                holder.tvReserveTime = (TextView) convertView
                        .findViewById(R.id.tv_reserve_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();

            }
            DriverOrder order = listHistoryOrder.get(position);
            // Type "p" shows the pin layout and removes the reserve-time text with GONE; other
            // types hide the pin layout with INVISIBLE, so its space stays in the row.
            if (!order.getOrderType().equals("p")) {
                holder.pinLayout.setVisibility(View.INVISIBLE);
                holder.tvReserveTime.setVisibility(View.VISIBLE);
                holder.tvReserveTime.setText(order.getUseTimeStr());
            } else {
                holder.pinLayout.setVisibility(View.VISIBLE);
                holder.tvReserveTime.setVisibility(View.GONE);
            }
            if (order.getOrderType().equals("p")) {
                // A null people count shows as an empty string rather than "null".
                String peopleCount = order.getPeopleCount() == null ? ""
                        : order.getPeopleCount() + "";
                System.out.println("peopleCount==" + peopleCount);
                holder.tvPeopleNum.setText(peopleCount);
                holder.tvPrice.setText(order.getPrice() + "");

            }
            // The bond marker is shown only for a non-null, non-zero bond id.
            if (order.getBondId() == null || order.getBondId() == 0) {
                holder.tvBondId.setVisibility(View.GONE);
            } else {
                holder.tvBondId.setVisibility(View.VISIBLE);
            }
            log("order is null===:" + (order != null));
            // convertEnum is only called with a non-null status.
            if (order.getOrderStatus() != null)
                holder.tvOrderStatus.setText(Constants.OrderStatus.convertEnum(
                        order.getOrderStatus()).getCnName());
            holder.tvStartTime.setText(order.getStartTime());
            // Type "r" gets one label; every other type, "p" included, gets the second.
            if (order.getOrderType().equals("r")) {
                holder.tvOrderType.setText("\u9884\u7ea6\u8f66");
            } else {
                holder.tvOrderType.setText("\u62fc\u8f66");
            }
            holder.tvStartAddr.setText(order.getStartAddr());
            holder.tvEndAddr.setText(order.getEndAddr());
            return convertView;
        }

    }

    /**
     * Static holder for one row's views, stored as the row's tag so getView looks them up once per
     * inflated row.
     */
    static class ViewHolder {
        public TextView tvOrderStatus;
        public TextView tvStartTime;
        public TextView tvOrderType;
        public TextView tvStartAddr;
        public TextView tvEndAddr;
        public LinearLayout pinLayout;
        public TextView tvPeopleNum;
        public TextView tvPrice;
        public TextView tvBondId;
        public TextView tvReserveTime;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.history, container, false);
        viewLoading = (ViewLoading) layout.findViewById(R.id.view_loading);
        listView = (PullDownListView) layout
                .findViewById(R.id.pullDownlistView);
        listView.setRefreshListioner(this);
        mListView = listView.mListView;
        listView.setAutoLoadMore(true);
        // init data
        adapter = new MyAdapter(activity);
        mListView.setAdapter(adapter);
        String rowPerPageStr = this.getResources().getString(
                R.string.row_per_page);
        // The page size comes from a string resource; a non-numeric value throws
        // NumberFormatException here.
        pageList = new PageList(Integer.parseInt(rowPerPageStr));

        // Starts the first load as soon as the view exists, using whatever page PageList starts
        // on.
        loadOrderData();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                log("onItemClick(" + position + ")");
                // the list has a header row, so positions are shifted by one
                DriverOrder order = listHistoryOrder.get(position - 1);
                if (activity != null) {
                    OrderDetail orderDetail = new OrderDetail();
                    orderDetail.setDriverOrder(order);
                    activity.addFragment(orderDetail);
                }
            }

        });

        return layout;
    }

    @SuppressWarnings("deprecation")
    private void playOrder(final Order order) {

        int result = 0;
        AudioManager am = (AudioManager) activity
                .getSystemService(Context.AUDIO_SERVICE);
        result = am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            initMediaPlayer(order);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    log("onPrepared(" + mp + ")");
                    mp.start();
                }

            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    log("onError(" + mp + "," + what + "," + extra + ")");
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    mp.reset();
                    return true;
                }
            });

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player is released after playback ends and must not be reused after
                    // this.
                    mp.release();
                }
            });

            mMediaPlayer.prepareAsync();
        }
    }

    private void initMediaPlayer(Order order) {
        mMediaPlayer = new MediaPlayer();
        try {
            // The file name is everything after the last slash, e.g. "a/b/c.mp3" gives "c.mp3";
            // with no slash, lastIndexOf returns -1 and the whole string is used.
            int lastsign = order.voiceUrl.lastIndexOf("/");
            String filename = order.voiceUrl.substring(lastsign + 1);
            // The file is read from the local path given by Utils.getExternalPathPrefix, not from
            // the URL itself.
            mMediaPlayer.setDataSource(Utils.getExternalPathPrefix(activity)
                    + filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search that returns the first entry for the given year day, or null when none
     * matches.
     */
    private DayTotal getDayTotal(int yearDay) {
        DayTotal result = null;
        for (DayTotal dayTotal : listDayTotal) {
            if (dayTotal.yearDay == yearDay) {
                result = dayTotal;
                break;
            }
        }
        return result;
    }

    private void log(String msg) {
        // Logs at error level, tagged with the class's simple name.
        Log.e(getClass().getSimpleName(), msg);
    }

    /**
     * One day's order count and total fee, keyed by the zero-based year day that getYearDay
     * produces.
     */
    class DayTotal {
        public int yearDay;
        public int totalOrderCount;
        public double totalOrderFee;

        public DayTotal(int yearDay, int totalOrderCount, double totalOrderFee) {
            this.yearDay = yearDay;
            this.totalOrderCount = totalOrderCount;
            this.totalOrderFee = totalOrderFee;
        }
    }
}
