/*
 * Draws a bar chart of StatisticsMessage entries straight onto the canvas. The constructor copies
 * the list and sets the text size from screen density, and onMeasure takes the parent's width and
 * 260dp of height. onDraw then works out a plot area inside the label margins, scales every bar
 * against one rounded-up maximum, and draws the grid, axes, unit label and bars in that order.
 */
package com.solnemex.android.beauty.beauty_utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Bar chart of statistics: one bar per entry, labelled below with its type (the period) and
 * above with its number, drawn over a y axis with four grid lines. The unit label is written at
 * the right end of the x axis. Created in code; it is as wide as its parent and 260dp high.
 */
public class ViewGraphical extends View {

	private static final int BAR_COLOR = Color.rgb(0xFF, 0x8C, 0x00);

	private final String unitLabel;
	private final List<StatisticsMessage> data;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public ViewGraphical(Context context, AttributeSet attrs, String unitLabel,
			List<StatisticsMessage> data) {
		super(context, attrs);
		this.unitLabel = unitLabel == null ? "" : unitLabel;
		// Copying keeps later changes to the caller's list out of the chart; a null list gives an
		// empty chart with axes only.
		this.data = data == null ? new ArrayList<StatisticsMessage>()
				: new ArrayList<StatisticsMessage>(data);
		this.density = getResources().getDisplayMetrics().density;
		paint.setTextSize(11 * density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize((int) (260 * density), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float textHeight = paint.getTextSize();
		// The left margin fits a six-digit y label plus 8dp, and the right margin fits the unit
		// label. Two text heights above and below hold the value and period labels. When no plot
		// area is left, nothing at all is drawn.
		float left = paint.measureText("000000") + 8 * density;
		float right = getWidth() - paint.measureText(unitLabel) - 8 * density;
		float top = textHeight * 2;
		float bottom = getHeight() - textHeight * 2;
		if (right <= left || bottom <= top)
			return;

		int max = 0;
		for (StatisticsMessage m : data)
			max = Math.max(max, m.number);
		// Round the top of the scale up to a multiple of 4 so the grid values are whole.
		int scaleTop = Math.max(4, ((max + 3) / 4) * 4);

		paint.setColor(Color.LTGRAY);
		paint.setStrokeWidth(1);
		paint.setTextAlign(Paint.Align.RIGHT);
		// With a largest number of 10 the top is 12, so the five lines read 0, 3, 6, 9 and 12;
		// scaleTop * i / 4 stays whole because scaleTop is a multiple of 4.
		for (int i = 0; i <= 4; i++) {
			float y = bottom - (bottom - top) * i / 4;
			canvas.drawLine(left, y, right, y, paint);
			paint.setColor(Color.GRAY);
			canvas.drawText(String.valueOf(scaleTop * i / 4), left - 4 * density, y + textHeight / 3,
					paint);
			paint.setColor(Color.LTGRAY);
		}
		paint.setColor(Color.DKGRAY);
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(unitLabel, right + 4 * density, bottom + textHeight / 3, paint);

		if (data.isEmpty())
			return;
		// Each entry gets an equal slot and its bar fills the middle 60%. For a 600px plot and 5
		// entries, each slot is 120px and each bar 72px, centred at 60, 180 and so on from the
		// left edge.
		float slot = (right - left) / data.size();
		float barWidth = slot * 0.6f;
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < data.size(); i++) {
			StatisticsMessage m = data.get(i);
			float cx = left + slot * i + slot / 2;
			// A negative number gives a bar of zero height, while its label still shows the real
			// value.
			float barTop = bottom - (bottom - top) * Math.max(0, m.number) / scaleTop;
			paint.setColor(BAR_COLOR);
			canvas.drawRect(cx - barWidth / 2, barTop, cx + barWidth / 2, bottom, paint);
			paint.setColor(Color.DKGRAY);
			canvas.drawText(String.valueOf(m.number), cx, barTop - 4 * density, paint);
			canvas.drawText(m.type == null ? "" : m.type, cx, bottom + textHeight * 1.5f, paint);
		}
	}

}
