/*
 * Home screen fragment: it inflates the home layout, hides the activity's title bar, and fills the
 * menu and title profile images and nickname when a member is logged in. It also wires the tiles:
 * three service tiles and the emergency-call tile each check login and location first, then push a
 * service fragment typed by a ServiceTypeEnum value. onCreate must run before onCreateView,
 * because it caches the activity and application that every listener uses. Each onResume starts a
 * worker thread that fetches the home ad picture path and news id, then signals mHandler with
 * WHAT_LOAD_DATA.
 */
package com.solnemex.android.beauty.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.AsyncImageLoader;
import com.solnemex.android.beauty.beauty_utils.CallbackImpl;
import com.solnemex.android.beauty.beauty_utils.CircularImage;
import com.solnemex.android.beauty.beauty_utils.ServiceTypeEnum;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.lib.SlidingMenu;
import com.solnemex.android.beauty.order.ServiceWaitResponse;
import com.solnemex.android.beauty.user_center.UseServiceItem;

import org.json.JSONException;
import org.json.JSONObject;

/*首页*/
public class Home extends Fragment implements View.OnClickListener {

	/**
	 * Set in onCreate by casting the host, so the host must be an ActivityMain; it is read by
	 * onCreateView, every click listener and loadData.
	 */
	private ActivityMain activity;
	private View fragmentContainer;
	private DriverApp myApp;

	private LinearLayout wenji;
	private LinearLayout zhoubian;
	private LinearLayout dongcheng;
	private LinearLayout jiaoyou;
	private ImageView homeImageView;
	private LinearLayout person_center;// 个人中心
	private LinearLayout callCenter;// 紧急情况

	/**
	 * One loader instance is shared app-wide, so its cache serves both profile views.
	 */
	private AsyncImageLoader loader = AsyncImageLoader.getInstance();
	private CircularImage menuProfileView;
	private CircularImage titleProfileView;

	private TextView tvMenuNickname;
	/**
	 * Message code sent from loadData's finally block and matched in mHandler.
	 */
	private final int WHAT_LOAD_DATA = 101;
	/**
	 * Written by the loadData worker thread and read in the handler; both start empty, so a failed
	 * request leaves an empty path.
	 */
	private String homeAdPicPath="";
	private String newsId="";
	private SlidingMenu sMenu = null;
	
	private ProgressDialog mProgressDialog;

	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the fragment, so the
	 * worker's message is processed there rather than on the worker thread.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {

			case WHAT_LOAD_DATA:
				// The relative path saved by loadData is appended to the server base to form the
				// full ad image URL.
				String homeAdPicPathUrl = "http://203.0.113.10:8880/"+homeAdPicPath;
			
				break;

			default:
				break;
			}
		};
	};
	Button jijinBtn;
	Button callCenterBtn;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		fragmentContainer = inflater.inflate(R.layout.home, container, false);

		wenji = (LinearLayout) fragmentContainer.findViewById(R.id.wenji);
		zhoubian = (LinearLayout) fragmentContainer.findViewById(R.id.zhoubian);
		dongcheng = (LinearLayout) fragmentContainer
				.findViewById(R.id.dongcheng);
		jiaoyou = (LinearLayout) fragmentContainer.findViewById(R.id.jiaoyou);
		person_center = (LinearLayout) fragmentContainer
				.findViewById(R.id.person_center);
		callCenter = (LinearLayout) fragmentContainer
				.findViewById(R.id.callCenter);
		homeImageView = (ImageView) fragmentContainer.findViewById(R.id.homeImageView);
		
		//隐藏标题栏
		activity.findViewById(R.id.layout_title_bar).setVisibility(View.GONE);		
		// These views belong to the activity's layout (side menu and title bar), not this
		// fragment's, so they are looked up through the activity.
		menuProfileView = (CircularImage) activity
				.findViewById(R.id.menue_profiel_image_view);
		titleProfileView = (CircularImage) activity
				.findViewById(R.id.title_profile_image);
		
		tvMenuNickname=(TextView) activity.findViewById(R.id.menu_nickname);
		if (activity.isLoginedIn()) {
			// The member's photo path is appended under profilePhoto/; loadImage shows default_ico
			// until the download finishes.
			String imageUrl = "http://203.0.113.10:8880/"+"profilePhoto/"+myApp.getCurMember().getPhotoPath();
			loadImage(menuProfileView, imageUrl, R.drawable.default_ico);
			loadImage(titleProfileView, imageUrl, R.drawable.default_ico);
			tvMenuNickname.setText(myApp.getCurMember().getNickname());
		}
		
		wenji.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
			}
		});
		homeImageView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				activity.into_xzwj();
				
			}
			
		});
		dongcheng.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Every service tile applies the same two gates in order. A logged-out user gets a
				// toast and the Login fragment. A missing location fix gets a wait toast. Only
				// after both pass is the service screen opened.
				if (!activity.isLoginedIn()) {
					activity.toastLoginFirst();
					activity.addFragment(new Login());

					return;
				}
				
				//定位服务
				if(activity.mService.getCurrentlocation()==null){
					Utils.toast(activity,"定位未完成，请稍后",Toast.LENGTH_LONG);
					return ;
				}
				
				UseServiceItem tx = new UseServiceItem();

				// The enum constant's getEName value tells the shared UseServiceItem screen which
				// service to show; the other tiles pass zbfw and jyyl.
				tx.setServiceItemType(ServiceTypeEnum.thqb.getEName());
				activity.addFragment(tx);
			}
		});

		zhoubian.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (!activity.isLoginedIn()) {
					activity.toastLoginFirst();
					activity.addFragment(new Login());

					return;
				}
				//定位服务
				if(activity.mService.getCurrentlocation()==null){
					Utils.toast(activity,"定位未完成，请稍后",Toast.LENGTH_LONG);
					return ;
				}
				UseServiceItem tx = new UseServiceItem();

				tx.setServiceItemType(ServiceTypeEnum.zbfw.getEName());
				activity.addFragment(tx);
			}
		});

		jiaoyou.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (!activity.isLoginedIn()) {
					activity.toastLoginFirst();
					activity.addFragment(new Login());

					return;
				}
				//定位服务
				if(activity.mService.getCurrentlocation()==null){
					Utils.toast(activity,"定位未完成，请稍后",Toast.LENGTH_LONG);
					return ;
				}

				UseServiceItem tx = new UseServiceItem();

				tx.setServiceItemType(ServiceTypeEnum.jyyl.getEName());
				activity.addFragment(tx);
			}
		});

		// 显示slideMenu - left menu
		sMenu = new SlidingMenu(getActivity());
		person_center.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Opens the activity's sliding left menu instead of pushing a fragment.
				activity.showLeftMenu();
			}
		});

		// 紧急呼叫
		fragmentContainer.findViewById(R.id.callCenter).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {

						if (!activity.isLoginedIn()) {
							activity.toastLoginFirst();
							activity.addFragment(new Login());

							return;
						}
						//定位服务
						if(activity.mService.getCurrentlocation()==null){
							Utils.toast(activity,"定位未完成，请稍后",Toast.LENGTH_LONG);
							return ;
						}

						// An emergency call is never started directly; the user must confirm in a
						// dialog first.
						showDialogConfirmJinjiCall();
					}

				});		
		
		activity.onlineCheck();
		return fragmentContainer;
	}

	private AlertDialog dialog;
	/**紧急呼叫提示*/
	@SuppressLint("NewApi")
	private void showDialogConfirmJinjiCall() {

		// The themed Builder constructor needs API 14, which is why NewApi is suppressed; older
		// devices fall back to the default theme.
		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}

		LayoutInflater factory = activity.getLayoutInflater();
		// Inflated with a null root, so its size comes from the window layout set after show().
		View layout = factory.inflate(R.layout.dialog_layout_1, null);
		
	    ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		});
		
		TextView view = (TextView) layout.findViewById(R.id.tv_question);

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
								
				// Dismiss first so the dialog does not stay over the fragment that is pushed next.
				if (dialog != null) {
					dialog.dismiss();
				}
				ServiceWaitResponse tx = new ServiceWaitResponse();
				
				// The emergency type is passed on so the waiting screen knows which request it
				// serves.
				tx.setServiceType(ServiceTypeEnum.jjhj.getEName());
				activity.addFragment(tx);
			}
		});
		
		dialog.setView(layout);

		dialog.show();

		// Width is 80% of the screen; for example, 1080 px wide gives (int)(1080 × 0.8) = 864 px.
		// Height wraps the dialog content.
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8F), ViewGroup.LayoutParams.WRAP_CONTENT);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();
	}

	@Override
	public void onResume() {
		super.onResume();
		log("onResume()");
		// Runs on every resume, so returning from a pushed fragment fetches the ad data again.
		loadData();
	}
	@Override
	public void onPause() {
		super.onPause();	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}



	private void log(String msg) {
		// Logs at error level under the class's simple name.
		Log.e(this.getClass().getSimpleName(), msg);
	}

	public void onClick(View arg0) {

	}
	/**
	 * The placeholder is set first. A non-null drawable from the loader (a cache hit) is applied
	 * at once; otherwise the callback bound to this view is left to update it. Any exception is
	 * printed and the placeholder stays.
	 */
	private  void loadImage(ImageView imageView,String url,int id) {

		try {
			imageView.setImageResource(id);
			CallbackImpl callbackImpl = new CallbackImpl(imageView);

			Drawable cacheImage = loader.loadDrawable(url,
					callbackImpl);
			if (cacheImage != null) {
				imageView.setImageDrawable(cacheImage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	private void loadData() {
		log("loadData");
		// The HTTP request runs on a separate thread so the main thread is not blocked.
		new Thread() {

			@Override
			public void run() {
				
				try{
				activity.getCurDriver();
		
				String url="";
				 url = "http://203.0.113.10:8880/"+"app/getHomeAppPicPath.faces";
				log("url=="+url);
								
				// If result is null, the next call throws and the outer catch handles it. A
				// missing "Result" key leaves resultCode null, which the empty check reports as a
				// server error.
				JSONObject result = Utils.doHttpGet(activity,url);
				String resultCode = null;
				try {
					resultCode = result.getString("Result");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				log("resultCode:==" + resultCode);

				if (TextUtils.isEmpty(resultCode)
						|| TextUtils.equals(resultCode,
								"server_error")) {

					Utils.toastServerError(activity);

				} else if (TextUtils.equals(resultCode,
						"network_error")) {
					Utils.toastNetworkError(activity);
				
				} else if (TextUtils.equals(resultCode, "OK")) {
					
					// Each field is overwritten only when its key is present; otherwise the
					// previous value is kept.
					if (result.has("homeAdPicPath")) {
						homeAdPicPath = result.getString("homeAdPicPath");
					}
					if (result.has("newsId")) {
						newsId = result.getString("newsId");
					}									
				}
				}catch(Exception e){
					e.printStackTrace();
				}finally{

					// Sent in finally so the handler is signalled after every outcome, including
					// exceptions.
					mHandler.sendEmptyMessage(WHAT_LOAD_DATA);					
				}
			}
		}.start();
	}

}
