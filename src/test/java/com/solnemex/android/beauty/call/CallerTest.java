/*
 * Robolectric tests that drive the app's calling flows against a stub server and check both the
 * screens and the server's `Store` records. Each test seeds its own members into the store, with
 * their positions, city codes, chosen items, contacts or groups, under mobile numbers no other
 * test uses. It then logs in and navigates through the UI. `openItem` sets a device fix, opens a
 * Home tile, taps the item's cell and returns once the helper's marker is on the map. `call` then
 * taps the call control and hands back the server's order through `only`, which asserts that
 * exactly one notice reached the expected member. `openItem` or equivalent navigation must come
 * first, because `call` and `only` read views of the current fragment and the app's current order.
 */
package com.solnemex.android.beauty.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.solnemex.android.beauty.AppTest;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.PullDownListView;
import com.solnemex.android.beauty.im.ActivityFormClient;
import com.solnemex.android.beauty.order.ServiceWaitResponse;
import com.solnemex.android.beauty.user_center.GroupCallCenter;
import com.solnemex.android.beauty.user_center.SetServiceItem;
import com.solnemex.android.beauty.user_center.UseServiceItem;

import stubserver.Store;

/** Calls, as the caller. Each test has its own members, items and places. */
public class CallerTest extends AppTest {

	/** A cell of the left menu's subscriptions subscribes; a second tap cancels. */
	@Test
	public void choosesCallsToReceive() throws Exception {
		login("13800000301");
		// The member is fetched from the server's store so the test can watch its `serviceItems`
		// change there as the cell is tapped.
		Store.Member me = server.member("13800000301");
		click(R.id.xzhj_layout);
		// The title "打球" in the first cell shows that the item list has loaded before any cell is
		// tapped.
		waitFor(() -> current() instanceof SetServiceItem && fragmentText(R.id.jy_tv0).equals("打球"));
		assertEquals("选择呼叫消息", text(R.id.tv_title));
		// Cell `zb_tv1` holds "修水管", whose id is added on the first tap; an empty set after the
		// second tap means the member chose nothing else.
		fragmentView(R.id.zb_tv1).performClick();
		waitFor(() -> me.serviceItems.contains(itemId("修水管")));
		fragmentView(R.id.zb_tv1).performClick();
		waitFor(() -> me.serviceItems.isEmpty());
	}

	/** A typed 周边 call reaches the member the server picked, near and subscribed. */
	@Test
	public void textCallReachesPickedMember() throws Exception {
		// All three helpers share one city code or item only in part, so only `near` (same city, a
		// few metres away, same item) should be pushed.
		Store.Member near = helper("13800000312", 22.2715, 113.5675, "140", "开锁");
		Store.Member far = helper("13800000313", 23.1370, 113.3270, "257", "开锁");
		Store.Member other = helper("13800000314", 22.2712, 113.5672, "140", "搬家");
		login("13800000311");
		openItem(22.2712, 113.5672, R.id.zhoubian, "开锁", near);
		assertEquals("开锁", text(R.id.tv_title));
		assertEquals("香洲市民广场", fragmentText(R.id.startAddressTv));
		((EditText) fragmentView(R.id.txt)).setText("门锁坏了");
		assertEquals("发送", fragmentText(R.id.call_tv));
		Store.Order order = call(near);
		assertEquals(View.VISIBLE, view(R.id.right_title).getVisibility());
		// A typed call is sent as `requestType` "2"; the voice call below is sent as "1".
		assertEquals("门锁坏了 香洲市民广场 2", order.requestMsg + " " + order.startAddr + " " + order.requestType);
		assertTrue(pushed(near, "newOrder"));
		assertFalse(pushed(far, "newOrder") || pushed(other, "newOrder"));
		// The server's score and the copy cached in the app's prefs must agree after the call.
		assertEquals(9, server.member("13800000311").score());
		assertEquals(9, activity.prefs.getInt("member_score", 0));
	}

	/** Record, replay, discard; record again and send: the voice goes up, then the call. */
	@Test
	public void voiceCall() throws Exception {
		Store.Member near = helper("13800000322", 22.2585, 113.5905, "140", "修水管");
		login("13800000321");
		openItem(22.2581, 113.5901, R.id.zhoubian, "修水管", near);
		// Each source reports a 1000 ms duration, so playback ends inside the 1500 ms idle below
		// and the "播放结束" toast can appear.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// a tap too short to record: its countdown ends with it, so no send panel shows later
		fragmentView(R.id.voiceImage).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		fragmentView(R.id.voiceImage).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Advances the main looper clock 11 seconds, so delayed tasks posted by the short tap run
		// before the panel is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(View.GONE, fragmentView(R.id.send_layout).getVisibility());
		record();
		assertEquals(View.VISIBLE, fragmentView(R.id.send_layout).getVisibility());
		fragmentView(R.id.playSoundImage).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		waitForToast("播放结束");
		// Closing discards the recording, so the send panel hides and the next `record()` starts
		// over.
		fragmentView(R.id.closeVoiceLayout).performClick();
		assertEquals(View.GONE, fragmentView(R.id.send_layout).getVisibility());
		record();
		// Sending uploads the voice first; the "等待响应" toast comes only after the order is created.
		fragmentView(R.id.send_layout_content).performClick();
		waitForToast("等待响应");
		Store.Order order = only(near);
		assertEquals("1", order.requestType);
		assertTrue(order.voiceName.endsWith(".amr"));
		// the next recording fails to go up: its call goes out without the voice of the one before
		fragmentView(R.id.call_quick_layout).performClick();
		// Cancels the pending call and waits until the label is back to "呼叫" and helpers are
		// listed again, so a new call can go out.
		waitFor(() -> fragmentText(R.id.call_tv).equals("呼叫"));
		waitFor(() -> ((ServiceWaitResponse) current()).curMemberList.size() > 0);
		ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept so it can be restored; a null active network makes the next
		// upload fail.
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		record();
		fragmentView(R.id.send_layout_content).performClick();
		((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(current(), "taskUploadVoice")).get();
		shadowOf(network).setActiveNetworkInfo(online);
		waitForToast("等待响应");
		// The new order must not carry the voice file name of the previous order.
		assertNotEquals(order.voiceName, only(near).voiceName);
	}

	/** A suggestion becomes the start address; the helpers near it are shown and called. */
	@Test
	public void changesStartAddress() throws Exception {
		Store.Member first = helper("13800000332", 22.2712, 113.5673, "140", "家政保洁");
		// `gongbei` is placed away from the device fix, so its marker only appears after the start
		// address moves to the 拱北 suggestion.
		Store.Member gongbei = helper("13800000333", 22.2183, 113.5513, "140", "家政保洁");
		login("13800000331");
		openItem(22.2711, 113.5671, R.id.zhoubian, "家政保洁", first);
		fragmentView(R.id.startAddrLayout).performClick();
		idle();
		ListView list = (ListView) fragmentView(R.id.listView);
		waitFor(() -> list.getAdapter().getCount() == 5);
		((EditText) fragmentView(R.id.keywordEdit)).setText("拱北");
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Choosing row 0 makes that suggestion the start address, and the map reloads helpers
		// around it.
		list.performItemClick(null, 0, 0);
		waitFor(shown(gongbei));
		// Calls the condition directly: `first`'s marker is gone once the start address has moved.
		assertFalse(shown(first).call());
		assertEquals("拱北客运中心", fragmentText(R.id.startAddressTv));
		assertEquals("拱北客运中心", call(gongbei).startAddr);
	}

	/** The emergency tile and dialog; the call goes out at once to my registered contact only. */
	@Test
	public void emergencyCallReachesContacts() throws Exception {
		// `me` is added without `helper`, so it has no position or items of its own.
		Store.Member me = server.addMember("13800000341");
		// The contact lies in another city code far from the fix and the stranger is close by, so
		// distance plays no part in who is reached.
		Store.Member contact = helper("13800000342", 23.1400, 113.2700, "257", "跑腿");
		Store.Member stranger = helper("13800000343", 22.2431, 113.5261, "140", "开锁");
		// A contactor record of type "1" links the contact's mobile to `me`; only this record
		// makes the contact a recipient.
		Store.Contactor c = new Store.Contactor();
		c.ownerId = me.id;
		c.type = "1";
		c.mobile = contact.mobile;
		server.store.contactors.add(c);
		login(me.mobile);
		fix(22.2430, 113.5260);
		click(R.id.callCenter);
		// Confirms the emergency dialog; the call goes out without the 呼叫 tap that `call` would
		// make.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_enter).performClick();
		waitForToast("等待响应");
		assertEquals("紧急呼叫", text(R.id.tv_title));
		assertEquals("4", only(contact).serviceType);
		assertFalse(pushed(stranger, "newOrder"));
	}

	/** My group's 呼叫 reaches the members who receive group calls. */
	@Test
	public void groupCall() throws Exception {
		Store.Member me = server.addMember("13800000351");
		Store.Member on = helper("13800000352", 22.3580, 113.5850, "140", "打牌");
		Store.Member off = helper("13800000353", 22.3581, 113.5851, "140", "打牌");
		Store.CallGroup g = new Store.CallGroup();
		g.id = 900;
		g.ownerId = me.id;
		g.name = "邻里群";
		g.members.put(me.id, true);
		g.members.put(on.id, true);
		// `off` belongs to the group but is flagged false, so it must not be shown or called.
		g.members.put(off.id, false);
		server.store.groups.add(g);
		login(me.mobile);
		fix(22.3582, 113.5852);
		click(R.id.group_call_layout);
		ListView groups = (ListView) fragmentView(R.id.listView);
		waitFor(() -> current() instanceof GroupCallCenter && groups.getAdapter().getCount() == 1);
		// Builds row 0's view from the adapter and taps its group-call button.
		groups.getAdapter().getView(0, null, groups).findViewById(R.id.groupCall).performClick();
		idle();
		assertEquals("邻里群群呼叫", text(R.id.tv_title));
		waitFor(shown(on));
		Store.Order order = call(on);
		// The right-title control is hidden for a group call, unlike the visible one after a 周边
		// call.
		assertEquals(View.GONE, view(R.id.right_title).getVisibility());
		// A group call is sent as `serviceType` "5", with the group's name as the item name.
		assertEquals("5 邻里群", order.serviceType + " " + order.serviceItemName);
	}

	/** A pending 同城 call (same city, any distance) is cancelled; a call the server closed is not. */
	@Test
	public void cancelsPendingCall() throws Exception {
		Store.Member doumen = helper("13800000362", 22.2090, 113.2960, "140", "代驾");
		// This second 代驾 member is in another city code, so the 同城 call must not reach it.
		helper("13800000363", 23.1000, 113.3200, "257", "代驾");
		login("13800000361");
		openItem(22.2710, 113.5670, R.id.dongcheng, "代驾", doumen);
		Store.Order order = call(doumen);
		fragmentView(R.id.call_quick_layout).performClick();
		waitFor(() -> fragmentText(R.id.call_tv).equals("呼叫"));
		assertEquals(View.GONE, view(R.id.right_title).getVisibility());
		// After cancelling, both the order and its single notice have status "2".
		assertEquals("2 2", order.status + " " + order.notices.get(0).status);
		assertTrue(pushed(doumen, "creator_cancel_order"));
		waitFor(() -> ((ServiceWaitResponse) current()).curMemberList.size() > 0);
		// This is a second call; its order status is then set to "1" on the server, so cancelling
		// it fails and the label stays "取消".
		call(doumen).status = "1";
		fragmentView(R.id.call_quick_layout).performClick();
		waitForToast("取消呼叫失败，稍后再试！");
		assertEquals("取消", fragmentText(R.id.call_tv));
	}

	/** Calls refused: no location fix yet; no score left (nothing reaches the server). */
	@Test
	public void refusesCallWithoutFixOrScore() throws Exception {
		Store.Member near = helper("13800000372", 22.5430, 114.0580, "340", "看电影");
		Store.Member me = server.addMember("13800000371");
		// With its score lines cleared the member has no score, so the client refuses the call
		// before contacting the server.
		me.scoreLines.clear();
		login(me.mobile);
		// The tile is tapped before any fix is set, which gives the "定位未完成" toast.
		click(R.id.jiaoyou);
		waitForToast("定位未完成，请稍后");
		openItem(22.5431, 114.0581, R.id.jiaoyou, "看电影", near);
		fragmentView(R.id.call_quick_layout).performClick();
		waitForToast("您已没有积分，不能呼叫！");
		assertFalse(server.store.orders.values().stream().anyMatch(o -> o.creator == me));
	}

	/** A helper accepts through the server, which pushes accept_order; its marker opens the chat. */
	@Test
	public void seesResponderAndOpensChat() throws Exception {
		Store.Member responder = helper("13800000382", 22.5480, 113.9530, "340", "打球");
		login("13800000381");
		openItem(22.5481, 113.9531, R.id.jiaoyou, "打球", responder);
		Store.Order order = call(responder);
		// Waits until the caller is online on the XMPP server, so the accept_order push can be
		// delivered.
		waitFor(() -> server.xmpp().onlineUsers().contains("13800000381"));
		// The responder's acceptance is posted straight to the server endpoint, as the responder's
		// own app would.
		assertTrue(post("/app/acceptOrder.faces", "orderId=" + order.id + "&memberId=" + responder.id).contains("OK"));
		waitFor(() -> view(R.id.right_title).getVisibility() == View.GONE);
		// The marker click must be consumed, and it starts the chat activity with the responder's
		// mobile as the other user.
		assertTrue(((MapView) fragmentView(R.id.bmapView)).getMap().performMarkerClick(marker(responder)));
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityFormClient.class.getName(), chat.getComponent().getClassName());
		assertEquals(responder.mobile, chat.getStringExtra("THE_OTHER_USER_USERNAME"));
	}

	/** My past call and its responder; a comment on the 同城 responder, refused a second time. */
	@Test
	public void viewsPastCallAndCommentsResponder() throws Exception {
		Store.Member me = server.addMember("13800000391");
		Store.Member responder = server.addMember("13800000392");
		// Creates a past call over HTTP before login, naming the responder in `pushSuportors` with
		// a trailing underscore.
		String answer = post("/app/newOrder.faces", "memberId=" + me.id + "&serviceType=3&serviceItemId=" + itemId("陪诊")
				+ "&startAddr=越秀文化公园&latitude=23.14&longitude=113.27&requestType=2&pushSuportors=" + responder.id + "_");
		// Pulls the digits after `"orderId":` out of the JSON reply; for example
		// `{"orderId":17,...}` gives 17.
		int orderId = Integer.parseInt(answer.replaceAll(".*\"orderId\":(\\d+).*", "$1"));
		post("/app/acceptOrder.faces", "orderId=" + orderId + "&memberId=" + responder.id);
		login(me.mobile);
		click(R.id.hjydLayout);
		assertEquals("呼叫列表", text(R.id.tv_title));
		View row = firstRow();
		assertEquals("陪诊 越秀文化公园 1", textIn(row, R.id.tv_call_type) + " " + textIn(row, R.id.tv_address) + " "
				+ textIn(row, R.id.tv_response_people_num));
		// Position 1 is the first data row, because position 0 is the pull-down header.
		rows().performItemClick(row, 1, 0);
		assertEquals("应答人列表", text(R.id.tv_title));
		row = firstRow();
		assertEquals(responder.nickname, textIn(row, R.id.tv_response_people_num));
		rows().performItemClick(row, 1, 0);
		idle();
		assertEquals("评价", text(R.id.tv_title));
		assertEquals(responder.nickname, textIn(current().getView(), R.id.tvNickname));
		((EditText) fragmentView(R.id.commentContent)).setText("来得很快");
		fragmentView(R.id.btnSubmit).performClick();
		// The comment box is disabled once the submit has succeeded, which marks the server round
		// trip as done.
		waitFor(() -> !fragmentView(R.id.commentContent).isEnabled());
		assertEquals("来得很快", server.order(orderId).notices.get(0).commentContent);
		assertEquals(1, responder.commentNum);
		assertEquals(10, me.score());
		assertEquals(10, activity.prefs.getInt("member_score", 0));
		// A second submit on the same order is refused with a toast.
		fragmentView(R.id.btnSubmit).performClick();
		waitForToast("已经评价过了");
	}

	// ---- helpers ----

	/** A member who chose the item, with the GPS fix and city code that uploadGps leaves. */
	private Store.Member helper(String mobile, double lat, double lng, String cityCode, String item) {
		// Sets the position and city code directly on the store record, with the item id added to
		// its chosen items.
		Store.Member m = server.addMember(mobile);
		m.lati = lat;
		m.longi = lng;
		m.cityCode = cityCode;
		m.serviceItems.add(itemId(item));
		return m;
	}

	private int itemId(String name) {
		// Takes the first item with that name; `get()` throws when no item matches.
		return server.store.serviceItems.stream().filter(i -> i.name.equals(name)).findFirst().get().id;
	}

	/** A device fix, a Home tile, the item's cell; returns once the helper is on the map. */
	private void openItem(double lat, double lng, int tile, String item, Store.Member helper) throws Exception {
		fix(lat, lng);
		click(tile);
		waitFor(() -> current() instanceof UseServiceItem && fragmentText(R.id.zb_tv0).length() > 0);
		// Only the first four cells are checked, so the item must appear among them for its marker
		// to show.
		for (int cell : new int[] { R.id.zb_tv0, R.id.zb_tv1, R.id.zb_tv2, R.id.zb_tv3 }) {
			if (fragmentText(cell).equals(item)) {
				fragmentView(cell).performClick();
			}
		}
		// Lets the cell's click run before polling for the marker.
		idle();
		waitFor(shown(helper));
	}


	/** Taps 呼叫/发送; returns the server's order, which reached the picked member only. */
	private Store.Order call(Store.Member picked) throws Exception {
		// Clears earlier toasts, so an identical "等待响应" toast from a previous call can't satisfy
		// the wait.
		ShadowToast.reset();
		fragmentView(R.id.call_quick_layout).performClick();
		waitForToast("等待响应");
		// While a call is pending, the call label reads "取消".
		assertEquals("取消", fragmentText(R.id.call_tv));
		return only(picked);
	}

	/** The app's pending order on the server: one notice, to the member, who was pushed newOrder. */
	private Store.Order only(Store.Member member) {
		// The order id comes from the app's current order, and the record is then read from the
		// server's store.
		Store.Order order = server.order(((DriverApp) activity.getApplication()).getCurOrder().getId());
		assertEquals(1, order.notices.size());
		assertSame(member, order.notices.get(0).member);
		assertTrue(pushed(member, "newOrder"));
		return order;
	}

	/** Holds the voice button for two seconds. */
	private void record() {
		View voice = fragmentView(R.id.voiceImage);
		// Presses at time 0 and releases with an event time of 2000 ms, matching the two seconds
		// the clock advanced.
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
	}

	private boolean pushed(Store.Member to, String property) {
		// Scans the push list while holding the server object's lock, so it doesn't overlap other
		// code that synchronizes on `server`.
		synchronized (server) {
			return server.pushes.stream().anyMatch(p -> p.to.equals(to.mobile) && p.property.equals(property));
		}
	}

	private Callable<Boolean> shown(Store.Member helper) {
		return () -> current() instanceof ServiceWaitResponse && marker(helper) != null;
	}

	/** The member's marker on the call screen's map, or null. */
	private Marker marker(Store.Member m) {
		// Markers are matched by a title equal to the member's mobile; overlays that are not
		// markers are skipped.
		return (Marker) ((MapView) fragmentView(R.id.bmapView)).getMap().getOverlays().stream()
				.filter(o -> o instanceof Marker && m.mobile.equals(((Marker) o).getTitle())).findFirst().orElse(null);
	}


	private ListView rows() {
		// Rows live in the inner list of the pull-down list, not in the pull-down view itself.
		return ((PullDownListView) fragmentView(R.id.pullDownlistView)).mListView;
	}

	/** The first data row of the list, once loaded (after the pull-down header). */
	private View firstRow() throws Exception {
		idle();
		waitFor(() -> rows().getAdapter().getCount() > 2);
		// Builds the view at position 1 from the adapter; position 0 is the header.
		return rows().getAdapter().getView(1, null, rows());
	}

	private View fragmentView(int id) {
		// Looks views up under the current fragment's root view.
		return current().getView().findViewById(id);
	}

	private String fragmentText(int id) {
		return textIn(current().getView(), id);
	}

	private static String textIn(View parent, int id) {
		// Throws if the id is missing or is not a `TextView`.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
