/*
 * Shows one response to an order (the responder's nickname, response and arrival times, profile
 * photo and response pictures) and lets the current member send a comment or rating on it. The
 * host must call setOrderNoticeMember before the view is created, because onCreateView reads its
 * picture list and initData reads its order and member. Either button starts
 * TaskOrderResponseComment, which posts the comment in the background. On an OK result it updates
 * the activity's score, replaces orderNoticeMember with the record the server returns, re-runs
 * initData through mHandler and broadcasts "order_info_change".
 */
package com.solnemex.android.beauty.user_center;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.ImageShowerFullPic;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.AsyncImageLoader;
import com.solnemex.android.beauty.beauty_utils.CallbackImpl;
import com.solnemex.android.beauty.beauty_utils.CircularImage;
import com.solnemex.android.beauty.beauty_utils.MyGridView;
import com.solnemex.android.beauty.beauty_utils.ServiceTypeEnum;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.downloader.ScoreTypeEnum;
import com.solnemex.android.beauty.entity.OrderNoticeMember;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root-view touches are consumed by onTouch so they do not reach whatever lies under this
 * fragment.
 */
public class CommentResponseMember extends Fragment implements View.OnTouchListener {
	private ActivityMain activity;
	private AlertDialog dialog;
	private DriverApp myApp;
	private ProgressDialog mProgressDialog;
	private OrderNoticeMember orderNoticeMember;
	private Button btnUpload;
	private Button btnComment;
	private CircularImage profileImageView;
	private MyGridView gridview;
	private Button imageBtn;
	private EditText commentContent;
	private LinearLayout contentLayout;
	TextView tvArriveTime, tvResponseTime, tvNickname;
	TextView textView01;

	private MyAdapter adapter;
	private String imageProfileName;

	private AsyncImageLoader loader = AsyncImageLoader.getInstance();

	private final int WHAT_NEW_LOCATION = 107;

	private final int WHAT_LOAD_DATA = 101;
	private final int WHAT_COMMENT_SUCCESS = 102;// 评论成功
	/**
	 * Holds the most recently started task, so the progress dialog's cancel listener cancels that
	 * one.
	 */
	private TaskOrderResponseComment taskOrderResponseComment;

	/**
	 * Replaced in onCreateView by the record's own picture list; the grid adapter and the click
	 * listener both index into it.
	 */
	private List<String> picsList = new LinkedList<String>();

	/**
	 * Runs initData on the main thread after a successful comment, so the refreshed record is
	 * redrawn.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case WHAT_COMMENT_SUCCESS:// 评论成功后刷新数据

				initData();
				break;

			}
		}
	};

	public OrderNoticeMember getOrderNoticeMember() {
		return orderNoticeMember;
	}

	public void setOrderNoticeMember(OrderNoticeMember orderNoticeMember) {
		this.orderNoticeMember = orderNoticeMember;
	}

	/**
	 * Sets the placeholder first, so a recycled view never shows an old picture. A drawable the
	 * loader returns at once replaces it immediately. Otherwise the placeholder stays until the
	 * loader uses the callback wrapped around this view. Any exception is printed and the
	 * placeholder is kept.
	 */
	private void loadImage(ImageView imageView, String url, int defaultIco) {
		try {
			imageView.setImageResource(defaultIco);
			CallbackImpl callbackImpl = new CallbackImpl(imageView);
			Drawable cacheImage = loader.loadDrawable(url, callbackImpl);
			if (cacheImage != null) {
				imageView.setImageDrawable(cacheImage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate(" + savedInstanceState + ")");

		// The host must be an ActivityMain, because finish and the score update call its methods.
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();

	}

	// Consume all touches so they don't reach the views underneath
	public boolean onTouch(View v, MotionEvent event) {
		return true;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Registers this fragment as the touch listener on its own root view.
		view.setOnTouchListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		log("onCreateView()");

		View layout = inflater.inflate(R.layout.comment_response_member, container, false);
		commentContent = (EditText) layout.findViewById(R.id.commentContent);
		tvNickname = (TextView) layout.findViewById(R.id.tvNickname);
		tvArriveTime = (TextView) layout.findViewById(R.id.tv_arrive_time);
		tvResponseTime = (TextView) layout.findViewById(R.id.tv_response_time);
		textView01 = (TextView) layout.findViewById(R.id.TextView01);

		profileImageView = (CircularImage) layout.findViewById(R.id.profileImageView);

		gridview = (MyGridView) layout.findViewById(R.id.gridview);
		// The adapter reads picsList, so it must be assigned before setAdapter.
		picsList = orderNoticeMember.getPicsPathList();
		adapter = new MyAdapter(activity);
		gridview.setOnItemClickListener(new ItemClickListener());
		gridview.setAdapter(adapter);

		contentLayout = (LinearLayout) layout.findViewById(R.id.content_layout);
		imageBtn = (Button) layout.findViewById(R.id.imageBtn);
		btnComment = (Button) layout.findViewById(R.id.btnSubmit);
		// Both buttons start a new task on every tap, because an AsyncTask instance can execute
		// only once.
		btnComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				taskOrderResponseComment = new TaskOrderResponseComment();
				taskOrderResponseComment.execute();
			}
		});
		imageBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				taskOrderResponseComment = new TaskOrderResponseComment();
				taskOrderResponseComment.execute();
			}
		});

		initData();

		return layout;
	}

	public void initData() {
		// Response time, arrival time and nickname are set only when present; otherwise the
		// layout's text stays.
		if (orderNoticeMember != null && orderNoticeMember.getResponseTimeStr() != null) {
			tvResponseTime.setText(orderNoticeMember.getResponseTimeStr());
		}
		if (orderNoticeMember != null && orderNoticeMember.getArriveTimeStr() != null) {
			tvArriveTime.setText(orderNoticeMember.getArriveTimeStr());
		}

		if (orderNoticeMember != null && orderNoticeMember.getMember() != null) {
			tvNickname.setText(orderNoticeMember.getMember().getNickname());
		}

		// A non-empty comment time means the record was already commented. For zbfw and jyyl the
		// button shows pre_good if commented and good_clicked if not. jjhj uses pre_collect and
		// collect_clicked the same way.
		if (orderNoticeMember.getOrder().getServiceType().equals(ServiceTypeEnum.zbfw.getEName())
				|| orderNoticeMember.getOrder().getServiceType().equals(ServiceTypeEnum.jyyl.getEName())) {
			if (!TextUtils.isEmpty(orderNoticeMember.getCommentTimeStr())) {
				imageBtn.setBackgroundResource(R.drawable.pre_good);
			} else {
				imageBtn.setBackgroundResource(R.drawable.good_clicked);
			}
		} else if (orderNoticeMember.getOrder().getServiceType().equals(ServiceTypeEnum.jjhj.getEName())) {
			if (!TextUtils.isEmpty(orderNoticeMember.getCommentTimeStr())) {
				imageBtn.setBackgroundResource(R.drawable.pre_collect);
			} else {
				imageBtn.setBackgroundResource(R.drawable.collect_clicked);
			}

		} else if (orderNoticeMember.getOrder().getServiceType().equals(ServiceTypeEnum.thqb.getEName())
				|| orderNoticeMember.getOrder().getServiceType().equals(ServiceTypeEnum.group.getEName())) {
			imageBtn.setVisibility(View.GONE);

			if (!TextUtils.isEmpty(orderNoticeMember.getCommentTimeStr())) {
				commentContent.setEnabled(false);

				contentLayout.setVisibility(View.VISIBLE);
				commentContent.setText(orderNoticeMember.getCommentContent());
			} else {
				btnComment.setVisibility(View.VISIBLE);
				contentLayout.setVisibility(View.VISIBLE);
				textView01.setVisibility(View.VISIBLE);
			}

		}

		// The profile URL is a fixed server path followed by the member's photo path, with the
		// default icon as the placeholder.
		String imageUrl = "http://203.0.113.10:8880/profilePhoto/" + orderNoticeMember.getMember().getPhotoPath();
		loadImage(profileImageView, imageUrl, R.drawable.default_ico);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		// Dismisses the dialog if one is shown, so it does not outlive the fragment.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}



	public void finish() {
		log("finish()");
		// Removal is done by the host activity rather than by this fragment.
		activity.removeFragment(CommentResponseMember.this);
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

	private void log(String msg) {
		// All messages are logged at error level under the tag "Map".
		Log.e("Map", msg);
	}


	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
			Intent i = new Intent(activity, ImageShowerFullPic.class);

			// Passes the bare picture path, not the full URL, under "imagePath".
			i.putExtra("imagePath", picsList.get(position));

			startActivity(i);
		}
	}

	/**
	 * Caches the item view's image view in its tag; itemText is never assigned here.
	 */
	static class ViewHolder {
		public ImageView itemImage;
		public TextView itemText;
	}

	class MyAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return picsList.size();
		}

		public Object getItem(int position) {
			return picsList.get(position);
		}

		/**
		 * Every item reports id 0, so item ids cannot tell the pictures apart.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			log("myGoup getView===" + " position===" + position);

			ViewHolder holder;

			// A new item view is inflated only when the grid offers none to recycle; otherwise the
			// holder comes from its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_night, null);
				holder = new ViewHolder();

				holder.itemImage = (ImageView) convertView.findViewById(R.id.itemImage);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The file name is appended to the response-pictures path. With picsList
			// ["a.jpg","b.jpg","c.jpg"], position 2 loads that path followed by c.jpg.
			String imageUrl = "http://203.0.113.10:8880/orderResponsePics/" + picsList.get(position);
			loadImage(holder.itemImage, imageUrl, R.drawable.default_ico);

			return convertView;
		}

	}

	/**
	 * 提交评论
	 * 
	 */
	private class TaskOrderResponseComment extends AsyncTask<String, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {

			// When offline, the error JSON goes straight to onPostExecute without publishing
			// progress, so no progress dialog is shown.
			if (!Utils.isNetworkAvailable(activity)) {
				return Utils.getNetworkErrorJson();
			}
			// Moves to the UI thread through onProgressUpdate to show the progress dialog before
			// the network call.
			publishProgress(1);

			myApp.getCurMember();

			String urlStr = "http://203.0.113.10:8880/app/commentResponsMember.faces";
			List<NameValuePair> params1 = new ArrayList<NameValuePair>();

			// The comment text is sent only when non-empty, so a like or collect tap posts just
			// the two ids.
			params1.add(new BasicNameValuePair("memberId", "" + myApp.getCurMember().getId()));
			params1.add(new BasicNameValuePair("orderNoticeMemberId", "" + orderNoticeMember.getId()));
			if(!TextUtils.isEmpty(commentContent.getText()))
				params1.add(new BasicNameValuePair("commentContent", commentContent.getText() + ""));
			
			return Utils.doHttpPost(activity, urlStr, params1);

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog can be cancelled, and cancelling it cancels the current task with
			// interruption. A cancelled task reports through onCancelled instead of onPostExecute.
			mProgressDialog = ProgressDialog.show(activity, null, "请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (taskOrderResponseComment != null) {
						taskOrderResponseComment.cancel(true);

					}

				}
			});

		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Dismissed before the result is checked, so every result path clears it.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			try {

				// A result without "Result" throws a JSONException, which is only printed, so no
				// toast appears.
				String resultCode = result.getString("Result");

				if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {// 系统错误
					Utils.toastServerError(activity);

				} else if (TextUtils.equals(resultCode, "network_error")) {// 网络异常
					Utils.toastNetworkError(activity);

				} else if (TextUtils.equals(resultCode, "OK")) {// 成功

					// The score type follows the service type: zbfw and jyyl give GOOD, jjhj gives
					// STAR, and group and thqb give COMMENT.
					if (orderNoticeMember.getOrder().getServiceType().equals(ServiceTypeEnum.zbfw.getEName())
							|| orderNoticeMember.getOrder().getServiceType().equals(ServiceTypeEnum.jyyl.getEName())) {
						activity.updateScore(ScoreTypeEnum.ScoreType.GOOD.getEnName());
					} else if (orderNoticeMember.getOrder().getServiceType().equals(ServiceTypeEnum.jjhj.getEName())) {
						activity.updateScore(ScoreTypeEnum.ScoreType.STAR.getEnName());
					} else if (orderNoticeMember.getOrder().getServiceType().equals(ServiceTypeEnum.group.getEName())
							|| orderNoticeMember.getOrder().getServiceType().equals(ServiceTypeEnum.thqb.getEName())) {
						activity.updateScore(ScoreTypeEnum.ScoreType.COMMENT.getEnName());
					}

					// The record is refreshed only when the response includes it. Otherwise the
					// score changes but the view keeps its old state.
					if (result.has("orderNoticeMember")) {
						JSONObject jSONObject = result.getJSONObject("orderNoticeMember");
						OrderNoticeMember resultOrderNoticeMember = new OrderNoticeMember(jSONObject);

						CommentResponseMember.this.orderNoticeMember = resultOrderNoticeMember;

						// Sent through the handler so initData runs after this callback, with the
						// new record already in place.
						mHandler.sendEmptyMessage(WHAT_COMMENT_SUCCESS);

						// Notifies other listeners on the application context that the order's
						// data changed.
						Intent i = new Intent("order_info_change");
						myApp.sendBroadcast(i);

					}

				} else {
					// Any other result code is shown to the user as the toast text.
					Utils.toast(activity, resultCode, Toast.LENGTH_LONG);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

}
