package com.solnemex.android.beauty.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.solnemex.android.beauty.AppTest;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.im.ActivityFormClient;
import com.solnemex.android.beauty.order.MyOptionLocation;
import com.solnemex.android.beauty.order.ServiceWaitResponse;
import com.solnemex.android.beauty.user_center.GroupCallCenter;
import com.solnemex.android.beauty.user_center.SetServiceItem;
import com.solnemex.android.beauty.user_center.UseServiceItem;

import stubserver.StubServer;
import stubserver.Store;

/** E. Calls, as the caller: J24–J31. Each test uses its own members, items and places. */
public class CallerTest extends AppTest {

	/** J24: the left menu opens the subscriptions; tapping a cell subscribes, tapping again cancels. */
	@Test
	public void choosesCallsToReceive() throws Exception {
		login("13800000301");
		final Store.Member me = server.member("13800000301");
		click(R.id.xzhj_layout);
		waitFor(shows(SetServiceItem.class, R.id.jy_tv0, "打球"));
		assertEquals("选择呼叫消息", text(R.id.tv_title));
		assertEquals("代驾", fragmentText(R.id.th_tv0));
		fragmentView(R.id.zb_tv1).performClick();
		waitFor(() -> me.serviceItems.contains(itemId("修水管")));
		fragmentView(R.id.zb_tv1).performClick();
		waitFor(() -> me.serviceItems.isEmpty());
	}

	/** J25, J26: 周边 tile, an item, a typed message; the server picks the near subscriber only. */
	@Test
	public void textCallReachesPickedMember() throws Exception {
		Store.Member near = helper("13800000312", 22.2715, 113.5675, "140", "开锁");
		Store.Member far = helper("13800000313", 23.1370, 113.3270, "257", "开锁");
		Store.Member other = helper("13800000314", 22.2712, 113.5672, "140", "搬家");
		login("13800000311");
		openItem(22.2712, 113.5672, R.id.zhoubian, "开锁", near.mobile);
		assertEquals("开锁", text(R.id.tv_title));
		assertEquals("香洲市民广场", fragmentText(R.id.startAddressTv));
		((EditText) fragmentView(R.id.txt)).setText("门锁坏了");
		assertEquals("发送", fragmentText(R.id.call_tv));
		Store.Order order = call();
		assertEquals(View.VISIBLE, view(R.id.right_title).getVisibility());
		assertEquals("门锁坏了", order.requestMsg);
		assertEquals("香洲市民广场", order.startAddr);
		assertEquals("2", order.requestType);
		assertEquals(near, order.notices.get(0).member);
		assertEquals(1, order.notices.size());
		assertTrue(pushed(near.mobile, "newOrder"));
		assertFalse(pushed(far.mobile, "newOrder") || pushed(other.mobile, "newOrder"));
		assertEquals(9, server.member("13800000311").score());
		assertEquals(9, activity.prefs.getInt("member_score", 0));
	}

	/** J27: record, replay, discard; record again and send: the voice file is uploaded, then the call. */
	@Test
	public void voiceCall() throws Exception {
		Store.Member near = helper("13800000322", 22.2585, 113.5905, "140", "修水管");
		login("13800000321");
		openItem(22.2581, 113.5901, R.id.zhoubian, "修水管", near.mobile);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		record();
		assertEquals(View.VISIBLE, fragmentView(R.id.send_layout).getVisibility());
		fragmentView(R.id.playSoundImage).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		waitForToast("播放结束");
		fragmentView(R.id.closeVoiceLayout).performClick();
		assertEquals(View.GONE, fragmentView(R.id.send_layout).getVisibility());
		record();
		fragmentView(R.id.send_layout_content).performClick();
		waitForToast("等待响应");
		Store.Order order = server.order(app().getCurOrder().getId());
		assertEquals("1", order.requestType);
		assertTrue(order.voiceName.endsWith(".amr"));
		assertEquals(near, order.notices.get(0).member);
	}

	/** J28: the start address is changed through a suggestion; the helpers near it are shown and called. */
	@Test
	public void changesStartAddress() throws Exception {
		Store.Member first = helper("13800000332", 22.2712, 113.5673, "140", "家政保洁");
		Store.Member gongbei = helper("13800000333", 22.2183, 113.5513, "140", "家政保洁");
		login("13800000331");
		openItem(22.2711, 113.5671, R.id.zhoubian, "家政保洁", first.mobile);
		fragmentView(R.id.startAddrLayout).performClick();
		idle();
		final ListView list = (ListView) fragmentView(R.id.listView);
		waitFor(() -> list.getAdapter().getCount() == 5);
		((EditText) fragmentView(R.id.keywordEdit)).setText("拱北");
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		waitFor(helperShown(gongbei.mobile));
		assertFalse(helperShown(first.mobile).call());
		assertEquals("拱北客运中心", fragmentText(R.id.startAddressTv));
		Store.Order order = call();
		assertEquals("拱北客运中心", order.startAddr);
		assertEquals(gongbei, order.notices.get(0).member);
		assertEquals(1, order.notices.size());
	}

	/** J29: the emergency tile and its dialog; the call goes out at once to my registered contacts. */
	@Test
	public void emergencyCallReachesContacts() throws Exception {
		Store.Member me = server.addMember("13800000341");
		Store.Member contact = helper("13800000342", 23.1400, 113.2700, "257", "跑腿");
		Store.Member stranger = helper("13800000343", 22.2431, 113.5261, "140", "开锁");
		Store.Contactor c = new Store.Contactor();
		c.ownerId = me.id;
		c.type = "1";
		c.mobile = contact.mobile;
		server.store.contactors.add(c);
		login(me.mobile);
		fix(22.2430, 113.5260);
		click(R.id.callCenter);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_enter).performClick();
		waitForToast("等待响应");
		assertEquals("紧急呼叫", text(R.id.tv_title));
		Store.Order order = server.order(app().getCurOrder().getId());
		assertEquals("4", order.serviceType);
		assertEquals(contact, order.notices.get(0).member);
		assertEquals(1, order.notices.size());
		assertTrue(pushed(contact.mobile, "newOrder"));
		assertFalse(pushed(stranger.mobile, "newOrder"));
	}

	/** J30: my group's 呼叫 reaches the members who receive group calls. */
	@Test
	public void groupCall() throws Exception {
		Store.Member me = server.addMember("13800000351");
		Store.Member on = helper("13800000352", 22.3580, 113.5850, "140", "打牌");
		Store.Member off = helper("13800000353", 22.3581, 113.5851, "140", "打牌");
		Store.CallGroup g = new Store.CallGroup();
		g.id = 900;
		g.ownerId = me.id;
		g.name = "邻里群";
		g.password = "1234";
		g.members.put(me.id, true);
		g.members.put(on.id, true);
		g.members.put(off.id, false);
		server.store.groups.add(g);
		login(me.mobile);
		fix(22.3582, 113.5852);
		click(R.id.group_call_layout);
		final ListView groups = (ListView) fragmentView(R.id.listView);
		waitFor(() -> current() instanceof GroupCallCenter && groups.getAdapter().getCount() == 1);
		groups.getAdapter().getView(0, null, groups).findViewById(R.id.groupCall).performClick();
		idle();
		assertEquals("邻里群群呼叫", text(R.id.tv_title));
		waitFor(helperShown(on.mobile));
		Store.Order order = call();
		assertEquals(View.GONE, view(R.id.right_title).getVisibility());
		assertEquals("5", order.serviceType);
		assertEquals("邻里群", order.serviceItemName);
		assertEquals(on, order.notices.get(0).member);
		assertEquals(1, order.notices.size());
	}

	/** J31 with a 同城 call (same city, any distance): cancelled; a call the server already closed is not. */
	@Test
	public void cancelsPendingCall() throws Exception {
		Store.Member doumen = helper("13800000362", 22.2090, 113.2960, "140", "代驾");
		helper("13800000363", 23.1000, 113.3200, "257", "代驾");
		login("13800000361");
		openItem(22.2710, 113.5670, R.id.dongcheng, "代驾", doumen.mobile);
		Store.Order order = call();
		assertEquals(1, order.notices.size());
		fragmentView(R.id.call_quick_layout).performClick();
		waitFor(() -> "呼叫".equals(fragmentText(R.id.call_tv)));
		assertEquals(View.GONE, view(R.id.right_title).getVisibility());
		assertEquals("2", order.status);
		assertEquals("2", order.notices.get(0).status);
		assertTrue(pushed(doumen.mobile, "creator_cancel_order"));
		waitFor(() -> ((ServiceWaitResponse) current()).curMemberList.size() > 0);
		Store.Order second = call();
		second.status = "1";
		fragmentView(R.id.call_quick_layout).performClick();
		waitForToast("取消呼叫失败，稍后再试！");
		assertEquals("取消", fragmentText(R.id.call_tv));
	}

	/** J25/J26 refusals: no location fix yet; no score left (nothing reaches the server). */
	@Test
	public void refusesCallWithoutFixOrScore() throws Exception {
		Store.Member near = helper("13800000372", 22.5430, 114.0580, "340", "看电影");
		Store.Member me = server.addMember("13800000371");
		me.scoreLines.clear();
		login(me.mobile);
		click(R.id.jiaoyou);
		waitForToast("定位未完成，请稍后");
		openItem(22.5431, 114.0581, R.id.jiaoyou, "看电影", near.mobile);
		fragmentView(R.id.call_quick_layout).performClick();
		waitForToast("您已没有积分，不能呼叫！");
		for (Store.Order o : server.store.orders.values()) {
			assertFalse(o.creator == me);
		}
	}

	/** J32: a helper accepts through the server, which pushes accept_order; the caller sees and opens the chat. */
	@Test
	public void seesResponderAndOpensChat() throws Exception {
		final Store.Member responder = helper("13800000382", 22.5480, 113.9530, "340", "打球");
		login("13800000381");
		openItem(22.5481, 113.9531, R.id.jiaoyou, "打球", responder.mobile);
		Store.Order order = call();
		waitFor(() -> server.xmpp().onlineUsers().contains("13800000381"));
		assertTrue(post("/app/acceptOrder.faces", "orderId=" + order.id + "&memberId=" + responder.id).contains("OK"));
		waitFor(() -> view(R.id.right_title).getVisibility() == View.GONE);
		Marker marker = null;
		for (Overlay o : map().getOverlays()) {
			if (o instanceof Marker && responder.mobile.equals(((Marker) o).getTitle())) {
				marker = (Marker) o;
			}
		}
		assertTrue(map().performMarkerClick(marker));
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityFormClient.class.getName(), chat.getComponent().getClassName());
		assertEquals(responder.mobile, chat.getStringExtra("THE_OTHER_USER_USERNAME"));
		assertTrue(app().getCurOrder().isAccept());
	}

	// ---- helpers ----

	/** A member who chose the item, with the last GPS fix and city that uploadGps would leave. */
	private Store.Member helper(String mobile, double lat, double lng, String cityCode, String item) {
		Store.Member m = server.addMember(mobile);
		m.lati = lat;
		m.longi = lng;
		m.cityCode = cityCode;
		m.serviceItems.add(itemId(item));
		return m;
	}

	private int itemId(String name) {
		for (Store.ServiceItem item : server.store.serviceItems) {
			if (item.name.equals(name)) {
				return item.id;
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** A device fix at lat, lng; a Home tile; the item's cell; waits until the helper is on the map. */
	private void openItem(double lat, double lng, int tile, String item, String helper) throws Exception {
		fix(lat, lng);
		click(tile);
		waitFor(() -> current() instanceof UseServiceItem && fragmentText(R.id.zb_tv0).length() > 0);
		int[] cells = { R.id.zb_tv0, R.id.zb_tv1, R.id.zb_tv2, R.id.zb_tv3 };
		for (int cell : cells) {
			if (fragmentText(cell).equals(item)) {
				fragmentView(cell).performClick();
			}
		}
		idle();
		waitFor(helperShown(helper));
	}

	/** The Home fix, as Android's LocationManager delivers it to ServiceLocation. */
	private void fix(double lat, double lng) throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		waitFor(() -> activity.mService.getCurrentlocation() != null);
	}

	/** Taps 呼叫/发送 on ServiceWaitResponse; returns the order the server then holds. */
	private Store.Order call() throws Exception {
		ShadowToast.reset();
		fragmentView(R.id.call_quick_layout).performClick();
		waitForToast("等待响应");
		assertEquals("取消", fragmentText(R.id.call_tv));
		return server.order(app().getCurOrder().getId());
	}

	/** Holds the voice button for two seconds. */
	private void record() {
		View voice = fragmentView(R.id.voiceImage);
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
	}

	private DriverApp app() {
		return (DriverApp) activity.getApplication();
	}

	private boolean pushed(String mobile, String property) {
		synchronized (server) {
			for (StubServer.Push push : server.pushes) {
				if (push.to.equals(mobile) && push.property.equals(property)) {
					return true;
				}
			}
		}
		return false;
	}

	private Callable<Boolean> shows(final Class<?> screen, final int id, final String text) {
		return () -> screen.isInstance(current()) && text.equals(fragmentText(id));
	}

	private Callable<Boolean> helperShown(final String mobile) {
		return () -> {
			if (!(current() instanceof ServiceWaitResponse)) {
				return false;
			}
			for (Overlay o : map().getOverlays()) {
				if (o instanceof Marker && mobile.equals(((Marker) o).getTitle())) {
					return true;
				}
			}
			return false;
		};
	}

	private BaiduMap map() {
		return ((MapView) fragmentView(R.id.bmapView)).getMap();
	}

	/** A request to the server's HTTP endpoint, as another member's app sends it. */
	private String post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8880" + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	private View fragmentView(int id) {
		return current().getView().findViewById(id);
	}

	private String fragmentText(int id) {
		return ((TextView) fragmentView(id)).getText().toString();
	}
}
