/*
 * Tests the call-centre map of calls pushed to me. Before the device has a location, the menu
 * entry only shows a toast. Once the location has been uploaded and XMPP is online, a caller's
 * newOrder push lands in DriverApp.orders. The map then centres on me and shows one marker per
 * call. Clicking a marker starts the chat with that caller and that order. A second call adds a
 * marker, and cancelling it removes the marker and makes the chat close as it opens.
 */
package com.solnemex.android.beauty.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.solnemex.android.beauty.AppTest;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.entity.Order;
import com.solnemex.android.beauty.im.ActivityFormClient;

import stubserver.Store;

/** Call centre: a map of the live calls pushed to me. */
public class CallCenterTest extends AppTest {

	@Test
	public void mapShowsLiveCallsAndOpensChat() throws Exception {
		login("13800000053");
		click(R.id.thqb_layout);
		// Without a location, the entry refuses with a toast and stays on the current screen.
		assertEquals("定位未完成，请稍后", ShadowToast.getTextOfLatestToast());

		fix(22.2712, 113.5668);
		waitFor(() -> activity.mService.getCurrentlocation() != null);
		// online (the online check, the XMPP login) once the app has uploaded its fix; only then do callers find me
		final Store.Member me = server.member("13800000053");
		waitFor(() -> server.xmpp().onlineUsers().contains(me.mobile));
		waitFor(() -> me.lati != null);
		Store.Member caller = server.addMember("13800000054");
		// pushSuportors names me by server id, so the push is sent to this device.
		post("/app/newOrder.faces", "memberId=" + caller.id + "&serviceType=1"
				+ "&latitude=22.258&longitude=113.59&requestType=0&msg=门锁坏了&pushSuportors=" + me.id + "_300");
		final DriverApp app = (DriverApp) activity.getApplication();
		// The order must already be in app.orders before the map opens, since the map draws from
		// it.
		waitFor(() -> app.orders.size() == 1);

		click(R.id.thqb_layout);
		assertTrue(current() instanceof CallCenter);
		assertEquals("呼叫中心", text(R.id.tv_title));
		final BaiduMap map = ((MapView) current().getView().findViewById(R.id.bmapView)).getMap();
		// The map target and the location layer both use the device's position.
		assertEquals(22.2712, map.getMapStatus().target.latitude, 1e-9);
		assertEquals(113.5668, map.getLocationData().longitude, 1e-9);
		List<Marker> markers = markers(map);
		assertEquals(1, markers.size());
		assertEquals(22.258, markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(113.59, markers.get(0).getPosition().longitude, 1e-9);

		// Drains intents started earlier, so the next read after the marker click returns the chat
		// intent.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		map.performMarkerClick(markers.get(0));
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityFormClient.class.getName(), chat.getComponent().getClassName());
		assertEquals("13800000054", chat.getStringExtra("THE_OTHER_USER_USERNAME"));

		// a second call while the map is open: broadcast_my_orders_change draws the map again (initData)
		Store.Member second = server.addMember("13800000055");
		// Keeps the new orderId to match it against the order the chat is started with.
		int id = new JSONObject(post("/app/newOrder.faces", "memberId=" + second.id + "&serviceType=1"
				+ "&latitude=22.262&longitude=113.58&requestType=0&msg=水管漏了&pushSuportors=" + me.id + "_300")).getInt("orderId");
		waitFor(() -> markers(map).size() == 2);
		// Relies on the redrawn map listing the new call's marker after the first one.
		map.performMarkerClick(markers(map).get(1));
		chat = shadowOf(activity).getNextStartedActivity();
		assertEquals("13800000055", chat.getStringExtra("THE_OTHER_USER_USERNAME"));
		assertEquals(id, (int) ((Order) chat.getSerializableExtra("newOrder")).getId());
		// the caller hangs up before the chat opens: the chat, on that call, says so and closes
		post("/app/cancelOrder.faces", "memberId=" + second.id + "&orderId=" + id);
		waitFor(() -> markers(map).size() == 1);
		// Builds the chat from the already-recorded intent after the call was cancelled, so it
		// opens on a closed call.
		ActivityFormClient form = Robolectric.buildActivity(ActivityFormClient.class, chat).setup().get();
		waitForToast("呼叫者已关闭");
		assertTrue(form.isFinishing());
	}

	/**
	 * Keeps only Marker overlays from the map, in the map's order, and skips overlays of any other
	 * kind.
	 */
	private static List<Marker> markers(BaiduMap map) {
		List<Marker> markers = new ArrayList<Marker>();
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof Marker) {
				markers.add((Marker) overlay);
			}
		}
		return markers;
	}
}
