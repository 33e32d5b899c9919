/*
 * Settings screen for the return-trip address and search radius. Each text change in the address
 * field is posted to a Handler, which sends a Baidu suggestion request once the activity's service
 * is bound and knows the current city; the result listener turns the suggestions into Addr entries
 * for the field's dropdown. Saving requires a valid address, stores the address and radius in
 * preferences, then asks the Settings fragment to run its duty task with mode 1. The suggestion
 * search lives as long as the fragment and is destroyed in onDestroy.
 */
package com.solnemex.android.beauty.settings;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionResult.SuggestionInfo;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Addr;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.ViewEditTextSuggestion;
import com.solnemex.android.beauty.beauty_utils.ViewEditTextSuggestion.OnTextChangedListener;

import java.util.ArrayList;
import java.util.Timer;

public class ReturnOrder extends Fragment {

	/**
	 * Message code for a keyword lookup; the handler ignores any other what value.
	 */
	private static final int WHAT_AUTO_SUGGEST = 101;

	private ActivityMain activity;
	private Settings settingsFragment = null;
	private ViewEditTextSuggestion etAddr;

	private Timer mTimer = new Timer();
	/**
	 * Created per fragment instance and released in onDestroy; its result listener is attached in
	 * onCreate, before the view exists to send requests.
	 */
	private SuggestionSearch mSuggestionSearch = SuggestionSearch.newInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.activity = (ActivityMain) getActivity();

		this.settingsFragment = (Settings) getFragmentManager().findFragmentByTag(Settings.class.getName());

		this.mSuggestionSearch.setOnGetSuggestionResultListener(suggestionListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.settings_return, container, false);

		// The stored value is the string taken from the field's tag on save; formatString2Addr
		// converts it for display below.
		String returnAddr = this.activity.prefs.getString("settings_return_addr", "");

		this.etAddr = (ViewEditTextSuggestion) layout.findViewById(R.id.et_addr);
		this.etAddr.addOnTextChangedListener(new OnTextChangedListener() {
			@Override
			public void onTextChanged(Editable s) {
				String keywords = s.toString();
				// The keyword travels in msg.obj, and the handler casts it back to String.
				Message msg = mHandler.obtainMessage(WHAT_AUTO_SUGGEST, keywords);
				msg.sendToTarget();
			}
		});
		this.etAddr.setText(Utils.formatString2Addr(returnAddr));

		final SeekBar sbRadius = (SeekBar) layout.findViewById(R.id.seekBar1);
		// The radius is kept as the raw SeekBar progress, 0 when nothing has been saved; the
		// change listener does nothing, so progress is read only on save.
		int seekBarProgress = this.activity.prefs.getInt("settings_return_radius", 0);
		sbRadius.setProgress(seekBarProgress);
		sbRadius.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});

		View btnSave = layout.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isAddrValid = ReturnOrder.this.etAddr.isTextValid();
				if (!isAddrValid) {
					Utils.toast(ReturnOrder.this.activity, "请输入有效的返程地址！", Toast.LENGTH_SHORT);
				} else {
					// The saved address comes from the view's tag, not from its visible text.
					String addr = (String) etAddr.getTag();

					SharedPreferences.Editor edit = ReturnOrder.this.activity.prefs.edit();
					edit.putString("settings_return_addr", addr);
					edit.putInt("settings_return_radius", sbRadius.getProgress());
					edit.commit();

					ReturnOrder.this.settingsFragment.runTaskSetDriverRarelyDuty(1);
				}
			}
		});

		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		this.mSuggestionSearch.destroy();
		if (this.mTimer != null) {
			this.mTimer.cancel();
			this.mTimer = null;
		}
	}

	OnGetSuggestionResultListener suggestionListener = new OnGetSuggestionResultListener() {
		@Override
		public void onGetSuggestionResult(SuggestionResult res) {
			log("SUGGESTION_RESULT...onGetSuggestionResult(" + res + ")");
			// A missing result or suggestion list clears the dropdown by passing null.
			if (res == null || res.getAllSuggestions() == null) {
				ReturnOrder.this.etAddr.setSuggestions(null);
				return;
			}
			if (ReturnOrder.this.etAddr != null) {
				ArrayList<Addr> listStr = new ArrayList<Addr>();
				for (SuggestionInfo info : res.getAllSuggestions()) {
					log("-->" + info.city + ", " + info.district + ", " + info.key);
					// Each suggestion becomes an Addr of city, district and key, in the order the
					// search returned them.
					listStr.add(new Addr(info.city, info.district, info.key));
				}
				ReturnOrder.this.etAddr.setSuggestions(listStr);
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			log("handleMessage(" + msg + ")");
			switch (msg.what) {
			case WHAT_AUTO_SUGGEST: {
				String keyword = (String) msg.obj;

				// Lookups are skipped until the activity is bound to its service and the service
				// has a city, because the search is scoped to that city; empty keywords are
				// skipped too.
				if (ReturnOrder.this.activity.mBound && ReturnOrder.this.activity.mService.getThisCity() != null) {
					if (!TextUtils.isEmpty(keyword)) {
						ReturnOrder.this.mSuggestionSearch.requestSuggestion(new SuggestionSearchOption()
								.keyword(keyword).city(ReturnOrder.this.activity.mService.getThisCity()));
						// Reached only when a request was actually sent.
						ReturnOrder.this.etAddr.setLoading();
					}
				}

				break;
			}
			}
		}
	};

	private void log(String msg) {
		Log.d(getClass().getSimpleName(), msg);
	}
}
