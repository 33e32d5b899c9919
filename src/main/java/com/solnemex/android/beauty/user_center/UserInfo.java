/*
 * Shows the stored registration details (name, phone number, company name, yyz number and
 * portrait) read from the host activity's preferences, and offers a button that calls the service
 * number. The host activity is cast and cached in onCreate, which the fragment lifecycle runs
 * before onCreateView, so the view code can read its prefs and start activities through it.
 */
package com.solnemex.android.beauty.user_center;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Utils;

/**
 * 司机信息
 *
 */
public class UserInfo extends Fragment
{
	/**
	 * Host activity, set in onCreate; the cast throws ClassCastException if the fragment is
	 * attached to any other activity type.
	 */
	private ActivityMain activity;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.user_center_user_info, container, false);

		// Missing keys fall back to an empty string, so an unregistered user sees blank fields
		// rather than null text.
		String driverName = activity.prefs.getString("register_name", "");
		TextView tvName = (TextView) layout.findViewById(R.id.tv_name);
		tvName.setText(driverName);

		String phoneNum = activity.prefs.getString("register_phone_num", "");
		TextView tvPhoneNum = (TextView) layout.findViewById(R.id.tv_phone_num);
		tvPhoneNum.setText(phoneNum);

		String companyName = activity.prefs.getString("register_company_name", "");
		TextView tvCompanyName = (TextView) layout.findViewById(R.id.tv_company_name);
		tvCompanyName.setText(companyName);

		String yyzNumber = activity.prefs.getString("register_yyz_number", "");
		TextView tvYYZNumber = (TextView) layout.findViewById(R.id.tv_yyz_number);
		tvYYZNumber.setText(yyzNumber);

		String portraitImage = activity.prefs.getString("register_portrait_image", "");
		// When getBitmap returns null the image view keeps whatever image its layout defines.
		Bitmap bm = Utils.getBitmap(activity, portraitImage);
		ImageView ivPortrait = (ImageView) layout.findViewById(R.id.iv_portrait);
		if (bm != null)
		{
			ivPortrait.setImageBitmap(bm);
		}
		
		ImageView ivCallService = (ImageView) layout.findViewById(R.id.iv_call_service);
		ivCallService.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String serviceNumber = activity.getResources().getString(R.string.service_number);
				// ACTION_CALL places the call directly instead of opening the dialer, which on
				// Android requires the call-phone permission.
				Intent intent = new Intent(Intent.ACTION_CALL);
			    intent.setData(Uri.parse("tel:" + serviceNumber));
			    activity.startActivity(intent);
			}
		});

		return layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
	}
}
