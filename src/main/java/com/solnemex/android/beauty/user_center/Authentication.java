/*
 * Fragment for an authentication form whose visible part is a birthday row: tapping the row opens
 * a DatePickerFragment, and a broadcast receiver writes the chosen date into tvBirthDay. onCreate
 * must run before the click or any broadcast, since it sets activity and registers the receiver;
 * onDestroy unregisters it. Two text watchers cap phone fields at 11 characters and recolor their
 * backgrounds. An AsyncTask sends a contact-adding GET request and branches on the returned
 * "Result" code, either closing the fragment with a data-change broadcast or offering a share
 * dialog.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.ClearEditText;
import com.solnemex.android.beauty.beauty_utils.ContactorType;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.Member;

import org.json.JSONException;
import org.json.JSONObject;

public class Authentication extends Fragment {

	/**
	 * Set in onCreate by casting the host activity; every later use depends on that cast having
	 * succeeded.
	 */
	private ActivityMain activity;
	public TextView tvBirthDay;

	/**
	 * Sent as the request's type parameter, and after success converted to the contactor enum to
	 * restore the title.
	 */
	public String contactType;// 联系人类型
	/**
	 * The only message code mHandler matches.
	 */
	private static final int WHAT_WAIT_FOR_RESPONSE_TIME_OUT = 108;
	// 请求超时时间15s
	private final long TIME_WAIT_FOR_RESPONSE = 15 * 1000;
	/**
	 * Created in onProgressUpdate and dismissed and nulled in onPostExecute, so a stale dialog is
	 * not dismissed twice.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Read by the progress dialog's cancel listener; when it is null, cancelling the dialog does
	 * not stop the request.
	 */
	private TaskAddContactor taskAddContactor;
	private ClearEditText etPhoneNum;
	private DriverApp myApp;
	private LinearLayout phoneLayout, confirmLayout;
	private Button submitBtn;
	private ClearEditText etConfirmPhoneNum;
	/**
	 * Kept as a field so the dialog's button listeners can dismiss it.
	 */
	private AlertDialog dialog;
	private String mProgressDialgTitle;
	private CountDownTimer mProgressDialogTimer;

	public String getContactType() {
		return contactType;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}

	private void log(String role) {
		Log.e("ActivityMain", role);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View layout = inflater.inflate(R.layout.authenticate, container, false);
		
		tvBirthDay = (TextView) layout.findViewById(R.id.tv_birth_day);
		
		// The whole row is the click target, and the selected date arrives through the receiver
		// registered in onCreate.
		layout.findViewById(R.id.birth_layout).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				log("#####click");
				DatePickerFragment datePicker = new DatePickerFragment();
				datePicker.show(getFragmentManager(), "datePicker");
			}
			
		});

		return layout;
	}

	/**
	 * onTextChanged keeps the latest text, and afterTextChanged judges its length against 11
	 * characters.
	 */
	TextWatcher msTextWatcher = new TextWatcher() {
		private CharSequence temp;
		private int editStart;
		private int editEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

		}

		@Override
		public void afterTextChanged(Editable arg0) {
			log("afterTextChanged==");
			editStart = etPhoneNum.getSelectionStart();
			editEnd = etPhoneNum.getSelectionEnd();
			// Deletes the character just before the cursor, so a 12th digit typed at the end
			// brings the length back to 11.
			if (temp.length() > 11) {
				arg0.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				etPhoneNum.setText(arg0);
				etPhoneNum.setSelection(tempSelection);
			} else if (temp.length() == 11) {
				// Exactly 11 characters turns the field orange, and fewer restores the plain
				// background.
				phoneLayout.setBackgroundResource(R.drawable.editview_orange_bg_style);
			} else if (temp.length() < 11) {
				phoneLayout.setBackgroundResource(R.drawable.editview_bg_style);
			}
		}

		private void log(String string) {
			Log.e("ActivityMain", string);
		}
	};

	/**
	 * Same 11-character rule for the confirmation field, which also recolors the submit button:
	 * orange only at exactly 11 characters, gray below.
	 */
	TextWatcher mConfirmTextWatcher = new TextWatcher() {
		private CharSequence temp;
		private int editStart;
		private int editEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

		}

		@Override
		public void afterTextChanged(Editable arg0) {
			log("afterTextChanged==");
			editStart = etConfirmPhoneNum.getSelectionStart();
			editEnd = etConfirmPhoneNum.getSelectionEnd();
			if (temp.length() > 11) {
				arg0.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				etConfirmPhoneNum.setText(arg0);
				etConfirmPhoneNum.setSelection(tempSelection);
			} else if (temp.length() == 11) {
				confirmLayout.setBackgroundResource(R.drawable.editview_orange_bg_style);
				submitBtn.setBackgroundResource(R.drawable.rect_oranger_layout_selector);
			} else if (temp.length() < 11) {
				confirmLayout.setBackgroundResource(R.drawable.editview_bg_style);
				submitBtn.setBackgroundResource(R.drawable.rect_bg_gray_selector);
			}
		}

		private void log(String string) {
			Log.e("ActivityMain", string);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		log("Authentication onResume");
	}

	private class TaskAddContactor extends AsyncTask<Void, Integer, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			// doInBackground runs off the UI thread, so the progress dialog is shown from
			// onProgressUpdate; the value 1 itself is not read.
			publishProgress(1);
			Member curMember = myApp.getCurMember();
			// Only the phone number is URI-encoded; the member id and contact type are appended as
			// they are.
			String url = "http://203.0.113.10:8880/app/addContactor.faces?memberId=" + curMember.getId() + "&type="
					+ contactType + "&contactorPhoneNum=" + Uri.encode(etPhoneNum.getText().toString());
			return Utils.doHttpGet(activity, url);
		}

		protected void onProgressUpdate(Integer... values) {
			// The dialog is cancelable, and cancelling it calls cancel(true), after which
			// AsyncTask skips onPostExecute.
			mProgressDialog = ProgressDialog.show(activity, null, "正在提交，请稍候…", false, true, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (taskAddContactor != null) {
						taskAddContactor.cancel(true);
					}
				}
			});
		}

		protected void onPostExecute(JSONObject result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// Stays null when "Result" is missing, which the first branch below reports as a
			// server error.
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
				log("resultCode==" + resultCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Checked in order: empty or "server_error", "network_error", "OK", the
			// unregistered-number text, and otherwise the server's own text shown as a toast.
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				try {
					Utils.toast(activity, "添加完成！", Toast.LENGTH_LONG);
					// On success the fragment is popped, the title is reset from the contact
					// type's display name, the right button is shown, and
					// "action_contactor_data_change" is broadcast for any listeners.
					activity.removeTopFragment();
					activity.setTitle(ContactorType.convertEnum(contactType).getCnName());
					activity.findViewById(R.id.right_btn).setVisibility(View.VISIBLE);
					activity.sendBroadcast(new Intent("action_contactor_data_change"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (TextUtils.equals(resultCode, "手机号尚未注册")) {
				try {
					showDialogConfirmShare();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only the timeout code is handled, and its obj is read as a String.
			switch (msg.what) {
			case WHAT_WAIT_FOR_RESPONSE_TIME_OUT:
				String responseTimeOutMessage = (String) msg.obj;
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("NewApi")
	private void showDialogConfirmShare() {
		// The constructor taking a theme id is used only on ICE_CREAM_SANDWICH and later; older
		// versions use the default theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity, 4).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		// No parent is given because the dialog hosts this view through setView.
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);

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
		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed before sharing starts, so it does not stay behind the
				// share screen.
				dialog.dismiss();
				activity.share("万能管家App");
			}
		});
		dialog.setView(layout);
		dialog.show();
		// Sized after show(), once the window exists: 80% of the screen width, so 1080 px gives
		// 864 px, with height fitting the content.
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f),
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			log("receive broadcast");
			String action = intent.getAction();
			// The filter already limits the action, and this check keeps other actions from
			// overwriting the birthday text.
			if(TextUtils.equals(action, "action_authfication_set")){
				String selectBirthDay = intent.getStringExtra("selectBirthDay");
				log("selectBirthDay=="+selectBirthDay);
				tvBirthDay.setText(selectBirthDay);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActivity() must return an ActivityMain, or the cast throws; activity is set before
		// the receiver is registered on it.
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();
		activity.registerReceiver(receiver, new IntentFilter("action_authfication_set"));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate on the same activity, so the receiver is not
		// left registered after the fragment is destroyed.
		activity.unregisterReceiver(receiver);
	}

}
