/*
 * Shows a small feedback form inside a scroll view, made of a five-star rating, a yes/no pair and
 * a three-way choice. The constructor inflates the layout and looks up the views, then attaches
 * click handlers to them. Each handler records the choice in a field and repaints its own group so
 * that only the selected option is highlighted. A host reads the three answers through the getters
 * whenever it needs them.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.netease.gameservice.R;

public class EvaluateWidget extends ScrollView {
	/**
	 * Values that the yes and no buttons store in mAnswerTwo.
	 */
	public static final int SOLVED = 1;
	public static final int UNSOLVED = 2;
	/**
	 * Values that the three-way choice stores in mAnswerThree. They share numbers with SOLVED and
	 * UNSOLVED, so a value only has meaning next to the getter it came from.
	 */
	public static final int UNWILLING = 1;
	public static final int NOTCARE = 2;
	public static final int WILLING = 3;
	/**
	 * Current selections, returned unchanged if the user never taps. The defaults are five stars,
	 * 1 (SOLVED) for answer two and 3 (WILLING) for answer three.
	 */
	int mStars = 5;
	int mAnswerTwo = 1;
	int mAnswerThree = 3;
	ImageView mStarOneImageView;
	ImageView mStarTwoImageView;
	ImageView mStarThreeImageView;
	ImageView mStarFourImageView;
	ImageView mStarFiveImageView;
	Button mYesButton;
	Button mNoButton;
	Button mUnWillingButton;
	Button mNotCareButton;
	Button mWillingButton;

	public EvaluateWidget(Context context) {
		super(context);
		// initView must run first, because the listeners attach to the views it looks up. In the
		// other order, setOnClickListener would be called on null fields and throw
		// NullPointerException.
		initView(context);
		initListener();
	}

	public EvaluateWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		initListener();
	}

	private void initView(Context context) {
		// Inflates into this ScrollView itself, so the findViewById calls below search the
		// inflated layout.
		LayoutInflater.from(context).inflate(R.layout.widget_evaluate_layout, this);
		mStarOneImageView = (ImageView) findViewById(R.id.iv_gmprofile_star0);
		mStarTwoImageView = (ImageView) findViewById(R.id.iv_gmprofile_star1);
		mStarThreeImageView = (ImageView) findViewById(R.id.iv_gmprofile_star2);
		mStarFourImageView = (ImageView) findViewById(R.id.iv_gmprofile_star3);
		mStarFiveImageView = (ImageView) findViewById(R.id.iv_gmprofile_star4);
		mYesButton = (Button) findViewById(R.id.yes_button);
		mNoButton = (Button) findViewById(R.id.no_button);
		mUnWillingButton = (Button) findViewById(R.id.un_willing_button);
		mNotCareButton = (Button) findViewById(R.id.not_care_button);
		mWillingButton = (Button) findViewById(R.id.willing_button);
	}

	private void initListener() {
		// Each star handler stores its index n and paints stars one to n yellow and the rest grey.
		// For example, tapping the third star leaves stars one to three yellow and four and five
		// grey, and getStars then returns 3.
		mStarOneImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mStars = 1;
				mStarOneImageView.setBackgroundResource(R.drawable.big_star_yellow);
				mStarTwoImageView.setBackgroundResource(R.drawable.big_star_grey);
				mStarThreeImageView.setBackgroundResource(R.drawable.big_star_grey);
				mStarFourImageView.setBackgroundResource(R.drawable.big_star_grey);
				mStarFiveImageView.setBackgroundResource(R.drawable.big_star_grey);
			}
		});
		mStarTwoImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mStars = 2;
				mStarOneImageView.setBackgroundResource(R.drawable.big_star_yellow);
				mStarTwoImageView.setBackgroundResource(R.drawable.big_star_yellow);
				mStarThreeImageView.setBackgroundResource(R.drawable.big_star_grey);
				mStarFourImageView.setBackgroundResource(R.drawable.big_star_grey);
				mStarFiveImageView.setBackgroundResource(R.drawable.big_star_grey);
			}
		});
		mStarThreeImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mStars = 3;
				mStarOneImageView.setBackgroundResource(R.drawable.big_star_yellow);
				mStarTwoImageView.setBackgroundResource(R.drawable.big_star_yellow);
				mStarThreeImageView.setBackgroundResource(R.drawable.big_star_yellow);
				mStarFourImageView.setBackgroundResource(R.drawable.big_star_grey);
				mStarFiveImageView.setBackgroundResource(R.drawable.big_star_grey);
			}
		});
		mStarFourImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mStars = 4;
				mStarOneImageView.setBackgroundResource(R.drawable.big_star_yellow);
				mStarTwoImageView.setBackgroundResource(R.drawable.big_star_yellow);
				mStarThreeImageView.setBackgroundResource(R.drawable.big_star_yellow);
				mStarFourImageView.setBackgroundResource(R.drawable.big_star_yellow);
				mStarFiveImageView.setBackgroundResource(R.drawable.big_star_grey);
			}
		});
		mStarFiveImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mStars = 5;
				mStarOneImageView.setBackgroundResource(R.drawable.big_star_yellow);
				mStarTwoImageView.setBackgroundResource(R.drawable.big_star_yellow);
				mStarThreeImageView.setBackgroundResource(R.drawable.big_star_yellow);
				mStarFourImageView.setBackgroundResource(R.drawable.big_star_yellow);
				mStarFiveImageView.setBackgroundResource(R.drawable.big_star_yellow);
			}
		});
		// The yes/no pair behaves as a radio group. The chosen button gets the green background
		// and white text, and the other gets the white background and the app text colour.
		mYesButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mAnswerTwo = SOLVED;
				mYesButton.setBackgroundResource(R.drawable.btn_green);
				mNoButton.setBackgroundResource(R.drawable.btn_white);
				mYesButton.setTextColor(Color.WHITE);
				mNoButton.setTextColor(getResources().getColor(R.color.text_color));
			}
		});
		mNoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mAnswerTwo = UNSOLVED;
				mYesButton.setBackgroundResource(R.drawable.btn_white);
				mNoButton.setBackgroundResource(R.drawable.btn_green);
				mYesButton.setTextColor(getResources().getColor(R.color.text_color));
				mNoButton.setTextColor(Color.WHITE);
			}
		});
		// The three buttons follow the same pattern with left, middle and right drawables. The row
		// keeps its segmented shape while exactly one segment is green.
		mUnWillingButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mAnswerThree = UNWILLING;
				mUnWillingButton.setBackgroundResource(R.drawable.btn_green_left);
				mNotCareButton.setBackgroundResource(R.drawable.btn_white_middle);
				mWillingButton.setBackgroundResource(R.drawable.btn_white_right);
				mUnWillingButton.setTextColor(Color.WHITE);
				mNotCareButton.setTextColor(getResources().getColor(R.color.text_color));
				mWillingButton.setTextColor(getResources().getColor(R.color.text_color));
			}
		});
		mNotCareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mAnswerThree = NOTCARE;
				mUnWillingButton.setBackgroundResource(R.drawable.btn_white_left);
				mNotCareButton.setBackgroundResource(R.drawable.btn_green_middle);
				mWillingButton.setBackgroundResource(R.drawable.btn_white_right);
				mUnWillingButton.setTextColor(getResources().getColor(R.color.text_color));
				mNotCareButton.setTextColor(Color.WHITE);
				mWillingButton.setTextColor(getResources().getColor(R.color.text_color));
			}
		});
		mWillingButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mAnswerThree = WILLING;
				mUnWillingButton.setBackgroundResource(R.drawable.btn_white_left);
				mNotCareButton.setBackgroundResource(R.drawable.btn_white_middle);
				mWillingButton.setBackgroundResource(R.drawable.btn_green_right);
				mUnWillingButton.setTextColor(getResources().getColor(R.color.text_color));
				mNotCareButton.setTextColor(getResources().getColor(R.color.text_color));
				mWillingButton.setTextColor(Color.WHITE);
			}
		});
	}

	/**
	 * Returns the last tapped values or the defaults; nothing in the widget resets them.
	 */
	public int getStars() {
		return mStars;
	}

	public int getAnswerTwo() {
		return mAnswerTwo;
	}

	public int getAnswerThree() {
		return mAnswerThree;
	}

}
