/*
 * Walks the app's start-up chain under Robolectric and prints what each screen shows. It resolves
 * the package's launch intent and builds that activity, then lets 2 s of clock and the main looper
 * run. It prints the visible texts and follows the next activity that screen started, stopping
 * when none was started.
 */
package com.solnemex.android.beauty;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Launches the app as Android does (README, Start): DriverApp, then the manifest's launcher activity;
 * follows the activities it starts and prints the texts on screen. Not a test of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		while (intent != null) {
			// The class comes from the intent's component, so any activity the chain starts is
			// built, not only a fixed list.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			// Under Robolectric, SystemClock.sleep advances the clock, so delayed posts such as a
			// splash timer come due before the looper idles.
			SystemClock.sleep(2000);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + cls.getSimpleName() + " shows:");
			print(activity.getWindow().getDecorView());
			// getNextStartedActivity removes the intent it returns, so each started activity is
			// visited once; null ends the loop.
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	private void print(View view) {
		// isShown is false when the view or any ancestor is hidden, so a whole hidden subtree is
		// skipped.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
