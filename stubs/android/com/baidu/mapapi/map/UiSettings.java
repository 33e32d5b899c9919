// Stand-in for the Baidu Map SDK's UiSettings: the plain map draws no compass, so there is nothing to switch.
package com.baidu.mapapi.map;

public class UiSettings {

	public void setCompassEnabled(boolean enabled) {
	}
}
