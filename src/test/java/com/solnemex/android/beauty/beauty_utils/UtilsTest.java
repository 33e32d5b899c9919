/*
 * Runs unit-level checks of the beauty_utils helpers under Robolectric, without the app's test
 * base. It covers the URL rewriting to the local server and the Result codes doHttpGet returns
 * when a request fails. It also checks that a database upgrade keeps its stored rows and that the
 * MD5 string has the expected form.
 */
package com.solnemex.android.beauty.beauty_utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

/** The request rules every HTTP job rests on, the password digest of the group jobs, and the chat's message store. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void pointsEveryCodeHostAtTheServer() {
		assertEquals("http://127.0.0.1:8880/app/login.jsp", Utils.serverUrl(ctx, "http://203.0.113.1:8880/app/login.jsp"));
		assertEquals("http://127.0.0.1:8880/profilePhoto/a.png", Utils.serverUrl(ctx, "http://203.0.113.10:8880/profilePhoto/a.png"));
		assertEquals("http://127.0.0.1:8880/?module=Public&action=IsUniquePhone",
				Utils.serverUrl(ctx, "https://http://203.0.113.10:8880&module=Public&action=IsUniquePhone"));
		assertEquals("http://127.0.0.1:9090/plugins/online/status", Utils.serverUrl(ctx, "http://127.0.0.1:9090/plugins/online/status"));
	}

	@Test
	public void failedRequestsAnswerResultEnvelope() throws Exception {
		// nothing listens on the server address in this test
		assertEquals("server_error", Utils.doHttpGet(ctx, "http://203.0.113.10:8880/app/groupList.faces").getString("Result"));
		// With a connection, the failed request answers server_error; after the active network is
		// nulled, the same request answers network_error, so a missing network is reported instead
		// of the failed connection.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("network_error", Utils.doHttpGet(ctx, "http://203.0.113.10:8880/app/groupList.faces").getString("Result"));
	}

	/** An update of the app opens the message store of the version before, with its messages kept. */
	@Test
	public void upgradeKeepsLocalMessages() {
		// VERSION - 1 creates the store at the previous schema version; reopening it with the
		// default constructor runs the upgrade, and the one inserted row must survive it.
		SQLiteDatabase old = new DatabaseHelper(ctx, DatabaseHelper.DB_NAME, DatabaseHelper.VERSION - 1).getWritableDatabase();
		ContentValues message = new ContentValues();
		message.put(Constants.TABLE_COL.MSG_CONTENT, "在吗");
		old.insert("local_msg", null, message);
		old.close();
		assertEquals(1, new DatabaseHelper(ctx).getReadableDatabase().query("local_msg", null, null, null, null, null, null).getCount());
	}

	@Test
	public void digestsPasswordAsLowerHexMd5() {
		// The digest is the 32-character lowercase hex form of MD5.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5.makeMD5Str("123456"));
	}
}
