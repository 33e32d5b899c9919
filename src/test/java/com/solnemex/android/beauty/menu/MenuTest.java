/*
 * Covers the menu's share entry, the message centre with its news detail page, and about with the
 * update check. Share runs from startMain without logging in. The news test follows the list
 * through to the page the WebView loads, fetching that URL itself to check the HTML. The update
 * test first sees no newer version, then publishes "9.9" with a 3000-byte file on the server and
 * follows the download dialog. The finally block restores the server version so that later tests
 * start from the same state.
 */
package com.solnemex.android.beauty.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnemex.android.beauty.AppTest;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.PullDownListView;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.News;
import com.solnemex.android.beauty.user_center.NewsDetail;

/** Share, message centre and news detail, about and update. */
public class MenuTest extends AppTest {

	@Test
	public void shareOpensChooserWithoutLogin() throws Exception {
		startMain();
		click(R.id.sharelayout);
		// The share entry starts a chooser wrapping an ACTION_SEND of images, whose text starts
		// with 万能管家APP.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("万能管家APP"));
	}

	@Test
	public void newsListOpensDetailPage() throws Exception {
		login("13800000071");
		click(R.id.newsListlayout);
		assertEquals("消息中心", text(R.id.tv_title));
		// The pull-down list exposes its inner ListView, which is what the adapter and items are
		// read from.
		ListView list = ((PullDownListView) view(R.id.pullDownlistView)).mListView;
		// Waits until position 1 holds a News before reading it.
		waitFor(() -> list.getItemAtPosition(1) instanceof News);
		News news = (News) list.getItemAtPosition(1);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("邻里互助上线", ((TextView) row.findViewById(R.id.tv_news_title)).getText().toString());
		list.performItemClick(row, 1, 1);
		idle();
		assertTrue(current() instanceof NewsDetail);
		String url = shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl();
		// The detail page URL is built from the stub server's address and the clicked item's id.
		assertEquals("http://127.0.0.1:8880/app/newsDetail.faces?newsId=" + news.getId(), url);
		URLConnection page = new URL(url).openConnection();
		assertTrue(page.getContentType().startsWith("text/html"));
		// Fetches the same URL to check that the server returns HTML whose heading is the news
		// title.
		try (Scanner in = new Scanner(page.getInputStream(), "UTF-8")) {
			assertTrue(in.useDelimiter("\\A").next().contains("<h3>邻里互助上线</h3>"));
		}
	}

	@Test
	public void aboutChecksForUpdateAndDownloads() throws Exception {
		login("13800000072");
		click(R.id.aboutlayout);
		assertEquals("关于", text(R.id.tv_title));
		String versionName = Utils.getPackageInfo(activity).versionName;
		// The installed versionName is shown with a V prefix. While the server reports that same
		// version, the check ends with 已是最新版.
		assertEquals("V" + versionName, text(R.id.tv_version));
		click(R.id.layout_check_update);
		waitForToast("已是最新版");

		File apk = File.createTempFile("beauty", ".apk");
		Files.write(apk.toPath(), new byte[3000]);
		server.setVersion("9.9", apk);
		try {
			click(R.id.layout_check_update);
			waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_version_name) != null);
			Dialog upgrade = ShadowDialog.getLatestDialog();
			assertEquals("9.9", ((TextView) upgrade.findViewById(R.id.tv_version_name)).getText().toString());
			// 3000 bytes are shown as 2KB, which is 3000/1024 ≈ 2.9 rounded down to whole
			// kilobytes.
			assertEquals("2KB", ((TextView) upgrade.findViewById(R.id.tv_file_size)).getText().toString());
			upgrade.findViewById(R.id.btn_enter).performClick();
			TextView progress = (TextView) upgrade.findViewById(R.id.tv_upgrade_progress);
			// the whole file arrives; its missing signature keeps it from being installed
			waitFor(() -> "下载失败！".equals(ShadowToast.getTextOfLatestToast()) && "100%".equals(progress.getText().toString()));
			// After the failed download, the dialog is closed and no driver.apk is left in the
			// app's external files folder.
			assertFalse(upgrade.isShowing());
			assertFalse(new File(activity.getExternalFilesDir(null), "driver.apk").exists());
		} finally {
			// Puts the server back on the installed version with no file.
			server.setVersion(versionName, null);
		}
	}
}
