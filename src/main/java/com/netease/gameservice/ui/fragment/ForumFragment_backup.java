/*
 * Shows the selected game's forum in a web view, with a title-bar game icon that opens the game
 * picker. onCreateView builds the layout (or a static error page when the stored first-init flag
 * is false) and sets mInitFirst. onStart then runs initForum on the first start and again whenever
 * the selected game's id changes. initForum reads the game's forum link and open type from the
 * local game_config table. For a logged-in user with open type "1", GetTokenTask fetches a token
 * off the main thread and rewrites mForumUrl into an auto-login URL before loadForumUrl runs.
 */
package com.netease.gameservice.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.activity.SelectGameActivity;
import com.netease.gameservice.ui.widget.GSWebView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.RSAUtils;
import com.netease.gameservice.util.TokenHelper;
import com.netease.gameservice.util.UpdateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumFragment_backup extends Fragment implements View.OnClickListener{

    private static final String TAG = "ForumFragment";
    /**
     * Default token endpoint; getToken uses it only when AppDataHelper holds no "forum_token_url"
     * value.
     */
    private static String FORUM_TOKEN_URL= "http://xm.gameyw.netease.com/negs/i/bbstoken";
    /**
     * Default for the "url" field of the token request, and the base that replaces mForumUrl in
     * onPostExecute when the open type is "1".
     */
    private static String MOBILE_GAME_URL= "http://m.mgame.netease.com";

    private AppDataHelper mAppDataHelper;
    private ImageLoader mImageLoader;
    private View mFragmentView;
    private GSWebView mWebView;
    private LoadingWidget mLoadingView;
    private RoundedImageView mGameBtn;
    private ImageView mSwitchIv;
    /**
     * Set only at the end of the normal onCreateView path, so onStart runs initForum once. After
     * the error page it stays false and mFragmentView stays null, so onStart does nothing.
     */
    private boolean mInitFirst;
    private GameItem mGameItem;
    /**
     * Set by queryForumUrl and rewritten by onPostExecute into the auto-login URL. Null means the
     * game has no forum row, which leads to the no-data state.
     */
    private String mForumUrl;
    /**
     * The "tips" column of the forum row; only the value "1" starts the token flow.
     */
    private String mOpenType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mAppDataHelper = AppDataHelper.getInstance(getActivity());
        // A false or missing "first_init_success" flag returns a fixed error page titled 论坛. None
        // of the fields below are set in that case.
        if(!mAppDataHelper.getBoolean("first_init_success", false)) {
            View view = inflater.inflate(R.layout.main_init_fail_view, container,false);

            LoadingWidget errorView = (LoadingWidget) view.findViewById(R.id.main_init_fail_view);
            errorView.setStateImageResource(R.drawable.loading_fail);
            errorView.hideLoadingImage();
            errorView.showStateImage();
            errorView.setText("网络出错啦，请确认网络正常后重启应用~");

            view.findViewById(R.id.titlebar_back_btn).setVisibility(View.GONE);
            TextView mTitleTv = (TextView)view.findViewById(R.id.titlebar_title);
            mTitleTv.setText("论坛");
            return view;
        }

        mFragmentView = inflater.inflate(R.layout.forum_fragment_layout, container, false);
        ((LinearLayout)mFragmentView.findViewById(R.id.titlebar_back_btn)).setVisibility(View.GONE);
        ((ImageView)mFragmentView.findViewById(R.id.titlebar_back_btn1)).setVisibility(View.GONE);

        // The image loader shares the application's Volley queue and the singleton LRU cache, so a
        // cached game icon is reused.
        RequestQueue queue = ((GameServiceApplication) getActivity().getApplicationContext()).getVolleyRequestQueue();
        mImageLoader = new ImageLoader(queue, ImageLruCache.getInstance(getActivity()));

        mWebView = (GSWebView) mFragmentView.findViewById(R.id.forum_webview);
        mLoadingView = (LoadingWidget) mFragmentView.findViewById(R.id.loading_view);

        mGameBtn = (RoundedImageView) mFragmentView.findViewById(R.id.titlebar_btn_3);
        mGameBtn.setOnClickListener(this);
        mSwitchIv = (ImageView)mFragmentView.findViewById(R.id.titlebar_btn_3_switch_game);

        mGameItem = Commons.getSelectedGameItem(getActivity());
        // With no game selected the picker is opened. mGameItem stays null, so onStart picks up
        // the choice when the user returns.
        if(mGameItem == null) {
            Intent intent = new Intent(getActivity(), SelectGameActivity.class);
            getActivity().startActivity(intent);
        } else {
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(mGameBtn, R.drawable.default_icon_background, R.drawable.default_icon_background);
            int gameIconSize=getResources().getDimensionPixelSize(R.dimen.game_icon_image_size);
            String url=Commons.convertToScaledImgUrl(mGameItem.img,gameIconSize,gameIconSize);
            // An invalid scaled URL gets the default background instead of a network request.
            if(Commons.verifyURL(url))
                mImageLoader.get(url, listener);
            else
                mGameBtn.setBackgroundResource(R.drawable.default_icon_background);
        }

        mInitFirst = true;
        return mFragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        LogHelper.i(TAG, "ForumFragment attach");
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        // The first start loads the game read in onCreateView. The block below then sees the same
        // id and does not load it twice.
        if(mInitFirst) {
            mInitFirst = false;
            LogHelper.i(TAG, "第一次初始化");
            initForum();
        }

        GameItem item = Commons.getSelectedGameItem(getActivity());
        // Example: mGameItem has id 5 and the user picks id 7 in the picker. On return 7 != 5, so
        // the icon and forum are reloaded. The mFragmentView check skips all of this after the
        // error page.
        if(item != null && mFragmentView != null && (mGameItem == null || mGameItem.id != item.id)) {
            mGameItem = item;

            ImageLoader.ImageListener listener = ImageLoader.getImageListener(mGameBtn, R.drawable.default_icon_background, R.drawable.default_icon_background);
            int gameIconSize = getResources().getDimensionPixelSize(R.dimen.game_icon_image_size);
            String url = Commons.convertToScaledImgUrl(mGameItem.img, gameIconSize, gameIconSize);
            if(Commons.verifyURL(url))
                mImageLoader.get(url, listener);
            else
                mGameBtn.setBackgroundResource(R.drawable.default_icon_background);
            initForum();
        }
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back_btn:
                // Steps back through the web view's history when it can. Otherwise it reloads the
                // forum URL from the start.
                if(mWebView.getWebView().canGoBack()) {
                    mWebView.getWebView().goBack();
                    LogHelper.d(TAG, "goback");
                } else {
                    loadForumUrl();
                   LogHelper.d(TAG, "can not go back");
                }
                break;

            // The game icon reopens the picker; onStart applies the new selection.
            case R.id.titlebar_btn_3:
                Intent intent = new Intent(getActivity(), SelectGameActivity.class);
                getActivity().startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the loading state and hides the web view until the listener reports a result. Each
     * call replaces the previous listener, so only the latest load drives the views.
     */
    private void loadForumUrl() {
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mLoadingView.showLoadingImage();
        mLoadingView.hideStateImage();
        mWebView.setVisibility(View.GONE);

        mWebView.setLoadingListener(new GSWebView.LoadingListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public void onFinishedLoading(boolean success) {
                mLoadingView.hideLoadingImage();
                if (success) {
                    mLoadingView.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                } else {
                    mLoadingView.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.GONE);

                    mLoadingView.setText(getActivity().getResources().getString(R.string.loading_fail));
                    mLoadingView.setStateImageResource(R.drawable.loading_fail);
                    mLoadingView.showStateImage();
                    // On failure, touching the loading widget retries the load. Only ACTION_DOWN
                    // triggers it, so one tap gives one reload, and returning true consumes every
                    // event.
                    mLoadingView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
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
        LogHelper.i(TAG, mForumUrl);
        mWebView.loadUrl(mForumUrl);
    }

    /**
     * Sets the title to the game name plus 论坛 and then looks up the link. queryForumUrl must run
     * before mOpenType is checked, because it resets that field. When the token task starts, this
     * method returns, and onPostExecute does the load or the no-data display.
     */
    private void initForum() {

        TextView mTitleTv = (TextView)mFragmentView.findViewById(R.id.titlebar_title);

        if(mGameItem != null) {
            mTitleTv.setText(mGameItem.name+"论坛");
            queryForumUrl(mGameItem.id);
            if(mAppDataHelper.getBoolean("isLogin", false)){
                if(mOpenType != null && mOpenType.equals("1")) {
                    new GetTokenTask().execute();
                    return;
                }
            }
        }

        // Reached with no game, no login, or an open type other than "1". The plain forum link is
        // loaded without auto-login.
        if(mForumUrl != null) {
            loadForumUrl();
        } else {

            mLoadingView.setVisibility(View.VISIBLE);
            mLoadingView.hideLoadingImage();
            mLoadingView.showStateImage();
            mLoadingView.setStateImageResource(R.drawable.loading_no_data);
            mLoadingView.setText(getActivity().getResources().getString(R.string.loading_nodata));
        }
    }

    /**
     * Selects link and tips from game_config for this game id with template 论坛; only the first row
     * is read.
     */
    private void queryForumUrl(int gameId) {
        SQLiteDatabase db = DBHelper.getDatabase(getActivity());
        Cursor cursor  = db.query(
                " `game_config` ",
                new String[] {"link", "tips"},
                "game_id=? and template=?",
                new String[]{Integer.toString(gameId),  "论坛"},
                null,
                null,
                null
        );
        // Both fields are cleared first, so a game without a row does not keep the previous game's
        // link.
        mForumUrl = null;
        mOpenType = null;
        if (cursor.moveToNext()) {
            mForumUrl = cursor.getString(0);
            mOpenType = cursor.getString(1);
            LogHelper.i(TAG, mOpenType);
        }
        cursor.close();
    }

    // Requests the forum token with an RC4-encrypted payload and decrypts the reply
    private String getToken() {
        // Stays null on every failure path: a JSON build error, a null encryption result, empty
        // encoded data, a failed HTTP call, a failed decryption, a bad reply, or status false.
        String token = null;
        String gameSidUrl = mAppDataHelper.getString("forum_token_url", FORUM_TOKEN_URL);
        String urs = mAppDataHelper.getString("account", "");

        StringBuilder url = new StringBuilder();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("account", urs);
            jsonObject.put("url", mAppDataHelper.getString("mobile_game_url", MOBILE_GAME_URL));
        } catch (JSONException e) {
            LogHelper.i(TAG, e.getMessage());
            return token;
        }
        // The JSON holding "account" and "url" is RC4-encrypted with the stored "rc4Key", Base64-
        // and URL-encoded, and sent as the data parameter along with the stored sid.
        urs = jsonObject.toString();
        LogHelper.i(TAG, urs);

        byte[] raw = RC4Utils.encryptData(urs.getBytes(), mAppDataHelper.getString("rc4Key", ""));


        if(raw != null) {
            urs = Commons.getURLCode(Base64Utils.encode(raw), "UTF-8");
            if(!urs.isEmpty()) {
                url.append(gameSidUrl).append("?data=").append(urs).append("&sid=").append(mAppDataHelper.getString("sid", ""));
                LogHelper.i(TAG, gameSidUrl);
                token = HttpHelper.doHttpGet(url.toString());
            }

            // The reply reverses the request encoding: Base64 decode, then RC4 decrypt with the
            // same key, then JSON parse.
            if(token != null) {
                raw = Base64Utils.decode(token);
                raw = RC4Utils.decryptData(raw, mAppDataHelper.getString("rc4Key", ""));
                if(raw != null) {
                    token = new String(raw);
                    try {
                        jsonObject = new JSONObject(token);
                        if(jsonObject.getBoolean("status")) {
                            token =  jsonObject.getString("bbs_token");
                            // On success the token is stored through TokenHelper under the game id
                            // and account, with the current date string. mGameItem is non-null
                            // here because initForum starts the task only when a game is set.
                            TokenHelper.saveToken(getActivity(), mGameItem.id, mAppDataHelper.getString("account", ""), token, 0, UpdateUtils.getStringDate());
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
        return token;
    }

    /**
     * getToken runs on a background thread; onPostExecute runs on the UI thread, where the views
     * can be touched.
     */
    private class GetTokenTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return getToken();
        }

        @Override
        protected void onPostExecute(String token) {
            if (getActivity() == null) {
                return; // the fragment has left its activity
            }
            String ref = "";
            // Without a token or forum link, mForumUrl is left unchanged and is either loaded
            // plainly or shown as no data.
            if(token != null && mForumUrl != null) {
                String urs = mAppDataHelper.getString("account", "");
                // The urs value becomes the account, a newline and the current epoch milliseconds.
                // It is encrypted with the RSA private key from resources, then Base64- and
                // URL-encoded.
                urs = urs + "\n" + new Date().getTime();
                String prikey = getActivity().getString(R.string.forum_token_private_key);

                byte[] raw = RSAUtils.encryptByPrivateKey(urs.getBytes(), prikey);
                urs = Commons.getURLCode(Base64Utils.encode(raw), "UTF-8");
                String url = mForumUrl;
                // For open type "1", the auto-login goes to the mobile game base, and the original
                // forum link is sent RSA-encrypted and encoded as ref. Otherwise ref stays empty
                // and the login path is added to the game's own link.
                if(mOpenType != null && mOpenType.equals("1")) {
                    mForumUrl = MOBILE_GAME_URL;
                    url = Commons.getURLCode(Base64Utils.encode(RSAUtils.encryptByPrivateKey(url.getBytes(), prikey)), "UTF-8");
                    ref = url;
                }

                // Auto-login entry of the forum
                mForumUrl = mForumUrl + "/plugin.php?id=auto_login&act_name=login"+
                        "&game_sid="+token+
                        "&urs="+urs+
                        "&ref="+ref;
            }

            // Same display logic as the end of initForum: load the URL, or show the no-data image
            // and text.
            if(mForumUrl != null) {
                loadForumUrl();
            } else {
                mLoadingView.setVisibility(View.VISIBLE);
                mLoadingView.hideLoadingImage();
                mLoadingView.showStateImage();
                mLoadingView.setStateImageResource(R.drawable.loading_no_data);
                mLoadingView.setText(getActivity().getString(R.string.loading_nodata));
            }
        }
    }
}
