/*
 * Counts launches in the preferences, then either shows the demo-expired layout and stays on it,
 * or waits 1.5 seconds on a background thread before opening ActivityMain and finishing itself.
 */
package com.solnemex.android.beauty;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivitySplashScreen extends Activity {

	private SharedPreferences preference;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_splash_screen);
		
		// Same file name as the application's preferences, so start_count is stored alongside the
		// keys DriverApp reads.
		preference = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
		int startCount = preference.getInt("start_count", 0);
		preference.edit()
			.putInt("start_count", ++startCount)
			.commit();

		// Demo builds stop at the splash screen once the demo date has passed
		try {
			Date nowdate = new Date();
			String demoDate = getResources().getString(R.string.demo_date);
			if (demoDate.length() > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// The string parses to midnight at the start of that day in the default time zone,
				// so the demo layout shows from that moment on.
				Date d = sdf.parse(demoDate);
				boolean flag = d.before(nowdate);
				if (flag) {
					findViewById(R.id.demolayout).setVisibility(View.VISIBLE);
					return;
				}
			}
		} catch (ParseException e) {
			// A malformed date is only logged, and startup goes on to ActivityMain.
			e.printStackTrace();
		}
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				SystemClock.sleep(1500);

				startActivity(new Intent(ActivitySplashScreen.this, ActivityMain.class));
				finish();
			}
		};
		thread.start();
	}
}
