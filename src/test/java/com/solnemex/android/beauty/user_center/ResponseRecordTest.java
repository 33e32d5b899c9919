/*
 * Drives the app's response-record screens end to end against a stub server, then checks the
 * server's Store objects that the app's requests changed. Each test first builds one answered call
 * through the server endpoints (newOrder, then acceptOrder), so the responder's record list holds
 * exactly one record. It then logs in as the responder, opens the list and the detail, and acts
 * there: complaining, uploading a photo, or blocking the caller. answeredCall must run before
 * login, because the list's content comes from the calls already on the server.
 */
package com.solnemex.android.beauty.user_center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnemex.android.beauty.AppTest;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.PullDownListView;
import com.solnemex.android.beauty.user.ActivityPictureChoice;

import stubserver.Store;
import stubserver.StubServer;

/** My response records and one record's detail; complain; service photo; block a caller. */
public class ResponseRecordTest extends AppTest {

	@Test
	public void listsMyResponsesAndShowsOne() throws Exception {
		// Type "3" is shown as 同城服务 and gets an upload button; type "1", used in the last test,
		// hides it.
		Store.Notice notice = answeredCall("13800000061", "13800000062", "3");
		login("13800000061");
		click(R.id.responseLayout);
		assertEquals("应答列表", text(R.id.tv_title));
		ListView list = records();
		// Position 1 is the record, because position 0 is the header row that records() counts.
		View row = list.getAdapter().getView(1, null, list);
		String caller = notice.order.creator.nickname;
		assertEquals(caller, rowText(row, R.id.tv_caller));
		assertEquals("同城服务", rowText(row, R.id.tv_call_type));
		// No evaluation has been posted for this call, so the row shows the not-yet-rated text.
		assertEquals("他还未给评价", rowText(row, R.id.tv_comment_content));
		list.performItemClick(row, 1, 0);
		idle();
		assertTrue(current() instanceof ResponseDetail);
		assertEquals("应答明细", text(R.id.tv_title));
		assertEquals(caller, text(R.id.tvNickname));
		// The detail must show the same response time string that the server stored when the call
		// was accepted.
		assertEquals(notice.responseTime, text(R.id.tv_response_time));
		assertEquals(View.VISIBLE, view(R.id.btnUpload).getVisibility());
	}

	@Test
	public void complainsAboutTheCaller() throws Exception {
		final Store.Notice notice = answeredCall("13800000063", "13800000064", "1");
		openDetail("13800000063");
		click(R.id.btnComplain);
		// Submitting with empty content must be refused with a toast.
		complaintDialog().findViewById(R.id.btn_enter).performClick();
		waitForToast("请输入投诉内容！");
		click(R.id.btnComplain);
		// complaintDialog searches from the newest dialog, so it returns the one opened by the
		// second click.
		Dialog dialog = complaintDialog();
		((EditText) dialog.findViewById(R.id.editComplainContent)).setText("半夜骚扰");
		dialog.findViewById(R.id.btn_enter).performClick();
		waitForToast("投诉信息已提交");
		// After a successful complaint the button is disabled, so the same record cannot be
		// complained about twice.
		waitFor(() -> !view(R.id.btnComplain).isEnabled());
		assertEquals("半夜骚扰", notice.complainContent);
		// The server records the complaint as the caller's newest score line, of type "complain".
		assertEquals("complain", notice.order.creator.scoreLines.get(notice.order.creator.scoreLines.size() - 1).type);
	}

	@Test
	public void uploadsAServicePhoto() throws Exception {
		Store.Notice notice = answeredCall("13800000065", "13800000066", "5");
		openDetail("13800000065");
		// Drains the activities started while logging in and opening the detail, so the next read
		// returns only what the upload button starts.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		click(R.id.btnUpload);
		Intent choice = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityPictureChoice.class.getName(), choice.getComponent().getClassName());
		assertTrue(choice.getBooleanExtra("isFullPic", false));
		// The chooser is built from the captured intent, because the started intent is only
		// recorded and no activity is launched.
		ActivityPictureChoice chooser = Robolectric.buildActivity(ActivityPictureChoice.class, choice).setup().get();
		chooser.findViewById(R.id.btn_take_photo).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(chooser).getNextStartedActivityForResult();
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// A RESULT_OK with a 40×30 bitmap under "data" stands for the camera's result and triggers
		// the upload.
		shadowOf(chooser).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		waitForToast("上传成功！");
		assertEquals(1, ((GridView) view(R.id.gridview)).getAdapter().getCount());
		assertEquals(1, notice.pics.size());
		// The app saves the photo as responsePic.png in its files directory before sending it.
		File saved = activity.getFileStreamPath("responsePic.png");
		HttpURLConnection stored = (HttpURLConnection) new URL(
				"http://127.0.0.1:" + StubServer.PORT + "/orderResponsePics/" + notice.pics.get(0)).openConnection();
		assertEquals(200, stored.getResponseCode());
		// The server serves the stored picture under the name recorded in notice.pics; only the
		// lengths are compared, not the bytes.
		assertEquals(saved.length(), stored.getContentLengthLong());
	}

	@Test
	public void unblocksAndBlocksTheCaller() throws Exception {
		Store.Notice notice = answeredCall("13800000067", "13800000068", "1");
		final Store.Member me = notice.member;
		final int caller = notice.order.creator.id;
		// Blocks the caller directly on the server, so the detail opens in the blocked state,
		// whose button reads 接收.
		post("/app/blackReceiveMemberOrder.faces", "creator=" + me.id + "&blackMemberId=" + caller);
		openDetail("13800000067");
		waitFor(() -> "接收".equals(text(R.id.btnPingbi)));
		click(R.id.btnPingbi);
		waitFor(() -> "屏蔽".equals(text(R.id.btnPingbi)));
		// Trace: blocked (接收) → click → unblocked (屏蔽), caller removed → click → blocked again
		// (接收), caller added.
		assertFalse(me.blockedCallers.contains(caller));
		click(R.id.btnPingbi);
		waitFor(() -> "接收".equals(text(R.id.btnPingbi)));
		assertTrue(me.blockedCallers.contains(caller));
	}

	@Test
	public void photoOnlyForCityAndGroupCallsAndNetworkErrorKeepsLabel() throws Exception {
		Store.Notice notice = answeredCall("13800000069", "13800000070", "1");
		openDetail("13800000069");
		assertEquals(View.GONE, view(R.id.btnUpload).getVisibility());
		// With no active network, the block request is never sent: a toast appears, the label
		// stays 屏蔽 and the server's set stays empty.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(R.id.btnPingbi);
		waitForToast("网络出错，请检查网络连接！");
		assertEquals("屏蔽", text(R.id.btnPingbi));
		assertTrue(notice.member.blockedCallers.isEmpty());
	}

	/** A call from caller that reached me and that I answered, through the endpoints both apps call. */
	private Store.Notice answeredCall(String me, String caller, String type) throws Exception {
		Store.Member m = server.addMember(me);
		Store.Member c = server.addMember(caller);
		// The call is pushed only to m, so the order's first notice, which answeredCall returns,
		// is m's.
		JSONObject call = new JSONObject(post("/app/newOrder.faces", "memberId=" + c.id + "&serviceType=" + type
				+ "&latitude=22.258&longitude=113.59&requestType=0&msg=请帮忙&pushSuportors=" + m.id + "_300"));
		post("/app/acceptOrder.faces", "orderId=" + call.getInt("orderId") + "&memberId=" + m.id);
		// Tests read fields of this notice after acting in the app, so it must be the server's own
		// object.
		return server.order(call.getInt("orderId")).notices.get(0);
	}

	private void openDetail(String me) throws Exception {
		login(me);
		click(R.id.responseLayout);
		// Unlike the first test, no row view is built; only position 1, the single record, is
		// passed.
		records().performItemClick(null, 1, 0);
		idle();
		assertTrue(current() instanceof ResponseDetail);
	}

	/** The record list once its one record has loaded (header row, record, footer row). */
	private ListView records() throws Exception {
		final ListView list = ((PullDownListView) view(R.id.pullDownlistView)).mListView;
		waitFor(() -> list.getAdapter().getCount() == 3);
		return list;
	}

	/** The complaint dialog just shown (a progress dialog may have opened after it). */
	private static Dialog complaintDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The loop has no end test: if no showing dialog holds the complaint field, the index
		// drops to -1 and get throws, which fails the test.
		for (int i = shown.size() - 1; ; i--) {
			if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.editComplainContent) != null) {
				return shown.get(i);
			}
		}
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
