/*
 * Lets the user pick a date and passes the choice on by broadcast instead of a callback. The
 * dialog opens on today's date. onDateSet formats the chosen date and sends it with the action
 * "action_authfication_set", so any receiver registered for that action gets it.
 */
package com.solnemex.android.beauty.user_center;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * 选择生日的日期对话框；选定后广播 "action_authfication_set"，extra "selectBirthDay" 为 yyyy-MM-dd。
 */
public class DatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// DatePicker months are zero-based, hence the +1; for example, 5 March 1990 arrives as
		// monthOfYear 2 and becomes "1990-03-05".
		String selectBirthDay = String.format("%04d-%02d-%02d", year,
				monthOfYear + 1, dayOfMonth);
		log("selectBirthDay==" + selectBirthDay);
		Intent intent = new Intent("action_authfication_set");
		intent.putExtra("selectBirthDay", selectBirthDay);
		getActivity().sendBroadcast(intent);
	}

	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}
}
