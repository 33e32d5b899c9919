/*
 * Runs a one-to-one chat screen tied to an order, with XMPP text messages, push-to-talk voice
 * clips uploaded to the server, a local SQLite history, and server calls that load the other
 * member and the order's notice-member state. onCreate resolves the order and closes at once if
 * the call is closed. Otherwise it opens the chat on a background thread, wires views, listeners
 * and the broadcast receiver, then starts TaskLoadMember and TaskOrderNoticeMember. Results come
 * back through the single main-thread handler: loading the member starts a profile-photo download,
 * and only after that is the adapter built and the stored history shown. Messages live in the
 * application-wide myApp.listMsg, trimmed to MAX_CHAT_LIMIT after each send, and the text of
 * callTv decides what the bottom button does.
 */
package com.solnemex.android.beauty.im;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.OpenFireManager;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.CircularImage;
import com.solnemex.android.beauty.beauty_utils.Constants;
import com.solnemex.android.beauty.beauty_utils.DatabaseHelper;
import com.solnemex.android.beauty.beauty_utils.NoticeOrderStatusEnum.OrderStatus;
import com.solnemex.android.beauty.beauty_utils.ServiceTypeEnum;
import com.solnemex.android.beauty.beauty_utils.StreamUtil;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.Member;
import com.solnemex.android.beauty.entity.Order;
import com.solnemex.android.beauty.entity.OrderNoticeMember;
import com.solnemex.android.beauty.entity.Passenger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every worker thread, AsyncTask and the broadcast receiver report back by posting to handler or
 * by changing shared fields (order, otherMember, orderClose, drawableInComing), so views are only
 * touched on the main thread.
 */
public class ActivityFormClient extends Activity {
	public ImageView refuseImage;
	private TextView tvTitle,tvDistance;
	private BroadcastReceiver receiver;
	private ListView listview;
	private EditText msgText;
	private DriverApp myApp;
	private AdapterMsg adapter;

	/**
	 * Always the empty string here; it is only used as the prefix of the per-contact recording
	 * folder name.
	 */
	private String userType2;
	/**
	 * userName is the other party's user name from the intent; it serves as the XMPP chat target,
	 * the USER_ID column of local_msg and the mobile sent to loadMemberByMobile. userType has no
	 * value in the shown code, so onCreate sets it to "" before it is stored in rows.
	 */
	private String userName, nickName,userType;;
	private Button btsend,refuseBtn;
	private ProgressBar pb;
	/**
	 * isStopRecord stops stopRecording from stopping and releasing the same recorder twice;
	 * startRecording clears it after the recorder starts.
	 */
	private boolean isStopRecord, isSDCardExit;
	/**
	 * Runs the 60 second limit of one recording; closeDialgRecoding cancels it so a leftover timer
	 * cannot end the next recording.
	 */
	private CountDownTimer countDownTimer;
	private CountDownTimer countDownHideMoreMenu;
	private Drawable drawableInComing, drawableOutGoing;
	private ArrayAdapter<String> iAdapter;
	private MediaRecorder iMediaRecorder;
	private File iRecAudioFile;
	private File iPlayFile;
	private String iTempFileNameString;
	private ArrayList<String> iRecordFiles;
	private File iRecAudioDir;
	public MediaPlayer mp;
	ChatManager cm;
	Chat newchat;

	/**
	 * Set to the other member's id as a string when the member loads; it tags outgoing Msg entries
	 * and is the sendTel of the server copy. It is null until then.
	 */
	private String pUSERID;
	/**
	 * Handler message codes; the handler also uses the bare codes 9 (voice upload failed) and 2,
	 * 3, 4, 6 (progress bar).
	 */
	private final static int START_RECORDING = 10,
			STOP_RECORDING = 11,WHAT_VOICE_UPLOAD_SUCCESS=8;
	private LinearLayout btnShowMsgRecordContainer;
	private ImageView btnRecord;
	private Button btnSwitch;
	/**
	 * Largest number of entries kept in myApp.listMsg after a send; the oldest are removed from
	 * index 0.
	 */
	private static final int MAX_CHAT_LIMIT = 40;
	/**
	 * Number of most recent stored messages that showMessage loads.
	 */
	private static final int NUM_PER_PAGE = 20;
	private static final int REQUEST_MSG_RECORD = 41;
	private CircularImage otherImage,chatMemberProfileImage;
	public TextView tvGood,tvLike,tvCollect;
	public TextView callTv;
	private LinearLayout mobileLayout,bottommenuLayout,backLayout;
	/**
	 * Appended to userType2 to name the recording subfolder; this class only reads it.
	 */
	private int THE_OTHER_USER_USERID;
	private TaskLoadMember taskLoadMember;
	private TaskOrderNoticeMember taskOrderNoticeMember;
	private TaskAccept taskAccept;
	private TaskCancel taskCancel;
	public TaskConfirm taskConfirm;
	public TextView mobileTv;
	private LinearLayout menuContainer;
	private Member curDriver;
	private Order order;
	private Member otherMember;
	private ProgressDialog mProgressDialog;
	/**
	 * Handler codes for the AsyncTask results and the profile download; all are above the
	 * recording codes, so the switch cannot mix them up.
	 */
	final int WHAT_ACCEPT_OK = 1001;
	final int WHAT_CANCEL_OK = 1002;
	final int WHAT_LOAD_MEMBER_OK = 1003;
	final int WHAT_LOAD_MEMBER_FAIL = 1004;
	final int WHAT_LOAD_MEMBER_PROFILE_SUCCESS=1005;
	final int WHAT_CONFIRM_OK=1006;
	final int WHAT_LOAD_Order_notice_member=1007;
	/**
	 * True only between onResume and onPause.
	 */
	public boolean canPlay=false;
	private AlertDialog dialog;
	private Button btnDialogPayInfoEnter;
	public DisplayMetrics mDisplayMetrics;
	Drawable btnRecordDrawable;
	/**
	 * True when the order creator's mobile equals the current member's mobile; it picks the callTv
	 * labels, the confirm rights and which mobile is shown.
	 */
	public boolean isCreator = false;
	private Passenger sysPassenger;
	/**
	 * Set by either cancel broadcast for this order; once true, recording and sending are blocked
	 * with a toast.
	 */
	public boolean orderClose=false;
	/**
	 * If the call is already closed the activity finishes, and because everything else sits in the
	 * else branch no chat, receiver or task is ever set up, so onDestroy finds receiver null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.formclient);
		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		myApp = (DriverApp) getApplication();
		curDriver=myApp.getCurMember();
		// An order passed as the "newOrder" extra takes precedence over the application's current
		// order.
		order=getIntent().hasExtra("newOrder")?(Order) getIntent().getSerializableExtra("newOrder"):myApp.getCurOrder();
		if(order.getMember()==null||order.isCreateCancel()){
			Utils.toast(ActivityFormClient.this, "呼叫已关闭", Toast.LENGTH_LONG);
			finish();
		}else {
		if(order!=null&&order.getMember().getMobile().equals(myApp.getCurMember().getMobile())){
			isCreator=true;
		}
		userName = getIntent().getStringExtra("THE_OTHER_USER_USERNAME");
		if (userType == null) {
			userType = "";
		}
		userType2 = "";
		// The list is shared with the application, so it is cleared here; otherwise an earlier
		// chat's messages would show until showMessage refills it.
		myApp.listMsg.clear();
		sysPassenger=myApp.getServicePassenger();
		// Both avatars start as the launcher icon; the outgoing one is replaced by the saved
		// portrait just below, the incoming one by the profile download later.
		drawableInComing = getResources().getDrawable(R.drawable.ic_launcher);
		drawableOutGoing = getResources().getDrawable(R.drawable.ic_launcher);
		// my portrait
		SharedPreferences sp = getSharedPreferences(getResources()
				.getString(R.string.app_name), MODE_PRIVATE);
		// The portrait is a file in the app's private storage named in the preferences; if it is
		// missing the stack trace is printed and the placeholder stays.
		String imageProfileName = sp.getString("register_portrait_image", null);
		Bitmap bitmapPortrait = null;
		Log.d("", "imageProfileName===" + imageProfileName);
		if (imageProfileName != null) {
			try {
				bitmapPortrait = BitmapFactory
						.decodeStream(openFileInput(imageProfileName));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		if (bitmapPortrait != null) {
			drawableOutGoing = new BitmapDrawable(bitmapPortrait);
		}
		// Views must be found before setListeners and initReceiver touch them, and the header view
		// is added here, before initData later calls setAdapter, since older ListView versions
		// refuse a header added after an adapter.
		initChat();
		findViews();
		listview.addHeaderView(btnShowMsgRecordContainer);
		setListeners();
		initReceiver();
		registerReceiver();
		// Both tasks run at once and share mProgressDialog, so each one's dialog reference may
		// overwrite the other's.
		taskLoadMember=new TaskLoadMember();
		taskLoadMember.execute();
		
		taskOrderNoticeMember=new TaskOrderNoticeMember();
		taskOrderNoticeMember.execute();
		}	
	}

	// 连接xmpp服务器
	private void initChat() {
		// The chat manager comes from the shared OpenFire connection; newchat stays null until
		// this thread has run, and sendTxtMsg calls this again after any send failure to build a
		// new chat.
		new Thread() {
			public void run() {
				cm = OpenFireManager.openFireConnection.getChatManager();
				System.out
						.println("建立链接--------" + userName + "@bestesprit");
				newchat = cm.createChat(userName + "@bestesprit", null);
			}
		}.start();
	}

	private void loadMemberInfo() {
		// Repeats initChat's steps: fetches the chat manager and creates a new chat with userName
		// on a background thread.
		new Thread() {
			public void run() {
				cm = OpenFireManager.openFireConnection.getChatManager();
				System.out
						.println("建立链接--------" + userName + "@bestesprit");
				newchat = cm.createChat(userName + "@bestesprit", null);
			}
		}.start();
	}

	private void startRecording() {
		try {
			// Folders are made only when external storage is mounted; the path is fixed as
			// /mnt/sdcard/<app_name>/ChatLogs/<userType2><id>/.
			isSDCardExit = android.os.Environment.getExternalStorageState()
					.equals(android.os.Environment.MEDIA_MOUNTED);
			if (isSDCardExit) {
				iRecAudioDir = android.os.Environment
						.getExternalStorageDirectory();
				String path1 = File.separator + "mnt" + File.separator + "sdcard" +
						File.separator + getResources().getString(R.string.app_name) +File.separator;
				String path2 = path1 + "ChatLogs" + File.separator;
				String path3 = path2 + userType2 + THE_OTHER_USER_USERID + File.separator;
				dirFile1 = new File(path1);
				dirFile2 = new File(path2);
				dirFile3 = new File(path3);
				// mkdir makes one level, so the missing levels are created parent first: if the
				// top folder is missing all three are made, if only the second is missing the last
				// two.
				if(!dirFile1.exists()){
					dirFile1.mkdir();
					dirFile2.mkdir();
					dirFile3.mkdir();
				}else if(! dirFile2.exists()){
					dirFile2.mkdir();
					dirFile3.mkdir();					
				}else if(! dirFile3.exists()){
					dirFile3.mkdir();	
				}
			}

			// createTempFile adds random digits between the millisecond prefix and ".amr", so two
			// recordings in the same millisecond still get separate files.
			iTempFileNameString = new Date().getTime() + "d";
			iRecAudioFile = File.createTempFile(iTempFileNameString, ".amr",
					dirFile3);

			// Source, format and encoder must be set in this order before setOutputFile and
			// prepare, and prepare must come before start or MediaRecorder throws; AMR_NB output
			// matches the .amr suffix.
			iMediaRecorder = new MediaRecorder();
			iMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			iMediaRecorder
					.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			iMediaRecorder
					.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		    iMediaRecorder.setOutputFile(iRecAudioFile.getAbsolutePath());
			iMediaRecorder.prepare();
			iMediaRecorder.start();

			// Cleared only after start succeeds, so stopRecording does nothing for a recorder that
			// failed to start.
			isStopRecord = false;

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	protected void stopRecording(boolean bUpload) {
		// Runs once per recording: it needs a file, a live recorder and isStopRecord still false.
		if (iRecAudioFile != null && iMediaRecorder != null && !isStopRecord) {
			try {
				// MediaRecorder.stop throws a RuntimeException when no usable audio was captured,
				// for example on a release right after pressing; the clip is then treated as not
				// to be uploaded.
				iMediaRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
				bUpload = false;
			}
			iMediaRecorder.release();
			iMediaRecorder = null;
			isStopRecord = true;
			// An uploaded clip is added as an outgoing voice Msg in SENDING state, and its list
			// index (size - 1) goes to TaskUploadVoice, which sends it back so the handler can
			// find and update that entry; a discarded clip is deleted from disk.
			if(bUpload){
				Time currentTime = new Time();
				currentTime.setToNow();
				myApp.listMsg.add(new Msg(0, userName, iRecAudioFile
						.getAbsolutePath(), TimeRender
						.getDate(currentTime), "OUT", true, false, ""
						+ currentTime.toMillis(false),
						MSG_STATUS.SENDING));
				adapter.notifyDataSetChanged();
				new Thread(new TaskUploadVoice(this, iRecAudioFile.getAbsolutePath(),
								myApp.listMsg.size() - 1)).start();
			}else{
				iRecAudioFile.delete();
			}
		}
	}

	/**
	 * Cancels the countdown before dismissing, so this recording's onFinish cannot later stop the
	 * next one.
	 */
	public void closeDialgRecoding() {
		Log.d("##", "closeDialgRecoding");
		// 停止本次录音的倒计时，避免其在下一次录音中触发
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		dialog.dismiss();
		dialog = null;		
	}
	/**
	 * Milliseconds recorded so far, updated on each tick; the STOP_RECORDING case drops clips
	 * under 1000 ms.
	 */
	long recordTimeLong;
	private void showDialogRecording() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.recording,
				(ViewGroup) findViewById(R.id.dialog));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		TextView tvETA=(TextView) layout.findViewById(R.id.tvETA);
		dialog = builder.create();
		dialog.show();
		
		// 启动定时器关闭
	 countDownTimer = new CountDownTimer(60000, 1000) {			
				@Override
				public void onTick(long millisUntilFinished) {
					recordTimeLong=60000-millisUntilFinished;
					tvETA.setText(millisUntilFinished/1000+"");
				}
				
				@Override
				public void onFinish() {
					stopRecording(true);
					btnRecord.cancelLongPress();
					if(dialog!=null){
						dialog.dismiss();
					}
				}
			}.start();

	}

	File dirFile1, dirFile2,dirFile3;

	public void findViews() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvDistance = (TextView) findViewById(R.id.distance);
		listview = (ListView) findViewById(R.id.formclient_listview);
		// ALWAYS_SCROLL keeps the list at the bottom whenever the adapter reports new data.
		listview.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		otherImage = (CircularImage) findViewById(R.id.otherImage);
		chatMemberProfileImage=(CircularImage) findViewById(R.id.chatOtherMemberProfileImage);
		tvGood = (TextView) findViewById(R.id.tvGood);
		tvLike = (TextView) findViewById(R.id.tvLike);
		mobileTv=(TextView)findViewById(R.id.mobileTv);
		tvCollect = (TextView) findViewById(R.id.tvCollect);
		msgText = (EditText) findViewById(R.id.txt);
		msgText.addTextChangedListener(msgTextWatcher);
		pb = (ProgressBar) findViewById(R.id.formclient_pb);
		btnRecord = (ImageView) findViewById(R.id.btn_record);
		btnSwitch = (Button) findViewById(R.id.btn_switch);
		btsend = (Button) findViewById(R.id.formclient_btsend);

		// 显示消息发送语音的容器。
		btnShowMsgRecordContainer = new LinearLayout(this);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		btnShowMsgRecordContainer.setLayoutParams(params);
		btnShowMsgRecordContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		mobileLayout=(LinearLayout) findViewById(R.id.mobile_layout);
		menuContainer=(LinearLayout) findViewById(R.id.menuContainer);
		bottommenuLayout=(LinearLayout) findViewById(R.id.bottommenu_layout);
		backLayout=(LinearLayout) findViewById(R.id.back_layout);		
		// The record button's original background is kept in btnRecordDrawable.
		btnRecordDrawable=btnRecord.getBackground();
		Log.d("####", "btnRecordDrawable==="+btnRecordDrawable);
		callTv=(TextView) findViewById(R.id.call_tv);
		refuseImage=(ImageView)findViewById(R.id.refuseImage);
		// callTv's text drives the bottom button, since its click handler compares the label. For
		// service types other than group and jyyl the creator sees "确认" and the responder "取消";
		// for group and jyyl both see "取消".
		if(order!=null&&!order.getServiceType().equals(ServiceTypeEnum.group.getEName())&&
				!order.getServiceType().equals(ServiceTypeEnum.jyyl.getEName())){
			if(isCreator){
				callTv.setText("确认");
			}else {
				callTv.setText("取消");
			}
		}else {
			if(isCreator){		
				callTv.setText("取消");
			}else {
				callTv.setText("取消");
			}
		}		
	}

	public void sendTxtMsg() {
		String msg = msgText.getText().toString();
		// An empty box only shows a toast; nothing is sent or stored.
		if (!TextUtils.isEmpty(msg)) {
			// 这句是关闭软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm.isActive()) { 
				// toggleSoftInput with HIDE_NOT_ALWAYS closes the keyboard that is open for
				// typing.
				imm.toggleSoftInput(1, InputMethodManager.HIDE_NOT_ALWAYS); 
			}
			Time currentTime = new Time();
			currentTime.setToNow();
			System.out.println("msg:"+msg);
			System.out.println("TimeRender.getDate():"+TimeRender.getDate(currentTime));
			try {
				// Throws if sending fails; a null newchat, while initChat's thread has not run
				// yet, also lands in the catch below.
				newchat.sendMessage(msg);
				// 保存消息
				System.out.println("userName:"+userName);
				// Messages to the service passenger, whose phone number is part of userName, are
				// also posted to the server by the one-argument saveMessage.
				if(sysPassenger!=null&&userName.contains(sysPassenger.getPhoneNum())){
					saveMessage(msg);
				}
				System.out.println("------------文本：发出 成功--------------");
				msgText.setText("");
				myApp.listMsg.add(new Msg(0, pUSERID, msg, TimeRender
						.getDate(currentTime), "OUT", false, false, ""
						+ currentTime.toMillis(false), MSG_STATUS.SEND_SUC));
				// limit the size of list message.
				while (myApp.listMsg.size() > MAX_CHAT_LIMIT) {
					myApp.listMsg.remove(0);
				}
				adapter.notifyDataSetChanged();

				// Stored as outgoing ("2"), text type ("1") and unread flag "2", with the send
				// time in milliseconds as TIME.
				saveMessage(
						"2",
						userName,
						userType,
						"1",
						msg,
						"2",
						currentTime.toMillis(false));

			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("------------文本：发出 失败--------------");
				// A failed send is still shown, with SEND_ERROR status, but no local_msg row is
				// written; initChat then builds a new chat for the next try.
				myApp.listMsg.add(new Msg(0, pUSERID, msg, TimeRender
						.getDate(currentTime), "OUT", false, false, ""
						+ currentTime.toMillis(false), MSG_STATUS.SEND_ERROR));
				// limit the size of list message.
				while (myApp.listMsg.size() > MAX_CHAT_LIMIT) {
					myApp.listMsg.remove(0);
				}
				adapter.notifyDataSetChanged();
				initChat();

			}
		} else {
			Utils.toast(this, "请输入文子内容", Toast.LENGTH_LONG);
		}
	}
	
	
	/**
	 * Swaps callTv between "发送" while the box has text and the order's action label once it is
	 * empty, so the one bottom button either sends or confirms or cancels.
	 */
	TextWatcher msgTextWatcher = new TextWatcher() {
		private int editStart;
		private int editEnd;
		private CharSequence temp;
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Keeps the latest text so afterTextChanged can check its length.
			temp = s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			/** 得到光标开始和结束位置 */
			editStart = msgText.getSelectionStart();
			editEnd = msgText.getSelectionEnd();
			// When the box is cleared the label is worked out again. Other service types: the
			// creator sees "已确认" once the notice member status is CONFIRM, else "确认", and the
			// responder sees "取消"; group and jyyl keep "发送".
			if(temp.length()>0){
				callTv.setText("发送");
			}else {
				if(!order.getServiceType().equals(ServiceTypeEnum.group.getEName())&&
						!order.getServiceType().equals(ServiceTypeEnum.jyyl.getEName())){
					if(isCreator){
						if(order.getOrderNoticeMember()!=null&&
								order.getOrderNoticeMember().getStatus().equals(OrderStatus.CONFIRM.getVaule())){
							callTv.setText("已确认");
						}else {
							callTv.setText("确认");
						}						
					}else {
						callTv.setText("取消");
					}
				}else {
					callTv.setText("发送");
				}
			}

		}

	};
	
	
	/**
	 * Created in a field initializer, so it is bound to the main thread's looper; every worker
	 * thread and task posts here before touching views or the adapter.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_RECORDING:
				startRecording();
				showDialogRecording();
				break;
			case STOP_RECORDING:
				// Example: pressing for 0.8 s leaves recordTimeLong at 800, so the clip is dropped
				// with a toast; 1.5 s gives about 1000 or more and it is uploaded.
				if(recordTimeLong<1000){
					Utils.toast(ActivityFormClient.this, "录音时间过短", Toast.LENGTH_LONG);
					stopRecording(false);
				}else {
					stopRecording(true);
				}				
				closeDialgRecoding();
				break;
			case WHAT_VOICE_UPLOAD_SUCCESS:
				Bundle data2 = msg.getData();
				// The index set by stopRecording finds the voice entry; its status becomes
				// SEND_SUC.
				Msg msg_obj = myApp.listMsg.get(data2.getInt("index"));
				msg_obj.setStatus(MSG_STATUS.SEND_SUC);
				myApp.listMsg.set(data2.getInt("index"), msg_obj);
				while (myApp.listMsg.size() > MAX_CHAT_LIMIT) {
					myApp.listMsg.remove(0);
				}
				adapter.notifyDataSetChanged();

				// 发送同一userName的msg
				try {
					// Only after a successful upload is the chat message sent, carrying the
					// "--*<name>.amr" reference built by TaskUploadVoice; the local row stores
					// voice type "2" and the local file path, timed by the Msg's own millisecond
					// string.
					newchat.sendMessage(data2.getString("message"));
					saveMessage("2", userName,
							userType, "2",
							data2.getString("path"), "2", Long.parseLong(
									msg_obj.getStrTimeLong()
								));
				} catch (XMPPException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Code 9 is TaskUploadVoice's default result, so any failed upload turns the entry
			// into SEND_ERROR.
			case 9:
				Bundle data3 = msg.getData();
				Msg msg_obj2 = myApp.listMsg.get(data3.getInt("index"));
				msg_obj2.setStatus(MSG_STATUS.SEND_ERROR);
				myApp.listMsg.set(data3.getInt("index"), msg_obj2);
				// limit the size of list message.
				while (myApp.listMsg.size() > MAX_CHAT_LIMIT) {
					myApp.listMsg.remove(0);
				}
				adapter.notifyDataSetChanged();
				break;
			case 2:
				// Code 2 resets the progress bar to 0 of 100 only when it is hidden, 3 sets it
				// from arg1, and 4 and 6 hide it again.
				if (pb.getVisibility() == View.GONE) {
					pb.setMax(100);
					pb.setProgress(0);
					pb.setVisibility(View.VISIBLE);
				}
				break;
			case 3:
				pb.setProgress(msg.arg1);
				break;
			case 4:
				pb.setVisibility(View.GONE);
				break;
			case 6:
				pb.setVisibility(View.GONE);
				System.out.println("-----发送成功----");
				break;
			case WHAT_ACCEPT_OK:
				acceptFinish();
				break;

			case WHAT_CANCEL_OK:
				cancelAcceptFinish();
				break;
			case WHAT_LOAD_MEMBER_OK:
				// pUSERID has to be set here before initData runs showMessage, which uses it as
				// the sender of stored outgoing messages.
				nickName=otherMember.getNickname();
				pUSERID=otherMember.getId()+"";
				// 展示昵称
				tvTitle.setText(nickName);
				updateAllTxtRecordRead();
				initOtherMemberData(otherMember);
				// The download runs on its own thread; it answers with
				// WHAT_LOAD_MEMBER_PROFILE_SUCCESS.
				Thread tdLoadProfile=new Thread(new TaskMemberProfile(myApp,otherMember.getPhotoPath()));
				tdLoadProfile.start();
				break;
			case WHAT_LOAD_MEMBER_PROFILE_SUCCESS:
				// Also reached when the photo download fails, since TaskMemberProfile sends the
				// same code from its catch block; the adapter is built only here.
				initData();				
				break;
			case WHAT_CONFIRM_OK:
				setConfirmOrderUi();
				break;
				case WHAT_LOAD_Order_notice_member:
					// A CANCEL status from the server closes this screen, with a toast naming
					// whichever side closed; any other status refreshes the confirm UI.
					if(order.getOrderNoticeMember().getStatus().equals(OrderStatus.CANCEL.getVaule())){
						if(isCreator){
							Utils.toast(ActivityFormClient.this, "应答者已关闭", Toast.LENGTH_LONG);
						}else {
							Utils.toast(ActivityFormClient.this, "呼叫者已关闭", Toast.LENGTH_LONG);
						}
						finish();
					}else {
						setConfirmOrderUi();
					}
					break;
			}
		}
	};

	public void setListeners() {
		// The record button records while held: ACTION_DOWN starts and ACTION_UP stops through the
		// handler. Returning true on DOWN is what lets the view receive the later UP; when the
		// order is closed it returns false and records nothing.
		btnRecord.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (orderClose) {
					if (isCreator) {
						Utils.toast(ActivityFormClient.this, "应答者已经关闭！", Toast.LENGTH_LONG);
					}else {
						Utils.toast(ActivityFormClient.this, "呼叫者已经关闭！", Toast.LENGTH_LONG);
					}
					return false;
				}else {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						handler.sendEmptyMessage(START_RECORDING);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						handler.sendEmptyMessage(STOP_RECORDING);
					}
					return true;
				}
				
			}
		});
		refuseImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();				
			}
		});
		
		findViewById(R.id.callImage).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				callMember();
			}
		});
		
		// be called to send text message
		findViewById(R.id.call_quick_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The action follows the current label: "发送" sends text unless the order is
				// closed, "确认" starts TaskConfirm only for the creator, "取消" closes the screen,
				// and "已确认" or "被确认" do nothing.
				if(callTv.getText().equals("发送")){
					if(orderClose){
						if(isCreator){
							Utils.toast(ActivityFormClient.this, "应答者已经取消！", Toast.LENGTH_LONG);
						}else {
							Utils.toast(ActivityFormClient.this, "呼叫者已经取消！", Toast.LENGTH_LONG);
						}						
					}else {
						sendTxtMsg();
					}					
				}else  if(callTv.getText().equals("确认")){
					if(isCreator){
						if(orderClose){
							Utils.toast(ActivityFormClient.this, "应答者已经关闭！", Toast.LENGTH_LONG);
						}else {
							// Any earlier confirm request is cancelled and dropped before a new
							// one starts, so only the latest result updates the UI.
							if (taskConfirm!=null) {
								taskConfirm.cancel(true);
								taskConfirm=null;
							}
							taskConfirm=new TaskConfirm();
							taskConfirm.execute();
						}						
					}
				}else if(callTv.getText().equals("取消")){
					finish();	
					}
			}
		});
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();	
			}
		});
		
	}//end setListeners

	
	/**
	 * ACTION_CALL dials the other member's mobile directly rather than opening the dialer, so the
	 * app needs the CALL_PHONE permission.
	 */
	public void callMember(){
		String callPhoneNum= otherMember.getMobile();
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callPhoneNum));
               startActivity(intent); 
	}
	
	/**
	 * Registered in onCreate and removed in onDestroy, so broadcasts arrive even while the screen
	 * is paused.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.suoxun.android.taxi.driver.action.receiver_new_message");
		filter.addAction("broadcast_member_confirm_order");
		filter.addAction("broadcast_finish_call_order");
		filter.addAction("broadcast_creator_cancel_order");
		filter.addAction("broadcast_response_cancel_order");
		registerReceiver(receiver, filter);
	}

	public void setConfirmOrderUi() {
		System.out.println("setConfirmOrderUi");
		System.out.println("OrderStatus.CONFIRM.getVaule()==="+OrderStatus.CONFIRM.getVaule());
		// Once the notice member status is CONFIRM, each side sees the other's mobile: the creator
		// sees the accepting member's, the responder sees the creator's.
		if(order.getOrderNoticeMember()!=null&&
				order.getOrderNoticeMember().getStatus().equals(OrderStatus.CONFIRM.getVaule())){
			mobileLayout.setVisibility(View.VISIBLE);
			if (isCreator) {
				callTv.setText("已确认");
				mobileTv.setText(order.getAcceptOrderMember().getMobile());
			}else {
				callTv.setText("被确认");
				mobileTv.setText(order.getMember().getMobile());
			}	
		}
		// For jjhj orders the chat is replaced by contact details: the input bar is hidden, the
		// list made invisible and the notice member's mobile shown whatever the status.
		if(order.getServiceType().equals(ServiceTypeEnum.jjhj.getEName())){
			mobileLayout.setVisibility(View.VISIBLE);
			bottommenuLayout.setVisibility(View.GONE);
			listview.setVisibility(View.INVISIBLE);
			mobileTv.setText(order.getOrderNoticeMember().getMember().getMobile());
		}		 
	}
	
	public void initOtherMemberData(Member otherMember){
		tvGood.setText(otherMember.getGoodNum()+"");
		tvLike.setText(otherMember.getStarNum()+"");
		tvCollect.setText(otherMember.getCommentNum()+"");
	}
	
	public void initData() {
		Log.d("", "initData");
		// The adapter wraps the shared myApp.listMsg list itself, so later list changes appear
		// after notifyDataSetChanged without a new adapter.
		adapter = new AdapterMsg(this, myApp.listMsg, drawableInComing,
				drawableOutGoing);
		listview.setAdapter(adapter);
		showMessage();
		// drawableInComing holds the downloaded photo only if TaskMemberProfile decoded it; with
		// no photo path the default avatars stay.
		if(!TextUtils.isEmpty(otherMember.getPhotoPath())){
			otherImage.setImageDrawable(drawableInComing);
			chatMemberProfileImage.setImageDrawable(drawableInComing);
		}

	}

	public void cancelAcceptFinish() {
		finish();
	}
	
	public void acceptFinish() {
		// Marks the order accepted locally and switches the bottom button to cancel.
		order.setAccept(true);
		callTv.setText("取消");
		refuseImage.setVisibility(View.GONE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// receiver is null when onCreate finished early on a closed order, and unregistering a
		// receiver never registered would throw.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Publishes the full chat address of the current contact and this activity's name to the
		// application while the screen is visible; onPause clears both.
		myApp.userNameCurrentTalkingTo = userName + "@bestesprit";
		myApp.currentActivity = ActivityFormClient.class.getName();
		canPlay=true;
	}

	@Override
	public void onPause() {
		super.onPause();
		myApp.userNameCurrentTalkingTo = "";
		myApp.currentActivity = "";
		canPlay = false;
		// Any MediaPlayer is released on pause so it does not keep playing or hold the audio
		// device in the background.
		if (mp != null) {
			mp.release();
			mp = null;
		}
	}

	/**
	 * Status codes kept as strings on each Msg: "1" sending, "2" sent, "3" failed.
	 */
	public static class MSG_STATUS {
		/** 发送中... */
		public static final String SENDING = "1";
		/** 发送成功 */
		public static final String SEND_SUC = "2";
		/** 发送失败 */
		public static final String SEND_ERROR = "3";
	}
	/**
	 * 接收消息BroadcastReceiver
	 */
	private void initReceiver() {
		// Every broadcast is matched to this screen's order by id. A confirm marks the notice
		// member CONFIRM and shows the creator's mobile, a finish shows the completion dialog, and
		// a cancel by either side sets orderClose; any other action, such as a new chat message,
		// only refreshes the list once the adapter exists.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(TextUtils.equals(intent.getAction(), "broadcast_member_confirm_order")){
					Order confirmOrder=(Order) intent.getSerializableExtra("confirmOrder");
					if (confirmOrder.getId().equals(order.getId())) {
						order.getOrderNoticeMember().setStatus(OrderStatus.CONFIRM.getVaule());
						showCreatorMobile(confirmOrder.getMember().getMobile());
					}
				}else if(TextUtils.equals(intent.getAction(), "broadcast_finish_call_order")){
					// This local shadows the order field, so the field is reached as
					// ActivityFormClient.this.order.
					Order order=(Order) intent.getSerializableExtra("finishCallOrder");
					if (order.getId().equals(ActivityFormClient.this.order.getId())) {
						showDialogCallHasFinish(order);
					}
				}else if(TextUtils.equals(intent.getAction(), "broadcast_response_cancel_order")){
					Order responseCancelOrder=(Order) intent.getSerializableExtra("responderCancelOrder");
					if(order.getId().equals(responseCancelOrder.getId())){
						orderClose=true;
					}
					System.out.println("orderClose=="+orderClose);
				}else if(TextUtils.equals(intent.getAction(), "broadcast_creator_cancel_order")){
					Order creatorcancelOrder=(Order) intent.getSerializableExtra("creatorCancelOrder");
					if(order.getId().equals(creatorcancelOrder.getId())){
						orderClose=true;
					}
					System.out.println("orderClose=="+orderClose);
				}
				else if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		};
	}
	public void showCreatorMobile(String mobile){
		System.out.println("showCreatorMobile");
		// setConfirmOrderUi may then write a different mobile into the same view.
		mobileTv.setText(mobile);
		setConfirmOrderUi();
	}
	/**
	 * 展示最近的聊天记录
	 */
	private void showMessage() {
		// Loads only the last NUM_PER_PAGE stored messages between this contact and the current
		// member. Example: 53 rows give an offset of 33, so rows 34 to 53 load in ascending id
		// order; 12 rows give -8, which is clamped to 0.
		DatabaseHelper db = null;
		SQLiteDatabase sqliteDatabase = null;
		Cursor cursor = null, cursor1 = null;
		int firstVisibleItem = 0;
		try {
			db = new DatabaseHelper(this,
					DatabaseHelper.DB_NAME, DatabaseHelper.VERSION);
			sqliteDatabase = db.getWritableDatabase();
			cursor1 = sqliteDatabase.query(
					"local_msg",
					new String[] { Constants.TABLE_COL.ID },
					Constants.TABLE_COL.USER_ID
							+ "=? "+" and "
							+ Constants.TABLE_COL.MY_USER_ID+" =? ",
					new String[] { userName,""+curDriver.getId() }, null, null, null);
			// The first query only counts matching rows so the offset of the final page can be
			// worked out.
			firstVisibleItem = cursor1.getCount() - NUM_PER_PAGE;
			if (firstVisibleItem < 0) { // 最小值为0
				firstVisibleItem = 0;
			}
			cursor = sqliteDatabase.query(
					"local_msg", new String[] {
							Constants.TABLE_COL.ID,
							Constants.TABLE_COL.SOURCE_TYPE,
							Constants.TABLE_COL.USER_TYPE,
							Constants.TABLE_COL.USER_ID,
							Constants.TABLE_COL.MSG_TYPE,
							Constants.TABLE_COL.MSG_CONTENT,
							Constants.TABLE_COL.UNREAD,
							Constants.TABLE_COL.TIME },
					Constants.TABLE_COL.USER_ID
							+ "=? "+" and "
							+ Constants.TABLE_COL.MY_USER_ID+" =? ",
					new String[] { userName,""+curDriver.getId() }, null, null,
					Constants.TABLE_COL.ID + " asc", firstVisibleItem + ","
							+ NUM_PER_PAGE);
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor
						.getColumnIndex(Constants.TABLE_COL.ID));
				String sourceType = cursor.getString(cursor
						.getColumnIndex(Constants.TABLE_COL.SOURCE_TYPE));
				String userType = cursor.getString(cursor
						.getColumnIndex(Constants.TABLE_COL.USER_TYPE));
				String userId = cursor.getString(cursor
						.getColumnIndex(Constants.TABLE_COL.USER_ID));
				String msgType = cursor.getString(cursor
						.getColumnIndex(Constants.TABLE_COL.MSG_TYPE));
				String msgContent = cursor.getString(cursor
						.getColumnIndex(Constants.TABLE_COL.MSG_CONTENT));
				String unRead = cursor.getString(cursor
						.getColumnIndex(Constants.TABLE_COL.UNREAD));
				String time = cursor.getString(cursor
						.getColumnIndex(Constants.TABLE_COL.TIME));				
				// 1: 接收的消息
				if (sourceType
						.equals("1")) {
					Msg msg1 = new Msg(id, userId, msgContent,
							TimeRender.formatDate(time),
							"IN",
							msgType
									.equals("2"),
							unRead
									.equals("1"),time
							);					
					myApp.listMsg.add(msg1);					
				} else {
					Msg msg1 = new Msg(id, pUSERID, msgContent,
							TimeRender.formatDate(time),
							"OUT",
							msgType
									.equals("2"),
							false,time);					
					myApp.listMsg.add(msg1);					
				}
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			// Cursors, database and helper are closed even when a query throws, since each call
			// opens its own helper.
			if (cursor1 != null) {
				cursor1.close();
			}
			if (cursor != null) {
				cursor.close();
			}
			if (sqliteDatabase != null) {
				sqliteDatabase.close();
			}
			if (db != null) {
				db.close();
			}
		}

		// 保证总有选中项
		listview.setSelection((adapter.getCount() - 1) < 0 ? 0 : (adapter
				.getCount() - 1));
	}

	/**
	 * 将所有未读文本记录设为已读
	 */
	private void updateAllTxtRecordRead() {
		// Runs on its own thread with its own helper, so it does not block the handler that calls
		// it.
		new Thread() {
			public void run() {
				DatabaseHelper db = null;
				SQLiteDatabase sqliteDatabase = null;
				try {
					db = new DatabaseHelper(ActivityFormClient.this,
							DatabaseHelper.DB_NAME, DatabaseHelper.VERSION);
					sqliteDatabase = db.getWritableDatabase();
					ContentValues values = new ContentValues();
					// Only text rows (type "1") still flagged "1" for this contact, user type and
					// current member become "2"; voice rows keep their flag.
					values.put(Constants.TABLE_COL.UNREAD,
							"2");
					sqliteDatabase.update(
							"local_msg",
							values,
							Constants.TABLE_COL.USER_ID + "=? and "
									+ Constants.TABLE_COL.USER_TYPE
									+ " = ? and "
									+ Constants.TABLE_COL.MY_USER_ID
									+ " =? and "
									+ Constants.TABLE_COL.MSG_TYPE
									+ " =? and "
									+ Constants.TABLE_COL.UNREAD+" =? ",
							new String[] { userName, userType, ""+curDriver.getId(),
									"1","1" });
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (sqliteDatabase != null) {
						sqliteDatabase.close();
					}
					if (db != null) {
						db.close();
					}
				}
			};
		}.start();
	}

	private void saveMessage(String msg) {
		// The network post runs on a new thread; failures are only printed and nothing reports
		// back to the UI.
		new Thread() {
			public void run() {
				try {
					String url = "http://203.0.113.10:8880/taxi_passenger/saveMessage.faces";
					System.out.println("保存服务器："+url);
					List<NameValuePair> paramsPost=new ArrayList<NameValuePair>();
					// The server gets sendTel as pUSERID, receiveTel as the passenger phone with
					// "p" appended, and fromDriver as "true".
					paramsPost.add(new BasicNameValuePair("sendTel", pUSERID));
					paramsPost.add(new BasicNameValuePair("receiveTel",sysPassenger.getPhoneNum()+"p"));
					paramsPost.add(new BasicNameValuePair("content", msg));
					paramsPost.add(new BasicNameValuePair("fromDriver", "true"));
					Utils.doHttpPost(ActivityFormClient.this, url, paramsPost);					
				} catch (Exception e) {
					e.printStackTrace();
				} 
			};
		}.start();
		
	}
/**
 * 
 * @param categories :1-接受，2-传出		
 * @param userName :对方userName
 * @param userType :身份
 * @param msgType :语音/文本
 * @param msgContent :消息内容
 * @param unReadFlag :是否阅读标记
 * @param time :当前日期的时间(毫秒)
 * @return
 */
	public long saveMessage(String categories, String userName, String userType,
			String msgType, String msgContent, String unReadFlag, long time) {
		// Returns the new row id from insert, which SQLite gives as -1 when the insert fails, or 0
		// if an exception stops it earlier. It runs on the caller's thread, here the main thread,
		// and opens and closes its own helper each call.
		System.out.println("--------saveMessage(" + categories + ","
				+ userName + "," + userType + "," + msgType + ","
				+ msgContent + "," + unReadFlag + "," + time
				+ ")");
		DatabaseHelper db = null;
		SQLiteDatabase sqliteDatabase = null;
		long nRowID = 0;
		try {
			db = new DatabaseHelper(this,
					DatabaseHelper.DB_NAME, DatabaseHelper.VERSION);
			sqliteDatabase = db.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(Constants.TABLE_COL.SOURCE_TYPE, categories);
			values.put(Constants.TABLE_COL.USER_ID, userName);
			values.put(Constants.TABLE_COL.MY_USER_ID, ""+curDriver.getId());
			values.put(Constants.TABLE_COL.USER_TYPE, userType);
			values.put(Constants.TABLE_COL.MSG_TYPE, msgType);
			values.put(Constants.TABLE_COL.MSG_CONTENT, msgContent);
			values.put(Constants.TABLE_COL.UNREAD, unReadFlag);
			values.put(Constants.TABLE_COL.TIME, time);
			nRowID = sqliteDatabase.insert("local_msg",
					null, values);
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (sqliteDatabase != null) {
				sqliteDatabase.close();
			}
			if (db != null) {
				db.close();
			}
		}

		return nRowID;
	}

	public class TaskMemberProfile implements Runnable{
		 /**
		  * Downloads the other member's photo into <app_name>/memberProfile on external storage,
		  * turns it into the incoming avatar, and tells the handler to build the adapter.
		  */
		 public TaskMemberProfile(Context context,String path) {
			this.mContext=context;
			this.path=path;
			// This inner myApp field shadows the activity's, but both hold the same application
			// object.
			myApp = (DriverApp) mContext.getApplicationContext();
			Log.d("", "Thread TaskMemberProfile started...");
		}
		 private org.jivesoftware.smack.packet.Message message;
		 	String path;
			Context mContext;
			File dirFile1, dirFile2;
			private boolean isSDCardExit;
			private Time currentTime;
			String phoneNum,strUserId="";
			DriverApp myApp;
		@Override
		public void run() {	
			boolean isThreadInterrupted = Thread.currentThread().isInterrupted();

			try {
				if (!isThreadInterrupted) {
					isSDCardExit = android.os.Environment.getExternalStorageState()
							.equals(android.os.Environment.MEDIA_MOUNTED);
					if (isSDCardExit) {
						String path1 = File.separator + "mnt" + File.separator + "sdcard" +
								File.separator + myApp.getResources().getString(R.string.app_name) +File.separator;
						String path2 = path1 + "memberProfile" + File.separator;
						System.out.println("path1:"+path1);
						System.out.println("path2:"+path2);
						dirFile1 = new File(path1);
						dirFile2 = new File(path2);
						// mkdir makes one level only, so the parent folder is created before its
						// child.
						if (! dirFile1.exists()) {
							dirFile1.mkdir();
							dirFile2.mkdir();
						}else if (! dirFile2.exists()) {
							dirFile2.mkdir();
						}
						String filename=path;
						File file=new File(dirFile2, filename);
						// The photo path comes from the server; a name such as "../x.jpg" resolves
						// outside memberProfile and is rejected before any download or write.
						if (!file.getCanonicalPath().startsWith(
								dirFile2.getCanonicalPath() + File.separator)) {
							throw new IOException("Invalid profile photo path: " + path);
						}
						URL myURL = new URL(Utils.serverUrl(ActivityFormClient.this, "http://203.0.113.10:8880/profilePhoto/"
								+ path));
						URLConnection conn = myURL.openConnection();
						conn.connect();
						InputStream is = conn.getInputStream();
						FileOutputStream fos = new FileOutputStream(file);
						
						byte[] buf = new byte[1024];
						int numread;
						// Copies the response in 1 KB chunks until read returns -1 at end of
						// stream.
						while ((numread=is.read(buf))!=-1) {
							fos.write(buf, 0, numread);
						}
						Bitmap bitmap=BitmapFactory.decodeFile(file.getPath());
						// Written on this worker thread but read only in initData, which runs
						// after the handler gets the message sent next.
						drawableInComing = new BitmapDrawable(bitmap);
						handler.sendEmptyMessage(WHAT_LOAD_MEMBER_PROFILE_SUCCESS);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Failure sends the same code as success, so the chat still opens with the default
				// avatar.
				handler.sendEmptyMessage(WHAT_LOAD_MEMBER_PROFILE_SUCCESS);
			}
		}
	}	
	

	/**
	 * Looks up the other party by sending userName as the mobile; the handler's
	 * WHAT_LOAD_MEMBER_OK branch then fills the title and counts and starts the photo download.
	 */
	private class TaskLoadMember extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject resultJson = null;
			// Without a network it returns the library's network-error JSON so onPostExecute shows
			// the matching toast.
			if (!Utils.isNetworkAvailable(ActivityFormClient.this)) {
				resultJson = Utils.getNetworkErrorJson();
			} else {
				// publishProgress calls onProgressUpdate on the main thread, which is where the
				// progress dialog is shown.
				publishProgress(1);
				Member curDriver = myApp.getCurMember();
				String urlStr = "http://203.0.113.10:8880/app/loadMemberByMobile.faces";
				List<NameValuePair> paramsPost=new ArrayList<NameValuePair>();
				paramsPost.add(new BasicNameValuePair("mobile", userName+""));
				resultJson = Utils.doHttpPost(ActivityFormClient.this, urlStr, paramsPost);
			}
			return resultJson;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(ActivityFormClient.this,
					null, "正在加载，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskLoadMember != null) {
								// cancel(true) interrupts the request; AsyncTask then skips
								// onPostExecute, so nothing more happens for this load.
								taskLoadMember.cancel(true);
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
			// An empty result or "server_error" gives the server-error toast, "network_error" the
			// network toast, "OK" parses the member, and any other code is shown as toast text.
			if (!TextUtils.isEmpty(resultCode)
					&& !TextUtils.equals(resultCode, "server_error")) {
				if (TextUtils.equals(resultCode,
						"network_error")) {
					Utils.toastNetworkError(ActivityFormClient.this);
				}
				else if (TextUtils
						.equals(resultCode, "OK")) {
					try {
						// A reply of "OK" without a member object sends WHAT_LOAD_MEMBER_FAIL.
						if (result.has("member")) {
							JSONObject json = result.getJSONObject("member");
							otherMember = new Member(json);
							handler.sendEmptyMessage(WHAT_LOAD_MEMBER_OK);
						} else {
							handler.sendEmptyMessage(WHAT_LOAD_MEMBER_FAIL);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					Utils.toast(ActivityFormClient.this, resultCode,
							Toast.LENGTH_LONG);
				}

			} else {
				Utils.toastServerError(ActivityFormClient.this);
			}
		}

	}
	
	/**
	 * Fetches the notice-member record of this order for the pair in this chat; the result decides
	 * whether the screen closes or shows confirm state.
	 */
	private class TaskOrderNoticeMember extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject resultJson = null;
			if (!Utils.isNetworkAvailable(ActivityFormClient.this)) {
				resultJson = Utils.getNetworkErrorJson();
			} else {
				publishProgress(1);
				Member curDriver = myApp.getCurMember();
				String urlStr = "http://203.0.113.10:8880/app/loadOrderNoticeMember.faces";

				List<NameValuePair> paramsPost=new ArrayList<NameValuePair>();
				
				paramsPost.add(new BasicNameValuePair("orderId", order.getId()+""));
				// responsMemberId is always the responder: the creator sends the accepting
				// member's id, the responder its own.
				if (isCreator) {
					paramsPost.add(new BasicNameValuePair("responsMemberId", order.getAcceptOrderMember().getId()+""));
				}else {
					paramsPost.add(new BasicNameValuePair("responsMemberId", myApp.getCurMember().getId()+""));
				}				
				resultJson = Utils.doHttpPost(ActivityFormClient.this, urlStr, paramsPost);
			}
			return resultJson;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(ActivityFormClient.this,
					null, "正在加载，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskOrderNoticeMember != null) {
								taskOrderNoticeMember.cancel(true);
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
			if (!TextUtils.isEmpty(resultCode)
					&& !TextUtils.equals(resultCode, "server_error")) {
				if (TextUtils.equals(resultCode,
						"network_error")) {
					Utils.toastNetworkError(ActivityFormClient.this);
				}
				else if (TextUtils
						.equals(resultCode, "OK")) {
					try {
						// A fresh record replaces the order's one; without one, the handler still
						// runs if the order already had a record, otherwise nothing happens.
						if (result.has("orderNoticeMember")) {
							JSONObject jsonOrderNoticeMember = result.getJSONObject("orderNoticeMember");
							System.out.println("jsonOrderNoticeMember=="+jsonOrderNoticeMember);
							OrderNoticeMember orderNoticeMember=new OrderNoticeMember(jsonOrderNoticeMember);
							order.setOrderNoticeMember(orderNoticeMember);
							handler.sendEmptyMessage(WHAT_LOAD_Order_notice_member);
						} else if (order.getOrderNoticeMember() != null) {
							handler.sendEmptyMessage(WHAT_LOAD_Order_notice_member);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					Utils.toast(ActivityFormClient.this, resultCode,
							Toast.LENGTH_LONG);
				}

			} else {
				Utils.toastServerError(ActivityFormClient.this);
			}
		}

	}
	

	/**
	 * Posts the current member and order to acceptOrder; on "OK" the handler's WHAT_ACCEPT_OK
	 * marks the order accepted.
	 */
	private class TaskAccept extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject resultJson = null;
			if (!Utils.isNetworkAvailable(ActivityFormClient.this)) {
				resultJson = Utils.getNetworkErrorJson();
			} else {
				publishProgress(1);
				Member curDriver = myApp.getCurMember();
				String urlStr = "http://203.0.113.10:8880/app/acceptOrder.faces";

				List<NameValuePair> paramsPost=new ArrayList<NameValuePair>();
				paramsPost.add(new BasicNameValuePair("memberId", myApp.getCurMember().getId()+""));
				paramsPost.add(new BasicNameValuePair("orderId", order.getId()+""));
				resultJson = Utils.doHttpPost(ActivityFormClient.this, urlStr, paramsPost);
			}
			return resultJson;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(ActivityFormClient.this,
					null, "正在处理，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskAccept != null) {
								taskAccept.cancel(true);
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
			if (!TextUtils.isEmpty(resultCode)
					&& !TextUtils.equals(resultCode, "server_error")) {
				if (TextUtils.equals(resultCode,
						"network_error")) {
					Utils.toastNetworkError(ActivityFormClient.this);
				}
				else if (TextUtils
						.equals(resultCode, "OK")) {
					try {
						handler.sendEmptyMessage(WHAT_ACCEPT_OK);
						Utils.toast(ActivityFormClient.this, "确认成功",
								Toast.LENGTH_LONG);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					Utils.toast(ActivityFormClient.this, resultCode,
							Toast.LENGTH_LONG);
				}

			} else {
				Utils.toastServerError(ActivityFormClient.this);
			}
		}

	}
	
	/**
	 * Posts the current member and order to cancelAcceptOrder; on "OK" the handler's
	 * WHAT_CANCEL_OK closes the screen.
	 */
	private class TaskCancel extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject resultJson = null;
			if (!Utils.isNetworkAvailable(ActivityFormClient.this)) {
				resultJson = Utils.getNetworkErrorJson();
			} else {
				publishProgress(1);
				Member curDriver = myApp.getCurMember();
				String urlStr = "http://203.0.113.10:8880/app/cancelAcceptOrder.faces";

				List<NameValuePair> paramsPost=new ArrayList<NameValuePair>();
				paramsPost.add(new BasicNameValuePair("memberId", myApp.getCurMember().getId()+""));
				paramsPost.add(new BasicNameValuePair("orderId", order.getId()+""));
				resultJson = Utils.doHttpPost(ActivityFormClient.this, urlStr, paramsPost);
			}
			return resultJson;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(ActivityFormClient.this,
					null, "正在处理，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskCancel != null) {
								taskCancel.cancel(true);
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
			if (!TextUtils.isEmpty(resultCode)
					&& !TextUtils.equals(resultCode, "server_error")) {
				if (TextUtils.equals(resultCode,
						"network_error")) {
					Utils.toastNetworkError(ActivityFormClient.this);
				}
				else if (TextUtils
						.equals(resultCode, "OK")) {
					try {
						handler.sendEmptyMessage(WHAT_CANCEL_OK);
						Utils.toast(ActivityFormClient.this, "取消成功",
								Toast.LENGTH_LONG);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					Utils.toast(ActivityFormClient.this, resultCode,
							Toast.LENGTH_LONG);
				}

			} else {
				Utils.toastServerError(ActivityFormClient.this);
			}
		}

	}
	
	/**
	 * The creator confirms the other member for this order; memberId is otherMember's id, so the
	 * member must have loaded first.
	 */
	private class TaskConfirm extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject resultJson = null;
			if (!Utils.isNetworkAvailable(ActivityFormClient.this)) {
				resultJson = Utils.getNetworkErrorJson();
			} else {
				publishProgress(1);
				Member curDriver = myApp.getCurMember();
				String urlStr = "http://203.0.113.10:8880/app/creatorConfirmOrder.faces";

				List<NameValuePair> paramsPost=new ArrayList<NameValuePair>();
				paramsPost.add(new BasicNameValuePair("memberId", otherMember.getId()+""));
				paramsPost.add(new BasicNameValuePair("orderId", order.getId()+""));
				resultJson = Utils.doHttpPost(ActivityFormClient.this, urlStr, paramsPost);
			}
			return resultJson;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(ActivityFormClient.this,
					null, "正在处理，请稍候…", false, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (taskConfirm != null) {
								taskConfirm.cancel(true);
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
			if (!TextUtils.isEmpty(resultCode)
					&& !TextUtils.equals(resultCode, "server_error")) {
				if (TextUtils.equals(resultCode,
						"network_error")) {
					Utils.toastNetworkError(ActivityFormClient.this);
				}
				else if (TextUtils
						.equals(resultCode, "OK")) {
					try {
						// Local status changes to CONFIRM and the UI refreshes only when the order
						// already has a notice-member record.
						if(order.getOrderNoticeMember()!=null){
							order.getOrderNoticeMember().setStatus(OrderStatus.CONFIRM.getVaule());
						handler.sendEmptyMessage(WHAT_CONFIRM_OK);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Utils.toast(ActivityFormClient.this, resultCode,
							Toast.LENGTH_LONG);
				}

			} else {
				Utils.toastServerError(ActivityFormClient.this);
			}
		}

	}
	
	/**
	 * 上传语音文件
	 */
	public class TaskUploadVoice implements Runnable {
		/**
		 * Uploads one recorded clip and always reports back to the activity's handler with the
		 * list index it was given.
		 */
		Context mContext;
		Activity activity;
		DriverApp myApp;
		String path;
		int index;

		public TaskUploadVoice(Context context, String path, int index) {
			this.mContext = context;
			this.activity = (Activity) context;
			this.myApp = (DriverApp) activity.getApplication();
			this.path = path;
			this.index = index;
		}

		public void run() {
			 // The message starts as failure code 9 with the index, so every path, including
			 // exceptions, ends in the finally block sending a valid result.
			 if(!Thread.currentThread().isInterrupted()){
				 Message message=new Message();
				 // 默认为上传失败
				 message.what=9;
				 Bundle failData = new Bundle();
				 failData.putInt("index", this.index);
				 message.setData(failData);
			try {
				FileInputStream in;
				byte[] buffer;
				in = new FileInputStream(new File(this.path));
				buffer = StreamUtil.read(in);
				// The whole file is read into memory and sent Base64-encoded in the voice_value
				// field, with the current member's mobile as memberId.
				byte[] encod = Base64.encode(buffer, Base64.DEFAULT);
				String url = Utils.serverUrl(ActivityFormClient.this, "http://203.0.113.10:8880/app/uploadChatVoice.faces");
				Log.d("", "url:"+url);
				Member curMember=myApp.getCurMember();
				Map<String, String> params = new HashMap<String, String>();
				params.put("memberId", curMember.getMobile());
				params.put("voice_value",
						new String(encod));
				String rs = StreamUtil
						.sendHttpClientPOSTRequestString(url, params,
								"utf-8");
				Log.i("", "服务器返回结果----rs:" + rs);
				 Bundle data = new Bundle();
				 data.putString("path", path);
				 // The reply is expected as "ok@<name>"; for "ok@abc" the chat text becomes
				 // "--*abc.amr". A reply without exactly one "@" adds no "message" entry.
				 if(rs.split("@").length==2){
					 data.putString("message", "--*" + rs.split("@")[1] + ".amr");
				 }				
				 data.putInt("index", this.index);
				 message.setData(data);
				// Only a reply starting with "ok" counts as success; any other reply keeps code 9.
				if (rs.startsWith("ok")) {
					message.what = WHAT_VOICE_UPLOAD_SUCCESS;
					Log.i("", "--------- 上传成功 ------"+rs.split("@")[1]+"-----------");
				} else {
					Log.i("", "--------- 上传失败 --------");
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				((ActivityFormClient)activity).handler.sendMessage(message);
			}
		 }
		}
	}

	@SuppressLint("NewApi")
	private void showDialogCallHasFinish(Order order) {
		// Counts down 11 s in 1 s steps; with 7400 ms left the button reads "确认（7）", and at zero
		// the dialog closes by itself.
		final CountDownTimer countDownTimer = new CountDownTimer(1000*11, 1000) {
			
			@Override
			public void onFinish() {
				if (dialog!=null) {
					dialog.dismiss();
					dialog=null;
				}
			}
			
			@Override
			public void onTick(final long millisUntilFinished) {
				final int countDown=(int) millisUntilFinished/1000; 
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(btnDialogPayInfoEnter!=null){
							btnDialogPayInfoEnter.setText("确认（"+countDown+"）");
						}
					}
				});
				
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The dialog goes into the shared dialog field that the recording dialog also uses.
			dialog = new AlertDialog.Builder(this, 4).create();// 暗色调
		} else {
			dialog = new AlertDialog.Builder(this).create();
		}
		View layout = getLayoutInflater().inflate(
				R.layout.dialog_layout_only_enter, null);
			ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);

		// Closing by the icon, the button, dismissal or back-press all cancel the timer, so it
		// cannot later dismiss a different dialog stored in the same field.
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();

				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
			}
		});

		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		String front = "该呼叫已完成！";
		String back = "";
		String drivenDistance=  "";
		// back is empty, so the colored range from front.length() to front.length() +
		// back.length() has zero length and the text stays uncolored.
		tvQuestion.setText(Utils.colorString(front.length(),
		 front.length()+back.length(),
		 front+back+drivenDistance,
                        getResources().getColor(R.color.money_orange)));
		btnDialogPayInfoEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogPayInfoEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {

				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
			}
		});

		// 对话框被取消时停止计时
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {

				if (countDownTimer != null) {
					countDownTimer.cancel();
				}

			}
		});

		dialog.setView(layout);
		dialog.show();
		// Width is set after show so it applies to the created window: 80% of the screen, e.g. 864
		// px on a 1080 px display, with height fitting the content.
		dialog.getWindow().setLayout ((int)(mDisplayMetrics.widthPixels * 0.8f),
				ViewGroup.LayoutParams.WRAP_CONTENT);

		countDownTimer.start(); // start time count
	}
	
}
