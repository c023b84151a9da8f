/*
 * Builds the user-center screen. On creation it caches its views, reads the selected game, loads a
 * header image for that game and wires click handlers that open the login, profile, message,
 * collection, settings and feedback screens. Resume and hide/show refresh the login text, avatar
 * and message red dot from AppDataHelper flags. The header image is reloaded only when the
 * selected game's id changes. initView must run before initBanner, setListener or any refresh,
 * since they all dereference the view fields it fills.
 */
package com.netease.gameservice.ui.fragment;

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
import com.netease.gameservice.ui.activity.FeedbackActivity;
import com.netease.gameservice.ui.activity.LoginActivity;
import com.netease.gameservice.ui.activity.MyCollectActivity;
import com.netease.gameservice.ui.activity.MyMessageActivity;
import com.netease.gameservice.ui.activity.SettingActivity;
import com.netease.gameservice.ui.activity.UserInfoActivity;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;

/**
 * Summary: User center fragment.
 * @see Fragment
 */
public class UserFragment extends Fragment {

    /**
     * Log tag passed to LogHelper in onCreateView and initBanner.
     */
    private final static String TAG = "UserFragment";

    /** View of the whole fragment layout. */
    private View mUserFragmentView;

    /** The message, collect, setting and feedback layouts. */
    private RelativeLayout mMessageLayout, mCollectLayout, mSettingLayout,
            mFeedbackLayout;

    /** Avatar of the user. */
    private ImageView mAvatarIv;

    /**
     * Shows the nickname when logged in, otherwise the login prompt; tapping it behaves like
     * tapping the avatar.
     */
    private TextView mLoingTv;

    /** Red dot of three buttons. */
    private ImageView mMyMessageRedDot, mMyCollectRedDot, mSettingRedDot;

    /**
     * Header image, filled by initBanner from the game's banner config row or given the default
     * background.
     */
    private NetworkImageView mAvatarBgIv;
    /**
     * Created anew on each initBanner call with a selected game, sharing the application's Volley
     * queue and the ImageLruCache instance.
     */
    private ImageLoader mImageLoader;
    /**
     * Game whose header was last loaded; onResume compares its id with the current selection to
     * decide whether to reload.
     */
    private GameItem mGameItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mUserFragmentView = inflater.inflate(R.layout.user_fragment_layout,
                container, false);
        // Must come before initBanner and setListener, which both use the fields it assigns.
        initView();

        // The selection may be null, in which case initBanner shows the default background.
        mGameItem = Commons.getSelectedGameItem(getActivity());
        initBanner();
        setListener();
        LogHelper.i(TAG, "=============>onCreateView");
        return mUserFragmentView;
    }

    @Override
    public void onResume() {
        // Login state and red dot are re-read on every resume, so changes made in other screens
        // show on return.
        setLoginState();
        setRedDot();
        GameItem item = Commons.getSelectedGameItem(getActivity());
        // Both items must be non-null; a change from game id 3 to 5 triggers initBanner, while the
        // same id leaves the loaded image untouched.
        if (item != null && mGameItem != null) {
            if (mGameItem.id != item.id) {
                mGameItem = item;
                initBanner();
            }
        }

        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Fragments switched by show/hide get this callback instead of onResume, so the red dot is
        // refreshed here as well.
        setRedDot();
        super.onHiddenChanged(hidden);
    }

    /**
	 * Set the login state.
	 */
    private void setLoginState() {
        AppDataHelper appDataHelper = AppDataHelper
                .getInstance(getActivity());

        // isLogin defaults to false, so a missing flag counts as logged out.
        if (appDataHelper.getBoolean("isLogin", false)) {
            Commons.setAvatar(getActivity(), mAvatarIv);
            mLoingTv.setText(Commons.getNickname(getActivity()));
        } else {
            mAvatarIv.setImageResource(R.drawable.avatar_default);
            mLoingTv.setText(getResources().getString(R.string.login_right_now));
        }
    }

    /**
     * Set the red dot.
     */
    private void setRedDot() {
        AppDataHelper appDataHelper = AppDataHelper.getInstance(getActivity());

        // readMessage defaults to true, so the dot appears only when the flag was stored as false.
        if (appDataHelper
                .getBoolean("readMessage", true)) {// read
            mMyMessageRedDot.setVisibility(View.GONE);
        } else {// unread
            mMyMessageRedDot.setVisibility(View.VISIBLE);
        }
        // The collect and setting dots are always hidden.
        mMyCollectRedDot.setVisibility(View.GONE);
        mSettingRedDot.setVisibility(View.GONE);
    }

    /**
     * Init the view of the fragment.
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

        mAvatarBgIv = (NetworkImageView) mUserFragmentView
                .findViewById(R.id.iv_user_avatar_background);
    }

    private void initBanner() {
        // With no selected game no query runs and the header keeps the default background.
        if(mGameItem == null) {
            mAvatarBgIv.setBackgroundResource(R.drawable.default_img_background);
        } else {

            RequestQueue mRequestQueue = ((GameServiceApplication) getActivity().getApplicationContext())
            .getVolleyRequestQueue();
            mImageLoader = new ImageLoader(mRequestQueue, ImageLruCache.getInstance(getActivity()));

            Cursor cursor;
            SQLiteDatabase db;
            db = DBHelper.getDatabase(getActivity());
            // Selects top-level (parent_id=0) config rows for this game with the given type value;
            // the columns come back as img then template and are read by index 0 and 1 below.
            cursor = db.query(
                    " `game_config` ",
                    new String[] { "img", "template" },
                    "game_id=? and parent_id=0 and type=?",
                    new String[] { Integer.toString(mGameItem.id), "发现"}, null, null, null);

            // Each row whose template is banner is applied in turn, so with several such rows the
            // last one's URL ends up in the view.
            while (cursor.moveToNext()) {
                GameConfigItem item = new GameConfigItem();
                item.img = cursor.getString(0);
                item.template = cursor.getString(1);
                if(item.template.compareTo("banner") == 0) {
                    int width = getResources().getDimensionPixelSize(R.dimen.discover_banner_image_width);
                    int height = getResources().getDimensionPixelSize(R.dimen.discover_banner_image_height);
                    // The stored URL is rewritten by Commons.convertToScaledImgUrl using the
                    // banner's pixel width and height from dimension resources.
                    item.img = Commons.convertToScaledImgUrl(item.img, width, height);
                    LogHelper.d(TAG, item.img);
                    // A URL that fails verifyURL gets the default background instead of a network
                    // load.
                    if(Commons.verifyURL(item.img)) {
                        mAvatarBgIv.setImageUrl(item.img, mImageLoader);
                    } else {
                        mAvatarBgIv.setBackgroundResource(R.drawable.default_img_background);
                    }
                }
            }
        }
    }

    /**
     * Set the listeners of layouts and buttons.
     */
    private void setListener() {
        mAvatarIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppDataHelper appDataHelper = AppDataHelper
                        .getInstance(getActivity().getApplicationContext());
                // Not logged in opens the login screen, otherwise the user info screen; the
                // nickname label below applies the same rule.
                if (!appDataHelper.getBoolean("isLogin", false)) {
                    getActivity().startActivity(
                            Commons.getIntent(getActivity(), LoginActivity.class));
                } else {
                    getActivity().startActivity(
                            Commons.getIntent(getActivity(), UserInfoActivity.class));
                }
            }
        });

        // Message, collection and settings taps open their screens unconditionally, whatever the
        // login state.
        mMessageLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                getActivity().startActivity(
                        Commons.getIntent(getActivity(), MyMessageActivity.class));
            }

        });

        mCollectLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                getActivity().startActivity(
                        Commons.getIntent(getActivity(), MyCollectActivity.class));
            }

        });

        mSettingLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                getActivity().startActivity(
                        Commons.getIntent(getActivity(), SettingActivity.class));
            }

        });

        mFeedbackLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                feedbackOnClick();
            }
        });

        mLoingTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppDataHelper appDataHelper = AppDataHelper.getInstance(getActivity().getApplicationContext());
                if (!appDataHelper.getBoolean("isLogin", false)) {
                    getActivity().startActivity(
                            Commons.getIntent(getActivity(), LoginActivity.class));
                }else {
                    getActivity().startActivity(
                            Commons.getIntent(getActivity(), UserInfoActivity.class));
                }                
            }
        });
    }

    /**
     * Opens the feedback screen; called from the feedback layout's click handler.
     */
    private void feedbackOnClick() {
        getActivity().startActivity(Commons.getIntent(getActivity(), FeedbackActivity.class));
    }

}
