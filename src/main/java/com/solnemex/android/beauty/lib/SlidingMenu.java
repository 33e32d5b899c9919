/*
 * Keeps two frames as children: the menu frame, added first and so drawn underneath, and the
 * content frame on top. Opening moves only the content frame, by menuWidth() through
 * setTranslationX (right in LEFT mode, left in RIGHT mode), and makes the menu visible. downX is
 * shared by onInterceptTouchEvent, swipeOpens and onTouchEvent: a down records where a swipe or
 * closing tap may start, a move past the touch slop opens the menu, and an up on the visible
 * content strip closes it.
 */
package com.solnemex.android.beauty.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Side menu. attachToActivity moves the activity's content into this view and puts this view in
 * the content's place, so the menu's views and the content's views are all found through the
 * activity window. The menu lies behind the content; showing it slides the content aside so that
 * the menu shows with the behind offset of content still visible. Tapping that visible strip of
 * content closes the menu. A swipe opens it when the touch mode allows (margin: from the edge,
 * fullscreen: anywhere, none: never).
 */
public class SlidingMenu extends ViewGroup {

	private static final String TAG = "SlidingMenu";

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout menuFrame;
	private final FrameLayout contentFrame;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	/**
	 * The single record of open state; showMenu and showContent return early on a repeated call,
	 * so each listener fires once per change.
	 */
	private boolean menuShowing;
	private OnOpenListener openListener;
	private OnClosedListener closedListener;
	private final int touchSlop;
	/**
	 * 48dp, the width of the edge strip where a swipe may start in margin mode; at density 3 this
	 * is 144px.
	 */
	private final int marginWidth;
	/** X of a touch that may become a swipe or a tap on the content, -1 when none. */
	private float downX = -1;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		marginWidth = (int) (48 * getResources().getDisplayMetrics().density);
		menuFrame = new FrameLayout(context);
		// Kept invisible while closed, so it takes no touches behind the content.
		menuFrame.setVisibility(View.INVISIBLE);
		contentFrame = new FrameLayout(context);
		addView(menuFrame);
		addView(contentFrame);
	}

	public void setMode(int mode) {
		this.mode = mode;
		requestLayout();
	}

	public void setTouchModeAbove(int touchMode) {
		this.touchModeAbove = touchMode;
	}

	public void setMenu(int layoutRes) {
		menuFrame.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, menuFrame, true);
	}

	public void setBehindOffsetRes(int dimenRes) {
		behindOffset = getResources().getDimensionPixelSize(dimenRes);
		requestLayout();
	}

	/**
	 * Takes the activity's content views into this view and puts this view in the window's
	 * content frame. Only the content slides (the given style is not otherwise used).
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		if (getParent() != null) {
			Log.e(TAG, "attachToActivity(): already attached");
			return;
		}
		// Children are moved one at a time from index 0, which keeps their order; setContentView
		// must have run first, or contentFrame stays empty.
		while (contentParent.getChildCount() > 0) {
			View child = contentParent.getChildAt(0);
			contentParent.removeViewAt(0);
			contentFrame.addView(child);
		}
		contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setOnOpenListener(OnOpenListener listener) {
		this.openListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		this.closedListener = listener;
	}

	public void showMenu() {
		if (menuShowing)
			return;
		menuShowing = true;
		menuFrame.setVisibility(View.VISIBLE);
		placeContent();
		if (openListener != null)
			openListener.onOpen();
	}

	public void showContent() {
		if (!menuShowing)
			return;
		menuShowing = false;
		menuFrame.setVisibility(View.INVISIBLE);
		placeContent();
		if (closedListener != null)
			closedListener.onClosed();
	}

	private int menuWidth() {
		// For a view 1080px wide and a 200px offset, the menu is 880px wide, so an open menu
		// shifts the content by 880px and 200px of it stays in view.
		return Math.max(0, getWidth() - behindOffset);
	}

	private void placeContent() {
		int shift = menuShowing ? menuWidth() : 0;
		contentFrame.setTranslationX(mode == RIGHT ? -shift : shift);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The given sizes are taken as they are, whatever the spec mode, so this view relies on
		// the exact MATCH_PARENT size that attachToActivity gives it.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		contentFrame.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		menuFrame.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - behindOffset),
				MeasureSpec.EXACTLY), heightSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int menuLeft = mode == RIGHT ? width - menuFrame.getMeasuredWidth() : 0;
		menuFrame.layout(menuLeft, 0, menuLeft + menuFrame.getMeasuredWidth(), b - t);
		contentFrame.layout(0, 0, width, b - t);
		// Applied again after every layout so that the shift follows a new width.
		placeContent();
	}

	/** True when x lies on the strip of content left visible beside the open menu. */
	private boolean onVisibleContent(float x) {
		// With the 880px menu above, LEFT mode counts x from 880 upward as content, and RIGHT mode
		// counts x below 200.
		return mode == RIGHT ? x < behindOffset : x >= menuWidth();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = -1;
			// Intercepting the down on the visible strip sends the rest of the gesture to
			// onTouchEvent, where the up closes the menu; children under the strip never receive
			// it.
			if (menuShowing) {
				if (onVisibleContent(ev.getX())) {
					downX = ev.getX();
					return true;
				}
			} else if (touchModeAbove == TOUCHMODE_FULLSCREEN || (touchModeAbove == TOUCHMODE_MARGIN
					&& (mode == RIGHT ? ev.getX() > getWidth() - marginWidth : ev.getX() < marginWidth))) {
				// This down is only recorded, not intercepted, so children still get their taps;
				// the move that passes the touch slop is what takes over the gesture.
				downX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			return swipeOpens(ev);
		}
		return false;
	}

	/** Opens the menu when a move goes far enough from a touch that may swipe it open. */
	private boolean swipeOpens(MotionEvent ev) {
		if (!menuShowing && downX >= 0) {
			float dx = ev.getX() - downX;
			if (mode == RIGHT ? -dx > touchSlop : dx > touchSlop) {
				// Clearing downX here stops the up that ends this same swipe from closing the menu
				// it has just opened.
				downX = -1;
				showMenu();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			swipeOpens(event);
		}
		// Reached for a tap on the visible content beside the open menu (and for touches no
		// child took); such a tap closes the menu.
		if (event.getAction() == MotionEvent.ACTION_UP && menuShowing && downX >= 0) {
			downX = -1;
			showContent();
		}
		// Returning true keeps this view as the target for the rest of a gesture that no child
		// took, so its moves can still open the menu.
		return true;
	}

}
