/*
 * Shows the loading drawable, stretched to its bounds and spinning with loading_animation from
 * construction on; stopAnimation clears it and startAnimation replays the Animation loaded in
 * init.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.netease.gameservice.R;

public class RollingImageView extends ImageView{

	private Animation mAnimation;
	public RollingImageView(Context context) {
		super(context);
		init(context);
	}
	public RollingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context){
		mAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		setImageResource(R.drawable.loading);
		setScaleType(ScaleType.FIT_XY);
		startAnimation(mAnimation);
	}
	
	public void stopAnimation(){
		clearAnimation();
	}
	
	public void startAnimation(){
		startAnimation(mAnimation);
	}
	
}
