/*
 * Shows one game's forum page inside a web view, with a loading widget over it that reports
 * progress, failure or a "no data" state. onCreate picks the GameItem whose id matches the
 * "gameid" intent extra and reads the forum link and the tips value from the local game_config
 * table. If no row exists, GetGameConfigTask runs a config fetch in the background and then
 * queries again. initForum either loads the link or shows a placeholder. GetTokenTask and getToken
 * get a forum token over HTTP and rewrite mForumUrl into an auto-login URL, so mForumUrl is
 * shared, changing state that each loading step reads.
 */
package com.netease.gameservice.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.widget.GSWebView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.CMSHelper;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.RSAUtils;
import com.netease.gameservice.util.TokenHelper;
import com.netease.gameservice.util.Tools;
import com.netease.gameservice.util.UpdateUtil;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumInWebActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ForumInWebActivity";

    /**
     * Default token endpoint; getToken uses it only when no "forum_token_url" value is stored in
     * AppDataHelper.
     */
    private static String FORUM_TOKEN_URL = "http://forum-token.example/negs/i/bbstoken";
    /**
     * Becomes the base of the login URL when tips is "1", and is the fallback for the "url" field
     * that getToken sends.
     */
    private static String MOBILE_GAME_URL = "http://mobile-game.example";
    private GameItem mGameItem;
    private LoadingWidget mLoadingView;
    private GSWebView mWebView;
    private AppDataHelper mAppDataHelper;
    /**
     * Set by queryForumUrl from the link column, and replaced with the full auto-login URL by
     * GetTokenTask.
     */
    private String mForumUrl;
    /**
     * Holds the tips column; GetTokenTask treats the value "1" as the signal to route through
     * MOBILE_GAME_URL.
     */
    private String mOpenType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_inweb_layout);
        LinearLayout llBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        llBackBtn.setOnClickListener(this);

        mWebView = (GSWebView) findViewById(R.id.forum_webview);
        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        mAppDataHelper = AppDataHelper.getInstance(this);
        GameServiceApplication app = (GameServiceApplication) getApplicationContext();
        List<GameItem> list = app.getGameList();
        // A missing extra gives 0; if no game has that id, mGameItem stays null and the title
        // keeps its layout text.
        int gameId = getIntent().getIntExtra("gameid", 0);
        for (GameItem item : list) {
            if (item.id == gameId) {
                mGameItem = item;
                break;
            }
        }
        TextView titleTv = (TextView) findViewById(R.id.titlebar_title);
        if (mGameItem != null) {
            titleTv.setText(mGameItem.name + "论坛");
        }
        // This query runs on the main thread. When it finds no row, mForumUrl stays null and the
        // config is fetched in the background.
        queryForumUrl(gameId);
        if (mForumUrl != null) {
            initForum();
        } else {
            new GetGameConfigTask().execute();
        }
    }

    private void initForum() {
        // The page loads only when a game was matched and Tools.verifyURL accepts the link;
        // otherwise the no-data placeholder is shown.
        if (mGameItem != null && Tools.verifyURL(mForumUrl)) {
            loadForumUrl();
        } else {
            mWebView.setVisibility(View.INVISIBLE);
            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.hideLoadingImage();
            mLoadingView.setStateImageResource(R.drawable.loading_no_data);
            mLoadingView.setText("敬请期待!");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_back_btn: {
                // Goes back through the web view's history first, and only leaves the activity
                // when there is no earlier page.
                if (mWebView.getWebView().canGoBack()) {
                    mWebView.getWebView().goBack();
                } else {
                    onBackPressed();
                }
            }
                break;
            case R.id.titlebar_btn_3: {
                // The type extra of 1 is passed to SelectGameActivity as it stands.
                Intent intent = new Intent(this, SelectGameActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
                break;
        }
    }

    private void loadForumUrl() {
        // Keeps the web view hidden and the spinner visible until the listener below reports the
        // result.
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mLoadingView.showLoadingImage();
        mLoadingView.hideStateImage();
        mWebView.setVisibility(View.GONE);
        mWebView.setLoadingListener(new GSWebView.LoadingListener() {

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public void onFinishedLoading(boolean finished) {
                mLoadingView.hideLoadingImage();
                if (finished) {
                    mLoadingView.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                } else {
                    mLoadingView.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);
                    mLoadingView.setText(getResources().getString(R.string.loading_fail));
                    mLoadingView.setStateImageResource(R.drawable.loading_fail);
                    mLoadingView.showStateImage();
                    // After a failure the whole loading widget acts as a retry button. Each
                    // ACTION_DOWN calls loadForumUrl again, which sets a fresh listener and
                    // reloads the page. Returning true uses up every touch event.
                    mLoadingView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    loadForumUrl();
                                    break;
                            }
                            return true;
                        }
                    });
                }
            }
        });
        mWebView.loadUrl(mForumUrl);
    }

    private void queryForumUrl(int gameId) {
        SQLiteDatabase db = DBHelper.getDatabase(this);
        // Filters rows by game id and the forum template value; the loop below breaks after the
        // first row, so any later matches are ignored.
        Cursor cursor = db.query(" `game_config` ", new String[]{"link", "tips"},
                "game_id=? and template=?",
                new String[]{Integer.toString(gameId), "论坛"}, null, null, null);
        while (cursor.moveToNext()) {
            mForumUrl = cursor.getString(0);
            mOpenType = cursor.getString(1);
            LogHelper.i(TAG, mOpenType);
            break;
        }
        // The cursor is closed even when no row matched, and mForumUrl and mOpenType keep their
        // earlier values in that case.
        cursor.close();
    }

    /**
     * Gets the token off the main thread, then builds the login URL and starts loading on the main
     * thread.
     */
    private class GetTokenTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return getToken();
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && mForumUrl != null) {
                String account = mAppDataHelper.getString("account", "");
                // Adds the current time in milliseconds after a newline. The result is
                // RSA-encrypted with the key from resources, Base64-encoded and URL-encoded to
                // form the urs parameter.
                account = account + '\n' + (new Date()).getTime();
                String privateKey = getString(R.string.forum_token_private_key);
                byte[] encodeData = RSAUtils.encryptByPrivateKey(account.getBytes(), privateKey);
                account = Tools.getURLCode(Base64Utils.encode(encodeData), "UTF-8");
                String url = mForumUrl;
                String extendUrl = "";
                if (mOpenType != null && mOpenType.equals("1")) {
                    mForumUrl = MOBILE_GAME_URL;
                    url = Tools.getURLCode(Base64Utils.encode(RSAUtils.encryptByPrivateKey(url.getBytes(), privateKey)), "UTF-8");
                    extendUrl = url;
                }
                mForumUrl += "/plugin.php?id=auto_login&act_name=login&game_sid=" + result + "&urs=" + account + "&ref=" + extendUrl;
            }
            // If no token came back, mForumUrl is left unchanged and loaded as it is.
            if (mForumUrl != null) {
                loadForumUrl();
            } else {
                mLoadingView.setVisibility(View.VISIBLE);
                mLoadingView.hideLoadingImage();
                mLoadingView.showStateImage();
                mLoadingView.setStateImageResource(R.drawable.loading_no_data);
                mLoadingView.setText(getString(R.string.loading_nodata));
            }
        }
    }

    private class GetGameConfigTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The game id here comes from ForumHelper.getGameId, not from the intent extra that
            // onCreate used.
            CMSHelper.doGetGameConfig(ForumHelper.getGameId(ForumInWebActivity.this), ForumInWebActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs the same local query again after the fetch, and only then decides between
            // loading and the placeholder.
            queryForumUrl(ForumHelper.getGameId(ForumInWebActivity.this));
            if (mForumUrl != null && mGameItem != null) {
                initForum();
            } else {
                mWebView.setVisibility(View.INVISIBLE);
                mLoadingView.setVisibility(View.VISIBLE);
                mLoadingView.hideLoadingImage();
                mLoadingView.setStateImageResource(R.drawable.loading_no_data);
                mLoadingView.setText("敬请期待!");
            }
            // The base AsyncTask.onPostExecute does nothing, so calling it last does not change
            // the result.
            super.onPostExecute(result);
        }
    }

    /**
     * Builds the JSON {account, url}, RC4-encrypts it with the stored "rc4Key", then Base64- and
     * URL-encodes it. Sends it with the stored sid as a GET request. The reply is decoded the same
     * way in reverse, and bbs_token is returned only when status is true.
     */
    private String getToken() {
        String token = null;
        String forumTokenUrl = mAppDataHelper.getString("forum_token_url", FORUM_TOKEN_URL);
        String account = mAppDataHelper.getString("account", "");
        StringBuilder sb = new StringBuilder();
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("account", account);
            jobj.put("url", mAppDataHelper.getString("mobile_game_url", MOBILE_GAME_URL));
        } catch (JSONException e) {
            LogHelper.i(TAG, e.getMessage());
            // If the JSON cannot be built, null is returned before any request is made.
            return token;
        }
        byte[] encodeData = RC4Utils.encryptData(jobj.toString().getBytes(), mAppDataHelper.getString("rc4Key", ""));

        if (encodeData != null) {
            account = Base64Utils.encode(encodeData);
            account = Tools.getURLCode(account, "UTF-8");
            // If the encoded payload is empty, no request is sent and token stays null.
            if (!account.isEmpty()) {
                sb.append(forumTokenUrl).append("?data=").append(account).append("&sid=").append(mAppDataHelper.getString("sid", ""));
                LogHelper.i(TAG, forumTokenUrl);
                token = HttpHelper.doGetRequest(sb.toString());
            }

            if (token != null) {
                // The reply is expected to be Base64 text of RC4-encrypted JSON, decrypted with
                // the same key that was used to send the request.
                encodeData = Base64Utils.decode(token);
                encodeData = RC4Utils.decryptData(encodeData, mAppDataHelper.getString("rc4Key", ""));
                if (encodeData != null) {
                    token = new String(encodeData);
                    try {
                        JSONObject jsonObject = new JSONObject(token);
                        if (jsonObject.getBoolean("status")) {
                            token = jsonObject.getString("bbs_token");
                            // Stores the token together with the game id, the account, 0 and the
                            // current date string from UpdateUtil.
                            TokenHelper.saveToken(ForumInWebActivity.this, mGameItem.id, mAppDataHelper.getString("account", ""), token, 0, UpdateUtil.getStringDate());
                        } else {
                            token = null;
                        }
                    } catch (JSONException e) {
                        LogHelper.e(TAG, e.toString());
                        token = null;
                    }
                } else {
                    token = null;
                }
            }
        }
        // Null on every failure path: a failed encryption, no response, a failed decryption, a
        // false status or a parse error.
        return token;
    }
}
