/*
 * Checks how the app starts. The splash shows its demo notice and starts no further activity. With
 * a remembered member, and the service and splash running, that member stays off XMPP even when
 * another member's call is pushed to them. ActivityMain opens on Home and, with nobody logged in,
 * sends the left menu to Login with a toast.
 */
package com.solnemex.android.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.solnemex.android.beauty.user.Home;
import com.solnemex.android.beauty.user.Login;

import stubserver.Store;

/** The splash behind its expiry date; Home and the login gate of the left menu. */
public class StartTest extends AppTest {

	@Test
	public void splashStopsAtDemoNotice() throws Exception {
		ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.demolayout).getVisibility());
		// 1700 ms of clock followed by idling gives any delayed start the time to fire, and none
		// may have fired.
		SystemClock.sleep(1700);
		idle();
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	/** Behind the expired splash a remembered member is not logged in to XMPP, so a call opens nothing. */
	@Test
	public void expiredAppStaysOffline() throws Exception {
		DriverApp app = (DriverApp) RuntimeEnvironment.getApplication();
		Store.Member me = server.addMember("13800000021");
		// The credentials are stored as a previous login would leave them, so only the expiry can
		// keep the member offline.
		app.getPrefs().edit().putString("driver_unique_code", "" + me.id).putString("register_phone_num", me.mobile).commit();
		// as Android starts the app: the service DriverApp started, then the launcher activity
		Robolectric.buildService(ServiceLocation.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(ActivitySplashScreen.class.getName(), launch.getComponent().getClassName());
		Robolectric.buildActivity(ActivitySplashScreen.class, launch).setup();
		// the member leaves the demo notice
		background(app);
		// 160 rounds of 50 ms take about 8 s; the call at round 80 arrives halfway, and every
		// round asserts the member is not online.
		for (int i = 0; i < 160; i++) {
			if (i == 80) {
				Store.Member caller = server.addMember("13800000022");
				// pushSuportors addresses the remembered member as id_mobile followed by '#'.
				post("/app/newOrder.faces", "memberId=" + caller.id + "&serviceType=1&latitude=22.27&longitude=113.56"
						+ "&startAddr=香洲市民广场&requestType=2&msg=过期后的呼叫&pushSuportors=" + me.id + "_" + me.mobile + "#");
			}
			Thread.sleep(50);
			idle();
			assertFalse(server.xmpp().onlineUsers().contains(me.mobile));
		}
		// The pushed call must not have opened any activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void mainShowsHomeAndGatesMenu() throws Exception {
		startMain();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.framelayout) instanceof Home);
		click(R.id.scoreLayout);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.framelayout) instanceof Login);
	}
}
