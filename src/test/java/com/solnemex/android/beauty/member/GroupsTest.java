/*
 * Drives the group-call screens through the running app, while a second member's actions go
 * straight to the stub server through save. Each test first builds server state with save, opens
 * 群呼叫 from the menu, acts on the rendered rows, and then checks the outcome against the server's
 * own groups, which group(name) looks up. Passwords are compared as 32-digit hex MD5 strings,
 * because that is the form in which the server's stored group password is asserted.
 */
package com.solnemex.android.beauty.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.widget.ListView;

import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.user_center.GroupCallCenter;
import com.solnemex.android.beauty.user_center.GroupCreateOrEdit;
import com.solnemex.android.beauty.user_center.GroupMemberList;

import stubserver.Store;

/** View my call groups and members; create or join a group; delete, leave, switch receiving. */
public class GroupsTest extends MemberJobTest {

	/**
	 * The digest is read as an unsigned BigInteger and printed with %032x. This keeps the leading
	 * zeros, so a digest starting with byte 0x0a still gives "0a…" and exactly 32 hex digits to
	 * compare with the stored password.
	 */
	private static String md5(String text) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
	}

	/**
	 * Scans the server's groups in order and returns the first one with that name. Null means no
	 * such group, which the tests use to prove a group was never created or was deleted.
	 */
	private Store.CallGroup group(String name) {
		for (Store.CallGroup g : server.store.groups) {
			if (g.name.equals(name)) {
				return g;
			}
		}
		return null;
	}

	/**
	 * Sends the request the way another client would, with the plain password hashed first, and
	 * fails the test unless the server answers OK. The operation code is passed on as given.
	 */
	private void save(String mobile, String name, String password, String operation) throws Exception {
		assertEquals("OK", call("/app/groupSaveOrUpdateOrJoin.faces", "memberId", id(mobile), "groupName", name,
				"password", md5(password), "groupOperatetype", operation));
	}

	/** Opens 群呼叫 from the menu once mine (owned) and theirs (joined) exist; returns its list. */
	private ListView openGroups(String me, String other, String mine, String theirs) throws Exception {
		// The other member must exist before save can resolve id(other). Its nickname is what the
		// first row of the member list is later checked against.
		server.addMember(other).nickname = "王阿姨";
		login(me);
		// Order matters: the other member has to create theirs (operation 0) before the call with
		// operation 2 adds me to it, as the member list later shows.
		save(me, mine, "1111", "0");
		save(other, theirs, "2222", "0");
		save(me, theirs, "2222", "2");
		click(R.id.group_call_layout);
		assertTrue(current() instanceof GroupCallCenter);
		ListView list = (ListView) find(R.id.listView);
		// The list fills asynchronously, so the test waits until the adapter reports both groups.
		waitForCount(list, 2);
		return list;
	}

	@Test
	public void showsGroupsAndMembers() throws Exception {
		ListView list = openGroups("13900000601", "13900000602", "我的家", "邻里群");
		assertEquals("群呼叫", text(R.id.tv_title));
		// The owned group comes first and offers 呼叫. The joined group comes second and offers 关闭,
		// the toggle for receiving its calls.
		View own = row(list, 0);
		assertEquals("我的家", text(own, R.id.addressName));
		assertEquals("呼叫", text(own, R.id.groupCall));
		View joined = row(list, 1);
		assertEquals("邻里群", text(joined, R.id.addressName));
		assertEquals("关闭", text(joined, R.id.groupCall));

		// Clicks the joined row at position 1, which opens that group's member list.
		list.performItemClick(joined, 1, 0);
		idle();
		assertTrue(current() instanceof GroupMemberList);
		assertEquals("群成员", text(R.id.tv_title));
		ListView members = (ListView) find(R.id.listView);
		waitForCount(members, 2);
		assertEquals("王阿姨", text(row(members, 0), R.id.nickname));
		// The second member row is me, so the expected nickname is read from the server rather
		// than written into the test.
		assertEquals(server.member("13900000601").nickname, text(row(members, 1), R.id.nickname));
	}

	@Test
	public void createsAndJoinsGroups() throws Exception {
		// The only group belongs to 13900000702, so the list of the member who logs in next starts
		// with zero rows.
		server.addMember("13900000702");
		save("13900000702", "楼下群", "2468", "0");
		login("13900000701");
		click(R.id.group_call_layout);
		final ListView list = (ListView) find(R.id.listView);
		waitForCount(list, 0);

		press(R.id.createGroup);
		assertTrue(current() instanceof GroupCreateOrEdit);
		assertEquals("群呼设置", text(R.id.tv_title));
		// The create form reuses the phone-number field ids: phoneNumEdit holds the group name and
		// confirmPhoneNumEdit holds the password.
		fill(R.id.phoneNumEdit, "我的群");
		fill(R.id.confirmPhoneNumEdit, "1357");
		press(R.id.btn_next);
		waitForToast("添加完成！");
		waitForCount(list, 1);
		assertEquals("我的群", text(row(list, 0), R.id.addressName));
		// The new group belongs to the logged-in member and stores md5("1357"), not the plain
		// text.
		assertEquals(id("13900000701"), group("我的群").ownerId);
		assertEquals(md5("1357"), group("我的群").password);

		press(R.id.joinGroup);
		assertEquals("加入群", text(R.id.tv_title));
		fill(R.id.phoneNumEdit, "楼下群");
		fill(R.id.confirmPhoneNumEdit, "2468");
		// Clears the earlier 添加完成！ toast so that the next wait can only pass on the toast raised
		// by the join.
		ShadowToast.reset();
		press(R.id.btn_next);
		waitForToast("添加完成！");
		waitForCount(list, 2);
		// A joined row's delete button reads 退出, and the server marks me as receiving (true) in
		// that group.
		assertEquals("退出", text(row(list, 1), R.id.delBtn));
		assertTrue(group("楼下群").members.get(id("13900000701")));
	}

	@Test
	public void refusesEmptyFieldsAndWrongPassword() throws Exception {
		server.addMember("13900000902");
		save("13900000902", "密码群", "2468", "0");
		login("13900000901");
		click(R.id.group_call_layout);
		press(R.id.createGroup);
		// With both fields empty, the missing name is reported first. The password check only
		// appears once a name is filled in, and no group is created either way.
		press(R.id.btn_next);
		waitForToast("请输入群名称！");
		fill(R.id.phoneNumEdit, "新群");
		press(R.id.btn_next);
		waitForToast("请输入密码！");
		assertNull(group("新群"));

		// Going back returns to the group list, from which joinGroup opens the same form in join
		// mode.
		activity.onBackPressed();
		idle();
		press(R.id.joinGroup);
		fill(R.id.phoneNumEdit, "密码群");
		fill(R.id.confirmPhoneNumEdit, "1234");
		press(R.id.btn_next);
		// A wrong password keeps the user on the form and does not add the member to the group.
		waitForToast("群名称或密码错误");
		assertTrue(current() instanceof GroupCreateOrEdit);
		assertFalse(group("密码群").members.containsKey(id("13900000901")));
	}

	@Test
	public void switchesLeavesAndDeletesGroups() throws Exception {
		final ListView list = openGroups("13900000801", "13900000802", "自家群", "楼群");
		final int me = id("13900000801");
		// row() builds a fresh row whose buttons carry the adapter's listeners, so clicking
		// groupCall here reaches the app's toggle.
		row(list, 1).findViewById(R.id.groupCall).performClick();
		confirm("关闭将不再收到该群呼叫，确认么？");
		// The row is rebuilt on each poll, so the label reflects the adapter's current data once
		// the server has answered.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(row(list, 1), R.id.groupCall).equals("打开");
			}
		});
		// Switching off keeps me in the group's members map, with the value false.
		assertFalse(group("楼群").members.get(me));

		// On the joined row, delBtn leaves the group and removes my entry. On the owned row (158),
		// it deletes the whole group from the server.
		row(list, 1).findViewById(R.id.delBtn).performClick();
		confirm("退出该群，确认么？");
		waitForCount(list, 1);
		assertFalse(group("楼群").members.containsKey(me));

		row(list, 0).findViewById(R.id.delBtn).performClick();
		confirm("确认删除群组么？");
		waitForCount(list, 0);
		assertNull(group("自家群"));
	}
}
