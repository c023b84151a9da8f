/*
 * Shows up to ten game icons for the game ids stored as a comma-separated list under
 * "forum_dingzhi_game_ids", matched against the application's game list. Tapping an icon first
 * plays a scale animation. The animation's end then starts GetGameConfigTask, which shows a
 * loading dialog and fetches that game's config in the background. On success, the chosen game is
 * saved to preferences and MainForumActivity replaces this screen. If "first_init_success" is
 * false, only a failure state is shown, and no icons or listeners are set up.
 */
package com.netease.gameservice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.CMSHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ImageLruCache;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;

public class SelectForumActivity extends Activity implements View.OnClickListener {
    private final String TAG = SelectForumActivity.class.getSimpleName();
    private Dialog mDialog;
    private List<GameItem> mGameList;
    private List<RoundedImageView> mIconList;
    private ImageLoader mImageLoader;
    /**
     * Time of the last back press that showed the exit tip; starting at 0 makes the first press
     * always show it.
     */
    private long mExitTime = 0;
    private AppDataHelper mAppDataHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_forum);

        boolean init_success = AppDataHelper.getInstance(getApplicationContext()).getBoolean("first_init_success",
                false);
        // initView must run before initData and initListener, because both use mIconList.
        if (init_success) {
            initView();
            initData();
            initListener();
        } else {
            findViewById(R.id.rlayout_main).setVisibility(View.GONE);
            LoadingWidget loadingWidget = (LoadingWidget) findViewById(R.id.widget_loading);
            loadingWidget.setVisibility(View.VISIBLE);
            loadingWidget.showEmptyLayout("初始化失败，请确认网络后重启");
            loadingWidget.setStateImageResource(R.drawable.loading_fail);
        }
    }

    /**
     * Collects the ten icon views in order, so the list index i matches the game shown at
     * mGameList index i and the index passed to onIconPressed.
     */
    private void initView() {
        mIconList = new ArrayList<RoundedImageView>();
        mIconList.add((RoundedImageView) findViewById(R.id.riv_icon1));
        mIconList.add((RoundedImageView) findViewById(R.id.riv_icon2));
        mIconList.add((RoundedImageView) findViewById(R.id.riv_icon3));
        mIconList.add((RoundedImageView) findViewById(R.id.riv_icon4));
        mIconList.add((RoundedImageView) findViewById(R.id.riv_icon5));
        mIconList.add((RoundedImageView) findViewById(R.id.riv_icon6));
        mIconList.add((RoundedImageView) findViewById(R.id.riv_icon7));
        mIconList.add((RoundedImageView) findViewById(R.id.riv_icon8));
        mIconList.add((RoundedImageView) findViewById(R.id.riv_icon9));
        mIconList.add((RoundedImageView) findViewById(R.id.riv_icon10));
    }

    private void initData() {

        mAppDataHelper = AppDataHelper.getInstance(this);
        mImageLoader = new ImageLoader(((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue(),
                ImageLruCache.getInstance(this));

        mGameList = getGameList();
        setGameData();
    }

    private void initListener() {
        for (RoundedImageView riv : mIconList) {
            riv.setOnClickListener(this);
        }
    }

    /**
     * Keeps the order of the stored ids. An id that is not a number, or that matches no game, is
     * skipped, and a repeated id adds the same game again. For example, "3,x,7" yields the games
     * with ids 3 and 7 when both exist.
     */
    private List<GameItem> getGameList() {
        List<GameItem> resultGameList = new ArrayList<GameItem>();
        String gameIds = mAppDataHelper.getString("forum_dingzhi_game_ids", null);
        if (gameIds!=null && !gameIds.isEmpty()) {
            String[] game_ids_array = gameIds.split(",");
            List<GameItem> gameList = ((GameServiceApplication) getApplicationContext()).getGameList();
            for (int i = 0; i < game_ids_array.length; ++i) {
                try {
                    int id = Integer.valueOf(game_ids_array[i]);
                    for (GameItem item : gameList) {
                        if (item.id == id) {
                            resultGameList.add(item);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return resultGameList;
    }

    private void setGameData() {
        // Only ten icon views exist, so extra games are dropped. Only icons with a game are made
        // visible here.
        if (mGameList.size() > 10) {
            mGameList = mGameList.subList(0, 10);
        }
        for (int i = 0; i < mGameList.size(); ++i) {
            mIconList.get(i).setVisibility(View.VISIBLE);
            setImageWithUrl(mGameList.get(i).img, mIconList.get(i));
        }
    }

    @Override
    public void onClick(View v) {
        // The icon dispatch runs only when the scale-up animation ends, so the config request
        // starts after the animation.
        animateClickView(v, new ClickAnimation() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.riv_icon1:
                    onIconPressed(0);
                    break;
                case R.id.riv_icon2:
                    onIconPressed(1);
                    break;
                case R.id.riv_icon3:
                    onIconPressed(2);
                    break;
                case R.id.riv_icon4:
                    onIconPressed(3);
                    break;
                case R.id.riv_icon5:
                    onIconPressed(4);
                    break;
                case R.id.riv_icon6:
                    onIconPressed(5);
                    break;
                case R.id.riv_icon7:
                    onIconPressed(6);
                    break;
                case R.id.riv_icon8:
                    onIconPressed(7);
                    break;
                case R.id.riv_icon9:
                    onIconPressed(8);
                    break;
                case R.id.riv_icon10:
                    onIconPressed(9);
                    break;
                default:
                    break;
                }
            }
        });
    }

    private void onIconPressed(int index) {
        // The index comes from the tapped view's position among the ten icons, so it always refers
        // to a game that setGameData made visible.
        new GetGameConfigTask(mGameList.get(index)).execute();
    }

    /**
     * Loads one game's config off the UI thread. The constructor runs on the caller's thread and
     * shows the shared mDialog, which onPostExecute dismisses.
     */
    private class GetGameConfigTask extends AsyncTask<Void, Void, Boolean> {
        private GameItem mGameItem;

        public GetGameConfigTask(GameItem gameItem) {
            this.mGameItem = gameItem;

            mDialog = DialogWithProgressbar.createLoadingDialog(SelectForumActivity.this, "加载中...");
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // CMSHelper.doGetGameConfig reports success as a Boolean; a null result is treated as
            // failure in onPostExecute.
            return CMSHelper.doGetGameConfig(mGameItem.id, SelectForumActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                mDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result!=null && result) {
                // Saves the game as both the forum game and the selected game, then leaves this
                // screen.
                mAppDataHelper.putInt("forum_game_id", mGameItem.id);
                mAppDataHelper.putInt("select_game_id", mGameItem.id);
                mAppDataHelper.putString("game_current_game_name", mGameItem.name);
                goToMainForum();
            } else {
                Commons.showTips(SelectForumActivity.this, "加载内容失败，请重试");
            }
        }
    }

    private void setImageWithUrl(String url, ImageView iv_pic) {
        // A URL failing Commons.verifyURL leaves the view unchanged. Otherwise
        // default_icon_background is shown while loading and on error.
        if (Commons.verifyURL(url)) {
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(iv_pic, R.drawable.default_icon_background,
                    R.drawable.default_icon_background);
            mImageLoader.get(url, listener);
        }
    }

    private void goToMainForum() {
        Intent intent = new Intent(this, MainForumActivity.class);
        startActivity(intent);
        // finish removes this screen, so back from the forum does not return here.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Exiting needs two presses within 2000 ms. For example, a press at 10000 ms shows the
        // tip, and a press at 11500 ms (1500 ms later) exits. Exiting clears "isStarted", which
        // PomeloMessageReceiver reads to route taps through StartActivity.
        if (System.currentTimeMillis() - mExitTime > 2000) {
            Commons.showTips(this, "再按一次退出" + getResources().getString(R.string.app_name));
            mExitTime = System.currentTimeMillis();
        } else {
            AppDataHelper.getInstance(this).putBoolean("isStarted", false);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    private void animateClickView(final View v, final ClickAnimation callback) {
        // Scales the view to 1.2 times its size. Nothing here scales it back before the callback
        // runs.
        final float ratio = 1.2F;
        ViewPropertyAnimator.animate(v).scaleX(ratio).scaleY(ratio).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    callback.onClick(v);
                }
                super.onAnimationEnd(animation);
            }
        });
    }

    public interface ClickAnimation {
        public void onClick(View v);
    }
}
