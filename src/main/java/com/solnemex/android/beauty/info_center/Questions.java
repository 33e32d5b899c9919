/*
 * Lists hard-coded questions with their answer state and opens a dialog for a tapped question.
 * onCreate fills listNotice, and MyAdapter binds each Notice to a recycled row with date, time,
 * text and an answered/unanswered label. Each row click calls showDialog, which builds an
 * AlertDialog into the shared dialog field. onDestroy dismisses whichever dialog is still held.
 */
package com.solnemex.android.beauty.info_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;

import java.util.ArrayList;

public class Questions extends Fragment {
	
	/**
	 * Answer states stored in Notice.answer; only ANSWER_TYPE_NOT_ANSWERED is treated differently,
	 * while YES and NO both render as answered.
	 */
	private static final int ANSWER_TYPE_NOT_ANSWERED=0,ANSWER_TYPE_YES=1,ANSWER_TYPE_NO=2;
	private ArrayList<Notice> listNotice = new ArrayList<Notice>();
	private ActivityMain activity;
	/**
	 * Holds the most recently shown dialog; each showDialog call replaces it, and every dialog
	 * button dismisses whatever this field refers to at click time.
	 */
	private AlertDialog dialog;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		listNotice.add(new Notice(1411402488537L,"深南大道是否堵车？",ANSWER_TYPE_NOT_ANSWERED));
		listNotice.add(new Notice(1411402488537L,"是否接到开会通知？",ANSWER_TYPE_YES));
		listNotice.add(new Notice(1411402488537L,"昨天的小偷抓到没？",ANSWER_TYPE_NO));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview, null);
		ListView listView = (ListView) view.findViewById(R.id.listview);
		listView.setAdapter(new MyAdapter(getActivity()));
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a still-open dialog from outliving the fragment's window.
		if(dialog!=null){
			dialog.dismiss();
			dialog=null;
		}
	}

	@SuppressLint("NewApi")
	private void showDialog(final Notice notice){
		// Does nothing when the fragment is detached, since both the inflater and the dialog need
		// an activity.
		if(getActivity()!=null){
			// The themed Builder constructor and THEME_DEVICE_DEFAULT_DARK need API 14, so older
			// devices get the default theme.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			    dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
			}else {
				dialog = new AlertDialog.Builder(activity).create();
			}
			View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_layout, null);
			ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
			ibtnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			TextView tvTime = (TextView) layout.findViewById(R.id.tv_time);
			Time t = new Time();
			t.set(notice.time);
			// Unlike the list row, the dialog shows the full date and seconds in one field.
			tvTime.setText(t.format("%Y-%m-%d %H:%M:%S"));
			tvTime.setVisibility(View.VISIBLE);
			
			TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
			tvQuestion.setText(notice.content);
			layout.findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setView(layout);
			dialog.show();
			// Width is 80% of the display width stored on ActivityMain, set after show(); on a
			// 1080-pixel-wide display this is (int)(1080*0.8f) = 864 pixels, with the height
			// wrapping the content.
			dialog.getWindow().setLayout((int)(activity.mDisplayMetrics.widthPixels*0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	class MyAdapter extends BaseAdapter{
		LayoutInflater mInflater;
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
			if(convertView==null){
				convertView = mInflater.inflate(R.layout.item_info_center_questions, null);
				holder=new ViewHolder();
				holder.tvDate = (TextView) convertView.findViewById(R.id.tv_order_status);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tv_context);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				holder.tvType = (TextView) convertView.findViewById(R.id.tv_type);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			final Notice notice = listNotice.get(position);
			Time t = new Time();
			t.set(notice.time);
			holder.tvDate.setText(t.format("%Y年%m月%d日"));
			holder.tvTime.setText(t.format("%H:%M"));
			holder.tvContent.setText(notice.content);
			// Any answer other than ANSWER_TYPE_NOT_ANSWERED gets the answered label in green;
			// unanswered gets the other label in orange.
			holder.tvType.setText((notice.answer==ANSWER_TYPE_NOT_ANSWERED)?"未回答":"已回答");
			holder.tvType.setTextColor(Color.parseColor((notice.answer==ANSWER_TYPE_NOT_ANSWERED)?"#FF9900":"#66cc33"));
			if(notice.answer==ANSWER_TYPE_NOT_ANSWERED){
				convertView.setEnabled(true);
			}else{
				convertView.setEnabled(false);
			}
			// The listener is reattached on each bind so that a recycled row opens the Notice at
			// its current position, not the one it was first built for.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(notice);
				}
			});
			return convertView;
		}
		
	}
	
	class Notice{
		/**
		 * Defaults to unanswered, but the constructor always overwrites it.
		 */
		public int answer=ANSWER_TYPE_NOT_ANSWERED;
		public long time;
		public String content;
		public Notice(long time,String content,int answer){
			this.time = time;
			this.content = content;
			this.answer = answer;
		}
	}
	static class ViewHolder{
		public TextView tvDate;
		public TextView tvTime;
		public TextView tvContent;
		public TextView tvType;
	}
	
}
