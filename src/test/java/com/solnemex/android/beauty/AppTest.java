/*
 * Shared base for Robolectric tests that run the whole app against StubServer. The server starts
 * once per test class and stops after it. Each test starts ActivityMain through startMain, or
 * through login, which calls it; it then acts with click, type and the view helpers, and waits for
 * background work with waitFor, which idles the main looper between checks. endApp runs after
 * every test: it stops the activity's timer and drops the XMPP connection and the OpenFireManager
 * singleton, so the next test starts without them.
 */
package com.solnemex.android.beauty;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import com.solnemex.android.beauty.user.Home;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Base of the job tests: the stand-in back end runs in the test's JVM; the app starts behind the
 * splash, at ActivityMain, with DriverApp as the application, as the manifest says.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Static because all tests of a class share it; the class-level hooks start and stop it.
	 */
	protected static StubServer server;
	protected ActivityMain activity;
	/**
	 * Lets leave and comeBack call the activity's lifecycle methods directly.
	 */
	protected final Instrumentation host = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * The end of the test's app process, whose statics and threads would otherwise outlive it in
	 * the shared sandbox: its online check stops, its XMPP connection and manager go.
	 */
	@After
	public void endApp() throws Exception {
		if (activity != null) {
			activity.cancelTimeTask();
		}
		// openFireConnection is static and would otherwise reach into the next test run in the
		// same JVM.
		if (OpenFireManager.openFireConnection != null) {
			// without its listener, which would reconnect and log this app's member in again
			Field listeners = org.jivesoftware.smack.Connection.class.getDeclaredField("connectionListeners");
			listeners.setAccessible(true);
			((java.util.Collection<?>) listeners.get(OpenFireManager.openFireConnection)).clear();
			disconnect(OpenFireManager.openFireConnection);
		}
		// The private static uniqueInstance is set to null by reflection, so the next test does
		// not find this test's manager.
		Field instance = OpenFireManager.class.getDeclaredField("uniqueInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Smack's disconnect waits until the server has closed the stream; a test goes on after 2 s at most. */
	protected static void disconnect(org.jivesoftware.smack.Connection connection) throws InterruptedException {
		// disconnect runs on a daemon thread, so a server that never closes the stream cannot hold
		// up the test or keep the JVM alive; join returns after at most 2000 ms.
		Thread closing = new Thread(connection::disconnect);
		closing.setDaemon(true);
		closing.start();
		closing.join(2000);
	}

	/** The host's part: the location service DriverApp starts is created and bound, then ActivityMain. */
	protected ActivityMain startMain() throws Exception {
		DriverApp app = (DriverApp) RuntimeEnvironment.getApplication();
		// The service is built by hand and its binder registered with the shadow application, so
		// the bindService call on ActivityMain's side receives this binder.
		ServiceLocation service = Robolectric.buildService(ServiceLocation.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ServiceLocation.class), service.onBind(null));
		activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Idling runs the work that setup posted before the caller looks at the screen.
		idle();
		return activity;
	}

	/** Logs in through the Login screen with the code the server issued; returns on Home. */
	protected void login(final String mobile) throws Exception {
		// An activity the test has already started is reused.
		if (activity == null) {
			startMain();
		}
		// With nobody logged in, scoreLayout opens Login, as StartTest checks.
		click(R.id.scoreLayout);
		type(R.id.phoneNumEdit, mobile);
		click(R.id.btn_get_vercode);
		// The code request is asynchronous, so this polls the server until it has issued a code to
		// this number.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.lastCode(mobile) != null;
			}
		});
		type(R.id.et_vercode, server.lastCode(mobile));
		click(R.id.btn_next);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both the login flag and Home in the frame are awaited, since either can come
				// first.
				return activity.isLoginedIn() && current() instanceof Home;
			}
		});
	}

	protected Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.framelayout);
	}

	/**
	 * Runs the main looper until cond holds, letting AsyncTasks and server calls finish; a cond that
	 * throws (its views not there yet) counts as not holding until the time is up.
	 */
	protected void waitFor(Callable<Boolean> cond) throws Exception {
		// The budget is 40 seconds; each round idles, checks and sleeps 50 ms, which gives roughly
		// 800 rounds at most.
		long end = System.currentTimeMillis() + 40000;
		while (true) {
			idle();
			try {
				if (cond.call()) {
					return;
				}
			} catch (RuntimeException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(50);
		}
	}

	/** As Android stops the activity the user leaves. */
	protected void leave() {
		// The same order Android uses when the user leaves: pause, save state, then stop.
		host.callActivityOnPause(activity);
		host.callActivityOnSaveInstanceState(activity, new Bundle());
		host.callActivityOnStop(activity);
	}

	/** As Android brings the stopped activity back to the front. */
	protected void comeBack() {
		host.callActivityOnRestart(activity);
		host.callActivityOnStart(activity);
		host.callActivityOnResume(activity);
		idle();
	}

	/** Android's view of the app's process once the user has left it; its importance can be raised again. */
	protected static ActivityManager.RunningAppProcessInfo background(Context app) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		// IMPORTANCE_CACHED makes the process look backgrounded to code that asks ActivityManager;
		// callers can raise importance on the returned object.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		return process;
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast counts, so a matching toast followed by another one does
				// not satisfy the wait.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	protected View view(int id) {
		return activity.findViewById(id);
	}

	protected void click(int id) {
		view(id).performClick();
		idle();
	}

	protected void type(int id, String text) {
		((EditText) view(id)).setText(text);
		idle();
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** A GPS fix as Android's LocationManager hands it to ServiceLocation. */
	protected void fix(double lat, double lng) throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
		idle();
		// The method waits only when the activity has a bound service; otherwise it returns right
		// after idling.
		if (activity != null && activity.mService != null) {
			waitFor(() -> activity.mService.getCurrentlocation() != null);
		}
	}

	/** A form POST to the stand-in back end, as another member's app sends it; the answer's text. */
	protected static String post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		// The \\A delimiter makes next() return the whole body as one token; an empty body makes
		// Scanner throw NoSuchElementException.
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}
}
