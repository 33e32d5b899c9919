/*
 * Counts consecutive network-change broadcasts that find no network, keeping the count on the
 * application object, and resets it to zero as soon as a broadcast finds the network available.
 */
package com.solnemex.android.beauty;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class ReceiverNetworkStatusChanged extends BroadcastReceiver {

	DriverApp myApp;

	@Override
	public void onReceive(Context context, Intent intent) {
		myApp = (DriverApp) context.getApplicationContext();

		if (myApp.isNetworkAvailable()) {
			myApp.setReceivedNetworkNotAvailableCount(0);
		} else {// 没有网络
			// 收到此广播可能是时不时发作，也可能是在此时并无网络

			int count = myApp.getReceivedNetworkNotAvailableCount() + 1;
			myApp.setReceivedNetworkNotAvailableCount(count);

			ActivityManager am = (ActivityManager) myApp
					.getSystemService(Context.ACTIVITY_SERVICE);

			// Only the front task is requested; if there is none, the handler returns right after
			// counting.
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			if (taskInfo.isEmpty()) {
				return;
			}

			ComponentName cn = taskInfo.get(0).topActivity;
			String pkg = cn.getPackageName();
			if (pkg.equals(myApp.getPackageName())) {// 确认是本程序在使用网络
				myApp.getReceivedNetworkNotAvailableCount();
			}
		}
	}
}
