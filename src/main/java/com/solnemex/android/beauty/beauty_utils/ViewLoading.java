/*
 * Shows a loading state either as a frame animation or as a text hint, switched by showLoading,
 * showNoResult and hide. Both constructors inflate the same layout into this view and cache its
 * two children and the animation drawable, so those methods can be called right after
 * construction.
 */
package com.solnemex.android.beauty.beauty_utils;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnemex.android.beauty.R;

public class ViewLoading extends LinearLayout {
	
	private TextView tvHint;
	private ImageView ivLoading;
	private AnimationDrawable rocketAnimation;
	

	public ViewLoading(Context context) {
		super(context);
		initViews(context);
	}
	
	public ViewLoading(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initViews(context);
	}
	
	private void initViews(Context context) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// With attachToRoot true, inflate returns this view itself, so the lookups below search
		// the freshly inflated children.
		View layout = layoutInflater.inflate(R.layout.layout_view_loading, this, true);
		ivLoading = (ImageView) layout.findViewById(R.id.iv_loading);
		tvHint = (TextView) layout.findViewById(R.id.tv_hint);
		
		//载入加载动画
        ivLoading.setBackgroundResource(R.drawable.loading_animation);
        // getBackground returns the drawable set on the line above; the cast holds only if that
        // resource is an animation list.
        rocketAnimation = (AnimationDrawable) ivLoading.getBackground();
	}
	
	public void showLoading() {
		setVisibility(View.VISIBLE);
		log("showLoading()");
        tvHint.setVisibility(View.GONE);
        ivLoading.setVisibility(View.VISIBLE);
        //开始动画
        rocketAnimation.start();
	}
	
	public void showNoResult(String hint) {
		setVisibility(View.VISIBLE);
		log("showNoResult(" + hint + ")");
        tvHint.setVisibility(View.VISIBLE);
        tvHint.setText(hint);
        ivLoading.setVisibility(View.GONE);
	}
	
	public void hide() {
		log("hide()");
		setVisibility(View.GONE);
	}
	
	@SuppressWarnings("unused")
	private void log(String msg) {
	}

}
