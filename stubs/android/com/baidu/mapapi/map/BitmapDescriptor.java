// Stand-in for the Baidu Map SDK's BitmapDescriptor: remembers the drawable resource or the view
// that a marker shows; MapView draws it.
package com.baidu.mapapi.map;

import android.view.View;

public final class BitmapDescriptor {

	final int resId;
	final View view;

	BitmapDescriptor(int resId, View view) {
		this.resId = resId;
		this.view = view;
	}
}
