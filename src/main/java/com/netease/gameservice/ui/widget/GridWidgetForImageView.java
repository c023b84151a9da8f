/*
 * Shows up to nine images in a three-row grid of three slots each and reports taps by slot index.
 * init inflates the layout, shares the application's Volley queue and image cache, and wires a
 * click handler to each slot. showImages then chooses how many rows to show and loads cropped
 * versions of the given URLs into the first slots.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.util.Commons;

import java.util.List;

public class GridWidgetForImageView extends LinearLayout {

    private OnItemClickListener mOnItemClickListener;

    private LinearLayout mLinearLayoutRow1;
    private LinearLayout mLinearLayoutRow2;
    private LinearLayout mLinearLayoutRow3;
    private ImageView mImageView1;
    private ImageView mImageView2;
    private ImageView mImageView3;
    private ImageView mImageView4;
    private ImageView mImageView5;
    private ImageView mImageView6;
    private ImageView mImageView7;
    private ImageView mImageView8;
    private ImageView mImageView9;

    /**
     * Slots in display order, index 0 to 8, matching the positions passed to onItemClick.
     */
    private ImageView[] mImageViews;
    private Context mContext;

    private ImageLoader mImageLoader;

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    public GridWidgetForImageView(Context context) {
        super(context);
        mContext = context;
        init();
    }


    public GridWidgetForImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.widget_gridwidget_for_imageview_layout, this);

        // Precondition: the application context must be a GameServiceApplication, or these casts
        // throw ClassCastException.
        mImageLoader = new ImageLoader(((GameServiceApplication) mContext.getApplicationContext())
                .getVolleyRequestQueue(), ((GameServiceApplication) mContext.getApplicationContext()).getImageCache());

        mImageViews = new ImageView[9];

        mLinearLayoutRow1 = (LinearLayout) findViewById(R.id.llayout_row1);
        mLinearLayoutRow2 = (LinearLayout) findViewById(R.id.llayout_row2);
        mLinearLayoutRow3 = (LinearLayout) findViewById(R.id.llayout_row3);

        mImageView1 = (ImageView) findViewById(R.id.iv_image1);
        mImageView2 = (ImageView) findViewById(R.id.iv_image2);
        mImageView3 = (ImageView) findViewById(R.id.iv_image3);
        mImageView4 = (ImageView) findViewById(R.id.iv_image4);
        mImageView5 = (ImageView) findViewById(R.id.iv_image5);
        mImageView6 = (ImageView) findViewById(R.id.iv_image6);
        mImageView7 = (ImageView) findViewById(R.id.iv_image7);
        mImageView8 = (ImageView) findViewById(R.id.iv_image8);
        mImageView9 = (ImageView) findViewById(R.id.iv_image9);

        mImageViews[0] = mImageView1;
        mImageViews[1] = mImageView2;
        mImageViews[2] = mImageView3;
        mImageViews[3] = mImageView4;
        mImageViews[4] = mImageView5;
        mImageViews[5] = mImageView6;
        mImageViews[6] = mImageView7;
        mImageViews[7] = mImageView8;
        mImageViews[8] = mImageView9;

        for (int i = 0; i < mImageViews.length; i++) {
            // Copied into a final local so each handler keeps its own slot number; the listener
            // field is read at tap time, so it can be set before or after showImages.
            final int index = i;
            mImageViews[i].setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(index);
                    }
                }
            });
        }
    }

    public void showImages(List<String> urlList) {
        // Null or empty input returns without touching any view, so earlier images stay on screen.
        if ((urlList == null) || (urlList.size() == 0)) {
            return;
        }

        int count = urlList.size();

        // Rows follow the count: 1 to 3 URLs show row 1, 4 to 6 show rows 1 and 2, and 7 or more
        // show all three, with anything past nine ignored.
        if (count <= 3) {
            mLinearLayoutRow1.setVisibility(VISIBLE);

            mLinearLayoutRow2.setVisibility(GONE);
            mLinearLayoutRow3.setVisibility(GONE);
        } else if (count <= 6) {
            mLinearLayoutRow1.setVisibility(VISIBLE);
            mLinearLayoutRow2.setVisibility(VISIBLE);

            mLinearLayoutRow3.setVisibility(GONE);
        } else {
            mLinearLayoutRow1.setVisibility(VISIBLE);
            mLinearLayoutRow2.setVisibility(VISIBLE);
            mLinearLayoutRow3.setVisibility(VISIBLE);

            if (count > 9) {
                count = 9;
            }
        }

        for (int i = 0; i < count; ++i) {
            mImageViews[i].setVisibility(VISIBLE);
            String imageUrl = urlList.get(i);
            // Each URL is rewritten to a 200 by 200 crop before validation; an invalid result gets
            // the default background instead of a network load.
            imageUrl = Commons.convertToCropImgUrl(imageUrl, 200, 200);

            if (Commons.verifyURL(imageUrl)) {
                ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(mImageViews[i],
                        R.drawable.default_icon_background, R.drawable.default_icon_background);
                mImageLoader.get(imageUrl, imageListener);
            } else {
                mImageViews[i].setImageResource(R.drawable.default_icon_background);
            }
        }

        // Slots past the count become INVISIBLE so they keep their space. For example, 5 URLs fill
        // slots 0 to 4, slot 5 stays an empty gap in row 2, and row 3 is GONE.
        for (int i = count; i < 9; ++i) {
            mImageViews[i].setVisibility(INVISIBLE);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }
}
