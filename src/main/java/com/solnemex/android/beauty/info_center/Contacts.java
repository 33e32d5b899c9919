/*
 * Shows the customer service number from a string resource and dials it through Utils.call when
 * the call button is tapped. The number is read once in onCreateView and captured by the click
 * listener.
 */
package com.solnemex.android.beauty.info_center;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Utils;

/**
 * 信息中心第三页：客服联系方式，可直接拨打客服电话。
 */
public class Contacts extends Fragment {

	private ActivityMain activity;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast needs the hosting activity to be ActivityMain; any other host throws
		// ClassCastException when the fragment is created.
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.info_center_contacts, null);
		final String serviceNumber = getResources().getString(R.string.service_number);
		TextView tvServiceNumber = (TextView) layout.findViewById(R.id.tv_service_number);
		tvServiceNumber.setText(serviceNumber);
		layout.findViewById(R.id.btn_call_service).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.call(activity, serviceNumber);
			}
		});
		return layout;
	}
}
