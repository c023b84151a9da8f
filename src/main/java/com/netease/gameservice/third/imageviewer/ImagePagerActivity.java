/*
 * Shows a swipeable full-screen pager of images whose addresses come from the intent, with a
 * counter that follows the current page. onCreate reads the list and the start index, makes both
 * usable, installs the adapter and the page listener, then selects the start page and writes the
 * counter itself, so the counter is right even when the listener is not called for the first page.
 * Each page is a NetworkImageView built on demand that shares one Volley ImageLoader. A tap on any
 * image finishes the activity.
 */
package com.netease.gameservice.third.imageviewer;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.util.ImageLruCache;

import java.util.ArrayList;

/**
 * Pages through the images of a thread or chat: extras "image_urls" (the list) and "image_index"
 * (the image to start at). A tap closes the pager.
 */
public class ImagePagerActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent extra keys; callers must put the list and the index under exactly these strings.
	 */
	private static final String EXTRA_IMAGE_URLS = "image_urls";
	private static final String EXTRA_IMAGE_INDEX = "image_index";

	private ViewPager mViewPager;
	private TextView mIndexTextView;
	private ArrayList<String> mUrlList;
	/**
	 * One loader for every page, so pages swiped back to can be answered from the shared image
	 * cache.
	 */
	private ImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_pager_layout);
		mViewPager = (ViewPager) findViewById(R.id.image_pager_pager);
		mIndexTextView = (TextView) findViewById(R.id.image_pager_index);
		mImageLoader = new ImageLoader(((GameServiceApplication) getApplicationContext())
				.getVolleyRequestQueue(), ImageLruCache.getInstance(this));

		// A missing list becomes empty so the adapter and showIndex never see null; the pager then
		// has no pages.
		mUrlList = getIntent().getStringArrayListExtra(EXTRA_IMAGE_URLS);
		if (mUrlList == null) {
			mUrlList = new ArrayList<String>();
		}
		int index = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		// An out-of-range start falls back to the first page, e.g. index 5 with 3 urls becomes 0;
		// with an empty list any index becomes 0.
		if (index < 0 || index >= mUrlList.size()) {
			index = 0;
		}

		mViewPager.setAdapter(new ImageAdapter());
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		mViewPager.setCurrentItem(index);
		showIndex(index);
	}

	/**
	 * The counter is 1-based: position 2 of 5 urls shows "3/5"; an empty list shows nothing rather
	 * than "1/0".
	 */
	private void showIndex(int position) {
		if (mUrlList.isEmpty()) {
			mIndexTextView.setText("");
		} else {
			mIndexTextView.setText((position + 1) + "/" + mUrlList.size());
		}
	}

	@Override
	public void onClick(View v) {
		// Set on every page view in instantiateItem, so a tap on any image closes the pager.
		finish();
	}

	private class ImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mUrlList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the view that instantiateItem returned, so an identity
			// check is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A new view per page; the pager calls destroyItem for pages that leave its window, so
			// views do not pile up in the container.
			NetworkImageView imageView = new NetworkImageView(ImagePagerActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The default image shows while loading, the error image if the request fails.
			imageView.setDefaultImageResId(R.drawable.default_img_background);
			imageView.setErrorImageResId(R.drawable.loading_fail);
			imageView.setImageUrl(mUrlList.get(position), mImageLoader);
			imageView.setOnClickListener(ImagePagerActivity.this);
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Undoes the addView of instantiateItem; object is the view it returned.
			container.removeView((View) object);
		}
	}
}
