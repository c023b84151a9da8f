/*
 * Shows a profile card: an avatar loaded through Volley, a nickname with a sex icon, a birthday
 * line, up to three title labels and a five-star satisfaction row. initView inflates the layout
 * and caches the child views once. setData then fills them from a GmProfile and may be called
 * again on the same view, so each step resets what it sets. setStatus adds an optional status
 * label and greys the avatar, and hideRows collapses the nickname and birthday rows into a compact
 * form.
 */
package com.netease.gameservice.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GmProfile;
import com.netease.gameservice.util.Commons;

public class GmProfileView extends RelativeLayout {

    private RoundedImageView mAvatarIv;
    private ImageLoader mImageLoader;
    private ImageView mDiamondIv;

    private LinearLayout mRow1Layout;
    private TextView mNicknameTv;
    private ImageView mSexIv;
    private TextView mStateTv;

    private LinearLayout mRow2Layout;
    private TextView[] mTitleTvs;

    private TextView mBirthdateTv;

    private LinearLayout mRow4Layout;
    private ImageView[] mStarIvs;

    private AvatarClickListener mAvatarClickListener;

    private String mNickName;

    public interface AvatarClickListener {
        public void OnClick(String avatarUrl);
    }

    public void setOnAvatarClickListener(AvatarClickListener avatarClickListener) {
        this.mAvatarClickListener = avatarClickListener;
    }

    public GmProfileView(Context context) {
        super(context);
        initView(context);
    }

    public GmProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.gm_profile_layout, this);
        mAvatarIv = (RoundedImageView) findViewById(R.id.iv_gmprofile_avatar);
        mAvatarIv.setBackgroundResource(R.drawable.gm_avatar_background3);
        mDiamondIv = (ImageView) findViewById(R.id.iv_gmprofile_diamond);

        mRow1Layout = (LinearLayout) findViewById(R.id.llayout_gmprofile_row1);
        mNicknameTv = (TextView) findViewById(R.id.tv_gmprofile_nickname);
        mSexIv = (ImageView) findViewById(R.id.iv_gmprofile_sex);
        mStateTv = (TextView) findViewById(R.id.tv_gmprofile_state);
        // The status label starts GONE and only setStatus shows it, so a profile shown without
        // status reserves no space for it.
        mStateTv.setVisibility(View.GONE);

        mRow2Layout = (LinearLayout) findViewById(R.id.llayout_gmprofile_row2);
        mRow4Layout = (LinearLayout) findViewById(R.id.llayout_gmprofile_row4);

        mTitleTvs = new TextView[3];
        mTitleTvs[0] = (TextView) findViewById(R.id.tv_gmprofile_title1);
        mTitleTvs[1] = (TextView) findViewById(R.id.tv_gmprofile_title2);
        mTitleTvs[2] = (TextView) findViewById(R.id.tv_gmprofile_title3);

        mBirthdateTv = (TextView) findViewById(R.id.tv_gmprofile_date);

        mStarIvs = new ImageView[5];
        mStarIvs[0] = (ImageView) findViewById(R.id.iv_gmprofile_star0);
        mStarIvs[1] = (ImageView) findViewById(R.id.iv_gmprofile_star1);
        mStarIvs[2] = (ImageView) findViewById(R.id.iv_gmprofile_star2);
        mStarIvs[3] = (ImageView) findViewById(R.id.iv_gmprofile_star3);
        mStarIvs[4] = (ImageView) findViewById(R.id.iv_gmprofile_star4);

        // Precondition: the context must be an Activity whose Application is a
        // GameServiceApplication, or these casts throw ClassCastException; the loader shares that
        // application's request queue and image cache.
        mImageLoader = new ImageLoader(((GameServiceApplication) ((Activity) context).getApplication())
                .getVolleyRequestQueue(), ((GameServiceApplication) ((Activity) context).getApplication())
                .getImageCache());
    }

    public void setData(final GmProfile profile) {
        mNickName = profile.nickname;
        // avatar
        if (Commons.verifyURL(profile.avatarUrl)) {
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(mAvatarIv, R.drawable.avatar_default,
                    R.drawable.avatar_default);
            mImageLoader.get(profile.avatarUrl, listener);
        } else {
            mAvatarIv.setImageResource(R.drawable.avatar_default);
        }
        // Captures this profile and reads mAvatarClickListener at tap time, so the callback may be
        // registered before or after setData.
        mAvatarIv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mAvatarClickListener != null) {
                    mAvatarClickListener.OnClick(profile.avatarUrl);
                }
            }
        });

        mDiamondIv.setVisibility(View.VISIBLE);

        mNicknameTv.setText(profile.nickname);
        // Compares against a fixed literal; any other value gets the girl drawable.
        if (profile.sex.equals("男")) {
            mSexIv.setBackgroundResource(R.drawable.boy);
        } else {
            mSexIv.setBackgroundResource(R.drawable.girl);
        }

        // row3
        try {
            // A birthdate with exactly three dash-separated parts, such as "1990-05-21", shows
            // month "05" and day "21", then two spaces and xingzuo; any other shape, or an
            // exception such as a null birthdate, shows xingzuo alone.
            String[] dataStrings = profile.birthdate.split("-");
            if (dataStrings.length == 3) {
                mBirthdateTv.setText("生日：" + dataStrings[1] + "月" + dataStrings[2] + "日" + "  " + profile.xingzuo);
            } else {
                mBirthdateTv.setText(profile.xingzuo);
            }
        } catch (Exception e) {
            mBirthdateTv.setText(profile.xingzuo);
            e.printStackTrace();
        }

        // All three slots are hidden first because the view may be refilled; INVISIBLE keeps their
        // space, so the row layout does not shift.
        for (int i = 0; i < mTitleTvs.length; i++) {
            mTitleTvs[i].setVisibility(View.INVISIBLE);
        }

        if (profile.title != null && !profile.title.isEmpty()) {
            // Splits on a literal pipe, escaped because split takes a regex; extra parts are
            // dropped, so "A|B|C|D" shows A, B and C, and "A|B" leaves the third slot hidden.
            String[] titles = profile.title.split("\\|");
            for (int i = 0; i < titles.length && i < mTitleTvs.length; i++) {
                mTitleTvs[i].setText(titles[i]);
                mTitleTvs[i].setVisibility(View.VISIBLE);
            }
        } else {
            mTitleTvs[0].setText("贴心");
            mTitleTvs[0].setVisibility(View.VISIBLE);
        }

        // The first four stars are always gold; only the fifth reflects satisfication.
        for (int i = 0; i < 4; i++) {
            mStarIvs[i].setBackgroundResource(R.drawable.star_satisfy_gold);
        }
        double satisfy = profile.satisfication;
        // The inner else pairs with "satisfy < 5": 4.5 gives the mixed star, 5.0 or more gives
        // gold, and 4.0 or less gives grey.
        if (satisfy > 4)
            if (satisfy < 5)
                mStarIvs[4].setBackgroundResource(R.drawable.star_satisfy_both);
            else
                mStarIvs[4].setBackgroundResource(R.drawable.star_satisfy_gold);
        else
            mStarIvs[4].setBackgroundResource(R.drawable.star_satisfy_grey);

    }

    /**
     * Without showStatus the label keeps its earlier visibility, which is GONE unless a previous
     * setStatus showed it.
     */
    public void setData(GmProfile profile, boolean showStatus) {
        setData(profile);
        if (showStatus) {
            setStatus(profile.state);
        }

    }

    /**
     * The filter is set on every call, so switching a reused view back to "ONLINE" removes an
     * earlier greyscale; any other status greys the avatar through zero saturation.
     */
    public void setStatus(String status) {
        mStateTv.setVisibility(View.VISIBLE);
        mStateTv.setText(GmProfile.convertStatus(status));

        if (status.equals("ONLINE")) {
            mAvatarIv.setColorFilter(null);
        } else {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            mAvatarIv.setColorFilter(filter);
        }
    }

    /**
     * Gives rows 2 and 4 a fixed top margin from resources to keep their spacing once the rows
     * above collapse; nothing here shows the hidden rows again.
     */
    public void hideRows() {
        mRow1Layout.setVisibility(View.GONE);
        mBirthdateTv.setVisibility(View.GONE);
        LinearLayout.LayoutParams row2LayoutParams = (LinearLayout.LayoutParams) mRow2Layout.getLayoutParams();
        row2LayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.gm_profile_row_margintop);
        LinearLayout.LayoutParams row4Layoutparams = (LinearLayout.LayoutParams) mRow4Layout.getLayoutParams();
        row4Layoutparams.topMargin = getResources().getDimensionPixelSize(R.dimen.gm_profile_row_margintop);
    }

    public String getNickName() {
        return mNickName;
    }

}
