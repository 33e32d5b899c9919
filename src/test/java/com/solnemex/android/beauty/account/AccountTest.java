/*
 * Drives the account screens through the full app: refused logins, the terms page, registering a
 * second number from a contact list's title bar, logging out and exiting. Each test starts from
 * startMain or login in AppTest. It then checks toasts, the fragment in the frame, preferences,
 * and the stub server's members and XMPP presence.
 */
package com.solnemex.android.beauty.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.solnemex.android.beauty.AppTest;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.ServiceLocation;
import com.solnemex.android.beauty.user.Home;
import com.solnemex.android.beauty.user.Login;
import com.solnemex.android.beauty.user.Register1;
import com.solnemex.android.beauty.user_center.Clause;

/** Login refusals, service terms, register, log out, exit. */
public class AccountTest extends AppTest {

	private String dialogText(int id) {
		// Reads a text view from the most recent dialog, such as its question.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void loginRefusesBadPhoneCodeAndWrongCode() throws Exception {
		startMain();
		click(R.id.scoreLayout);
		// A 7-digit number is refused both when requesting a code and when continuing.
		type(R.id.phoneNumEdit, "1380000");
		click(R.id.btn_get_vercode);
		assertEquals("请输入正确的手机号码！", ShadowToast.getTextOfLatestToast());
		click(R.id.btn_next);
		assertEquals("请输入正确的手机号码！", ShadowToast.getTextOfLatestToast());
		final String phone = "13800000021";
		type(R.id.phoneNumEdit, phone);
		// With a valid number, a 2-character code is refused before any request for a code.
		type(R.id.et_vercode, "12");
		click(R.id.btn_next);
		assertEquals("请输入正确的短信验证码！", ShadowToast.getTextOfLatestToast());
		click(R.id.btn_get_vercode);
		waitFor(() -> server.lastCode(phone) != null);
		// Picks a code that surely differs from the issued one: "1111" if the server issued
		// "0000", otherwise "0000".
		type(R.id.et_vercode, server.lastCode(phone).equals("0000") ? "1111" : "0000");
		click(R.id.btn_next);
		waitForToast("验证码错误");
		assertFalse(activity.isLoginedIn());
		// A refused code must not create the member on the server.
		assertNull(server.member(phone));
		assertTrue(current() instanceof Login);
	}

	@Test
	public void termsOpenFromLogin() throws Exception {
		startMain();
		click(R.id.scoreLayout);
		click(R.id.linkClause);
		assertTrue(current() instanceof Clause);
		assertEquals("服务条款", text(R.id.tv_title));
		assertTrue(text(R.id.tv_clause).length() > 100);
	}

	// the title bar's right area has room only beside the contact lists' 添加 button (or a call's countdown)
	@Test
	public void registersAnotherPhoneFromTitleBar() throws Exception {
		login("13800000031");
		click(R.id.wszl_layout);
		click(R.id.family_layout);
		// The button must be visible before its layout is clicked.
		assertEquals(View.VISIBLE, view(R.id.right_btn).getVisibility());
		click(R.id.right_layout);
		assertTrue(current() instanceof Register1);
		assertEquals("用户注册", text(R.id.tv_title));
		final String phone = "13800000032";
		type(R.id.phoneNumEdit, phone);
		click(R.id.btn_get_vercode);
		waitFor(() -> server.lastCode(phone) != null);
		type(R.id.et_vercode, server.lastCode(phone));
		click(R.id.btn_next);
		waitFor(() -> current() instanceof Home);
		// After registering, the app switches to the new member: preferences hold its server id,
		// its phone and a score of 10.
		assertEquals(String.valueOf(server.member(phone).id), activity.prefs.getString("driver_unique_code", ""));
		assertEquals(phone, activity.prefs.getString("register_phone_num", ""));
		assertEquals(10, activity.prefs.getInt("member_score", 0));
		// the new member is the app's member: its nickname is saved, not the one logged in before
		click(R.id.profile_layout);
		type(R.id.etNickname, "小丁");
		click(R.id.btn_next);
		waitForToast("更新完成！");
		assertEquals("小丁", server.member(phone).nickname);
	}

	@Test
	public void logoutClearsAccountAndBringsBackGate() throws Exception {
		String phone = "13800000041";
		login(phone);
		// Waits for XMPP presence first, so the later check that it goes away means something.
		waitFor(() -> server.xmpp().onlineUsers().contains(phone));
		click(R.id.wszl_layout);
		click(R.id.btn_logout);
		assertEquals("您确定要退出当前账号？", dialogText(R.id.tv_question));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
		idle();
		assertTrue(current() instanceof Login);
		assertFalse(activity.isLoginedIn());
		// Logout must remove the keys, not just set them to empty values.
		assertFalse(activity.prefs.contains("register_phone_num") || activity.prefs.contains("member_score"));
		waitFor(() -> !server.xmpp().onlineUsers().contains(phone));
		click(R.id.profile_layout);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
	}

	// System.exit is stopped by a security manager so that the test JVM lives on
	@Test
	public void exitAsksThenStopsServiceAndFinishes() throws Exception {
		login("13800000051");
		click(R.id.wszl_layout);
		click(R.id.btnKill);
		assertEquals("您确定要退出万能管家？", dialogText(R.id.tv_question));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
		// Cancel only closes the dialog; the activity keeps running.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
		click(R.id.btnKill);
		// checkPermission does nothing, so everything else stays allowed, and only checkExit
		// throws; this turns System.exit into a catchable exception that carries the status.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
			fail("no exit");
		} catch (SecurityException e) {
			// The exit must use status 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Cleared in finally, so later tests run without this security manager even if the
			// click fails.
			System.setSecurityManager(null);
		}
		assertTrue(activity.isFinishing());
		// Exiting must also stop the location service.
		assertEquals(ServiceLocation.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
	}
}
