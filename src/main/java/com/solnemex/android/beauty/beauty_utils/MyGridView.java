/*
 * Lets a GridView inside a scrolling parent take the height of all its rows: every measure pass
 * swaps the parent's height spec for a very large AT_MOST one.
 */
package com.solnemex.android.beauty.beauty_utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that measures all its rows, so that inside a ScrollView it shows every item instead
 * of a single scrolling row.
 */
public class MyGridView extends GridView {

	public MyGridView(Context context) {
		super(context);
	}

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifting right by 2 keeps the size inside MeasureSpec's 30-bit size field, so the mode
		// bits stay intact. AT_MOST lets GridView grow to its full content height.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

}
