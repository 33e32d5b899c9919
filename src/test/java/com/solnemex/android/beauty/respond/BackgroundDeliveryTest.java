/*
 * Tests a call pushed over XMPP while the app is not in front. online logs in and sets my position
 * and 开锁 on the server. leave (plus a background process importance, or a screen-off broadcast)
 * makes the app treat itself as in the background. call then posts a new order as another member.
 * notified checks notification 1 and that no call page appears. comeBack passes the notification's
 * ActivityMain intent through onNewIntent and resumes, after which the parked call must be on
 * screen. In the screen-off case, the push also takes the "bright" wake lock and starts
 * ActivityMain itself.
 */
package com.solnemex.android.beauty.respond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.AppTest;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.order.OrderContainer;

import stubserver.Store;

/**
 * A call pushed over XMPP while the app is in the background is notified and parked;
 * when ActivityMain comes back it shows the call.
 */
public class BackgroundDeliveryTest extends AppTest {
	/**
	 * The call's place. My position is set 0.0005 degrees from it on both axes.
	 */
	static final double LAT = 22.2710, LNG = 113.5670;

	@Test
	public void callInBackgroundShownOnResume() throws Exception {
		DriverApp app = online("13800000601");
		leave();
		// background(app) returns the process entry whose importance decides isBackground. Raising
		// it to foreground at 651 is what lets the app see itself in front again.
		ActivityManager.RunningAppProcessInfo process = background(app);
		waitFor(app::isBackground);
		call(server.addMember("13800000602"), "后台来的呼叫");
		Intent open = notified(app);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		comeBack(open, "后台来的呼叫");
		// Showing the call consumes the parked order, and the app then leaves background mode.
		assertNull(app.getBackgroudOrder());
		waitFor(() -> !app.isBackground());
	}

	/** With the screen off the call wakes the screen, is notified and opens ActivityMain, which shows it. */
	@Test
	public void callWithScreenOffShownOnResume() throws Exception {
		DriverApp app = online("13800000611");
		leave();
		// The screen-off broadcast is recorded by the app and read back through getScreeanStatus.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertEquals(Intent.ACTION_SCREEN_OFF, app.getScreeanStatus());
		call(server.addMember("13800000612"), "锁屏时的呼叫");
		notified(app);
		assertEquals("bright", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), started.getComponent().getClassName());
		// The screen comes back on before ActivityMain is brought forward with the started intent.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		comeBack(started, "锁屏时的呼叫");
	}

	/** The new-order notification; the call is parked, not shown. Returns the intent it opens. */
	private Intent notified(DriverApp app) throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The new-order notification uses id 1 and opens ActivityMain.
		waitFor(() -> shadowOf(manager).getNotification(1) != null);
		Notification n = shadowOf(manager).getNotification(1);
		assertEquals("有新订单", shadowOf(n).getContentTitle());
		assertEquals("请查看详情", shadowOf(n).getContentText());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ActivityMain.class.getName(), open.getComponent().getClassName());
		idle();
		// While in the background, the call is held and not shown as an OrderContainer.
		assertFalse(current() instanceof OrderContainer);
		return open;
	}

	/** The singleTask ActivityMain brought back to the front shows the parked call. */
	private void comeBack(Intent intent, String msg) {
		// The intent is delivered first, then the activity resumes; the parked call is expected to
		// be read on resume.
		host.callActivityOnNewIntent(activity, intent);
		comeBack();
		assertTrue(current() instanceof OrderContainer);
		assertEquals(msg, shown(R.id.tvMsg));
		assertEquals("开锁", shown(R.id.tvType));
	}

	/** Logs in with a fix beside the call's place, waits for XMPP; the server has me answering 开锁 there. */
	private DriverApp online(String mobile) throws Exception {
		login(mobile);
		fix(LAT + 0.0005, LNG + 0.0005);
		waitFor(() -> server.xmpp().onlineUsers().contains(mobile));
		Store.Member me = server.member(mobile);
		// Sets my server position and service item directly, as the app's own uploads would.
		post("/app/uploadGps.faces", "driverId=" + me.id + "&lati=" + (LAT + 0.0005) + "&longti=" + (LNG + 0.0005) + "&cityCode=140");
		post("/app/setServiceItem.faces", "memberId=" + me.id + "&serviceItemId=" + item() + "&isCancel=true");
		return (DriverApp) activity.getApplication();
	}

	/** Another member's app calls the helpers near it (ServiceWaitResponse's requests). */
	private void call(Store.Member c, String msg) throws Exception {
		// The same member, item and place are sent to both the nearby query and the new order.
		String where = "&memberId=" + c.id + "&serviceType=1&serviceItemId=" + item() + "&latitude=" + LAT + "&longitude=" + LNG;
		JSONArray near = new JSONObject(post("/app/online_drivers_list_android.faces", "cityCode=140" + where)).getJSONArray("serverSupportList");
		String to = "";
		for (int i = 0; i < near.length(); i++) {
			// Each nearby helper adds "id_mobile#". For example, id 7 gives "7_13800000601#", with
			// a trailing # after the last one.
			to += near.getJSONObject(i).getInt("id") + "_" + near.getJSONObject(i).getString("mobile") + "#";
		}
		post("/app/newOrder.faces", "startAddr=香洲市民广场&requestType=2&msg=" + msg + "&pushSuportors=" + to + where);
	}

	private int item() {
		// The id of the first service item named 开锁. get() throws if there is none.
		return server.store.serviceItems.stream().filter(i -> i.name.equals("开锁")).findFirst().get().id;
	}

	private String shown(int id) {
		return ((TextView) current().getView().findViewById(id)).getText().toString();
	}
}
