/*
 * Builds the discovery tab for the selected game from local game_config rows, or only an error
 * view when the first init has not succeeded. onCreateView just wires the views; loadData re-reads
 * the database whenever the fragment resumes while visible or is shown again, refilling
 * mConfigList. The grid adapter and onItemClick both index that list by position. A click
 * dispatches on the row's template string to a target screen through start(), passing the game and
 * row data as extras, and every click, whichever branch it takes, is logged with the row id.
 */
package com.netease.gameservice.ui.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.config.Constants;
import com.netease.gameservice.model.GameConfigItem;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.model.NewsItem;
import com.netease.gameservice.ui.widget.GSToast;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 发现 tab of MainActivity: the selected game's top-level "发现" rows of game_config. A "banner"
 * row fills the header image, every other row is a menu cell that opens the screen its template
 * names, as GameMenuActivity and MainForumActivity do.
 */
public class DiscoverFragment extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	/**
	 * Tag for the debug line written on each click.
	 */
	private static final String TAG = DiscoverFragment.class.getSimpleName();

	private GridView mMenuGridView;
	private NetworkImageView mBannerImageView;
	private TextView mTitleTextView;
	private TextView mEmptyTextView;
	private MenuAdapter mMenuAdapter;
	/**
	 * Shared by loadData, the adapter and onItemClick; grid positions are indexes into it, so it
	 * is only changed in loadData and each change ends in notifyDataSetChanged.
	 */
	private List<GameConfigItem> mConfigList = new ArrayList<GameConfigItem>();
	/**
	 * Game selected at the last loadData, null when none is chosen; onItemClick hands it to every
	 * target screen.
	 */
	private GameItem mGameItem;
	private ImageLoader mImageLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppDataHelper dataHelper = AppDataHelper.getInstance(getActivity());
		// Without a successful first init only the error view is shown, as in the other tabs.
		if (!dataHelper.getBoolean("first_init_success", false)) {
			View view = inflater.inflate(R.layout.main_init_fail_view, container, false);
			LoadingWidget loadingView = (LoadingWidget) view.findViewById(R.id.main_init_fail_view);
			loadingView.setStateImageResource(R.drawable.loading_fail);
			loadingView.hideLoadingImage();
			loadingView.showStateImage();
			loadingView.setText("网络出错啦，请确认网络正常后重启应用~");
			// A tab has no back navigation, so the button is hidden but keeps its space in the
			// title bar.
			view.findViewById(R.id.titlebar_back_btn).setVisibility(View.INVISIBLE);
			((TextView) view.findViewById(R.id.titlebar_title)).setText("发现");
			// Returning here leaves mMenuGridView null, which is what makes onResume and
			// onHiddenChanged skip loadData for this view.
			return view;
		}

		View view = inflater.inflate(R.layout.discover_fragment_layout, container, false);
		mTitleTextView = (TextView) view.findViewById(R.id.titlebar_title);
		mBannerImageView = (NetworkImageView) view.findViewById(R.id.discover_banner_image);
		mMenuGridView = (GridView) view.findViewById(R.id.discover_gridview);
		mEmptyTextView = (TextView) view.findViewById(R.id.discover_empty_text);
		// The switch opens game selection; the new choice is read by loadData on the next resume.
		view.findViewById(R.id.discover_switch_game).setOnClickListener(this);

		mImageLoader = new ImageLoader(((GameServiceApplication) getActivity()
				.getApplicationContext()).getVolleyRequestQueue(),
				ImageLruCache.getInstance(getActivity()));
		mMenuAdapter = new MenuAdapter();
		mMenuGridView.setAdapter(mMenuAdapter);
		mMenuGridView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The game may have been switched in another screen, so the rows are read again.
		if (mMenuGridView != null && !isHidden()) {
			// A hidden tab is skipped here and reloaded by onHiddenChanged once it is shown.
			loadData();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing a hidden fragment does not call onResume, so the reload for tab switches happens
		// here.
		if (!hidden && mMenuGridView != null) {
			loadData();
		}
	}

	/**
	 * Clears the list and hides the banner before anything else, so a game with no rows or no
	 * banner row shows none of the previous game's content. Runs the query on the thread of the
	 * lifecycle callback that calls it.
	 */
	private void loadData() {
		mGameItem = Commons.getSelectedGameItem(getActivity());
		mConfigList.clear();
		mBannerImageView.setVisibility(View.GONE);
		// With no game selected the grid is emptied and a prompt shown instead; the title falls
		// back to the tab name.
		if (mGameItem == null) {
			mTitleTextView.setText("发现");
			mEmptyTextView.setText("请先选择游戏");
			mEmptyTextView.setVisibility(View.VISIBLE);
			mMenuAdapter.notifyDataSetChanged();
			return;
		}
		mTitleTextView.setText(mGameItem.name);

		SQLiteDatabase database = DBHelper.getDatabase(getActivity());
		// Only top-level rows (parent_id 0) of the discovery type for this game; there is no ORDER
		// BY, so the displayed order comes from the ranks and the sort below.
		Cursor cursor = database.query(" `game_config` ", new String[] { "id", "img", "link",
				"name", "template", "tips" }, "game_id=? and parent_id=0 and type=?", new String[] {
				Integer.toString(mGameItem.id), Constants.TYPE_DISCOVERRY }, null, null, null);
		while (cursor.moveToNext()) {
			GameConfigItem item = new GameConfigItem();
			item.id = cursor.getInt(0);
			item.img = cursor.getString(1);
			item.link = cursor.getString(2);
			item.name = cursor.getString(3);
			item.template = cursor.getString(4);
			item.tips = cursor.getString(5);
			// Rows without a template are dropped, because onItemClick calls equals on the
			// template.
			if (item.template == null) {
				continue;
			}
			// 页头部分广告栏
			if (item.template.equals(Constants.GAME_BANNER)) {
				mBannerImageView.setVisibility(View.VISIBLE);
				// An address that fails verifyURL leaves the banner visible with the default
				// background instead of a downloaded image.
				if (Commons.verifyURL(item.img)) {
					mBannerImageView.setImageUrl(item.img, mImageLoader);
				} else {
					mBannerImageView.setBackgroundResource(R.drawable.default_img_background);
				}
				continue;
			}
			// 接口 rows carry data for other screens (e.g. the default forum sections).
			if (item.template.equals(Constants.GAME_INTERFACE)) {
				continue;
			}
			// menu cells in a fixed order, as in GameMenuActivity
			if (Constants.GAME_NEWS.equals(item.name)) {
				// The rank is chosen by the row's name, not its template: a news row under another
				// name falls to rank 4 yet still opens by its template.
				item.order = 0;
			} else if (Constants.GAME_FORUM.equals(item.name)) {
				item.order = 1;
			} else if (Constants.GAME_GIFT.equals(item.name)) {
				item.order = 2;
			} else if (Constants.GAME_GUIDANCE.equals(item.name)) {
				item.order = 3;
			} else {
				// Any name outside the four known ones shares rank 4 with all others like it.
				item.order = 4;
			}
			mConfigList.add(item);
		}
		cursor.close();
		// Collections.sort is stable, so rows the comparator treats as equal keep the order the
		// query returned them in.
		Collections.sort(mConfigList, new GameConfigItem.MyComparator());

		// An empty result after filtering, including a game whose only rows are banner or 接口 rows,
		// shows the "no content" text.
		if (mConfigList.isEmpty()) {
			mEmptyTextView.setText("暂无内容");
			mEmptyTextView.setVisibility(View.VISIBLE);
		} else {
			mEmptyTextView.setVisibility(View.GONE);
		}
		mMenuAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.discover_switch_game:
			// Picking a game there changes what loadData reads when this tab resumes.
			startActivity(new Intent(getActivity(), SelectGameActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The grid position indexes mConfigList directly, because the adapter's positions are the
		// list's.
		GameConfigItem item = mConfigList.get(position);
		Intent intent = new Intent();
		// Every target gets the game and the row name as title; each branch adds its own extras on
		// top.
		intent.putExtra("game_item", mGameItem);
		intent.putExtra("title", item.name);
		LogHelper.d(TAG, item.name + " " + item.template);

		// List and guidance templates both open the guidance screen, with the row name as
		// tag_type.
		if (item.template.equals(Constants.GAME_LIST) || item.template.equals(Constants.GAME_GUIDANCE)) {
			intent.putExtra("tag_type", item.name);
			start(intent, GameGuidanceActivity.class);
		} else if (item.template.equals(Constants.GAME_NEWS)) {
			start(intent, GameNewsActivity.class);
		} else if (item.template.equals(Constants.GAME_GIFT)) {
			start(intent, GameGiftBagActivity.class);
		} else if (item.template.equals(Constants.GAME_FORUM)) {
			intent.putExtra("name", mGameItem.name);
			intent.putExtra("forum_url", item.link);
			start(intent, GameForumActivity.class);
		} else if (item.template.equals(Constants.GAME_WEBPAGE)) {
			// 需要带 token 登录的页面不在此打开
			if (item.link != null && item.link.indexOf("act=do_login_with_token") < 0) {
				// A null link, or one with the token-login action, opens nothing, but the click is
				// still logged below.
				intent.putExtra("url", item.link);
				start(intent, WebAppActivity.class);
			}
		} else if (item.template.equals(Constants.GAME_WEBPAGE_TWO)) {
			AppDataHelper dataHelper = AppDataHelper.getInstance(getActivity());
			// Not logged in: the login dialog is shown and no page opens.
			if (!dataHelper.getBoolean("isLogin", false)) {
				Commons.showLoginDialog(getActivity());
			} else {
				// The link's first placeholder takes tips, the second the session id.
				String sid = dataHelper.getString("sid", null);
				// String.format fills the placeholders in order, e.g. a link "…?id=%s&sid=%s" with
				// tips "7" and sid "ab" gives "…?id=7&sid=ab"; a null sid is written as "null",
				// and a link without placeholders comes back unchanged.
				intent.putExtra("url", String.format(item.link, item.tips, sid));
				start(intent, WebAppActivity.class);
			}
		} else if (item.template.equals(Constants.GAME_WEBPAGE_LANDSCAPE)) {
			intent.putExtra("url", item.link);
			start(intent, WebAppLandscapeActivity.class);
		} else if (item.template.equals(Constants.GAME_LINK)) {
			// The link screen takes a NewsItem, so one is built with only its url set.
			NewsItem newsItem = new NewsItem();
			newsItem.url = item.link;
			intent.putExtra("news_item", newsItem);
			start(intent, NewsViewerWithTitleBarActivity.class);
		} else if (item.template.equals(Constants.GAME_CARD_RECOMMEND)) {
			// This screen reads its address under its own key instead of "url".
			intent.putExtra(CardRecommendActivity.URL, item.link);
			start(intent, CardRecommendActivity.class);
		} else if (item.template.equals(Constants.GAME_HEARTH_STONE_BOX)) {
			start(intent, HeartStoneLiveActivity.class);
		} else if (item.template.equals(Constants.GAME_VIDEO)) {
			start(intent, VideoLiveDetailActivity.class);
		} else {
			// Templates this code does not know get a toast asking for a newer app version.
			GSToast toast = new GSToast(getActivity(), "此版本暂不支持此功能，建议升级到最新版本", 0);
			toast.show();
		}
		// Reached after every branch, so unsupported templates and login prompts are logged too.
		LogHelper.saveALog(getActivity(), item.id, Constants.TYPE_DISCOVERRY);
	}

	/**
	 * Puts the target class on the prepared intent so the extras added in onItemClick travel with
	 * it.
	 */
	private void start(Intent intent, Class<?> cls) {
		intent.setComponent(new ComponentName(getActivity(), cls));
		startActivity(intent);
	}

	private class MenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mConfigList.size();
		}

		@Override
		public Object getItem(int position) {
			return mConfigList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions; onItemClick uses the position, not the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// View holder pattern: lookups happen once per inflated cell, recycled cells reuse
			// them.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.discover_gridview_item, parent, false);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.discover_item_image);
				holder.textView = (TextView) convertView.findViewById(R.id.discover_item_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			GameConfigItem item = mConfigList.get(position);
			holder.textView.setText(item.name);
			// An address that fails verifyURL shows the default icon directly, which also replaces
			// whatever a recycled cell showed before.
			if (Commons.verifyURL(item.img)) {
				// The listener shows the default icon until the image arrives and again if loading
				// fails.
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.imageView,
						R.drawable.default_icon_background, R.drawable.default_icon_background);
				mImageLoader.get(item.img, listener);
			} else {
				holder.imageView.setImageResource(R.drawable.default_icon_background);
			}
			return convertView;
		}

		private class ViewHolder {
			ImageView imageView;
			TextView textView;
		}
	}
}
