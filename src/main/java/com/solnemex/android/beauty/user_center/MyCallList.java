/*
 * Shows the current member's calls as a paged, pull-to-refresh list inside ActivityMain.
 * onCreateView builds the list and adapter, creates the PageList and starts loading page 1.
 * onRefresh and onLoadMore move curPage and call loadOrderData, which fetches one page on a worker
 * thread and posts it to mHandler. The handler appends that page to myCallList, pushes a copy into
 * the adapter and clears the isRefreshing and isLoadingMore flags, which keep a refresh and a
 * load-more from running together. Tapping a row opens OrderResponseMemberList for that order.
 */
package com.solnemex.android.beauty.user_center;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.solnemex.android.beauty.entity.DriverOrder;
import com.solnemex.android.beauty.entity.Member;
import com.solnemex.android.beauty.entity.Order;
import com.solnemex.android.beauty.entity.PageList;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCallList extends Fragment implements PullDownListView.OnRefreshListioner
{

	private ListView mListView;
	private ActivityMain activity;
	private PullDownListView listView;
	private ProgressDialog mProgressDialog;
	private DriverApp myApp;
	private ViewLoading viewLoading;
	/**
	 * Holds every order loaded so far across pages; only mHandler appends to it, and the adapter
	 * shows a clone taken at each setList call.
	 */
	private ArrayList<Order> myCallList = new ArrayList<Order>();
	private MyAdapter adapter;
	/**
	 * Tracks the page to request; it is created in onCreateView, so loadOrderData must not run
	 * before that.
	 */
	private PageList pageList;   
	
	/**
	 * Message code that mHandler matches for a finished page load.
	 */
	private final int WHAT_LOAD_DATA_LIST = 1301;
	private final int WHAT_ARG1_ERROR = 201;
	private final int WHAT_ARG1_OK = 202;

    private String driverPhoneNum;
    DriverOrder dealOrder;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		// These casts require the host to be ActivityMain and its application DriverApp, otherwise
		// a ClassCastException is thrown here.
		this.activity = (ActivityMain) getActivity();
		this.myApp = (DriverApp) activity.getApplication();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}	

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}



	/**
	 * Fetches the page given by pageList.getCurPage() off the main thread and always posts a
	 * result, even an empty one, so the handler can end the refresh or load-more state.
	 */
	private void loadOrderData()
	{
		new Thread()
		{
			public void run()
			{
				// filled here, handed to the list on the main thread with the notify
				final List<Order> loaded = new ArrayList<Order>();
				// Only the first page swaps in the full-screen loading view; later pages leave the
				// current rows visible.
				if (pageList.getCurPage() == 1)
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							viewLoading.showLoading();
						}
					});
				}

				try
				{
					Member curMember = myApp.getCurMember();
					String url = "http://203.0.113.10:8880/app/myCallList.faces?memberId=" + curMember.getId() +  "&curPage="
							+ pageList.getCurPage();

					log("url==" + url);
					// A null result makes the getString below throw a NullPointerException, which
					// the outer catch absorbs; the finally block still posts the empty list.
					JSONObject result = Utils.doHttpGet(activity, url);

					String resultCode = null;
					try
					{
						resultCode = result.getString("Result");
					} 

					catch (JSONException e)
					{
						e.printStackTrace();
					} 

					log("resultCode:==" + resultCode);

					// A missing Result field leaves resultCode null and is treated like
					// server_error; any code not listed here adds nothing and shows no toast.
					if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error"))
					{
						Utils.toastServerError(activity);
					} else if (TextUtils.equals(resultCode, "network_error"))
					{
						Utils.toastNetworkError(activity);
					} else if (TextUtils.equals(resultCode, "OK"))
					{
						// An OK reply without the array counts as an empty page.
						if (result.has("myCallList"))
						{
							JSONArray orderArray = result.getJSONArray("myCallList");

							for (int i = 0; i < orderArray.length(); i++)
							{
								JSONObject json = orderArray.getJSONObject(i);
								Order order = new Order(json);
								loaded.add(order);
							}
						}
					    log("接收完数据###");
					}

				} 

				catch (Exception e)
				{
					e.printStackTrace();
				} 

				finally
				{
					log("准备更新界面###");
					// Routing the message through mHandler keeps the append to myCallList and
					// every view change on the handler's thread instead of this worker.
					activity.runOnUiThread(new  Runnable() {
					    public void run() 
					         { 
					           mHandler.obtainMessage(WHAT_LOAD_DATA_LIST, loaded).sendToTarget();
					         } 
				        });
				   
				}
			}
		}.start();
	}

	/**
	 * Clears the shown rows first so stale orders vanish while page 1 reloads; isRefreshing then
	 * makes onLoadMore refuse until the handler resets it.
	 */
	private void gotoFirstPage()
	{
		// do refreshing
		myCallList.clear();
		adapter.setList(myCallList);
		pageList.setCurPage(1);
		isRefreshing = true;
		loadOrderData();
	}

	@Override
	public void onRefresh()
	{
		// LOAD FIRST PAGE
		if (!isLoadingMore)
		{
			gotoFirstPage();
		} else
		{
			listView.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore()
	{
		// Example: with page 1 loaded, curPage becomes 2 and the handler appends page 2's rows
		// after page 1's.
		if (!isRefreshing)
		{
			pageList.setCurPage(pageList.getCurPage() + 1);
			isLoadingMore = true;
			loadOrderData();
		} else
		{
			listView.onLoadMoreComplete();
		}
	}

	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.history, container, false);

		viewLoading = (ViewLoading) layout.findViewById(R.id.view_loading);
		listView = (PullDownListView) layout.findViewById(R.id.pullDownlistView);
		listView.setRefreshListioner(this);
		mListView = listView.mListView;
		listView.setAutoLoadMore(true);

		adapter = new MyAdapter(activity);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				log("onItemClick(" + arg2 + ")");

				// arg2 is taken as one past the index in myCallList, so position 1 opens the first
				// order.
				Order order = myCallList.get(arg2 - 1);
				
				if (activity != null)
				{
					OrderResponseMemberList orderResponseMemberList = new OrderResponseMemberList();
					orderResponseMemberList.setOrder(order);
					activity.addFragment(orderResponseMemberList);
				}
			}
		});

		// Page size comes from a string resource; a non-numeric value throws NumberFormatException
		// here.
		String rowPerPageStr = getResources().getString(R.string.row_per_page);
		pageList = new PageList(Integer.parseInt(rowPerPageStr));
		// The first load starts only after pageList exists, because the worker reads its current
		// page.
		loadOrderData();

		return layout;
	}

	private void log(String msg)
	{
		Log.e(getClass().getSimpleName(), msg);
	}

	/**
	 * Handles messages on the looper of the thread that created the fragment.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case WHAT_LOAD_DATA_LIST:
					if (msg.obj != null) {
						// Pages are appended, never replaced; a refresh empties the list
						// beforehand in gotoFirstPage.
						myCallList.addAll((List<Order>) msg.obj);
					}
					log("----loagding---");
					if (adapter != null)
					{
						adapter.setList(myCallList);
					}

					// The no-data view and the no-more toast depend on the whole accumulated list
					// being empty, not on the latest page alone.
					if (myCallList.size() > 0)
					{
						viewLoading.hide();
					} else
					{
						viewLoading.showNoResult("没有数据");

						if (isLoadingMore)
						{
							Utils.toast(activity, "没有更多了", Toast.LENGTH_LONG);
						}
					}

					if (isRefreshing)
					{
						listView.onRefreshComplete();
					}

					if (isLoadingMore)
					{
				    	listView.onLoadMoreComplete();
					}

					// Both flags are cleared on every result so the next refresh or load-more is
					// accepted.
					isRefreshing = false;
					isLoadingMore = false;
					break;
			}
		}
	};

	class MyAdapter extends BaseAdapter
	{
		LayoutInflater mInflater;
		private List<Order> list = new LinkedList<Order>();

		public MyAdapter(Context context)
		{
			super();
			this.mInflater = LayoutInflater.from(context);
		}

		public void setList(ArrayList<Order> datalist)
		{
			if (datalist != null)
			{
				// Keeps a shallow copy, so later changes to myCallList reach the rows only when
				// setList is called again.
				this.list = (List) datalist.clone();
				notifyDataSetChanged();
			}
		}

		public void clearList()
		{
			if (list != null)
			{
				list.clear();
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Order order = list.get(position);

			ViewHolder viewHolder = null;

			// Rows are inflated once and their TextViews cached in a ViewHolder tag; recycled rows
			// reuse them.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.call_order_item, null);

				viewHolder = new ViewHolder();
				viewHolder.tvResponsePeopleNum = (TextView) convertView.findViewById(R.id.tv_response_people_num);
				viewHolder.tvCallType = (TextView) convertView.findViewById(R.id.tv_call_type);
				viewHolder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);

				convertView.setTag(viewHolder);
			} else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (order != null)
			{
				viewHolder.tvResponsePeopleNum.setText(order.getResponseNum() + "");
				viewHolder.tvCallType.setText(order.getServiceItemName());
				viewHolder.tvTime.setText(order.getCreateTimeStr());
				viewHolder.tvAddress.setText(order.getStartAddr());
			}

			return convertView;
		}
	}

	static class ViewHolder
	{
		public TextView tvResponsePeopleNum;
		public TextView tvCallType;
		public TextView tvAddress;
		public TextView tvTime;
	}
}
