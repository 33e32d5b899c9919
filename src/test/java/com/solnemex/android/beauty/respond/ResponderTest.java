/*
 * Tests the responder side of a call and the chat that follows. online logs me in, waits for
 * location and XMPP, and places me at the call's place answering 开锁. A caller's app is played by
 * posting to the server's endpoints, while its XMPP side is one Smack connection whose received
 * messages collect in inbox. call posts the nearby query and a new order and, when asked, waits
 * for the call page. accept presses 抢单 and returns the chat intent, and chat builds that activity
 * and waits for it to load. Server-side outcomes are read through mine(id) notices, pushes and
 * inbox.
 */
package com.solnemex.android.beauty.respond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.solnemex.android.beauty.AppTest;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.im.ActivityFormClient;
import com.solnemex.android.beauty.im.Msg;
import com.solnemex.android.beauty.order.OrderContainer;
import com.solnemex.android.beauty.order.PrepareAcceptService;
import com.solnemex.android.beauty.user.Home;

import stubserver.Store;
import stubserver.StubServer;

/**
 * Calls as the responder, and chat. The caller is another member: its
 * app's requests go to the server's endpoints, its XMPP client is a Smack connection here.
 */
public class ResponderTest extends AppTest {
	static final double LAT = 22.2710, LNG = 113.5670;
	/**
	 * A CopyOnWriteArrayList, because Smack's listener adds messages from its own thread while the
	 * test thread streams over them.
	 */
	final List<Message> inbox = new CopyOnWriteArrayList<Message>();
	/**
	 * Created by the first caller() in a test and closed after each test.
	 */
	XMPPConnection caller;
	/**
	 * Set by online. mine() and acknowledged() both rely on it, so online must run before them.
	 */
	Store.Member me;

	/** A member near me calls for an item I answer; the push shows the call and is acknowledged. */
	@Test
	public void receivesCall() throws Exception {
		online("13800000401");
		int id = call(caller("13800000402"), "门锁坏了", true);
		assertEquals("开锁", shown(R.id.tvType));
		assertEquals(server.member("13800000402").nickname, shown(R.id.tvCreator));
		assertEquals("香洲市民广场", shown(R.id.tvAddress));
		// mine(id) reads my notice on that order as the server recorded it after the push.
		assertEquals("3", mine(id).status);
		// The app's acknowledgement reaches the server some time after the page shows, so the test
		// waits for it.
		waitFor(() -> acknowledged(id));
	}

	/** View the call; the caller's marker asks me to answer first; phone the caller; 一键应答. */
	@Test
	public void viewsAndAcceptsCall() throws Exception {
		online("13800000411");
		int id = call(caller("13800000412"), "帮忙搬个柜子", true);
		tap(R.id.btn_look);
		assertEquals("一键应答", shown(R.id.btn_accept));
		BaiduMap map = ((MapView) current().getView().findViewById(R.id.bmapView)).getMap();
		// Takes the last overlay as the caller's marker. Before accepting, clicking it asks me to
		// answer first.
		map.performMarkerClick((Marker) map.getOverlays().get(map.getOverlays().size() - 1));
		waitForToast("请您先应答！");
		tap(R.id.callImage);
		// callImage dials the caller's number through a tel: intent.
		assertEquals("tel:13800000412", shadowOf(activity).getNextStartedActivity().getDataString());
		tap(R.id.btn_accept);
		waitForToast("应答成功");
		// Once accepted, the same button withdraws, a chat is started, and the caller receives an
		// accept_order push naming my mobile.
		assertEquals("关闭应答", shown(R.id.btn_accept));
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityFormClient.class.getName(), chat.getComponent().getClassName());
		assertEquals("0", mine(id).status);
		assertEquals(me.mobile, pushed("accept_order").getJSONObject("acceptOrderMember").getString("mobile"));
	}

	/** 抢单 on the call page, then 关闭应答 withdraws; the caller is told. */
	@Test
	public void withdrawsResponse() throws Exception {
		online("13800000431");
		int id = call(caller("13800000432"), "修水管", true);
		// accept() leaves PrepareAcceptService on top, where btn_accept now withdraws and returns
		// to Home with curOrder cleared.
		accept();
		tap(R.id.btn_accept);
		waitFor(() -> current() instanceof Home);
		assertNull(app().curOrder);
		assertEquals("2", mine(id).status);
		assertEquals(me.mobile, pushed("cancel_accept_order").getJSONObject("cancelAcceptOrderMember").getString("mobile"));
	}

	/**
	 * Dismissing a call, and a refused 抢单: a second call is not stacked on a shown one; 抢单 on a call the server
	 * has closed shows its text; 关闭 drops the page and sends nothing; the next call shows again.
	 */
	@Test
	public void dismissesCall() throws Exception {
		online("13800000441");
		int id = call(caller("13800000442"), "第一个", true);
		// With the first call still shown, the second is not awaited on screen. Its
		// acknowledgement proves it arrived, and the page still shows 第一个.
		int second = call(caller("13800000443"), "第二个", false);
		waitFor(() -> acknowledged(second));
		assertEquals("第一个", shown(R.id.tvMsg));
		// The order is closed on the server directly, so that 抢单 gets the server's refusal text.
		server.order(id).status = "1";
		tap(R.id.btn_accept);
		waitForToast("该呼叫已关闭");
		tap(R.id.btn_close);
		assertTrue(current() instanceof Home);
		// 关闭 leaves my notice status unchanged, and a later call is shown again.
		assertEquals("3", mine(id).status);
		call(caller("13800000444"), "第三个", true);
	}

	/** The caller cancels a shown call (page closed, dialog); another responder is confirmed (finished). */
	@Test
	public void toldCancelledOrFinished() throws Exception {
		online("13800000451");
		Store.Member c = caller("13800000452");
		int first = call(c, "取消的呼叫", true);
		post("/app/cancelOrder.faces", "memberId=" + c.id + "&orderId=" + first);
		waitForToast("呼叫已取消");
		assertTrue(current() instanceof Home);
		assertEquals("用户已经取消呼叫", question());
		// A second nearby member accepts and the caller confirms them, so my dialog reports the
		// call as finished.
		Store.Member other = near(server.addMember("13800000453"));
		int second = call(c, "完成的呼叫", true);
		chat(accept());
		post("/app/acceptOrder.faces", "memberId=" + other.id + "&orderId=" + second);
		post("/app/creatorConfirmOrder.faces", "memberId=" + other.id + "&orderId=" + second);
		waitFor(() -> "该呼叫已完成！".equals(question()));
		assertEquals("1", server.order(second).status);
	}

	/** Told twice that a call was cancelled: the second call's dialog replaces the first one's. */
	@Test
	public void secondCancelDialogReplacesFirst() throws Exception {
		online("13800000421");
		Store.Member c = caller("13800000422");
		int first = call(c, "第一个", true);
		post("/app/cancelOrder.faces", "memberId=" + c.id + "&orderId=" + first);
		waitFor(() -> "用户已经取消呼叫".equals(question()));
		// Keeps the first dialog to prove that a different one replaces it and that the first is
		// no longer showing.
		Dialog firstDialog = ShadowDialog.getLatestDialog();
		int second = call(c, "第二个", true);
		post("/app/cancelOrder.faces", "memberId=" + c.id + "&orderId=" + second);
		waitFor(() -> ShadowDialog.getLatestDialog() != firstDialog && "用户已经取消呼叫".equals(question()));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(firstDialog.isShowing());
	}

	/** My text reaches the caller, the caller's reply shows; once the call is cancelled, sending is refused. */
	@Test
	public void chatsByText() throws Exception {
		online("13800000461");
		Store.Member c = caller("13800000462");
		int id = call(c, "来帮忙", true);
		ActivityFormClient chat = chat(accept());
		((EditText) chat.findViewById(R.id.txt)).setText("我马上到");
		assertEquals("发送", text(chat, R.id.call_tv));
		// call_quick_layout sends the typed text while call_tv reads 发送.
		chat.findViewById(R.id.call_quick_layout).performClick();
		waitFor(() -> said("我马上到") != null);
		say("好的，谢谢");
		waitFor(() -> listed(chat, "好的，谢谢"));
		post("/app/cancelOrder.faces", "memberId=" + c.id + "&orderId=" + id);
		// orderClose becomes true once the cancellation reaches the chat. A later send is refused
		// and never reaches the caller.
		waitFor(() -> chat.orderClose);
		((EditText) chat.findViewById(R.id.txt)).setText("还在吗");
		chat.findViewById(R.id.call_quick_layout).performClick();
		waitForToast("呼叫者已经取消！");
		assertNull(said("还在吗"));
	}

	/**
	 * Too short a recording is refused; a longer one is uploaded (ok@name, served under audio/)
	 * and sent as --*name.amr. The recorder writes under the device path /mnt/sdcard, absent here, so
	 * storage is reported removed while recording: the code then records into the temporary folder.
	 */
	@Test
	public void sendsVoiceInChat() throws Exception {
		online("13800000471");
		call(caller("13800000472"), "语音", true);
		ActivityFormClient chat = chat(accept());
		// chat() has just set storage to mounted, so it is switched to removed only for the
		// recordings.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// 300 ms is refused as too short, while 2000 ms is uploaded and sent.
		hold(chat.findViewById(R.id.btn_record), 300);
		waitForToast("录音时间过短");
		hold(chat.findViewById(R.id.btn_record), 2000);
		waitFor(() -> said("--*") != null);
		// substring(3) drops the "--*" prefix. For example, "--*13800000471_x.amr" gives
		// "13800000471_x.amr", which must be served under /audio/.
		String name = said("--*").getBody().substring(3);
		assertTrue(name.startsWith(me.mobile + "_") && app().listMsg.get(app().listMsg.size() - 1).isVoice());
		assertEquals(200, ((HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + "/audio/" + name).openConnection()).getResponseCode());
	}

	/** The caller confirms me: the chat shows the caller's number and dials it; withdrawing is then refused. */
	@Test
	public void confirmedRevealsNumber() throws Exception {
		online("13800000481");
		Store.Member c = caller("13800000482");
		int id = call(c, "确认我", true);
		ActivityFormClient chat = chat(accept());
		post("/app/creatorConfirmOrder.faces", "memberId=" + me.id + "&orderId=" + id);
		// Confirmation changes call_tv to 被确认 and reveals the caller's number, which callImage
		// dials.
		waitFor(() -> "被确认".equals(text(chat, R.id.call_tv)));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.mobile_layout).getVisibility());
		assertEquals(c.mobile, text(chat, R.id.mobileTv));
		chat.findViewById(R.id.callImage).performClick();
		assertEquals("tel:" + c.mobile, shadowOf(chat).getNextStartedActivity().getDataString());
		tap(R.id.btn_accept);
		// After confirmation, withdrawing fails and my notice is left at the confirmed status.
		waitForToast("取消呼叫失败，稍后再试！");
		assertEquals("4", mine(id).status);
	}

	/** A message while I am on another screen is notified; the notification opens the chat showing it. */
	@Test
	public void messageWhileElsewhere() throws Exception {
		online("13800000491");
		Store.Member c = caller("13800000492");
		call(c, "在吗", true);
		accept();
		say("你到哪了");
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Chat messages use notification id 4, whose intent names the caller in
		// THE_OTHER_USER_USERNAME.
		waitFor(() -> shadowOf(manager).getNotification(4) != null);
		Notification n = shadowOf(manager).getNotification(4);
		assertEquals("你到哪了", shadowOf(n).getContentText());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(c.mobile, open.getStringExtra("THE_OTHER_USER_USERNAME"));
		ActivityFormClient chat = chat(open);
		waitFor(() -> listed(chat, "你到哪了"));
	}

	/** A message notification opened once I have withdrawn closes the chat. */
	@Test
	public void messageAfterWithdrawClosesChat() throws Exception {
		online("13800000501");
		call(caller("13800000502"), "撤回", true);
		accept();
		tap(R.id.btn_accept);
		waitFor(() -> current() instanceof Home);
		say("还在吗");
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(manager).getNotification(4) != null);
		Intent open = shadowOf(shadowOf(manager).getNotification(4).contentIntent).getSavedIntent();
		// Opening that notification after withdrawing builds a chat that finishes at once, with
		// 呼叫已关闭.
		assertTrue(Robolectric.buildActivity(ActivityFormClient.class, open).setup().get().isFinishing());
		waitForToast("呼叫已关闭");
	}

	// ---- helpers ----

	/** Logs in, gives the device a fix beside the call's place, waits for XMPP; I answer 开锁 there. */
	private void online(String mobile) throws Exception {
		login(mobile);
		fix(LAT + 0.0005, LNG + 0.0005);
		// Waits for the service to hold the location and for XMPP login before setting my server
		// position.
		waitFor(() -> activity.mService.getCurrentlocation() != null);
		waitFor(() -> server.xmpp().onlineUsers().contains(mobile));
		me = near(server.member(mobile));
	}

	/** As uploadGps and setServiceItem leave a member: at the call's place, answering 开锁. */
	private Store.Member near(Store.Member m) throws Exception {
		// Sets position and service item for any member, returning it so that calls can be
		// chained.
		post("/app/uploadGps.faces", "driverId=" + m.id + "&lati=" + (LAT + 0.0005) + "&longti=" + (LNG + 0.0005) + "&cityCode=140");
		post("/app/setServiceItem.faces", "memberId=" + m.id + "&serviceItemId=" + item() + "&isCancel=true");
		return m;
	}

	/** A calling member; the first one is logged in to XMPP and what it receives goes to inbox. */
	private Store.Member caller(String mobile) throws Exception {
		// Only the first caller of a test logs in to XMPP, with its mobile as password. Later
		// callers share this connection, so inbox only holds what the first caller receives.
		if (caller == null) {
			server.addMember(mobile);
			caller = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222));
			caller.connect();
			caller.login(mobile, mobile);
			// Only Message packets pass the filter, so the cast is always on a Message.
			caller.addPacketListener(p -> inbox.add((Message) p), new PacketTypeFilter(Message.class));
		}
		return server.addMember(mobile);
	}

	@After
	public void closeCaller() throws InterruptedException {
		if (caller != null) {
			// Closing after each test lets the next test's first caller() connect afresh.
			disconnect(caller);
		}
	}

	/** The caller's app (ServiceWaitResponse): the helpers near it, then a text call to them. */
	private int call(Store.Member c, String msg, boolean shown) throws Exception {
		String where = "&memberId=" + c.id + "&serviceType=1&serviceItemId=" + item() + "&latitude=" + LAT + "&longitude=" + LNG;
		JSONArray near = new JSONObject(post("/app/online_drivers_list_android.faces", "cityCode=140" + where)).getJSONArray("serverSupportList");
		String to = "";
		for (int i = 0; i < near.length(); i++) {
			to += near.getJSONObject(i).getInt("id") + "_" + near.getJSONObject(i).getString("mobile") + "#";
		}
		int id = new JSONObject(post("/app/newOrder.faces", "startAddr=香洲市民广场&requestType=2&msg=" + msg + "&pushSuportors=" + to + where)).getInt("orderId");
		// When shown is false, the method returns as soon as the server has answered, without
		// waiting for a page.
		if (shown) {
			waitFor(() -> current() instanceof OrderContainer && msg.equals(shown(R.id.tvMsg)));
		}
		return id;
	}

	/** 抢单 on the shown call; returns the chat the app then opens. */
	private Intent accept() throws Exception {
		tap(R.id.btn_accept);
		waitForToast("应答成功");
		waitFor(() -> current() instanceof PrepareAcceptService);
		// The next started activity after 应答成功 is the chat the app opened.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The chat as Android starts it (on a device with its SD card); waits until it has loaded. */
	private ActivityFormClient chat(Intent intent) throws Exception {
		// Mounted storage lets the chat start as on a device with an SD card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityFormClient chat = Robolectric.buildActivity(ActivityFormClient.class, intent).setup().get();
		String name = server.member(intent.getStringExtra("THE_OTHER_USER_USERNAME")).nickname;
		// Loaded means the title shows the other member's nickname, the current order has its
		// notice member, and the message list has an adapter.
		waitFor(() -> name.equals(text(chat, R.id.tv_title)) && app().getCurOrder().getOrderNoticeMember() != null
				&& ((ListView) chat.findViewById(R.id.formclient_listview)).getAdapter() != null);
		return chat;
	}

	private void say(String body) throws Exception {
		// Addressed to my mobile at the bestesprit domain, from the caller's connection.
		Message m = new Message(me.mobile + "@bestesprit", Message.Type.chat);
		m.setBody(body);
		caller.sendPacket(m);
	}

	/** The chat message the caller received that starts with text, or null. */
	private Message said(String text) {
		// Prefix match, so "--*" finds the voice message. Returns the first match or null.
		return inbox.stream().filter(m -> m.getBody() != null && m.getBody().startsWith(text)).findFirst().orElse(null);
	}

	/** The JSON of the last push with that property the caller received. */
	private JSONObject pushed(String property) throws Exception {
		// Waits for a matching push, then keeps the last one through reduce((a, b) -> b) and
		// parses its property as JSON.
		waitFor(() -> inbox.stream().anyMatch(m -> m.getProperty(property) != null));
		return new JSONObject(inbox.stream().filter(m -> m.getProperty(property) != null)
				.reduce((a, b) -> b).get().getProperty(property).toString());
	}

	private boolean listed(ActivityFormClient chat, String text) {
		ListAdapter list = ((ListView) chat.findViewById(R.id.formclient_listview)).getAdapter();
		// A null adapter counts as not listed, and only Msg items are compared.
		for (int i = 0; list != null && i < list.getCount(); i++) {
			if (list.getItem(i) instanceof Msg && text.equals(((Msg) list.getItem(i)).getMsg())) {
				return true;
			}
		}
		return false;
	}

	private void hold(View v, long ms) {
		// Press at time 0, advance the main looper's clock by ms, then release at event time ms,
		// so the recorder sees a hold of exactly that length.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		v.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 0, 0, 0));
		idle();
	}

	private Store.Notice mine(int id) {
		// Matches my notice by identity with me, and get() throws if the order has none.
		return server.order(id).notices.stream().filter(n -> n.member == me).findFirst().get();
	}

	/** Whether the app acknowledged (msg_id) the push of that call to me. */
	private boolean acknowledged(int id) {
		// Holds the server's lock while scanning pushes. The trailing comma in "\"id\":7," keeps
		// id 7 from matching id 71.
		synchronized (server) {
			return server.pushes.stream().anyMatch(p -> p.to.equals(me.mobile) && p.value.contains("\"id\":" + id + ",") && p.delivered);
		}
	}

	private int item() {
		return server.store.serviceItems.stream().filter(i -> i.name.equals("开锁")).findFirst().get().id;
	}

	private String question() {
		// Null when there is no dialog or it has no tv_question.
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d == null ? null : d.findViewById(R.id.tv_question);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	private DriverApp app() {
		return (DriverApp) activity.getApplication();
	}

	private String shown(int id) {
		return ((TextView) current().getView().findViewById(id)).getText().toString();
	}

	private void tap(int id) {
		current().getView().findViewById(id).performClick();
		idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

}
