/*
 * Adds no behaviour to EditText: both constructors only pass their arguments on, and layout
 * inflation uses the two-argument one.
 */
package com.solnemex.android.beauty.beauty_utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Input field of the settings and account forms. A plain EditText, so that it can be handed to
 * ActivityMain.showSoftKeyboard, which casts to EditText.
 */
public class ViewEditText extends EditText {

	public ViewEditText(Context context) {
		super(context);
	}

	public ViewEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
