/*
 * Lists the selected game's service rows from local game_config, or only an error view when the
 * first init failed. loadData re-reads the rows on each resume while the fragment is visible and
 * whenever it is shown again; the list adapter and onItemClick both index mConfigList by position.
 * A click dispatches on the row's template to a service screen, with some branches gated by
 * isLogin. Clicks that open a screen or show the unsupported toast are logged with the row id, but
 * a login prompt returns before logging. isVip can also store "bind_gm_id" before the manager
 * profile opens.
 */
package com.netease.gameservice.ui.fragment;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.config.Constants;
import com.netease.gameservice.model.GameConfigItem;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.activity.GmBindPhoneActivity;
import com.netease.gameservice.ui.activity.MyGmProfileActivity;
import com.netease.gameservice.ui.activity.SelectGameActivity;
import com.netease.gameservice.ui.activity.SelectManagerActivity;
import com.netease.gameservice.ui.activity.ServiceHotlineActivity;
import com.netease.gameservice.ui.activity.SpriteActivity;
import com.netease.gameservice.ui.activity.SubmitQuestionActivity;
import com.netease.gameservice.ui.widget.GSToast;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 客服: the selected game's top-level "客服" rows of game_config, each opening the service screen
 * its template names. Used as a tab of MainActivity and inside ServiceActivity, which sets the
 * argument {@link #KEY_SHOW_BACK} to show a back button instead of the game switch.
 */
public class ServiceFragment extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	/**
	 * Tag for the debug line written on each click.
	 */
	private static final String TAG = ServiceFragment.class.getSimpleName();

	/**
	 * Argument key read in onCreateView; without arguments or the flag the game switch is shown.
	 */
	public static final String KEY_SHOW_BACK = "show_back";

	/** Templates of the 客服 rows. */
	private static final String TEMPLATE_SPRITE = "精灵";
	/**
	 * Compared with the template column by exact equals; any other value gets the
	 * unsupported-feature toast.
	 */
	private static final String TEMPLATE_QUESTION = "问题";
	private static final String TEMPLATE_MANAGER = "专属客服";
	private static final String TEMPLATE_HOTLINE = "热线";
	private static final String TEMPLATE_BIND_PHONE = "绑定手机";

	private ListView mListView;
	private TextView mTitleTextView;
	private TextView mEmptyTextView;
	private ServiceAdapter mAdapter;
	private List<GameConfigItem> mConfigList = new ArrayList<GameConfigItem>();
	private GameItem mGameItem;
	private ImageLoader mImageLoader;
	/**
	 * Set before the first-init check so both layouts, the clicks and isVip can read stored
	 * values.
	 */
	private AppDataHelper mAppDataHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mAppDataHelper = AppDataHelper.getInstance(getActivity());
		boolean showBack = getArguments() != null && getArguments().getBoolean(KEY_SHOW_BACK, false);
		// Without a successful first init only the error view is shown, as in the other tabs.
		if (!mAppDataHelper.getBoolean("first_init_success", false)) {
			View view = inflater.inflate(R.layout.main_init_fail_view, container, false);
			LoadingWidget loadingView = (LoadingWidget) view.findViewById(R.id.main_init_fail_view);
			loadingView.setStateImageResource(R.drawable.loading_fail);
			loadingView.hideLoadingImage();
			loadingView.showStateImage();
			loadingView.setText("网络出错啦，请确认网络正常后重启应用~");
			View back = view.findViewById(R.id.titlebar_back_btn);
			// Inside ServiceActivity the error view still needs a way out, so back finishes the
			// host; in a tab the button is hidden.
			if (showBack) {
				back.setOnClickListener(this);
			} else {
				back.setVisibility(View.INVISIBLE);
			}
			((TextView) view.findViewById(R.id.titlebar_title)).setText("客服");
			// Returning here leaves mListView null, which makes onResume and onHiddenChanged skip
			// loadData.
			return view;
		}

		View view = inflater.inflate(R.layout.service_fragment_layout, container, false);
		mTitleTextView = (TextView) view.findViewById(R.id.titlebar_title);
		mListView = (ListView) view.findViewById(R.id.service_listview);
		mEmptyTextView = (TextView) view.findViewById(R.id.service_empty_text);
		View back = view.findViewById(R.id.titlebar_back_btn);
		View switchGame = view.findViewById(R.id.service_switch_game);
		// The back button and the game switch are mutually exclusive: one is shown, the other
		// removed.
		if (showBack) {
			back.setVisibility(View.VISIBLE);
			back.setOnClickListener(this);
			switchGame.setVisibility(View.GONE);
		} else {
			back.setVisibility(View.GONE);
			switchGame.setVisibility(View.VISIBLE);
			switchGame.setOnClickListener(this);
		}

		mImageLoader = new ImageLoader(((GameServiceApplication) getActivity()
				.getApplicationContext()).getVolleyRequestQueue(),
				ImageLruCache.getInstance(getActivity()));
		mAdapter = new ServiceAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The game may have been switched in another screen, so the rows are read again.
		if (mListView != null && !isHidden()) {
			// A hidden tab is skipped here and reloaded by onHiddenChanged once it is shown.
			loadData();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing a hidden fragment does not call onResume, so tab switches reload here.
		if (!hidden && mListView != null) {
			loadData();
		}
	}

	/**
	 * Rows keep the query's order; unlike the discover tab there is no ranking or sort.
	 */
	private void loadData() {
		mGameItem = Commons.getSelectedGameItem(getActivity());
		mConfigList.clear();
		// With no game selected the list is emptied and a prompt shown instead.
		if (mGameItem == null) {
			mTitleTextView.setText("客服");
			mEmptyTextView.setText("请先选择游戏");
			mEmptyTextView.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
			return;
		}
		mTitleTextView.setText(mGameItem.name + "客服");

		SQLiteDatabase database = DBHelper.getDatabase(getActivity());
		// Only top-level rows (parent_id 0) of the service type for this game.
		Cursor cursor = database.query(" `game_config` ", new String[] { "id", "img", "link",
				"name", "template", "tips" }, "game_id=? and parent_id=0 and type=?", new String[] {
				Integer.toString(mGameItem.id), Constants.TYPE_SERVICE }, null, null, null);
		while (cursor.moveToNext()) {
			GameConfigItem item = new GameConfigItem();
			item.id = cursor.getInt(0);
			item.img = cursor.getString(1);
			item.link = cursor.getString(2);
			item.name = cursor.getString(3);
			item.template = cursor.getString(4);
			item.tips = cursor.getString(5);
			// Rows without a template are dropped, because onItemClick calls equals on it.
			if (item.template == null) {
				continue;
			}
			mConfigList.add(item);
		}
		cursor.close();

		if (mConfigList.isEmpty()) {
			mEmptyTextView.setText("暂无内容");
			mEmptyTextView.setVisibility(View.VISIBLE);
		} else {
			mEmptyTextView.setVisibility(View.GONE);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			// Only wired when the back button is shown, i.e. inside ServiceActivity.
			getActivity().finish();
			break;
		case R.id.service_switch_game:
			// A new choice is read by loadData when this fragment resumes.
			startActivity(new Intent(getActivity(), SelectGameActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position indexes mConfigList directly, matching the adapter's positions.
		GameConfigItem item = mConfigList.get(position);
		LogHelper.d(TAG, item.name + " " + item.template);
		Intent intent;
		if (item.template.equals(TEMPLATE_SPRITE)) {
			intent = new Intent(getActivity(), SpriteActivity.class);
			// the row's link, or the chat-bot address from the init reply
			String url = item.link;
			if (!Commons.verifyURL(url)) {
				// If the stored address is missing too, SpriteActivity receives a null url.
				url = mAppDataHelper.getString("jl_chatbot", null);
			}
			intent.putExtra("url", url);
			intent.putExtra("name", item.name);
			startActivity(intent);
		} else if (item.template.equals(TEMPLATE_QUESTION)) {
			// isLogin has already shown the login dialog; returning here also skips the click log.
			if (!isLogin()) {
				return;
			}
			// The row's children (问题类型, 接口数据, 专属客服) are read by SubmitQuestionActivity.
			intent = new Intent(getActivity(), SubmitQuestionActivity.class);
			// The stored csatoken and the row's tips are passed on as token_url and token_pid;
			// either may be null.
			intent.putExtra("id", item.id);
			intent.putExtra("token_url", mAppDataHelper.getString("csatoken", null));
			intent.putExtra("token_pid", item.tips);
			startActivity(intent);
		} else if (item.template.equals(TEMPLATE_MANAGER)) {
			if (!isLogin()) {
				return;
			}
			// Logged-in users with a manager for this game see their manager's profile, others
			// choose one.
			startActivity(new Intent(getActivity(), isVip() ? MyGmProfileActivity.class
					: SelectManagerActivity.class));
		} else if (item.template.equals(TEMPLATE_HOTLINE)) {
			// No login needed: the row's name, tips and link become the hotline screen's name,
			// number and url.
			intent = new Intent(getActivity(), ServiceHotlineActivity.class);
			intent.putExtra("name", item.name);
			intent.putExtra("number", item.tips);
			intent.putExtra("url", item.link);
			startActivity(intent);
		} else if (item.template.equals(TEMPLATE_BIND_PHONE)) {
			if (!isLogin()) {
				return;
			}
			startActivity(new Intent(getActivity(), GmBindPhoneActivity.class));
		} else {
			// Templates this code does not know get a toast asking for a newer app version.
			GSToast toast = new GSToast(getActivity(), "此版本暂不支持此功能，建议升级到最新版本", 0);
			toast.show();
		}
		// Reached by every branch except the login-gated returns above.
		LogHelper.saveALog(getActivity(), item.id, Constants.TYPE_SERVICE);
	}

	/** Shows the login prompt when no user is logged in. */
	private boolean isLogin() {
		// Returns true with no side effect when logged in; on false callers return at once, since
		// the dialog is already up.
		if (mAppDataHelper.getBoolean("isLogin", false)) {
			return true;
		}
		Commons.showLoginDialog(getActivity());
		return false;
	}

	/**
	 * Whether the logged-in account has a manager for the selected game: "account_gameid_isvip"
	 * holds "account,gameId,true[,managerId]" (StartActivity's check, SelectManagerActivity's
	 * binding) or "account,gameId,false". A manager id given there becomes "bind_gm_id", which
	 * MyGmProfileActivity reads.
	 */
	private boolean isVip() {
		// E.g. "u1,12,true,88" with account "u1" and select_game_id 12 returns true and stores
		// "88"; "u1,12,true" returns true and leaves bind_gm_id unchanged; "u1,13,true" returns
		// false.
		String value = mAppDataHelper.getString("account_gameid_isvip", null);
		if (value == null) {
			return false;
		}
		// split drops trailing empty pieces, so "u1,12,true," has three fields and stores no
		// manager id.
		String[] fields = value.split(",");
		String account = mAppDataHelper.getString("account", "");
		// Defaults "" and 0 make a stored value for another account or game fail the match.
		int gameId = mAppDataHelper.getInt("select_game_id", 0);
		if (fields.length >= 3 && fields[0].equals(account)
				&& fields[1].equals(Integer.toString(gameId)) && fields[2].equals("true")) {
			if (fields.length >= 4 && !fields[3].isEmpty()) {
				mAppDataHelper.putString("bind_gm_id", fields[3]);
			}
			return true;
		}
		return false;
	}

	private class ServiceAdapter extends BaseAdapter {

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
			// View holder pattern: lookups happen once per inflated row, recycled rows reuse them.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.service_listview_item, parent, false);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.service_item_image);
				holder.nameTextView = (TextView) convertView.findViewById(R.id.service_item_name);
				holder.tipsTextView = (TextView) convertView.findViewById(R.id.service_item_tips);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			GameConfigItem item = mConfigList.get(position);
			holder.nameTextView.setText(item.name);
			// TextView shows a null tips as empty text.
			holder.tipsTextView.setText(item.tips);
			// An address that fails verifyURL shows the default icon directly, replacing whatever
			// a recycled row showed; otherwise the listener shows the default icon until the image
			// arrives or fails.
			if (Commons.verifyURL(item.img)) {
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
			TextView nameTextView;
			TextView tipsTextView;
		}
	}
}
