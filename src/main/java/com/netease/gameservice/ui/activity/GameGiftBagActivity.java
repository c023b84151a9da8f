/*
 * Shows one game's gift bags in three tabs: claimable codes, leftover codes open to anyone, and
 * the signed-in user's own codes (the code box). Each time the screen starts, a background task
 * sleeps briefly, fetches the user's code box when the login flag is set, then fetches the game's
 * gift list and sorts it by status into the two public lists. The three list fields and
 * mCurrentAction are shared state: the tasks replace the lists, while tab clicks, the adapter and
 * item clicks read mCurrentAction. A pull-to-refresh runs the same fetch, and tapping a row opens
 * the detail screen with the item and an action code.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.model.GiftBagItem;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.ui.widget.GSToast;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.CMSHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for the title bar and tab buttons, row-click listener for the list and
 * refresh listener for the pull-down header, so all user input comes back into this activity.
 */
public class GameGiftBagActivity extends BaseActivity implements OnClickListener, OnItemClickListener, OnRefreshListener<ListView> {
	Button mCodeBoxBtn, mGetCodeBtn, mPickCodeBtn;
	View mCodeBoxLine, mGetCodeLine, mPickCodeLine;
	/**
	 * One of CODE_BOX, GET_CODE or PICK_CODE. It picks which list is shown, how getView lays out
	 * the count badge, and which action is passed to the detail screen.
	 */
	private int mCurrentAction;
	private static final int CODE_BOX = 1;
	private static final int GET_CODE = 2;
	private static final int PICK_CODE = 3;
	RelativeLayout mRuleTipsButton;

	/**
	 * Added once as a list footer; only the code box tab makes it visible.
	 */
	private View mFooterNoticeView;

	PullToRefreshListView mListView;
	MyListViewAdapter mListAdapter;
	/**
	 * Background tasks assign fresh lists to these fields rather than editing them, and the
	 * adapter copies whichever list it is given.
	 */
	List<GiftBagItem> mCodeBoxList, mGetCodeList, mPickCodeList;

	private GameItem mGameItem;
	private LoadingWidget mLoadingView;
	private ImageLoader mImageLoader;

	public static final String TAG = "GameGiftBagActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_giftbag_layout);

		TextView titleText = (TextView) findViewById(R.id.titlebar_title);
		titleText.setText("礼包");

		findViewById(R.id.titlebar_back_btn).setOnClickListener(this);

		mRuleTipsButton = (RelativeLayout) findViewById(R.id.titlebar_right_2);
		mRuleTipsButton.setVisibility(View.VISIBLE);
		mRuleTipsButton.setOnClickListener(this);
		findViewById(R.id.titlebar_right_2_image).setBackgroundResource(
				R.drawable.giftbag_tips_button_pressed);
		mCodeBoxBtn = (Button) findViewById(R.id.code_box_btn);
		mGetCodeBtn = (Button) findViewById(R.id.get_code_btn);
		mPickCodeBtn = (Button) findViewById(R.id.pick_code_btn);
		mCodeBoxLine = findViewById(R.id.codebox_line);
		mGetCodeLine = findViewById(R.id.getcode_line);
		mPickCodeLine = findViewById(R.id.pickcode_line);

		mListView = (PullToRefreshListView) findViewById(R.id.game_gift_listview);
		mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);

		mCodeBoxBtn.setOnClickListener(this);
		mGetCodeBtn.setOnClickListener(this);
		mPickCodeBtn.setOnClickListener(this);

		// The image loader reuses the application-wide Volley queue and the shared LRU bitmap
		// cache, so icons fetched here are cached across screens.
		RequestQueue mVolleyRequestQueue = ((GameServiceApplication) getApplicationContext())
				.getVolleyRequestQueue();
		mImageLoader = new ImageLoader(mVolleyRequestQueue,
				ImageLruCache.getInstance(this));

		// Must run after the views above are found: it selects the claim-code tab by default and
		// sets the adapter the refresh handler relies on.
		initListView();
		initPullToRefresh();

		// The game item supplies the id for both network requests; an error reading it is only
		// printed.
		final Intent intent = getIntent();
		if (null != intent) {
			try {
				mGameItem = intent.getParcelableExtra("game_item");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reloads each time the activity becomes visible, so coming back from login or a detail screen
	 * fetches fresh lists.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		loadGiftbag();
	}

	/**
	 * Switches to the loading state and starts the fetch; the retry touch handler also calls this
	 * after a failure.
	 */
	private void loadGiftbag() {
		mListView.setVisibility(View.GONE);
		mLoadingView.showLoadingImage();
		mLoadingView.hideStateImage();
		mLoadingView.setText(getResources().getString(R.string.loading_text));
		mLoadingView.setVisibility(View.VISIBLE);
		new LoadInitialDataTask().execute();

	}

	/**
	 * An empty list shows the no-data state and hides the list; otherwise the adapter gets a copy
	 * of the items.
	 */
	private void updateListData(List<GiftBagItem> giftbagList) {
		if (0 == giftbagList.size()) {
			mListView.setVisibility(View.GONE);
			mLoadingView.hideLoadingImage();
			mLoadingView.showStateImage();
			mLoadingView.setStateImageResource(R.drawable.loading_no_data);
			mLoadingView.setText("暂无礼包");
			mLoadingView.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mLoadingView.setVisibility(View.GONE);
			mListAdapter.setListData(giftbagList);
		}
	}

	private void initListView() {
		mCodeBoxList = new ArrayList<GiftBagItem>();
		mPickCodeList = new ArrayList<GiftBagItem>();
		mGetCodeList = new ArrayList<GiftBagItem>();

		mListAdapter = new MyListViewAdapter();
		mListView.setAdapter(mListAdapter);

		mCurrentAction = GET_CODE;
		updateButtonState(mGetCodeBtn, mGetCodeLine);
		updateListData(mGetCodeList);

		mListView.setOnItemClickListener(this);
		mFooterNoticeView = LayoutInflater.from(this).inflate(
				R.layout.game_giftbag_notice_layout,
				mListView.getRefreshableView(), false);
		mFooterNoticeView.setVisibility(View.GONE);
		mListView.getRefreshableView().addFooterView(mFooterNoticeView);

	}

	private void initPullToRefresh() {
		mListView.setOnRefreshListener(this);
		mListView
				.getLoadingLayoutProxy(true, false)
				.setRefreshingLabel(
						getResources().getString(R.string.refreshing));
		mListView.getLoadingLayoutProxy(true, false).setPullLabel(
				getResources().getString(R.string.pull_to_refresh));
		mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(
				getResources().getString(R.string.release_to_refresh));

	}

	/**
	 * Clears all three tabs to the unselected colour and hides every underline, then highlights
	 * just the given button and line.
	 */
	private void updateButtonState(Button btn, View line) {
		mGetCodeBtn.setTextColor(getResources().getColor(
				R.color.tab_unselected_color));
		mCodeBoxBtn.setTextColor(getResources().getColor(
				R.color.tab_unselected_color));
		mPickCodeBtn.setTextColor(getResources().getColor(
				R.color.tab_unselected_color));

		mGetCodeLine.setVisibility(View.INVISIBLE);
		mPickCodeLine.setVisibility(View.INVISIBLE);
		mCodeBoxLine.setVisibility(View.INVISIBLE);

		btn.setTextColor(getResources().getColor(R.color.tab_selected_color));
		line.setVisibility(View.VISIBLE);
	}

	/**
	 * Offers login for the code box tab; cancel only closes the dialog, confirm closes it and
	 * opens the login screen.
	 */
	private void showLoginDialog() {
		final Intent mStartIntent = new Intent();
		final DialogNormal dialog = new DialogNormal(this,
				R.style.NoTitleDialog);
		dialog.setData("提示", "登录即可查看，登吗？", "取消", "确定");

		dialog.mLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.mRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				mStartIntent.setComponent(new ComponentName(
						GameGiftBagActivity.this, LoginActivity.class));
				startActivity(mStartIntent);
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Tab cases set mCurrentAction before calling updateListData, because the adapter reads it
		// when it rebinds rows.
		switch (v.getId()) {
		case R.id.titlebar_right_2: {
			DialogNormal dialog = new DialogNormal(
					GameGiftBagActivity.this, R.style.NoTitleDialog);
			dialog.setData(
					"规则说明",
					"领号，领取的礼包100%有效。\n\n礼包被领光，2小时后进入淘号。\n\n淘号，礼包码不一定有效，先用先得。",
					null, null);
			dialog.mButtonLayout.setVisibility(View.GONE);
			dialog.setContentGravity(Gravity.LEFT);
			dialog.show();
		}
			break;
		case R.id.code_box_btn: {
			// Without the login flag the dialog is shown and the tab, list and footer stay as they
			// were.
			if (!AppDataHelper.getInstance(this)
					.getBoolean("isLogin", false)) {
				showLoginDialog();
				break;
			}

			updateButtonState(mCodeBoxBtn, mCodeBoxLine);
			mCurrentAction = CODE_BOX;
			updateListData(mCodeBoxList);
			mFooterNoticeView.setVisibility(View.VISIBLE);
		}
			break;
		case R.id.get_code_btn: {
			updateButtonState(mGetCodeBtn, mGetCodeLine);
			mFooterNoticeView.setVisibility(View.GONE);
			mCurrentAction = GET_CODE;
			updateListData(mGetCodeList);
		}
			break;
		case R.id.pick_code_btn: {
			updateButtonState(mPickCodeBtn, mPickCodeLine);
			mFooterNoticeView.setVisibility(View.GONE);
			mCurrentAction = PICK_CODE;
			updateListData(mPickCodeList);
		}
			break;
		case R.id.titlebar_back_btn: {
			super.onBackPressed();
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Linear scan by id. On a match it also copies the stored code onto the passed item, so a row
	 * later sent to the detail screen carries the user's code. Example: item id 12 present in the
	 * code box returns true and fills item.libao_code.
	 */
	private boolean isGiftbagInCodeBox(GiftBagItem item) {
		for (GiftBagItem codeBoxItem : mCodeBoxList) {
			if (codeBoxItem.id == item.id) {
				item.libao_code = codeBoxItem.libao_code;
				return true;
			}
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent mIntent = new Intent();
		ComponentName comp = new ComponentName(this,
				GameGiftBagDetailActivity.class);
		// Reads the item through the list's own adapter, so the position is counted with the
		// header and footer views added to the list.
		GiftBagItem item = (GiftBagItem) parent.getAdapter().getItem(position);

		// An already-claimed gift on the claim tab opens with the CODE_BOX action, so the detail
		// screen treats it as owned rather than claimable.
		if (mCurrentAction == GET_CODE) {
			if (isGiftbagInCodeBox(item)) {
				mIntent.putExtra("action", CODE_BOX);
			} else {
				mIntent.putExtra("action", mCurrentAction);
			}
		} else {
			mIntent.putExtra("action", mCurrentAction);
		}

		mIntent.putExtra("giftbag_item", item);
		mIntent.setComponent(comp);
		startActivity(mIntent);
	}

	/**
	 * Shows whatever list was last passed to setListData; rows are recycled through a holder
	 * stored in each view's tag.
	 */
	class MyListViewAdapter extends BaseAdapter {
		List<GiftBagItem> mList;

		public MyListViewAdapter() {
			mList = new ArrayList<GiftBagItem>();
		}

		/**
		 * Copies elements one by one, so later field swaps by the tasks do not show until this is
		 * called again.
		 */
		public void setListData(List<GiftBagItem> list) {
			mList.clear();
			for (GiftBagItem item : list) {
				mList.add(item);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class MyViewHolder {
			TextView nameTextView;
			TextView validTimeTextView;
			TextView totalNumTextView;
			TextView numLabelTextView;
			RoundedImageView imageView;
			LinearLayout giftNumberLayout;
		}

		/**
		 * Recycled rows keep the previous row's visibility, text and background, so each branch
		 * below sets every property it depends on.
		 */
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyViewHolder holder;
			if (null == convertView) {
				convertView = LayoutInflater.from(GameGiftBagActivity.this)
						.inflate(R.layout.game_giftbag_listitem_view, parent,
								false);
				holder = new MyViewHolder();
				holder.nameTextView = (TextView) convertView
						.findViewById(R.id.giftbag_name);
				holder.imageView = (RoundedImageView) convertView
						.findViewById(R.id.giftbag_image);
				holder.validTimeTextView = (TextView) convertView
						.findViewById(R.id.gift_valid_time);
				holder.totalNumTextView = (TextView) convertView
						.findViewById(R.id.gift_total_number);
				holder.numLabelTextView = (TextView) convertView
						.findViewById(R.id.gift_total_number_label);
				holder.giftNumberLayout = (LinearLayout) convertView
						.findViewById(R.id.gift_number_layout);
				convertView.setTag(holder);
			} else {
				holder = (MyViewHolder) convertView.getTag();
			}

			GiftBagItem item = mList.get(position);
			holder.nameTextView.setText(item.title);
			holder.validTimeTextView.setText(item.over_time);

			ImageListener listener = ImageLoader.getImageListener(
					holder.imageView, R.drawable.default_icon_background,
					R.drawable.default_icon_background);

			int iconWidth = (int) getResources().getDimensionPixelSize(
					R.dimen.giftbag_icon_size);
			int iconHeight = (int) getResources().getDimensionPixelSize(
					R.dimen.giftbag_icon_size);
			// Replaces the icon URL on the item with a version sized to the icon dimension; if
			// verifyURL rejects it, the default background image is shown instead.
			item.icon = Commons.convertToScaledImgUrl(item.icon, iconWidth,
					iconHeight);
			if (Commons.verifyURL(item.icon))
				mImageLoader.get(item.icon, listener);
			else
				holder.imageView
						.setImageResource(R.drawable.default_icon_background);

			// The normal badge background is set on every bind because a recycled row may still
			// have the gray sold-out background.
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				holder.giftNumberLayout.setBackground(getResources().getDrawable(
						R.drawable.giftbag_numlabel_background));
			} else {
				holder.giftNumberLayout.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.giftbag_numlabel_background));
			}

			switch (mCurrentAction) {
			case CODE_BOX:
				convertView.findViewById(R.id.gift_number_layout).setVisibility(
						View.GONE);
				break;
			case GET_CODE:
				convertView.findViewById(R.id.gift_number_layout).setVisibility(
						View.VISIBLE);
				holder.numLabelTextView.setVisibility(View.VISIBLE);
				holder.totalNumTextView.setVisibility(View.VISIBLE);

				// Claimed gifts show only the claimed label and hide the count.
				if (isGiftbagInCodeBox(item)) {
					holder.numLabelTextView.setText("已领取");
					holder.totalNumTextView.setVisibility(View.GONE);
				} else {
					// Example: remain_count 37 shows the remaining label and "37"; a count of 0
					// switches to the gray badge and the sold-out label.
					if (item.remain_count != 0) {
						holder.numLabelTextView.setText("剩余:");
						holder.totalNumTextView.setText(String
								.valueOf(item.remain_count));

					} else {
						if(android.os.Build.VERSION.SDK_INT>=16){
							holder.giftNumberLayout.setBackground(getResources()
									.getDrawable(
											R.drawable.giftbag_numlabel_gray_background));
						}else{
							holder.giftNumberLayout.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.giftbag_numlabel_gray_background));
							}
						holder.numLabelTextView.setText("被领光了");
						holder.totalNumTextView.setVisibility(View.GONE);
					}
				}
				break;
			// The leftover-code tab shows each gift's total count rather than the remaining count.
			case PICK_CODE:
				convertView.findViewById(R.id.gift_number_layout).setVisibility(
						View.VISIBLE);
				holder.numLabelTextView.setVisibility(View.VISIBLE);
				holder.totalNumTextView.setVisibility(View.VISIBLE);
				holder.numLabelTextView.setText("总量:");
				holder.totalNumTextView.setVisibility(View.VISIBLE);
				holder.totalNumTextView.setText(String.valueOf(item.count));
				break;
			default:
				break;
			}
			return convertView;
		}
	}

	/**
	 * First load, started by loadGiftbag. Its result depends only on the gift-list request; a
	 * failed code box request still leaves success true.
	 */
	private class LoadInitialDataTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			// Picks the list from the tab selected when the task finishes, not when it started.
			if (result) {
				switch (mCurrentAction) {
				case CODE_BOX:
					updateListData(mCodeBoxList);
					break;
				case GET_CODE:
					updateListData(mGetCodeList);
					break;
				case PICK_CODE:
					updateListData(mPickCodeList);
					break;
				}
			} else {
				mLoadingView.hideLoadingImage();
				mLoadingView.setText(getResources().getString(R.string.loading_fail));
				mLoadingView.setStateImageResource(R.drawable.loading_fail);
				mLoadingView.showStateImage();
				// On failure the loading view becomes a retry target: a touch-down reloads, and
				// returning true consumes the whole gesture.
				mLoadingView.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							loadGiftbag();
							break;
						default:
							break;
						}
						return true;
					}
				});
			}
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// A fixed 300 ms pause before any request; an interrupt only skips the rest of the
				// pause.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The code box is fetched first so that mCodeBoxList is current when rows on the claim
			// tab check isGiftbagInCodeBox.
			if (AppDataHelper.getInstance(GameGiftBagActivity.this).getBoolean(
					"isLogin", false)) {
				getCodeBoxData();
			} 
			return getLibaoData();
		}
	}

	/**
	 * Runs on the background thread. It returns false on a null response or any JSON error and
	 * then leaves both public lists unchanged.
	 */
	private boolean getLibaoData() {
		final String url = CMSHelper.getLibaoList(this, mGameItem.id);
		final String response = HttpHelper.doHttpGet(url);

		LogHelper.d(TAG, url);

		if (null == response)
			return false;

		try {
			JSONObject jsonObj = new JSONObject(response);
			JSONArray giftList = jsonObj.getJSONArray("libao_list");

			List<GiftBagItem> getCodeList = new ArrayList<GiftBagItem>();
			List<GiftBagItem> pickCodeList = new ArrayList<GiftBagItem>();

			// Items whose status equals the claim label go to the claim-code list and those with
			// the leftover label to the pick-code list; any other status is dropped.
			for (int i = 0; i < giftList.length(); i++) {
				JSONObject obj = giftList.getJSONObject(i);
				GiftBagItem item = new GiftBagItem(obj);
				if (item.status.compareTo("领号") == 0) {
					getCodeList.add(item);
				} else if (item.status.compareTo("淘号") == 0) {
					pickCodeList.add(item);
				}
			}
			// Both lists are assigned only after the whole array parses, so a parse error part-way
			// never leaves half-filled lists.
			mGetCodeList = getCodeList;
			mPickCodeList = pickCodeList;
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns false without touching mCodeBoxList when no account is stored, so an earlier code
	 * box stays in place.
	 */
	private boolean getCodeBoxData() {
		AppDataHelper dataHelper;
		String response = null;
		String account = AppDataHelper.getInstance(this).getString("account",
				null);
		if (null == account) {
			return false;
		} else {

			// The request argument is a JSON object holding the account. It is RC4-encrypted with
			// the app key, Base64-encoded, URL-encoded as UTF-8 and sent with the stored sid.
			JSONObject arg = new JSONObject();
			dataHelper = AppDataHelper.getInstance(this);

			try {
				arg.put("account", dataHelper.getString("account", ""));

				byte[] enc = RC4Utils.encryptData(arg.toString().getBytes(),
						Commons.getRC4Key(getApplicationContext()));
				String base64Str = Base64Utils.encode(enc);
				String urlStr = null;
				urlStr = Commons.getURLCode(base64Str, "UTF-8");
				String sid = dataHelper.getString("sid", "");
				String url = CMSHelper.getMyLibaoCode(this, mGameItem.id,
						urlStr, sid);
				
				response = HttpHelper.doHttpGet(url);
			} catch (JSONException e) {
				e.printStackTrace();
				response = null;
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (null == response) {
				return false;
			} else {
				try {
					JSONObject jsonObj = new JSONObject(response);
					JSONArray giftList = jsonObj.getJSONArray("my_code_list");
					List<GiftBagItem> codeBoxList = new ArrayList<GiftBagItem>();
					for (int i = 0; i < giftList.length(); i++) {
						JSONObject obj = giftList.getJSONObject(i);
						GiftBagItem item = new GiftBagItem(obj);
						codeBoxList.add(item);
					}
					// Replaced only after a full parse, as in getLibaoData.
					mCodeBoxList = codeBoxList;
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
	}

	/**
	 * Same fetch as the first load, but failure shows a short toast and keeps the current list
	 * instead of switching to the error state.
	 */
	private class RefreshDataTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				switch (mCurrentAction) {
				case CODE_BOX:
					updateListData(mCodeBoxList);
					break;
				case GET_CODE:
					updateListData(mGetCodeList);
					break;
				case PICK_CODE:
					updateListData(mPickCodeList);
					break;
				}
			} else {
				GSToast toast = new GSToast(GameGiftBagActivity.this, "网络不给力~", Toast.LENGTH_SHORT);
				toast.show();
			}
			// Called on success and failure alike, so the pull-down header always stops its
			// spinner.
			mListView.onRefreshComplete();
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (AppDataHelper.getInstance(GameGiftBagActivity.this).getBoolean(
					"isLogin", false)) {
				getCodeBoxData();
			}
			return getLibaoData();
		}

	}

	/**
	 * Each pull starts a new task; there is no check for a task already running.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		new RefreshDataTask().execute();
	}
}
