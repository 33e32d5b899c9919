/*
 * Shows the account settings screen: a masked phone number, entries that open the family, neighbor
 * and friend contact lists and the authentication screen, an exit button and a logout button. Each
 * list entry opens a new list fragment with its contact type set and pushes it through the host
 * activity. Logout first asks for confirmation in a custom dialog sized to the screen, then logs
 * out, clears the menu fragments and replaces the screen with Login. onCreate must have run before
 * onCreateView, because the view code reads the cached activity and application.
 */
package com.solnemex.android.beauty.user_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.ContactorType;
import com.solnemex.android.beauty.user.Login;

public class PerfectInformation extends Fragment {
	private ActivityMain activity;
	private DriverApp myApp;
	private LinearLayout layoutOrderDetail;
	private TextView tvFamiliy;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.user_set_contactor, container, false);
		TextView tvMobile = (TextView) layout.findViewById(R.id.mobile);
		// Keeps the first three and last three characters of the mobile number and masks the rest,
		// so "12345678901" shows as "123****8901". The number must have at least 11 characters, or
		// subSequence throws.
		tvMobile.setText(myApp.getCurMember().getMobile().subSequence(0, 3) + "****" + myApp.getCurMember().getMobile().subSequence(8, 11));
		layout.findViewById(R.id.family_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FamilyContactorList contactorList = new FamilyContactorList();
				contactorList.setContactType(ContactorType.family.getEName());
				activity.addFragment(contactorList);
			}
		});
		layout.findViewById(R.id.neighbor_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NeighborContactorList contactorList = new NeighborContactorList();
				contactorList.setContactType(ContactorType.neighbor.getEName());
				activity.addFragment(contactorList);

			}
		});
		layout.findViewById(R.id.friends_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FriendContactorList contactorList = new FriendContactorList();
				contactorList.setContactType(ContactorType.friends.getEName());
				activity.addFragment(contactorList);

			}
		});
		layout.findViewById(R.id.authentication).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new Authentication());
			}
		});
		layout.findViewById(R.id.btnKill).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showDialogConfirmExit();
			}
		});
		layout.findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogConfirmLogout();
			}
		});
		return layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();
	}

	/**
	 * Held in a field so the button listeners, which are created before the dialog is shown, can
	 * dismiss it.
	 */
	private AlertDialog dialog;

	@SuppressLint("NewApi")
	private void showDialogConfirmLogout() {

		// The two-argument Builder with a device theme is only called on API 14 and above; older
		// devices get the default style.
		if (Build.VERSION.SDK_INT >= 14)
			dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
		else
			dialog = new AlertDialog.Builder(activity).create();
		View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);
		ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText("您确定要退出当前账号？");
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

				// The dialog is dismissed before logout and navigation, so it is not left attached
				// to the screen being torn down.
				dialog.dismiss();
				activity.logout();
				activity.clearMenuFragments();
				activity.replaceFragment(new Login());
			}
		});
		dialog.setView(layout);
		dialog.show();
		// The width is set after show(), once the window exists: 80% of the screen width, e.g.
		// 1080 px gives 864 px. The height wraps the content.
		dialog.getWindow().setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
