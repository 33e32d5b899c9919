/*
 * Helpers for the contact, group, score and coin tests, whose screens are fragments stacked in one
 * activity. Lookups go through current().getView(), so the top fragment's view wins over views
 * with the same id further down. Each UI action ends with idle(), so that work queued on the main
 * looper runs before the next check. call() plays another client by sending a GET straight to the
 * stub server and returns only its Result field.
 */
package com.solnemex.android.beauty.member;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solnemex.android.beauty.AppTest;
import com.solnemex.android.beauty.R;

import stubserver.StubServer;

/** Helpers of the contact, group, score and coin job tests: stacked fragments share view ids. */
public abstract class MemberJobTest extends AppTest {

	/** A view of the top fragment. */
	protected View find(int id) {
		// Searching only the top fragment's view avoids picking up a view with the same id in a
		// fragment below it.
		return current().getView().findViewById(id);
	}

	protected void fill(int id, String text) {
		((EditText) find(id)).setText(text);
		// Lets the main looper run whatever the text change queued before the caller goes on.
		idle();
	}

	protected void press(int id) {
		find(id).performClick();
		idle();
	}
	protected String shown(int id) {
		return ((TextView) find(id)).getText().toString();
	}

	/** A row as the list's adapter builds it, with its buttons' listeners. */
	protected View row(ListView list, int position) {
		// Passing null as the convertView makes the adapter inflate a new row on every call. The
		// row therefore shows the adapter's current data, but it is not the view on screen.
		return list.getAdapter().getView(position, null, list);
	}

	protected String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	protected void waitForCount(final ListView list, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter stays null until data first arrives, so even waitForCount(list, 0)
				// waits for the first load.
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
	}

	/** Waits for the app's dialog asking question and presses 确定. */
	protected void confirm(final String question) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The latest dialog may be null, or may not be a question dialog. The wait passes
				// only when it is showing, has tv_question, and that text matches.
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				TextView tv = dialog == null ? null : (TextView) dialog.findViewById(R.id.tv_question);
				return tv != null && dialog.isShowing() && tv.getText().toString().equals(question);
			}
		});
		// Presses the dialog's btn_enter, then lets the resulting work run.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_enter).performClick();
		idle();
	}

	/** A request to the back end as another client sends it; returns its Result. */
	protected String call(String path, Object... params) throws Exception {
		// params are read as name/value pairs. For example, ("memberId", 5, "groupName", "A")
		// gives ?memberId=5&groupName=A. Only values are URL-encoded, as UTF-8 and through
		// String.valueOf so that ints work. An odd count throws ArrayIndexOutOfBoundsException.
		StringBuilder url = new StringBuilder("http://127.0.0.1:" + StubServer.PORT + path);
		for (int i = 0; i < params.length; i += 2) {
			url.append(i == 0 ? "?" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		InputStream in = connection.getInputStream();
		// The "\\A" delimiter makes the whole body a single token. An empty body makes next()
		// throw.
		String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(body).getString("Result");
	}

	/**
	 * Resolves a member's server id from its mobile, as the endpoints expect.
	 */
	protected int id(String mobile) {
		return server.member(mobile).id;
	}
}
