/*
 * One shared loader serves pictures from a memory cache keyed by URL and fetches missing ones on
 * three daemon threads. loadDrawable returns a cached drawable at once; otherwise it queues a
 * download, caches the decoded picture and posts it to the CallbackImpl on the main looper. The
 * cache holds soft references, so the system can reclaim pictures under memory pressure, and they
 * are then fetched again.
 */
package com.solnemex.android.beauty.beauty_utils;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Loads pictures from the server in the background and keeps them in a memory cache by URL.
 */
public class AsyncImageLoader {

	private static final String TAG = "AsyncImageLoader";

	private static AsyncImageLoader instance;

	/**
	 * Access is guarded by synchronizing on the map itself, since worker threads write it while
	 * callers read it.
	 */
	private final Map<String, SoftReference<Drawable>> cache = new HashMap<String, SoftReference<Drawable>>();
	/**
	 * At most three downloads run at once; further requests wait in the executor's queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			// daemon threads: idle loaders do not keep the process alive
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		}
	});
	/**
	 * Bound to the main looper, so callbacks run on the UI thread whichever worker posts them.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private AsyncImageLoader() {
	}

	/**
	 * synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized AsyncImageLoader getInstance() {
		if (instance == null) {
			instance = new AsyncImageLoader();
		}
		return instance;
	}

	/**
	 * Returns the cached picture of imageUrl, or null and then loads it in the background and
	 * hands it to callback on the main thread. The URL goes through Utils.serverUrl. A picture
	 * that fails to load is not handed over.
	 */
	public Drawable loadDrawable(final String imageUrl, final CallbackImpl callback) {
		// The tag is set before the cache check, so even a cache hit marks the view with this URL,
		// and CallbackImpl then discards an older pending load for the same view.
		callback.setUrl(imageUrl);
		synchronized (cache) {
			SoftReference<Drawable> ref = cache.get(imageUrl);
			// A cleared soft reference counts as a miss and leads to a new download.
			if (ref != null && ref.get() != null) {
				return ref.get();
			}
		}
		// The worker captures only the application context, not the view's activity.
		final Context ctx = callback.getContext().getApplicationContext();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Drawable drawable = loadImageFromUrl(ctx, imageUrl);
				// A failed load leaves the cache unchanged, so the next call for this URL tries
				// again.
				if (drawable == null) {
					return;
				}
				synchronized (cache) {
					cache.put(imageUrl, new SoftReference<Drawable>(drawable));
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		});
		return null;
	}

	private static Drawable loadImageFromUrl(Context ctx, String imageUrl) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(Utils.serverUrl(ctx, imageUrl)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, imageUrl + " status " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			// decodeStream returns null for data it cannot decode as an image.
			if (bitmap == null) {
				return null;
			}
			return new BitmapDrawable(ctx.getResources(), bitmap);
		} catch (Exception e) {
			Log.e(TAG, imageUrl + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
