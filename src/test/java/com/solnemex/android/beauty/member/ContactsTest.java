/*
 * Runs the contact screens reached from 完善资料 against the stub server: the family, friend and
 * neighbour lists, the add form's checks, deletion, paging, and the SMS invite for an unregistered
 * number. Contacts are seeded through the server's addContactor endpoint. Results are read back
 * both from the list rows and from the server's contactor records, filtered by owner id and type.
 */
package com.solnemex.android.beauty.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.PullDownListView;
import com.solnemex.android.beauty.user_center.AddContactor;
import com.solnemex.android.beauty.user_center.FamilyContactorList;

import stubserver.Store;

/** View and delete contacts, add a contact, invite an unregistered number by SMS. */
public class ContactsTest extends MemberJobTest {

	/**
	 * Collects, in store order, the mobiles of one owner's contactors of the given type; these
	 * tests use "0" for family and "2" for friends.
	 */
	private List<String> contacts(String mobile, String type) {
		List<String> mobiles = new ArrayList<String>();
		for (Store.Contactor c : server.store.contactors) {
			if (c.ownerId == id(mobile) && c.type.equals(type)) {
				mobiles.add(c.mobile);
			}
		}
		return mobiles;
	}

	/** Opens 完善资料, then a contact list (a header and a footer row around the items). */
	private ListView openList(int rowId) {
		click(R.id.wszl_layout);
		press(rowId);
		// The list counts a header and a footer, so n contacts give n + 2 rows, and the first
		// contact sits at position 1.
		return ((PullDownListView) find(R.id.pullDownlistView)).mListView;
	}

	private void openAdd() throws Exception {
		openList(R.id.family_layout);
		click(R.id.right_btn);
		assertTrue(current() instanceof AddContactor);
		assertEquals("添加家人", text(R.id.tv_title));
	}

	private void add(String phone, String confirmPhone) {
		fill(R.id.phoneNumEdit, phone);
		fill(R.id.confirmPhoneNumEdit, confirmPhone);
		press(R.id.btn_next);
	}

	@Test
	public void viewsAndDeletesFamilyContacts() throws Exception {
		server.addMember("13900000102");
		login("13900000101");
		// 13900000102 is registered and 13900000103 is not, and that decides whether a row shows
		// its invite button.
		call("/app/addContactor.faces", "memberId", id("13900000101"), "type", "0", "contactorPhoneNum", "13900000102");
		call("/app/addContactor.faces", "memberId", id("13900000101"), "type", "0", "contactorPhoneNum", "13900000103");
		ListView list = openList(R.id.family_layout);
		assertEquals("家人", text(R.id.tv_title));
		assertEquals(View.VISIBLE, view(R.id.right_btn).getVisibility());
		// Two contacts plus the header and footer make 4 rows.
		waitForCount(list, 4);
		View member = row(list, 1);
		assertEquals("13900000102", text(member, R.id.mobile));
		assertEquals(View.INVISIBLE, member.findViewById(R.id.invite).getVisibility());
		assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.invite).getVisibility());

		// Deleting asks for confirmation; afterwards the list reloads with 3 rows, and only the
		// unregistered contact remains on the server.
		member.findViewById(R.id.delete).performClick();
		confirm("确定要删除么？");
		waitForToast("删除完成！");
		waitForCount(list, 3);
		assertEquals("13900000103", text(row(list, 1), R.id.mobile));
		assertEquals(Arrays.asList("13900000103"), contacts("13900000101", "0"));
	}

	@Test
	public void addsContact() throws Exception {
		server.addMember("13900000202");
		login("13900000201");
		openAdd();
		add("13900000202", "13900000202");
		waitForToast("添加完成！");
		assertTrue(current() instanceof FamilyContactorList);
		ListView list = ((PullDownListView) find(R.id.pullDownlistView)).mListView;
		waitForCount(list, 3);
		assertEquals("13900000202", text(row(list, 1), R.id.mobile));
		assertEquals(Arrays.asList("13900000202"), contacts("13900000201", "0"));
	}

	@Test
	public void invitesUnregisteredNumberBySms() throws Exception {
		login("13900000301");
		openAdd();
		// The invite text reaches prefs from the server, so the test waits for it before the SMS
		// intent is built.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !activity.prefs.getString("sms_invite_content", "").isEmpty();
			}
		});
		add("13900000302", "13900000302");
		confirm("您添加的手机号尚未注册万能管家，是否分享？");
		// The share opens SMS for a result, with the number in "address" and the text in
		// "sms_body"; no coin is given at this point.
		IntentForResult sms = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, sms.intent.getAction());
		assertEquals("13900000302", sms.intent.getStringExtra("address"));
		assertEquals(activity.prefs.getString("sms_invite_content", ""), sms.intent.getStringExtra("sms_body"));
		assertEquals(0, server.member("13900000301").glodCoin());

		// Only a RESULT_OK makes the app report the invite, after which the server adds one gold
		// coin with a coin line of type invite.
		shadowOf(activity).receiveResult(sms.intent, Activity.RESULT_OK, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.member("13900000301").glodCoin() == 1;
			}
		});
		assertEquals("invite", server.member("13900000301").coinLines.get(0).type);
	}

	@Test
	public void refusesWrongNumbers() throws Exception {
		login("13900000401");
		openAdd();
		// The checks fire in order: a 10-digit number, then a 10-digit confirmation, then two
		// numbers that differ, then the member's own number. None of them adds a contact.
		add("1390000040", "");
		waitForToast("请输入正确的手机号码！");
		add("13900000402", "1390000040");
		waitForToast("请确认再次输入手机号码是否正确！");
		add("13900000402", "13900000403");
		waitForToast("请确认两次次输入手机号码是否正确！");
		add("13900000401", "13900000401");
		waitForToast("不能输入自己的手机号！");
		assertTrue(contacts("13900000401", "0").isEmpty());
	}

	@Test
	public void pagesNeighbourAndFriendLists() throws Exception {
		login("13900000501");
		// Adds eleven friends, 13900000510 through 13900000520.
		for (int i = 10; i <= 20; i++) {
			call("/app/addContactor.faces", "memberId", id("13900000501"), "type", "2", "contactorPhoneNum", "139000005" + i);
		}
		ListView friends = openList(R.id.friends_layout);
		assertEquals("朋友", text(R.id.tv_title));
		// The first page holds ten contacts, so 12 rows. Tapping the footer at position 11 loads
		// the eleventh contact, and tapping the header at position 0 reloads page 1.
		waitForCount(friends, 12);
		assertEquals("13900000510", text(row(friends, 1), R.id.mobile));
		row(friends, 11).performClick();
		waitForCount(friends, 13);
		assertEquals("13900000520", text(row(friends, 11), R.id.mobile));
		row(friends, 0).performClick();
		waitForCount(friends, 12);
		// more, then a page past the end; a contact added afterwards reloads the list from page 1
		row(friends, 11).performClick();
		waitForCount(friends, 13);
		// Tapping past the end leaves the footer with empty text. The new contact then reloads the
		// list from page 1, so one more page tap shows two rows, with the new contact at position
		// 12.
		row(friends, 12).performClick();
		waitFor(() -> ((TextView) row(friends, 12)).getText().length() == 0);
		server.addMember("13900000521");
		click(R.id.right_btn);
		add("13900000521", "13900000521");
		waitForToast("添加完成！");
		waitForCount(friends, 12);
		row(friends, 11).performClick();
		waitForCount(friends, 14);
		assertEquals("13900000521", text(row(friends, 12), R.id.mobile));

		ListView neighbours = openList(R.id.neighbor_layout);
		assertEquals("邻居", text(R.id.tv_title));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// With no neighbours the hint shows, and the footer at position 1 answers 没有更多了
				// when tapped.
				return shown(R.id.tv_hint).equals("您还没有填写邻居的电话，邻居无法收到您的紧急呼叫信息。请填写");
			}
		});
		row(neighbours, 1).performClick();
		waitForToast("没有更多了");
	}
}
