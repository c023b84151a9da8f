/*
 * A scrollable three-question evaluation form: a five-star rating, a solved or unsolved choice,
 * and a three-way willingness choice. Both constructors inflate the layout into this view and then
 * wire the click listeners. initView must run first, because initListener attaches listeners to
 * the views it looks up. Each listener records the choice in a field and repaints its whole group,
 * so only the chosen option is highlighted. Callers read the current answers through the three
 * getters, which return 5 stars, SOLVED and WILLING until a click changes them.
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

public class ChatEvaluateWidget extends ScrollView {

    /**
     * The two answer sets reuse the same numbers: SOLVED and UNWILLING are both 1, and UNSOLVED
     * and NOTCARE are both 2. A value means something only together with the getter that returned
     * it.
     */
    public final static int UNSOLVED = 2;
    public final static int SOLVED = 1;
    public final static int UNWILLING = 1;
    public final static int NOTCARE = 2;
    public final static int WILLING = 3;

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

    /**
     * These are the answers reported if the user never taps. The star listeners set mStars only to
     * values from 1 to 5.
     */
    int mStars = 5;
    int mAnswerTwo = SOLVED;
    int mAnswerThree = WILLING;

    public ChatEvaluateWidget(Context context) {
        super(context);
        initView(context);
        initListener();
    }

    public ChatEvaluateWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        initListener();
    }

    private void initView(Context context) {
        // Inflating with this as the root attaches the layout's views to the widget itself, so the
        // findViewById calls below resolve on this view.
        LayoutInflater.from(context).inflate(R.layout.widget_evaluate_layout, this);
        // The ids star0 to star4 map in order to the first through fifth star.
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
        //问题1的满意度控件设置
        mStarOneImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping star N sets mStars to N, paints stars 1 to N yellow and the rest grey.
                // For example, tapping the third star gives 3 with stars one to three yellow and
                // four and five grey.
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
                // The fifth star paints all five yellow, which matches the default rating of 5.
                mStars = 5;
                mStarOneImageView.setBackgroundResource(R.drawable.big_star_yellow);
                mStarTwoImageView.setBackgroundResource(R.drawable.big_star_yellow);
                mStarThreeImageView.setBackgroundResource(R.drawable.big_star_yellow);
                mStarFourImageView.setBackgroundResource(R.drawable.big_star_yellow);
                mStarFiveImageView.setBackgroundResource(R.drawable.big_star_yellow);
            }
        });
        //问题2的是否解决控件设置
        mYesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes and No stay exclusive because each listener repaints both buttons: the
                // chosen one turns green with white text, the other turns white with the
                // text_color resource.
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
                // Records UNSOLVED (2) and swaps the highlight to the No button.
                mAnswerTwo = UNSOLVED;
                mYesButton.setBackgroundResource(R.drawable.btn_white);
                mNoButton.setBackgroundResource(R.drawable.btn_green);
                mYesButton.setTextColor(getResources().getColor(R.color.text_color));
                mNoButton.setTextColor(Color.WHITE);
            }
        });
        //问题3的评论意愿控件设置
        mUnWillingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three listeners sets all three backgrounds. The left, middle and
                // right drawable variants keep the segmented look, with exactly one segment green
                // and white text on it.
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
     * The getters return the latest selections as plain ints. Use the constants above to tell them
     * apart, especially for answers two and three.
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
