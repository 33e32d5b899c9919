/*
 * Keeps process-wide state for the driver app and offers shared helpers to its screens. onCreate
 * opens the app_name preferences, initializes the Baidu map SDK, starts ServiceLocation and
 * launches a thread that every second records whether the app's process is in the foreground. The
 * current member, order, driver and related objects live in public fields and accessors, and
 * getCurMember rebuilds the member from the preferences when none is set. The order list
 * broadcasts a change on add, remove by index and clear, and the remaining methods post
 * notifications, play sounds with vibration, wake the screen and compute distances.
 */
package com.solnemex.android.beauty;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.AddressInfo;
import com.solnemex.android.beauty.entity.Driver;
import com.solnemex.android.beauty.entity.Member;
import com.solnemex.android.beauty.entity.Order;
import com.solnemex.android.beauty.entity.OrderInfo;
import com.solnemex.android.beauty.entity.Passenger;
import com.solnemex.android.beauty.im.ActivityFormClient;
import com.solnemex.android.beauty.im.Msg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DriverApp extends Application {

	/**
	 * Read only by the polling loop started in onCreate; while it stays false that loop keeps
	 * running.
	 */
	private boolean isStop = false;
	private String packageName;
	private ActivityManager activityManager;
	
	/**
	 * Assigned in onCreate, so any method reading it (getCurMember, isLogin) must run after the
	 * application has been created.
	 */
	public SharedPreferences prefs;

	public Bitmap selectAlbumPhotoBitmap;

	public Bitmap getSelectAlbumPhotoBitmap() {
		return selectAlbumPhotoBitmap;
	}

	public void setSelectAlbumPhotoBitmap(Bitmap selectAlbumPhotoBitmap) {
		this.selectAlbumPhotoBitmap = selectAlbumPhotoBitmap;
	}

	public Driver curDriver;
	
	public Member curMember;
	public Order curOrder;
	public AddressInfo curAddressInfo;
	private String operateType;
	public String userNameCurrentTalkingTo;
	public Order backgroudOrder;
	public ServiceLocation mService;
	private Passenger servicePassenger;
	public Passenger getServicePassenger() {
		return servicePassenger;
	}
	public void setServicePassenger(Passenger servicePassenger) {
		this.servicePassenger = servicePassenger;
	}
	/**
	 * Lazily builds the member from saved preference keys the first time it is needed; later calls
	 * return the same object until setCurMember replaces it.
	 */
	public Member getCurMember() {
		System.out.println("getCurMember curMember=="+curMember);
		if (curMember == null) {
			// Restore the last known member from the preferences
			curMember = new Member();
			
			String name = prefs.getString("register_name",null);
			curMember.setNickname(name);
			
			String photoPath = prefs.getString("register_portrait_image_url",null);
			curMember.setPhotoPath(photoPath);
			
			String tel = prefs.getString("register_phone_num",null);
			System.out.println("tel=="+tel);
			curMember.setMobile(tel);
			
			// An absent key gives the default "0" and so id 0; an empty or non-numeric stored
			// string makes parseInt throw NumberFormatException.
			String idStr = prefs.getString("driver_unique_code","0");
			int id = Integer.parseInt(idStr);
			curMember.setId(id);
			
			int score = prefs.getInt("member_score", 0);
			curMember.setScore(score);
			
			int goldCoin = prefs.getInt("member_gold_coin", 0);
			curMember.setGlodCoin(goldCoin);
			
			String status = prefs.getString("member_status", "0");
			curMember.setStatus(status);
			
			boolean activateScore = prefs.getBoolean("activate_score", false);
			System.out.println("######activateScore=="+activateScore);
			curMember.setActivateScore(activateScore);
			
			String activateScoreMemberMobile = prefs.getString("activate_score_mobile", "");
			System.out.println("######activateScoreMemberMobile=="+activateScoreMemberMobile);
			curMember.setActivateScoreMemberMobile(activateScoreMemberMobile);
		}
		return curMember;
	}

	public void setCurMember(Member curMember) {
		this.curMember = curMember;
	}

	/**
	 * Never returns null: the first call with no order set creates and keeps an empty Order.
	 */
	public Order getCurOrder() {
		if (curOrder == null) {
			curOrder = new Order();
		}
		return curOrder;
	}

	public void setCurOrder(Order curOrder) {
		this.curOrder = curOrder;
	}

	public AddressInfo getCurAddressInfo() {
		return curAddressInfo;
	}

	public void setCurAddressInfo(AddressInfo curAddressInfo) {
		this.curAddressInfo = curAddressInfo;
	}

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public Order getBackgroudOrder() {
		return backgroudOrder;
	}

	public void setBackgroudOrder(Order backgroudOrder) {
		this.backgroudOrder = backgroudOrder;
	}

	/**
	 * Refreshed by the polling thread from onCreate, so it can lag the real state by up to about
	 * one second.
	 */
	public boolean isBackground() {
		return isBackground;
	}

	public void setBackground(boolean isBackground) {
		this.isBackground = isBackground;
	}

	public SharedPreferences getPrefs() {
		return prefs;
	}

	public Driver getCurDriver() {
		return curDriver;
	}

	public void setCurDriver(Driver curDriver) {
		this.curDriver = curDriver;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
		SDKInitializer.initialize(getApplicationContext());
		
		// Start the location service
		startService(new Intent(this,ServiceLocation.class));
		
		// Both values are used by isAppOnForeground, so they are set before the polling thread
		// below starts calling it.
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		packageName = getPackageName();
		System.out.println("\u542f\u52a8\u670d\u52a1");
		// Set here because the sound-notice methods call vibrate on it without a null check.
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Checks once a second whether the app is in the foreground
		new Thread() {

			@Override
			public void run() {

				try {
					while (!isStop) {

						// Sleeping first means isBackground keeps its initial false value for the
						// first second after start.
						Thread.sleep(1000);

						if (isAppOnForeground()) {
							setBackground(false);
						} else {
							setBackground(true);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}.start();

	}

	/**
	 * A driver counts as logged in when driver_unique_code holds a non-empty string; getCurMember
	 * parses the same key as the member id.
	 */
	public boolean isLogin() {
		
		  String driverId = prefs.getString("driver_unique_code", "");
		  
		  System.out.println("===driverId:"+driverId); 
		  return !TextUtils.isEmpty(driverId);
	}

	/**
	 * Returns whether the device has a connected network.
	 */
	public boolean isNetworkAvailable() {

		ConnectivityManager manger = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manger.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		} else {
			return false;
		}
	}
	
	private int receivedNetworkNotAvailableCount = 0;
	
	public int getReceivedNetworkNotAvailableCount() {
		return receivedNetworkNotAvailableCount;
	}

	public void setReceivedNetworkNotAvailableCount(
			int receivedNetworkNotAvailableCount) {
		this.receivedNetworkNotAvailableCount = receivedNetworkNotAvailableCount;
	}
	
	public void displayAlertDialog(String message){
		Utils.toast(this, message, Toast.LENGTH_SHORT);
	}

	private boolean isBackground;

	/**
	 * Scans the running processes for one whose name equals this package and whose importance is
	 * IMPORTANCE_FOREGROUND; a null process list counts as not in the foreground.
	 */
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device
		boolean isOnForeground = false;
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null)
			return isOnForeground;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isOnForeground = true;
				break;
			}
		}
		return isOnForeground;
	}

	// List that broadcasts a change when orders are added, removed or cleared
	public List<Order> orders = new MyOrderList(this);
	
	public Vibrator vibrator = null;

	public String currentActivity = "";
	
	public String screeanStatus = "";
	/**
	 * Only add, remove by index and clear are overridden, so other mutators such as
	 * remove(Object), addAll or set change the list without sending the broadcast.
	 */
	public class MyOrderList extends ArrayList<Order>{
		DriverApp myApp;
		
		public MyOrderList(DriverApp myApp){
			this.myApp = myApp;
		}
		
		@Override
		public boolean add(Order object) {
			// The broadcast goes out after the element is stored, so receivers that read the list
			// already see the new order.
			boolean result = super.add(object);
			
			System.out.println("add a order ");
			Intent intent = new Intent("broadcast_my_orders_change");
	        myApp.sendBroadcast(intent);
	        
	        return result;
		}

		@Override
		public Order remove(int arg0) {
			
			// A bad index makes super.remove throw before any broadcast; only this path attaches
			// the removed order under the "order" extra.
			Order object = super.remove(arg0);
			System.out.println("remove a order ");
			Intent intent = new Intent("broadcast_my_orders_change");
			Bundle bundle = new Bundle();
			bundle.putSerializable("order", object);
			intent.putExtras(bundle);
	        myApp.sendBroadcast(intent);
	        
			return object;
		}

		@Override
		public void clear() {
			
			super.clear();
			
			Intent intent = new Intent("broadcast_my_orders_change");
	        myApp.sendBroadcast(intent);
		}
		
		
		
	}
	
	public List<Msg> listMsg = new ArrayList<Msg>();

	/**
	 * Builds an auto-cancelling notification that opens activityName; chat notifications also
	 * carry the sender's mobile so the conversation opens with that user.
	 */
	public void sendNewMessageNotification(String title, String content,String activityName, String sourceClassName, int uniqueId,String senderMobile) {
		System.out.println("sendNotification(" + title + ", " + content + ", "+ activityName + ")");
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.ic_launcher,
				title, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// DEFAULT_ALL asks for the default sound, vibration and lights together.
		notification.defaults = Notification.DEFAULT_ALL;

		Intent intent = new Intent();
		intent.setClassName(getBaseContext(), activityName);
		if (sourceClassName != null) {
			intent.putExtra("sourceClass", sourceClassName);
		}
		// Chat notifications open the conversation with the sender
		if(activityName.equals(ActivityFormClient.class.getName())){
			intent.putExtra("THE_OTHER_USER_USERNAME", senderMobile);
		}
		
		// NEW_TASK is needed because the activity is started from the application context;
		// CLEAR_TOP brings an existing instance forward and closes activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		// The chat and plain notification methods use request code app_name with FLAG_UPDATE_CURRENT. Pending
		// intents for the same activity are therefore one object, and each call replaces its
		// extras, also for notifications already shown.
		PendingIntent contentIntent = PendingIntent.getActivity(
				getBaseContext(), R.string.app_name, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(getBaseContext(), title, content,
				contentIntent);
		// Posting again with the same uniqueId replaces the notification already shown under that
		// id.
		nm.notify(uniqueId, notification);
	}
	
	/**
	 * Same as the chat variant but without the sender extra, sharing its request code.
	 */
	public void sendNotification(String title, String content,String activityName, String sourceClassName, int uniqueId) {
		System.out.println("sendNotification(" + title + ", " + content + ", "+ activityName + ")");
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.ic_launcher,
				title, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;

		Intent intent = new Intent();
		intent.setClassName(getBaseContext(), activityName);
		if (sourceClassName != null) {
			intent.putExtra("sourceClass", sourceClassName);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				getBaseContext(), R.string.app_name, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(getBaseContext(), title, content,
				contentIntent);
		nm.notify(uniqueId, notification);
	}
	
	public void sendNotificationNewOrder(String title, String content,String activityName, String sourceClassName, int uniqueId,OrderInfo order) {
		System.out.println("sendNotification(" + title + ", " + content + ", "+ activityName + ")");
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.ic_launcher,
				title, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;

		Intent intent = new Intent();
		intent.setClassName(getBaseContext(), activityName);
		intent.putExtra("newOrder", order);
		if (sourceClassName != null) {
			intent.putExtra("sourceClass", sourceClassName);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		// Using uniqueId as the request code gives each id its own pending intent, so each
		// new-order notification keeps its own order extra; a repeated id updates that one.
		PendingIntent contentIntent = PendingIntent.getActivity(
				getBaseContext(), uniqueId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(getBaseContext(), title, content,
				contentIntent);
		nm.notify(uniqueId, notification);
	}

	/**
	 * Posts a notification carrying only the default sound, vibration and lights under the id
	 * app_name; a later call replaces it.
	 */
	public void NotificationAlert() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.defaults = Notification.DEFAULT_ALL;
		nm.notify(R.string.app_name, notification);

	}

	/**
	 * Vibrates for 500 ms and starts the ding-dong sound on a worker thread.
	 */
	public void vibratorAndSoundNotice() {
		vibrator.vibrate(500);
		playDingDong();
	}

	/**
	 * Each call creates its own MediaPlayer, released when playback completes or reports an error.
	 */
	private void playDingDong() {
		new Thread() {
			public void run() {
				
				MediaPlayer player = MediaPlayer.create(DriverApp.this, R.raw.dingdong);
				player.start();
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						mp.release();
						return false;
					}
				});
			};
		}.start();
	}

	/**
	 * Returns the order in the order list with the given id, or null.
	 * 
	 * @param orderId
	 * @return
	 */
	public Order getOrderByOrderId(int orderId) {
		// Linear scan that returns the first order with a matching id, or null when none matches.
		for (Order order : orders) {
			if (order.getId() == orderId) {
				return order;
			}
		}
		return null;
	}

	/**
	 * Approximate distance between two points.
	 * 
	 * @param lon1
	 * @param lat1
	 * @param lon2
	 * @param lat2
	 * @return
	 */
	public static double getShortDistance(double lon1, double lat1, double lon2,
			double lat2) {
		// Equirectangular approximation in metres. Example: (0,0) to (1,0) gives dew of minus
		// 0.01745 rad and dx of about minus 111,190 m, so the distance is about 111,190 m.
		double DEF_PI = 3.14159265359; // PI
		double DEF_2PI = 6.28318530712; // 2*PI
		double DEF_PI180 = 0.01745329252; // PI/180.0
		double DEF_R = 6370693.5; // radius of earth
		double ew1, ns1, ew2, ns2;
		double dx, dy, dew;
		double distance;
		ew1 = lon1 * DEF_PI180;
		ns1 = lat1 * DEF_PI180;
		ew2 = lon2 * DEF_PI180;
		ns2 = lat2 * DEF_PI180;
		// Wrapping dew into the range -PI to PI takes the short way across the 180th meridian:
		// longitudes 179 and -179 give 358 degrees, wrapped to 2 degrees.
		dew = ew1 - ew2;
		if (dew > DEF_PI)
			dew = DEF_2PI - dew;
		else if (dew < -DEF_PI)
			dew = DEF_2PI + dew;
		// The east-west span is scaled by the cosine of the first point's latitude only, so the
		// result is less accurate over long north-south distances.
		dx = DEF_R * Math.cos(ns1) * dew;
		dy = DEF_R * (ns1 - ns2);
		distance = Math.sqrt(dx * dx + dy * dy);
		return distance;
	}

	/**
	 * Rounds half up to floatLength decimals, for example getDouble(3.14159, 2) returns 3.14. new
	 * BigDecimal(double) keeps the exact binary value, so 2.675 becomes 2.67499... and rounds to
	 * 2.67.
	 */
	public static double getDouble(double value, int floatLength) {
		BigDecimal b = new BigDecimal(value);
		return b.setScale(floatLength, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
	}

	/**
	 * Same vibrate-then-play pattern as vibratorAndSoundNotice, using the confrim sound.
	 */
	public void playConfrim() {
		vibrator.vibrate(500);
		new Thread() {
			public void run() {
				MediaPlayer player = MediaPlayer.create(DriverApp.this, R.raw.confrim);
				player.start();
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						mp.release();
						return false;
					}
				});
			};
		}.start();

	}

	/**
	 * Matches by id with equals and removes the first match only.
	 */
	public void removeOrderFromList(Order confirmOrder) {
		System.out.println("removeOrderFromList");
		System.out.println("confirmOrder.id="+confirmOrder.getId());
		
		for (Iterator<Order> iterator = orders.iterator(); iterator.hasNext();) {
			Order order = iterator.next();
			System.out.println("order.id="+order.getId());
			if(order.getId().equals(confirmOrder.getId())){
				System.out.println("\u79fb\u9664order"+order.getId());
				// Removing by index goes through MyOrderList.remove(int), so the change broadcast
				// carries the removed order; the break is required because the iterator would
				// throw ConcurrentModificationException if it continued after the list changed.
				orders.remove(orders.indexOf(order));
				break;
			}
		}
	}

	/**
	 * Same vibrate-then-play pattern, using the order_finished sound.
	 */
	public void playOrderFinish() {
		vibrator.vibrate(500);
		new Thread() {
			public void run() {
				MediaPlayer player = MediaPlayer.create(DriverApp.this, R.raw.order_finished);
				player.start();
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						mp.release();
						return false;
					}
				});
			};
		}.start();
		
	}

	public boolean isScreenOn() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}
	
	public String getScreeanStatus() {
		return screeanStatus;
	}

	public void setScreeanStatus(String screeanStatus) {
		this.screeanStatus = screeanStatus;
	}

	/**
	 * Turns off the keyguard and wakes the screen. The keyguard lock is a local object that is
	 * never re-enabled here, so the keyguard stays disabled after the method returns.
	 */
	public void lightScreen() {
				// Disable the keyguard
				KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
				KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("unLock");
				keyguardLock.disableKeyguard();
			
				// Wake the screen
				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				
				PowerManager.WakeLock wl = pm.newWakeLock(
						PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK
						, "bright");
				// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; releasing
				// it at once lets the screen time out as usual.
				wl.acquire();
				wl.release();
	}
}
