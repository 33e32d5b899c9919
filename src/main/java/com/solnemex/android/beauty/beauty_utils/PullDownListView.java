/*
 * Wraps a ListView with a header row and a footer row that run a refresh and load-more cycle with
 * one listener. Every touch on the list passes through onListTouch. It follows a pull that starts
 * at the top, stretches the header's top padding, and calls startRefresh on release. The scroll
 * listener and the footer tap both call startLoadMore. The refreshing and loadingMore flags stop
 * each request from being sent twice. Each flag stays set until the matching onRefreshComplete or
 * onLoadMoreComplete clears it.
 */
package com.solnemex.android.beauty.beauty_utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list with pull-down refresh and load-more. mListView always carries exactly one header row
 * (not an item: item positions start at 1) and one footer row; both are not selectable.
 * Pulling the list down past the header, or tapping the header, asks the listener to refresh;
 * scrolling to the end with auto load-more on (or tapping the footer) asks it to load more.
 * The listener reports the end with onRefreshComplete / onLoadMoreComplete, which may be called
 * at any time.
 */
public class PullDownListView extends LinearLayout {

	public interface OnRefreshListioner {
		void onRefresh();

		void onLoadMore();
	}

	public ListView mListView;

	private TextView tvHeader;
	private TextView tvFooter;
	private OnRefreshListioner refreshListener;
	private boolean autoLoadMore;
	private boolean refreshing;
	private boolean loadingMore;
	/** Y of the touch that may become a pull, -1 when none. */
	private float pullStartY = -1;
	/**
	 * Pixel sizes worked out from dp once, at construction: 12dp of padding above and below both
	 * rows, and a 60dp finger travel needed to refresh.
	 */
	private final int headerPadding;
	private final int pullThreshold;

	public PullDownListView(Context context) {
		this(context, null);
	}

	public PullDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		headerPadding = (int) (12 * density);
		pullThreshold = (int) (60 * density);

		mListView = new ListView(context);
		tvHeader = newRow(context, "下拉刷新");
		tvHeader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startRefresh();
			}
		});
		tvFooter = newRow(context, "");
		tvFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Both rows are added in the constructor, so they are in place before any adapter is set,
		// which older ListView versions require. With isSelectable false they take no item clicks;
		// their own click listeners handle taps.
		mListView.addHeaderView(tvHeader, null, false);
		mListView.addFooterView(tvFooter, null, false);
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Load-more fires only once scrolling stops with the footer (position getCount() - 1) on
		// screen. A refresh in progress blocks it, and startLoadMore blocks a second request on
		// its own.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a list holding items (more than the header and footer rows) loads more.
				if (scrollState == SCROLL_STATE_IDLE && autoLoadMore && !refreshing
						&& view.getCount() > 2 && view.getLastVisiblePosition() >= view.getCount() - 1) {
					startLoadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
		mListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A true return consumes the event, so the list does not scroll while the header
				// is being stretched. A false return lets the list handle the event as usual.
				return onListTouch(event);
			}
		});
	}

	private TextView newRow(Context context, String text) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.GRAY);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setPadding(0, headerPadding, 0, headerPadding);
		tv.setText(text);
		return tv;
	}

	/**
	 * Follows a drag that starts with the header fully shown: the header grows with the pull and
	 * a pull longer than the threshold refreshes on release.
	 */
	private boolean onListTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull can start from a down event only when the list is already at its top; -1
			// means no pull is being followed.
			pullStartY = atTop() ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (refreshing)
				break;
			// When the drag began lower in the list, the pull starts at the first move seen at the
			// top. So scrolling back up and then continuing downward still stretches the header.
			if (pullStartY < 0) {
				if (atTop())
					pullStartY = event.getY();
				break;
			}
			// The header grows by half the finger's travel: a 200px drag adds 100px of padding.
			// The prompt compares about the full travel (pull * 2) with pullThreshold, like the
			// release check below.
			int pull = (int) (event.getY() - pullStartY) / 2;
			if (pull > 0) {
				tvHeader.setPadding(0, headerPadding + pull, 0, headerPadding);
				tvHeader.setText(pull * 2 > pullThreshold ? "松开刷新" : "下拉刷新");
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only an ACTION_UP after a pull longer than pullThreshold refreshes; a cancel just
			// resets. The padding is reset on every path, so the header always shrinks back.
			boolean pulled = pullStartY >= 0 && !refreshing
					&& event.getY() - pullStartY > pullThreshold;
			pullStartY = -1;
			tvHeader.setPadding(0, headerPadding, 0, headerPadding);
			if (pulled && event.getAction() == MotionEvent.ACTION_UP) {
				startRefresh();
				return true;
			}
			// While refreshing, the text set by startRefresh stays until onRefreshComplete.
			if (!refreshing)
				tvHeader.setText("下拉刷新");
			break;
		}
		return false;
	}

	private boolean atTop() {
		// At top means the header (position 0) is the first visible row and its top edge is not
		// scrolled above the list. A list with no children counts as at top.
		return mListView.getFirstVisiblePosition() == 0
				&& (mListView.getChildCount() == 0 || mListView.getChildAt(0).getTop() >= 0);
	}

	private void startRefresh() {
		// With no listener nothing happens and the flag stays clear, so a later pull or tap can
		// still start a refresh.
		if (refreshing || refreshListener == null)
			return;
		refreshing = true;
		tvHeader.setText("正在刷新…");
		refreshListener.onRefresh();
	}

	private void startLoadMore() {
		if (loadingMore || refreshListener == null)
			return;
		loadingMore = true;
		tvFooter.setText("正在加载…");
		refreshListener.onLoadMore();
	}

	public void setRefreshListioner(OnRefreshListioner listener) {
		this.refreshListener = listener;
	}

	/**
	 * The footer is blank while auto loading is on and shows a tap prompt while it is off. Its
	 * loading text is left alone while a load runs.
	 */
	public void setAutoLoadMore(boolean autoLoadMore) {
		this.autoLoadMore = autoLoadMore;
		if (!loadingMore)
			tvFooter.setText(autoLoadMore ? "" : "点击加载更多");
	}

	public void onRefreshComplete() {
		refreshing = false;
		tvHeader.setText("下拉刷新");
		// The padding is reset too, in case the header was still stretched when the refresh ended.
		tvHeader.setPadding(0, headerPadding, 0, headerPadding);
	}

	public void onLoadMoreComplete() {
		loadingMore = false;
		tvFooter.setText(autoLoadMore ? "" : "点击加载更多");
	}

}
