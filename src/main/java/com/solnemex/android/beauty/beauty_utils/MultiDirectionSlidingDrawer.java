/*
 * Lays out two children and shows or hides the second when the first is tapped or dragged
 * vertically. The flag opened drives everything: open and close flip it, change the content's
 * visibility, request a layout and notify their listener. onMeasure and onLayout then place the
 * content at the top with the handle below it when open, or the handle alone at the top when
 * closed. A touch that starts on the handle is intercepted and decided on ACTION_UP by its drag
 * distance.
 */
package com.solnemex.android.beauty.beauty_utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A drawer that opens downwards from the top. The first child is the handle, the second the
 * content. Closed, only the handle shows, at the top; open, the content fills the top and the
 * handle sits below it. Tapping the handle toggles the drawer, dragging it down opens and
 * dragging it up closes it.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {

	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	private boolean opened;
	private OnDrawerOpenListener openListener;
	private OnDrawerCloseListener closeListener;
	/**
	 * Smallest movement in pixels that counts as a drag rather than a tap.
	 */
	private final int touchSlop;
	/** Y of a touch that began on the handle, -1 when none. */
	private float downY = -1;

	public MultiDirectionSlidingDrawer(Context context) {
		this(context, null);
	}

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private View getHandle() {
		return getChildAt(0);
	}

	private View getContent() {
		return getChildAt(1);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation, so the content's initial visibility is set here
		// from opened, which starts false.
		if (getContent() != null)
			getContent().setVisibility(opened ? VISIBLE : GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View handle = getHandle();
		View content = getContent();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int handleHeight = 0;
		if (handle != null) {
			// The handle takes the full width and its own natural height.
			handle.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			handleHeight = handle.getMeasuredHeight();
		}
		int height;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			if (content != null)
				content.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// With unbounded height the drawer is the handle plus the content only when open; for
			// example, handle 48 and content 300 give 348 open and 48 closed.
			height = handleHeight + (content != null && opened ? content.getMeasuredHeight() : 0);
		} else {
			// With a height given, exact or at most, the drawer takes all of it and the content
			// gets the rest below the handle, never negative; for example, 800 with a 48 handle
			// leaves 752.
			height = MeasureSpec.getSize(heightMeasureSpec);
			if (content != null)
				content.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(
						Math.max(0, height - handleHeight), MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View handle = getHandle();
		View content = getContent();
		int top = 0;
		if (content != null) {
			// The content is always laid out at the top; when closed it is GONE and so not drawn.
			content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
			if (opened)
				top = content.getMeasuredHeight();
		}
		if (handle != null)
			handle.layout(0, top, handle.getMeasuredWidth(), top + handle.getMeasuredHeight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View handle = getHandle();
		// Only a down event inside the handle's vertical span is taken over; touches elsewhere
		// reach the children.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && handle != null
				&& ev.getY() >= handle.getTop() && ev.getY() < handle.getBottom()) {
			downY = ev.getY();
			// Returning true sends the rest of the gesture to onTouchEvent.
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a gesture that began on the handle, the drawer consumes nothing.
		if (downY < 0)
			return false;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float dy = event.getY() - downY;
			downY = -1;
			// For example, with a slop of 16, a move of 10 toggles the drawer as a tap, 40 down
			// opens it and 40 up closes it.
			if (Math.abs(dy) < touchSlop) {
				performClick();
			} else if (dy > 0) {
				open();
			} else {
				close();
			}
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			// A cancelled gesture resets without toggling.
			downY = -1;
		}
		return true;
	}

	@Override
	public boolean performClick() {
		// super.performClick runs any click listener and sends the accessibility event before the
		// toggle.
		super.performClick();
		if (opened)
			close();
		else
			open();
		return true;
	}

	public boolean isOpened() {
		return opened;
	}

	public void open() {
		// Repeated calls do nothing, so the listener fires only on a real change.
		if (opened)
			return;
		opened = true;
		if (getContent() != null)
			getContent().setVisibility(VISIBLE);
		requestLayout();
		if (openListener != null)
			openListener.onDrawerOpened();
	}

	public void close() {
		// Closing an already closed drawer does nothing and does not notify the listener.
		if (!opened)
			return;
		opened = false;
		if (getContent() != null)
			getContent().setVisibility(GONE);
		requestLayout();
		if (closeListener != null)
			closeListener.onDrawerClosed();
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		this.openListener = listener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		this.closeListener = listener;
	}

}
