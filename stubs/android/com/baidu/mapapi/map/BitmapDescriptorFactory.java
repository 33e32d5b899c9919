// Stand-in for the Baidu Map SDK's BitmapDescriptorFactory: needs no Context (it is used in field
// initialisers); the resource or view is only kept and drawn by MapView.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId, null);
	}

	public static BitmapDescriptor fromView(View view) {
		return new BitmapDescriptor(0, view);
	}
}
