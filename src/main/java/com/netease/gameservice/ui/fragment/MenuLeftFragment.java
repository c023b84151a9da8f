/*
 * Builds and drives a side menu panel: it fills a user header from stored login data, shows badges
 * for a pending update and unread messages, and opens other screens when rows are clicked.
 * onCreateView looks up the views, starts the glow animation, wires the listeners and, only when
 * the stored app type is 2, sets up a strip of up to three recently visited forum games. That
 * strip shares state across several methods: the game lookup built by getGameItems, the id list
 * filled by setLatelyGame, and the per-slot view arrays that the click and touch handlers index by
 * slot number. onResume refreshes the header and the message badge each time the panel returns to
 * the foreground.
 */
package com.netease.gameservice.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.MainForumActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.activity.FeedbackActivity;
import com.netease.gameservice.ui.activity.ForumMoreActivity;
import com.netease.gameservice.ui.activity.LoginActivity;
import com.netease.gameservice.ui.activity.MyMessageActivity;
import com.netease.gameservice.ui.activity.ServiceActivity;
import com.netease.gameservice.ui.activity.SettingActivity;
import com.netease.gameservice.ui.activity.UserInfoActivity;
import com.netease.gameservice.ui.widget.GlowAnimator;
import com.netease.gameservice.ui.widget.RoundImageView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.UpdateUtils;

import java.util.List;

/**
 * Serves as the single click listener for every menu row and routes clicks by view id in onClick.
 */
public class MenuLeftFragment extends Fragment implements View.OnClickListener {

    private final String TAG = MenuLeftFragment.class.getSimpleName();

    private ImageView mUpdateTipsImageView;
    private ImageView mMessageTipsImageView;
    private RoundImageView mAvatarImageView;
    private TextView mNickNameTextView;

    /**
     * Request code for the "more forums" screen; it is public because that screen is started
     * through the activity, so the activity's result handler must match it.
     */
    public static final int REQUEST_CODE = 1;

    private ImageLoader mImageLoader;//用于获取图片

    /**
     * The next four arrays hold three slots each, and index i refers to the same recent-game slot
     * in all of them. They are only allocated by setMoreForum when the app type is 2.
     */
    private RelativeLayout[] mLatelyGameLayout;

    private ImageView[] mLatelyGameIv;

    private TextView[] mLatelyGameTv;

    /**
     * Gray overlay shown over a slot's icon while that slot is pressed.
     */
    private ImageView[] mGrayGameIv;            //点击时图片变灰

    /**
     * Id of the game stored under "forum_game_id", or 0 when none is stored; 0 is treated as "no
     * current game".
     */
    private int mGameId = 0;
    /**
     * Recent game ids in display order; onLatelyClick reads slot i from this list, so it must
     * match what setLatelyGame last drew.
     */
    private List<Integer> mLatelyVisitGameIds;

    private ImageView mSurroundImageView;
    private GlowAnimator mGlowAnimator;

    /**
     * The order matters: initView must fill the view fields before initData and initListener touch
     * them, and setMoreForum needs the root view to find the recent-game slots.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_left, container, false);
        initView(view);
        initData();
        initListener(view);
        setMoreForum(view);
        return view;
    }

    /**
     * Runs on every resume, so returning from the login or message screens updates the header and
     * badge without rebuilding the view.
     */
    @Override
    public void onResume() {
        super.onResume();
        setUserInfo();
        setNoticeIcon();
    }

    private void initView(View view) {
        mAvatarImageView = (RoundImageView) view.findViewById(R.id.iv_avatar);
        mNickNameTextView = (TextView) view.findViewById(R.id.tv_nickname);
        mUpdateTipsImageView = (ImageView) view.findViewById(R.id.iv_update_tips);
        mMessageTipsImageView = (ImageView) view.findViewById(R.id.iv_message_tips);
        mSurroundImageView = (ImageView) view.findViewById(R.id.iv_surround);
    }

    /**
     * The update badge starts hidden in the layout and is only switched on here; the glow is
     * attached only when the layout contains the surround view.
     */
    private void initData() {
        if (UpdateUtils.isNeedUpdate(getActivity())) {
            mUpdateTipsImageView.setVisibility(View.VISIBLE);
        }
        if (mSurroundImageView != null) {
            mGlowAnimator = new GlowAnimator();
            mGlowAnimator.setGradientBaseColor(-1L);
            mGlowAnimator.setInitalAlpha(1);
            mGlowAnimator.setGlowAlphas(1, 0);
            mGlowAnimator.setGradientInnerRadiusRatio(0.9);
            mGlowAnimator.setAnimationPeriod(3000);
            mGlowAnimator.animate(mSurroundImageView);
        }
    }

    /**
     * Each touch listener only swaps the pressed look and returns false, so the event is not
     * consumed and the row's click listener still fires on release.
     */
    private void initListener(View view) {
        mAvatarImageView.setOnClickListener(this);
        view.findViewById(R.id.rlayout_service).setOnClickListener(this);
        view.findViewById(R.id.rlayout_notice).setOnClickListener(this);
        view.findViewById(R.id.rlayout_check_update).setOnClickListener(this);
        final ImageView settingImageView = (ImageView) view.findViewById(R.id.iv_setting);
        final TextView settingTextView = (TextView) view.findViewById(R.id.tv_settint);
        final ImageView feedBackImageView = (ImageView) view.findViewById(R.id.iv_feed_back);
        final TextView feedBackTextView = (TextView) view.findViewById(R.id.tv_feed_back);
        RelativeLayout settingLayout = (RelativeLayout) view.findViewById(R.id.rlayout_setting);
        settingLayout.setOnClickListener(this);
        settingLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Press shows the pressed icon and a darker label; both UP and CANCEL restore
                    // the normal look, so a finger sliding off the row does not leave it stuck
                    // pressed.
                    case MotionEvent.ACTION_DOWN:
                        settingImageView.setBackgroundResource(R.drawable.icon_set_pressed);
                        settingTextView.setTextColor(Color.parseColor("#444444"));
                        break;      
                    case MotionEvent.ACTION_UP:
                        settingImageView.setBackgroundResource(R.drawable.icon_set);               
                        settingTextView.setTextColor(getResources().getColor(
                                R.color.forum_main_text_gray_1));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        settingImageView.setBackgroundResource(R.drawable.icon_set);
                        settingTextView.setTextColor(getResources().getColor(
                                R.color.forum_main_text_gray_1));
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        RelativeLayout feedbackLayout = (RelativeLayout) view.findViewById(R.id.rlayout_feed_back);
        feedbackLayout.setOnClickListener(this);
        feedbackLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        feedBackImageView.setBackgroundResource(R.drawable.icon_feedback_pressed);
                        feedBackTextView.setTextColor(Color.parseColor("#444444"));
                        break;
                    case MotionEvent.ACTION_UP:
                        feedBackImageView.setBackgroundResource(R.drawable.icon_feedback);
                        feedBackTextView.setTextColor(getResources().getColor(
                                R.color.forum_main_text_gray_1));
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        feedBackImageView.setBackgroundResource(R.drawable.icon_feedback);
                        feedBackTextView.setTextColor(getResources().getColor(
                                R.color.forum_main_text_gray_1));
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Any app type other than 2, including the default -1 when the key is missing, leaves the
     * "more" section hidden and the slot arrays null.
     */
    private void setMoreForum(View view) {
        int appType = AppDataHelper.getInstance(getActivity()).getInt("app_type", -1);
        if (appType == 2) {
            view.findViewById(R.id.rlayout_more).setVisibility(View.VISIBLE);
        } else {
            return;
        }
        mLatelyGameLayout = new RelativeLayout[3];
        mLatelyGameIv = new ImageView[3];
        mLatelyGameTv = new TextView[3];
        mGrayGameIv = new ImageView[3];
        mLatelyGameLayout[0] = (RelativeLayout) view.findViewById(R.id.rlayout_late_forum1);
        mLatelyGameLayout[1] = (RelativeLayout) view.findViewById(R.id.rlayout_late_forum2);
        mLatelyGameLayout[2] = (RelativeLayout) view.findViewById(R.id.rlayout_late_forum3);
        mLatelyGameIv[0] = (ImageView) view.findViewById(R.id.iv_late_forum1);
        mLatelyGameIv[1] = (ImageView) view.findViewById(R.id.iv_late_forum2);
        mLatelyGameIv[2] = (ImageView) view.findViewById(R.id.iv_late_forum3);
        mLatelyGameTv[0] = (TextView) view.findViewById(R.id.tv_late_forum1);
        mLatelyGameTv[1] = (TextView) view.findViewById(R.id.tv_late_forum2);
        mLatelyGameTv[2] = (TextView) view.findViewById(R.id.tv_late_forum3);
        mGrayGameIv[0] =  (ImageView) view.findViewById(R.id.iv_gray_forum1);
        mGrayGameIv[1] =  (ImageView) view.findViewById(R.id.iv_gray_forum2);
        mGrayGameIv[2] =  (ImageView) view.findViewById(R.id.iv_gray_forum3);
        view.findViewById(R.id.rlayout_more_forum).setOnClickListener(this);
        // Slots start INVISIBLE, so they receive no clicks until setLatelyGame shows one that has
        // a matching id.
        for (int i = 0; i < mLatelyGameLayout.length; i++) {
            mLatelyGameLayout[i].setOnClickListener(this);
            mLatelyGameLayout[i].setVisibility(View.INVISIBLE);
            mLatelyGameLayout[i].setOnTouchListener(new MyOnTouchListener(i));
        }
        // The image loader shares the application's Volley queue and a shared LRU cache. It must
        // exist before setLatelyGame requests icons, and getGameItems must fill the lookup first.
        RequestQueue requestQueue = ((GameServiceApplication) getActivity()
                .getApplicationContext()).getVolleyRequestQueue();
        mImageLoader = new ImageLoader(requestQueue,
                ImageLruCache.getInstance(getActivity()));
        getGameItems();
        setLatelyGame();
    }

    /**
     * Reloads the current game id and the stored recent list. The current game is then moved out
     * of its old position and handed back to ForumHelper with a limit of 3, and up to three slots
     * are drawn from the resulting list. Example: current id 7 and stored list [3,7,5] gives [3,5]
     * after the removal loop, and the list that addItemToLateLy leaves behind is what gets drawn.
     */
    public void setLatelyGame() {
        mGameId = AppDataHelper.getInstance(getActivity()).getInt("forum_game_id", 0);
        mLatelyVisitGameIds = ForumHelper.getLateVisitGameIds(getActivity(), true);
        int i = 0;
        // With no current game (0), the stored list is shown unchanged.
        if (mGameId != 0) {
            for (i = 0; i < mLatelyVisitGameIds.size(); i++) {
                // Compares int values; only the first match is removed, because the loop breaks
                // right after removing it.
                if (mLatelyVisitGameIds.get(i).intValue() == mGameId) {
                    mLatelyVisitGameIds.remove(i);
                    break;
                }
            }
            ForumHelper.addItemToLateLy(getActivity(), mGameId, mLatelyVisitGameIds, 3, true);
        }
        // Both bounds apply: a list with more than three ids still fills only three slots. A slot
        // whose id is missing from the lookup stays clickable but shows no icon or label.
        for (i = 0; i < mLatelyVisitGameIds.size() && i < 3; i++) {
            mLatelyGameLayout[i].setVisibility(View.VISIBLE);
            int id = mLatelyVisitGameIds.get(i).intValue();
            GameItem gameItem = mGameSparseArray.get(id);
            if (gameItem != null) {
                // The default background is shown while the icon loads and also if loading fails.
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(mLatelyGameIv[i],
                        R.drawable.default_icon_background, R.drawable.default_icon_background);
                mImageLoader.get(gameItem.img, listener);
                mLatelyGameTv[i].setText(gameItem.name);
                mLatelyGameIv[i].setVisibility(View.VISIBLE);
                mLatelyGameTv[i].setVisibility(View.VISIBLE);
            } else {
                mLatelyGameIv[i].setVisibility(View.INVISIBLE);
                mLatelyGameTv[i].setVisibility(View.INVISIBLE);
            }
        }
        // After the loop, i counts the filled slots. Example: with one id, i is 1, so slots 1 and
        // 2 have their icon and label hidden.
        if (i < 3) {
            for (int j = i; j < 3; j++) {
                mLatelyGameIv[j].setVisibility(View.INVISIBLE);
                mLatelyGameTv[j].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Ids without a case fall through and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlayout_notice:
                onNoticePressed();
                break;
            case R.id.iv_avatar:
                onAvatarPressed();
                break;
            case R.id.rlayout_more_forum:
                onMoreClick();
                break;
            case R.id.rlayout_late_forum1:
                onLatelyClick(0);
                break;
            case R.id.rlayout_late_forum2:
                onLatelyClick(1);
                break;
            case R.id.rlayout_late_forum3:
                onLatelyClick(2);
                break;
            case R.id.rlayout_service:
                onServicePressed();
                break;
            case R.id.rlayout_check_update:
                onCheckUpdatePressed();
                break;
            case R.id.rlayout_setting:
                onSettingPressed();
                break;
            case R.id.rlayout_feed_back:
                onFeedBackPressed();
                break;
        }
    }

    /**
     * The stored "isLogin" flag, defaulting to false, chooses between the login screen and the
     * user info screen.
     */
    private void onAvatarPressed() {
        AppDataHelper dataHelper = AppDataHelper.getInstance(getActivity()
                .getApplicationContext());
        if (!dataHelper.getBoolean("isLogin", false)) {
            getActivity().startActivity(
                    Commons.getIntent(getActivity(), LoginActivity.class));
        } else {
            getActivity().startActivity(
                    Commons.getIntent(getActivity(), UserInfoActivity.class));
        }
    }

    private void onNoticePressed() {
        Intent intent = new Intent(getActivity(), MyMessageActivity.class);
        getActivity().startActivity(intent);
    }

    private void onServicePressed() {
        Intent intent = new Intent(getActivity(), ServiceActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * The badge is hidden as soon as a check is requested, whatever that check finds.
     */
    private void onCheckUpdatePressed() {
        UpdateUtils.checkVersion(getActivity(), true);
        mUpdateTipsImageView.setVisibility(View.GONE);
    }

    private void onSettingPressed() {
        Intent intent = new Intent(getActivity(), SettingActivity.class);
        getActivity().startActivity(intent);
    }

    private void onFeedBackPressed() {
        Intent intent = new Intent(getActivity(), FeedbackActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Logged-in users get their stored avatar and nickname. Everyone else gets the default avatar
     * and a prompt to log in.
     */
    private void setUserInfo() {
        if (AppDataHelper.getInstance(getActivity()).getBoolean("isLogin", false)) {
            Commons.setAvatar(getActivity(), mAvatarImageView, 
                    R.drawable.avatar_default_2);
            mNickNameTextView.setText(Commons.getNickname(getActivity()));
        } else {
            mAvatarImageView.setImageResource(R.drawable.avatar_default_2);
            mNickNameTextView.setText(getResources().getString(R.string.login_right_now));
        }
        
    }

    /**
     * "readMessage" defaults to true, so with the key missing the unread badge stays hidden.
     */
    private void setNoticeIcon() {
        if (AppDataHelper.getInstance(getActivity()).getBoolean("readMessage", true)) {
            mMessageTipsImageView.setVisibility(View.GONE);
        } else {
            mMessageTipsImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Started from the activity rather than the fragment, so the result goes to the activity's
     * onActivityResult and not to this fragment's.
     */
    private void onMoreClick() {
        Intent i = new Intent(getActivity(), ForumMoreActivity.class);
        getActivity().startActivityForResult(i, REQUEST_CODE);
    }

    /**
     * Slot i is only clickable once setLatelyGame has made it visible, which happens only when the
     * list has more than i entries, so the get does not run past the end. The switch itself is
     * delegated to the hosting activity, which must be a MainForumActivity.
     */
    private void onLatelyClick(int i) {
        int id = mLatelyVisitGameIds.get(i).intValue();
        if (mGameId != id) {
            mGameId = id;
        }
        ((MainForumActivity) getActivity()).onSwitchGame(id, true);
    }

    /**
     * Lookup from game id to item, limited to the games listed under "forum_dingzhi_game_ids";
     * setLatelyGame resolves slot ids through it.
     */
    private SparseArray<GameItem> mGameSparseArray;

    /**
     * Parses the stored comma-separated id string, checks at most its first 10 entries, and keeps
     * only ids the application already knows. Example: "4,x,9" parses 4, skips "x" through the
     * caught NumberFormatException, and parses 9. Each is kept only if the application's array has
     * it. A missing key leaves the lookup empty, so every slot shows no icon or label.
     */
    private void getGameItems() {
        GameServiceApplication app = ((GameServiceApplication) getActivity()
                .getApplicationContext());
        SparseArray<GameItem> gameItemArray = app.getGameSparseArray();
        mGameSparseArray = new SparseArray<GameItem>();
        String dingzhiGameStr = AppDataHelper.getInstance(getActivity()).
                getString("forum_dingzhi_game_ids", null);
        if (dingzhiGameStr != null) {
            String[] ids = dingzhiGameStr.split(",");
            for (int i = 0; i < ids.length && i < 10; i++) {
                int id = 0;
                try {
                    id = Integer.parseInt(ids[i]);  
                    GameItem gameItem = gameItemArray.get(id);
                    if (gameItem != null) {
                        // Keyed by the item's own id rather than the parsed value.
                        mGameSparseArray.put(gameItem.id, gameItem);
                    }
                } catch (NumberFormatException e) {
                }
            }
        }

    }


    /**
     * Per-slot touch feedback. The index ties the listener to its entries in the slot arrays, and
     * it returns false so the slot's click still reaches onClick.
     */
    class MyOnTouchListener implements View.OnTouchListener {
        private int index;

        public MyOnTouchListener(int i) {
            super();
            index = i;
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The gray overlay and darker label show only while pressed; UP and CANCEL both
                // restore the normal state.
                mGrayGameIv[index].setVisibility(View.VISIBLE);
                mLatelyGameTv[index].setTextColor(Color.parseColor("#444444"));
                break;            
            case MotionEvent.ACTION_UP:
                mGrayGameIv[index].setVisibility(View.INVISIBLE);
                mLatelyGameTv[index].setTextColor(getResources().getColor(
                        R.color.forum_main_text_gray_1));
                break;
            case MotionEvent.ACTION_CANCEL:
                mGrayGameIv[index].setVisibility(View.INVISIBLE);
                mLatelyGameTv[index].setTextColor(getResources().getColor(
                        R.color.forum_main_text_gray_1));
                break;
            default:
                break;
            }
            return false;
        }
    }
}
