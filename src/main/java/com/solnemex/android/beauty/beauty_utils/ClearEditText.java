/*
 * Shows a clear icon as the right compound drawable only while the field is focused and not empty,
 * and empties the field when an up event lands on that icon. init picks and sizes the icon. A
 * private TextWatcher and onFocusChanged then both call updateClearIcon, which adds or removes the
 * right drawable and keeps the other three.
 */
package com.solnemex.android.beauty.beauty_utils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear icon at its right end. The icon shows while the field has focus and
 * holds text; touching it empties the field. The icon is the drawableRight of the layout when
 * one is given, otherwise the platform's clear icon. Callers' own TextWatchers keep working: the
 * icon is driven by a watcher of its own and by focus changes.
 */
public class ClearEditText extends EditText {

	private Drawable clearDrawable;

	public ClearEditText(Context context) {
		super(context);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Index 2 of the left, top, right, bottom array is the right drawable.
		clearDrawable = getCompoundDrawables()[2];
		if (clearDrawable == null) {
			clearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
			// The fallback icon is a square 1.5 times the text size; for example, 40 px text gives
			// a 60 px icon.
			int size = (int) (getTextSize() * 1.5f);
			clearDrawable.setBounds(0, 0, size, size);
		} else if (clearDrawable.getBounds().isEmpty()) {
			clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(),
					clearDrawable.getIntrinsicHeight());
		}
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateClearIcon();
			}
		});
		// The first call hides the layout's icon until the field has both focus and text.
		updateClearIcon();
	}

	private void updateClearIcon() {
		boolean show = hasFocus() && length() > 0;
		Drawable[] d = getCompoundDrawables();
		// The drawables are only replaced when the icon's presence differs from what it should be.
		if ((d[2] != null) != show) {
			setCompoundDrawables(d[0], d[1], show ? clearDrawable : null, d[3]);
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClearIcon();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// The hit area runs from the icon's left edge to the view's right edge, padding
			// included. For example, width 500, padding 10 and icon 60 give x from 430 to 500.
			int iconLeft = getWidth() - getPaddingRight() - clearDrawable.getBounds().width();
			if (event.getX() >= iconLeft && event.getX() <= getWidth()) {
				setText("");
			}
		}
		// The event still goes to EditText, so normal focus and cursor handling also runs.
		return super.onTouchEvent(event);
	}

}
