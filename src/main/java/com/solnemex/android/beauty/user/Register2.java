/*
 * Second registration page: it restores the driver's name, YYZ number, plate number and ID number
 * from the activity's SharedPreferences, checks them when Next is pressed, saves them and moves on
 * to Register3. A portrait arrives as an "action_picture_choice" broadcast sent after
 * ActivityPictureChoice. It is written to private internal storage, its file name is stored in
 * prefs, and TaskUploadImage uploads it and keeps the returned value under
 * "register_portrait_image_url". TaskCompanyList runs each time the view is built and fills the
 * company spinner, preselecting the name saved under "register_company_name". Both tasks share
 * mProgressDialog, and onDestroy cancels both tasks and unregisters the receiver that onCreate
 * registered.
 */
package com.solnemex.android.beauty.user;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.ViewEditText;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册-页-2
 * 
 */
public class Register2 extends Fragment {

	private static final int REQUEST_CODE_TAKE_PHOTO = 202;	// 请求码：拍照
	private static final int REQUEST_CODE_CHOOSE_FROM_GALLERY = 201;	// 请求码：从相册选择

	private ActivityMain activity;

	private TextView tvHintName;
	private TextView	tvHintYYZNumber;
	private TextView	tvHintPlateNumber;
	private TextView	tvHintIDNumber;
	private ViewEditText etName;
	private ViewEditText	etYYZNumber;
	private ViewEditText	etPlateNumber;
	private ViewEditText	etIDNumber;
	private Spinner spinnerCompanyName;
	/**
	 * Replaced with a new adapter on every successful company fetch.
	 */
	ArrayAdapter<String> adapterCompanyList;
	/**
	 * Filled in the same order as the spinner's names, so index i in both refers to the same
	 * company and this list holds the id that goes with each name.
	 */
	private LinkedList<Company> listCompany = new LinkedList<Company>();
	private ImageView ivPortrait;
	private Button	btnSetPortrait;
	private Button	btnNext;

	/**
	 * Null until a portrait has been saved, and Next refuses to continue while it is empty.
	 */
	private String imagePortraitName; // 头像图片文件名

	/**
	 * Shared by both tasks, so whichever task publishes progress last owns the dialog that gets
	 * dismissed.
	 */
	private ProgressDialog mProgressDialog;
	private TaskUploadImage mTaskUploadImage;
	private TaskCompanyList mTaskCompanyList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the host to be ActivityMain, and the fragment registers itself there
		// so the activity can reach it.
		activity = (ActivityMain) getActivity();
		activity.register2 = this;
		// Registered here and unregistered in onDestroy, so the fragment receives pictures for its
		// whole lifetime, not just while its view exists.
		activity.registerReceiver(receiver, new IntentFilter("action_picture_choice"));
	}

	/**
	 * Every intent on the picture action is handed straight to onGainPicture.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onGainPicture(intent);
		}
	
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.register_2, container, false);

		tvHintName = (TextView) layout.findViewById(R.id.tv_hint_name);
		tvHintYYZNumber = (TextView) layout.findViewById(R.id.tv_hint_yyz_number);
		tvHintPlateNumber = (TextView) layout.findViewById(R.id.tv_hint_plate_number);
		tvHintIDNumber = (TextView) layout.findViewById(R.id.tv_hint_id_number);

		etName = (ViewEditText) layout.findViewById(R.id.et_name);
		// Each of the four watchers shows a field's hint label while the field has text and hides
		// it when the field is emptied, for example on typing the first character or clearing the
		// last one.
		etName.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (s.toString().length() == 0) {
					tvHintName.setVisibility(View.GONE);
				} else {
					tvHintName.setVisibility(View.VISIBLE);
				}
			}
		});
		// The listener is attached before the saved text is restored, so a restored non-empty
		// value also makes its hint label visible.
		etName.setText(activity.prefs.getString("register_name", ""));
		
		etYYZNumber = (ViewEditText) layout.findViewById(R.id.et_yyz_number);
		etYYZNumber.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (s.toString().length() == 0) {
					tvHintYYZNumber.setVisibility(View.GONE);
				} else {
					tvHintYYZNumber.setVisibility(View.VISIBLE);
				}
			}
		});
		etYYZNumber.setText(activity.prefs.getString("register_yyz_number", ""));
		
		etPlateNumber = (ViewEditText) layout.findViewById(R.id.et_plate_number);
		etPlateNumber.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (s.toString().length() == 0) {
					tvHintPlateNumber.setVisibility(View.GONE);
				} else {
					tvHintPlateNumber.setVisibility(View.VISIBLE);
				}
			}
		});
		etPlateNumber.setText(activity.prefs.getString("register_plate_number", ""));
		
		etIDNumber = (ViewEditText) layout.findViewById(R.id.et_id_number);
		etIDNumber.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (s.toString().length() == 0) {
					tvHintIDNumber.setVisibility(View.GONE);
				} else {
					tvHintIDNumber.setVisibility(View.VISIBLE);
				}
			}
		});
		etIDNumber.setText(activity.prefs.getString("register_id_number", ""));
		
		spinnerCompanyName = (Spinner) layout.findViewById(R.id.spinner_company_name);
		
		ivPortrait = (ImageView) layout.findViewById(R.id.iv_portrait);
		// A null default means no portrait has been saved yet, so the layout's own image stays in
		// place.
		imagePortraitName = activity.prefs.getString("register_portrait_image", null);
		
		Bitmap bitmapPortrait = null;
		if (imagePortraitName != null) {
			try {
				// If the saved file is gone, the error is only logged, and a stream that cannot be
				// decoded gives a null bitmap, which is skipped below.
				bitmapPortrait = BitmapFactory.decodeStream(activity.openFileInput(imagePortraitName));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		if (bitmapPortrait != null) {
			ivPortrait.setImageBitmap(bitmapPortrait);
		}

		btnSetPortrait = (Button) layout.findViewById(R.id.btn_set_portrait);
		btnSetPortrait.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen picture comes back through the broadcast receiver, not through
				// onActivityResult.
				activity.startActivity(new Intent(activity, ActivityPictureChoice.class));
			}
		});

		btnNext = (Button) layout.findViewById(R.id.btn_next);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in screen order, and the first failure shows a toast and returns, so
				// nothing is saved and the page does not advance.
				if (TextUtils.isEmpty(etName.getText().toString())) {
					Utils.toast(activity, "请输入您的姓名！", Toast.LENGTH_LONG);
					return;
				} else {
					// The pattern must cover the whole name: two to six characters from the CJK
					// range. A one-character name or a seven-character name both fail.
					String regEx="[\u4e00-\u9fa5]{2,6}";//根据汉字正则表达式
					Pattern pat = Pattern.compile(regEx);
					String name = etName.getText().toString();
					if (name.length() < 2 || !Pattern.matches(regEx, name)) {
						Utils.toast(activity, "名字只能为2~6个汉字！", Toast.LENGTH_LONG);
						return;
					}
				}
				String yyzNum = etYYZNumber.getText().toString();
				if (TextUtils.isEmpty(yyzNum)) {
					Utils.toast(activity, "请输入您的运营证编号！", Toast.LENGTH_LONG);
					return;
				} else {
					// Only ASCII letters and digits are allowed, at least one of them. Spaces or
					// punctuation fail the format check.
					String regEx="[a-zA-Z0-9]+";//根据运营证编号正则表达式
					Pattern pat = Pattern.compile(regEx);
					if (!Pattern.matches(regEx, yyzNum)) {
						Utils.toast(activity, "运营证编号格式错误！", Toast.LENGTH_LONG);
						return;
					}
				}
				String plateNum = etPlateNumber.getText().toString();
				// Anything shorter than seven characters is reported as missing rather than
				// malformed. Longer input reaches the pattern, which needs exactly one CJK
				// character followed by six letters or digits, so eight characters fail there.
				if (plateNum.length() < 7) {
					Utils.toast(activity, "请输入您的车牌号码！", Toast.LENGTH_LONG);
					return;
				} else {
					String regEx="^[\u4e00-\u9fa5]{1}[A-Za-z0-9]{6}$";//一个汉字加六位字母或数字
					Pattern p = Pattern.compile(regEx);
					Matcher m = p.matcher(plateNum);
      				if (!m.matches()) {
      					Utils.toast(activity, "车牌号码格式错误！", Toast.LENGTH_LONG);
						return;
      				}
				}
				String idNum = etIDNumber.getText().toString();
				// Fewer than eighteen characters counts as missing. The pattern then needs exactly
				// seventeen digits plus one last character from the class, such as a digit or x/X.
				if (idNum.length() < 18) {
					Utils.toast(activity, "请输入您的身份证号码！", Toast.LENGTH_LONG);
					return;
				} else {
					String regEx2="^[\\d]{17}[x|X|\\d]{1}$";//根据身份证正则表达式
					Pattern p2 = Pattern.compile(regEx2);
					Matcher m2 = p2.matcher(idNum);
					if (!m2.matches()) {
						Utils.toast(activity, "身份证号码格式错误！", Toast.LENGTH_LONG);
						return;
					}
				}
				// The portrait is saved when it is captured, so this only checks that a file name
				// was recorded.
				if (TextUtils.isEmpty(imagePortraitName)) {
					Utils.toast(activity, "请设置头像！", Toast.LENGTH_LONG);
					return;
				}
				
				// Only the four text fields are saved here; the spinner selection is not written
				// on this path.
				SharedPreferences.Editor edit = activity.prefs.edit();
				edit.putString("register_name", etName.getText().toString());
				edit.putString("register_yyz_number", etYYZNumber.getText().toString());
				edit.putString("register_plate_number", etPlateNumber.getText().toString());
				edit.putString("register_id_number", etIDNumber.getText().toString());
				edit.commit();
				
				activity.addFragment(new Register3());
			}
		});

		spinnerCompanyName.setAdapter(adapterCompanyList);
		
		// Any earlier list request is cancelled first, so a rebuilt view has only one task filling
		// the spinner.
		if (mTaskCompanyList != null) {
			mTaskCompanyList.cancel(true);
			mTaskCompanyList = null;
		}
		mTaskCompanyList = new TaskCompanyList();
		mTaskCompanyList.execute();
		
		return layout;
	}

	/**
	 * Expects the bitmap in the "data" extra. A null intent or a missing extra leaves the stored
	 * portrait and the view unchanged.
	 */
	public void onGainPicture(Intent intent) {
		
		log("onGainPicture("+intent+")");
		
		if (intent == null) return;
		
		Bitmap bm = (Bitmap)intent.getParcelableExtra("data");
		
		log("bm:"+bm);
		
		if(bm != null) {
			FileOutputStream fos = null;
            try {
            	// The name is fixed, so each new picture overwrites the previous file.
            	String tempImage = "portrait.png";
				fos = activity.openFileOutput(tempImage, Context.MODE_PRIVATE);
				// PNG is lossless, so the quality argument has no effect. Only a successful write
				// records the name and starts an upload.
				boolean compressRs = bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
				log("保存到内部存储："+compressRs);
				if (compressRs) {
					imagePortraitName = tempImage;
					activity.prefs.edit().putString("register_portrait_image", imagePortraitName).commit();
					// A pending upload of an older picture is cancelled, so only the latest image
					// is sent.
					if (mTaskUploadImage != null) {
						mTaskUploadImage.cancel(true);
						mTaskUploadImage = null;
					}
					mTaskUploadImage = new TaskUploadImage();
					mTaskUploadImage.execute(imagePortraitName);
				}
				fos.close();
			} catch (Exception e) { 
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// The image view is updated even when saving failed, so the picture shown may not
			// match what is stored.
			ivPortrait.setImageBitmap(bm);
		}
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog here keeps a task's dialog from outliving the fragment.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mTaskUploadImage != null) {
			mTaskUploadImage.cancel(true);
			mTaskUploadImage = null;
		}
		if (mTaskCompanyList != null) {
			mTaskCompanyList.cancel(true);
			mTaskCompanyList = null;
		}
		activity.unregisterReceiver(receiver);
	}

	/**
	 * 上传头像
	 */
	private class TaskUploadImage extends AsyncTask<String, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			// When offline, the task skips the dialog and the request and returns Utils'
			// network-error JSON, which onPostExecute turns into a network toast.
			if (!Utils.isNetworkAvailable(activity)) {
				return Utils.getNetworkErrorJson();
			}
			// Progress is published only so the dialog is created on the UI thread; the value 1 is
			// not read.
			publishProgress(1);
			String urlStr = "http://203.0.113.10:8880/app/";
			urlStr += "uploadPic.faces";

			log(urlStr);

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("type", "p"));

			// The stored file is read back by name, Base64-encoded by Utils and posted with type
			// "p".
			String imageStr = Utils.File2StrByBase64AfterEncoded(activity, params[0]);
			log("imageStr:"+imageStr);
			pairs.add(new BasicNameValuePair("strbase64", imageStr));

			return Utils.doHttpPost(activity, urlStr, pairs);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog can be cancelled, and cancelling it cancels the task, after which
			// AsyncTask calls onCancelled instead of onPostExecute.
			mProgressDialog = ProgressDialog.show(activity, null, "正在上传，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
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
			// A missing "Result" key leaves the code null, which is treated like "server_error";
			// "network_error" gets its own toast, "OK" succeeds, and any other value is reported
			// as an upload failure.
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				String registerPortraitImageURL = null;
				try {
					// On success "Msg" carries the value kept under "register_portrait_image_url".
					// If it is missing, null is stored.
					registerPortraitImageURL = result.getString("Msg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				SharedPreferences.Editor edit = activity.prefs.edit();
				edit.putString("register_portrait_image_url", registerPortraitImageURL);
				edit.commit();
				
				Utils.toast(activity, "头像上传成功！", Toast.LENGTH_LONG);
			} else {
				Utils.toast(activity, "头像上传失败！", Toast.LENGTH_LONG);
			}
		}
	}
	
	/**
	 * 获取公司列表
	 */
	private class TaskCompanyList extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Unlike the upload, there is no network check before the dialog appears and the GET
			// is made.
			publishProgress(1);
			String url = "https://http://203.0.113.10:8880&module=Driver&action=GetCompanyList&keywords=";
			return Utils.doHttpsGet(activity, url);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog = ProgressDialog.show(activity, null, "正在获取公司列表，请稍候…", false, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mTaskCompanyList != null) {
						mTaskCompanyList.cancel(true);
						mTaskCompanyList = null;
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
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
				Utils.toastServerError(activity);
			} else if (TextUtils.equals(resultCode, "network_error")) {
				Utils.toastNetworkError(activity);
			} else if (TextUtils.equals(resultCode, "OK")) {
				// Expects Msg.CompanyList to be an array of objects, each with COMPANYID and
				// COMPANYNAME.
				JSONArray jsonArray = null;
				try {
					jsonArray = result.getJSONObject("Msg").getJSONArray("CompanyList");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String[] COMPANY_LIST = new String[jsonArray.length()];
				// The selection defaults to the first company. With duplicate names the last match
				// wins, for example a saved name found at indexes 1 and 3 selects 3.
				int selectedPos = 0;
				String prefsCompanyName = activity.prefs.getString("register_company_name", "");
				for (int i=0; i<jsonArray.length(); i++) {
					String companyId = null;
					String companyName = null;
					try {
						JSONObject obj = jsonArray.getJSONObject(i);
						companyId = obj.getString("COMPANYID");
						companyName = obj.getString("COMPANYNAME");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// An entry is added even when parsing failed, with null fields, so positions
					// stay aligned with COMPANY_LIST.
					listCompany.add(new Company(companyId, companyName));
					COMPANY_LIST[i] = companyName;
					if (TextUtils.equals(companyName, prefsCompanyName)) {
						selectedPos = i;
					}
				}
				adapterCompanyList = new ArrayAdapter<String>(activity,
						android.R.layout.simple_spinner_item, COMPANY_LIST);
				adapterCompanyList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				spinnerCompanyName.setAdapter(adapterCompanyList);
				
				spinnerCompanyName.setSelection(selectedPos);
			
			} else {
				// Any other result code is shown to the user as it is.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Pairs a company's id with the name shown in the spinner.
	 */
	class Company {
		String companyId;
		String companyName;
		
		public Company(String companyId, String companyName) {
			this.companyId = companyId;
			this.companyName = companyName;
		}
	}

	/**
	 * 打印日志
	 * 
	 * @param msg
	 *            日志内容
	 */
	private void log(String msg) {
		// Every message is logged at error level under the class's tag.
		Log.e("Register2", msg);
	}
}
