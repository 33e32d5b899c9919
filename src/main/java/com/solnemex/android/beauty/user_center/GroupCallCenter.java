/*
 * Shows the signed-in member's call groups in a list fragment and runs group actions against an
 * HTTP backend. onCreateView inflates the layout and starts TaskGetGroupData, whose JSON reply
 * fills myGroupList; a message to mHandler then rebuilds the list adapter. Row buttons open
 * confirmation dialogs, and confirming one starts an AsyncTask that posts the member id and group
 * id, updates myGroupList on an "OK" result and messages mHandler to redraw. Tasks carry the row
 * position as a string and read the group by that index, so myGroupList must keep its order
 * between the click and the task. A broadcast with action "action_contactor_data_change" clears
 * the lists and reloads them.
 */
package com.solnemex.android.beauty.user_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.GroupOperateType;
import com.solnemex.android.beauty.beauty_utils.ServiceTypeEnum;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.CallGroup;
import com.solnemex.android.beauty.order.ServiceWaitResponse;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being a fragment, it is its own touch listener for the root view so that touches on the
 * page are consumed there.
 */
public class GroupCallCenter extends Fragment implements OnTouchListener {
	/**
	 * One progress dialog shared by all four tasks; whichever task shows it last owns it, and any
	 * task's onPostExecute dismisses it and nulls the field.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Holds whichever confirmation dialog was built most recently; each showDialog method
	 * overwrites it, and onDestroy dismisses it.
	 */
	private AlertDialog dialog;
	/**
	 * Kept in a field so the progress dialog's cancel listener can reach and cancel the running
	 * load.
	 */
	private TaskGetGroupData taskGetGroupData;
	private TaskDelGroup taskDelGroup;
	private TaskLogoutGroup taskLogoutGroup;
	private TaskChangeReceiveGroupCall taskChangeReceiveGroupCall;
	private ListView listView;
	private ListView listViewAddGroup;
	private MyAdapter adapter;
	private AdapterAddgroup adapterAddGroup;
	private DriverApp myApp;
	private ActivityMain activity;
	private BDLocation locationStart;
	private BDLocation locationEnd;
	private ImageView ivBarCode;

	/**
	 * Message codes for mHandler; every success code except the load code leads to the same
	 * adapter rebuild.
	 */
	private final int WHAT_NEW_LOCATION = 107;
	private final int WHAT_LOAD_DATA = 101;
	private final int WHAT_DEL_GROUP_SUCCESS = 102;
	private final int WHAT_LOGOUT_GROUP_SUCCESS = 103;
	private final int WHAT_CHANGE_RECEIVE_STATUS_SUCCESS = 104;

	private int BAIDU_MAP_DEFAULT_ZOOM_LEVEL = 16;
	private RelativeLayout layoutOrderDetail;

	/**
	 * Raw list that is never read or written in the code shown here.
	 */
	private List listAddress = new LinkedList();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate(" + savedInstanceState + ")");
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();
		// Registered here and unregistered in onDestroy; the two calls must stay paired on the
		// same activity or the receiver leaks or unregistering throws.
		activity.registerReceiver(receiver, new IntentFilter(
				"action_contactor_data_change"));
	}

	/**
	 * Returning true consumes every touch on the root view, so the events do not reach views lying
	 * beneath this fragment.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		return true;
	}

	/**
	 * The view passed in is the one returned by onCreateView, so the touch listener covers the
	 * whole page.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		view.setOnTouchListener(this);
	}

	public void groupRefresh() {
		myGroupListNoticeDataChange();
	}

	/**
	 * Builds a fresh MyAdapter over myGroupList and attaches it; listView is set in onCreateView,
	 * so this may only run after the view exists.
	 */
	public void myGroupListNoticeDataChange() {
		adapter = new MyAdapter(activity);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	/**
	 * Same rebuild for the joined-groups list, over addGroupList; no code shown here calls it.
	 */
	public void myInJoinGroupListNoticeDataChange() {
		adapterAddGroup = new AdapterAddgroup(activity);
		listViewAddGroup.setAdapter(adapterAddGroup);
		adapterAddGroup.notifyDataSetChanged();
	}

	/**
	 * Created on the main thread at field setup, so its messages run on the UI thread; since
	 * onPostExecute already runs there, the messages only defer the redraw to a later loop pass.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by TaskGetGroupData after parsing; groupRefresh rebuilds the adapter over the
			// newly filled myGroupList.
			case WHAT_LOAD_DATA:
				log("----loagding---");

				groupRefresh();
				break;

			// The delete, logout and receive-status tasks have already changed myGroupList before
			// sending these codes, so a redraw is all that is left to do.
			case WHAT_DEL_GROUP_SUCCESS:

				myGroupListNoticeDataChange();
				break;

			case WHAT_LOGOUT_GROUP_SUCCESS:

				myGroupListNoticeDataChange();
				break;
			case WHAT_CHANGE_RECEIVE_STATUS_SUCCESS:

				myGroupListNoticeDataChange();

				break;
			}
		}
	};

	/**
	 * Backing list for listView and the list every task indexes by position; it holds both own
	 * groups (own flag true) and joined groups (own flag false).
	 */
	List<CallGroup> myGroupList = new LinkedList<CallGroup>();
	/**
	 * Backing list for the joined-groups adapter; TaskGetGroupData does not add to it, so here it
	 * is only ever cleared.
	 */
	List<CallGroup> addGroupList = new LinkedList<CallGroup>();

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		log("onCreateView()");
		View layout = inflater.inflate(R.layout.group_call_center, container, false);
		listView = (ListView) layout.findViewById(R.id.listView);
		// A tapped row is looked up in myGroupList by position and opened as a GroupMemberList
		// page pushed through the activity.
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				log("onItemClick(" + position + ")");
				CallGroup callGroup = myGroupList.get(position);
				if (activity != null) {
					GroupMemberList groupMemberList = new GroupMemberList();
					groupMemberList.setCallGroup(callGroup);
					activity.addFragment(groupMemberList);
				}
			}
		});
		listViewAddGroup = (ListView) layout.findViewById(R.id.listViewAddGroup);
		// Both buttons open GroupCreateOrEdit; only the operation type name passed in (add or
		// join) tells that page which form to show.
		layout.findViewById(R.id.createGroup).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GroupCreateOrEdit groupCreateOrEdit = new GroupCreateOrEdit();
				groupCreateOrEdit.setGroupOperateType(GroupOperateType.add.getEName());
				activity.addFragment(groupCreateOrEdit);
			}
		});
		layout.findViewById(R.id.joinGroup).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				GroupCreateOrEdit groupCreateOrEdit = new GroupCreateOrEdit();
				groupCreateOrEdit.setGroupOperateType(GroupOperateType.join.getEName());
				activity.addFragment(groupCreateOrEdit);
			}
		});
		// Initial load; every rebuild of the view starts a new request, and results are appended
		// to myGroupList, not replacing it.
		taskGetGroupData = new TaskGetGroupData();
		taskGetGroupData.execute();
		return layout;
	}

	/**
	 * Triggered by the broadcast registered in onCreate, for example after group data changes
	 * elsewhere in the app.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(),
					"action_contactor_data_change")) {
				// The lists are cleared first because TaskGetGroupData only appends; without this
				// a reload would show every group twice, for example 3 groups becoming 6 rows.
				myGroupList.clear();
				addGroupList.clear();
				// Adapters are null until their first rebuild, so they are notified only if they
				// exist, so the rows drop at once while the reload runs.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				if (adapterAddGroup != null) {
					adapterAddGroup.notifyDataSetChanged();
				}
				taskGetGroupData = new TaskGetGroupData();
				taskGetGroupData.execute();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		// Paired with the registerReceiver call in onCreate.
		activity.unregisterReceiver(receiver);
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Pops this page through the activity's fragment stack rather than through a fragment
	 * transaction here.
	 */
	public void finish() {
		log("finish()");
		activity.removeFragment(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		log("startService onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		log("onPause");
	}

	/**
	 * All logging goes out at error level under the tag "Map".
	 */
	private void log(String msg) {
		Log.e("Map", msg);
	}

	/**
	 * Cached child views of one group_list_item row, stored as the row's tag so recycled rows skip
	 * findViewById; only addressName, callBtn and delBtn are set.
	 */
	static class ViewHolder {
		public TextView addressName;
		public TextView cityName;
		public LinearLayout pinLayout;
		public Button callBtn;
		public Button delBtn;
	}

	static class JoinGroupViewHolder {
		public TextView addressName;
		public TextView cityName;
		public LinearLayout pinLayout;
		public Button groupClose;
		public Button logoutBtn;
	}

	/**
	 * Adapter for listView over myGroupList; each row shows the group name and two buttons whose
	 * labels and actions depend on whether the member owns the group.
	 */
	class MyAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return myGroupList.size();
		}

		public Object getItem(int position) {
			return myGroupList.get(position);
		}

		/**
		 * Every row reports id 0; clicks are resolved by position instead.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			log("myGoup getView=== position===" + position);
			ViewHolder holder;
			// A null convertView means no recycled row is available, so a new row is inflated and
			// its holder attached; otherwise the holder comes from the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.group_list_item, null);
				holder = new ViewHolder();
				holder.addressName = (TextView) convertView.findViewById(R.id.addressName);
				holder.callBtn = (Button) convertView.findViewById(R.id.groupCall);
				holder.delBtn = (Button) convertView.findViewById(R.id.delBtn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final CallGroup callGroup = myGroupList.get(position);
			if (callGroup != null) {// 地址条目赋值
				holder.addressName.setText(callGroup.getGroupName());
			}
			// Copied into a final local so the click listeners can capture the position of this
			// bind.
			final int delPosition = position;
			log("position===" + position + " is own==" + callGroup.isOwn());
			// Recycled rows may have shown the other kind of group, so both branches set the text
			// and listener of both buttons every time.
			if (callGroup.isOwn()) {
				holder.delBtn.setText("删除");
				holder.callBtn.setText("呼叫");
				// Deleting is confirmed first; the dialog's confirm button starts TaskDelGroup
				// with this position.
				holder.delBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						showDialogConfirmDelGroup(delPosition);

					}
				});
				holder.callBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Calling the group opens ServiceWaitResponse with the group service type
						// and the CallGroup object itself.
						ServiceWaitResponse serviceWaitResponse = new ServiceWaitResponse();
						serviceWaitResponse.setServiceType(ServiceTypeEnum.group.getEName());
						serviceWaitResponse.setCallGroup(callGroup);
						activity.addFragment(serviceWaitResponse);
					}
				});
			} else {
				// For a group the member only joined, the second button toggles whether the member
				// receives calls from it, and its label follows isReceiveCall.
				holder.delBtn.setText("退出");
				if(callGroup.isReceiveCall()){
					holder.callBtn.setText("关闭");
				}else{
					holder.callBtn.setText("打开");
				}
				final int logoutPosition = position;
				holder.delBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showDialogConfirmLogoutGroup(logoutPosition);
					}
				});
				holder.callBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showDialogConfirmChangeReceiveGroupCall(
								logoutPosition);
					}
				});
			}

			return convertView;
		}
	}

	/**
	 * Adapter for the joined-groups list over addGroupList; each row has a logout button and a
	 * receive-call toggle whose label follows isReceiveCall.
	 */
	class AdapterAddgroup extends BaseAdapter {
		LayoutInflater mInflater;

		public AdapterAddgroup(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return addGroupList.size();
		}

		public Object getItem(int position) {
			return addGroupList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			JoinGroupViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.join_group_list_item, null);
				holder = new JoinGroupViewHolder();
				holder.addressName = (TextView) convertView.findViewById(R.id.addressName);

				holder.groupClose = (Button) convertView.findViewById(R.id.groupClose);

				holder.logoutBtn = (Button) convertView.findViewById(R.id.logoutBtn);
				convertView.setTag(holder);
			} else {
				holder = (JoinGroupViewHolder) convertView.getTag();
			}
			CallGroup callGroup = addGroupList.get(position);
			// Label and listeners are set on every bind because the row may be a recycled one.
			if (callGroup.isReceiveCall()) {
				holder.groupClose.setText("关闭");
			} else {
				holder.groupClose.setText("打开");
			}
			if (callGroup != null) {// 地址条目赋值
				holder.addressName.setText(callGroup.getGroupName());
			}
			final int logoutPosition = position;
			// Both dialogs started here receive the position in addGroupList, while the dialogs
			// and tasks look the group up in myGroupList.
			holder.logoutBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					showDialogConfirmLogoutGroup(logoutPosition);
				}
			});
			holder.groupClose.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					showDialogConfirmChangeReceiveGroupCall(logoutPosition);
				}
			});
			return convertView;
		}
	}

	/**
	 * Asks the owner to confirm deleting a group; confirming starts TaskDelGroup with the row
	 * position.
	 */
	@SuppressLint("NewApi")
	private void showDialogConfirmDelGroup(final int position) {
		// The constructor taking a theme exists only from API 14, which is why NewApi lint is
		// suppressed; older devices get the default builder.
		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);

		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Close icon and cancel button only dismiss; no request is sent.
				dialog.dismiss();
			}
		});

		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("确认删除群组么？");

		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// The position travels to the task as a string, for example 2 becomes "2" and is parsed
		// back to 2 in doInBackground.
		final int tempPosition = position;
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);

		btnDialogEnter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the task starts so the task's own progress dialog
				// is not stacked behind it.
				if (dialog != null) {
					dialog.dismiss();
				}

				taskDelGroup = new TaskDelGroup();
				taskDelGroup.execute(new String[] { tempPosition + "" });
			}
		});

		// The window width is set after show, when the window exists: 80% of the screen width, for
		// example 1080 px gives 864 px, with height wrapping the content.
		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.80f),
				WindowManager.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Asks to confirm switching whether the member receives calls from a group; the question text
	 * is picked from the group's current isReceiveCall state.
	 */
	@SuppressLint("NewApi")
	private void showDialogConfirmChangeReceiveGroupCall(final int position) {
		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);

		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		// The group is looked up in myGroupList, so the position must index that list.
		CallGroup callGroup=myGroupList.get(position);
		if(callGroup.isReceiveCall()){
			tvQuestion.setText("关闭将不再收到该群呼叫，确认么？");
		}else{
			tvQuestion.setText("打开将收到该群呼叫，确认么？");
		}

		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		final int tempPosition = position;
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);

		btnDialogEnter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}

				// A new task object is needed each time, because an AsyncTask instance can be
				// executed only once.
				taskChangeReceiveGroupCall=new TaskChangeReceiveGroupCall();
				taskChangeReceiveGroupCall.execute(new String[] { tempPosition + "" });
			}
		});

		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.80f),
				WindowManager.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Asks to confirm leaving a joined group; confirming starts TaskLogoutGroup with the row
	 * position.
	 */
	@SuppressLint("NewApi")
	private void showDialogConfirmLogoutGroup(final int position) {
		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);

		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("退出该群，确认么？");

		Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
		btnDialogCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		final int tempPosition = position;
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);

		btnDialogEnter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}

				taskLogoutGroup = new TaskLogoutGroup();
				taskLogoutGroup.execute(new String[] { tempPosition + "" });
			}
		});

		dialog.setView(layout);
		dialog.show();
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.80f),
				WindowManager.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Posts a delete request for the group at the given position and removes it from myGroupList
	 * when the server answers "OK".
	 */
	private class TaskDelGroup extends AsyncTask<String, Integer, JSONObject> {
		public int delPostion;

		@Override
		protected JSONObject doInBackground(String... params) {
			// Without a network the task returns that JSON at once, so no progress dialog is shown
			// and no request is made.
			if (!Utils.isNetworkAvailable(activity)) {
				return Utils.getNetworkErrorJson();
			}

			// Triggers onProgressUpdate on the UI thread, which is where the progress dialog can
			// be shown.
			publishProgress(1);
			myApp.getCurMember();

			System.out.println("del positon ===" + params[0]);
			// The position is parsed from the string given to execute; the group is then read from
			// myGroupList on this background thread.
			delPostion = Integer.parseInt(params[0]);
			CallGroup callGroup = myGroupList.get(delPostion);

			String urlStr = "http://203.0.113.10:8880/app/delGroup.faces";

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("memberId", myApp.getCurMember().getId() + ""));
			pairs.add(new BasicNameValuePair("callGroupId", callGroup.getId() + ""));

			return Utils.doHttpPost(activity, urlStr, pairs);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog can be cancelled by the user; cancelling calls cancel(true) on the task,
			// and a cancelled AsyncTask runs onCancelled instead of onPostExecute.
			mProgressDialog = ProgressDialog.show(activity, null, "请稍候…", false, true, new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (taskDelGroup != null) {
						taskDelGroup.cancel(true);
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
				// A missing "Result" field throws and leaves resultCode null, which the next check
				// reports as a server error.
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Empty or "server_error" gives a server-error toast, "network_error" a network toast,
			// "OK" applies the change, and any other text is shown to the user as the message.
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {

				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {

				// Removes by the position saved in doInBackground, which is right only if
				// myGroupList kept its order meanwhile; later rows shift up one.
				myGroupList.remove(delPostion);

				mHandler.sendEmptyMessage(WHAT_DEL_GROUP_SUCCESS);
			} else { // 失败
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Posts a request that switches whether the member receives calls from the group at the given
	 * position, and flips the flag locally on "OK".
	 */
	private class TaskChangeReceiveGroupCall extends AsyncTask<String, Integer, JSONObject> {
		public int changeReceiveStatusPostion;

		@Override
		protected JSONObject doInBackground(String... params) {
			if (!Utils.isNetworkAvailable(activity)) {
				return Utils.getNetworkErrorJson();
			}

			publishProgress(1);
			myApp.getCurMember();

			System.out.println("del positon ===" + params[0]);
			changeReceiveStatusPostion = Integer.parseInt(params[0]);
			CallGroup callGroup = myGroupList.get(changeReceiveStatusPostion);

			String urlStr = "http://203.0.113.10:8880/app/changeGroupReceiveCallStatus.faces";

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("memberId", myApp.getCurMember().getId() + ""));
			pairs.add(new BasicNameValuePair("callGroupId", callGroup.getId() + ""));

			return Utils.doHttpPost(activity, urlStr, pairs);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "请稍候…", false, true, new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (taskChangeReceiveGroupCall != null) {
						taskChangeReceiveGroupCall.cancel(true);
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
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {

				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {

				CallGroup callGroup = myGroupList.get(changeReceiveStatusPostion);
				// The flag is flipped locally instead of reloading, for example true becomes
				// false, and the rebuilt row then shows the label for the off state.
				callGroup.setReceiveCall(!callGroup.isReceiveCall());

				mHandler.sendEmptyMessage(WHAT_CHANGE_RECEIVE_STATUS_SUCCESS);
			} else { // 失败
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Posts a request to leave the group at the given position and removes it from myGroupList on
	 * "OK", the same way TaskDelGroup does.
	 */
	private class TaskLogoutGroup extends AsyncTask<String, Integer, JSONObject> {
		public int logoutPostion;

		@Override
		protected JSONObject doInBackground(String... params) {
			if (!Utils.isNetworkAvailable(activity)) {
				return Utils.getNetworkErrorJson();
			}

			publishProgress(1);
			myApp.getCurMember();

			System.out.println("del positon ===" + params[0]);
			logoutPostion = Integer.parseInt(params[0]);
			CallGroup callGroup = myGroupList.get(logoutPostion);

			String urlStr = "http://203.0.113.10:8880/app/logoutGroup.faces";

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("memberId", myApp.getCurMember().getId() + ""));
			pairs.add(new BasicNameValuePair("callGroupId", callGroup.getId() + ""));

			return Utils.doHttpPost(activity, urlStr, pairs);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "请稍候…", false, true, new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (taskLogoutGroup != null) {
						taskLogoutGroup.cancel(true);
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
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {

				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {

				myGroupList.remove(logoutPostion);

				mHandler.sendEmptyMessage(WHAT_LOGOUT_GROUP_SUCCESS);
			} else { // 失败
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Loads the member's groups with one request carrying only the member id, and appends them to
	 * myGroupList.
	 */
	private class TaskGetGroupData extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			if (!Utils.isNetworkAvailable(activity)) {
				return Utils.getNetworkErrorJson();
			}

			publishProgress(1);
			myApp.getCurMember();

			String urlStr = "http://203.0.113.10:8880/app/groupList.faces";

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("memberId", myApp.getCurMember().getId() + ""));

			return Utils.doHttpPost(activity, urlStr, pairs);
		}

		/**
		 * Shown on the UI thread after the network check passes; the back key cancels this load
		 * through the taskGetGroupData field.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "请稍候…", false, true, new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (taskGetGroupData != null) {
						taskGetGroupData.cancel(true);
					}
				}
			});
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The progress dialog is closed before the result is checked, so it goes away whether
			// or not the load succeeded.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {

				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				try {
					JSONArray jsonArray;
					// Each array key is optional; a missing key just adds nothing.
					if (result.has("myGroupList")) {
						jsonArray = result.getJSONArray("myGroupList");
						log(" myGroupList jsonArray.length()===" + jsonArray.length());
						for (int i = 0, j = jsonArray.length(); i < j; i++) {
							JSONObject jsonObject = (JSONObject) jsonArray.get(i);
							// The second constructor argument becomes the own flag: true for
							// groups from "myGroupList", false below for "addGroupList", and the
							// adapter chooses each row's buttons from it.
							CallGroup callGroup = new CallGroup(jsonObject, true);

							myGroupList.add(callGroup);
						}
					}

					// joined groups are shown in the same list as own groups
					if (result.has("addGroupList")) {
						jsonArray = result.getJSONArray("addGroupList");

						for (int i = 0, j = jsonArray.length(); i < j; i++) {
							JSONObject jsonObject = (JSONObject) jsonArray.get(i);
							CallGroup callGroup = new CallGroup(jsonObject, false);

							myGroupList.add(callGroup);
						}
					}

					// Sent only after both arrays are parsed; a parse error jumps past it, so no
					// redraw is asked for even if some groups were already added.
					mHandler.sendEmptyMessage(WHAT_LOAD_DATA);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else { // 失败
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}
}
