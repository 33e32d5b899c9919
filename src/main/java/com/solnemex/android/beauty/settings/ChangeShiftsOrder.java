/*
 * Edits the change-shift order settings: a pickup address with live suggestions, a 24-hour time
 * and a lead time. Each text change in the address field becomes a WHAT_AUTO_SUGGEST message. The
 * handler sends a suggestion request scoped to the city reported by the activity's bound service,
 * and the result listener fills the field's suggestion list with Addr entries. Values are loaded
 * from shared preferences with defaults and, after validation, written back before the Settings
 * fragment is asked to run its task with the argument 2.
 */
package com.solnemex.android.beauty.settings;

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
import android.view.ViewGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.Addr;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.beauty_utils.ViewEditText;
import com.solnemex.android.beauty.beauty_utils.ViewEditTextSuggestion;

import java.util.ArrayList;
import java.util.Timer;

/**
 * 换班接单
 * 
 */
public class ChangeShiftsOrder extends Fragment {
	private static final int WHAT_AUTO_SUGGEST = 101;
	
	private Settings settingsFragment = null;
	
	private ActivityMain activity;
	
	private ViewEditTextSuggestion etAddr;
	
	private final String DEFAULT_TIME_IN_ADVANCE = "25";//换班接单提前时间
	
	/**
	 * Must stay in H:M form, because onCreateView splits it on the colon and parses both parts;
	 * 17:20 gives hour 17 and minute 20.
	 */
	private final String DEFAULT_CHANGE_SHIFT_TIME = "17:20";//默认换班接单时间 
	
	private Timer mTimer = new Timer();//定时器
	
	private SuggestionSearch mSuggestionSearch = SuggestionSearch.newInstance();
	
	OnGetSuggestionResultListener suggestionListener = new OnGetSuggestionResultListener() {  
		  
	    @Override 
	    public void onGetSuggestionResult(SuggestionResult res) {  
	    	log("SUGGESTION_RESULT...onGetSuggestionResult(" + res + ")");
	        
	        // A missing result clears the suggestion list; otherwise each SuggestionInfo becomes
	        // an Addr of city, district and key, in the order returned.
	        if (res == null || res.getAllSuggestions() == null) {  
	        	etAddr.setSuggestions(null);
	            return;  
	        }  
	        
	        if(etAddr != null){
	        	ArrayList<Addr> listStr = new ArrayList<Addr>();
	    		for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
	    			log("-->" + info.city + ", " + info.district + ", " + info.key);
	    			listStr.add(new Addr(info.city, info.district, info.key));
	    		}
	    		etAddr.setSuggestions(listStr);
	        }
	    } 
	    
	}; 
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_AUTO_SUGGEST:
				String keyword = (String) msg.obj;
				// A request is sent only when the service is bound, reports a city, and the
				// keyword is non-empty; otherwise the message is dropped and the field is not put
				// into its loading state.
				if(activity.mBound
						&& activity.mService.getThisCity() != null
						&& !TextUtils.isEmpty(keyword)){
					mSuggestionSearch.requestSuggestion((new SuggestionSearchOption())
							.keyword(keyword).city(activity.mService.getThisCity()));
					etAddr.setLoading();
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		// This relies on the Settings fragment being registered with its class name as the tag,
		// since the save button calls into it.
		settingsFragment = (Settings) getFragmentManager().findFragmentByTag(
				Settings.class.getName());
		
		// Registered in onCreate, so results for any later request are delivered to
		// suggestionListener.
		mSuggestionSearch.setOnGetSuggestionResultListener(suggestionListener);  
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The search instance is destroyed and the timer cancelled; both are created once per
		// fragment, so nothing here uses them after this.
		mSuggestionSearch.destroy();
		
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.settings_change_shifts,
				container, false);
		
		etAddr = (ViewEditTextSuggestion) layout.findViewById(R.id.et_addr);
		etAddr.addOnTextChangedListener(new ViewEditTextSuggestion.OnTextChangedListener() {
			@Override
			public void onTextChanged(Editable s) {
				String keywords = s.toString();
				
				// Every edit, including deleting down to empty text, posts a message; the handler
				// filters out empty keywords.
				Message msg = mHandler.obtainMessage(WHAT_AUTO_SUGGEST, keywords);
				msg.sendToTarget();
			}
		});

		String addr = activity.prefs.getString(
				"settings_change_shifts_addr", "");
		// The stored address, or an empty string when none is saved, is passed through
		// Utils.formatString2Addr before display.
		etAddr.setText(Utils.formatString2Addr(addr));

		final TimePicker tpTime = (TimePicker) layout
				.findViewById(R.id.timePicker1);
		tpTime.setIs24HourView(true);

		String[] changeShiftTimeArray = activity.prefs.getString(
				"settings_change_shifts_time", DEFAULT_CHANGE_SHIFT_TIME).split(":");
		String changeShiftHour = changeShiftTimeArray[0];
		String changeShiftMinute = changeShiftTimeArray[1];
		// Parsing expects both parts of the stored time to be integers, as written by the save
		// button below.
		tpTime.setCurrentHour(Integer.parseInt(changeShiftHour));
		tpTime.setCurrentMinute(Integer.parseInt(changeShiftMinute));

		final ViewEditText etTimeInAdvance = (ViewEditText) layout
				.findViewById(R.id.et_time_in_advance);
		String timeInAdvance = activity.prefs.getString(
				"settings_change_shifts_time_in_advance",
				DEFAULT_TIME_IN_ADVANCE);
		etTimeInAdvance.setText(timeInAdvance);

		layout.findViewById(R.id.btn_save).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The address to save comes from the field's tag, not its text; a null or
						// empty tag blocks saving.
						String addr = (String) etAddr.getTag();
						if (TextUtils.isEmpty(addr)) {
							Utils.toast(activity, "请输入换班地点！", Toast.LENGTH_SHORT);
						} else {
							String timeInAdvance = etTimeInAdvance.getText().toString();
							if (TextUtils.isEmpty(timeInAdvance)) {
								Utils.toast(activity, "请输入换班接单提前时间！", Toast.LENGTH_SHORT);
							} else {
								SharedPreferences.Editor edit = activity.prefs.edit();

								edit.putString("settings_change_shifts_addr",addr);
								// Hour and minute are joined without padding, so 9:05 is stored as
								// 9:5, which the split and parseInt above read back as 9 and 5.
								String changeShiftTime = tpTime.getCurrentHour() + ":" + tpTime.getCurrentMinute();
								edit.putString("settings_change_shifts_time",changeShiftTime + "");
								edit.putString("settings_change_shifts_time_in_advance",timeInAdvance);
								// commit writes synchronously, so the values are stored before the
								// Settings task runs.
								edit.commit();

								settingsFragment.runTaskSetDriverRarelyDuty(2);
							}
						}
					}
				});

		return layout;
	}
	
	private void log(String msg) {
		// Logs at error level under the class's simple name.
		Log.e(getClass().getSimpleName(), msg);
	}
}
