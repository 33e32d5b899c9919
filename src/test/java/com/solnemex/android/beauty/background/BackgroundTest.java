/*
 * Checks the app's background work against the stub server and Robolectric's shadows. A device fix
 * is geocoded, stored in preferences and announced by broadcast. A logged-in member is brought
 * online over XMPP and has its fix uploaded. A lost network while no task is running raises the
 * application's counter.
 */
package com.solnemex.android.beauty.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.baidu.location.BDLocation;
import com.solnemex.android.beauty.AppTest;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.ReceiverNetworkStatusChanged;

import stubserver.Store;

/** The location service; the online check and GPS upload; the XMPP login; the network-status receiver. */
public class BackgroundTest extends AppTest {

	@Test
	public void fixIsGeocodedSavedAndBroadcast() throws Exception {
		startMain();
		fix(22.2712, 113.5668);
		// The location service handles the fix asynchronously, so the test polls for a current
		// location before reading it.
		waitFor(() -> activity.mService.getCurrentlocation() != null);
		BDLocation location = activity.mService.getCurrentlocation();
		assertEquals("广东省珠海市香洲区凤凰北路88号", location.getAddrStr());
		assertEquals("珠海市", location.getCity());
		assertEquals("140", location.getCityCode());
		assertEquals("珠海市", activity.mService.getThisCity());
		// Coordinates are stored in prefs as strings, under the app's own key spellings.
		assertEquals("22.2712", activity.prefs.getString("location_last_latitude", null));
		assertEquals("113.5668", activity.prefs.getString("location_last_longtitude", null));
		boolean sent = false;
		// Every broadcast recorded by the shadow application is scanned; one intent with the
		// action is enough.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			sent |= "action_location_received".equals(intent.getAction());
		}
		assertTrue(sent);
	}

	@Test
	public void onlineCheckLogsInToXmppAndUploadsGps() throws Exception {
		login("13800000052");
		fix(23.1372, 113.3268);
		// the first check finds the member offline and logs in to XMPP; a later one uploads the fix
		waitFor(() -> server.xmpp().onlineUsers().contains("13800000052"));
		final Store.Member me = server.member("13800000052");
		// The member's latitude stays null on the server until the upload arrives, so this wait is
		// for the upload, not for the XMPP login.
		waitFor(() -> me.lati != null);
		assertEquals(23.1372, me.lati, 1e-9);
		assertEquals(113.3268, me.longi, 1e-9);
		// This fix lies in a different city from the first test's, and the stored city code is
		// 257, not 140.
		assertEquals("257", me.cityCode);
	}

	/** The network drops while no task of the app is running; the drop is counted. */
	@Test
	public void networkLossWithNoTaskIsCounted() throws Exception {
		DriverApp app = (DriverApp) RuntimeEnvironment.getApplication();
		// A null active network makes the connection appear down when the receiver is called
		// directly.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new ReceiverNetworkStatusChanged().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(1, app.getReceivedNetworkNotAvailableCount());
	}
}
