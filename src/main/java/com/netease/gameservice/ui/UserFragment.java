/*
 * User tab: shows the avatar and nickname, or a login prompt, according to the stored "isLogin"
 * flag, a red dot for unread messages, and a banner for the selected game. onCreateView inflates
 * the layout, finds the views, records the selected game, loads its banner and wires the click
 * handlers. onResume refreshes the login state and red dots, and reloads the banner only when the
 * selected game's id has changed. The avatar and the login text open the login screen or the
 * user-info screen according to the flag read at click time; the other rows open the message,
 * collect, settings and feedback screens.
 */
package com.netease.gameservice.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameConfigItem;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

public class UserFragment extends Fragment {

	private View mUserFragmentView;
	private static final String TAG = "UserFragment";
	/**
	 * The game whose banner is shown; onResume compares it with the current selection.
	 */
	private GameItem mGameItem;
	
	private ImageView mAvatarIv, mMyMessageRedDot,
			mMyCollectRedDot, mSettingRedDot;
	private RelativeLayout mMessageLayout, mCollectLayout, mSettingLayout,
			mFeedbackLayout;
	private TextView mLoingTv ;
	private NetworkImageView mAvatarBgIv;
	private ImageLoader mImageLoader;

	/**
	 * Fragment 创建view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mUserFragmentView = inflater.inflate(R.layout.user_fragment_layout,
				container, false);
		// The views must be found before initBanner and setListener use them.
		initView();
		mGameItem = Tools.getSelectedGameItem(getActivity());
		initBanner();
		setListener();
		LogHelper.i(TAG, "=============>onCreateView");
		return mUserFragmentView;
	}

	@Override
	public void onResume() {
		setLoginState();
		setRedDot();
		
		// 刷新游戏头部背景图
		GameItem game = Tools.getSelectedGameItem(getActivity());
		// The banner is reloaded only when both games are known and their ids differ.
		if (game != null && mGameItem != null ) {
			if (mGameItem.id != game.id) {
				mGameItem = game;
				initBanner();
			}
		}
		super.onResume();
	}

	/**
	 * Fragment 隐藏变为显示或显示变为隐藏
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Runs both when the fragment is hidden and when it is shown again, so the message dot
		// stays current.
		setRedDot();
		super.onHiddenChanged(hidden);
	}

	/**
	 * 登陆或注销状态
	 */
	private void setLoginState() {
		// No stored flag counts as logged out.
		boolean isLogin = AppDataHelper.getInstance(getActivity()).getBoolean(
				"isLogin", false);
		if (isLogin) { // 登陆状态
			Tools.setAvatar(getActivity(), mAvatarIv);
			mLoingTv.setText(Tools.getNickname(getActivity()));

		} else { // 注销状态
			mAvatarIv.setImageResource(R.drawable.avatar_default);
			mLoingTv.setText(getResources().getString(R.string.login_right_now));
		}
	}

	/**
	 * 设置红点
	 */
	private void setRedDot() {
		// No stored flag counts as read, so the dot stays hidden.
		boolean readMessage = AppDataHelper.getInstance(getActivity())
				.getBoolean("readMessage", true);
		// 消息
		if (readMessage) { // 已读状态
			mMyMessageRedDot.setVisibility(View.GONE);
		} else { // 未读状态
			mMyMessageRedDot.setVisibility(View.VISIBLE);
		}
		// 收藏
		mMyCollectRedDot.setVisibility(View.GONE);
		// 设置
		mSettingRedDot.setVisibility(View.GONE);
	}

	/**
	 * 初始化界面中的控件
	 */
	private void initView() {
		mMessageLayout = (RelativeLayout) mUserFragmentView
				.findViewById(R.id.my_message_layout);
		mCollectLayout = (RelativeLayout) mUserFragmentView
				.findViewById(R.id.my_collect_layout);
		mSettingLayout = (RelativeLayout) mUserFragmentView
				.findViewById(R.id.setting_layout);
		mFeedbackLayout = (RelativeLayout) mUserFragmentView
				.findViewById(R.id.rlayout_userfragment_feedbacklayout);
		mAvatarIv = (ImageView) mUserFragmentView
				.findViewById(R.id.user_head_image);
		mLoingTv = (TextView) mUserFragmentView
				.findViewById(R.id.user_login_textview);
		mMyMessageRedDot = (ImageView) mUserFragmentView
				.findViewById(R.id.my_message_red_dot);
		mMyCollectRedDot = (ImageView) mUserFragmentView
				.findViewById(R.id.my_collect_red_dot);
		mSettingRedDot = (ImageView) mUserFragmentView
				.findViewById(R.id.setting_red_dot);
		mAvatarBgIv = (NetworkImageView) mUserFragmentView.findViewById(R.id.iv_user_avatar_background);

	}
	
	/**
	 * 初始化游戏头部背景图
	 */
	private void initBanner() {
		// With no selected game, only the default background is shown.
		if (mGameItem == null) {
			mAvatarBgIv.setBackgroundResource(R.drawable.default_img_background);
		} else {

			// Builds a Volley ImageLoader from the app's shared request queue and the shared image
			// cache.
			RequestQueue volleyRequestQueue = ((GameServiceApplication) getActivity()
					.getApplicationContext()).getVolleyRequestQueue();
			mImageLoader = new ImageLoader(volleyRequestQueue,
					ImageLruCache.getInstance(getActivity()));

			SQLiteDatabase database = DBHelper.getDatabase(getActivity());
			// Selects the top-level (parent_id=0) rows of the selected game whose type is "发现",
			// reading only the image URL and the template.
			Cursor cursor = database.query(" `game_config` ",
					new String[] { "img", "template" },
					"game_id=? and parent_id=0 and type=?", new String[] {
							Integer.toString(mGameItem.id), "发现" }, null,
					null, null);
			while (cursor.moveToNext()) {
				GameConfigItem item = new GameConfigItem();
				item.img = cursor.getString(0);
				item.template = cursor.getString(1);

				// Only "banner" rows set the image; if several match, each one sets it in turn and
				// the last one read stays.
				if (item.template.compareTo("banner") == 0) {
					int imgWidth = getResources().getDimensionPixelSize(
							R.dimen.discover_banner_image_width);
					int imgHeight = getResources().getDimensionPixelSize(
							R.dimen.discover_banner_image_height);
					// Rewrites the URL so it asks for an image scaled to the discover banner's
					// width and height in pixels.
					item.img = Tools.convertToScaledImgUrl(item.img, imgWidth,
							imgHeight);
					
					LogHelper.d(TAG, item.img);

					if (Tools.verifyURL(item.img)) {
						// 检查URL的有效性
						mAvatarBgIv.setImageUrl(item.img, mImageLoader);
					} else {
						mAvatarBgIv.setBackgroundResource(R.drawable.default_img_background);
					}
				}
			}

		}
	}

	/**
	 * 设置各个控件监听器
	 */
	private void setListener() {
		// 头像监听
		mAvatarIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is read at click time, so a login or logout made since the last resume
				// is taken into account.
				boolean isLogin = AppDataHelper.getInstance(
						getActivity().getApplicationContext()).getBoolean(
						"isLogin", false);
				if (!isLogin) { // 注销状态
					getActivity().startActivity(
							Tools.getIntent(getActivity(), LoginActivity.class));
				} else { // 登陆状态
					getActivity().startActivity(
							Tools.getIntent(getActivity(), UserInfoActivity.class));

				}
			}
		});
		// 我的消息监听
		mMessageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getActivity().startActivity(
						Tools.getIntent(getActivity(), MyMessageActivity.class));

			}
		});
		// 我的收藏监听
		mCollectLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getActivity().startActivity(
						Tools.getIntent(getActivity(), MyCollectActivity.class));
			}
		});
		// 设置监听
		mSettingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getActivity().startActivity(
						Tools.getIntent(getActivity(), SettingActivity.class));

			}
		});
		// 意见反馈
		mFeedbackLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				feedbackOnClick();
			}
		});
		
		 // 登陆监听
        mLoingTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Does the same as the avatar click: opens the login screen when logged out, and
                // user info otherwise.
                boolean isLogin = AppDataHelper
                        .getInstance(getActivity().getApplicationContext()).getBoolean("isLogin", false);
                if (!isLogin) { // 注销状态
                    getActivity().startActivity(
                            Tools.getIntent(getActivity(), LoginActivity.class));
                } else { // 登陆状态
                    getActivity().startActivity(
                            Tools.getIntent(getActivity(),
                                    UserInfoActivity.class));

                }
            }
        });
	}

	/**
	 * 跳转到意见反馈界面
	 */
	private void feedbackOnClick() {
		getActivity().startActivity(
				Tools.getIntent(getActivity(), FeedbackActivity.class));
	}
}
