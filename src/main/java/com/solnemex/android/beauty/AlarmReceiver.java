/*
 * Turns an alarm broadcast into a notification about an unfinished appointment order. onReceive
 * drops intents without the boolean extra "alarm" and reads the order id. It then passes a title,
 * the alert text, the activity to open and this receiver's class name to
 * DriverApp.sendNotification.
 */
package com.solnemex.android.beauty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 预约订单提醒：收到闹钟广播（action 为本类全名，extra "alarm"=true、"appointment_order_id"）后发通知。
 */
public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = AlarmReceiver.class.getSimpleName();
	private static final String APPOINTMENT_ORDER_ALERT = "您有预约单未完成，请确认并联系客户";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that lack the flag, or carry it as false, are ignored, so no notification
		// appears for them.
		if (!intent.getBooleanExtra("alarm", false)) {
			return;
		}
		// A missing order id reads as 0, so all such alarms share notification id 0.
		int orderId = intent.getIntExtra("appointment_order_id", 0);
		Log.i(TAG, "appointment alarm, order id=" + orderId);

		// The cast requires the application object to be DriverApp; any other Application class
		// throws ClassCastException here.
		DriverApp myApp = (DriverApp) context.getApplicationContext();
		// 以订单号作为通知id，同一订单的提醒相互替换
		myApp.sendNotification("预约单提醒", APPOINTMENT_ORDER_ALERT,
				ActivityMain.class.getName(), AlarmReceiver.class.getName(),
				orderId);
	}
}
