/*
 * A centered vertical status panel built wholly in code: an optional state image sits above a
 * horizontal row that holds a spinning loading icon and a message. The show methods switch between
 * the loading, failure and empty states by toggling the visibility of the two images and changing
 * the text. startAnimation and stopAnimation control the spinner on their own.
 */
package com.netease.gameservice.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameservice.R;

public class LoadingWidget extends LinearLayout {
	ImageView mCircleImageView;
	ImageView mStateImageView;
	LinearLayout mBottomLinearLayout;
	Animation mAnimation;
	TextView mTextView;

	public LoadingWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		mStateImageView = new ImageView(context);
		// getDimension returns pixels as a float; the cast truncates it to whole pixels.
		int stateImageSize = (int) context.getResources().getDimension(R.dimen.state_iamge_size);
		LayoutParams stateImageParams = new LayoutParams(stateImageSize, stateImageSize);
		stateImageParams.setMargins(0, 0, 0, (int) context.getResources().getDimension(R.dimen.loading_image_margin));
		mStateImageView.setLayoutParams(stateImageParams);
		// Hidden until a failure or empty state asks for it, so at first only the spinner row
		// shows.
		mStateImageView.setVisibility(View.GONE);
		addView(mStateImageView);
		mBottomLinearLayout = new LinearLayout(context);
		mBottomLinearLayout.setOrientation(HORIZONTAL);
		mBottomLinearLayout.setGravity(Gravity.CENTER);
		LayoutParams bottomParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mBottomLinearLayout.setLayoutParams(bottomParams);
		addView(mBottomLinearLayout);
		mCircleImageView = new ImageView(context);
		mCircleImageView.setImageResource(R.drawable.loading);
		int loadingmageSize = (int) context.getResources().getDimension(R.dimen.loading_image_size);
		LayoutParams loadingImageParams = new LayoutParams(loadingmageSize, loadingmageSize);
		loadingImageParams.setMargins(0, 0, (int) context.getResources().getDimension(R.dimen.loading_image_margin), 0);
		mCircleImageView.setLayoutParams(loadingImageParams);
		mAnimation =AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		// The animation starts in the constructor, so a freshly inflated widget already spins.
		mCircleImageView.startAnimation(mAnimation);
		mBottomLinearLayout.addView(mCircleImageView);
		mTextView = new TextView(context);
		LayoutParams textParams=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// These margins are raw pixels and not density-scaled, unlike the dimension-based sizes
		// above.
		textParams.setMargins(40, 0, 20, 0);
		mTextView.setLayoutParams(textParams);
		// setTextSize with a single argument reads 18 as scaled pixels.
		mTextView.setTextSize(18);
		mBottomLinearLayout.addView(mTextView);
	}

	public void startAnimation() {
		mCircleImageView.startAnimation(mAnimation);
	}

	public void stopAnimation() {
		mCircleImageView.clearAnimation();
	}

	public void setText(String text) {
		mTextView.setText(text);
	}
	
	public void setStateImageResource(int imageId){
		mStateImageView.setImageResource(imageId);
		mStateImageView.setVisibility(View.VISIBLE);
	}
	
	public void hideLoadingImage(){
		// The animation is cleared first so it does not stay attached to the hidden icon.
		mCircleImageView.clearAnimation();
		mCircleImageView.setVisibility(View.GONE);
	}
	
	public void showLoadingImage(){
		// The shared animation restarts each time the icon is shown.
		mCircleImageView.startAnimation(mAnimation);
		mCircleImageView.setVisibility(View.VISIBLE);
	}
	
	public void hideStateImage(){
		mStateImageView.setVisibility(View.GONE);
	}
	
	public void showStateImage(){
		mStateImageView.setVisibility(View.VISIBLE);
	}
	
	public void showLoadingLayout(String text){
		hideStateImage();
		showLoadingImage();
		setText(text);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	public void showFailLayout(OnTouchListener onTouchListener){
		hideLoadingImage();
		showStateImage();
		setStateImageResource(R.drawable.loading_fail);
		setText(getResources().getString(R.string.loading_fail));
		setOnTouchListener(onTouchListener);
	}
	
	public void showEmptyLayout(){
		hideLoadingImage();
		showStateImage();
		setStateImageResource(R.drawable.loading_no_data);
		setText(getResources().getString(R.string.loading_nodata));
	}
	/**
	 * Same as the no-argument form, but the caller supplies the message.
	 */
	public void showEmptyLayout(String tips){
		hideLoadingImage();
		showStateImage();
		setStateImageResource(R.drawable.loading_no_data);
		setText(tips);
	}
}
