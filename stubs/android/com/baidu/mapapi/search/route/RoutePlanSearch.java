// Stand-in for the Baidu search SDK's RoutePlanSearch: a driving search answers with the straight
// line from start to end, later on the main thread.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import stubmap.Places;

public class RoutePlanSearch {

	private OnGetRoutePlanResultListener listener;
	private boolean destroyed;

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Only driving is answered; the listener's walking and transit callbacks are never called by
	 * this stub.
	 */
	public boolean drivingSearch(DrivingRoutePlanOption option) {
		if (destroyed || option == null || option.from == null || option.to == null)
			return false;
		final DrivingRouteResult result = new DrivingRouteResult();
		if (option.from.location != null && option.to.location != null) {
			result.routeLines.add(new DrivingRouteLine(option.from.location, option.to.location));
			result.error = SearchResult.ERRORNO.NO_ERROR;
		}
		Places.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null)
					listener.onGetDrivingRouteResult(result);
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
		listener = null;
	}
}
