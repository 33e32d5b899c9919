/*
 * Shows the finished-order screen. It inflates the layout and draws a bitmap, built by
 * Utils.create2DCode from a fixed amount string, into the image view. It also sets up a sliding
 * drawer whose open and close listeners swap the hint text. The confirm button puts up a progress
 * dialog, and a separate confirm-cancel dialog can remove this fragment through ActivityMain. The
 * dialog field is shared between that dialog builder and onDestroy, which dismisses it.
 */
package com.solnemex.android.beauty.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.MultiDirectionSlidingDrawer;
import com.solnemex.android.beauty.beauty_utils.Utils;

public class OrderFinished extends Fragment {
	private ActivityMain activity;
	
	private RelativeLayout layoutOrderDetail;
	
	private ImageView ivBarCode;

	private Button btnEnter;
	/**
	 * Holds the dialog built by showDialogConfirmPay so that onDestroy can dismiss it and clear
	 * the field.
	 */
	private AlertDialog dialog;
	
	private ProgressDialog mProgressDialog;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate(" + savedInstanceState + ")");
		
		// The cast requires the host to be ActivityMain; any other host throws ClassCastException
		// here.
		activity = (ActivityMain) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		log("onCreateView()");
		View layout = inflater.inflate(R.layout.order_finished, container, false);

		ivBarCode = (ImageView) layout.findViewById(R.id.iv_bar_code);
		// create2DCode may return null, and in that case the image view keeps whatever its layout
		// gives it.
		Bitmap bmBarcode = Utils.create2DCode("￥200.5元");
		if(bmBarcode != null){
			ivBarCode.setImageBitmap(bmBarcode);
		}
		
		layoutOrderDetail = (RelativeLayout) layout.findViewById(R.id.layout_order_detail);
		layoutOrderDetail.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch on the detail panel, so taps do not fall
				// through to views beneath it.
				return true;
			}
		});
		
		btnEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show() is passed cancelable true with an empty cancel listener, but the next two
				// lines turn cancelling off, so neither the back key nor a touch outside dismisses
				// this dialog.
				mProgressDialog = ProgressDialog.show(activity, null,
						"正在操作，请稍候…", false, true, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {

							}
						});
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
		});
		
		final TextView tvHanderHint =  (TextView) layout.findViewById(R.id.tv_handler_hint);
		
		MultiDirectionSlidingDrawer drawer = (MultiDirectionSlidingDrawer) layout.findViewById(R.id.drawer);
		drawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				tvHanderHint.setText("下滑查看费用");
			}
		});
		drawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				tvHanderHint.setText("上滑查看二维码");
			}
		});
		// The screen starts with the drawer open; the listeners above keep the hint text in step
		// with later opens and closes.
		drawer.open();
		
		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		
		// Dismissing here stops the dialog window from outliving the fragment, and clearing the
		// field drops the reference.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		log("onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		log("onPause");
	}
	
	/**
	 * All lifecycle logging goes through here at error level under the tag "Map".
	 */
	private void log(String msg) {
		Log.e("Map", msg);
	}
	
	@SuppressLint("NewApi")
	private void showDialogConfirmPay(int value) {
		// THEME_DEVICE_DEFAULT_DARK exists from API 14, so older devices get the plain builder;
		// the SuppressLint covers the guarded call.
		if (Build.VERSION.SDK_INT >= 14) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvQuestion =  (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("取消订单将降低您的信誉度，是否取消？");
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
				
				// The dialog is dismissed first, and then the host is asked to take this fragment
				// off the screen.
				activity.removeFragment(OrderFinished.this);
			}
		});
		dialog.setView(layout);
		dialog.show();
		// The width is set after show(), once the window exists: 80% of the screen width (1080 px
		// gives 864 px), with the height wrapping the content.
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
