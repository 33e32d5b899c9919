/*
 * Shows one response to an order notice: the response and arrival times, the order member's
 * nickname, the locally saved portrait and a grid of uploaded response pictures. From this screen
 * the user can file a complaint, upload a picture, and toggle the block state of the order's
 * member. orderNoticeMember must be set before the view is created, because onCreateView and
 * initData read it at once. Each network action is an AsyncTask that posts form pairs with
 * Utils.doHttpPost, shows a cancelable progress dialog from onProgressUpdate, and branches on the
 * "Result" code in onPostExecute. Button updates after a complaint or a block change go through
 * mHandler messages.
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
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.ImageShowerFullPic;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.AsyncImageLoader;
import com.solnemex.android.beauty.beauty_utils.CallbackImpl;
import com.solnemex.android.beauty.beauty_utils.CircularImage;
import com.solnemex.android.beauty.beauty_utils.ServiceTypeEnum;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.OrderNoticeMember;
import com.solnemex.android.beauty.user.ActivityPictureChoice;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示应答信息
 * 
 */
public class ResponseDetail extends Fragment implements OnTouchListener {

	/**
	 * Host cast to ActivityMain in onCreate; every task, dialog and intent uses it as the Context,
	 * so onCreate must run before any of them.
	 */
	private ActivityMain activity;
	private DriverApp myApp;
	TextView tvNickname;
	TextView tvArriveTime;
	TextView tvResponseTime;
	private CircularImage profileImageView;
	/**
	 * Shared loader; loadImage takes a cached drawable from it at once or lets the callback fill
	 * the view later.
	 */
	private AsyncImageLoader loader = AsyncImageLoader.getInstance();
	private Button btnComplain;
	private Button btnUpload;
	private Button btnPingbi;
	/**
	 * One slot shared by all four tasks; each onPostExecute dismisses whatever dialog is stored
	 * here and clears it.
	 */
	private ProgressDialog mProgressDialog;
	private GridView gridview;
	private MyAdapter adapter;

	/**
	 * Message codes for mHandler; only 102, 103 and 104 are handled there, and the switch ignores
	 * any other code.
	 */
	private final int WHAT_NEW_LOCATION = 107;
	private final int WHAT_LOAD_DATA = 101;
	private final int WHAT_CHANGE_SUCCESS = 102;
	private final int WHAT_LOAD_SUCCESS = 103;
	private final int WHAT_COMPLAIN_SUCCESS = 104;

	public OrderNoticeMember getOrderNoticeMember() {
		return orderNoticeMember;
	}

	/**
	 * Must be called before onCreateView, which reads the pictures list, times and member from
	 * this object straight away.
	 */
	public void setOrderNoticeMember(OrderNoticeMember orderNoticeMember) {
		this.orderNoticeMember = orderNoticeMember;
	}

	/**
	 * Replaced by the server's copy after a successful complaint, so changeComplainBtnText then
	 * sees the new complain time.
	 */
	private OrderNoticeMember orderNoticeMember;
	/**
	 * Holds the portrait file name read in initData; onGainPicture overwrites it with the saved
	 * picture's file name, which is handed to the upload.
	 */
	private String imageProfileName;
	private TaskComplain taskComplain;
	private AlertDialog dialog;
	private TaskUploadImage mTaskUploadImage;
	private TaskChangeReceiveOrder taskChangeReceiveOrder;
	private TaskLoadBlackList taskLoadBlackList;
	/**
	 * Block state as the strings "yes" or "no". It starts at "no", is set from the server's
	 * "exist" value and is flipped after a successful change. Any other string is neither flipped
	 * nor shown.
	 */
	private String isExist = "no";

	/**
	 * Only ever disables the button. It runs at the end of initData and again after a complaint
	 * succeeds, so once a complain time is present the button stays off for this view.
	 */
	public void changeComplainBtnText() {
		if (orderNoticeMember.getComplainTimeStr() != null) {// 代表已经投诉
			btnComplain.setEnabled(false);
		}
	}

	/**
	 * "yes" shows 接收 and "no" shows 屏蔽; any other value leaves the previous text in place.
	 */
	public void changeBtnText(){
		log("changeBtnText isExist===" + isExist);
		if (isExist.equals("yes")) {//有
			btnPingbi.setText("接收");
		} else if (isExist.equals("no")) {//无
			btnPingbi.setText("屏蔽");
		}
	}
	/**
	 * All messages in this class go out at error level under the tag "Map".
	 */
	private void log(String msg) {
		Log.e("Map", msg);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate(" + savedInstanceState + ")");

		// Throws ClassCastException if the host is not ActivityMain. The receiver registered here
		// stays live until onDestroy, across view recreation and while paused.
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();
		activity.registerReceiver(receiver, new IntentFilter("action_picture_choice"));
	}

	/**
	 * Returning true consumes every touch that reaches the root view, so those touches are not
	 * passed on to the views beneath it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		view.setOnTouchListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		log("onCreateView()");

		View layout = inflater.inflate(R.layout.response_detail, container, false);
		tvNickname = (TextView) layout.findViewById(R.id.tvNickname);
		tvArriveTime = (TextView) layout.findViewById(R.id.tv_arrive_time);
		tvResponseTime = (TextView) layout.findViewById(R.id.tv_response_time);
		profileImageView = (CircularImage) layout.findViewById(R.id.profileImageView);
		btnComplain = (Button) layout.findViewById(R.id.btnComplain);
		// The click only opens the confirmation dialog; the complaint is sent from that dialog's
		// confirm button.
		layout.findViewById(R.id.btnComplain).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogConfirmComplain();
			}
		});
		btnUpload = (Button) layout.findViewById(R.id.btnUpload);
		btnUpload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is uploaded here. The picked picture comes back as the
				// "action_picture_choice" broadcast, which leads to onGainPicture and then
				// TaskUploadImage.
				Intent i = new Intent(activity, ActivityPictureChoice.class);
				i.putExtra("isFullPic", true);
				activity.startActivity(i);
			}
		});
		btnPingbi = (Button) layout.findViewById(R.id.btnPingbi);
		layout.findViewById(R.id.btnPingbi).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 // A new task is made on each click; its success flips isExist and refreshes this
				 // button's text.
				 TaskChangeReceiveOrder taskChangeReceiveOrder = new TaskChangeReceiveOrder();
				 taskChangeReceiveOrder.execute();
			}
		});
		gridview = (GridView) layout.findViewById(R.id.gridview);
		// The adapter reads picsList on every call, so the list must be in place before
		// setAdapter; uploads append to this same list.
		picsList = orderNoticeMember.getPicsPathList();
		adapter = new MyAdapter(activity);
		gridview.setOnItemClickListener(new ItemClickListener());
		gridview.setAdapter(adapter);
		// Fills the views synchronously, then asks the server for the block state, which updates
		// the block button through mHandler.
		initData();
		TaskLoadBlackList taskLoadBlackList = new TaskLoadBlackList();
		taskLoadBlackList.execute();
		return layout;
	}

	public void initData() {
		log("initData orderNoticeMember.getResponseTimeStr()==" + orderNoticeMember.getResponseTimeStr());
		if (orderNoticeMember != null && orderNoticeMember.getResponseTimeStr() != null)
			tvResponseTime.setText(orderNoticeMember.getResponseTimeStr());
		if (orderNoticeMember != null && orderNoticeMember.getArriveTimeStr() != null)
			tvArriveTime.setText(orderNoticeMember.getArriveTimeStr());
		if (orderNoticeMember != null && orderNoticeMember.getOrder().getMember() != null)
			tvNickname.setText(orderNoticeMember.getOrder().getMember().getNickname());

		// Portrait file name comes from activity.prefs. A missing file only logs the exception and
		// leaves the view's default image.
		imageProfileName = activity.prefs.getString("register_portrait_image", null);
		Bitmap bitmapPortrait = null;
		log("imageProfileName===" + imageProfileName);
		if (imageProfileName != null)
			try {
				bitmapPortrait = BitmapFactory.decodeStream(activity.openFileInput(imageProfileName));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		if (bitmapPortrait != null)
			profileImageView.setImageBitmap(bitmapPortrait);

		// Upload is offered only when the order's service type equals the thqb or group enum name;
		// every other type hides the button.
		if (orderNoticeMember.getOrder().getServiceType().equals(ServiceTypeEnum.thqb.getEName()) || orderNoticeMember.getOrder().getServiceType().equals(ServiceTypeEnum.group.getEName())) {
			btnUpload.setVisibility(View.VISIBLE);
		} else
			btnUpload.setVisibility(View.GONE);
		changeComplainBtnText();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		// The dialog is tied to the activity window, so it is dismissed here to avoid leaving it
		// showing after the fragment is gone.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		// Pairs with the registerReceiver call in onCreate; the two must stay balanced, one
		// registration and one unregistration per instance.
		activity.unregisterReceiver(receiver);
	}

	/**
	 * Removal is delegated to the host activity rather than done through the fragment manager
	 * here.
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

	@SuppressLint("NewApi")
	private void showDialogConfirmComplain() {
		// From API 14 the dialog uses the dark device-default theme; older versions fall back to
		// the plain builder. The lint suppression covers the themed constructor.
		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else
			dialog = new AlertDialog.Builder(activity).create();
		LayoutInflater flater = activity.getLayoutInflater();
		View layout = flater.inflate(R.layout.dialog_layout_edit_view, null);
		final ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		final EditText complainContent = (EditText) layout.findViewById(R.id.editComplainContent);
		// 弹出对话框

		ibtnClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null)
					dialog.dismiss();
				// Empty content only shows a toast and sends nothing. Otherwise the typed text
				// becomes params[0] of TaskComplain.
				if (TextUtils.isEmpty(complainContent.getText())){
					Utils.toast(activity, "请输入投诉内容！", Toast.LENGTH_LONG);
				}else {
					 taskComplain = new TaskComplain();
			         taskComplain.execute(complainContent.getText().toString());
				}
			}
		});
		dialog.setView(layout);
		dialog.show();
		// Sized after show(): the width is 80% of the screen width, for example 1080 px × 0.8
		// gives 864 px, and the height wraps the content.
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8F), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/** 上传图像的异步任务 */
	private class TaskUploadImage extends AsyncTask<String, Integer, JSONObject> {

		/**
		 * Without a network, returns the Utils network-error JSON and shows no progress dialog.
		 * Otherwise publishProgress opens the dialog on the UI thread, and the file named by
		 * params[0] is Base64-encoded and posted with the member and notice ids.
		 */
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = null;
			if (!Utils.isNetworkAvailable(activity))
				result = Utils.getNetworkErrorJson(); // 没有网络
			else {
				publishProgress(1);

				String urlStr = "http://203.0.113.10:8880/app/";
				urlStr += "uploadResponseMemberPic.faces";
				log(urlStr);
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				String imageStr = Utils.File2StrByBase64AfterEncoded(activity, params[0]);
				log("imageStr:" + imageStr);
				pairs.add(new BasicNameValuePair("memberId", myApp.getCurMember().getId() + ""));
				pairs.add(new BasicNameValuePair("orderNoticeMemberId", orderNoticeMember.getId() + ""));
				pairs.add(new BasicNameValuePair("strbase64", imageStr));

				result = Utils.doHttpPost(activity, urlStr, pairs);
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Cancelling also clears mTaskUploadImage, so the next picked picture starts a fresh
			// task.
			mProgressDialog = ProgressDialog.show(activity, null, "正在上传，请稍候…", false, true, new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) { // 取消
					if (mTaskUploadImage != null) {
						mTaskUploadImage.cancel(true);
						mTaskUploadImage = null;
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
			// If "Result" is missing, resultCode stays null and the empty check below reports a
			// server error.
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
					// "Msg" holds the picture path relative to the server picture folder. It is
					// appended to picsList and the grid is refreshed. The success toast appears
					// even when "Msg" is absent.
					String uploadPicPath = result.getString("Msg");
					picsList.add(uploadPicPath);
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Utils.toast(activity, "上传成功！", Toast.LENGTH_LONG);
			} else { // cuowu
				Utils.toast(activity, "上传失败！", Toast.LENGTH_LONG);
			}
		}
	}

	/** 添加投诉的异步任务 */
	private class TaskComplain extends AsyncTask<String, Integer, JSONObject> {

		/**
		 * Same flow as the upload task; the complaint text arrives as params[0] and is posted as
		 * "content".
		 */
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = null;
			if (!Utils.isNetworkAvailable(activity))
				result = Utils.getNetworkErrorJson(); // 没有网络
			else {
				publishProgress(1);
				myApp.getCurMember();
				String urlStr = "http://203.0.113.10:8880/app/complain.faces";
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("memberId", myApp.getCurMember().getId() + ""));
				pairs.add(new BasicNameValuePair("orderNoticeMemberId", orderNoticeMember.getId() + ""));
				pairs.add(new BasicNameValuePair("content", params[0]));
				result = Utils.doHttpPost(activity, urlStr, pairs);
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "请稍候…", false, true, new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) { // 取消
					if (taskComplain != null) {
						taskComplain.cancel(true);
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
			try {
				// Unlike the upload task, a missing "Result" throws here, so the catch only logs
				// it and no toast is shown.
				String resultCode = result.getString("Result");
				if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
					Utils.toastServerError(activity);
				} else if (TextUtils.equals(resultCode, "network_error")) {
					Utils.toastNetworkError(activity);
				} else if (TextUtils.equals(resultCode, "OK")) {
					JSONObject jSONObject;
					// The returned notice replaces the field so its complain time is current. The
					// handler message then disables the complaint button. Without this object the
					// button keeps its old state.
					if (result.has("orderNoticeMember")) {
						jSONObject = result.getJSONObject("orderNoticeMember");
						orderNoticeMember = new OrderNoticeMember(jSONObject);
					}
				

					Utils.toast(activity, "投诉信息已提交", Toast.LENGTH_LONG);
					mHandler.sendEmptyMessage(WHAT_COMPLAIN_SUCCESS);
					
				} else {
					// Any unrecognised result code is shown to the user as the toast text itself.
					Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private String[] texts = null;
	private int[] images = null;

	/**
	 * Caches the image view of a recycled grid cell so findViewById runs only when the cell is
	 * first inflated.
	 */
	static class ViewHolder {
		public ImageView itemImage;
		public TextView itemText;
	}

	/**
	 * Serves picsList directly. Count and items are read live, so notifyDataSetChanged after an
	 * append is enough to show a new picture.
	 */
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
		 * Every id is 0; the click listener works from position alone.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			log("myGoup getView===" + " position===" + position);
			// A cell is inflated only when no recycled view is offered; otherwise the holder comes
			// from the view's tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_night, null);
				holder = new ViewHolder();
				holder.itemImage = (ImageView) convertView.findViewById(R.id.itemImage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The stored relative path is appended to the fixed picture folder, for example
			// "a.jpg" becomes that folder plus "/a.jpg".
			String imageUrl = "http://203.0.113.10:8880/orderResponsePics/" + picsList.get(position);
			// 获取图片
			loadImage(holder.itemImage, imageUrl, R.drawable.default_ico);
			return convertView;
		}
	}

	/**
	 * Sets the placeholder first, so a recycled cell never keeps its previous picture while
	 * loading. A cached drawable replaces it at once; otherwise CallbackImpl sets the image later.
	 * Any exception is logged and the placeholder stays.
	 */
	private void loadImage(ImageView imageView, String url, int id) {
		try {
			imageView.setImageResource(id);
			CallbackImpl callbackImpl = new CallbackImpl(imageView);
			Drawable cacheImage = loader.loadDrawable(url, callbackImpl);
			if (cacheImage != null) {
				imageView.setImageDrawable(cacheImage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 当GridView中的元素被按下的时候执行该方法
	class ItemClickListener implements OnItemClickListener {
		/**
		 * Passes the stored relative path, not the full URL built in getView.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
			Intent i = new Intent(activity, ImageShowerFullPic.class);
			i.putExtra("imagePath", picsList.get(position));
			startActivity(i);
		}
	}

	/**
	 * Starts empty but is replaced with the notice's list in onCreateView.
	 */
	private List<String> picsList = new LinkedList<String>();

	/**
	 * Registered in onCreate for "action_picture_choice" and forwards each broadcast to
	 * onGainPicture.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			log("onReceive(" + intent + ")");
			onGainPicture(intent);
		}
	};

	/**
	 * Prefers a Bitmap in the "data" extra and falls back to the album photo held by myApp. A
	 * bitmap from either source is written as PNG to a private internal file, and the file is then
	 * uploaded. A null intent is ignored.
	 */
	public void onGainPicture(Intent intent) {
		log("onActivityResult(" + intent + ")");
		if (intent != null) {
			Bitmap bm = (Bitmap) intent.getParcelableExtra("data");
			log("bm:" + bm);
			if (bm == null) {
				log("##from album");
				bm = myApp.getSelectAlbumPhotoBitmap();
			}
			log("bm:" + bm);
			if (bm != null) { // 缓存
				FileOutputStream outputStream = null;
				try {
					String tempImage = "responsePic.png";

					// MODE_PRIVATE replaces the file, so each pick overwrites the previous picture
					// under the same name.
					outputStream = activity.openFileOutput(tempImage, Context.MODE_PRIVATE); // 写数据的权限
					boolean compressRs = bm.compress(CompressFormat.PNG, 50, outputStream);
					log("保存到内部存储：" + compressRs);
					if (compressRs) {
						imageProfileName = tempImage;
						// A running upload still reads this same file name, so it is cancelled
						// before a new task starts on the new contents.
						if (mTaskUploadImage != null) {
							mTaskUploadImage.cancel(true);
							mTaskUploadImage = null;
						}
						mTaskUploadImage = new TaskUploadImage();
						mTaskUploadImage.execute(imageProfileName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (outputStream != null)
						try {
							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			} else {
				log("##from album");
				Bitmap bm1 = myApp.getSelectAlbumPhotoBitmap();
				log("bm:" + bm1);
			}
		}
	}
	
	/** 修改接收订单的异步任务 */
	private class TaskChangeReceiveOrder extends AsyncTask<String, Integer, JSONObject> {
		/**
		 * Posts the notice member's id as "creator" and the order member's id as "blackMemberId",
		 * the same pairs TaskLoadBlackList sends to a different endpoint.
		 */
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = null;
			if (!Utils.isNetworkAvailable(activity))
				result = Utils.getNetworkErrorJson(); // 没有网络
			else {
				publishProgress(1);
				
				myApp.getCurMember();
				String urlStr = "http://203.0.113.10:8880/app/blackReceiveMemberOrder.faces";
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("creator", orderNoticeMember.getMember().getId() + ""));
				pairs.add(new BasicNameValuePair("blackMemberId", orderNoticeMember.getOrder().getMember().getId() + ""));
				result = Utils.doHttpPost(activity, urlStr, pairs);
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "请稍候…", false, true, new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) { // 取消
					if (taskChangeReceiveOrder != null) {
						taskChangeReceiveOrder.cancel(true);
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
			String resultCode;
			try {
				resultCode = result.getString("Result");
				if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
					Utils.toastServerError(activity);
				} else if (TextUtils.equals(resultCode, "network_error")) {
					Utils.toastNetworkError(activity);
				} else if (TextUtils.equals(resultCode, "OK")) {
					log("old isExist==" + isExist);
					// On OK the local value is flipped without asking the server again; a value
					// other than "yes" or "no" is left unchanged.
					if (isExist.equals("yes")) {
						isExist = "no";
					} else if (isExist.equals("no")) {
						isExist = "yes";
					} 
					mHandler.sendEmptyMessage(WHAT_CHANGE_SUCCESS);
				} else {
					Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 加载屏蔽状态的异步任务 */
	private class TaskLoadBlackList extends AsyncTask<String, Integer, JSONObject> {
		/**
		 * Runs once per onCreateView to set the block button's initial text from the server.
		 */
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = null;
			if (!Utils.isNetworkAvailable(activity))
				result = Utils.getNetworkErrorJson(); // 没有网络
			else {
				publishProgress(1);
				
				myApp.getCurMember();
				String urlStr = "http://203.0.113.10:8880/app/getBlackList.faces";
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("creator", orderNoticeMember.getMember().getId() + ""));
				pairs.add(new BasicNameValuePair("blackMemberId", orderNoticeMember.getOrder().getMember().getId() + ""));
				result = Utils.doHttpPost(activity, urlStr, pairs);
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "请稍候…", false, true, new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) { // 取消
					if (taskLoadBlackList != null) {
						taskLoadBlackList.cancel(true);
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
			String resultCode;
			try {
				resultCode = result.getString("Result");
				if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
					Utils.toastServerError(activity);
				} else if (TextUtils.equals(resultCode, "network_error")) {
					Utils.toastNetworkError(activity);
				} else if (TextUtils.equals(resultCode, "OK")) {
					// An OK reply without "exist" leaves isExist at its current value and sends no
					// message, so the button text is not touched.
					if (result.has("exist")){
						isExist = result.getString("exist");
						mHandler.sendEmptyMessage(WHAT_LOAD_SUCCESS);
					}
				} else {
					Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Created with the no-argument constructor, so it uses the looper of the thread that builds
	 * the fragment. The task results post their button updates here instead of calling them
	 * directly.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Both 102 and 103 refresh the block button from isExist, and 104 refreshes the
			// complaint button.
			switch (msg.what) {
			case WHAT_CHANGE_SUCCESS:
				changeBtnText();
				break;
			case WHAT_LOAD_SUCCESS:
				changeBtnText();
				break;
			case WHAT_COMPLAIN_SUCCESS:
				changeComplainBtnText();
				break;
			default:
				break;
			}
		}
	};
}
