/*
 * Shows a titled card of forum topic entries for one tag. The constructors inflate the layout,
 * then init(...) stores the tag, sets the adapter and row click listener, and starts GetDataTask.
 * The task fetches a JSON page in the background and interleaves banner entries into the news
 * list. onPostExecute either hides the widget when nothing came back or hands the list to
 * SubjectAdapter, which shows at most mNumPerpage rows in two view types. Row taps open a thread
 * detail or news viewer, and title taps open the full topic list.
 */
package com.netease.gameservice.ui.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.NewsItem;
import com.netease.gameservice.ui.activity.ForumSubjectListActivity;
import com.netease.gameservice.ui.activity.ForumThreadDetailActivity;
import com.netease.gameservice.ui.activity.ForumThreadDetailActivityX32;
import com.netease.gameservice.ui.activity.NewsViewerWithTitleBarActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.CMSHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumSubjectWidget extends LinearLayout implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private ListViewInScrollView mListView;
	private ImageLoader mImageLoader;

	/**
	 * Merged display list built by GetDataTask: news items with banners interleaved. It is handed
	 * to the adapter by reference.
	 */
	private List<NewsItem> mDataList;
	/**
	 * Banner entries parsed from head_img_list, reused while interleaving.
	 */
	private List<NewsItem> mBannerDataList;

	private RelativeLayout mTitleLayout;
	private View mGoArrow;

	private RelativeLayout mLoadingLayout;

	private ImageView mLoading;
	private Animation mAnimation;

	private SubjectAdapter mSubjectAdapter;

	private String mTagName;
	private int mTagId;
	/**
	 * Upper bound on rows the adapter reports, however many entries were fetched.
	 */
	private int mNumPerpage;

	public ForumSubjectWidget(Context context) {
		super(context);
		initView(context);
	}

	public ForumSubjectWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Call this once after construction. Until then mImageLoader, the lists and the adapter are
	 * null and no data is loaded.
	 */
	public void init(String tagname, int tagid, int numPerpage) {
		initData(tagname, tagid, numPerpage);
		setListener();
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(
				R.layout.forum_subject_widget_layout, this);
		mListView = (ListViewInScrollView) findViewById(R.id.lv_forum_subject);
		mTitleLayout = (RelativeLayout) findViewById(R.id.rlayout_to_special);
		mGoArrow = findViewById(R.id.v_go_arrow);
		mLoading = (ImageView) findViewById(R.id.iv_loading);
		mLoadingLayout = (RelativeLayout) findViewById(R.id.rlayout_loading);
		mAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.loading_animation);
	}

	/**
	 * Shows the spinning loading layout and hides the list before the fetch starts. onPostExecute
	 * reverses both whatever the outcome.
	 */
	private void initData(String tagname, int tagid, int numPerpage) {
		mTagName = tagname;
		TextView titleView = (TextView) findViewById(R.id.tv_forum_subject_tagname);
		titleView.setText(mTagName);
		mImageLoader = new ImageLoader(((GameServiceApplication) getContext()
				.getApplicationContext()).getVolleyRequestQueue(),
				ImageLruCache.getInstance(getContext()));
		mDataList = new ArrayList<NewsItem>();
		mBannerDataList = new ArrayList<NewsItem>();
		mSubjectAdapter = new SubjectAdapter();
		mListView.setAdapter(mSubjectAdapter);
		mTagId = tagid;
		mNumPerpage = numPerpage;
		mLoadingLayout.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
		mLoading.startAnimation(mAnimation);
		new GetDataTask().execute();
	}

	private void setListener() {
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		NewsItem item = (NewsItem) parent.getAdapter().getItem(position);
		// A link counts as a forum thread when splitting its url yields at least two parts, read
		// as forum id then thread id. Anything else opens the news viewer with the whole item.
		String[] info = ForumHelper.spiltUrl(item.url);
		if (info != null && info.length > 1) {
			// A stored preference picks which thread detail screen handles the link, defaulting to
			// the older one.
			boolean newApi = AppDataHelper.getInstance(getContext()).getBoolean(
					"forum_new_api", false);
			if (newApi) {
				intent.setClass(getContext(), ForumThreadDetailActivityX32.class);
			} else {
				intent.setClass(getContext(), ForumThreadDetailActivity.class);
			}
			// If either id is not an integer, the exception is swallowed and nothing opens, but
			// the click is still logged below.
			try {
				intent.putExtra("fid",
						Integer.parseInt(info[0]));
				intent.putExtra("tid",
						Integer.parseInt(info[1]));
				intent.putExtra("anoymous", false);
				getContext().startActivity(intent);
			} catch (NumberFormatException exception) {
			}
		} else {
			ComponentName component = new ComponentName(getContext(),
					NewsViewerWithTitleBarActivity.class);
			intent.putExtra("news_item", item);
			intent.setComponent(component);
			getContext().startActivity(intent);
		}
		// Logs the item id with a fixed tag on each click, whichever screen was opened.
		LogHelper.saveALog(getContext(), item.id, "专题");
	}

	/**
	 * Runs the fetch off the UI thread and fills the widget's own lists. The adapter sees them
	 * only once onPostExecute calls setData.
	 */
	class GetDataTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = false;
			// The forum id comes from stored app data and is -1 when unset. The page size is fixed
			// at 20 here, separate from mNumPerpage.
			int forum_id = AppDataHelper.getInstance(getContext()).getInt(
					"forum_game_id", -1);
			String url = CMSHelper.refreshForumSubjectUrl(getContext(),
					forum_id, mTagId, 20);
			String JSONString = HttpHelper.doHttpGet(url);
			// A null response or malformed JSON leaves result false, so onPostExecute skips
			// setData.
			if (JSONString != null) {
				try {
					JSONObject JSONObj = new JSONObject(JSONString);
					JSONArray JSONBannerArray = JSONObj
							.getJSONArray("head_img_list");
					JSONArray JSONDataArray = JSONObj.getJSONArray("news_list");
					mBannerDataList.clear();
					// Ids of banner items, so an article already placed as a banner is not added
					// again as news.
					Set<Integer> mBannerDataIds = new HashSet<Integer>();
					for (int i = 0; i < JSONBannerArray.length(); i++) {
						JSONObject object = JSONBannerArray.getJSONObject(i);
						NewsItem item = new NewsItem(object);
						item.isBanner = true;
						mBannerDataList.add(item);
						mBannerDataIds.add(item.id);
					}
					mDataList.clear();
					NewsItem item = null;
					int bannerMark = 0;
					int itemMark = 0;

					// every fifth slot holds a banner; news already shown as a banner are skipped
					for (int i = 0; i < JSONDataArray.length(); i++) {
						JSONObject object = JSONDataArray.getJSONObject(i);
						item = new NewsItem(object);
						// itemMark counts entries already placed, so a banner goes in when the
						// next slot index is 4, 9, 14 and so on. After insertion, bannerMark =
						// itemMark / 5 picks the next banner; for example, after slot 4 itemMark
						// is 5 and bannerMark is 1. Checking before the current item keeps banners
						// on those slots even when skipped duplicates add nothing.
						if ((itemMark + 1) % 5 == 0
								&& (bannerMark < mBannerDataList.size())) {
							mDataList.add(mBannerDataList.get(bannerMark));
							itemMark++;
							bannerMark = itemMark / 5;
						}
						if (!mBannerDataIds.contains(item.id)) {
							mDataList.add(item);
							itemMark++;
						}
					}
					// Repeats the check after the loop so a banner due right after the last news
					// item is still added. For example, 4 news items and 1 banner give news, news,
					// news, news, banner.
					if ((itemMark + 1) % 5 == 0
							&& (bannerMark < mBannerDataList.size())) {
						mDataList.add(mBannerDataList.get(bannerMark));
						itemMark++;
						bannerMark = itemMark / 5;
					}
					result = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mLoading.clearAnimation();
			mLoadingLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			// On success with nothing to show, the whole widget is hidden. A failed fetch leaves
			// it visible with an empty list.
			if (result != null && result) {
				if (mDataList.size() == 0) {
					mTitleLayout.setVisibility(View.GONE);
					findViewById(R.id.v_bottom_gap).setVisibility(View.GONE);
					ForumSubjectWidget.this.setVisibility(View.GONE);
				} else {
					// More than 10 entries makes the title clickable, with an arrow to the full
					// list. Otherwise the title only gets a white background and no click handler.
					if (mDataList.size() > 10) {
						mGoArrow.setVisibility(View.VISIBLE);
						mTitleLayout.setOnClickListener(ForumSubjectWidget.this);
					}else {
						mTitleLayout.setBackgroundColor(Color.WHITE);
					}
					mSubjectAdapter.setData(mDataList);
				}
			}
			super.onPostExecute(result);
		}

	}

	class SubjectAdapter extends BaseAdapter {

		/**
		 * Type 0 is a news row and type 1 a banner row. getViewTypeCount reports 2 so recycled
		 * views are only reused for rows of the same layout.
		 */
		private int ITEM_VIEW_TYPE_COUNT = 2;
		private int ITEM_VIEW_TYPE_1 = 0;
		private int ITEM_VIEW_TYPE_2 = 1;
		private List<NewsItem> dataList;

		public SubjectAdapter() {
			super();
			dataList = new ArrayList<NewsItem>();
		}

		/**
		 * Keeps the caller's list by reference rather than copying it.
		 */
		public void setData(List<NewsItem> dataList) {
			this.dataList = dataList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Caps the visible rows at mNumPerpage; for example, 20 fetched with mNumPerpage 6
			// shows 6. Positions past the cap are never requested.
			return dataList.size() > mNumPerpage ? mNumPerpage : dataList
					.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			NewsItem item = dataList.get(position);
			return item.isBanner ? ITEM_VIEW_TYPE_2 : ITEM_VIEW_TYPE_1;
		}

		@Override
		public int getViewTypeCount() {
			return ITEM_VIEW_TYPE_COUNT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			NewsItem item = dataList.get(position);
			int type = getItemViewType(position);
			ViewHolder viewHolder = null;
			// News rows get the brief and a coloured category tag. Banner rows inflate a layout
			// holding only an image and a title, so their holders leave briefTv and categoryTv
			// null.
			if (ITEM_VIEW_TYPE_1 == type) {
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = LayoutInflater.from(getContext()).inflate(
							R.layout.forum_subject_list_item_view, parent,
							false);
					viewHolder.imageIv = (NetworkImageView) convertView
							.findViewById(R.id.iv_item_image);
					viewHolder.titleTv = (TextView) convertView
							.findViewById(R.id.tv_item_title);
					viewHolder.briefTv = (TextView) convertView
							.findViewById(R.id.tv_item_brief);
					viewHolder.categoryTv = (TextView) convertView
							.findViewById(R.id.tv_item_category);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				viewHolder.briefTv.setText(item.tips);
				// Each recognised category string sets its own tag drawable, text colour and
				// label. Other values change nothing on the tag.
				if (item.category.equalsIgnoreCase("专题")) {
					viewHolder
							.categoryTv
							.setBackgroundResource(R.drawable.forum_subject_item_zhuanti_shape);
					viewHolder.categoryTv.setTextColor(getResources()
							.getColor(R.color.forum_subject_item_zhuanti_color));
					viewHolder.categoryTv.setText(getResources().getString(
							R.string.forum_subject_item_zhuanti));
				} else if (item.category.equalsIgnoreCase("新闻")) {
					viewHolder
							.categoryTv
							.setBackgroundResource(R.drawable.forum_subject_item_xinwen_shape);
					viewHolder.categoryTv.setTextColor(getResources()
							.getColor(R.color.forum_subject_item_xinwen_color));
					viewHolder.categoryTv.setText(getResources().getString(
							R.string.forum_subject_item_xinwen));
				} else if (item.category.equalsIgnoreCase("攻略")) {
					viewHolder
							.categoryTv
							.setBackgroundResource(R.drawable.forum_subject_item_gonglue_shape);
					viewHolder.categoryTv.setTextColor(getResources()
							.getColor(
									R.color.forum_subject_item_gonglue_color));
					viewHolder.categoryTv.setText(getResources().getString(
							R.string.forum_subject_item_gonglue));
				} else if (item.category.equalsIgnoreCase("贴子")) {
					viewHolder
							.categoryTv
							.setBackgroundResource(R.drawable.forum_subject_item_tiezi_shape);
					viewHolder.categoryTv.setTextColor(getResources()
							.getColor(R.color.forum_subject_item_tiezi_color));
					viewHolder.categoryTv.setText(getResources().getString(
							R.string.forum_subject_item_tiezi));
				} else if (item.category.equalsIgnoreCase("活动")) {
					viewHolder
							.categoryTv
							.setBackgroundResource(R.drawable.forum_subject_item_huodong_shape);
					viewHolder.categoryTv.setTextColor(getResources()
							.getColor(R.color.forum_subject_item_huodong_color));
					viewHolder.categoryTv.setText(getResources().getString(
							R.string.forum_subject_item_huodong));
				}

			} else {
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = LayoutInflater
							.from(getContext())
							.inflate(
									R.layout.forum_subject_list_banner_item_view,
									parent, false);
					viewHolder.imageIv = (NetworkImageView) convertView
							.findViewById(R.id.iv_item_image);
					viewHolder.titleTv = (TextView) convertView
							.findViewById(R.id.tv_item_title);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
			}
			// A url failing Commons.verifyURL is passed as null, so a recycled row does not keep
			// its previous image.
			if (Commons.verifyURL(item.img)) {
				viewHolder.imageIv.setImageUrl(item.img, mImageLoader);
			} else {
				viewHolder.imageIv.setImageUrl(null, mImageLoader);
			}
			viewHolder.titleTv.setText(item.title);
			return convertView;
		}

		class ViewHolder {
			NetworkImageView imageIv;
			TextView titleTv;
			TextView briefTv;
			TextView categoryTv;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the title layout is registered here, and only when more than 10 entries arrived.
		switch (v.getId()) {
		case R.id.rlayout_to_special:
			goToSubject();
			break;
		default:
			break;
		}

	}

	/**
	 * Opens the full topic list screen with the tag name and id this widget was initialised with.
	 */
	private void goToSubject() {
		Intent intent = new Intent();
		intent.putExtra("tagname", mTagName);
		intent.putExtra("tagid", mTagId);
		intent.setClass(getContext(), ForumSubjectListActivity.class);
		getContext().startActivity(intent);
	}

	/**
	 * Hides the bottom spacer, which onPostExecute also hides when the widget has no entries.
	 */
	public void setBottomGapGone() {
		findViewById(R.id.v_bottom_gap).setVisibility(View.GONE);
	}
}
