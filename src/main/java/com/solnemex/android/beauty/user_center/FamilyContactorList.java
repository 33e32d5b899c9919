/*
 * A list screen that shows one member's contacts of one type, fetched page by page from a server
 * over HTTP GET and shown in a pull-down list with refresh and automatic load-more. loadOrderData
 * runs the request on a plain thread and always posts the parsed page to mHandler, which appends
 * it to listHistoryOrder, updates the adapter and loading view, and clears the refresh and
 * load-more flags. Each row can delete its contact, through a confirm dialog and an AsyncTask that
 * reloads from page one on success, or invite it by SMS. A broadcast with action
 * "action_contactor_data_change" also resets the list and reloads page one.
 */
package com.solnemex.android.beauty.user_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.Contactor;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.ContactorType;
import com.solnemex.android.beauty.beauty_utils.Order;
import com.solnemex.android.beauty.beauty_utils.PullDownListView;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.ViewLoading;
import com.solnemex.android.beauty.entity.Member;
import com.solnemex.android.beauty.entity.PageList;

import java.io.IOException;
import java.util.List;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyContactorList extends Fragment implements PullDownListView.OnRefreshListioner{
	
	private ActivityMain activity;
	private DriverApp myApp;
	private ViewLoading viewLoading;
	private PullDownListView listView;
	private String driverPhoneNum;
	private ListView mListView;
	/**
	 * Backing list for MyAdapter; pages are appended in arrival order and it is only cleared when
	 * the list restarts at page one.
	 */
	private ArrayList<Contactor> listHistoryOrder = new ArrayList<Contactor>();
	private ArrayList<DayTotal> listDayTotal = new ArrayList<DayTotal>();
	MediaPlayer mMediaPlayer = null;
	private MyAdapter adapter;
	private AlertDialog dialog;
	String sortOrder = "time DESC";
	private ProgressDialog mProgressDialog;
	private String mProgressDialgTitle;
	private CountDownTimer mProgressDialogTimer;
	private PageList pageList;
	/**
	 * The what-code that mHandler acts on; any other code falls through to the default branch and
	 * is ignored.
	 */
	private final int WHAT_LOAD_DATA = 101;
	private final int WHAT_ARG1_ERROR = 201;
	private final int WHAT_ARG1_OK = 202;
	private boolean isRefreshing = false;
	private boolean isLoadingMore = false;
	private TaskDeleteContactor taskDeleteContactor;
	/**
	 * Written by showDialogConfirm and read later by TaskDeleteContactor on its background thread,
	 * so it holds whichever id was confirmed most recently.
	 */
	public int deleteContactorId;
	/**
	 * Sent as the type query parameter and mapped through ContactorType.convertEnum for the title,
	 * so it has to be set before the fragment is resumed.
	 */
	public String contactType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast fails unless the host activity is an ActivityMain, which supplies prefs,
		// addFragment, sendSMS and mDisplayMetrics to this fragment.
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();

		driverPhoneNum = activity.prefs.getString("register_phone_num", "");

		// Registered on the activity rather than the fragment, so it has to be unregistered on
		// that same activity in onDestroy.
		activity.registerReceiver(receiver, new IntentFilter("action_contactor_data_change"));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}
	
	/**
	 * Runs the same reset as gotoFirstPage except that isRefreshing stays false, so no
	 * pull-to-refresh completion is signalled. It assumes onCreateView has already created adapter
	 * and pageList.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			listHistoryOrder.clear();
			adapter.notifyDataSetChanged();
			pageList.setCurPage(1);
			loadOrderData();
		}
		
	};
	
	public String getContactType() {
		return contactType;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}

	@Override
	public void onResume() {
		super.onResume();		
		log("contactorList onResume");
		// The screen title comes from contactType, while the add button set up in onCreateView
		// always creates a family contact.
		activity.setTitle(ContactorType.convertEnum(contactType).getCnName());
	}

	@Override
	public void onPause() {
		super.onPause();
		log("History onPause");
	}
	
	/**
	 * Each call starts a new thread, and nothing blocks overlapping calls. The only guard is that
	 * onRefresh and onLoadMore refuse to start while the other is still running.
	 */
	private void loadOrderData() {
		new Thread() {
			public void run() {
				// filled here, handed to the list on the main thread with the notify
				final List<Contactor> loaded = new ArrayList<Contactor>();
				// Only page one shows the full loading view; later pages rely on the list's own
				// load-more footer.
				if (pageList.getCurPage() == 1) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							viewLoading.showLoading();
						}
					});
				}
				
				try {
					Member curMember = myApp.getCurMember();
					// The request carries the current member id, contactType and the current page
					// number, so pageList has to be set to the wanted page before this runs.
					String url = "http://203.0.113.10:8880/app/contactorList.faces?memberId="+curMember.getId()+"&type="+contactType+"&curPage="+pageList.getCurPage();
					JSONObject result = Utils.doHttpGet(activity, url);
					String resultCode = null;
					try {
						// A missing "Result" key leaves resultCode null, and the check below then
						// treats that as a server error.
						resultCode = result.getString("Result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					log("resultCode:=="+resultCode);
					if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
						Utils.toastServerError(activity);
					}
					else if(TextUtils.equals(resultCode, "network_error")) {
						Utils.toastNetworkError(activity);
					}
					else if(TextUtils.equals(resultCode, "OK")) {
						if(result.has("contactorList")) {
							JSONArray orderArray = result.getJSONArray("contactorList");
							for (int i = 0; i < orderArray.length(); i++) {
								JSONObject json = orderArray.getJSONObject(i);
								Contactor contactor = new Contactor(json);
								log("load contactor.getId=="+contactor.getId());
								loaded.add(contactor);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Posting from finally means the handler always runs, even after an exception
					// or an error code. That is what clears isRefreshing and isLoadingMore and
					// ends the list's spinners; on failure the list is simply empty.
					mHandler.obtainMessage(WHAT_LOAD_DATA, loaded).sendToTarget();
				}
			};
		}.start();
	};
	
	/**
	 * The no-argument Handler processes messages on the looper of the thread that builds the
	 * fragment, which is where listHistoryOrder and the adapter are changed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case WHAT_LOAD_DATA:
				if (msg.obj != null) {
					listHistoryOrder.addAll((List<Contactor>) msg.obj);
				}
				log("----loagding---");
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				// The check is on the whole list, not on the page just loaded. If page 3 comes
				// back empty while rows are already shown, the loading view is hidden and no "no
				// more" toast appears; that toast only shows when a load-more leaves the list
				// entirely empty.
				if (listHistoryOrder.size() > 0) {
					viewLoading.hide();
				} else {
					viewLoading.showNoResult("您还没有填写家人的电话，家人无法收到您的紧急呼叫信息。请填写");
					if (isLoadingMore) {
						Utils.toast(activity, "没有更多了", Toast.LENGTH_LONG);
					}
				}

				if (isRefreshing) {
					listView.onRefreshComplete();
				}
				if (isLoadingMore) {
					listView.onLoadMoreComplete();
				}
				// Both flags are cleared after a load of either kind, so a refresh and a load-more
				// never stay marked as running past one response.
				isRefreshing = false;
				isLoadingMore = false;
				break;

			default:
				break;
			}

		};
	};
	
	/**
	 * Clearing the list before the request means the rows vanish at once, and the loading view
	 * reappears because the page is now 1.
	 */
	private void gotoFirstPage() {
		listHistoryOrder.clear();
		adapter.notifyDataSetChanged();
		pageList.setCurPage(1);
		isRefreshing = true;
		loadOrderData();
	}

	/**
	 * If a load-more is still running, the refresh gesture is ended right away instead of starting
	 * a second concurrent load.
	 */
	@Override
	public void onRefresh() {
		if(isLoadingMore){
			listView.onRefreshComplete();
		}else{
			gotoFirstPage();
		}
	}

	/**
	 * The page number is raised before the request. For example, with curPage 2, it becomes 3 and
	 * page 3 is fetched and appended; a failed fetch does not roll it back.
	 */
	@Override
	public void onLoadMore() {
		if (isRefreshing) {
			listView.onLoadMoreComplete();	
		}else {
			pageList.setCurPage(pageList.getCurPage() + 1);
			isLoadingMore = true;
			loadOrderData();
		}
	}
	
	/**
	 * android.text.format.Time gives yearDay counting from 0, so 1 January returns 0 and 31
	 * December returns 364 or 365.
	 */
	private int getYearDay(long timeLong) {
		Time time = new Time();
		time.set(timeLong);
		return time.yearDay;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.contactor_list, container, false);
		
		// The button belongs to the activity's layout, not this fragment's, so this fragment
		// changes its visibility, text and listener.
		Button rightBtn = (Button) activity.findViewById(R.id.right_btn);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setText("添加");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AddContactor newContactor = new AddContactor();
				newContactor.setContactType(ContactorType.family.getEName());
				activity.setTitle("添加"+ContactorType.family.getCnName());
				activity.addFragment(newContactor);
			}
		});

		viewLoading = (ViewLoading) layout.findViewById(R.id.view_loading);
		listView = (PullDownListView) layout.findViewById(R.id.pullDownlistView);
		listView.setRefreshListioner(this);
		mListView = listView.mListView;
		listView.setAutoLoadMore(true);
		adapter = new MyAdapter(activity);
		mListView.setAdapter(adapter);
		String rowPerPageStr = getResources().getString(R.string.row_per_page);
		// row_per_page is a string resource parsed as an int; text that is not a number throws
		// NumberFormatException here, before the first load.
		pageList = new PageList(Integer.parseInt(rowPerPageStr));
		loadOrderData();

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				log("onItemClick(" + arg2 + ")");
				
				// The clicked position is taken as one more than the index in listHistoryOrder, so
				// position 1 maps to element 0.
				final Contactor contactor = listHistoryOrder.get(arg2-1);

			}
		});
		
		return layout;
	}
	
    /**
     * Reads listHistoryOrder directly rather than holding a copy, so every change to that list has
     * to be followed by notifyDataSetChanged.
     */
    class MyAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listHistoryOrder.size();
		}

		@Override
		public Object getItem(int position) {
			return listHistoryOrder.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so code here has to look up rows by position, not by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_contactor, null);
				holder = new ViewHolder();
				holder.tvMobile = (TextView) convertView.findViewById(R.id.mobile);
				holder.tvDelete = (TextView) convertView.findViewById(R.id.delete);
				holder.tvInvite = (TextView) convertView.findViewById(R.id.invite);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final Contactor contacotr = listHistoryOrder.get(position);
			
			// The invite action is visible only for contacts that are not registered members.
			// INVISIBLE keeps its space, so rows line up either way.
			if(contacotr.isRegisterMember()) {
				holder.tvInvite.setVisibility(View.INVISIBLE);
			}
			else {
				holder.tvInvite.setVisibility(View.VISIBLE);
			}

			holder.tvMobile.setText(contacotr.getContactorMobile());
			
			// Listeners are set again on every bind, so a recycled row always acts on the contact
			// it currently shows.
			holder.tvInvite.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					log("tvInvite contactor");
					showDialogConfirmShare(contacotr.getContactorMobile());
				}
			});
			
			holder.tvDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					log("delete contactor");
					showDialogConfirm(contacotr.getId());
				}
			});

			return convertView;
		}
	}

	/**
	 * Caches a row's views in its tag so a recycled row skips findViewById. getView fills only
	 * tvMobile, tvDelete and tvInvite.
	 */
	static class ViewHolder {
		public TextView tvMobile;
		public TextView tvDelete;
		public TextView tvInvite;
		public LinearLayout pinLayout;
		public TextView tvReserveTime;
		public TextView tvPrice;
		public TextView tvBondId;
		public TextView tvPeopleNum;
	}
	
	/**
	 * The id goes into deleteContactorId instead of being passed to the task, and the dialog field
	 * is shared with showDialogConfirmShare.
	 */
	@SuppressLint("NewApi")
	private void showDialogConfirm(Integer id) {
		deleteContactorId = id;
		// The constructor that takes a theme exists only from API 14, which is why older devices
		// fall back to the default builder.
		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.Builder(activity,AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}

		LayoutInflater factory = activity.getLayoutInflater();
		View layout = factory.inflate(R.layout.dialog_layout, null);

		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("确定要删除么？");

		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				taskDeleteContactor = new TaskDeleteContactor();
				taskDeleteContactor.execute();
			}
		});
		dialog.setView(layout);
		dialog.show();
		// The width is applied after show(), when the window exists, and is 80% of the screen. For
		// example, 1080 px gives 864 px.
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * The task is kept in taskDeleteContactor so the progress dialog's cancel handler can reach
	 * it. After cancel(true), AsyncTask skips onPostExecute, so no toast or reload follows.
	 */
	private class TaskDeleteContactor extends AsyncTask<Void, Integer, JSONObject>{

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Publishing progress is how the task gets onto the UI thread to open the progress
			// dialog before the network call blocks.
			this.publishProgress(1);
			
			Member curMember = myApp.getCurMember();
			String url = "http://203.0.113.10:8880/app/delContactor.faces?memberId="+curMember.getId()+"&contactorId="+deleteContactorId;
			return Utils.doHttpGet(activity, url);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(FamilyContactorList.this.activity, null, "正在提交，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskDeleteContactor != null) {
								taskDeleteContactor.cancel(true);
							}
						}
					});
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			String resultCode = null;
			try {
				// A null result would throw NullPointerException here, which this catch does not
				// handle.
				resultCode = result.getString("Result");
				log("resultCode=="+resultCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			}
			else if(TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			}
			else if(TextUtils.equals(resultCode, "OK")) {
				try {
					Utils.toast(activity, "删除完成！", Toast.LENGTH_LONG);
					gotoFirstPage();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				// Any result code other than the three known ones is shown to the user as the
				// toast text.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}
	
	/**
	 * Playback starts only if audio focus is granted. The player is prepared asynchronously,
	 * starts in onPrepared, and is released when it completes.
	 */
	private void playOrder(Order order) {
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int result = audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
			
			@Override
			public void onAudioFocusChange(int focusChange) {
				
				
			}
		}, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			initMediaPlayer(order);
			
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					log("onPrepared("+mp+")");
					mp.start();
				}
			});
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					log("onError("+mp+","+what+","+extra+")");
					// Returning true marks the error as handled, so MediaPlayer does not go on to
					// call the completion listener; the player is reset rather than released.
					mp.reset();
					return true;
				}
			});
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mMediaPlayer.prepareAsync();
		}
	}
	
	private void initMediaPlayer(Order order) {
		mMediaPlayer = new MediaPlayer();
		try {
			// the voice file is stored locally under its URL's file name
			int lastsign = order.voiceUrl.lastIndexOf("/");
			// For example, a voiceUrl ending in "/v/12.amr" gives "12.amr". A URL with no "/"
			// gives lastIndexOf -1, so the whole string is used.
			String filename = order.voiceUrl.substring(lastsign + 1);
			mMediaPlayer.setDataSource(Utils.getExternalPathPrefix(activity) + filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A linear scan that returns the first entry with a matching yearDay, or null when none
	 * matches.
	 */
	private DayTotal getDayTotal(int yearDay) {
		DayTotal dayTotal = null;
		
		for (Iterator iterator = listDayTotal.iterator(); iterator.hasNext();) {
			dayTotal = (DayTotal) iterator.next();
			if(dayTotal.yearDay == yearDay) {
				return dayTotal;
			}
		}
		return null;
	}
	
	/**
	 * One day's totals keyed by the yearDay value that getYearDay returns.
	 */
	class DayTotal {
		public int yearDay;
		public int totalOrderCount;
		public double totalOrderFee;
		
		public DayTotal(int yearDay, int totalOrderCount, double totalOrderFee) {
			this.yearDay = yearDay;
			this.totalOrderCount = totalOrderCount;
			this.totalOrderFee = totalOrderFee;
		}
	}
	
	/**
	 * Logs at error level with the class's simple name as the tag, so these messages show even
	 * with verbose filtering.
	 */
	private void log(String msg) {
		Log.e(this.getClass().getSimpleName(), msg);
	}
	
	/**
	 * Builds the same dialog as showDialogConfirm with a different question, and overwrites the
	 * shared dialog field.
	 */
	@SuppressLint("NewApi")
	private void showDialogConfirmShare(final String mobile) {
		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.Builder(activity,AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}

		LayoutInflater factory = activity.getLayoutInflater();
		View layout = factory.inflate(R.layout.dialog_layout, null);

		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("您添加的手机号尚未注册万能管家，是否分享？");

		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		final String invitePhoneNum = mobile;
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				// The SMS text is taken from prefs under "sms_invite_content" at confirm time and
				// is sent only to the number from the clicked row.
				String inviteSmsContent = activity.prefs.getString("sms_invite_content", "");
				activity.sendSMS(inviteSmsContent, invitePhoneNum);
			}
		});
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
