/*
 * Combines an EditText with a column of tappable suggestion rows below it. One TextWatcher first
 * clears the chosen address when the text no longer matches it. It then tells the listeners,
 * unless the change came through setText, which raises selfChange. setSuggestions and setLoading
 * rebuild the rows. choose fills the box, records chosenKey and the tag, and hides the rows.
 * isTextValid checks that chosenKey, the current text and the tag still agree.
 */
package com.solnemex.android.beauty.beauty_utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An address field: an edit box with a suggestion list below it. Typing notifies the
 * OnTextChangedListeners (the callers search and then call setSuggestions); tapping a suggestion
 * puts its name in the box and sets the view's tag to the stored-address form
 * {"city":..,"district":..,"key":..} (a JSON object string, read back by
 * Utils.formatString2Addr). The tag is dropped as soon as the text no longer is the chosen name.
 * The hint, textSize and textColor given in the layout are passed to the edit box.
 */
public class ViewEditTextSuggestion extends LinearLayout {

	private static final String TAG = "ViewEditTextSuggestion";

	public interface OnTextChangedListener {
		void onTextChanged(Editable s);
	}

	private EditText etText;
	private LinearLayout layoutSuggestions;
	/**
	 * Listeners are only ever added. afterTextChanged walks a copy, so a listener may add another
	 * one while it is being told.
	 */
	private final List<OnTextChangedListener> listeners = new ArrayList<OnTextChangedListener>();
	/** Name of the chosen suggestion, null when the text was typed or set in code. */
	private String chosenKey;
	/** True while the text is changed by the view itself, so that no listener is told. */
	private boolean selfChange;

	public ViewEditTextSuggestion(Context context) {
		super(context);
		initViews(context, null);
	}

	public ViewEditTextSuggestion(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}

	private void initViews(Context context, AttributeSet attrs) {
		setOrientation(VERTICAL);
		etText = new EditText(context);
		if (attrs != null) {
			// Framework attributes, ids in ascending order as obtainStyledAttributes needs.
			TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textSize,
					android.R.attr.textColor, android.R.attr.hint });
			// textSize comes back in pixels, hence COMPLEX_UNIT_PX. A ColorStateList keeps the
			// colours given for each state.
			if (a.hasValue(0))
				etText.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(0, 0));
			if (a.hasValue(1))
				etText.setTextColor(a.getColorStateList(1));
			if (a.hasValue(2))
				etText.setHint(a.getText(2));
			// recycle hands the TypedArray back to the framework, so it must not be read after
			// this line.
			a.recycle();
		}
		// A single line, so Enter cannot put a line break into the address.
		etText.setSingleLine(true);
		addView(etText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		layoutSuggestions = new LinearLayout(context);
		layoutSuggestions.setOrientation(VERTICAL);
		layoutSuggestions.setBackgroundColor(Color.WHITE);
		// Stays hidden until setSuggestions or setLoading gives it rows.
		layoutSuggestions.setVisibility(View.GONE);
		addView(layoutSuggestions, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		etText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// This runs before the selfChange check, so a setText from code also drops a
				// chosen address whose name differs from the new text.
				if (chosenKey != null && !chosenKey.equals(s.toString())) {
					chosenKey = null;
					setTag(null);
				}
				if (selfChange)
					return;
				for (OnTextChangedListener l : new ArrayList<OnTextChangedListener>(listeners)) {
					l.onTextChanged(s);
				}
			}
		});
	}

	public void addOnTextChangedListener(OnTextChangedListener listener) {
		listeners.add(listener);
	}

	/**
	 * Shows the given addresses as the choices; null or an empty list hides the list.
	 */
	public void setSuggestions(List<Addr> list) {
		layoutSuggestions.removeAllViews();
		// A disabled field never shows choices, even when a search answers after it was disabled.
		if (list == null || list.isEmpty() || !isEnabled()) {
			layoutSuggestions.setVisibility(View.GONE);
			return;
		}
		for (final Addr addr : list) {
			// Each row shows the name on the first line and city plus district, with no separator,
			// on the second; a null city or district shows as nothing.
			TextView row = newRow(addr.key + "\n" + nonNull(addr.city) + nonNull(addr.district));
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// addr is final, so each row's listener keeps its own address.
					choose(addr);
				}
			});
			layoutSuggestions.addView(row);
		}
		layoutSuggestions.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows that a search is running, in place of the choices.
	 */
	public void setLoading() {
		layoutSuggestions.removeAllViews();
		// Replaces any earlier rows, and the loading row has no click listener.
		layoutSuggestions.addView(newRow("正在搜索…"));
		layoutSuggestions.setVisibility(View.VISIBLE);
	}

	/**
	 * True when the text is the name of the suggestion chosen last.
	 */
	public boolean isTextValid() {
		// The tag check also fails when other code has set the tag to null.
		return chosenKey != null && chosenKey.equals(etText.getText().toString()) && getTag() != null;
	}

	/**
	 * Keeps the text on one line and ends a long one with an ellipsis.
	 */
	public void setCustomEllipsize() {
		etText.setSingleLine(true);
		etText.setEllipsize(TextUtils.TruncateAt.END);
	}

	public void setText(CharSequence text) {
		// selfChange is true only for the synchronous setText call, during which the watcher runs,
		// so listeners hear nothing about this change.
		selfChange = true;
		etText.setText(text);
		selfChange = false;
	}

	public Editable getText() {
		return etText.getText();
	}

	public void setSelection(int index) {
		etText.setSelection(index);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		etText.setEnabled(enabled);
		// Disabling also hides the list. Enabling does not bring it back; that needs a new
		// setSuggestions.
		if (!enabled)
			layoutSuggestions.setVisibility(View.GONE);
	}

	private void choose(Addr addr) {
		Log.i(TAG, "choose(" + addr.city + ", " + addr.district + ", " + addr.key + ")");
		JSONObject json = new JSONObject();
		try {
			json.put("city", nonNull(addr.city));
			json.put("district", nonNull(addr.district));
			json.put("key", nonNull(addr.key));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Goes through setText, so picking a suggestion does not start a new search; the cursor
		// then moves to the end of the name.
		setText(nonNull(addr.key));
		etText.setSelection(etText.length());
		// chosenKey and the tag are set after the text, so the watcher that setText runs cannot
		// clear the new choice.
		chosenKey = nonNull(addr.key);
		setTag(json.toString());
		layoutSuggestions.removeAllViews();
		layoutSuggestions.setVisibility(View.GONE);
	}

	private TextView newRow(String text) {
		TextView row = new TextView(getContext());
		// 8dp of padding converted to pixels for the current screen density.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				getResources().getDisplayMetrics());
		row.setPadding(pad, pad, pad, pad);
		row.setTextColor(Color.DKGRAY);
		row.setText(text);
		return row;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

}
