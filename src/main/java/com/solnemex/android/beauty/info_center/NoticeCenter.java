/*
 * Shows a read-only list of hard-coded notices grouped by day. onCreate fills listNotice, and
 * MyAdapter binds each Notice into a recycled row holding a date header, a time and the text. The
 * header is shown only when the row's day differs from the row above.
 */
package com.solnemex.android.beauty.info_center;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;

import java.util.ArrayList;

public class NoticeCenter extends Fragment {
	
	private ArrayList<Notice> listNotice = new ArrayList<Notice>();
	private ActivityMain activity;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		// Sample entries with fixed millisecond timestamps; the first two share one timestamp, so
		// the second row never shows its own date header.
		listNotice.add(new Notice(1411402488537L,"您的支付宝账号未通过验证，请查看！"));
		listNotice.add(new Notice(1411402488537L,"您天晚上有大雨，请注意安全！！"));
		listNotice.add(new Notice(1411401488537L,"您提现的300元人币已到账，请查收！"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview,null);
		ListView listView = (ListView) view.findViewById(R.id.listview);
		listView.setAdapter(new MyAdapter(activity));
		// Disabling the ListView means its rows do not respond to clicks or selection.
		listView.setEnabled(false);
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	class MyAdapter extends BaseAdapter{
		LayoutInflater mInflater;
		/**
		 * Date of the row before the one being bound, used to hide repeated headers.
		 */
		String lastDate = null;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return listNotice.size();
		}

		@Override
		public Object getItem(int position) {
			return listNotice.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated and its views cached in a ViewHolder tag only when convertView
			// is null; otherwise the cached holder is reused.
			if(convertView==null){
				convertView = mInflater.inflate(R.layout.item_info_center_notice_center, null);
				holder=new ViewHolder();
				holder.tvDate = (TextView) convertView.findViewById(R.id.tv_order_status);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tv_context);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			Notice n = listNotice.get(position);
			Time t = new Time();
			t.set(n.time);
			String thisDate = t.format("%Y年%m月%d日");
			holder.tvDate.setText(thisDate);
			// The previous row's date is recomputed from the list on every call rather than
			// carried between calls, because ListView binds rows in scroll order, not index order;
			// position 0 keeps null and so always shows its header.
			lastDate = null;
			if(position > 0) {
				Time prev = new Time();
				prev.set(listNotice.get(position - 1).time);
				lastDate = prev.format("%Y年%m月%d日");
			}
			// hide the date header when it repeats the previous one
			if(TextUtils.equals(thisDate, lastDate)) {
				holder.tvDate.setVisibility(View.GONE);
			} else {
				// Visibility is set in both branches because a recycled row may arrive with the
				// header hidden from its last use.
				holder.tvDate.setVisibility(View.VISIBLE);
			}
			holder.tvTime.setText(t.format("%H:%M"));
			holder.tvContent.setText(n.content);
			lastDate = thisDate;
			return convertView;
		}
		
	}
	
	class Notice{
		public long time;
		public String content;
		public Notice(long time,String content){
			this.time = time;
			this.content = content;
		}
	}
	static class ViewHolder{
		public TextView tvDate;
		public TextView tvTime;
		public TextView tvContent;
	}
}
