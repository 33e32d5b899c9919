/*
 * Settings screen that edits the phone number used for off-car orders: it prefills the field from
 * saved preferences or, failing that, from the device, and on save stores the number and asks the
 * enclosing Settings fragment to run its duty task with mode 0.
 */
package com.solnemex.android.beauty.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.ViewEditText;

public class OffCarOrder extends Fragment {

	private ActivityMain activity;
	private Settings settingsFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.activity = (ActivityMain) getActivity();

		// Looked up by tag here, and the save button relies on it being non-null, so the Settings
		// fragment must already be added under its class name.
		this.settingsFragment = (Settings) getFragmentManager().findFragmentByTag(Settings.class.getName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.settings_off_car_order, container, false);
		final ViewEditText etPhoneNum = (ViewEditText) layout.findViewById(R.id.et_phone_num);

		String phoneNum = this.activity.prefs.getString("settings_offcar_phone_num", "");

		if (TextUtils.isEmpty(phoneNum)) {
			phoneNum = Utils.getPhoneNum(this.activity);
		}

		etPhoneNum.setText(phoneNum);

		this.activity.showSoftKeyboard(etPhoneNum);

		layout.findViewById(R.id.btn_save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNum = etPhoneNum.getText().toString();
				// Only length is checked: any input of 11 or more characters passes, while 10
				// characters shows the error toast and saves nothing.
				if (phoneNum.length() < 11) {
					Utils.toast(OffCarOrder.this.activity, "请输入正确的手机号码！", Toast.LENGTH_SHORT);
				} else {
					// commit() writes synchronously, so the number is stored before the duty task
					// is triggered.
					OffCarOrder.this.activity.prefs.edit().putString("settings_offcar_phone_num", phoneNum).commit();

					OffCarOrder.this.settingsFragment.runTaskSetDriverRarelyDuty(0);
				}
			}
		});

		return layout;
	}

}
