/*
 * Turns a single "url" extra into a swipeable image pager: parseUrls splits it into the image list
 * and the start position before the adapter is set, and the list does not change afterwards, so
 * the adapter's count stays fixed. Each page is a NetworkImageView loaded through one shared
 * ImageLoader, a counter shows the 1-based page and total, and a tap on any image finishes the
 * activity.
 */
package com.netease.gameservice.ui.activity;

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

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片浏览: pages through a list of images. The "url" extra is "current;…ImageList=a,b,…": the
 * tapped image, then (after "ImageList=", e.g. the page address GSWebView reports) all images of
 * the page, comma separated. Paging starts at the tapped image; a tap closes the viewer.
 */
public class ImageViewerActivity extends BaseActivity implements View.OnClickListener {

	private static final String IMAGE_LIST_KEY = "ImageList=";

	private ViewPager mViewPager;
	private TextView mIndexTextView;
	/**
	 * Created up front so parseUrls can append to it.
	 */
	private List<String> mUrlList = new ArrayList<String>();
	private ImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer_layout);
		mViewPager = (ViewPager) findViewById(R.id.image_viewer_pager);
		mIndexTextView = (TextView) findViewById(R.id.image_viewer_index);
		mImageLoader = new ImageLoader(((GameServiceApplication) getApplicationContext())
				.getVolleyRequestQueue(), ImageLruCache.getInstance(this));

		// Parsing has to finish before setAdapter, since the adapter reads the list size.
		int index = parseUrls(getIntent().getStringExtra("url"));

		mViewPager.setAdapter(new ImageAdapter());
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		mViewPager.setCurrentItem(index);
		// The listener covers later swipes; this call writes the counter for the start page.
		showIndex(index);
	}

	/**
	 * Fills the list from the extra and returns the position of the tapped image in it.
	 */
	private int parseUrls(String value) {
		// With no extra the list stays empty and paging starts at 0 with no pages.
		if (value == null) {
			return 0;
		}
		String current = value;
		String rest = "";
		// Only the first ';' splits; without one the whole value is the current image, e.g.
		// "a.jpg" yields the list [a.jpg] at index 0 through the fallback below.
		int sep = value.indexOf(';');
		if (sep >= 0) {
			current = value.substring(0, sep);
			rest = value.substring(sep + 1);
		}
		// The key may sit anywhere in the rest and everything after it is the list, e.g. rest
		// "x=1&ImageList=a,b" gives "a,b".
		int start = rest.indexOf(IMAGE_LIST_KEY);
		if (start >= 0) {
			// split drops trailing empty pieces; empty pieces in the middle are skipped by the
			// length check below.
			String[] urls = rest.substring(start + IMAGE_LIST_KEY.length()).split(",");
			for (String url : urls) {
				// A list taken from a page address may arrive URL-encoded.
				if (url.indexOf("://") < 0) {
					try {
						url = URLDecoder.decode(url, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (url.length() > 0) {
					mUrlList.add(url);
				}
			}
		}
		// Matched by exact string against the decoded entries, e.g. current "b" in [a, b, c] gives
		// 1.
		int index = mUrlList.indexOf(current);
		// Not found: paging starts at the list's first entry; only when the list is empty is the
		// current image shown alone.
		if (index < 0) {
			if (mUrlList.isEmpty()) {
				mUrlList.add(current);
			}
			index = 0;
		}
		return index;
	}

	private void showIndex(int position) {
		// 1-based: position 0 of 3 shows "1/3".
		mIndexTextView.setText((position + 1) + "/" + mUrlList.size());
	}

	@Override
	public void onClick(View v) {
		// Set on every page view, so any tap closes the viewer.
		finish();
	}

	private class ImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mUrlList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The view itself is the key object returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A new view per page; destroyItem removes it again when the pager drops the page.
			NetworkImageView imageView = new NetworkImageView(ImageViewerActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setDefaultImageResId(R.drawable.default_img_background);
			imageView.setErrorImageResId(R.drawable.loading_fail);
			imageView.setImageUrl(mUrlList.get(position), mImageLoader);
			imageView.setOnClickListener(ImageViewerActivity.this);
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Undoes the addView in instantiateItem.
			container.removeView((View) object);
		}
	}
}
