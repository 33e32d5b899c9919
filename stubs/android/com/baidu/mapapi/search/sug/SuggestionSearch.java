// Stand-in for the Baidu search SDK's SuggestionSearch: answers with the places of stubmap.Places
// in the requested city whose name or address contains the keyword, later on the main thread.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;

import stubmap.Places;

public class SuggestionSearch {

	private OnGetSuggestionResultListener listener;
	private boolean destroyed;

	public static SuggestionSearch newInstance() {
		return new SuggestionSearch();
	}

	public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
		this.listener = listener;
	}

	public boolean requestSuggestion(SuggestionSearchOption option) {
		if (destroyed || option == null || option.keyword == null || option.keyword.length() == 0)
			return false;
		final SuggestionResult result = new SuggestionResult();
		for (Places.Place p : Places.search(option.city, option.keyword)) {
			if (result.suggestions == null) {
				result.suggestions = new ArrayList<SuggestionResult.SuggestionInfo>();
				result.error = SearchResult.ERRORNO.NO_ERROR;
			}
			SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
			info.key = p.name;
			info.city = p.city;
			info.district = p.district;
			result.suggestions.add(info);
		}
		Places.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null)
					listener.onGetSuggestionResult(result);
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
		listener = null;
	}
}
