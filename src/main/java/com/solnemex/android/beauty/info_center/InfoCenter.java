/*
 * Hosts a four-page ViewPager under a strip of tab views and keeps the two in step. onCreateView
 * builds fresh page fragments into listFragment, which the nested adapter serves by index.
 * Clicking an even tab child jumps to page i/2. Whenever a page is selected,
 * MyOnPageChangeListener paints the matching tab green and the other tabs grey.
 */
package com.solnemex.android.beauty.info_center;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;

import java.util.ArrayList;

public class InfoCenter extends Fragment {

	protected ViewPager mPager;
	protected LinearLayout tabs;
	private ActivityMain activity;
	private NoticeCenter mFrgmtNoticeCenter;
	private Questions mFrgmtQuetions;
	private Contacts mFragmentContacts;
	private Report mFragmentReport;
	private ArrayList<Fragment> listFragment = new ArrayList<Fragment>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast fails with ClassCastException if the host activity is not ActivityMain.
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.info_center, container,false);
		mPager = (ViewPager) layout.findViewById(R.id.viewpager);
		mFrgmtNoticeCenter = new NoticeCenter();
		mFrgmtQuetions = new Questions();
		mFragmentContacts = new Contacts();
		mFragmentReport = new Report();

		// Cleared first because onCreateView can run again for the same fragment instance, and the
		// list would otherwise grow past four pages.
		listFragment.clear();
		listFragment.add(mFrgmtNoticeCenter);
		listFragment.add(mFrgmtQuetions);
		listFragment.add(mFragmentContacts);
		listFragment.add(mFragmentReport);
		
		// tabs alternate with separators; only even children are clickable tabs
		tabs = (LinearLayout) layout.findViewById(R.id.tabs);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if(i%2==0){
				// Copied into a final local so each listener keeps its own page index; child 0
				// maps to page 0, child 2 to page 1, child 6 to page 3.
				final int currrentItem=i/2;
				((TextView) tabs.getChildAt(i)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPager.setCurrentItem(currrentItem);
					}
				});
			}
		}
		
		// Uses the child fragment manager so the pages are nested in this fragment rather than in
		// the activity.
		mPager.setAdapter(new MyViewPagerAdapter(getChildFragmentManager()));
		
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
		
		return layout;
	}
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			for(int i=0;i<tabs.getChildCount();i++){
				// Page n owns tab child 2n, so selecting page 1 turns child 2 green; odd children,
				// the separators, are left untouched.
				if(arg0*2==i){
					TextView tvTab=(TextView) tabs.getChildAt(arg0*2);
					tvTab.setBackgroundColor(getResources().getColor(R.color.tab_bg_green));
					tvTab.getText().toString();
				}else{
					if(i%2==0){
						((TextView) tabs.getChildAt(i)).setBackgroundColor(getResources().getColor(R.color.tab_bg_grey));
					}
				}
			}
		}
    }
	
	public class MyViewPagerAdapter extends FragmentPagerAdapter {
		public MyViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			return listFragment.get(arg0);
		}

		@Override
		public int getCount() {
			return listFragment.size();
		}
		
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
	}

	private void log(String log) {
		Log.d(getClass().getSimpleName(), log);
	}

}
