/*
 * Shows the member responses for one order in a pull-to-refresh list that pages its data in. The
 * caller must call setOrder before the fragment's view is built, because the first load, in
 * onCreateView, reads the order's id. loadOrderData fetches one page on a worker thread and posts
 * the parsed rows to mHandler, which appends them on the main thread and ends any refresh or
 * load-more. Pull-down, scroll-to-end and an "order_info_change" broadcast all work through the
 * shared page counter, the row list and the isRefreshing/isLoadingMore flags.
 */
package com.solnemex.android.beauty.user_center;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.solnemex.android.beauty.entity.OrderNoticeMember;
import com.solnemex.android.beauty.entity.PageList;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderResponseMemberList extends Fragment implements PullDownListView.OnRefreshListioner{
	/**
	 * Rows backing the adapter; only the main thread changes it (handler, refresh, broadcast), so
	 * the adapter never sees it mid-update.
	 */
	private List<OrderNoticeMember> orderResponseMemberList= new LinkedList<OrderNoticeMember>();
	private ActivityMain activity;
	private DriverApp myApp;
	private MyAdapter adapter;
	DriverOrder dealOrder;
	private PullDownListView listView;    
	private ListView mListView; 
	private ProgressDialog mProgressDialog;
	private Order order;
	private PageList pageList;
	private ViewLoading viewLoading;
	public Order getOrder() {
		return order;
	}
	public void setOrder(Order order) {
		this.order = order;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity and application are cached here; onCreateView, the worker thread and the
		// receiver all rely on them being set first.
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();

		IntentFilter intentFilteAll = new IntentFilter();
		intentFilteAll.addAction("order_info_change");
		// Registered for the fragment's whole life and released in onDestroy, so broadcasts can
		// arrive while the view is gone.
		activity.registerReceiver(commonReplyReceiver, intentFilteAll);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(commonReplyReceiver);
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	BroadcastReceiver commonReplyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			log("commonReplyReceiver onReceive(" + intent + ")");

			if (TextUtils.equals(intent.getAction(),"order_info_change")) {
				log("ORDER_INO_CHANGE");
				// Resets to an empty first page before reloading, the same way gotoFirstPage does,
				// but leaves isRefreshing false because no pull gesture is pending.
				orderResponseMemberList.clear();
				adapter.notifyDataSetChanged();
				pageList.setCurPage(1);
				loadOrderData();
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View	layout = inflater.inflate(R.layout.list_order_response_member, container,false);
		viewLoading = (ViewLoading) layout.findViewById(R.id.view_loading);
		listView = (PullDownListView) layout.findViewById(R.id.pullDownlistView);  
		listView .setRefreshListioner(this);
		mListView = listView.mListView;  
		listView.setAutoLoadMore(true);
		adapter = new MyAdapter(activity);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Positions run one ahead of list indices, so a click at position 1 reads element
				// 0.
				log("onItemClick("+(arg2-1)+")");
				OrderNoticeMember orderNoticeMember = orderResponseMemberList.get(arg2-1);
				if(activity!=null){
					CommentResponseMember commentResponseMember = new CommentResponseMember();
					commentResponseMember.setOrderNoticeMember(orderNoticeMember);
					activity.addFragment(commentResponseMember);
				}

			}
		});
		String rowPerPageStr = getResources().getString(R.string.row_per_page);
		// The page size comes from a string resource and is parsed as an int, so a non-numeric
		// value there throws here.
		pageList = new PageList(Integer.parseInt(rowPerPageStr));
		loadOrderData();
		return layout;
	}

	/**
	 * Fetches the page that pageList currently points to; callers set that page before calling.
	 */
	private void loadOrderData(){


		new Thread(){
			public void run() {
				// filled here, handed to the list on the main thread with the notify
				final List<OrderNoticeMember> loaded = new ArrayList<OrderNoticeMember>();
				// The full-screen loading view appears only for page 1, so load-more keeps the
				// rows already on screen.
				if (pageList.getCurPage() == 1)
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							viewLoading.showLoading();
						}
					});
				try{
					Member curMember = myApp.getCurMember();
					String url="http://203.0.113.10:8880/app/orderResponseMemberList.faces?memberId="+curMember.getId()+"&curPage="+pageList.getCurPage()+"&orderId="+order.getId();
					log("url=="+url);
					JSONObject result = Utils.doHttpGet(activity, url);	
					String resultCode = null;


					// A response without "Result" leaves resultCode null, which the next check
					// treats as a server error.
					try {
						resultCode = result.getString("Result");
					} catch (JSONException e) {
						e.printStackTrace();
					}	
					log("resultCode:=="+resultCode);
					if(TextUtils.isEmpty(resultCode)||TextUtils.equals(resultCode, "server_error")){
						Utils.toastServerError(activity);
					}else if(TextUtils.equals(resultCode, "network_error")){
						Utils.toastNetworkError(activity);
					}else if(TextUtils.equals(resultCode, "OK")){
						// A reply of "OK" that has no array adds nothing, so the handler still
						// runs with an empty batch.
						if(result.has("orderResponseMemberList")){
							JSONArray orderArray = result.getJSONArray("orderResponseMemberList");
							for (int i = 0; i < orderArray.length(); i++) {
								JSONObject json = orderArray.getJSONObject(i);
								OrderNoticeMember order = new OrderNoticeMember(json);
								loaded.add(order);
							}
						}
					}

				}catch (Exception e) {
					e.printStackTrace();
				}
				finally{
					// Posting from finally means the handler runs even after an error, with
					// whatever was parsed so far. This clears the loading flags and ends the
					// refresh spinner.
					mHandler.obtainMessage(WHAT_LOAD_DATA, loaded).sendToTarget();
				}
			}
		}.start();

	}
	private final int WHAT_LOAD_DATA = 101;
	private boolean isRefreshing=false,isLoadingMore=false;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case WHAT_LOAD_DATA:
				// Rows are appended, never replaced, so page 2 follows page 1. A fresh start
				// depends on the list being cleared before the load.
				if (msg.obj != null) {
					orderResponseMemberList.addAll((List<OrderNoticeMember>) msg.obj);
				}
				log("----loagding---");
				if(adapter!=null)
					adapter.notifyDataSetChanged();
				// The no-result view is shown only when the whole list is empty, not when a later
				// page comes back empty.
				if(orderResponseMemberList.size()>0)
					viewLoading.hide();
				else {
					viewLoading.showNoResult("没有数据");
					if(isLoadingMore)
						Utils.toast(activity, "没有更多了", Toast.LENGTH_LONG);
				}
				if(isRefreshing)
					listView.onRefreshComplete();

				if(isLoadingMore)
					listView.onLoadMoreComplete();
				// Both flags are cleared together, so refresh and load-more are allowed again
				// after any load ends.
				isRefreshing = false;
				isLoadingMore = false;

				break;

			default:
				break;
			}
		};
	};


	@Override
	public void onRefresh() {
		// A pull during load-more is ended at once rather than queued, so two loads never run for
		// different pages at the same time.
		if(isLoadingMore){
			listView.onRefreshComplete();
		}else
			gotoFirstPage();
	}
	private void gotoFirstPage(){
		orderResponseMemberList.clear();
		adapter.notifyDataSetChanged();
		pageList.setCurPage(1);
		isRefreshing = true;
		loadOrderData();
	}
	@Override
	public void onLoadMore() {
		// Scrolling to the end during a refresh does nothing but end the footer state. Otherwise
		// the page number is advanced before the fetch, e.g. from 1 to 2.
		if(isRefreshing){
			listView.onLoadMoreComplete();
		}else{
			pageList.setCurPage(pageList.getCurPage()+1);
			isLoadingMore = true;
			loadOrderData();
		}
	}
	class MyAdapter extends BaseAdapter {
		LayoutInflater mInflater ;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context); 
		}
		@Override
		public int getCount() {
			return orderResponseMemberList.size();
		}

		@Override
		public Object getItem(int position) {
			return orderResponseMemberList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so item ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OrderNoticeMember orderNoticeMember = orderResponseMemberList.get(position);

			ViewHolder holder ;
			if(convertView==null){
				convertView = mInflater.inflate(R.layout.item_response_member, null);
				holder = new ViewHolder();
				holder.tvResponsePeopleNum = (TextView) convertView.findViewById(R.id.tv_response_people_num);

				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);

				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			if(orderNoticeMember!=null){

				// A null nickname is shown as an empty string, but a null member would throw here.
				holder.tvResponsePeopleNum.setText(orderNoticeMember.getMember().getNickname()!=null?orderNoticeMember.getMember().getNickname():"");


				holder.tvTime.setText(orderNoticeMember.getResponseTimeStr());

			}
			return convertView;
		}

	}
	static class ViewHolder {
		public TextView tvAddress;
		public TextView tvCallType;
		public TextView tvResponsePeopleNum;
		public TextView tvTime;

	}
	private void log(String msg){
		// Writes every message at error level under the class's simple name.
		Log.e(getClass().getSimpleName(), msg);
	}
}
