/*
 * Draws an ImageView through a circular clip centred in the area inside the padding. onDraw builds
 * the circle from that area, clips the canvas to it, lets ImageView draw as usual and then
 * restores the canvas.
 */
package com.solnemex.android.beauty.beauty_utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image clipped to the largest circle that fits in the view. Any
 * drawable works (bitmaps, the image loader's drawables, resources), since the clip is applied
 * around the normal ImageView drawing.
 */
public class CircularImage extends ImageView {

	private final Path clipPath = new Path();

	public CircularImage(Context context) {
		super(context);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// With no room inside the padding, the image is drawn unclipped.
		if (w <= 0 || h <= 0) {
			super.onDraw(canvas);
			return;
		}
		clipPath.reset();
		// The radius is half the shorter side. For example, a 200 by 100 area gets radius 50,
		// centred at (100, 50) plus the padding offsets.
		clipPath.addCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, Math.min(w, h) / 2f,
				Path.Direction.CW);
		int saved = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		// Restoring removes the clip, so later drawing on this canvas is not cut.
		canvas.restoreToCount(saved);
	}

}
