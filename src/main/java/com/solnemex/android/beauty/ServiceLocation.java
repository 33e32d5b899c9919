/*
 * Keeps the device's latest location, with address and city added, for in-process clients.
 * Platform fixes, from the listener or the last known fix, go to onNewLocation, which queues a
 * wrapped copy and starts a reverse geocode. Each geocode result takes the oldest queued fix and
 * fills in its address and city, and publishLocation makes that fix current, saves it and
 * broadcasts. The service also tracks whether a new-order prompt is playing, downloads voice files
 * for voice orders on a background thread, plays raw sounds and formats message serial numbers.
 */
package com.solnemex.android.beauty;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.solnemex.android.beauty.beauty_utils.OrderRequestType;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.Order;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

/**
 * 定位服务：由 DriverApp 启动、ActivityMain 绑定。持有 OpenFireManager；从系统 LocationManager 取得定位，
 * 经反向地理编码补全地址和城市后保存为当前位置，写入 prefs 并广播 "action_location_received"。
 * 另外负责新订单提示状态（isplaying）、订单语音下载和本地提示音。
 */
public class ServiceLocation extends Service {

	private static final String TAG = ServiceLocation.class.getSimpleName();
	/** 定位更新的最短间隔（毫秒） */
	private static final long LOCATION_MIN_TIME = 5000;

	public OpenFireManager openFireManager;
	/** 支付成功提示音 */
	public int pay_success = R.raw.confrim;

	private final IBinder mBinder = new LocalBinder();
	private DriverApp myApp;
	private SharedPreferences prefs;
	private LocationManager locationManager;
	/**
	 * True once at least one provider accepted the listener; it prevents registering twice and
	 * tells onDestroy whether to unregister.
	 */
	private boolean updatesRequested = false;
	private GeoCoder mGeoCoder;
	/** 已发出反向地理编码、等待结果的定位，按请求顺序排列 */
	private LinkedList<BDLocation> pendingLocations = new LinkedList<BDLocation>();
	/**
	 * Replaced on every publish, even by a fix that carries no city.
	 */
	private BDLocation currentLocation;
	/**
	 * Only a non-empty city overwrites it, so it keeps the last known city across fixes that have
	 * none.
	 */
	private String thisCity;
	/**
	 * Set by newOrder and cleared only by setPlayingFalse.
	 */
	private boolean playing = false;

	/**
	 * getService hands clients this service object directly, so the binder is only useful to
	 * clients in the same process.
	 */
	public class LocalBinder extends Binder {
		public ServiceLocation getService() {
			return ServiceLocation.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		log("onCreate()");
		myApp = (DriverApp) getApplication();
		// The saved coordinates live in the prefs file named after the app_name string.
		prefs = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);

		// openfire 由 ActivityMain 的在线检测连接（reConnection），服务自己不连接
		openFireManager = OpenFireManager.getInstance(this);

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		mGeoCoder = GeoCoder.newInstance();
		// The listener is set before startLocating because the immediate fix may already start a
		// reverse geocode.
		mGeoCoder.setOnGetGeoCodeResultListener(geoCoderListener);
		// true publishes the last known fix at once, when there is one, instead of waiting for the
		// first update.
		startLocating(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; onCreate then
		// registers for locations again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		log("onDestroy()");
		if (locationManager != null && updatesRequested) {
			locationManager.removeUpdates(locationListener);
			updatesRequested = false;
		}
		if (mGeoCoder != null) {
			// Nulling the geocoder makes any later onNewLocation call publish at once without an
			// address.
			mGeoCoder.destroy();
			mGeoCoder = null;
		}
		super.onDestroy();
	}

	/**
	 * 最近一次定位；第一次定位之前为 null
	 */
	public BDLocation getCurrentlocation() {
		return currentLocation;
	}

	/**
	 * 当前所在城市名；未知时为 null
	 */
	public String getThisCity() {
		return thisCity;
	}

	/**
	 * 请求定位：确保已向 GPS 和网络定位注册更新；immediate 为 true 时，另把系统最近一次的定位
	 * 立即当作新定位处理（因此会很快收到一次 "action_location_received"）。
	 */
	public void startLocating(boolean immediate) {
		log("startLocating(" + immediate + ")");
		// Without a location service nothing happens, not even the immediate fix.
		if (locationManager == null) {
			return;
		}
		if (!updatesRequested) {
			// The non-short-circuit | makes both providers get tried even when GPS succeeds. If
			// both fail, the flag stays false and the next call tries again.
			updatesRequested = requestUpdates(LocationManager.GPS_PROVIDER)
					| requestUpdates(LocationManager.NETWORK_PROVIDER);
		}
		if (immediate) {
			Location last = getLastKnownLocation();
			if (last != null) {
				onNewLocation(last);
			}
		}
	}

	private boolean requestUpdates(String provider) {
		try {
			// Providers the device lacks are skipped. A missing permission (SecurityException) or
			// a rejected provider (IllegalArgumentException) is logged and counts as a failure.
			if (locationManager.getAllProviders().contains(provider)) {
				// The minimum distance of 0 means updates do not wait for movement; only the
				// LOCATION_MIN_TIME interval limits them.
				locationManager.requestLocationUpdates(provider, LOCATION_MIN_TIME, 0,
						locationListener);
				return true;
			}
		} catch (SecurityException e) {
			log("requestLocationUpdates(" + provider + "): " + e);
		} catch (IllegalArgumentException e) {
			log("requestLocationUpdates(" + provider + "): " + e);
		}
		return false;
	}

	/** GPS 和网络定位中较新的一个最近定位 */
	private Location getLastKnownLocation() {
		Location best = null;
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				// Keeps the newer fix by getTime. For example, a GPS fix at 1000 and a network fix
				// at 2000 give the network fix, and on equal times the GPS fix stays.
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				log("getLastKnownLocation(" + provider + "): " + e);
			} catch (IllegalArgumentException e) {
				log("getLastKnownLocation(" + provider + "): " + e);
			}
		}
		return best;
	}

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onNewLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * 把系统定位包装成 BDLocation，发出反向地理编码；结果回来后才成为当前位置
	 */
	private void onNewLocation(Location location) {
		log("onNewLocation(" + location + ")");
		BDLocation bdLocation = new BDLocation();
		bdLocation.setLatitude(location.getLatitude());
		bdLocation.setLongitude(location.getLongitude());
		// The accuracy in metres becomes the radius.
		bdLocation.setRadius(location.getAccuracy());
		// Any provider other than GPS is labelled a network fix.
		bdLocation.setLocType(LocationManager.GPS_PROVIDER.equals(location.getProvider())
				? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);

		boolean requested = false;
		if (mGeoCoder != null) {
			// A false return counts as no request sent, so the fix is published straight away
			// instead of being queued.
			requested = mGeoCoder.reverseGeoCode(new ReverseGeoCodeOption()
					.location(new LatLng(location.getLatitude(), location.getLongitude())));
		}
		if (requested) {
			// Fixes are queued in request order, and each reverse geocode result takes the oldest
			// entry, so results are matched to fixes by their order of arrival.
			pendingLocations.add(bdLocation);
		} else {
			// 无法取得地址时沿用上一次的城市
			if (currentLocation != null) {
				bdLocation.setCity(currentLocation.getCity());
				bdLocation.setCityCode(currentLocation.getCityCode());
			}
			publishLocation(bdLocation);
		}
	}

	private OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener() {
		@Override
		public void onGetGeoCodeResult(GeoCodeResult result) {
		}

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
			// Pairs this result with the oldest pending fix; a result with nothing pending is
			// dropped.
			BDLocation bdLocation = pendingLocations.poll();
			if (bdLocation == null) {
				return;
			}
			// On success the address, city and city code come from the result, and the int city
			// code is stored as its decimal string.
			if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
				bdLocation.setAddrStr(result.getAddress());
				if (result.getAddressDetail() != null) {
					bdLocation.setCity(result.getAddressDetail().city);
				}
				bdLocation.setCityCode(result.getCityCode() + "");
			} else if (currentLocation != null) {
				bdLocation.setCity(currentLocation.getCity());
				bdLocation.setCityCode(currentLocation.getCityCode());
			}
			publishLocation(bdLocation);
		}
	};

	/**
	 * 保存为当前位置，写入 prefs 并广播 "action_location_received"
	 */
	private void publishLocation(BDLocation bdLocation) {
		currentLocation = bdLocation;
		// An empty city leaves thisCity unchanged.
		if (!TextUtils.isEmpty(bdLocation.getCity())) {
			thisCity = bdLocation.getCity();
		}
		SharedPreferences.Editor edit = prefs.edit();
		// Coordinates are stored as strings under exactly these keys.
		edit.putString("location_last_latitude", bdLocation.getLatitude() + "");
		edit.putString("location_last_longtitude", bdLocation.getLongitude() + "");
		// commit finishes before the broadcast, so a receiver that reads these prefs sees the new
		// coordinates.
		edit.commit();
		log("location: " + bdLocation.getLatitude() + "," + bdLocation.getLongitude() + " "
				+ bdLocation.getAddrStr());
		// The broadcast carries no extras, so the fix itself is reachable only through
		// getCurrentlocation or the prefs.
		sendBroadcast(new Intent("action_location_received"));
	}

	/**
	 * 是否正在提示新订单（新订单页显示中）
	 */
	public boolean isplaying() {
		return playing;
	}

	/**
	 * 新订单页关闭后调用
	 */
	public void setPlayingFalse() {
		playing = false;
	}

	/**
	 * 新订单显示时调用：第一次时响提示音；语音呼叫则把语音文件下载到
	 * Utils.getExternalPathPrefix 下（文件名为 voiceUrl 的最后一段），供 NewOrder 播放。
	 */
	public void newOrder(Order order) {
		log("newOrder(" + order + ")");
		// The dingdong sound plays only while playing is false; later orders before
		// setPlayingFalse make no sound.
		if (!playing) {
			playing = true;
			playLocalVoice(R.raw.dingdong);
		}
		// Only voice-type orders with a non-empty voice URL go on to the download.
		if (order == null || TextUtils.isEmpty(order.getVoiceUrl())
				|| !TextUtils.equals(order.getRequestType(), OrderRequestType.VOICE.getEName())) {
			return;
		}
		final String voiceUrl = order.getVoiceUrl();
		// The file name is the text after the last slash. For example, "x/y/123.amr" gives
		// "123.amr", and a URL without a slash is used whole.
		final File file = new File(Utils.getExternalPathPrefix(this)
				+ voiceUrl.substring(voiceUrl.lastIndexOf("/") + 1));
		// An existing non-empty file is reused, so each voice file is downloaded only once.
		if (file.exists() && file.length() > 0) {
			return;
		}
		// Runs on its own thread so the caller does not block on the network; nothing reports the
		// outcome back.
		new Thread() {
			@Override
			public void run() {
				downloadFile(voiceUrl, file);
			}
		}.start();
	}

	private boolean downloadFile(String url, File file) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		// Data goes to a ".tmp" sibling that is renamed only after a full copy, so a half-written
		// file never sits under the final name, where newOrder's exists-and-non-empty check would
		// accept it.
		File tmp = new File(file.getAbsolutePath() + ".tmp");
		boolean ok = false;
		try {
			conn = (HttpURLConnection) new URL(Utils.serverUrl(this, url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// Any status other than 200 aborts, and the finally block still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				log("download " + url + " status " + conn.getResponseCode());
				return false;
			}
			in = conn.getInputStream();
			out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Closing before renameTo makes sure the file is complete; out is nulled so the
			// finally block does not close it again.
			out.close();
			out = null;
			ok = tmp.renameTo(file);
			log("download " + url + " -> " + file + " " + ok);
		} catch (Exception e) {
			log("download " + url + ": " + e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
			// Any failure, including a failed rename, deletes the partial temp file.
			if (!ok) {
				tmp.delete();
			}
		}
		return ok;
	}

	/**
	 * 播放 res/raw 中的提示音
	 */
	public void playLocalVoice(int resId) {
		try {
			MediaPlayer player = MediaPlayer.create(this, resId);
			// MediaPlayer.create returns null when the resource cannot be prepared.
			if (player == null) {
				log("playLocalVoice: cannot play " + resId);
				return;
			}
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Each player releases itself when done, so overlapping sounds each use a
					// separate player.
					mp.release();
				}
			});
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 消息流水号（prefs "orderSerial"，超过9999从0开始）
	 */
	public int getOrderSerial() {
		// Only reads the serial; nothing here increments or stores it. Values above 9999 read as
		// 0, which keeps the serial within four digits.
		int serial = prefs.getInt("orderSerial", 0);
		if (serial > 9999) {
			serial = 0;
		}
		return serial;
	}

	/**
	 * 将序列号左补0为4位字符串
	 */
	public static String getSerialNumber(int serialInt) {
		// Left-pads to at least four characters: 7 gives "0007", while 12345 stays "12345".
		String numStr = serialInt + "";
		while (numStr.length() < 4) {
			numStr = "0" + numStr;
		}
		return numStr;
	}

	private void log(String msg) {
		Log.i(TAG, msg);
	}
}
