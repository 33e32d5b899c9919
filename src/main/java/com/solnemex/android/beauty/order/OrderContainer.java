/*
 * Holds up to two pending orders as NewOrder pages in a ViewPager. The first order comes from this
 * fragment's arguments, and later ones are added through addOrder. listFragment and listCountDown
 * are grown together, each entry getting "31". The pager adapter reports every page as changed, so
 * notifyDataSetChanged rebuilds the pages from listFragment.
 */
package com.solnemex.android.beauty.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.entity.Order;

import java.util.ArrayList;

/**
 * 订单列表
 * 
 */

public class OrderContainer extends Fragment {

	private ActivityMain activity;

	protected ViewPager mPager;
	
	/**
	 * Parallel lists kept in step by index; every add appends to both.
	 */
	protected ArrayList<NewOrder> listFragment = new ArrayList<NewOrder>();
	protected ArrayList<String> listCountDown = new ArrayList<String>();

	protected MyViewPagerAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		log("onCreate()");

		activity = (ActivityMain) getActivity();

		// The arguments are forwarded unchanged to the first NewOrder page.
		if (getArguments() != null) {
			NewOrder newOrder = new NewOrder();
			newOrder.setArguments(getArguments());
			listFragment.add(newOrder);
			listCountDown.add("31");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log("onCreateView()");

		View layout = inflater.inflate(R.layout.order_container, container, false);

		mPager = (ViewPager) layout.findViewById(R.id.viewpager);
		// Uses the child fragment manager so the pages are owned by this fragment.
		adapter = new MyViewPagerAdapter(getChildFragmentManager());
		mPager.setAdapter(adapter);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());

		return layout;
	}

	/**
	 * Returns false and changes nothing once two pages exist. Otherwise it appends the order and
	 * returns true; for example, with one page the new order lands at index 1 and the pager jumps
	 * to it. Requires onCreateView to have run, because adapter and mPager are used.
	 */
	public boolean addOrder(Order order){
		boolean flag = true;

		log("addOrder===listFragment.size()==="+listFragment.size());
		if (listFragment.size() < 2) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("order", order);

			NewOrder newOrder = new NewOrder();
			newOrder.setArguments(bundle);
			listFragment.add(newOrder);
			listCountDown.add("31");

			// The adapter is notified before setCurrentItem so the pager already knows about the
			// new page.
			adapter.notifyDataSetChanged();

			mPager.setCurrentItem(1);
		} else {
			flag = false;
		}

		return flag;
	}
	private void log(String text) {
		Log.e(getClass().getSimpleName(), text);
	}

    public class MyViewPagerAdapter extends FragmentStatePagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            log("getItem(" + position + ")");

            return listFragment.get(position);
        }

        @Override
        public int getCount() {
            return listFragment.size();
        }

        @Override
        public int getItemPosition(Object object) {
            log("getItemPosition(" + object + ")");
            // POSITION_NONE makes the pager treat every existing page as gone, so pages are
            // recreated from listFragment after each notify.
            return POSITION_NONE;
        }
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
		}
	}
}
