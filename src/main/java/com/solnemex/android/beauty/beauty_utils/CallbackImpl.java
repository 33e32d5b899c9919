/*
 * Links one ImageView to AsyncImageLoader. The loader stamps the view's tag with the requested
 * URL, and imageLoaded sets the picture only when that tag still equals the loaded URL. A late
 * result for an earlier request is therefore dropped.
 */
package com.solnemex.android.beauty.beauty_utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Puts a picture loaded by AsyncImageLoader into an ImageView, unless the view has been given
 * another URL since (reused list cells).
 */
public class CallbackImpl {

	private ImageView imageView;

	public CallbackImpl(ImageView imageView) {
		this.imageView = imageView;
	}

	Context getContext() {
		return imageView.getContext();
	}

	/** Called by the loader on the main thread before it starts loading url. */
	void setUrl(String url) {
		imageView.setTag(url);
	}

	/** Called by the loader on the main thread with the loaded picture. */
	void imageLoaded(Drawable drawable, String url) {
		// For example, a view tagged "a" and then "b" ignores the finished load of "a".
		if (drawable != null && url.equals(imageView.getTag())) {
			imageView.setImageDrawable(drawable);
		}
	}
}
