/*
 * Shows the current member's news as a paged list with pull-to-refresh. onCreateView builds the
 * adapter and a PageList sized from row_per_page, then loads page 1; onRefresh restarts at page 1
 * and onLoadMore moves to the next page, and each starts a TaskLoadNews. The task fetches one page
 * in the background. On the main thread it appends the parsed items to newsList, hands a copy to
 * the adapter and closes whichever gesture was running. isRefreshing and isLoadingMore keep the
 * two gestures from overlapping, and a tapped item opens NewsDetail.
 */
package com.solnemex.android.beauty.user_center;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.PullDownListView;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.ViewLoading;
import com.solnemex.android.beauty.entity.Member;
import com.solnemex.android.beauty.entity.News;
import com.solnemex.android.beauty.entity.PageList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息中心：分页列出新闻（newsList.faces），点击打开 NewsDetail。
 */
public class NewsList extends Fragment implements PullDownListView.OnRefreshListioner {

	private ActivityMain activity;
	private DriverApp myApp;
	private PullDownListView listView;
	private ListView mListView;
	private ViewLoading viewLoading;
	/**
	 * Collects every page loaded since the last refresh; the adapter only ever receives copies of
	 * it.
	 */
	private ArrayList<News> newsList = new ArrayList<News>();
	private MyAdapter adapter;
	/**
	 * Holds the page number sent as curPage; it is created in onCreateView, so loadNews cannot run
	 * before the view exists.
	 */
	private PageList pageList;
	/**
	 * Holds only the most recent task; onDestroy cancels it.
	 */
	private TaskLoadNews mTaskLoadNews;

	/**
	 * Each gesture refuses to start while the other's flag is set, and onPostExecute clears both
	 * flags after every load.
	 */
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast means this fragment works only inside ActivityMain, whose addFragment opens the
		// detail screen.
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.history, container, false);

		viewLoading = (ViewLoading) layout.findViewById(R.id.view_loading);
		listView = (PullDownListView) layout.findViewById(R.id.pullDownlistView);
		listView.setRefreshListioner(this);
		// The adapter and the item clicks go to the ListView inside the pull-down wrapper, not to
		// the wrapper itself.
		mListView = listView.mListView;
		listView.setAutoLoadMore(true);

		adapter = new MyAdapter(activity);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Because of the instanceof check, a position that does not hold a News item opens
				// nothing.
				Object item = parent.getItemAtPosition(position);
				log("onItemClick(" + position + ")");
				if (item instanceof News) {
					NewsDetail newsDetail = new NewsDetail();
					newsDetail.setNews((News) item);
					activity.addFragment(newsDetail);
				}
			}
		});

		String rowPerPageStr = getResources().getString(R.string.row_per_page);
		// Integer.parseInt throws NumberFormatException if the resource is not a plain integer.
		pageList = new PageList(Integer.parseInt(rowPerPageStr));
		loadNews();

		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTaskLoadNews != null) {
			mTaskLoadNews.cancel(true);
			mTaskLoadNews = null;
		}
	}

	private void loadNews() {
		// Only the first page shows the full loading view; later pages load while the list stays
		// visible.
		if (pageList.getCurPage() == 1) {
			viewLoading.showLoading();
		}
		mTaskLoadNews = new TaskLoadNews();
		mTaskLoadNews.execute(pageList.getCurPage());
	}

	@Override
	public void onRefresh() {
		// A refresh is refused while a load-more runs, but the pull-down indicator is still closed
		// so it does not keep spinning.
		if (!isLoadingMore) {
			// The list is emptied before the request, so page 1 replaces the old items instead of
			// adding to them.
			newsList.clear();
			adapter.setList(newsList);
			pageList.setCurPage(1);
			isRefreshing = true;
			loadNews();
		} else {
			listView.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore() {
		if (!isRefreshing) {
			// The page advances before the request: after page 2 is shown, a load-more asks for
			// curPage=3, and that number stays even if the page comes back empty.
			pageList.setCurPage(pageList.getCurPage() + 1);
			isLoadingMore = true;
			loadNews();
		} else {
			listView.onLoadMoreComplete();
		}
	}

	private class TaskLoadNews extends AsyncTask<Integer, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Integer... params) {
			// The member id for the memberId query parameter is read on the background thread.
			Member curMember = myApp.getCurMember();
			String url = "http://203.0.113.10:8880/app/newsList.faces?memberId=" + curMember.getId()
					+ "&curPage=" + params[0];
			log("url==" + url);
			return Utils.doHttpGet(activity, url);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			String resultCode = null;
			try {
				// A result without a string Result leaves resultCode null, and the empty check
				// below then reports it as a server error.
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			log("resultCode:==" + resultCode);

			// Counts this page's items, so an empty load-more can be told apart from an empty
			// list.
			int received = 0;
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				try {
					if (result.has("newsList")) {
						JSONArray newsArray = result.getJSONArray("newsList");
						for (int i = 0; i < newsArray.length(); i++) {
							newsList.add(new News(newsArray.getJSONObject(i)));
						}
						// Set only after every item has parsed; if one fails, the items before it
						// stay added but received stays 0.
						received = newsArray.length();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}

			// Runs whatever the outcome, so after an error the list is redrawn as it was.
			adapter.setList(newsList);
			// Judged on the whole accumulated list: a failed load-more keeps the existing items
			// visible, while an empty first page shows the no-result message.
			if (newsList.size() > 0) {
				viewLoading.hide();
			} else {
				viewLoading.showNoResult("没有消息");
			}
			if (isLoadingMore && received == 0) {
				Utils.toast(activity, "没有更多了", Toast.LENGTH_LONG);
			}
			// Only the indicator of the gesture that started this load is closed; the first load
			// sets neither flag.
			if (isRefreshing) {
				listView.onRefreshComplete();
			}
			if (isLoadingMore) {
				listView.onLoadMoreComplete();
			}
			isRefreshing = false;
			isLoadingMore = false;
		}
	}

	class MyAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		private List<News> list = new ArrayList<News>();

		public MyAdapter(Context context) {
			super();
			this.mInflater = LayoutInflater.from(context);
		}

		public void setList(ArrayList<News> datalist) {
			if (datalist != null) {
				// Copies the list, so later additions to newsList reach the screen only through
				// another setList call; a null list is ignored.
				this.list = new ArrayList<News>(datalist);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids change with every refresh.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			News news = list.get(position);
			ViewHolder viewHolder = null;
			// A recycled row brings its cached ViewHolder, so findViewById runs only once per
			// inflated row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_news, null);
				viewHolder = new ViewHolder();
				viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_news_title);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_news_time);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tvTitle.setText(news.getTitle());
			viewHolder.tvTime.setText(news.getCreateTimeStr());
			return convertView;
		}
	}

	static class ViewHolder {
		public TextView tvTitle;
		public TextView tvTime;
	}

	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}
}
