/*
 * Fragment for a driver who is off duty: it shows the portrait, name, star count and balance read
 * from the activity's shared preferences, and opens the user center or wallet screens. The work
 * button opens a progress dialog that stays until a "socket_broadcast_common_reply" broadcast
 * carries the ON_OFF_DUTY code. That broadcast stores the time and swaps this fragment for
 * MyOnDuty. The receiver is live only between onResume and onPause. refreshBalance sums today's
 * fees on a worker thread and hands the total to the main-thread handler. onCreate must run before
 * any other method, because it sets activity and every handler uses it.
 */
package com.solnemex.android.beauty.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Constants;
import com.solnemex.android.beauty.beauty_utils.DatabaseHelper;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.user_center.UserCenter;
import com.solnemex.android.beauty.wallet.Wallet;

import java.io.FileNotFoundException;

public class MyOffDuty extends Fragment {

	/**
	 * Set in onCreate from getActivity(); every view handler, the receiver and the lifecycle
	 * callbacks dereference it.
	 */
	private ActivityMain activity;
	/**
	 * Read in onCreate from "register_phone_num" (empty when the key is absent, null when activity
	 * or prefs was null); used as the first WHERE argument in refreshBalance.
	 */
	private String driverPhoneNum;  // 司机手机号
	private ImageView ivPortrait;
	
	private TextView tvBalance; //  wallet
	/**
	 * Newest rows first; the order changes only how rows are visited, not the summed total.
	 */
	private String sortOrder = "time DESC";
	private ProgressDialog mProgressDialog;
	private final int WHAT_REFRESH_BALANCE = 101;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so the
	 * balance text is set on that thread rather than on the query thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_REFRESH_BALANCE:
				// totalFee was autoboxed when it was put into msg.obj, so the cast unboxes it
				// back.
				double balance = (Double)msg.obj;
				tvBalance.setText(Utils.formatMoney(balance));
				break;
			}
		} 
	};
	/**
	 * Logout confirmation; onDestroy dismisses it so it does not outlive the fragment.
	 */
	private AlertDialog dialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		View layout = inflater.inflate(R.layout.my_off_duty, container, false);
		
		// 个人资料 
		ivPortrait = (ImageView) layout.findViewById(R.id.iv_portrait);
		ivPortrait.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new UserCenter());
			}
		});
		
		loadImage();

		// 钱包
		RelativeLayout layoutMoney = (RelativeLayout) layout.findViewById(R.id.layout_money);
		layoutMoney.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.addFragment(new Wallet());
			}
		});
		
		// Defaults apply when a key is missing: one star, an empty name and a zero balance.
		String driverStar = activity.prefs.getString("driver_star", "1");
		String name = activity.prefs.getString("register_name", "");
		String balance = activity.prefs.getString("driver_balance", "0");

		RatingBar ratingBar = (RatingBar) layout.findViewById(R.id.ratingBar1);
		int star = 1;
		// A value that is not an integer, such as "4.5", throws and leaves star at 1.
		try {
			star = Integer.parseInt(driverStar);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This sets how many stars are drawn, not the rating filled in.
		ratingBar.setNumStars(star);
		
		TextView tvName = (TextView) layout.findViewById(R.id.tv_name);
		tvName.setText(name);
		
		tvBalance = (TextView) layout.findViewById(R.id.tv_balance);
		tvBalance.setText(Utils.formatMoney(balance));

		// 上班按钮
		layout.findViewById(R.id.btn_go_to_work).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The dialog has no title and can be cancelled with Back. Otherwise it
						// stays until commonReplyReceiver dismisses it.
						mProgressDialog = ProgressDialog.show(activity,
								null, "正在操作，请稍候…", false, true,
								new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(
											DialogInterface dialog) {
									}
								});
						mProgressDialog.setCanceledOnTouchOutside(false);
					}
				});
				
		 // 退出账号
		layout.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogConfirmLogout();
			}
		});
		
		return layout;
	}
	
	/**
	 * Decodes the portrait from the app's private files under the name stored in preferences. If
	 * the key is missing, the file is absent or decoding returns null, the layout's default image
	 * stays. It needs ivPortrait to be assigned first.
	 */
	public void loadImage(){
		// 个人资料
		String imagePortraitName = activity.prefs.getString("register_portrait_image", null);
		Bitmap bitmapPortrait = null;
		if(imagePortraitName != null){
			try {
				bitmapPortrait = BitmapFactory.decodeStream(activity.openFileInput(imagePortraitName));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}		
		
		if(bitmapPortrait != null){
			ivPortrait.setImageBitmap(bitmapPortrait);
		}
	}

	public void refreshBalance() {
		new Thread() {
			@Override
			public void run() {
				DatabaseHelper mDbHelper = new DatabaseHelper(activity);

				SQLiteDatabase db = null;
				Cursor cursor = null;
				try {
					// 将 时间戳 变为 本日 零点零分。如： 2016-06-20 12:31，转为2016-06-20
					// 00:00。最小单位天
					Time time = new Time();
					time.setToNow();
					// Keeps the day, month and year and zeroes the hour, minute and second, in the
					// device's local time zone.
					time.set(0, 0, 0, time.monthDay, time.month, time.year);
					long beginTime = time.toMillis(false);
					db = mDbHelper.getWritableDatabase();
					cursor = db.query(
							"history_order", // The table to query
							null, // The columns to return
							"driver_phone_num=? and time >= ? ", // The
																	// columns
																	// for
																	// the
																	// WHERE
																	// clause
							new String[] { driverPhoneNum, beginTime + "" }, // The
																				// values
																				// for
																				// the
																				// WHERE
																				// clause
							null, // don't group the rows
							null, // don't filter by row groups
							sortOrder // The sort order
							);
					// Every row since midnight adds its fee whatever its status; with no rows, 0
					// is posted.
					double totalFee = 0;
					while (cursor.moveToNext()) {
						long currentID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
						long timeMillis = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
						String addressStart = cursor.getString(cursor.getColumnIndexOrThrow("addr_start"));
						String addressEnd = cursor.getString(cursor.getColumnIndexOrThrow("addr_end"));
						double addressStartLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("addr_start_latitude"));
						double addressStartLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("addr_start_longitude"));

						double addressEndLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("addr_end_latitude"));
						double addressEndLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("addr_end_longitude"));

						double fee = cursor.getDouble(cursor.getColumnIndexOrThrow("fee"));
						int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));

						String phone = cursor.getString(cursor.getColumnIndexOrThrow("phone_num"));
						String operateID = cursor .getString(cursor.getColumnIndexOrThrow("operate_id"));
						String voiceUrl = cursor.getString(cursor.getColumnIndexOrThrow("voice_url"));

						totalFee += fee;
					}

					if (cursor != null) {
						cursor.close();
						// Set to null so the finally block does not close the cursor a second
						// time.
						cursor = null;
					}

					if(db != null){
						db.close();
						db.close();
					}
					
					// Posted only when the query succeeds; after an exception the balance text
					// keeps its previous value.
					Message msg = mHandler.obtainMessage(WHAT_REFRESH_BALANCE);
					msg.obj = totalFee;
					msg.sendToTarget();

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
							
					if (db != null) {
						db.close();
						db.close();
					}
				}
			}
		}.start();
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The cast requires the host to be ActivityMain; prefs is checked before the phone number
		// is read.
		activity = (ActivityMain)getActivity();
		if(activity != null
				&& activity.prefs != null){
			driverPhoneNum = activity.prefs.getString("register_phone_num", "");
		}
		
		new Thread(){
			public void run() {
				SystemClock.sleep(500);
				boolean mBound = activity.mBound;
			};
		}.start();
	}

	/**
	 * Reacts only to the ON_OFF_DUTY operation; other codes on the same action are ignored.
	 */
	BroadcastReceiver commonReplyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			log("commonReplyReceiver onReceive()");

			// The intent must carry extras; a missing "socketOperate" key reads as 0.
			int socketOperate = intent.getExtras().getInt("socketOperate");
			
			if (socketOperate == Constants.SocketOperate.ON_OFF_DUTY.getValue()
					.intValue()) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				
				long timePressed = System.currentTimeMillis();
				// commit() writes synchronously, so the on-duty start time is stored before the
				// fragment is replaced.
				activity.prefs.edit().putLong("on_duty_time", timePressed).commit();
				
				activity.replaceFragment(new MyOnDuty());
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		log("onResume()");

		// --- register
		activity.registerReceiver(commonReplyReceiver,
				new IntentFilter("socket_broadcast_common_reply"));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; unregistering a receiver that is not registered
		// throws, so the two callbacks must stay matched.
		activity.unregisterReceiver(commonReplyReceiver);
	}
	
	private void log(String log) {
		// Tags each entry with the class's simple name, logged at error level.
		Log.e(this.getClass().getSimpleName(), log);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses a logout dialog that is still showing when the fragment is destroyed.
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
	}
	
	// 确认要退出 当前用户
	@SuppressLint("NewApi")
	private void showDialogConfirmLogout() {
		// The device-default dark theme constant needs API 14; older devices get the plain
		// builder.
		if (Build.VERSION.SDK_INT >= 14)
			dialog = new AlertDialog.Builder(activity,
					AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		else
			dialog = new AlertDialog.Builder(activity).create();

		View layout = activity.getLayoutInflater().inflate(
				R.layout.dialog_layout, null);

		// 关闭
		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// 附加信息
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		// Builds the question from the app name resource.
		tvQuestion.setText("您确定要退出" + getResources().getString(R.string.app_name)
				+ "？");

		// 取消
		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// 确定
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the dialog first, then logs the user out through the activity and shows
				// Login in place of this fragment.
				dialog.dismiss();
				activity.logout();
				activity.replaceFragment(new Login());
			}
		});

		dialog.setView(layout);
		dialog.show();

		// Runs after show(); the width is 80% of the screen width, e.g. 1080 px gives 864 px, and
		// the height wraps the content.
		dialog.getWindow().setLayout(
				(int) (activity.mDisplayMetrics.widthPixels * 0.8F),
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
