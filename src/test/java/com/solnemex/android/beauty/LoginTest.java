/*
 * Logs in a fresh number end to end, then checks that the server created the member and that the
 * app saved the phone number in its preferences.
 */
package com.solnemex.android.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Log in with phone number and SMS code. */
public class LoginTest extends AppTest {

	@Test
	public void logsInWithIssuedCode() throws Exception {
		login("13800000001");
		assertNotNull(server.member("13800000001"));
		assertEquals("13800000001", activity.prefs.getString("register_phone_num", ""));
	}
}
