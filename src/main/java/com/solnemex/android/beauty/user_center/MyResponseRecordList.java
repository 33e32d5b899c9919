/*
 * Shows the current member's response records as a paged, pull-to-refresh list, using the same
 * loading flow as the call list. onCreateView sets up the list and starts page 1, onRefresh and
 * onLoadMore adjust curPage, and loadOrderData fetches a page on a worker thread and hands it to
 * mHandler. The adapter reads myResponseRecordList directly, so the handler only appends and calls
 * notifyDataSetChanged. Each row shows the order's time, caller and service item, plus either the
 * comment text or an icon chosen by service type, and tapping a row opens ResponseDetail for that
 * record.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.PullDownListView;
import com.solnemex.android.beauty.beauty_utils.ServiceTypeEnum;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.ViewLoading;
import com.solnemex.android.beauty.entity.DriverOrder;
import com.solnemex.android.beauty.entity.Member;
import com.solnemex.android.beauty.entity.OrderNoticeMember;
import com.solnemex.android.beauty.entity.PageList;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyResponseRecordList extends Fragment implements PullDownListView.OnRefreshListioner
{

	private ListView mListView;
	private ActivityMain activity;
	private PullDownListView listView;
	private ProgressDialog mProgressDialog;
	private DriverApp myApp;
	private ViewLoading viewLoading;
	/**
	 * Collects records from every loaded page and backs the adapter; it is changed only by
	 * gotoFirstPage and mHandler.
	 */
	private List<OrderNoticeMember> myResponseRecordList = new LinkedList<OrderNoticeMember>();
	private MyAdapter adapter;
	private PageList pageList;   
	
	/**
	 * Message code matched by mHandler for a finished page.
	 */
	private final int WHAT_LOAD_DATA = 101;

    DriverOrder dealOrder;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		// These casts require the host to be ActivityMain and its application DriverApp.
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
	 * Fetches one page and always posts the collected records from the finally block, so the flags
	 * are reset even after a network or parse failure.
	 */
	private void loadOrderData()
	{
		new Thread()
		{
			public void run()
			{
				// filled here, handed to the list on the main thread with the notify
				final List<OrderNoticeMember> loaded = new ArrayList<OrderNoticeMember>();
				// Only page 1 shows the full-screen loading view.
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
					String url = "http://203.0.113.10:8880/app/myResponseRecordList.faces?memberId=" + curMember.getId() +  "&curPage="
							+ pageList.getCurPage();

					log("url==" + url);
					// A null result makes getString below throw a NullPointerException, caught by
					// the outer catch, and the empty list is still posted.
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

					// An empty or missing Result is treated as a server error; unlisted codes add
					// nothing and show no toast.
					if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error"))
					{
						Utils.toastServerError(activity);
					} else if (TextUtils.equals(resultCode, "network_error"))
					{
						Utils.toastNetworkError(activity);
					} else if (TextUtils.equals(resultCode, "OK"))
					{
						if (result.has("myResponseRecordList"))
						{
							JSONArray orderArray = result.getJSONArray("myResponseRecordList");

							for (int i = 0; i < orderArray.length(); i++)
							{
								JSONObject json = orderArray.getJSONObject(i);
								OrderNoticeMember order = new OrderNoticeMember(json);
								loaded.add(order);
							}
						}
					}

				} 

				catch (Exception e)
				{
					e.printStackTrace();
				} 

				finally
				{
					// sendToTarget queues the message on mHandler's looper, so the shared list is
					// changed on that thread, not on this worker.
					mHandler.obtainMessage(WHAT_LOAD_DATA, loaded).sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * Empties the backing list and notifies at once so no stale rows show, then reloads page 1
	 * with isRefreshing set to block load-more.
	 */
	private void gotoFirstPage()
	{
		// do refreshing
		myResponseRecordList.clear();
		adapter.notifyDataSetChanged();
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
		if (!isRefreshing)
		{
			// Example: from page 2, curPage becomes 3 and its records are appended after the first
			// two pages.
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
		View layout = inflater.inflate(R.layout.list_order_response_member, container, false);

		viewLoading = (ViewLoading) layout.findViewById(R.id.view_loading);
		listView = (PullDownListView) layout.findViewById(R.id.pullDownlistView);
		listView.setRefreshListioner(this);
		mListView = listView.mListView;
	
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				log("onItemClick(" + arg2 + ")");
                
				// arg2 is taken as one past the list index, so position 1 opens the first record.
				OrderNoticeMember orderNoticeMember = myResponseRecordList.get(arg2 - 1);

				if (activity != null)
				{
					ResponseDetail responseDetail = new ResponseDetail();
					responseDetail.setOrderNoticeMember(orderNoticeMember);
					activity.addFragment(responseDetail);
				}
			}
		});
		listView.setAutoLoadMore(true);
		adapter = new MyAdapter(activity);
		mListView.setAdapter(adapter);

		String rowPerPageStr = getResources().getString(R.string.row_per_page);
		// Page size comes from a string resource and must parse as an int.
		pageList = new PageList(Integer.parseInt(rowPerPageStr));
		loadOrderData();

		return layout;
	}

	private void log(String msg)
	{
		Log.e(getClass().getSimpleName(), msg);
	}

	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case WHAT_LOAD_DATA:
					if (msg.obj != null) {
						// Appends rather than replaces; a refresh has already emptied the list.
						myResponseRecordList.addAll((List<OrderNoticeMember>) msg.obj);
					}
					log("----loagding---");
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}

					// The no-data view and the no-more toast depend on the whole list being empty,
					// not on the latest page.
					if (myResponseRecordList.size() > 0)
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

	/**
	 * Reads myResponseRecordList directly, so any change to that list must be followed by
	 * notifyDataSetChanged before the ListView lays out again.
	 */
	class MyAdapter extends BaseAdapter
	{
		LayoutInflater mInflater;
		

		public MyAdapter(Context context)
		{
			super();
			this.mInflater = LayoutInflater.from(context);
		}

		
		@Override
		public int getCount()
		{
			return myResponseRecordList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return myResponseRecordList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			OrderNoticeMember  orderNoticeMember = myResponseRecordList.get(position);

			ViewHolder viewHolder = null;

			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.item_response_record, null);

				viewHolder = new ViewHolder();
                viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				viewHolder.tvCallType= (TextView) convertView.findViewById(R.id.tv_call_type);
				viewHolder.tvCaller= (TextView) convertView.findViewById(R.id.tv_caller);
				viewHolder.tvCommentContent= (TextView) convertView.findViewById(R.id.tv_comment_content) ;
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				convertView.setTag(viewHolder);
			} else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			if (orderNoticeMember != null)
			{
				// getOrder() and its getMember() must be non-null for every record, or these lines
				// throw.
				viewHolder.tvTime.setText(orderNoticeMember.getOrder().getCreateTimeStr());
				viewHolder.tvCaller.setText(orderNoticeMember.getOrder().getMember().getNickname());
				viewHolder.tvCallType.setText(orderNoticeMember.getOrder().getServiceItemName());

				// A null comment time marks a record with no comment yet: fixed text is shown and
				// the icon hidden.
				if (orderNoticeMember.getCommentTimeStr() == null){
					viewHolder.tvCommentContent.setText("他还未给评价");
					viewHolder.tvCommentContent.setVisibility(View.VISIBLE);
					viewHolder.imageView.setVisibility(View.GONE);
				}
				else { //不为空
					// With a comment time and non-empty text, the text is shown and the icon
					// hidden.
					if (!TextUtils.isEmpty(orderNoticeMember.getCommentContent())){  
						viewHolder.imageView.setVisibility(View.GONE);
						viewHolder.tvCommentContent.setText(orderNoticeMember.getCommentContent());
						viewHolder.tvCommentContent.setVisibility(View.VISIBLE);
					}else {   //评论为空格， 显示图片
						// For empty comment text, zbfw and jyyl show the good drawable and jjhj
						// the collect drawable, leaving the text view untouched; thqb and group
						// hide the icon and set the empty text. For other service types neither
						// view is changed in this call.
						if (orderNoticeMember.getOrder().getServiceType().equals(ServiceTypeEnum.zbfw.getEName()) || orderNoticeMember.getOrder().getServiceType().equals(ServiceTypeEnum.jyyl.getEName())) {
							viewHolder.imageView.setVisibility(View.VISIBLE);
							viewHolder.imageView.setImageResource(R.drawable.good);
						}else if(orderNoticeMember.getOrder().getServiceType().equals(ServiceTypeEnum.jjhj.getEName())){
							viewHolder.imageView.setVisibility(View.VISIBLE);
							viewHolder.imageView.setImageResource(R.drawable.collect);
					    }else if(orderNoticeMember.getOrder().getServiceType().equals(ServiceTypeEnum.thqb.getEName()) || orderNoticeMember.getOrder().getServiceType().equals(ServiceTypeEnum.group.getEName())){
                           viewHolder.imageView.setVisibility(View.GONE);
                           viewHolder.tvCommentContent.setText(orderNoticeMember.getCommentContent());
   						   viewHolder.tvCommentContent.setVisibility(View.VISIBLE);
						  }
					   }
				 }
			   }
		    return convertView;
		   }
	     }
	    
	 /**
	  * Caches a row's views in its tag so getView skips findViewById on recycled rows.
	  */
	 static class ViewHolder
	  {
		public TextView tvTime;
		public TextView tvCallType;
		public TextView tvCaller;
		public TextView tvCommentContent;
		public ImageView imageView;
	  }
}
