/*
 * Shows a route summary built from intent extras in a single TextView made in code, with no layout
 * resource. The start name, end name and end coordinates are each appended only when present, and
 * with no extras the text is just the heading.
 */
package com.solnemex.android.beauty.map;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.baidu.navisdk.BaiduNaviManager;

/**
 * 导航页。导航引擎不在本应用中，这里只显示路线的起点和终点；返回键关闭。
 */
public class BNavigatorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StringBuilder text = new StringBuilder("导航");
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			log("extras==" + extras);
			String startName = extras.getString(BaiduNaviManager.KEY_START_NAME);
			String endName = extras.getString(BaiduNaviManager.KEY_END_NAME);
			if (startName != null) {
				text.append("\n\n起点：").append(startName);
			}
			if (endName != null) {
				text.append("\n\n终点：").append(endName);
			}
			if (extras.containsKey(BaiduNaviManager.KEY_END_LATITUDE)) {
				// Only the latitude key is checked; getDouble returns 0.0 when the longitude is
				// absent.
				text.append("\n(").append(extras.getDouble(BaiduNaviManager.KEY_END_LATITUDE))
						.append(", ").append(extras.getDouble(BaiduNaviManager.KEY_END_LONGITUDE))
						.append(")");
			}
		}

		TextView tvRoute = new TextView(this);
		tvRoute.setBackgroundColor(Color.WHITE);
		tvRoute.setTextColor(Color.parseColor("#333333"));
		tvRoute.setTextSize(18);
		tvRoute.setGravity(Gravity.CENTER);
		// setPadding takes pixels while setTextSize(18) takes sp, so the text scales with density
		// but the padding does not.
		tvRoute.setPadding(20, 20, 20, 20);
		tvRoute.setText(text);
		setContentView(tvRoute);
	}

	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}
}
