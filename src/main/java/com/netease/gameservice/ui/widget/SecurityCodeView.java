/*
 * Shows an image captcha: one code image, a grid of choice images, and four slots the user fills
 * by tapping choices in order. init inflates the layout and calls getNewCode, whose GetCodeTask
 * fetches bitmaps with the stored sid. The first bitmap goes to mCodeIv and the rest fill the
 * grid. When the fourth slot fills, the chosen indices are joined and passed to IFinish; tapping
 * the outer area reports a cancel. Tapping the code image fetches a new set, and the delete icon
 * empties the last filled slot.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameservice.R;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.VerifyUtils;

import java.util.ArrayList;
import java.util.List;

public class SecurityCodeView extends RelativeLayout implements View.OnClickListener {

	private Context mContext;
	private ImageView mCodeIv;
	private ImageView mDeleteIv;
	private ImageView mLoading;
	private Animation mAnimation;
	private ImageView[] mCodeIvs;
	private GridView mGridView;
	private List<Bitmap> mBitmaps;
	private List<Bitmap> mImageList;
	private GridViewAdapter mAdapter;
	/**
	 * True while GetCodeTask runs, so tapping the code image cannot start a second fetch.
	 */
	private boolean mGetting;
	private IFinish mIOnFinish;
	/**
	 * Index into mImageList of each slot's choice; mIndex is the next slot to fill, from 0 to 4.
	 */
	private int mPositions[];
	private int mIndex;
	private Button mNotClearBtn;
	private LinearLayout mCenterLayout;

	/**
	 * Gets the joined indices with isCancel false once four slots are filled, or null with
	 * isCancel true when the outer area is tapped.
	 */
	public interface IFinish {
		public void onFinish(String codeIndex, boolean isCancel);
	};

	public SecurityCodeView(Context context) {
		super(context);
		this.mContext = context;
		init();
	}
	
	public SecurityCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.widget_security_code_view, this);
		RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.rlayout_security_code);
		rLayout.setOnClickListener(this);
		mCenterLayout = (LinearLayout) findViewById(R.id.llayout_security_code_center);
		// The listener makes the center clickable, so taps inside it are consumed there instead of
		// reaching the outer cancel.
		mCenterLayout.setOnClickListener(this);
		mGridView = (GridView) findViewById(R.id.gv_security_code_images);
		mDeleteIv = (ImageView) findViewById(R.id.iv_security_delete);
		mCodeIv = (ImageView) findViewById(R.id.iv_security_code);
		mCodeIvs = new ImageView[4];
		mCodeIvs[0] = (ImageView) findViewById(R.id.iv_security_image1);
		mCodeIvs[1] = (ImageView) findViewById(R.id.iv_security_image2);
		mCodeIvs[2] = (ImageView) findViewById(R.id.iv_security_image3);
		mCodeIvs[3] = (ImageView) findViewById(R.id.iv_security_image4);
		mLoading = (ImageView) findViewById(R.id.iv_security_code_loading);
		mAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.loading_animation);
		mAdapter = new GridViewAdapter();
		mImageList = new ArrayList<Bitmap>();
		mGridView.setAdapter(mAdapter);
		mDeleteIv.setOnClickListener(this);
		mCodeIv.setOnClickListener(this);
		TextView textView = (TextView)findViewById(R.id.tv_security_code_hint);
		textView.setOnClickListener(this);
		mIndex = 0;
		mIOnFinish = null;
		mPositions = new int[4];
		getNewCode();
	}

	/**
	 * A null or empty list is ignored and the current images stay.
	 */
	public void setImageList(List<Bitmap> list) {
		if (list != null && list.size() > 0) {
			mImageList = list;
			mCodeIv.setImageBitmap(mImageList.get(0));
			mAdapter.notifyDataSetChanged();
		}
	}

	public void clearCodeIvs() {
		for (int i = 0; i < mCodeIvs.length; ++i) {
			mCodeIvs[i].setImageBitmap(null);
		}
		mIndex = 0;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rlayout_security_code:
			mIOnFinish.onFinish(null, true);
			break;
		case R.id.llayout_security_code_center:
			break;
		case R.id.iv_security_code:
			if (!mGetting) {
				mIndex = 0;
				getNewCode();
			}
			break;
		case R.id.iv_security_delete:
			// Only the image is cleared; its mPositions entry is overwritten when the slot fills
			// again.
			if (mIndex >= 1) {
				mIndex--;
				mCodeIvs[mIndex].setImageDrawable(null);
			}
			break;
		}
	}

	private void getNewCode() {
		String sid = AppDataHelper
				.getInstance(getContext())
				.getString(
						"sid",
						null);
		// With no stored sid, no request is made and the loading state is not shown.
		if (sid != null) {
			loading();
			GetCodeTask getCodeTask = new GetCodeTask(sid);
			getCodeTask.execute();
		}
	}

	class GetCodeTask extends AsyncTask<Void, Void, Void> {
		private String mSid;

		public GetCodeTask(String sid) {
			this.mSid = sid;
		}

		@Override
		protected void onPostExecute(Void result) {
			// An empty or null fetch keeps the previous images and slots, but the loading state
			// still ends.
			if (mBitmaps != null && mBitmaps.size() > 0) {
				setImageList(mBitmaps);
				clearCodeIvs();
			}
			mLoading.clearAnimation();
			mLoading.setVisibility(View.INVISIBLE);
			mGridView.setVisibility(View.VISIBLE);
			mCodeIv.setVisibility(View.VISIBLE);
			mGetting = false;
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			mGetting = true;
			if (mSid != null) {
				// mBitmaps is written here off the UI thread and read in onPostExecute.
				mBitmaps = VerifyUtils.getCodeBitmapList(mContext, mSid);
			}
			return null;
		}
	};

	public void setFinish(IFinish iOnFinish) {
		mIOnFinish = iOnFinish;
	}

	class GridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Entry 0 of mImageList is the code image, so the grid has one cell fewer than the
			// list.
			return mImageList.size() - 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.security_code_gridview_item, parent, false);
			ImageView iv = (ImageView) convertView
					.findViewById(R.id.security_code_item_image);
			if (mImageList.get(pos) != null) {
				// the first image is the code itself, the choices follow it
				iv.setImageBitmap(mImageList.get(pos + 1));
			}
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// With four slots filled, taps do nothing until delete, a new code or
					// clearCodeIvs lowers mIndex.
					if (mIndex < 4) {
						if (mIndex < 0) {
							mIndex = 0;
						}
						mCodeIvs[mIndex].setImageBitmap(mImageList.get(pos + 1));
						mPositions[mIndex] = pos + 1;
						mIndex++;
						if (4 == mIndex) {
							if (mIOnFinish != null) {
								// Each index is appended as decimal text, so picking entries 3, 1,
								// 4 and 2 yields "3142".
								String position = new String();
								for (int i = 0; i < 4; ++i) {
									position += mPositions[i];
								}
								mIOnFinish.onFinish(position, false);
							}
						}
					}
				}
			});
			return convertView;
		}

	};

	private void loading() {
		mLoading.setVisibility(View.VISIBLE);
		mGridView.setVisibility(View.INVISIBLE);
		mCodeIv.setVisibility(View.INVISIBLE);
		mLoading.startAnimation(mAnimation);
	}
	
	public LinearLayout getCenterView(){
		return mCenterLayout;
	}
};
