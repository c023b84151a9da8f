/*
 * Shows one news article in a web view with a bottom bar for commenting, liking, collecting and
 * sharing. onStart reads the NewsItem from the intent, restores the collected and liked flags and
 * the game name from local SQLite tables, loads the article URL, and starts GetOtherData to fetch
 * the comment and like counts. A loading view covers the page until GSWebView reports the result,
 * and after a failure it becomes a tap-to-retry target. The back key and a fast rightward swipe on
 * the page both go through handleBackEvent. Likes are written to the local `common` table and sent
 * to the server by FavourTask; collections are added to or removed from `my_collect`.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.NewsItem;
import com.netease.gameservice.ui.widget.GSToast;
import com.netease.gameservice.ui.widget.GSWebView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class NewsViewerNoTitleBarActivity extends BaseActivity implements
        View.OnClickListener, GSWebView.ImageClickListener {

    private static final String TAG = "NewsViewerActivity";

    private GSWebView mWebView;

    private LoadingWidget mLoadingView;

    private ImageView mShareBtn;
    private ImageView mCollectBtn;
    private ImageView mCommentBtn;
    private ImageView mFavourBtn;

    private TextView mCommentNumTv;
    private TextView mFavourNumTv;

    private TextView mCollectTv;
    private TextView mShareTv;

    private RelativeLayout mCommentLayout;
    private RelativeLayout mFavourLayout;
    private RelativeLayout mCollectLayout;
    private RelativeLayout mShareLayout;
    private LinearLayout mBottomLayout;

    private boolean mIsCollected;
    private boolean mIsFavoured;

    private int mFavourCount;
    private int mCommentCount;
    private String mGameName;

    /**
     * Minimum rightward swipe speed, in pixels per second, because the velocity is computed over
     * 1000 ms.
     */
    private static final int VELOCITYX = 100;
    private static final int VELOCITYY = 800;
    /**
     * Shared with WebViewOnTouchListener; it is obtained on the first ACTION_DOWN only while null,
     * so later gestures keep adding movements to the same tracker.
     */
    private VelocityTracker vTracker;

    private NewsItem mNewsItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_viewer_no_titlebar_activity_layout);

        mWebView = (GSWebView) findViewById(R.id.webview);
        mWebView.setImageClickListener(this);
        mWebView.setBackgroundColor(getResources().getColor(
                R.color.text_background_color));
        mBottomLayout = (LinearLayout) findViewById(R.id.llayout_newsviewer_bottom);

        mShareBtn = (ImageView) findViewById(R.id.btn_newsviewer_share);
        mCollectBtn = (ImageView) findViewById(R.id.btn_newsviewer_collect);
        mCommentBtn = (ImageView) findViewById(R.id.btn_newsviewer_comment);
        mFavourBtn = (ImageView) findViewById(R.id.btn_newsviewer_favour);

        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);

        mCommentNumTv = (TextView) findViewById(R.id.tv_newsviewer_commnet_num);
        mCommentNumTv.setVisibility(View.GONE);

        mFavourNumTv = (TextView) findViewById(R.id.tv_newsviewer_favour_num);
        mFavourNumTv.setVisibility(View.GONE);

        mCollectTv = (TextView) findViewById(R.id.tv_newsviewer_collect);
        mShareTv = (TextView) findViewById(R.id.tv_newsviewer_share);

        mCommentLayout = (RelativeLayout) findViewById(R.id.rlayout_newsviewer_comment);
        mFavourLayout = (RelativeLayout) findViewById(R.id.rlayout_newsviewer_favour);
        mCollectLayout = (RelativeLayout) findViewById(R.id.rlayout_newsviewer_collect);
        mShareLayout = (RelativeLayout) findViewById(R.id.rlayout_newsviewer_share);

        mCommentLayout.setOnClickListener(this);
        mFavourLayout.setOnClickListener(this);
        mCollectLayout.setOnClickListener(this);
        mShareLayout.setOnClickListener(this);

        // The swipe listener goes on the inner web view, which receives the touches, rather than
        // on the GSWebView wrapper.
        mWebView.getWebView().setOnTouchListener(new WebViewOnTouchListener());
    }

    @Override
    protected void onStart() {
        Intent intent = getIntent();
        NewsItem item = null;
        try {
            item = intent.getParcelableExtra("news_item");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The comparison is by reference, not equals, so local state is rebuilt and the page
        // reloaded whenever the intent extra yields a different object than the one already held.
        if (mNewsItem == null || item != mNewsItem) {
            mNewsItem = item;
            SQLiteDatabase db = DBHelper.getDatabase(this);
            Cursor cursor = null;
            // Counts rows in my_collect for this news id; any count above zero marks the article
            // as collected and switches the button to the collected selector.
            cursor = db.query(" `my_collect` ", new String[] { "count(*)" },
                    "news_id=" + mNewsItem.id, null, null, null, null);
            if (cursor.moveToFirst()) {
                int num = cursor.getInt(0);
                if (num != 0) {
                    mIsCollected = true;
                    mCollectBtn
                            .setBackgroundResource(R.drawable.titlebar_collected_btn_selector);
                } else {
                    mIsCollected = false;
                }
            }
            cursor.close();

            // Liked state is keyed by the article URL in the `common` table; the same key is what
            // onFavour inserts.
            cursor = db.query("`common`", new String[] { "count(*)" },
                    "key=?", new String[] { String.valueOf(mNewsItem.url) },
                    null, null, null);
            if (cursor.moveToFirst()) {
                int num = cursor.getInt(0);
                if (num != 0) {
                    mIsFavoured = true;
                    mFavourBtn
                            .setBackgroundResource(R.drawable.favoured);
                } else {
                    mIsFavoured = false;
                }
            }
            cursor.close();

            // The game name is looked up by the item's game_id and kept for the "game" column that
            // onCollect writes; with no matching row, mGameName keeps its earlier value.
            cursor = db.query(" `game_list` ", new String[] { "name" },
                    "id=?", new String[] { mNewsItem.game_id }, null, null,
                    null);
            if (cursor.moveToFirst()) {
                mGameName = cursor.getString(0);
            }
            cursor.close();
            // The page load and the count request run together; the counts only update the bottom
            // bar, which stays hidden until the page has loaded.
            loadNewsUrl();

            new GetOtherData().execute();
            super.onStart();
        } else {
            super.onStart();
        }
    }

    /**
     * Starts a page load: shows the loading view with its spinner and hides both the web view and
     * the bottom bar until the listener reports a result.
     */
    private void loadNewsUrl() {

        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mLoadingView.hideStateImage();
        mLoadingView.showLoadingImage();
        mWebView.setVisibility(View.GONE);
        mBottomLayout.setVisibility(View.GONE);
        // The listener is replaced on every call, so a retry from the failure view installs a
        // fresh one before loading again.
        mWebView.setLoadingListener(new GSWebView.LoadingListener() {

            @Override
            public void onFinishedLoading(boolean success) {
                mLoadingView.hideLoadingImage();
                if (success) {
                    // INVISIBLE rather than GONE keeps the loading view's space in the layout
                    // while the page is shown.
                    mLoadingView.setVisibility(View.INVISIBLE);
                    mWebView.setVisibility(View.VISIBLE);
                    mBottomLayout.setVisibility(View.VISIBLE);
                } else {
                    mLoadingView.setText(getResources().getString(
                            R.string.loading_fail));
                    mLoadingView.setStateImageResource(R.drawable.loading_fail);
                    mLoadingView.showStateImage();

                    // After a failure the whole loading view becomes a retry button: ACTION_DOWN
                    // reloads, and returning true consumes every event so none reach views
                    // underneath.
                    mLoadingView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                loadNewsUrl();
                                break;
                            default:
                                break;
                            }
                            return true;
                        }
                    });
                }
            }
        });

        mWebView.loadUrl(mNewsItem.url);
    }

    /**
     * Turns a quick rightward horizontal swipe on the page into a back action; every other gesture
     * is passed on to the web view.
     */
    class WebViewOnTouchListener implements View.OnTouchListener {
        private float x1;
        private float x2;
        private float y1;
        private float y2;

        @SuppressLint("Recycle")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // x1 and y1 hold the raw screen position of the finger at ACTION_DOWN; x2 and y2 hold
            // it at ACTION_UP.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (vTracker == null) {
                    vTracker = VelocityTracker.obtain();
                    vTracker.addMovement(event);
                }

                x1 = event.getRawX();
                y1 = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                LogHelper.i(TAG, "ACTION_MOVE");
                if (vTracker != null) {
                    vTracker.addMovement(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                LogHelper.i(TAG, "ACTION_UP");

                int velocityX = 0;
                int velocityY = 0;
                // If no tracker exists, x2 stays 0, so distX becomes -x1 and the swipe can never
                // pass the distance test.
                x2 = 0;
                y2 = 0;
                if (vTracker != null) {
                    vTracker.addMovement(event);
                    vTracker.computeCurrentVelocity(1000);// 1 seconds
                    velocityX = (int) vTracker.getXVelocity();
                    velocityY = (int) vTracker.getYVelocity();

                    x2 = event.getRawX();
                    y2 = event.getRawY();
                }

                float distX = x2 - x1;
                float distY = y2 - y1;
                // Positive only when the rightward distance exceeds the vertical drift; leftward
                // or mostly vertical drags fail this test.
                float xyDiff = distX - Math.abs(distY);
                float screenWidth = getScreenWidth();
                // Example: a 1080 px wide window needs more than 180 px to the right. A drag of
                // 200 px right and 50 px down gives xyDiff 150, so it counts as back if the speed
                // is also above 100 px/s.
                if (velocityX > VELOCITYX && xyDiff > 0
                        && distX > screenWidth / 6) {
                    handleBackEvent();
                    return true;
                }
                break;
            default:
                break;
            }
            // Returning false leaves ordinary scrolling and taps to the web view.
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        handleBackEvent();
    }

    /**
     * Back steps in order: first leave a full-screen custom view, then go back in the web history,
     * and only when neither applies close the activity. super.onBackPressed is used so this
     * override is not re-entered.
     */
    private void handleBackEvent() {
        if (mWebView.inCustomView()) {
            mWebView.exitFullScreen();
            LogHelper.i(TAG, "exitFullScreen");
        } else if (mWebView.getWebView().canGoBack()) {
            mWebView.getWebView().goBack();
            LogHelper.i(TAG, "goBack");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by the id of the clicked bottom-bar cell, not of the icon inside it, because
        // the listeners are set on the layouts.
        switch (v.getId()) {
        case R.id.rlayout_newsviewer_comment:
            onComment();
            break;
        case R.id.rlayout_newsviewer_favour:
            onFavour();
            break;
        case R.id.rlayout_newsviewer_collect:
            onCollect();
            break;
        case R.id.rlayout_newsviewer_share:
            Commons.share(this, mNewsItem);
            break;
        }
    }

    @Override
    public void onImageClick(String imgUrl) {
        Intent intent = new Intent(this, ImageViewerActivity.class);
        intent.putExtra("url", imgUrl);
        startActivity(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // The embedded WebView is paused before the activity and resumed after it, following the
        // activity lifecycle.
        mWebView.getWebView().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.getWebView().onResume();
    }

    /**
     * The comment button opens the comments of the article shown.
     */
    private void onComment() {
        startActivity(new Intent(this, CommentListViewActivity.class)
                .putExtra(CommentListViewActivity.KEY_OF_NEWS_ID, mNewsItem.id));
    }

    /**
     * A like can be given only once per URL; there is no unlike. The UI and local table are
     * updated at once without waiting for FavourTask, whose result is not used.
     */
    private void onFavour() {
        if (!mIsFavoured) {
            new FavourTask().execute();
            Commons.toast(this, getString(R.string.favour_succ),
                    Toast.LENGTH_SHORT);
            mFavourBtn.setBackgroundResource(R.drawable.favoured);
            mIsFavoured = true;
            ++mFavourCount;
            mFavourNumTv.setVisibility(View.VISIBLE);
            // Example: a count of 999 becomes 1000 after the increment and is shown as "999+".
            if (mFavourCount > 999) {
                mFavourNumTv.setText("999+");
            } else {
                mFavourNumTv.setText(mFavourCount + "");
            }
            SQLiteDatabase db = DBHelper.getDatabase(this);
            ContentValues cv = new ContentValues();
            cv.put("key", mNewsItem.url);
            // CONFLICT_REPLACE makes inserting the same URL again overwrite the row instead of
            // failing.
            db.insertWithOnConflict("`common`", null, cv,
                    SQLiteDatabase.CONFLICT_REPLACE);

        } else {
            Commons.toast(this, getString(R.string.favour_again),
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Toggles the collection: when not collected, stores a full copy of the item with the current
     * time in milliseconds as collect_time; when collected, deletes every row with this news id.
     */
    private void onCollect() {
        SQLiteDatabase db = DBHelper.getDatabase(this);
        if (!mIsCollected) {
            ContentValues cv = new ContentValues();
            cv.put("news_id", mNewsItem.id);
            cv.put("game", mGameName);
            cv.put("title", mNewsItem.title);
            cv.put("tips", mNewsItem.tips);
            cv.put("news_time", mNewsItem.publish_time);
            cv.put("collect_time", System.currentTimeMillis());
            cv.put("img", mNewsItem.img);
            cv.put("url", mNewsItem.url);
            cv.put("type", 0);
            db.insertWithOnConflict(" `my_collect` ", null, cv,
                    SQLiteDatabase.CONFLICT_REPLACE);
            new GSToast(this, "收藏成功", Toast.LENGTH_SHORT).show();
            mCollectBtn.setBackgroundResource(R.drawable.collected);
            mIsCollected = true;
        } else {
            db.delete(" `my_collect` ", "news_id=" + mNewsItem.id, null);
            new GSToast(this, "已取消", Toast.LENGTH_SHORT).show();
            mCollectBtn.setBackgroundResource(R.drawable.collect);
            mIsCollected = false;
        }
    }

    /**
     * Sends one like to the server. The URL template comes from the "comment_favour_url" setting
     * and gets the news id and the "sid" setting in that order; it returns true only when the JSON
     * reply has code 200, and false for a missing template, no response or unparsable JSON.
     */
    class FavourTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            String url = AppDataHelper.getInstance(NewsViewerNoTitleBarActivity.this)
                    .getString("comment_favour_url", null);
            if (url == null) {
                return false;
            }

            String sid = AppDataHelper.getInstance(NewsViewerNoTitleBarActivity.this)
                    .getString("sid", null);
            String res = HttpHelper.doHttpGet(String.format(url,
                    mNewsItem.id, sid));
            if (res == null) {
                return false;
            } else {
                try {
                    JSONObject jObject = new JSONObject(res);
                    if (jObject.optInt("code") == 200) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

    }

    /**
     * Fetches the comment and like counts. It returns null when no "comment_favour_num_url"
     * template is stored, false when the request or parsing fails, and true after reading the
     * first element of the "data" array.
     */
    class GetOtherData extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            String url = AppDataHelper.getInstance(NewsViewerNoTitleBarActivity.this)
                    .getString("comment_favour_num_url", null);
            if (url != null) {
                String res = HttpHelper.doHttpGet(String.format(url,
                        mNewsItem.id));
                if (res != null) {
                    LogHelper.i(TAG, res);
                    try {
                        JSONObject jObject = new JSONObject(res);
                        if (jObject.optInt("code") == 200) {
                            jObject = jObject.getJSONArray("data")
                                    .getJSONObject(0);
                            // Both fields are assigned on the background thread; onPostExecute
                            // reads them afterwards on the UI thread.
                            mCommentCount = jObject.optInt("commentCount");
                            mFavourCount = jObject.optInt("likeCount");
                            return true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result) {
                // Only the like count is displayed; a zero count leaves its badge hidden.
                if (mFavourCount > 0) {
                    mFavourNumTv.setVisibility(View.VISIBLE);
                    if (mFavourCount > 999) {
                        mFavourNumTv.setText("999+");
                    } else {
                        mFavourNumTv.setText(mFavourCount + "");
                    }

                    // Single-digit counts get 5 px of padding on each side.
                    if (mFavourCount < 10) {
                        mFavourNumTv.setPadding(5, 0, 5, 0);
                    }
                }


            }
            super.onPostExecute(result);
        }
    }

    /**
     * Hides the bottom action bar, which loadNewsUrl also hides until a page has loaded.
     */
    public void hideBottom() {
        mBottomLayout.setVisibility(View.GONE);
    }

    public void showBottom() {
        mBottomLayout.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("deprecation")
    private float getScreenWidth() {
        @SuppressWarnings("unused")
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = getWindow().getDecorView().getWidth();
        return width;
    }

}
