/*
 * Binds a grid of image paths for picking up to ten pictures. Position 0 is a camera cell, and
 * every other cell toggles its path in a selection list. The list is the static
 * mSelectedImageList, so every instance shares it and it outlives any one adapter. Each tap on the
 * camera cell, and each tap that changes the selection, passes the list, the item and its position
 * to the registered OnImageClickListener.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.netease.gameservice.R;
import com.netease.gameservice.util.Commons;

import java.util.LinkedList;
import java.util.List;

public class SelectImageAdapter extends CommonAdapter<String> {

	// image list being selected
	public static List<String> mSelectedImageList = new LinkedList<String>();
	private Context mContext;

	public SelectImageAdapter(Context context, List<String> mDatas,
							  int itemLayoutId) {
		super(context.getApplicationContext(), mDatas, itemLayoutId);
		mContext = context.getApplicationContext();
	}

	@Override
	public void convert(final SelectImageViewHolder helper,
						final String item, final int positon) {
		final ImageView mImageView = (ImageView) helper.getView(R.id.id_item_image);
		final ImageView mSelect = (ImageView) helper.getView(R.id.id_item_select);
		// Each binding first resets the mark, image and shadow, so a view does not keep the look
		// of an earlier binding; the selected look is reapplied below when the path is in the
		// list.
		mSelect.setBackgroundResource(R.drawable.picture_unselected);
		mImageView.setImageResource(R.drawable.pictures_no);
		mImageView.setColorFilter(null);

		// The camera cell hides the selection mark and never changes the selection; the listener
		// decides what its tap does.
		if (positon == 0) {
			mSelect.setVisibility(View.GONE);
			try {
				mImageView.setImageResource(R.drawable.toolbox_takephoto_selector);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			//Camera
			mImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mOnImageClickListener != null) {
						mOnImageClickListener.onImageClick(mSelectedImageList, item, positon);
					}
				}
			});
		} else {
			mSelect.setVisibility(View.VISIBLE);
			helper.setImageByUrl(R.id.id_item_image, item);
			mImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Already Selected
					if (mSelectedImageList.contains(item)) {
						mSelectedImageList.remove(item);
						mSelect.setBackgroundResource(
								R.drawable.picture_unselected);
					} else {
						// no more than 10 images can be selected
						if (mSelectedImageList.size() >= 10) {
							Commons.showTips(
									mContext, "最多只能选取10张");
							return;
						}
						// add an image into the list
						mSelectedImageList.add(item);
						mSelect
								.setBackgroundResource(R.drawable.choose_pressed);
						// set shadow
						mImageView
								.setColorFilter(Color.parseColor("#80000000"));
					}
					// callback
					if (mOnImageClickListener != null) {
						mOnImageClickListener.onImageClick(mSelectedImageList, item, positon);
					}
				}
			});

			// Paths are compared with equals, so a path that appears twice in the data shares one
			// selection state.
			if (mSelectedImageList.contains(item)) {
				mSelect.setBackgroundResource(R.drawable.choose_pressed);
				// set shadow
				mImageView.setColorFilter(Color.parseColor("#80000000"));
			}
		}
	}

	private OnImageClickListener mOnImageClickListener = null;

	// Set call back
	public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
		mOnImageClickListener = onImageClickListener;
	}

	public interface OnImageClickListener {
		public void onImageClick(List<String> selectedList, String item, int positon);
	}
}
