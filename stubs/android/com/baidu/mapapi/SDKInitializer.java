// Stand-in for the Baidu Map SDK's SDKInitializer: there is no native engine to load, so it only logs.
package com.baidu.mapapi;

import android.content.Context;
import android.util.Log;

public class SDKInitializer {

	public static void initialize(Context context) {
		Log.i("SDKInitializer", "initialize(): map stand-in, nothing to load");
	}
}
