package com.solnemex.android.beauty;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's own resources reach Robolectric (aapt output, test_config.properties). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {

	@Test
	public void readsAppStrings() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("万能管家", context.getString(R.string.app_name));
		assertEquals("127.0.0.1:8880", context.getString(R.string.server_address));
		assertEquals(10, Integer.parseInt(context.getString(R.string.row_per_page)));
		assertEquals(5222, Integer.parseInt(context.getString(R.string.openfire_port)));
	}
}
