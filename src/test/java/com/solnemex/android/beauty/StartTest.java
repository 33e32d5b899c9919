package com.solnemex.android.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.os.SystemClock;
import android.view.View;

import com.solnemex.android.beauty.user.Home;
import com.solnemex.android.beauty.user.Login;

/** J01 splash behind its expiry date; J03/J04 Home and the login gate of the left menu. */
public class StartTest extends AppTest {

	@Test
	public void splashStopsAtDemoNotice() throws Exception {
		ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.demolayout).getVisibility());
		SystemClock.sleep(1700);
		idle();
		assertNull(shadowOf(splash).getNextStartedActivity());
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
