/*
 * Shows the report page; its single wired button asks the host ActivityMain to add a new
 * ReportMissings fragment through addFragment.
 */
package com.solnemex.android.beauty.info_center;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;

public class Report extends Fragment {
	
	private ActivityMain activity;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored in onCreate so the button listener can reach ActivityMain's addFragment; the cast
		// throws ClassCastException under any other host.
		activity = (ActivityMain) getActivity();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.info_center_report, null);
		layout.findViewById(R.id.btn_passenger_stuff_missings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh ReportMissings is created on every click.
				activity.addFragment(new ReportMissings());
			}
		});
		return layout;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
