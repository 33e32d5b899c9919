/*
 * Tells the driver that the passenger cancelled the ride, using a dialog. The fragment contributes
 * no layout of its own and exists only to host that dialog. Dismissing the dialog by any route
 * removes the fragment through the host activity, and onDestroy dismisses any dialog still
 * showing.
 */
package com.solnemex.android.beauty.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;

/**
 * 乘客取消打车
 *
 */
public class OrderCanceled extends Fragment {

	private ActivityMain activity;
	private AlertDialog dialog;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (ActivityMain) getActivity();
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		showDialogOrderCanceled();
		// The super call returns the default Fragment view, so nothing is inflated here. The
		// dialog is shown as a side effect each time the view is created.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Ensures the dialog does not outlive the fragment.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@SuppressLint("NewApi")
	private void showDialogOrderCanceled() {
		// Uses the dark device-default theme on API 14 and above, and a plain builder below that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}

		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout_only_enter, null);
		
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("乘客取消打车了…");

		Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
		btnDialogEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Both buttons only dismiss the dialog; this listener is where the fragment actually gets
		// removed, including when the dialog is dismissed any other way.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (activity != null) {
					activity.removeFragment(OrderCanceled.this);
				}
			}
		});

		dialog.setView(layout);
		dialog.show();
		// Sizing is applied after show(). The width is 80% of the screen, so a 1080px-wide display
		// gives 864px; the height wraps the content.
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), WindowManager.LayoutParams.WRAP_CONTENT);
	}
}
