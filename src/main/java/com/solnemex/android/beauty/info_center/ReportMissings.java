/*
 * Lets the driver describe a passenger's lost item and hands the text to an SMS app, addressed to
 * the service number from resources. This code sends nothing itself: the SMS app opens with the
 * recipient and text filled in, and the user sends it there.
 */
package com.solnemex.android.beauty.info_center;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Utils;

/**
 * 乘客物品遗失报告：填写说明后用短信发给客服电话。
 */
public class ReportMissings extends Fragment {

	private ActivityMain activity;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.info_center_report_missings, container, false);
		final EditText etContent = (EditText) layout.findViewById(R.id.et_missings_content);
		layout.findViewById(R.id.btn_send_report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming first means text made only of spaces counts as empty and gets the
				// reminder toast instead of an SMS.
				String content = etContent.getText().toString().trim();
				if (TextUtils.isEmpty(content)) {
					Utils.toast(activity, "请填写遗失物品的说明！", Toast.LENGTH_SHORT);
				} else {
					String serviceNumber = getResources().getString(R.string.service_number);
					// ACTION_SENDTO with an smsto: URI targets messaging apps, and the "sms_body"
					// extra fills in the message, which is prefixed here with a fixed label.
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse("smsto:" + serviceNumber));
					sendIntent.putExtra("sms_body", "乘客物品遗失：" + content);
					try {
						startActivity(sendIntent);
					} catch (ActivityNotFoundException e) {
						Utils.toast(activity, "没有可发送短信的应用", Toast.LENGTH_SHORT);
					}
				}
			}
		});
		return layout;
	}
}
