/*
 * Tests the score and gold-coin screens. Server state is built first through call() to
 * activateScore and inviteChangeGoldCoin, then a ledger is opened from the menu. openLedger waits
 * until the shown total and the row count match, and assertions then compare rows with the
 * server's score() and glodCoin(). openExchange first puts a known number of coins on the server,
 * so that the exchange tests can check the 10-coin rule: 12 coins leave 2, while 9 are refused.
 */
package com.solnemex.android.beauty.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;

import android.view.View;
import android.widget.ListView;

import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.user_center.ActivateScore;
import com.solnemex.android.beauty.user_center.ChangeGoldCoin;
import com.solnemex.android.beauty.user_center.MemberGoldCoin;
import com.solnemex.android.beauty.user_center.MemberScore;

/** My score, activate my score, my gold coins, exchange gold coins. */
public class ScoreCoinTest extends MemberJobTest {

	/** Opens a ledger screen from the menu and waits for its total and rows. */
	private ListView openLedger(int menuId, final String total, int rows) throws Exception {
		// Both ledgers use the ids scoreValue and listView, and the total is compared as the shown
		// string.
		click(menuId);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(R.id.scoreValue).equals(total);
			}
		});
		ListView list = (ListView) find(R.id.listView);
		waitForCount(list, rows);
		return list;
	}

	private void assertRow(View row, String type, String value) {
		assertEquals(type, text(row, R.id.tvType));
		assertEquals(value, text(row, R.id.tvValue));
	}

	/**
	 * The activation form takes the referrer's mobile twice: in phoneNumEdit and again in
	 * confirmPhoneNumEdit.
	 */
	private void activate(String code) {
		fill(R.id.phoneNumEdit, code);
		fill(R.id.confirmPhoneNumEdit, code);
		press(R.id.btn_next);
	}

	@Test
	public void showsScoreAndHistory() throws Exception {
		// The referrer must exist before its mobile can serve as the activation code.
		server.addMember("13900001002");
		server.addMember("13900001001");
		assertEquals("OK", call("/app/activateScore.faces", "memberId", id("13900001001"), "activateCode", "13900001002"));
		login("13900001001");
		// A total of 110 is 100 from the code plus 10 from 签到. The newest entry, the activation
		// row, is listed first.
		ListView list = openLedger(R.id.scoreLayout, "110", 2);
		assertTrue(current() instanceof MemberScore);
		assertEquals("我的积分", text(R.id.tv_title));
		assertEquals("积分激活码(13900001002)", shown(R.id.tvActivateScoreMobile));
		assertRow(row(list, 0), "输入积分激活码获赠100积分", "+100");
		assertRow(row(list, 1), "签到", "+10");
	}

	@Test
	public void activatesScoreWithReferrersMobile() throws Exception {
		server.addMember("13900001102");
		login("13900001101");
		click(R.id.tv_activate_score);
		assertTrue(current() instanceof ActivateScore);
		activate("13900001102");
		waitForToast("积分已经成功激活！");
		// After success the activation entry is hidden, and both the flag and the referrer's
		// mobile are kept in prefs.
		assertEquals(View.GONE, view(R.id.tv_activate_score).getVisibility());
		assertTrue(activity.prefs.getBoolean("activate_score", false));
		assertEquals("13900001102", activity.prefs.getString("activate_score_mobile", ""));
		assertSame(server.member("13900001102"), server.member("13900001101").activatedBy);
		// My score is 10 + 100 = 110, and the referrer gains 2 gold coins.
		assertEquals(110, server.member("13900001101").score());
		assertEquals(2, server.member("13900001102").glodCoin());
	}

	@Test
	public void refusesOwnAndUnregisteredCodes() throws Exception {
		login("13900001201");
		click(R.id.tv_activate_score);
		// Entering one's own mobile is refused with a toast only.
		activate("13900001201");
		waitForToast("不能输入自己的手机号！");
		// An unregistered mobile leads to an offer to share. Confirming starts an activity with
		// that mobile in "address", while the form stays open and the score stays at 10.
		activate("13900001202");
		confirm("您添加的手机号尚未注册万能管家，是否分享？");
		assertEquals("13900001202", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("address"));
		assertTrue(current() instanceof ActivateScore);
		assertNull(server.member("13900001201").activatedBy);
		assertEquals(10, server.member("13900001201").score());
	}

	@Test
	public void showsGoldCoinsAndHistory() throws Exception {
		server.addMember("13900001302");
		login("13900001301");
		// One invite gives me 1 coin, and the other member activating with my mobile gives 2. That
		// makes a total of 3 over two rows, with the newer 激活码 row on top.
		assertEquals("OK", call("/app/inviteChangeGoldCoin.faces", "memberId", id("13900001301")));
		assertEquals("OK", call("/app/activateScore.faces", "memberId", id("13900001302"), "activateCode", "13900001301"));
		ListView list = openLedger(R.id.goldCoinLayout, "3", 2);
		assertTrue(current() instanceof MemberGoldCoin);
		assertEquals("我的金币", text(R.id.tv_title));
		assertRow(row(list, 0), "激活码", "+2");
		assertRow(row(list, 1), "成功邀请", "+1");
	}

	/** Opens 兑换金币 from 我的金币 (total coins shown first) and waits for the rule. */
	private MemberGoldCoin openExchange(String mobile, int coins) throws Exception {
		login(mobile);
		// Each invite adds one coin and one ledger line, so the ledger opens with coins rows. For
		// example, 12 calls give a total of "12" and 12 rows.
		for (int i = 0; i < coins; i++) {
			call("/app/inviteChangeGoldCoin.faces", "memberId", id(mobile));
		}
		openLedger(R.id.goldCoinLayout, String.valueOf(coins), coins);
		MemberGoldCoin ledger = (MemberGoldCoin) current();
		press(R.id.btnChange);
		assertTrue(current() instanceof ChangeGoldCoin);
		assertEquals("兑换金币", text(R.id.tv_title));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The rule text is loaded after the screen opens, so the test waits for it.
				return shown(R.id.tvRule).startsWith("每次兑换使用10个金币");
			}
		});
		return ledger;
	}

	@Test
	public void exchangesGoldCoins() throws Exception {
		final MemberGoldCoin ledger = openExchange("13900001401", 12);
		// the user leaves the app and comes back: the ledger under 兑换金币 is resumed too
		leave();
		comeBack();
		press(R.id.btnChange);
		waitForToast("兑换完成");
		// 12 coins minus the 10 used per exchange leaves 2. After 12 invite lines, the exchange is
		// line index 12.
		assertEquals(2, server.member("13900001401").glodCoin());
		assertEquals("change", server.member("13900001401").coinLines.get(12).type);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The ledger's own view is read because current() is still the exchange screen.
				return ((android.widget.TextView) ledger.getView().findViewById(R.id.scoreValue)).getText().toString().equals("2");
			}
		});
		// one reload has answered; a second one (a receiver registered twice) would have too by now
		Thread.sleep(1000);
		idle();
		ListView list = (ListView) ledger.getView().findViewById(R.id.listView);
		// 13 rows are the 12 invites plus the exchange, which shows first as -10.
		assertEquals(13, list.getAdapter().getCount());
		assertRow(row(list, 0), "兑换", "-10");
	}

	@Test
	public void refusesExchangeWithTooFewCoins() throws Exception {
		// 9 coins is below the 10 needed, so the exchange is refused and the server count stays at
		// 9.
		openExchange("13900001501", 9);
		press(R.id.btnChange);
		waitForToast("金币数不足以兑换！");
		assertEquals(9, server.member("13900001501").glodCoin());
	}
}
