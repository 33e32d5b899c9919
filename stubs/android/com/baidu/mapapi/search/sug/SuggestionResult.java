// Stand-in for the Baidu search SDK's SuggestionResult: place names completing a keyword.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class SuggestionResult extends SearchResult {

	/**
	 * The SDK's SuggestionInfo also carries a point and a uid; this one has neither.
	 */
	public static class SuggestionInfo {
		public String key;
		public String city;
		public String district;

		@Override
		public String toString() {
			return key + " (" + city + district + ")";
		}
	}

	ArrayList<SuggestionInfo> suggestions;

	/** The suggestions (an ArrayList), or null when nothing matched. */
	public List<SuggestionInfo> getAllSuggestions() {
		return suggestions;
	}

	@Override
	public String toString() {
		return "SuggestionResult(" + error + ", " + suggestions + ")";
	}
}
