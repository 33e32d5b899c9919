// Stand-in for the com.ant.liao GifView library view: an ImageView that plays a GIF resource,
// decoded with android.graphics.Movie (shown as its first frame when Movie cannot decode it).
package com.ant.liao;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

public class GifView extends ImageView {

	private Movie movie;
	private long movieStart;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImage(int resId) {
		InputStream in = getResources().openRawResource(resId);
		try {
			movie = Movie.decodeStream(in);
		} catch (RuntimeException | UnsatisfiedLinkError e) {
			movie = null;
		}
		try {
			in.close();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		if (movie == null || movie.duration() <= 0 || movie.width() <= 0 || movie.height() <= 0) {
			// Not animated, or not decodable as a movie: show the first frame.
			movie = null;
			setImageBitmap(BitmapFactory.decodeResource(getResources(), resId));
		} else {
			// Movie frames are drawn in software.
			setLayerType(LAYER_TYPE_SOFTWARE, null);
			setImageDrawable(null);
			movieStart = 0;
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec),
				resolveSize(movie.height(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			super.onDraw(canvas);
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (movieStart == 0)
			movieStart = now;
		movie.setTime((int) ((now - movieStart) % movie.duration()));
		float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
		int saved = canvas.save();
		canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
		canvas.scale(scale, scale);
		movie.draw(canvas, 0, 0);
		canvas.restoreToCount(saved);
		if (getVisibility() == VISIBLE)
			postInvalidateOnAnimation();
	}
}
