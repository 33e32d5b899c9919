/*
 * Hosts two statistics pages, the monthly and the yearly fragments, in a ViewPager driven by a row
 * of tab views. The tab row holds tab TextViews at even child indices, with other views between
 * them. Clicking tab child i selects page i/2. Selecting page p colours child p*2 green and the
 * other even children grey.
 */
package com.solnemex.android.beauty.wallet;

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

public class IncomeStatics extends Fragment {
	private ActivityMain activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (ActivityMain) getActivity();
	}

	protected ViewPager mPager;
	protected LinearLayout tabs;
	private MonthlyStatics mMonthlyStatics;
	private YearlyStatics mYearlyStatics;
	private ArrayList<Fragment> listFragment = new ArrayList<Fragment>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.wallet_income_statics, container, false);

		mPager = (ViewPager) layout.findViewById(R.id.viewpager);

		mMonthlyStatics = new MonthlyStatics();
		mYearlyStatics = new YearlyStatics();

		// Cleared before refilling because onCreateView can run again on the same fragment
		// instance; the pager maps position 0 to the monthly page and 1 to the yearly page.
		listFragment.clear();
		listFragment.add(mMonthlyStatics);
		listFragment.add(mYearlyStatics);

		tabs = (LinearLayout) layout.findViewById(R.id.tabs);
		// Example: children tab, divider, tab give indices 0 and 2 click listeners for pages 0 and
		// 1, while odd children get none.
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (i % 2 == 0) { // TextView
				int currrentItem = i / 2;
				((TextView) tabs.getChildAt(i)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPager.setCurrentItem(currrentItem);
					}
				});
			}
		}

		// The child fragment manager is used because the pages are nested inside this fragment.
		mPager.setAdapter(new MyViewPagerAdapter(getChildFragmentManager()));
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());

		return layout;
	}

	private void log(String text) {
		Log.d(getClass().getSimpleName(), text);
	}

	public class MyViewPagerAdapter extends FragmentPagerAdapter {
		public MyViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return listFragment.get(position);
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

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Only even children are cast to TextView, since the odd ones are not tabs.
			for (int i = 0; i < tabs.getChildCount(); i++) {
				if ((position * 2) == i) {
					TextView tvTab = (TextView) tabs.getChildAt(position * 2);
					tvTab.setBackgroundColor(getResources().getColor(R.color.tab_bg_green));
					String title = tvTab.getText().toString();
				} else if (i % 2 == 0) { // TextView
					((TextView) tabs.getChildAt(i)).setBackgroundColor(getResources().getColor(R.color.tab_bg_grey));
				}
			}
		}
	}
}
