/*
 * Shows one incoming service order as a card, usually one page among several held by an
 * OrderContainer, and lets the user accept it, dismiss it or play its voice message. onCreate
 * finds the container by its tag and this card's index in the container's lists, and onCreateView
 * binds the views and calls initData, which posts WHAT_SHOW_ORDER_DETAIL so that mHandler fills in
 * the details and the straight-line distance. Accepting runs TaskAcceptOrder, whose "OK" reply
 * posts WHAT_ACCEPT_OK and swaps in PrepareAcceptService. Broadcasts received between onResume and
 * onPause close the card when the other side finishes, cancels or replies. Every exit goes through
 * finish(), which removes this card and its countdown entry from the container, and removes the
 * container once it is empty.
 */
package com.solnemex.android.beauty.order;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.CommMethod;
import com.solnemex.android.beauty.beauty_utils.MultiDirectionSlidingDrawer;
import com.solnemex.android.beauty.beauty_utils.OrderRequestType;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.DriverOrder;
import com.solnemex.android.beauty.entity.Member;
import com.solnemex.android.beauty.entity.Order;
import com.solnemex.android.beauty.im.ActivityFormClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The handler, the broadcast receiver and the AsyncTask callbacks all read and write this
 * fragment's fields (newOrder, pos, mProgressDialog), and all of them run on the thread that owns
 * mHandler.
 */
public class NewOrder extends Fragment {


    private TextView tvTime;
    private TextView tvAddress;
    private TextView tvDistance;
    private TextView tvType;
    private Button btnLook;
    private RelativeLayout layoutOrderDetail;
    private TextView tvCreator;
    private ImageView ivLocate;
    private Button btnAccept;
    private Button btnCancel;
    private TextView tvMsg;
    private ImageView ivFullScreen;
    private Button btnPlay;
    private Button btnPause;
    /**
     * 开始定位
     */
    private static final int WHAT_LOCATE = 101;
    /**
     * 倒计时
     */
    private static final int WHAT_COUNT_DOWN = 102;
    /**
     * 显示订单详细信息
     */
    private static final int WHAT_SHOW_ORDER_DETAIL = 103;
    /**
     * 订单被移除了
     */
    private static final int WHAT_ORDER_CANCELED_BY_PASSENGER = 104;
    /**
     * 订单已完成
     */
    private static final int WHAT_ORDER_FINISHED = 105;
    /**
     * 订单已取消
     */
    private static final int WHAT_ORDER_CANCELED = 106;
    /**
     * 接到新的位置变化
     */
    private static final int WHAT_NEW_LOCATION = 107;
    /**
     * 等待回复超时(服务器没有回复)
     */
    private static final int WHAT_WAIT_FOR_RESPONSE_TIME_OUT = 108;
    /**
     * 接单成功
     */
    private static final int WHAT_ACCEPT_OK = 109;
    /**
     * Milliseconds, so 31000 is 31 seconds; it is public so that other classes can read it.
     */
    public static final long DEFAULT_COUNT_DOWN = 31000L;


    /**
     * Null until playOrder builds a player through initMediaPlayer, and null again if the data
     * source fails. When playback completes, the completion listener releases the player but
     * leaves the field set, so the next tap on play calls start() on it and relies on the catch
     * there to rebuild it through playOrder.
     */
    MediaPlayer mMediaPlayer = null;
    private boolean mIsEngineInitSuccess = false;


    /**
     * Cast from getActivity() in onCreate, so this fragment must be hosted by ActivityMain; its
     * mBound flag decides whether mService may be used.
     */
    private ActivityMain activity;

    private DriverApp myApp;

    private String driverPhoneNum;

    private ProgressDialog mProgressDialog;
    public String thisCity = null;
    private AlertDialog dialog;

    /**
     * Taken from the "order" argument in onCreate; when that argument is missing it stays null and
     * initData renders nothing.
     */
    private Order newOrder;
    private boolean locating = false;

    private boolean fromHistory;
    private int appointmentOrderId;

    private TextView tvArrangement;
    private TextView tvStartTime;

    private TextView tvAddrEnd;
    private TextView tvRealtime;
    private TextView tvAaddrStart;
    private DriverOrder driverOrder;
    private TextView tvAppointment;
    private TextView tvBondId;

    private String mProgressDialgTitle;
    private RelativeLayout layoutOrderTitle;
    private LinearLayout layoutOrderAction;
    private CountDownTimer countDownAcceptOrder;
    private CountDownTimer mProgressDialogTimer;
    private LinearLayout layoutZoomBar;
    private boolean wait2Navigate = false;
    private LinearLayout layoutOrderAction2;
    private LinearLayout layoutOrderAction1;
    private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;
    private MultiDirectionSlidingDrawer drawer;
    private final int MAP_ANIMATION_DEFAULT_DURATION = 300;
    private final int MAP_ANIMATION_NONE = 0;
    private final int DEFAULT_APPOINTMENT_ORDER_ID = -1;
    private int appoitmentOrderId = DEFAULT_APPOINTMENT_ORDER_ID;
    private LinearLayout layoutOrderActionBg;
    /**
     * Marks pos once finish() has removed this card's countdown entry, so the bounds check in
     * finish() stops a second call from removing another card's entry.
     */
    private final int POS_REMOVED = -1;

    /**
     * Set only when an OrderContainer is found by tag. When it is null the card is standalone, and
     * finish() simply removes this fragment from the activity.
     */
    private OrderContainer orderContainer = null;

    /**
     * Index of this card in orderContainer.listFragment, which is also used to index the parallel
     * listCountDown list. For example, the second of three cards has pos 1, and finish() removes
     * listCountDown[1]. It stays 0 if onCreate does not find the card.
     */
    private int pos;
    /**
     * The timeout case in mHandler compares msg.obj with this exact string, so only timeouts
     * tagged with this title close the card.
     */
    private final String TITLE_TRYING_TO_GET_ORDER = "正在抢单，请稍候…";
    private final long TIME_WAIT_FOR_RESPONSE = 15000;
    /**
     * The finished and cancelled cases compare msg.arg1 with 200; any other value, 201 included,
     * shows a failure toast after the card closes.
     */
    private final int ORDER_STATUS_UPDATED_OK = 200;
    private final int ORDER_STATUS_UPDATED_FAIL = 201;

    /**
     * Does nothing unless the service is bound. The argument is true only when a drawer exists and
     * is closed; a null drawer or an open one passes false.
     */
    private void startLocating() {
        if (activity.mBound) {
            locating = true;
            if (drawer != null && !drawer.isOpened()) { //如果抽屉没有展开
                activity.mService.startLocating(true);
            } else {
                activity.mService.startLocating(false);
            }
        }
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the fragment; the view updates below depend on that being the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_WAIT_FOR_RESPONSE_TIME_OUT:
                    // A timeout message carries its dialog title in obj, so timeouts posted for
                    // any other title are ignored here.
                    if (TextUtils.equals((String) msg.obj, TITLE_TRYING_TO_GET_ORDER)) {
                        getOrderFail();
                    }
                    break;
                case WHAT_COUNT_DOWN:
                    // arg1 holds the seconds left: 12 shows "抢单\n12秒" on the accept button, and 0
                    // or less closes the card.
                    int value = msg.arg1;
                    if (value > 0) {
                        btnAccept.setText("抢单\n" + value + "秒");
                    } else {
                        finish();
                    }

                    break;
                case WHAT_SHOW_ORDER_DETAIL:
                    log("WHAT_SHOW_ORDER_DETAIL");
                    if (newOrder != null) {

                        log("newOrder.getType()===" + newOrder.getServiceItemName());
                        log("订单类型：" + newOrder.getServiceItemName());

                        tvTime.setText(newOrder.getCreateTimeStr());
                        tvCreator.setText(newOrder.getCreator());
                        tvAddress.setText(newOrder.getStartAddr());
                        tvType.setText(newOrder.getServiceItemName());

                        // A voice request shows the play button and hides the text; any other
                        // request type shows the message text and hides the play button.
                        if (newOrder.getRequestType().equals(OrderRequestType.VOICE.getEName())) {
                            //语音呼叫
                            btnPlay.setVisibility(View.VISIBLE);
                            tvMsg.setVisibility(View.GONE);
                        } else {
                            //文字呼叫
                            tvMsg.setVisibility(View.VISIBLE);
                            btnPlay.setVisibility(View.GONE);
                            tvMsg.setText(newOrder.getRequestMsg());
                        }


                        //计算直线距离
                        double distanceDouble = CommMethod.getShortDistance(Double.parseDouble(newOrder.getLongitude()), Double.parseDouble(newOrder.getLatitude()), activity.mService.getCurrentlocation().getLongitude(), activity.mService.getCurrentlocation().getLatitude());
                        // The distance just computed from the order's longitude and latitude
                        // strings and the service's current location is formatted and stored on
                        // the Order itself, so screens that later receive this Order can show it.
                        newOrder.setDistanceStr(CommMethod.getDistanceFomat(distanceDouble));
                        tvDistance.setText(newOrder.getDistanceStr());

                        try {
                            // With only one card left its index must be 0, so pos is forced to 0
                            // in case onCreate did not find it; a failed parse or a bad index is
                            // only printed.
                            if (orderContainer.listFragment.size() == 1) {
                                pos = 0;
                            }
                            int countDownFromFragment = Integer.parseInt(orderContainer.listCountDown.get(pos));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // Hands the displayed order to the bound service; this call is skipped
                        // when the activity is gone or the service is unbound.
                        if (activity != null) {
                            if (activity.mBound) {
                                activity.mService.newOrder(newOrder);
                            }
                        }
                    }
                    break;
                case WHAT_ORDER_CANCELED_BY_PASSENGER:
                    // Every arg1 value closes the card; only 2 also pushes the OrderCanceled
                    // screen.
                    if (msg.arg1 == 1) {
                        finish();
                    } else if (msg.arg1 == 2) {
                        finish();
                        OrderCanceled orderCanceled = new OrderCanceled();
                        activity.addFragment(orderCanceled);
                    } else {
                        finish();
                    }
                    break;
                case WHAT_ORDER_FINISHED:
                    // The dialog is dismissed and nulled before finish() so that later callbacks
                    // do not act on a dialog that no longer belongs to a visible card.
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    finish();
                    if (msg.arg1 != ORDER_STATUS_UPDATED_OK) {
                        //如果更新订单状态失败则
                        Utils.toast(activity, "操作失败", Toast.LENGTH_SHORT);
                    }
                    break;
                case WHAT_ORDER_CANCELED:
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    finish();
                    if (msg.arg1 != ORDER_STATUS_UPDATED_OK) {
                        //如果更新订单状态失败则
                        Utils.toast(activity, "取消失败", Toast.LENGTH_SHORT);
                    }
                    break;
                case WHAT_ACCEPT_OK:
                    //抢单成功，添加抢单成功后的Fragment
                    finish();
                    // finish() runs first so the card, and the container if this was the last
                    // card, are removed before the next screen is added with the same Order
                    // object, which is already marked accepted.
                    PrepareAcceptService prepareAcceptEmergenceService = new PrepareAcceptService();
                    prepareAcceptEmergenceService.setNewOrder(newOrder);
                    activity.addFragment(prepareAcceptEmergenceService);

                    break;
                case WHAT_NEW_LOCATION:
                    break;
                case WHAT_LOCATE:
                    startLocating();
                    break;
            }
        }
    };

    /**
     * Opens the chat screen with the order creator's name, mobile number and id as the other party
     * and the current member's mobile number as USERID; the whole Order is also put in serialized
     * form under "newOrder".
     */
    public void goChat() {
        Intent intent = new Intent(activity, ActivityFormClient.class);
        intent.putExtra("THE_OTHER_USER_NICKNAME", newOrder.getCreator());
        intent.putExtra("USERID", myApp.getCurMember().getMobile());
        intent.putExtra("THE_OTHER_USER_USERNAME", newOrder.getCreatorMobile());
        intent.putExtra("THE_OTHER_USER_USERTYPE", "1");
        intent.putExtra("THE_OTHER_USER_USERID", newOrder.getCreatorId());
        Bundle b = new Bundle();
        b.putSerializable("newOrder", newOrder);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * publishProgress(1) runs before the request so the progress dialog appears on the main thread
     * while doInBackground performs a blocking HTTP GET. onPostExecute then dismisses the dialog
     * and branches on the reply's "Result" field.
     */
    private class TaskAcceptOrder extends AsyncTask<Void, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {

            publishProgress(1);
            Member curMember = myApp.getCurMember();
            String orderType = newOrder.getServiceItemName();
            // The query carries only the current member's id and the order id.
            String url = "http://203.0.113.10:8880/app/acceptOrder.faces?" + "memberId=" + curMember.getId() + "&orderId=" + newOrder.getId();
            return Utils.doHttpGet(activity, url);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The dialog can be cancelled; cancelling it calls cancel(true) on the task, and a
            // cancelled AsyncTask calls onCancelled instead of onPostExecute, so none of the
            // result handling below runs.
            mProgressDialog = ProgressDialog.show(activity, null, "正在接单，请稍候…", false, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    if (taskAcceptOrder != null) {
                        taskAcceptOrder.cancel(true);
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
                // A reply without "Result" throws JSONException, which is caught; resultCode then
                // stays null and falls into the server-error branch.
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The result code is matched in order: empty or "server_error" gives the server toast,
            // "network_error" gives the network toast, and "OK" marks the order accepted, stores
            // it as the app's current order and posts WHAT_ACCEPT_OK. Any other text is shown to
            // the user as it is.
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                Utils.toast(activity, "应答成功", Toast.LENGTH_LONG);
                newOrder.setAccept(true);
                myApp.setCurOrder(newOrder);
                mHandler.sendEmptyMessage(WHAT_ACCEPT_OK);
            } else {
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }
    }

    private TaskAcceptOrder taskAcceptOrder;

    /**
     * Closes this card. With a container holding cards, it stops the countdown, drops this card's
     * countdown entry and the card itself, refreshes the adapter, and removes the container once
     * no cards remain; without a container it removes only this fragment.
     */
    public void finish() {
        log("finish()");
        if (orderContainer != null) {
            if (orderContainer.listFragment.size() > 0) {

                // Cancelling the timer first stops further ticks from reaching a card that is
                // being removed.
                if (countDownAcceptOrder != null) {
                    countDownAcceptOrder.cancel();
                    countDownAcceptOrder = null;
                }

                if (orderContainer.listFragment.size() == 1) {
                    pos = 0;
                }
                // The bounds check together with pos = POS_REMOVED makes repeated calls harmless:
                // after the first call pos is -1, so nothing more is removed from listCountDown,
                // and listFragment.remove(this) finds nothing.
                if (pos >= 0 && pos < orderContainer.listCountDown.size()) {
                    orderContainer.listCountDown.remove(pos);
                }
                pos = POS_REMOVED;
                orderContainer.listFragment.remove(this);
                //Adapter需要更新
                orderContainer.adapter.notifyDataSetChanged();

                // When the last card closes, the container fragment is removed and a bound service
                // is told to stop playing.
                if (orderContainer.listFragment.size() == 0) {
                    activity.removeFragment(orderContainer);
                    if (activity.mBound) {
                        activity.mService.setPlayingFalse();
                    }
                }
            }
        } else {
            activity.removeFragment(this);
        }
    }

    /**
     * cancel() on the dialog also runs its OnCancelListener, which cancels a running
     * TaskAcceptOrder; the card is then closed.
     */
    protected void getOrderFail() {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
        if (TextUtils.equals(mProgressDialgTitle, "正在抢单，请稍候…")) {
            finish();
        } else {
            finish();
        }
    }

    /**
     * Matches broadcasts to this card by comparing order ids as strings, since the ids arrive
     * either as a string extra or inside a serialized Order.
     */
    BroadcastReceiver commonReplyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("commonReplyReceiver onReceive(" + intent + ")");
            // When the sender finishes the order, the card closes only if operateId equals this
            // order's id.
            if (TextUtils.equals(intent.getAction(), "socket_broadcast_passenger_send_finish_order")) {//发单方关闭订单
                log("RECEIVE_ORDER_PASSENGER_FINISH_ORDER_BROADCAST");
                String operateId = intent.getStringExtra("operateId");
                if (TextUtils.equals(operateId, "" + newOrder.getId())) {//确认是同一个订单
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    finish();
                }
            } else if (TextUtils.equals(intent.getAction(), "socket_broadcast_passenger_cancel_order_notice")) {//发单方取消订单
                log("PASSENGER_CANCEL_ORDER_BROADCAST");
                Order order = (Order) intent.getSerializableExtra("newOrder");
                String operateId = "" + order.getId();
                if (TextUtils.equals(operateId, "" + newOrder.getId())) {//确认是同一个订单
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }
            } else if (TextUtils.equals(intent.getAction(), "socket_broadcast_accpt_order_result")) {//应答结果
                log("---------------ACCEPT_ORDER_REPLY_BROADCAST---------------");

                // An accept reply for this same order only dismisses the dialog. A reply for a
                // different id closes the card through getOrderFail: for example, a card showing
                // order 57 that receives a reply for 58 is closed.
                Order newOrderTemp = (Order) intent.getSerializableExtra("orderDetail");
                log("newOrderTemp:" + newOrderTemp.getId());
                log("newOrder:" + newOrder.getId());
                if (newOrder != null && TextUtils.equals("" + newOrderTemp.getId(), "" + newOrder.getId())) {
                    //应答成功
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                } else {
                    getOrderFail();
                }
            } else if (TextUtils.equals(intent.getAction(), "broadcast_remove_new_order_fragment")) {
                log("取消已经应答的呼叫");
                finish();
            } else if (TextUtils.equals(intent.getAction(), "broadcast_creator_cancel_order")) { //创建者取消订单
                Utils.toast(activity, "呼叫已取消", Toast.LENGTH_LONG);
                finish();
            }
        }
    };

    /**
     * Drops the first character and parses the rest as an int, so "T3" gives 3 and a non-numeric
     * remainder gives -1.
     */
    private int formatOrderType(String str) {
        String tempStr = str.substring(1);
        int orderTypeTemp = -1;
        try {
            orderTypeTemp = Integer.parseInt(tempStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orderTypeTemp;
    }

    /**
     * Only posts a message, so the details are filled in on a later turn of the looper, after
     * onCreateView has returned with every view bound.
     */
    public void initData() {
        log("initData()");
        if (newOrder != null) {
            log("--->newOrder:" + newOrder);
            mHandler.sendEmptyMessage(WHAT_SHOW_ORDER_DETAIL);
        }
    }

    /**
     * Finds the container by the tag OrderContainer.class.getName(), then searches its
     * listFragment by reference to set pos. Reads the city only when the service is bound, and
     * reads the registered phone number from prefs, using an empty string as the default.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("----------------------------------------->onCreate(" + savedInstanceState + ")");
        activity = (ActivityMain) getActivity();
        myApp = (DriverApp) activity.getApplication();
        if (activity.mBound) {
            thisCity = activity.mService.getThisCity();
        }
        driverPhoneNum = activity.prefs.getString("register_phone_num", "");
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(OrderContainer.class.getName());
        if (fragment != null) {
            orderContainer = (OrderContainer) fragment;
        }

        Bundle data = getArguments();
        if (data != null && data.containsKey("order")) {
            newOrder = (Order) data.getSerializable("order");
            for (int i = 0; orderContainer != null && i < orderContainer.listFragment.size(); i++) {
                NewOrder newOrder = orderContainer.listFragment.get(i);
                if (newOrder == this) {
                    pos = i;
                    break;
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        log("----------------------------------------->onCreateView()");
        View layout = inflater.inflate(R.layout.new_order, container, false);
        tvTime = (TextView) layout.findViewById(R.id.tvTime);
        tvAddress = (TextView) layout.findViewById(R.id.tvAddress);

        tvDistance = (TextView) layout.findViewById(R.id.tvDistance);

        tvCreator = (TextView) layout.findViewById(R.id.tvCreator);
        tvType = (TextView) layout.findViewById(R.id.tvType);
        tvMsg = (TextView) layout.findViewById(R.id.tvMsg);


        btnCancel = (Button) layout.findViewById(R.id.btn_close);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnAccept = (Button) layout.findViewById(R.id.btn_accept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created on every tap because an AsyncTask instance can run only
                // once; the field keeps the latest task so that the dialog's cancel listener can
                // stop it.
                taskAcceptOrder = new TaskAcceptOrder();
                taskAcceptOrder.execute();
            }
        });

        btnLook = (Button) layout.findViewById(R.id.btn_look);
        btnPause = (Button) layout.findViewById(R.id.btn_order_pause);
        btnPause.setOnClickListener(new View.OnClickListener() {
            // Swaps the play and pause buttons, then pauses only if the player is playing.
            @Override
            public void onClick(View v) {
                btnPlay.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.GONE);
                pauseOrder();
            }
        });
        btnPlay = (Button) layout.findViewById(R.id.btn_order_play);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPause.setVisibility(View.VISIBLE);
                btnPlay.setVisibility(View.GONE);
                // An existing player is reused. If it was released or reset, start() throws, and
                // the catch rebuilds it through playOrder.
                if (mMediaPlayer != null){

                    try {
                        mMediaPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        playOrder();
                    }
                }else {
                    playOrder();
                }
            }
        });
        btnLook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the accept-preparation screen for this order without closing the card.
                PrepareAcceptService prepareAcceptEmergenceService = new PrepareAcceptService();
                prepareAcceptEmergenceService.setNewOrder(newOrder);
                activity.addFragment(prepareAcceptEmergenceService);
            }
        });
        // Called last, once all view fields are set.
        initData();
        return layout;
    }

    /**
     * Dismisses any dialog, releases the media player and cancels the countdown, so nothing keeps
     * running or posting after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy()");

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }

        if (countDownAcceptOrder != null) {
            countDownAcceptOrder.cancel();
            countDownAcceptOrder = null;
        }
    }

    /**
     * Registration here and unregistration in onPause must stay paired, because unregistering a
     * receiver that is not registered throws IllegalArgumentException. Broadcasts sent while the
     * card is paused are therefore never seen.
     */
    @Override
    public void onResume() {
        super.onResume();
        log("onResume");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("socket_broadcast_common_reply");
        intentFilter.addAction("socket_broadcast_accpt_order_result"); //应答结果
        intentFilter.addAction("socket_broadcast_passenger_send_finish_order"); //发单方关闭ORDER
        intentFilter.addAction("broadcast_creator_cancel_order"); //创建者取消订单
        intentFilter.addAction("broadcast_remove_new_order_fragment");
        activity.registerReceiver(commonReplyReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause");
        activity.unregisterReceiver(commonReplyReceiver);
    }

    /**
     * Logs every message at error level, tagged with the runtime class's simple name.
     */
    private void log(String msg) {
        Log.e(getClass().getSimpleName(), msg);
    }

    /**
     * Requests audio focus on the music stream and builds a player only when focus is granted; the
     * focus listener ignores later focus changes. prepareAsync returns at once, and onPrepared
     * starts playback.
     */
    private void playOrder() {


        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        int result = audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);


        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            initMediaPlayer();
            // If initMediaPlayer could not set the data source, the play button is restored so the
            // user can try again.
            if (mMediaPlayer == null) {
                btnPlay.setVisibility(View.VISIBLE);
                btnPause.setVisibility(View.GONE);
                return;
            }
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    log("onPrepared(" + mp + ")");
                }
            });

            // Returning true marks the error as handled, which keeps MediaPlayer from calling the
            // completion listener; the player is reset instead.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    log("onError(" + mp + "," + what + "," + extra + ")");
                    mp.reset();
                    return true;
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    btnPlay.setVisibility(View.VISIBLE);
                    btnPause.setVisibility(View.GONE);
                    mp.release();
                }
            });

            mMediaPlayer.prepareAsync();
        }
    }

    /**
     * Plays a local copy of the voice file: the name after the last "/" of the voice URL is
     * appended to the external path prefix, so ".../v/123.amr" becomes prefix + "123.amr". A URL
     * with no "/" is used whole. An IOException releases the player and nulls it, which playOrder
     * checks.
     */
    private void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        try {
            int lastsign = newOrder.getVoiceUrl().lastIndexOf("/");
            String filename = newOrder.getVoiceUrl().substring(lastsign + 1);
            mMediaPlayer.setDataSource(Utils.getExternalPathPrefix(activity) + filename);
        } catch (IOException e) {
            e.printStackTrace();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Pauses only when a player exists and is playing; an exception from pause() is printed.
     */
    private void pauseOrder() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            try {
                mMediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
