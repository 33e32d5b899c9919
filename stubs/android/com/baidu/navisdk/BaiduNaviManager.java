// Stand-in for the Baidu navigation SDK's BaiduNaviManager: there is no navigation engine.
// initEngine reports a started and successful engine and a successful key check; launchNavigator
// hands the two points to the listener's onJumpToNavigator in a Bundle (keys below), and without
// a listener starts the app's navigator activity by class name. Everything arrives later on the
// main thread.
package com.baidu.navisdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;

public class BaiduNaviManager {

	public interface OnStartNavigationListener {
		void onJumpToNavigator(Bundle configParams);

		void onJumpToDownloader();
	}

	public static final String KEY_START_LONGITUDE = "start_longitude";
	public static final String KEY_START_LATITUDE = "start_latitude";
	public static final String KEY_START_NAME = "start_name";
	public static final String KEY_END_LONGITUDE = "end_longitude";
	public static final String KEY_END_LATITUDE = "end_latitude";
	public static final String KEY_END_NAME = "end_name";

	private static final String TAG = "BaiduNaviManager";
	private static final String NAVIGATOR_ACTIVITY = "com.solnemex.android.beauty.map.BNavigatorActivity";
	private static BaiduNaviManager instance;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized BaiduNaviManager getInstance() {
		if (instance == null)
			instance = new BaiduNaviManager();
		return instance;
	}

	/**
	 * engineInitFail is never called and sdcardRootPath is only logged; the SDK's engine init can
	 * fail and keeps its data under that path.
	 */
	public void initEngine(Activity activity, String sdcardRootPath,
			final BNaviEngineManager.NaviEngineInitListener listener,
			final LBSAuthManagerListener authListener) {
		Log.i(TAG, "initEngine(" + sdcardRootPath + ")");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.engineInitStart();
					listener.engineInitSuccess();
				}
				if (authListener != null)
					authListener.onAuthResult(0, "ok");
			}
		});
	}

	/**
	 * calcMode, isGPSNav and strategy are ignored and no route is planned; in the SDK they set how
	 * the route is planned and whether guidance follows GPS or is simulated.
	 */
	public void launchNavigator(final Activity activity, BNaviPoint start, BNaviPoint end,
			int calcMode, boolean isGPSNav, int strategy, final OnStartNavigationListener listener) {
		final Bundle params = new Bundle();
		params.putDouble(KEY_START_LONGITUDE, start.getLongitude());
		params.putDouble(KEY_START_LATITUDE, start.getLatitude());
		params.putString(KEY_START_NAME, start.getName());
		params.putDouble(KEY_END_LONGITUDE, end.getLongitude());
		params.putDouble(KEY_END_LATITUDE, end.getLatitude());
		params.putString(KEY_END_NAME, end.getName());
		Log.i(TAG, "launchNavigator(" + params + ")");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onJumpToNavigator(params);
				} else {
					Intent intent = new Intent();
					intent.setClassName(activity, NAVIGATOR_ACTIVITY);
					intent.putExtras(params);
					activity.startActivity(intent);
				}
			}
		});
	}
}
