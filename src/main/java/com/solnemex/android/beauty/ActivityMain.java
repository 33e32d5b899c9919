/*
 * Hosts every screen of the app as fragments stacked in one container and keeps the static
 * listFragment in step with the fragment back stack, so the top entry drives the title, the back
 * arrow and which click listener the top-left button uses. Service events come in through the
 * broadcast receiver and ServiceLocation binding. They are turned into mHandler messages on the
 * main thread, which swap fragments or show dialogs; most of those dialogs close themselves after
 * a countdown. Login state is the presence of the driver_unique_code preference. Member and driver
 * data are fetched over HTTP on background threads and written back to prefs and DriverApp.
 * Nothing touches fragments while onSaveInstanceState is true, and a Timer started by onlineCheck
 * drives the periodic TaskOnline and TaskUploadGps work.
 */
package com.solnemex.android.beauty;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.solnemex.android.beauty.beauty_utils.AsyncImageLoader;
import com.solnemex.android.beauty.beauty_utils.CallbackImpl;
import com.solnemex.android.beauty.beauty_utils.CircularImage;
import com.solnemex.android.beauty.beauty_utils.ErrorMsg;
import com.solnemex.android.beauty.beauty_utils.FragmentInfo;
import com.solnemex.android.beauty.beauty_utils.OperateType;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.downloader.ScoreTypeEnum;
import com.solnemex.android.beauty.entity.Driver;
import com.solnemex.android.beauty.entity.DriverOrder;
import com.solnemex.android.beauty.entity.Member;
import com.solnemex.android.beauty.entity.Order;
import com.solnemex.android.beauty.lib.SlidingMenu;
import com.solnemex.android.beauty.map.Map;
import com.solnemex.android.beauty.order.CallCenter;
import com.solnemex.android.beauty.order.NewOrder;
import com.solnemex.android.beauty.order.OrderContainer;
import com.solnemex.android.beauty.order.OrderDetail;
import com.solnemex.android.beauty.order.PrepareAcceptService;
import com.solnemex.android.beauty.order.StartEmergenceService;
import com.solnemex.android.beauty.settings.About;
import com.solnemex.android.beauty.user.Home;
import com.solnemex.android.beauty.user.Login;
import com.solnemex.android.beauty.user.MyOffDuty;
import com.solnemex.android.beauty.user.MyOnDuty;
import com.solnemex.android.beauty.user.Register1;
import com.solnemex.android.beauty.user.Register2;
import com.solnemex.android.beauty.user.Register3;
import com.solnemex.android.beauty.user.ResetPassword1;
import com.solnemex.android.beauty.user.ResetPassword2;
import com.solnemex.android.beauty.user_center.ActivateScore;
import com.solnemex.android.beauty.user_center.Authentication;
import com.solnemex.android.beauty.user_center.CarInfo;
import com.solnemex.android.beauty.user_center.ChangeGoldCoin;
import com.solnemex.android.beauty.user_center.Clause;
import com.solnemex.android.beauty.user_center.CommentResponseMember;
import com.solnemex.android.beauty.user_center.FamilyContactorList;
import com.solnemex.android.beauty.user_center.FriendContactorList;
import com.solnemex.android.beauty.user_center.GroupCallCenter;
import com.solnemex.android.beauty.user_center.GroupMemberList;
import com.solnemex.android.beauty.user_center.MemberGoldCoin;
import com.solnemex.android.beauty.user_center.MemberScore;
import com.solnemex.android.beauty.user_center.MyCallList;
import com.solnemex.android.beauty.user_center.MyResponseRecordList;
import com.solnemex.android.beauty.user_center.NeighborContactorList;
import com.solnemex.android.beauty.user_center.NewsList;
import com.solnemex.android.beauty.user_center.OrderResponseMemberList;
import com.solnemex.android.beauty.user_center.PerfectInformation;
import com.solnemex.android.beauty.user_center.Profile;
import com.solnemex.android.beauty.user_center.ResponseDetail;
import com.solnemex.android.beauty.user_center.SetServiceItem;
import com.solnemex.android.beauty.user_center.UpdatePassword;
import com.solnemex.android.beauty.user_center.UseServiceItem;
import com.solnemex.android.beauty.user_center.UserCenter;
import com.solnemex.android.beauty.user_center.UserInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends FragmentActivity {
	/**
	 * Static, so it is shared by every instance of the activity. loadErrorMsgList fills it on a
	 * background thread from the raw result_msg resource, one ErrorMsg per line, clearing it first
	 * so a reload does not append a second copy.
	 */
	public static LinkedList<ErrorMsg> listErrorMsg = new LinkedList<ErrorMsg>();
	/**
	 * The list is static and loadFragmentInfo appends the full set on every onCreate, so entries
	 * repeat after a recreation. setTitle stops at the first exact class match, so the repeats
	 * never change which title is shown.
	 */
	public static LinkedList<FragmentInfo> listFragmentInfo = new LinkedList<FragmentInfo>();// 存储Fragment与标题映射关系的集合，通过遍历此集合中的可以得到当前Fragment对应的标题

	/**
	 * The last element is treated as the visible fragment. addFragment appends, replaceFragment
	 * overwrites the last slot, and removeFragment, removeTopFragment, onBackPressed and
	 * clearMenuFragments shrink it. Its size decides whether the title bar shows a back arrow
	 * (more than one) or the profile icon (exactly one).
	 */
	public static ArrayList<Fragment> listFragment = new ArrayList<Fragment>();// 存储当前保存的Fragment的集合
	private AsyncImageLoader loader = AsyncImageLoader.getInstance();
	/**
	 * Message codes switched on in mHandler.handleMessage; each must stay distinct from the
	 * others, including WHAT_ON_LINE below, or two cases would collide.
	 */
	private final int WHAT_ON_DUTY = 101;
	private final int WHAT_OFF_DUTY = 102;
	private final int WHAT_TIME_TICK = 103;
	private final int WHAT_HIDE_MENU_POPUP = 104;
	private final int WHAT_INIT_FRAGMENT = 105;
	private final int WHAT_SHOW_SOFT_KEYBOAD = 106;
	private final int WHAT_LOAD_PORTRAIT = 107;
	private final int WHAT_SHOW_DIALOG_PAY_INFO = 108;
	private final int WHAT_FORCE_OFF_DUTY = 109;
	private final int WHAT_SHOW_DIALOG_ORDER_FINISHED_BY_PASSENGER = 110;
	private final int WHAT_REFRESH_TODAY_MONEY = 111;
	private final int WHAT_ALERT_APPOINTMENT = 112;
	private final int WHAT_Z_ORDER = 113;
	private final int WHAT_SHOW_DIALOG_PASSENGER_GETON_INFO = 114;
	private final int WHAT_SHOW_DIALOG_PASSENGER_CANCEL_ORDER_INFO = 115;
	private final int WHAT_SHOW_DIALOG_CREATOR_CANCEL_ORDER_INFO = 116;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Filled in onCreate from the default display. Every dialog here sizes its window to 80% of
	 * widthPixels, e.g. 1080 px wide gives an 864 px dialog.
	 */
	public DisplayMetrics mDisplayMetrics;

	/**
	 * Request code passed to startActivityForResult in sendSMS; onActivityResult matches it to
	 * start addGoldCoinTask.
	 */
	private final int SMS_SEND_FINISH = 1002;
	private TaskUploadGps taskUploadGps;
	private final int WHAT_ON_LINE = 1011;
	/**
	 * Kept in a field so the cancel listener of the progress dialog built in TaskOnline can reach
	 * and cancel the running task.
	 */
	private TaskOnline taskOnline;

	private CircularImage menuProfileView;
	private TextView tvActivateScore;
	private TextView phoneText;

	public SharedPreferences prefs;

	// 菜单布局
	private LinearLayout layoutLeftBar;
	private LinearLayout layoutMenuPopup;
	private LinearLayout loginLayout;
	private ImageView ivMenuPopupArrow;

	private CircularImage titleProfileView;
	private TextView tvTitle;
	private TextView tvCurAddr;
	private TextView tvMenuNickname;
	// left menu
	private LinearLayout callCenterLayout;
	private LinearLayout useRecordLayout;
	private LinearLayout collectLayout;
	private LinearLayout profileLineLayout;
	private LinearLayout carLayout;
	private LinearLayout addressLayout;
	private LinearLayout accountLayout;
	private LinearLayout setLayout;
	private LinearLayout aboutLayout;
	private LinearLayout pointCarLayout;
	private LinearLayout profileLayout;

	/**
	 * cancelTimeTask and onDestroy cancel it and set it to null; onlineCheck builds a new one when
	 * it finds null, because a cancelled java.util.Timer cannot schedule again.
	 */
	private Timer mTimer = new Timer();
	/**
	 * The periodic task scheduled by onlineCheck. A non-null value means a schedule is already
	 * running, which keeps repeated onlineCheck calls from stacking extra schedules.
	 */
	private TimerTask taskOndutyTime;
	private TimerTask taskHideMenuPopup;
	private boolean layoutMenuPopupShow = false;
	/**
	 * Starts at 0, so the first successful online check always uploads. TaskOnline compares
	 * against it with a 30000 ms threshold.
	 */
	private long lastUploadTime;// 上次上传gps时时间
	/**
	 * True from onSaveInstanceState until the next onCreate or onResume. The fragment helpers and
	 * mHandler skip all work while it is set, because committing a fragment transaction after
	 * state is saved throws. Messages arriving in that window are dropped, not deferred.
	 */
	private boolean onSaveInstanceState = false;
	/**
	 * Mirrors the sliding menu's open or closed state through the listeners set in
	 * initSlidingMenu.
	 */
	private boolean openLeftMenu;

	private Driver curDriver;
	private ProgressDialog mProgressDialog;

	/**
	 * Shared by every one-button dialog. Each show method reassigns it, so a countdown's onTick
	 * writes to whichever enter button is current.
	 */
	private Button btnDialogPayInfoEnter;
	private Button btnDialogPassengerCancelOrderEnter;
	private DriverApp myApp;

	/**
	 * Sets this activity's own curMember field; the rest of the class reads the member from myApp
	 * instead.
	 */
	public void setCurMember(Member curMember) {
		this.curMember = curMember;
	}

	/**
	 * Builds the driver lazily from prefs on the first call and returns that cached object
	 * afterwards, even if prefs later change, unless setCurDriver replaces it. prefs must already
	 * be assigned, which onCreate does.
	 */
	public Driver getCurDriver() {
		if (curDriver == null) {
			curDriver = new Driver();
			String name = prefs.getString("register_name", null);
			curDriver.setName(name);
			String tel = prefs.getString("logined_phone_num", null);
			curDriver.setTel(tel);
			// Falls back to "0", giving id 0 when nothing is stored. A stored non-numeric value
			// makes Integer.parseInt throw NumberFormatException.
			String idStr = prefs.getString("driver_unique_code", "0");
			int id = Integer.parseInt(idStr);
			curDriver.setId(id);
			String passwd = prefs.getString("register_pwd", null);
			curDriver.setPasswd(passwd);
			String carCode = prefs.getString("car_code", null);
			curDriver.setCarCode(carCode);
			String carServiceType = prefs.getString("car_service_type", null);
			curDriver.setCarServiceType(carServiceType);
			String carBrand = prefs.getString("car_brand", null);
			curDriver.setCarBrand(carBrand);
			String companyName = prefs.getString("company_name", null);
			curDriver.setCompanyName(companyName);
			String yyzCode = prefs.getString("register_yyz_number", null);
			curDriver.setLicense(yyzCode);
			String identityCard = prefs.getString("register_id_number", null);
			curDriver.setIdentityCard(identityCard);
		}
		return curDriver;
	}

	public void setCurDriver(Driver curDriver) {
		this.curDriver = curDriver;
	}

	/**
	 * A single slot for the alert currently shown. Each show method dismisses whatever it holds
	 * before replacing it, so at most one of these dialogs is visible at a time.
	 */
	private AlertDialog dialog;
	/**
	 * The new-order broadcast only opens an OrderContainer while this is null or empty.
	 */
	public String currentRealOrderInfoId;// 正在急速服务的orderId

	public BroadcastReceiver receiver;
	public ServiceLocation mService;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. onDestroy unbinds only while
	 * it is true, and the new-order broadcast requires it.
	 */
	public boolean mBound = false;
	public Register1 register1;
	public Register2 register2;

	private SlidingMenu slidingMenu = null;

	@SuppressLint("NewApi")
	private void showDialogCreatorCancelOrderInfo(Order order) {
		log("showDialogPassengerCancelOrderInfo");
		if (dialog != null) {
			dialog.dismiss();
		}
		// Runs for 11000 ms and ticks every 1000 ms. On finish it dismisses and clears the shared
		// dialog slot, so the next show does not dismiss a dialog that is already gone.
		final CountDownTimer countDownTimer = new CountDownTimer(11000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// The cast applies before the division, so the long becomes an int and is then
				// integer-divided. For values under 11000 this equals plain truncation, e.g. 7450
				// ms left shows 7.
				final int countDown = (int) millisUntilFinished / 1000;
				// runOnUiThread runs the update immediately when already on the main thread and
				// posts it otherwise.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (btnDialogPayInfoEnter != null)
							btnDialogPayInfoEnter.setText("确认（" + countDown + "）");
					}
				});
			}

			@Override
			public void onFinish() {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}
		};
		// The constructor that takes a theme needs API level 14, so older devices use the
		// default-themed builder. The NewApi suppression covers that call.
		if (Build.VERSION.SDK_INT >= 14) {
			// Build.VERSION_CODES.ICE_CREAM_SANDWICH
			dialog = new AlertDialog.Builder(ActivityMain.this,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(ActivityMain.this).create();
		}
		View layout = getLayoutInflater().inflate(
				R.layout.dialog_layout_only_enter, null);
		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		String text1 = "用户已经取消呼叫"
				, text2 = "", text3 = "";
		// The coloured range runs from text1.length() to text1.length() + text2.length(). With
		// text2 empty, both ends equal the length of text1, so the range passed is empty.
		tvQuestion
				.setText(Utils.colorString(text1.length(),
						text1.length() + text2.length(), text1 + text2 + text3,
						ActivityMain.this.getResources().getColor(
								R.color.money_orange)));
		btnDialogPayInfoEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogPayInfoEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});

		// Cancelling the timer on dismiss stops its onFinish from later dismissing a newer dialog
		// that has taken over the shared dialog field. The next show method's dismiss call also
		// fires this listener.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});
		dialog.setView(layout);
		dialog.show();
		// The window size is set after show() so it applies to the window that show() creates,
		// e.g. 720 px wide gives 576 px and a height that wraps the content.
		dialog.getWindow().setLayout(
				(int) (mDisplayMetrics.widthPixels * 0.8f),
				LayoutParams.WRAP_CONTENT);
		// Started last so the first tick finds btnDialogPayInfoEnter already pointing at this
		// dialog's button.
		countDownTimer.start();
	}

	private Member curMember;

	private String imageProfileName;
	private OnClickListener leftClickListener;
	/**
	 * Routes the top-left button to onBackPressed. addFragment, removeFragment and onBackPressed
	 * attach it whenever listFragment holds more than one entry.
	 */
	private OnClickListener backClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			onBackPressed();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate(" + savedInstanceState + ")");
		setContentView(R.layout.activity_main);
		myApp = (DriverApp) this.getApplication();
		initSlidingMenu();
		onSaveInstanceState = false;
		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		mWakeLock = ((android.os.PowerManager) this.getSystemService(POWER_SERVICE)).newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "MyWakelockTag");
		// Preferences are named after the app_name string. Every login and profile key in this
		// class lives in this one file.
		prefs = this.getSharedPreferences(getResources().getString(R.string.app_name),
				Context.MODE_PRIVATE);
		tvTitle = (TextView) this.findViewById(R.id.tv_title);
		tvCurAddr = (TextView) this.findViewById(R.id.tv_cur_addr);
		tvMenuNickname = (TextView) this.findViewById(R.id.menu_nickname);
		tvActivateScore = (TextView) this.findViewById(R.id.tv_activate_score);
		menuProfileView = (CircularImage) this.findViewById(R.id.menue_profiel_image_view);
		titleProfileView = (CircularImage) this.findViewById(R.id.title_profile_image);
		setMenus();
		loadFragmentInfo();
		// The first screen is set through mHandler rather than directly, so the transaction runs
		// after onCreate returns. On recreation it waits an extra 200 ms.
		long delay = 0l;
		if (savedInstanceState != null) {
			delay = 200l;
		}
		mHandler.sendEmptyMessageDelayed(WHAT_INIT_FRAGMENT, delay);
		loadErrorMsgList();
		initReceiver();
		registerReceiver();
		// Binding is asynchronous, so mService stays null until onServiceConnected runs. Click
		// handlers that call mService assume the connection has already arrived.
		Intent intent = new Intent(this, ServiceLocation.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		if (isLoginedIn()) {
			loadMemberData();
		}
	}

	/**
	 * Fetches the member record on a background thread, keyed by the mobile of DriverApp's current
	 * member. A missing or "server_error" result gives the server-error toast, "network_error"
	 * gives the network toast, and "OK" with a member object overwrites the cached prefs and
	 * DriverApp's member. Any other code changes nothing, and any exception is printed and
	 * swallowed.
	 */
	public void loadMemberData() {
		log("loadData");
		new Thread() {
			public void run() {
				try {
					Member curMember = myApp.getCurMember();
					String url = "http://203.0.113.10:8880/app/loadMemberByMobile.faces?mobile="
							+ myApp.getCurMember().getMobile();
					log("url==" + url);
					JSONObject result = Utils
							.doHttpGet(ActivityMain.this, url);
					String resultCode = null;
					try {
						// When the JSON has no "Result" key, resultCode stays null and the code
						// falls through to the server-error branch.
						resultCode = result.getString("Result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					log("resultCode:==" + resultCode);
					if (!TextUtils.isEmpty(resultCode)
							&& !TextUtils.equals(resultCode, "server_error")) {
						if (TextUtils.equals(resultCode, "network_error")) {
							Utils.toastNetworkError(ActivityMain.this);
						} else if (TextUtils.equals(resultCode, "OK")) {
							if (result.has("member")) {
								JSONObject json = result
										.getJSONObject("member");
								Member member = new Member(json);
								// driver_unique_code receives the member id, which is the key
								// isLoginedIn checks. A successful load therefore also keeps the
								// user marked as logged in.
								Editor edit = prefs.edit();
								edit.putString("register_phone_num",
										member.getMobile());
								edit.putString("driver_unique_code",
										member.getId() + "");
								edit.putInt("member_gold_coin",
										member.getGlodCoin());
								edit.putInt("member_score", member.getScore());
								edit.putString("member_status",
										member.getStatus());
								edit.putString("register_portrait_image_url",
										member.getPhotoPath());
								edit.putString("register_name",
										member.getNickname());
								edit.putString("register_portrait_image_url",
										member.getPhotoPath());
								edit.putBoolean("activate_score",
										member.isActivateScore());
								edit.putString("activate_score_mobile",
										member.getActivateScoreMemberMobile());
								edit.commit();
								myApp.setCurMember(member);
							}
						}
					} else {
						Utils.toastServerError(ActivityMain.this);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		onSaveInstanceState = true;

	}

	@Override
	protected void onResume() {
		super.onResume();
		log("onResume()");
		onSaveInstanceState = false;
		Intent intent = getIntent();
		final Order order = myApp.getBackgroudOrder();
		log("newOrder===" + order);
		log("OperateType.cancel_order.getEName()===" + myApp.getOperateType());
		if (order != null) {
			myApp.setBackgroudOrder(null);
			if (myApp.getOperateType().equals(OperateType.new_order.getEName())) {

				// onResume already runs on the main thread, so runOnUiThread executes this block
				// immediately. Unlike the broadcast path, an existing container keeps its orders
				// and gains one more through addOrder.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Fragment fragment = getSupportFragmentManager()
								.findFragmentByTag(
										OrderContainer.class.getName());
						log("fragment:" + fragment);

						if (fragment == null) {
							OrderContainer orderContainer = new OrderContainer();
							Bundle bundle = new Bundle();
							bundle.putSerializable("order", order);
							orderContainer.setArguments(bundle);
							addFragment(orderContainer);
						} else {
							OrderContainer orderContainer = (OrderContainer) fragment;
							orderContainer.addOrder(order);
						}
					}
				});
			} else if (myApp.getOperateType().equals(
					OperateType.cancel_order.getEName())) {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showDialogCallCreatorCancel(order);

					}
				});
			} else if (myApp.getOperateType().equals(
					OperateType.finish_call_order.getEName())) {

				showDialogCallHasFinish(order);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		log("onPause()");
	}

	/**
	 * Maps each fragment class to its title bar text. setTitle compares classes exactly, so a
	 * fragment class missing here leaves the previous title on screen.
	 */
	private void loadFragmentInfo() {
		listFragmentInfo.add(new FragmentInfo(Home.class, "万能管家"));// home
		listFragmentInfo.add(new FragmentInfo(PerfectInformation.class, "万能管家"));
		listFragmentInfo.add(new FragmentInfo(FamilyContactorList.class, "家人"));
		listFragmentInfo.add(new FragmentInfo(NeighborContactorList.class, "邻居"));
		listFragmentInfo.add(new FragmentInfo(FriendContactorList.class, "朋友"));
		listFragmentInfo.add(new FragmentInfo(Authentication.class, "认证中心"));
		listFragmentInfo.add(new FragmentInfo(Profile.class, "个人信息"));
		listFragmentInfo.add(new FragmentInfo(SetServiceItem.class, "选择呼叫消息"));
		listFragmentInfo.add(new FragmentInfo(UseServiceItem.class, "选择服务类型"));
		listFragmentInfo.add(new FragmentInfo(OrderContainer.class, "万能管家呼叫通知"));
		listFragmentInfo.add(new FragmentInfo(StartEmergenceService.class, "紧急呼叫"));
		listFragmentInfo.add(new FragmentInfo(GroupCallCenter.class, "群呼叫"));
		listFragmentInfo.add(new FragmentInfo(GroupMemberList.class, "群成员"));
		listFragmentInfo.add(new FragmentInfo(CallCenter.class, "呼叫中心"));
		listFragmentInfo.add(new FragmentInfo(MyCallList.class, "呼叫列表"));
		listFragmentInfo.add(new FragmentInfo(OrderResponseMemberList.class, "应答人列表"));
		listFragmentInfo.add(new FragmentInfo(MyResponseRecordList.class, "应答列表"));
		listFragmentInfo.add(new FragmentInfo(ResponseDetail.class, "应答明细"));
		listFragmentInfo.add(new FragmentInfo(CommentResponseMember.class, "评价"));
		listFragmentInfo.add(new FragmentInfo(MemberScore.class, "我的积分"));
		listFragmentInfo.add(new FragmentInfo(MemberGoldCoin.class, "我的金币"));
		listFragmentInfo.add(new FragmentInfo(ChangeGoldCoin.class, "兑换金币"));
		listFragmentInfo.add(new FragmentInfo(NewsList.class, "消息中心"));
		listFragmentInfo.add(new FragmentInfo(ActivateScore.class, "输入积分激活码获取100积分"));
		listFragmentInfo.add(new FragmentInfo(Clause.class, "服务条款"));
		// The empty title clears the title bar text while MyOnDuty is on top.
		listFragmentInfo.add(new FragmentInfo(MyOnDuty.class, ""));
		listFragmentInfo.add(new FragmentInfo(History.class, "历史订单"));
		listFragmentInfo.add(new FragmentInfo(Map.class, "地图导航"));
		listFragmentInfo.add(new FragmentInfo(About.class, "关于"));
		listFragmentInfo.add(new FragmentInfo(Login.class, "登录"));
		listFragmentInfo.add(new FragmentInfo(Register1.class, "用户注册"));
		listFragmentInfo.add(new FragmentInfo(Register2.class, "用户注册"));
		listFragmentInfo.add(new FragmentInfo(Register3.class, "用户注册"));
		listFragmentInfo.add(new FragmentInfo(ResetPassword1.class, "密码重置"));
		listFragmentInfo.add(new FragmentInfo(ResetPassword2.class, "密码重置"));
		listFragmentInfo.add(new FragmentInfo(CarInfo.class, "车辆信息"));
		listFragmentInfo.add(new FragmentInfo(UpdatePassword.class, "修改密码"));
		listFragmentInfo.add(new FragmentInfo(UserCenter.class, "我的信息"));
		listFragmentInfo.add(new FragmentInfo(UserInfo.class, "个人信息"));
		listFragmentInfo.add(new FragmentInfo(OrderDetail.class, "订单详情"));

	}

	/**
	 * Loads the code-to-message table on a background thread. Each line is expected as
	 * code#message, split on '#'. Reading stops at the first line that yields fewer than two
	 * parts, and any exception ends the load silently while keeping the entries added so far.
	 */
	private void loadErrorMsgList() {
		new Thread() {
			@Override
			public void run() {
				InputStream instream = null;
				InputStreamReader inputreader = null;
				BufferedReader buffreader = null;
				try {
					instream = getResources().openRawResource(
							R.raw.result_msg);
					if (instream != null) {
						inputreader = new InputStreamReader(instream);
						if (inputreader != null) {
							buffreader = new BufferedReader(inputreader);
							listErrorMsg.clear();
							String line;
							do {
								line = buffreader.readLine();
								// For example, "A#B#C" adds the pair (A, B) and ignores C, while a
								// line without '#' splits into one part and ends the loop.
								String[] arr = line.trim().split("#");
								if (arr.length < 2)//过滤异常记录
									break;
								listErrorMsg.add(new ErrorMsg(arr[0],
										arr[1]));
							} while (line != null);
						}
					}
				} catch (Exception ex) {

				} finally {
					// Each stream is closed in its own try block, so a failure closing one still
					// lets the others be closed.
					if (buffreader != null) {
						try {
							buffreader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (inputreader != null) {
						try {
							inputreader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (instream != null) {
						try {
							instream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Wires the left-menu entries. Nearly all of them follow the same gate: when not logged in,
	 * show the login toast, close the menu and push Login; otherwise close the menu and push the
	 * target fragment. The share entry skips the gate, and right_layout pops back to the base
	 * fragment before pushing Register1.
	 */
	private void setMenus() {
		this.tvActivateScore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isLoginedIn()) {
					toastLoginFirst();
					// showContent slides the menu shut so the fragment added next is visible.
					slidingMenu.showContent();
					addFragment(new Login());
				} else {
					slidingMenu.showContent();
					addFragment(new ActivateScore());
				}
			}
		});
		findViewById(R.id.aboutlayout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isLoginedIn()) {
					toastLoginFirst();
					slidingMenu.showContent();
					addFragment(new Login());
				} else {
					slidingMenu.showContent();
					addFragment(new About());
				}
			}
		});
		findViewById(R.id.goldCoinLayout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isLoginedIn()) {
					toastLoginFirst();
					slidingMenu.showContent();
					addFragment(new Login());
				} else {
					slidingMenu.showContent();
					addFragment(new MemberGoldCoin());
				}
			}
		});
		findViewById(R.id.sharelayout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String content = "万能管家APP，足不出户 ，就能把各种生活服务叫到你身边。还能价比多家，  轻松选择！快到应用宝等应用市场搜索“万能管家”。安装登录后输入我的手机号码作为积分激活码，领取200元代金券";
				share(content);
			}

		});
		findViewById(R.id.scoreLayout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoginedIn()) {
					toastLoginFirst();
					slidingMenu.showContent();
					addFragment(new Login());
				} else {
					slidingMenu.showContent();
					addFragment(new MemberScore());
				}
			}
		});
		findViewById(R.id.group_call_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoginedIn()) {
					toastLoginFirst();
					slidingMenu.showContent();
					addFragment(new Login());
				} else {
					slidingMenu.showContent();
					addFragment(new GroupCallCenter());
				}
			}
		});
		findViewById(R.id.newsListlayout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoginedIn()) {
					toastLoginFirst();
					slidingMenu.showContent();
					addFragment(new Login());
				} else {
					slidingMenu.showContent();
					addFragment(new NewsList());
				}
			}
		});
		findViewById(R.id.thqb_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoginedIn()) {
					toastLoginFirst();
					slidingMenu.showContent();
					addFragment(new Login());
				} else {
					slidingMenu.showContent();
					// Opens CallCenter only after the service has a location fix. A null location
					// shows a wait toast and leaves the menu closed on the current screen.
					BDLocation currentlocation = mService.getCurrentlocation();
					if(currentlocation ==null){
						Utils.toast(ActivityMain.this, "定位未完成，请稍后",Toast.LENGTH_LONG);
						return;
					}
					addFragment(new CallCenter());
				}
			}
		});
		findViewById(R.id.xzhj_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isLoginedIn()) {
					toastLoginFirst();
					slidingMenu.showContent();
					addFragment(new Login());
				} else {
					slidingMenu.showContent();
					addFragment(new SetServiceItem());
				}
			}
		});
		findViewById(R.id.profile_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isLoginedIn()) {
					toastLoginFirst();
					slidingMenu.showContent();
					addFragment(new Login());
				} else {
					slidingMenu.showContent();
					addFragment(new Profile());
				}
			}
		});
		findViewById(R.id.wszl_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isLoginedIn()) {
					toastLoginFirst();
					slidingMenu.showContent();
					addFragment(new Login());
				} else {
					slidingMenu.showContent();
					addFragment(new PerfectInformation());
				}
			}
		});
		findViewById(R.id.right_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isLoginedIn()) {
					toastLoginFirst();
					slidingMenu.showContent();
					addFragment(new Login());
				} else {
					// Popping everything above the base fragment first makes Register1 the second
					// entry in the stack.
					clearMenuFragments();
					addFragment(new Register1());
					hideMenuPopup();
				}
			}
		});
		// leftClickListener is created in initSlidingMenu, which onCreate calls before this
		// method, so the listener attached here is not null.
		findViewById(R.id.back_layout).setOnClickListener(leftClickListener);
		findViewById(R.id.hjydLayout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoginedIn()) {
					toastLoginFirst();
					slidingMenu.showContent();
					addFragment(new Login());
				} else {
					slidingMenu.showContent();
					addFragment(new MyCallList());
				}
			}
		});
		findViewById(R.id.responseLayout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isLoginedIn()) {
					toastLoginFirst();
					slidingMenu.showContent();
					addFragment(new Login());
				} else {
					slidingMenu.showContent();
					addFragment(new MyResponseRecordList());
				}
			}
		});

	}

	/**
	 * Walks the fragment manager's list from the top down to index 1, keeping index 0 as the base.
	 * Each non-null entry pops one back-stack entry immediately, is queued for removal, and trims
	 * one slot from the end of listFragment. For example, [Home, A, B] loops over indices 2 and 1
	 * and ends with listFragment as [Home].
	 */
	public void clearMenuFragments() {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		List<Fragment> listFragments = getSupportFragmentManager()
				.getFragments();
		for (int index = listFragments.size() - 1; index > 0; index--) {
			Fragment topFragment = listFragments.get(index);
			if (topFragment != null) {
				getSupportFragmentManager().popBackStackImmediate();
				transaction.remove(topFragment);
				if (listFragment.size() > 0) {
					listFragment.remove(listFragment.size() - 1);
				}
			}
		}
		transaction.commit();

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		hideSoftKeyboard();
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Returns true only when some view had focus and a hide request was sent.
	 */
	public boolean hideSoftKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(view.getWindowToken(), 0);
			return true;
		}
		return false;
	}

	public void toastLoginFirst() {
		Utils.toast(this, "请先登录", Toast.LENGTH_SHORT);
	}

	/**
	 * Logged in means driver_unique_code holds a non-empty value. loadMemberData and
	 * TaskQueryDriverDetailedInfo write that key, and logout removes it.
	 */
	public boolean isLoginedIn() {
		String driverId = prefs.getString("driver_unique_code", "");
		if (!TextUtils.isEmpty(driverId))
			return true;
		else
			return false;
	}

	private final String APPOINTMENT_ORDER_ALERT = "您有预约单未完成，请确认并联系客户";

	protected void hideMenuPopup() {

	}

	/**
	 * Cancels any pending auto-hide task before flipping the popup. back_layout is visible exactly
	 * when the popup is hidden, and the reverse.
	 */
	public void toggleLayoutMenuPopup() {
		if (taskHideMenuPopup != null) {
			taskHideMenuPopup.cancel();
		}
		if (layoutMenuPopup.getVisibility() == View.GONE) {
			layoutMenuPopup.setVisibility(View.VISIBLE);
			layoutMenuPopupShow = true;
			ivMenuPopupArrow.setVisibility(View.VISIBLE);
			findViewById(R.id.back_layout).setVisibility(View.GONE);
		} else {
			layoutMenuPopup.setVisibility(View.GONE);
			layoutMenuPopupShow = false;
			ivMenuPopupArrow.setVisibility(View.GONE);
			findViewById(R.id.back_layout).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Created on the main thread, so every case runs there. While onSaveInstanceState is true the
	 * whole switch is skipped, and the message is lost rather than retried.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (!onSaveInstanceState) {
				switch (msg.what) {
				case WHAT_ON_DUTY:
					replaceFragment(new MyOnDuty());
					break;
				case WHAT_OFF_DUTY:
					replaceFragment(new MyOffDuty());
					break;
				case WHAT_HIDE_MENU_POPUP:
					layoutMenuPopup.setVisibility(View.GONE);
					ivMenuPopupArrow.setVisibility(View.GONE);
					findViewById(R.id.back_layout).setVisibility(View.VISIBLE);
					break;
				case WHAT_INIT_FRAGMENT:
					// Replacing rather than adding makes Home the single base entry in
					// listFragment with no back-stack record.
					String token = prefs.getString("driver_unique_code", "");
					replaceFragment((new Home()));
					break;
				case WHAT_SHOW_SOFT_KEYBOAD:
					// obj must be an EditText, or the cast throws. showSoftKeyboard accepts any
					// View, but only an EditText works here.
					EditText view = (EditText) msg.obj;
					if (view.requestFocus()) {
						// Places the cursor after the last character, e.g. text "abc" gives
						// position 3.
						view.setSelection(view.getText().toString().length());
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
								.showSoftInput(view, 0);
					}
					break;
				case WHAT_LOAD_PORTRAIT:
					// Found by its class-name tag, which addFragment and replaceFragment always
					// use. When no MyOffDuty is attached, nothing happens.
					MyOffDuty fragmentOfDuty = (MyOffDuty) getSupportFragmentManager()
							.findFragmentByTag(MyOffDuty.class.getName());
					if (fragmentOfDuty != null) {
						fragmentOfDuty.loadImage();
					}
					break;
				case WHAT_SHOW_DIALOG_PAY_INFO:
					DriverOrder order = (DriverOrder) msg.obj;
					showDialogPayInfo(order);
					break;
				case WHAT_FORCE_OFF_DUTY:
					String driverName = prefs.getString("register_name", "");
					showDialogAlert("司机" + driverName + "刚上班，您被强制下班");
					break;

				case WHAT_SHOW_DIALOG_ORDER_FINISHED_BY_PASSENGER:
					showDialogAlert("乘客已选择完成订单，请确认");
					break;
				case WHAT_REFRESH_TODAY_MONEY:
					MyOffDuty fragmentOfDuty2 = (MyOffDuty) getSupportFragmentManager()
							.findFragmentByTag(MyOffDuty.class.getName());
					if (fragmentOfDuty2 != null) {
						fragmentOfDuty2.refreshBalance();
					}
					break;
				case WHAT_ALERT_APPOINTMENT:
					// The order id travels in arg1; the enter button of the appointment dialog
					// hands it to NewOrder.
					int orderId = msg.arg1;

					showDialogAppointmentAlert(APPOINTMENT_ORDER_ALERT,
							orderId);
					break;
				case WHAT_Z_ORDER:
					layoutLeftBar.bringToFront();
					break;
				case WHAT_ON_LINE:
					// A new task is built on every tick because an AsyncTask instance can run only
					// once.
					taskOnline = new TaskOnline();
					taskOnline.execute();
					break;
				case WHAT_SHOW_DIALOG_PASSENGER_GETON_INFO:
					final DriverOrder getorder = (DriverOrder) msg.obj;
					// Already on the main thread, so the block runs at once. OrderDetail is added
					// only when none is attached, and the dialog below is shown either way.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Fragment fragment = getSupportFragmentManager()
									.findFragmentByTag(
											OrderDetail.class.getName());
							log("fragment:" + fragment);

							if (fragment == null) {
								OrderDetail orderDetail = new OrderDetail();
								orderDetail.setDriverOrder(getorder);
								addFragment(orderDetail);
							}
						}
					});
					showDialogPassengerGetonInfo(getorder);
					break;
				case WHAT_SHOW_DIALOG_PASSENGER_CANCEL_ORDER_INFO:
					final DriverOrder cancelorder = (DriverOrder) msg.obj;

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Fragment fragment = getSupportFragmentManager()
									.findFragmentByTag(
											OrderDetail.class.getName());
							log("fragment:" + fragment);

							if (fragment == null) {
								OrderDetail orderDetail = new OrderDetail();
								orderDetail.setDriverOrder(cancelorder);
								addFragment(orderDetail);
							}
						}
					});
					showDialogPassengerCancelOrderInfo(cancelorder);
					break;
				case WHAT_SHOW_DIALOG_CREATOR_CANCEL_ORDER_INFO:
					final Order cancelOrder = (Order) msg.obj;

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Removes PrepareAcceptService and OrderContainer when present, then
							// shows the creator-cancel dialog. removeFragment also pops one
							// back-stack entry for each one it removes.
							Fragment fragment = getSupportFragmentManager()
									.findFragmentByTag(
											PrepareAcceptService.class.getName());
							log("fragment:" + fragment);
							if (fragment != null) {
								removeFragment(fragment);
							}
							Fragment fragmentNewOrder = getSupportFragmentManager()
									.findFragmentByTag(
											OrderContainer.class.getName());
							log("fragmentNewOrder:" + fragmentNewOrder);
							if (fragmentNewOrder != null) {
								removeFragment(fragmentNewOrder);
							}
						}
					});
					showDialogCreatorCancelOrderInfo(cancelOrder);
					break;
				}
			}
		}
	};

	/**
	 * Resets on_duty_time and the order count. It must clear back to the base fragment first so
	 * that replaceFragment overwrites slot 0 of listFragment with MyOffDuty.
	 */
	public void goOffDuty() {
		Editor edit = prefs.edit();
		edit.putLong("on_duty_time", 0);
		edit.putInt("on_duty_order_coumt", 0);
		edit.commit();
		clearMenuFragments();
		replaceFragment((new MyOffDuty()));
	}

	/**
	 * Adds the fragment on top, records a back-stack entry, and mirrors it in listFragment. It
	 * then sets the title and adjusts the title bar by stack depth. Later checks on the class name
	 * override earlier ones; for example, a Home fragment always ends with the profile icon and
	 * the menu listener.
	 */
	public void addFragment(Fragment fragment) {
		log("addFragment a fragment");
		if (!onSaveInstanceState) {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			// The tag is the full class name, which every findFragmentByTag(X.class.getName())
			// lookup here relies on. Two instances of one class share a tag, and a lookup returns
			// only one of them.
			transaction.add(R.id.framelayout, fragment, fragment.getClass()
					.getName());
			transaction.addToBackStack(fragment.getClass().getName());
			transaction.commit();
			listFragment.add(fragment);
			log("listFragment.size===" + listFragment.size());
			setTitle(fragment);

			findViewById(R.id.back_layout).setVisibility(View.VISIBLE);

			// More than one entry gives a visible title bar, a back arrow and backClickListener.
			// Exactly one gives a hidden title bar, the profile icon and leftClickListener.
			if (listFragment.size() > 1) {
				findViewById(R.id.layout_title_bar).setVisibility(View.VISIBLE);
				ImageView backImage = (ImageView) findViewById(R.id.back_image);
				backImage.setVisibility(View.VISIBLE);
				findViewById(R.id.title_profile_image).setVisibility(View.GONE);
				findViewById(R.id.back_layout).setOnClickListener(
						backClickListener);
			} else if (listFragment.size() == 1) {
				findViewById(R.id.layout_title_bar).setVisibility(View.GONE);
				findViewById(R.id.back_image).setVisibility(View.GONE);
				findViewById(R.id.title_profile_image).setVisibility(
						View.VISIBLE);
				findViewById(R.id.back_layout).setOnClickListener(
						leftClickListener);
			}

			log("add fragment name==" + fragment.getClass().getName());
			// Substring match on the full class name, so FamilyContactorList,
			// NeighborContactorList and FriendContactorList all show right_btn.
			if (fragment.getClass().getName().contains("ContactorList")) {
				findViewById(R.id.right_btn).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.right_btn).setVisibility(View.GONE);
			}
			// The orange colour, bold text and size 20 stay on tv_title after this fragment
			// leaves, because addFragment never sets them back.
			if (fragment.getClass().getName().contains("StartService")
					|| fragment.getClass().getName().contains("ServiceWaitResponse")) {
				ImageView backImage = (ImageView) findViewById(R.id.back_image);
				backImage.setImageResource(R.drawable.yellow_left);
				TextView textView = (TextView) findViewById(R.id.tv_title);
				textView.setTextColor(getResources().getColor(
						R.color.oranger_font_color));
				textView.getPaint().setFakeBoldText(true);
				textView.setTextSize(20);
			}
			if (fragment.getClass().getName().contains("OrderContainer")) {
				ImageView backImage = (ImageView) findViewById(R.id.back_image);
				backImage.setVisibility(View.GONE);
				TextView textView = (TextView) findViewById(R.id.tv_title);
				textView.getPaint().setFakeBoldText(true);
				textView.setTextSize(20);
			}
			// "CallCenter" also matches GroupCallCenter's class name, so that screen gets the same
			// orange styling.
			if (fragment.getClass().getName()
					.contains("StartEmergenceService")
					|| fragment.getClass().getName().contains("CallCenter")) {
				ImageView backImage = (ImageView) findViewById(R.id.back_image);
				backImage.setImageResource(R.drawable.yellow_left);
				TextView textView = (TextView) findViewById(R.id.tv_title);
				textView.setTextColor(getResources().getColor(
						R.color.oranger_font_color));
				textView.getPaint().setFakeBoldText(true);
				textView.setTextSize(20);
			} else if (fragment.getClass().getName().contains("Home")) {
				findViewById(R.id.back_image).setVisibility(View.GONE);
				findViewById(R.id.title_profile_image).setVisibility(
						View.VISIBLE);
				findViewById(R.id.back_layout).setOnClickListener(
						leftClickListener);
			} else if (fragment.getClass().getName()
					.contains("FamilyContactorList")) {
				findViewById(R.id.back_image).setVisibility(View.GONE);
				findViewById(R.id.title_profile_image).setVisibility(
						View.VISIBLE);
				findViewById(R.id.back_layout).setOnClickListener(
						leftClickListener);
			} else if (fragment.getClass().getName()
					.contains("ServiceWaitResponse")) {
				// Opening the waiting screen clears DriverApp's current order.
				myApp.setCurOrder(null);
			}
		}

	}

	/**
	 * Swaps the container contents without a back-stack entry, so Back cannot return to what was
	 * replaced. transaction.replace removes every fragment in framelayout, while only the last
	 * slot of listFragment is overwritten and the depth stays the same; for example, [Home]
	 * becomes [MyOffDuty]. If the commit throws, listFragment is left unchanged.
	 */
	public void replaceFragment(Fragment fragment) {
		if (!onSaveInstanceState) {
			try {
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				transaction.replace(R.id.framelayout, fragment, fragment
						.getClass().getName());
				transaction.commit();
				if (listFragment.size() > 0) {
					listFragment.set(listFragment.size() - 1, fragment);
				} else {
					listFragment.add(fragment);
				}
				setTitle(fragment);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Expects the given fragment to be on top, because besides removing it the method pops the
	 * newest back-stack entry. listFragment drops the matching element. A depth of one then
	 * restores the profile icon and menu listener; any other depth keeps the back listener.
	 */
	public void removeFragment(Fragment fragment) {
		log("removeFragment(" + fragment + ")");
		if (fragment != null) {
			if (!onSaveInstanceState) {
				getSupportFragmentManager().beginTransaction().remove(fragment)
						.commit();
				// popBackStackImmediate first runs pending transactions, including the remove just
				// committed, and then pops the newest entry.
				getSupportFragmentManager().popBackStackImmediate();
				if (listFragment.size() > 0) {
					listFragment.remove(fragment);
					if(listFragment.size() == 1){
						findViewById(R.id.back_image).setVisibility(View.GONE);
						findViewById(R.id.title_profile_image).setVisibility(View.VISIBLE);
						findViewById(R.id.back_layout).setOnClickListener(
								leftClickListener);
					}else{
						findViewById(R.id.back_layout).setOnClickListener(
								backClickListener);
					}
				}
				refreshTitle();
			}
		}
	}

	/**
	 * Requires a non-empty listFragment, since get(size - 1) throws on an empty list. Unlike
	 * removeFragment, it does not re-point back_layout's listener.
	 */
	public void removeTopFragment() {
		Fragment fragment = listFragment.get(listFragment.size() - 1);
		if (fragment != null) {
			if (!onSaveInstanceState) {
				getSupportFragmentManager().beginTransaction().remove(fragment)
						.commit();
				getSupportFragmentManager().popBackStackImmediate();
				if (listFragment.size() > 0) {
					listFragment.remove(listFragment.size() - 1);
				}
				refreshTitle();
			}
		}
	}

	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	/**
	 * Compares with ==, so a subclass of a listed fragment class finds no title and the current
	 * text stays.
	 */
	public void setTitle(Fragment fragment) {
		for (FragmentInfo info : listFragmentInfo) {
			if (fragment.getClass() == info.fragment) {
				setTitle(info.title);
				break;
			}
		}
	}

	/**
	 * Does nothing on an empty list; otherwise titles from the new top entry.
	 */
	public void refreshTitle() {
		if (listFragment.size() > 0)
			setTitle(listFragment.get(listFragment.size() - 1));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Swallows release of the menu key so it triggers nothing; every other key goes to the
		// default handling.
		return keyCode == KeyEvent.KEYCODE_MENU ? true : super.onKeyUp(keyCode,
				event);
	}

	@Override
	public void onBackPressed() {
		log("onBackPressed()");
		synchronized (listFragment) {

			log("#####listFragment.size()===" + listFragment.size());
			if (listFragment.size() <= 1) {
				String driverId = prefs.getString("driver_unique_code", "");
				if (!TextUtils.isEmpty(driverId)) {
					return;
				}
				return;
			}
			String curframentName = listFragment.get(listFragment.size() - 1)
					.getClass().getName();
			// Leaving a StartService or ServiceWaitResponse screen hides right_title and right_btn
			// and restores the button's default background.
			if (curframentName.contains("StartService") || curframentName.contains("ServiceWaitResponse")) {
				findViewById(R.id.right_title).setVisibility(View.GONE);
				Button rightBtn = (Button) findViewById(R.id.right_btn);
				rightBtn.setBackgroundResource(R.drawable.rect_oranger_layout_selector);
				rightBtn.setVisibility(View.GONE);
			}
			listFragment.remove(listFragment.size() - 1);
			refreshTitle();
			// Read after the removal, so this is the class name of the fragment being revealed.
			String framentName = listFragment.get(listFragment.size() - 1)
					.getClass().getName();
			if (!framentName.contains("ContactorList")) {
				findViewById(R.id.right_btn).setVisibility(View.GONE);
			} else {
				findViewById(R.id.right_btn).setVisibility(View.VISIBLE);
			}
			if (framentName.contains("Login")) {
				findViewById(R.id.right_layout).setVisibility(View.VISIBLE);
			}
			if (listFragment.size() == 1) {
				findViewById(R.id.layout_title_bar).setVisibility(View.GONE);
				findViewById(R.id.back_image).setVisibility(View.GONE);
				findViewById(R.id.title_profile_image).setVisibility(
						View.VISIBLE);
				findViewById(R.id.back_layout).setOnClickListener(
						leftClickListener);
			} else {
				findViewById(R.id.layout_title_bar).setVisibility(View.VISIBLE);
				findViewById(R.id.back_layout).setOnClickListener(
						backClickListener);
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		if (taskHideMenuPopup != null) {
			taskHideMenuPopup.cancel();
			taskHideMenuPopup = null;
		}
		if (taskOndutyTime != null) {
			taskOndutyTime.cancel();
			taskOndutyTime = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		unregisterReceiver(receiver);
	}

	/**
	 * Stops ServiceLocation, finishes the activity and ends the process. Static state such as
	 * listFragment therefore starts fresh on the next launch.
	 */
	private void exit() {
		stopService(new Intent(ActivityMain.this, ServiceLocation.class));
		finish();
		System.exit(0);
	}

	/**
	 * Every trace goes to the error level under the class's simple name.
	 */
	private void log(String text) {
		Log.e(ActivityMain.class.getSimpleName(), text);
	}

	public void queryDriverDetails() {
		new TaskQueryDriverDetailedInfo().execute();
	}

	/**
	 * Stops the periodic online check. Nulling both fields lets a later onlineCheck build a fresh
	 * Timer and task.
	 */
	public void cancelTimeTask() {
		log("cancelTimeTask");
		if (taskOndutyTime != null) {
			taskOndutyTime.cancel();
			taskOndutyTime = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Clears DriverApp's member and the member keys in prefs. Removing driver_unique_code makes
	 * isLoginedIn false. It then stops the online check and logs out through the service's
	 * openFireManager, which requires mService to be bound.
	 */
	public void logout() {
		myApp.setCurMember(null);
		Editor edit = prefs.edit();
		edit.remove("register_phone_num");
		edit.remove("driver_unique_code");
		edit.remove("member_gold_coin");
		edit.remove("member_score");
		edit.remove("member_status");
		edit.remove("register_portrait_image");
		edit.remove("activate_score");
		edit.remove("activate_score_mobile");
		edit.commit();
		cancelTimeTask();
		mService.openFireManager.logoutOpenfire();
	}

	public void preventClickThrough(View view) {
		log("preventClickThrough(" + view + ")");
		hideMenuPopup();
	}

	/**
	 * Fetches driver details in doInBackground; the company value is URL-encoded because it goes
	 * into the query string. onPostExecute runs on the main thread, stores the driver fields,
	 * starts one thread for the company name and one for the portrait, and replaces the screen
	 * with MyOffDuty.
	 */
	public class TaskQueryDriverDetailedInfo extends
			AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			String companyId = prefs.getString("register_company_name", "");
			try {
				companyId = URLEncoder.encode(companyId, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String driverId = prefs.getString("driver_unique_code", "");
			String url = "https://http://203.0.113.10:8880"
					+ "&module=Driver&action=GetDriverDetail&driverId=" + driverId + "&companyid=" + companyId;
			return Utils.doHttpsGet(ActivityMain.this, url);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			log("onPostExecute(" + result + ")");
			String resultCode = null;
			try {
				// A missing "Result" leaves resultCode null; the empty check then skips all
				// processing without any toast.
				resultCode = result.getString("Result");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (!TextUtils.isEmpty(resultCode)
					&& !TextUtils.equals(resultCode, "server_error")) {
				if (TextUtils.equals(resultCode, "network_error")) {
				} else if (TextUtils.equals(resultCode, "OK")) {
					JSONObject msg;
					try {
						msg = result.getJSONObject("Msg");
						// Every field is required: any missing key throws JSONException before
						// edit.commit(). In that case nothing is stored and MyOffDuty is not
						// shown.
						int verifyStatus = msg.getInt("VerifyStatus");
						final String driverUniqueID = msg.getString("WorkNo");
						final String portraitURL = msg.getString("HeadImg");
						String driverName = msg.getString("Name");
						String yyzNumber = msg.getString("TaxiDriverPermitNumber");
						// Sex and Credits are read and discarded, but their absence still aborts
						// the update like any other missing key.
						msg.getString("Sex");
						String balance = msg.getString("RMBMoney");
						msg.getString("Credits");
						String driverStar = msg.getString("ServiceLevel");
						final String plateNumber = msg.getString("CarNo");
						String terminal = msg.getString("Terminal");
						// 终端号左侧补零到10位
						if(terminal!=null&&terminal.trim().length()>0){
							String zero = "";
							for(int i=0;i<10-terminal.length();i++){
								zero+="0";
							}
							terminal = zero + terminal;
						}
						final String companyId = msg.getString("CompanyId");
						log("yyzNumber:" + yyzNumber);
						log("plateNumber:" + plateNumber);
						Editor edit = prefs.edit();
						edit.putString("driver_unique_code", driverUniqueID);
						edit.putInt("driver_verify_status", verifyStatus);
						edit.putString("register_name", driverName);
						edit.putString("driver_star", driverStar);
						edit.putString("driver_balance", balance);
						edit.putString("register_yyz_number", yyzNumber);
						edit.putString("register_plate_number", plateNumber);
						edit.putString("register_company_id", companyId);
						edit.putString("register_terminal", terminal);
						edit.commit();
						// Looks up the company whose COMPANYID equals the returned CompanyId and
						// stores its COMPANYNAME. doInBackground sends that stored name as
						// companyid on the next query.
						new Thread(){
							public void run() {
								try {
									String url = "https://http://203.0.113.10:8880"
											+ "&module=Driver&action=GetCompanyList&keywords=";
									JSONObject result = Utils.doHttpsGet(
											ActivityMain.this, url);

									if (result.getJSONObject("Msg")
											.has("CompanyList")) {
										JSONArray array = result.getJSONObject(
												"Msg").getJSONArray(
												"CompanyList");
										for (int i = 0; i < array.length(); i++) {
											JSONObject company = array.getJSONObject(i);
											if (TextUtils.equals(company
													.getString("COMPANYID"),
													companyId)) {
												String companyName = company
														.getString("COMPANYNAME");
												prefs.edit().putString(
														"register_company_name",
														companyName)
														.commit();
												break;
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							};
						}.start();
						// Downloads the portrait to portrait.png. Only on success does it store
						// the file name and post WHAT_LOAD_PORTRAIT, so MyOffDuty reloads the
						// image on the main thread.
						new Thread(){
							public void run() {
								log("portraitURL:" + portraitURL);
								String imageName = "portrait.png";
								boolean rs = Utils.doHttpDownload(ActivityMain.this,
										portraitURL, imageName);
								log("download rs:" + rs);
								if (rs) {
									prefs.edit()
											.putString("register_portrait_image",
													imageName).commit();
									mHandler.sendEmptyMessage(WHAT_LOAD_PORTRAIT);
								}
							};
						}.start();
						// Runs before either thread finishes, so the portrait reaches the screen
						// later through the handler message.
						replaceFragment(new MyOffDuty());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private void showDialogPassengerCancelOrderInfo(DriverOrder order) {
		log("showDialogPassengerCancelOrderInfo");
		if (dialog != null) {
			dialog.dismiss();
		}
		final CountDownTimer countDownTimer = new CountDownTimer(11000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				final int countDown = (int) millisUntilFinished / 1000;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (btnDialogPayInfoEnter != null)
							btnDialogPayInfoEnter.setText("确认（" + countDown + "）");
					}
				});
			}

			@Override
			public void onFinish() {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}
		};
		if (Build.VERSION.SDK_INT >= 14) {
			// Build.VERSION_CODES.ICE_CREAM_SANDWICH
			dialog = new AlertDialog.Builder(ActivityMain.this,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(ActivityMain.this).create();
		}
		View layout = getLayoutInflater().inflate(
				R.layout.dialog_layout_only_enter, null);
		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		String text1 = "乘客取消订单", text2 = "", text3 = "";
		tvQuestion
				.setText(Utils.colorString(text1.length(),
						text1.length() + text2.length(), text1 + text2 + text3,
						ActivityMain.this.getResources().getColor(
								R.color.money_orange)));
		btnDialogPayInfoEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogPayInfoEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout(
				(int) (mDisplayMetrics.widthPixels * 0.8f),
				LayoutParams.WRAP_CONTENT);
		countDownTimer.start();
	}

	@SuppressLint("NewApi")
	private void showDialogPassengerGetonInfo(DriverOrder order) {
		log("showDialogPassengerGetonInfo");
		if (dialog != null) {
			dialog.dismiss();
		}
		final CountDownTimer countDownTimer = new CountDownTimer(11000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				final int countDown = (int) millisUntilFinished / 1000;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (btnDialogPayInfoEnter != null)
							btnDialogPayInfoEnter.setText("确认（" + countDown + "）");
					}
				});
			}

			@Override
			public void onFinish() {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}
		};
		if (Build.VERSION.SDK_INT >= 14) {
			// Build.VERSION_CODES.ICE_CREAM_SANDWICH
			dialog = new AlertDialog.Builder(ActivityMain.this,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(ActivityMain.this).create();
		}
		View layout = getLayoutInflater().inflate(
				R.layout.dialog_layout_only_enter, null);
		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		String text1 = "乘客已上车", text2 = "", text3 = "";
		tvQuestion
				.setText(Utils.colorString(text1.length(),
						text1.length() + text2.length(), text1 + text2 + text3,
						ActivityMain.this.getResources().getColor(
								R.color.money_orange)));
		btnDialogPayInfoEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogPayInfoEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout(
				(int) (mDisplayMetrics.widthPixels * 0.8f),
				LayoutParams.WRAP_CONTENT);
		countDownTimer.start();
	}

	@SuppressLint("NewApi")
	private void showDialogPayInfo(DriverOrder order) {
		mService.playLocalVoice(mService.pay_success);
		if (dialog != null) {
			dialog.dismiss();
		}
		final CountDownTimer countDownTimer = new CountDownTimer(11000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				final int countDown = (int) millisUntilFinished / 1000;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (btnDialogPayInfoEnter != null)
							btnDialogPayInfoEnter.setText("确认（" + countDown + "）");
					}
				});
			}

			@Override
			public void onFinish() {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}
		};
		if (Build.VERSION.SDK_INT >= 14) {
			// Build.VERSION_CODES.ICE_CREAM_SANDWICH
			dialog = new AlertDialog.Builder(ActivityMain.this,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(ActivityMain.this).create();
		}
		View layout = getLayoutInflater().inflate(
				R.layout.dialog_layout_only_enter, null);
		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		String text1 = "乘客已向您账户支付", text2 = Utils.formatMoney(order.getPayPrice()
				.doubleValue()), text3 = "元";
		tvQuestion
				.setText(Utils.colorString(text1.length(),
						text1.length() + text2.length(), text1 + text2 + text3,
						ActivityMain.this.getResources().getColor(
								R.color.money_orange)));
		btnDialogPayInfoEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogPayInfoEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout(
				(int) (mDisplayMetrics.widthPixels * 0.8f),
				LayoutParams.WRAP_CONTENT);
		countDownTimer.start();
	}

	@SuppressLint("NewApi")
	private void showDialogAlert(String text) {

		if (dialog != null) {
			dialog.dismiss();
		}
		if (Build.VERSION.SDK_INT >= 14) {
			// Build.VERSION_CODES.ICE_CREAM_SANDWICH
			dialog = new AlertDialog.Builder(ActivityMain.this,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(ActivityMain.this).create();
		}
		View layout = getLayoutInflater().inflate(
				R.layout.dialog_layout_only_enter, null);
		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText(text);
		// 确认按钮
		btnDialogPayInfoEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogPayInfoEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout(
				(int) (mDisplayMetrics.widthPixels * 0.8f),
				LayoutParams.WRAP_CONTENT);

	}

	@SuppressLint("NewApi")
	private void showDialogAppointmentAlert(String text, final int orderId) {

		if (dialog != null) {
			dialog.dismiss();
		}
		if (Build.VERSION.SDK_INT >= 14) {
			// Build.VERSION_CODES.ICE_CREAM_SANDWICH
			dialog = new AlertDialog.Builder(ActivityMain.this,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(ActivityMain.this).create();
		}
		View layout = getLayoutInflater().inflate(R.layout.dialog_layout, null);
		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText(text);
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
				dialog.dismiss();
				Bundle data = new Bundle();
				data.putInt("appointment_order_id", orderId);
				data.putBoolean("from_history", true);
				NewOrder fragment = new NewOrder();
				fragment.setArguments(data);
				addFragment(fragment);

			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout(
				(int) (mDisplayMetrics.widthPixels * 0.8f),
				LayoutParams.WRAP_CONTENT);

	}

	@SuppressLint("NewApi")
	public void showDialogConfirmExit() {

		if (Build.VERSION.SDK_INT >= 14) {
			// Build.VERSION_CODES.ICE_CREAM_SANDWICH
			dialog = new AlertDialog.Builder(ActivityMain.this,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(ActivityMain.this).create();
		}
		View layout = getLayoutInflater().inflate(R.layout.dialog_layout, null);
		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("您确定要退出" + getResources().getString(R.string.app_name)
				+ "？");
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
				dialog.dismiss();
				exit();
			}
		});

		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout(
				(int) (mDisplayMetrics.widthPixels * 0.8f),
				LayoutParams.WRAP_CONTENT);

	}

	/**
	 * Delivers the view to mHandler after 500 ms. There it requests focus, moves the cursor to the
	 * end and asks the input method to show.
	 */
	public void showSoftKeyboard(View view) {
		Message msg = new Message();
		msg.what = WHAT_SHOW_SOFT_KEYBOAD;
		msg.obj = view;
		mHandler.sendMessageDelayed(msg, 500l);
	}

	/**
	 * Builds the receiver that registerReceiver subscribes. Since it is registered without a
	 * handler, onReceive runs on the main thread. Cancel events are handed to mHandler as
	 * messages, and screen on, off and unlock states are recorded in DriverApp.
	 */
	private void initReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				log("onReceive(" + intent + ")");
				 if (TextUtils.equals(intent.getAction(),
						"socket_broadcast_new_order")) {
					log("----------------新订单来了-----------------");
					long getOnDutyTime = prefs.getLong("on_duty_time", 0);
					final Order newOrder = (Order) intent
							.getSerializableExtra("newOrder");
					log("newOrder:" + newOrder);
					log("mBound:" + mBound);
					log("mService.isplaying():" + (mService != null && mService.isplaying()));
					log("currentRealOrderInfoId:" + currentRealOrderInfoId);
					log("getOnDutyTime:" + getOnDutyTime);
					 log("(mBound && !mService.isplaying()):" + (mBound &&
					 !mService.isplaying()));
					log("TextUtils.isEmpty(currentRealOrderInfoId):" + TextUtils.isEmpty(currentRealOrderInfoId));
					// A new order is shown only when it is non-null, the service is bound, no
					// voice is playing, and currentRealOrderInfoId is empty. Otherwise it is
					// dropped, not queued.
					if (newOrder != null && mBound && !mService.isplaying() && TextUtils.isEmpty(currentRealOrderInfoId)) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Fragment fragment = getSupportFragmentManager()
											.findFragmentByTag(
													OrderContainer.class.getName());
									log("fragment:" + fragment);
									// Both branches end by adding a fresh OrderContainer that
									// holds only the new order. An existing container is removed
									// first, so its earlier orders leave the screen.
									if (fragment != null) {
										removeFragment(fragment);
										OrderContainer orderContainer = new OrderContainer();
										Bundle bundle = new Bundle();
										bundle.putSerializable("order",
												newOrder);
										orderContainer.setArguments(bundle);
										addFragment(orderContainer);
									} else if(fragment == null){
										OrderContainer orderContainer = new OrderContainer();
										Bundle bundle = new Bundle();
										bundle.putSerializable("order",
												newOrder);
										orderContainer.setArguments(bundle);
										addFragment(orderContainer);
									}

								}
							});
					}
				} else if (TextUtils.equals(intent.getAction(),
						"broadcast_creator_cancel_order")) {
					log("CREATE_MEMBER_ACCEPT_ORDER_BROADCAST");
					Order cancelOrder = (Order) intent
							.getSerializableExtra("creatorCancelOrder");
					// The order rides in msg.obj to the creator-cancel case of mHandler, which
					// clears the accept and container screens before showing the dialog.
					Message msg = mHandler
							.obtainMessage(
									WHAT_SHOW_DIALOG_CREATOR_CANCEL_ORDER_INFO,
									cancelOrder);
					msg.sendToTarget();
				} else if (TextUtils.equals(intent.getAction(),
						"action_location_received")) {
					if (mService != null) {
						BDLocation location = mService.getCurrentlocation();
						if (location != null && location.getAddrStr() != null) {
							log("location.getAddrStr()=="
									+ location.getAddrStr());
						}
					}
				} else if (TextUtils.equals(intent.getAction(),
						"socket_broadcast_passenger_pay_order")) {
					DriverOrder payOrder = (DriverOrder) intent
							.getSerializableExtra("payOrder");
					log("broadcast payOrder:" + payOrder);
					Message msg = mHandler.obtainMessage(
							WHAT_SHOW_DIALOG_PAY_INFO, payOrder);
					msg.sendToTarget();
				} else if (TextUtils.equals(intent.getAction(),
						"socket_broadcast_passenger_get_on_order")) {
					DriverOrder order = (DriverOrder) intent
							.getSerializableExtra("getOnOrder");
					log("broadcast passenger get on:");
					Message msg = mHandler.obtainMessage(
							WHAT_SHOW_DIALOG_PASSENGER_GETON_INFO, order);
					msg.sendToTarget();
				} else if (TextUtils.equals(intent.getAction(),
						"socket_broadcast_passenger_cancel_order_notice")) {
					DriverOrder order = (DriverOrder) intent
							.getSerializableExtra("cancelOrder");
					log("broadcast passenger cancel order :");
					Message msg = mHandler.obtainMessage(
							WHAT_SHOW_DIALOG_PASSENGER_CANCEL_ORDER_INFO,
							order);
					msg.sendToTarget();
				} else if (TextUtils.equals(intent.getAction(),Intent.ACTION_USER_PRESENT)){//解锁
					DriverOrder serializableExtra = (DriverOrder) intent
							.getSerializableExtra("cancelOrder");
					log("broadcast 解锁 :");
					myApp.setScreeanStatus(Intent.ACTION_USER_PRESENT);
				} else if (TextUtils.equals(intent.getAction(),Intent.ACTION_SCREEN_ON)){//开屏
					log("broadcast 开屏 :");
					myApp.setScreeanStatus(Intent.ACTION_SCREEN_ON);
				} else if (TextUtils.equals(intent.getAction(),Intent.ACTION_SCREEN_OFF)){//锁屏
					log("broadcast 锁屏 :");
					myApp.setScreeanStatus(Intent.ACTION_SCREEN_OFF);
				}
			}
		};
	}

	/**
	 * Subscribes the receiver to the new-order and creator-cancel actions plus the screen on, off
	 * and unlock system actions. onDestroy unregisters it.
	 */
	private void registerReceiver() {
		log("registerReceiver");
		IntentFilter filter = new IntentFilter();
		filter.addAction("socket_broadcast_new_order");
		filter.addAction("broadcast_creator_cancel_order");
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(receiver, filter);
	}

	/**
	 * Status 1 shows the under-review message; every other value shows the not-approved message.
	 */
	public void toastDriverVerifyStatus(int status) {
		String text = "您的资料未通过审核";
		if (status == 1) {
			text = "正在审核您的资料，暂无法操作";
		}
		Utils.toast(ActivityMain.this, text, Toast.LENGTH_SHORT);
	}

	/**
	 * Fetches the wallet on a background thread. On "OK" it stores RMBMoney when non-empty and
	 * then always posts WHAT_REFRESH_TODAY_MONEY so MyOffDuty rereads it. If Income or TradeFair
	 * is missing, the exception skips both the store and the refresh.
	 */
	public void getBalance() {
		new Thread() {
			public void run() {
				String driverId = prefs.getString("driver_unique_code", "");
				String url = "https://http://203.0.113.10:8880"
						+ "&module=Driver&action=GetDriverPochetInfo&driverID="
						+ driverId;
				JSONObject result = Utils.doHttpsGet(ActivityMain.this, url);
				String resultCode = null;
				try {
					resultCode = result.getString("Result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (!TextUtils.isEmpty(resultCode)
						&& !TextUtils.equals(resultCode, "server_error")) {
					if (TextUtils.equals(resultCode, "network_error")) {
					} else if (TextUtils.equals(resultCode, "OK")) {
						try {
							JSONObject msg = result.getJSONObject("Msg");
							String balance = msg.getString("RMBMoney");
							String income = msg.getString("Income");
							String tradeFair = msg.getString("TradeFair");
							if (!TextUtils.isEmpty(balance))
								prefs.edit()
										.putString("driver_balance", balance)
										.commit();
							mHandler.sendEmptyMessage(WHAT_REFRESH_TODAY_MONEY);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
		}.start();
	}

	/**
	 * Removes any existing OrderContainer, which also pops the newest back-stack entry, and adds a
	 * fresh one flagged from_history with the given order.
	 */
	public void showCurrentOrder(Order orderInfo) {
		log("showCurrentOrder(" + orderInfo + ")");
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				OrderContainer.class.getName());
		log("fragment:" + fragment);
		if (fragment != null) {
			removeFragment(fragment);
		}
		OrderContainer orderContainer = new OrderContainer();
		Bundle bundle = new Bundle();
		bundle.putSerializable("order", orderInfo);
		bundle.putBoolean("from_history", true);
		orderContainer.setArguments(bundle);
		addFragment(orderContainer);

	}

	public void showHistoryBtn(boolean show) {
		if (show) {
			findViewById(R.id.order_menu).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.order_menu).setVisibility(View.GONE);
		}
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast holds only for the in-process LocalBinder that ServiceLocation returns.
			ServiceLocation.LocalBinder binder = (ServiceLocation.LocalBinder) service;
			mService = binder.getService();
			myApp.mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};

	/**
	 * Attaches the left menu layout and records open and closed state. Setting TOUCHMODE_NONE
	 * after TOUCHMODE_MARGIN means swiping never opens the menu; only leftClickListener or
	 * showLeftMenu does.
	 */
	public void initSlidingMenu() {
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setMenu(R.layout.left_menu);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.attachToActivity(this, 1);

		slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {

				openLeftMenu = true;

			}
		});
		slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				openLeftMenu = false;
			}
		});
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

		refreshLeftMenu();

		// Created here and not earlier because it needs slidingMenu, and setMenus and addFragment
		// attach it to back_layout.
		leftClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				slidingMenu.showMenu();

			}
		};

	}

	public void showLeftMenu() {
		slidingMenu.showMenu();
	}

	public void refreshLeftMenu() {

	}

	/**
	 * Opens the system chooser with the text as EXTRA_TEXT and the activity title as the chooser
	 * title.
	 */
	public void share(String content) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "分享");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, getTitle()));

	}
	/**
	 * Opens an SMS composer prefilled with the number and body. The result comes back in
	 * onActivityResult under SMS_SEND_FINISH.
	 */
	public void sendSMS(String smsContent,String mobile) {

		String smsBody = smsContent;
		Uri smsToUri = Uri.parse("smsto:");
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsToUri);
		sendIntent.putExtra("address", mobile);
		sendIntent.putExtra("sms_body", smsBody);
		sendIntent.setType("vnd.android-dir/mms-sms");
		startActivityForResult(sendIntent, SMS_SEND_FINISH);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case SMS_SEND_FINISH:
				addGoldCoinTask();
				break;

			default:
				break;
		}
	}

	/**
	 * Reports the invite for the current member on a background thread. "OK" needs no further
	 * work; an empty or "server_error" result shows the server-error toast, and "network_error"
	 * shows the network toast.
	 */
	private void addGoldCoinTask() {
		log("addGoldCoinTask");
		new Thread() {
			public void run() {
				try {
					Member curMember = myApp.getCurMember();
					String url = "http://203.0.113.10:8880/app/inviteChangeGoldCoin.faces?memberId=" + curMember.getId();
					JSONObject result = Utils.doHttpGet(ActivityMain.this, url);
					String resultCode = null;
					try {
						resultCode = result.getString("Result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					log("resultCode:==" + resultCode);
					if (!TextUtils.isEmpty(resultCode) && !TextUtils.equals(resultCode, "server_error")) {
						if (TextUtils.equals(resultCode, "network_error")) {
							Utils.toastNetworkError(ActivityMain.this);
						} else if (TextUtils.equals(resultCode, "OK")) {

						}
					} else {
						Utils.toastServerError(ActivityMain.this);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}


	/**
	 * Approximates the distance in metres on a flat projection: east-west is R·cos(lat1)·Δlon and
	 * north-south is R·Δlat, both in radians, combined by Pythagoras. For lat 0 with lon 0 and lon
	 * 1, this gives 6370693.5 × 0.0174533 ≈ 111,190 m. Only the first point's latitude feeds the
	 * cosine, so swapping the points can change the result.
	 */
	public static double getShortDistance(double lon1, double lat1, double lon2, double lat2)
	{
		double DEF_PI = 3.14159265359; // PI
		double DEF_2PI= 6.28318530712; // 2*PI
		double DEF_PI180= 0.01745329252; // PI/180.0
		double DEF_R =6370693.5; // radius of earth

		double ew1, ns1, ew2, ns2;
		double dx, dy, dew;
		double distance;
		// 角度转换为弧度
		ew1 = lon1 * DEF_PI180;
		ns1 = lat1 * DEF_PI180;
		ew2 = lon2 * DEF_PI180;
		ns2 = lat2 * DEF_PI180;
		// 经度差
		dew = ew1 - ew2;
		// 若跨东经和西经180 度，进行调整
		if (dew > DEF_PI)
			dew = DEF_2PI - dew;
		else if (dew < -DEF_PI)
			dew = DEF_2PI + dew;
		dx = DEF_R * Math.cos(ns1) * dew; // 东西方向长度(在纬度圈上的投影长度)
		dy = DEF_R * (ns1 - ns2); // 南北方向长度(在经度圈上的投影长度)
		// 勾股定理求斜边长
		distance = Math.sqrt(dx * dx + dy * dy);
		return distance;
	}

	private void loadImage(ImageView imageView, String url, int id) {
		try{
			imageView.setImageResource(id);
			CallbackImpl callbackImpl = new CallbackImpl(imageView);
			Drawable cacheImage = loader.loadDrawable(url,
					callbackImpl);
			if (cacheImage != null) {
				imageView.setImageDrawable(cacheImage);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private void showDialogCallCreatorCancel(Order order) {
		log("showDialogCallHasFinish");
		if (dialog != null) {
			dialog.dismiss();
		}
		final CountDownTimer countDownTimer = new CountDownTimer(11000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				final int countDown = (int) millisUntilFinished / 1000;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (btnDialogPayInfoEnter != null)
							btnDialogPayInfoEnter.setText("确认（" + countDown + "）");
					}
				});
			}

			@Override
			public void onFinish() {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}
		};
		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.Builder(ActivityMain.this,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(ActivityMain.this).create();
		}
		View layout = getLayoutInflater().inflate(
				R.layout.dialog_layout_only_enter, null);
		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		String text1 = "该呼叫已被呼叫者取消！"
				, text2 = "", text3 = "";
		tvQuestion
				.setText(Utils.colorString(text1.length(),
						text1.length() + text2.length(), text1 + text2 + text3,
						ActivityMain.this.getResources().getColor(
								R.color.money_orange)));
		btnDialogPayInfoEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogPayInfoEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout(
				(int) (mDisplayMetrics.widthPixels * 0.8f),
				LayoutParams.WRAP_CONTENT);
		countDownTimer.start();
	}

	@SuppressLint("NewApi")
	private void showDialogCallHasFinish(Order order) {
		log("showDialogCallHasFinish");
		if (dialog != null) {
			dialog.dismiss();
		}
		final CountDownTimer countDownTimer = new CountDownTimer(11000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				final int countDown = (int) millisUntilFinished / 1000;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (btnDialogPayInfoEnter != null)
							btnDialogPayInfoEnter.setText("确认（" + countDown + "）");
					}
				});
			}

			@Override
			public void onFinish() {
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}
		};
		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.Builder(ActivityMain.this,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(ActivityMain.this).create();
		}
		View layout = getLayoutInflater().inflate(
				R.layout.dialog_layout_only_enter, null);
		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		String text1 = "该呼叫已完成！"
				, text2 = "", text3 = "";
		tvQuestion
				.setText(Utils.colorString(text1.length(),
						text1.length() + text2.length(), text1 + text2 + text3,
						ActivityMain.this.getResources().getColor(
								R.color.money_orange)));
		btnDialogPayInfoEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogPayInfoEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (countDownTimer != null)
					countDownTimer.cancel();
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout(
				(int) (mDisplayMetrics.widthPixels * 0.8f),
				LayoutParams.WRAP_CONTENT);
		countDownTimer.start();
	}

	/**
	 * Adds the points for the given type to the current member's score, then stores the sum in
	 * prefs and on the member. For example, 120 plus a type worth 10 gives 130. DriverApp must
	 * hold a member.
	 */
	public void updateScore(String type) {
		Editor edit = prefs.edit();
		int score = myApp.getCurMember().getScore();
		score += ScoreTypeEnum.ScoreType.convertEnum(type).getVauleInt();
		edit.putInt("member_score", score);
		edit.commit();
		myApp.getCurMember().setScore(score);
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {// 如果此方法不返回真，则手势不被识别，更多后续手势得不到反馈
			log("onDown: " + e.toString());
			return super.onDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							   float velocityY) {
			log("onFling: " + e1.toString() + e2.toString());
			return super.onFling(e1, e2, velocityX, velocityY);
		}

	}

	/**
	 * Uploads the current position only when the service has a fix. Without one, lastUploadTime
	 * stays unchanged, so the next online check tries again. The response is ignored, and the time
	 * is recorded after the request returns whatever the outcome.
	 */
	private class TaskUploadGps extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {
			BDLocation curLocation = mService.getCurrentlocation();
			if (curLocation != null) {
				Member curMember = myApp.getCurMember();
				String url = "http://203.0.113.10:8880/app/uploadGps.faces?driverId="
						+ myApp.getCurMember().getId()
						+ "&longti="
						+ curLocation.getLongitude()
						+ "&lati="
						+ curLocation.getLatitude()
						+ "&cityCode="
						+ curLocation.getCityCode();
				JSONObject doHttpGet = Utils.doHttpGet(ActivityMain.this, url);
				lastUploadTime = System.currentTimeMillis();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}

	/**
	 * Fetches the plain-text online status from the host in the openfire_url resource on port
	 * 9090. onPostExecute treats the member as online when the member's mobile appears anywhere in
	 * that text; otherwise it asks the service's openFireManager to reconnect.
	 */
	private class TaskOnline extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {
			String openfireUrl = getResources().getString(R.string.openfire_url);
			String onlineUrl = "http://" + openfireUrl
					+ ":9090/plugins/online/status";
			return Utils.doHttpGetString(ActivityMain.this, onlineUrl);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(ActivityMain.this, null,
					"正在检测在线，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskOnline != null) {
								taskOnline.cancel(true);
							}
						}
					});
		}

		@Override
		protected void onPostExecute(String result) {
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			Member curMember = myApp.getCurMember();
			if(result.indexOf(curMember.getMobile())>-1){
				// Checks run every 10 s and the threshold is strictly over 30000 ms. An upload at
				// t=0 is therefore skipped at 10, 20 and 30 s and repeated at about 40 s.
				if(System.currentTimeMillis() - lastUploadTime > 30000){
					taskUploadGps = new TaskUploadGps();
					taskUploadGps.execute();
				}
			}else{
				mService.openFireManager.reConnection();
			}
		}
	}

	/**
	 * Runs only when logged in. It schedules the task once: first at 5 s, then every 10 s. The
	 * task runs on the Timer's own thread, so it only posts WHAT_ON_LINE, and the handler starts
	 * TaskOnline on the main thread.
	 */
	public void onlineCheck() {
		log("onlineCheck");
		if (isLoginedIn()) {
			if (mTimer == null)
				mTimer = new Timer();
			if (taskOndutyTime == null) {
				taskOndutyTime = new TimerTask() {
					@Override
					public void run() {
						mHandler.sendEmptyMessage(WHAT_ON_LINE);
					}
				};
				if (taskOndutyTime != null) {
					mTimer.schedule(taskOndutyTime, 5000, 10000l);
				}
			}
		}
	}
	/**
	 * Applies the same login gate as the xzhj_layout menu entry before opening SetServiceItem.
	 */
	public void into_xzwj(){
		if (!isLoginedIn()) {
			toastLoginFirst();
			slidingMenu.showContent();
			addFragment(new Login());
		} else {
			slidingMenu.showContent();
			addFragment(new SetServiceItem());
		}
	}
}
