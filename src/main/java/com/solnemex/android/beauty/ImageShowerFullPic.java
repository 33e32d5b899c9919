/*
 * Shows one server picture full screen on a black background, built in code with no layout.
 * onCreate creates an ImageView that closes the activity on a tap and reads the "imagePath" extra.
 * If the extra is present, it shows a default icon and asks the shared AsyncImageLoader for the
 * picture.
 */
package com.solnemex.android.beauty;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.solnemex.android.beauty.beauty_utils.AsyncImageLoader;
import com.solnemex.android.beauty.beauty_utils.CallbackImpl;

/**
 * 全屏显示应答图片（extra "imagePath" 为 orderResponsePics 下的文件名），点击关闭。
 */
public class ImageShowerFullPic extends Activity {

	/**
	 * Process-wide loader, so a picture already cached by another screen shows at once.
	 */
	private AsyncImageLoader loader = AsyncImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(imageView);

		String imagePath = getIntent().getStringExtra("imagePath");
		log("imagePath==" + imagePath);
		// Without the extra the view stays black and empty, and a tap still closes it.
		if (imagePath != null) {
			loadImage(imageView, "http://203.0.113.10:8880/orderResponsePics/" + imagePath,
					R.drawable.default_ico);
		}
	}

	/**
	 * Sets the default icon first and uses the drawable only if loadDrawable returns a cached one.
	 * Otherwise CallbackImpl replaces the icon when the background load finishes, provided the
	 * view's tag still holds this URL.
	 */
	private void loadImage(ImageView imageView, String url, int id) {
		try {
			imageView.setImageResource(id);
			CallbackImpl callbackImpl = new CallbackImpl(imageView);
			Drawable cacheImage = loader.loadDrawable(url, callbackImpl);
			if (cacheImage != null) {
				imageView.setImageDrawable(cacheImage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}
}
