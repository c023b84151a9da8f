/*
 * Shows a forum tab for the selected game, either as a web page or as a native list of sections.
 * onCreateView builds the layout, or a fixed error view when the stored first-init flag is false,
 * and onStart calls initForum once on first start and again whenever the selected game id changes.
 * initForum reads the game's link and open type from the local game_config table: PC-type games
 * load that link in the web view, possibly after GetTokenTask turns it into an auto-login URL,
 * while other games fetch sections with GetForumData and list them through ForumListViewAdapter.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumInfo;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.activity.ForumActivity;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumFragment_backup1 extends Fragment implements View.OnClickListener {

    private static final String TAG = "ForumFragment";

    /**
     * Default token endpoint, used only when no "forum_token_url" value is stored in
     * AppDataHelper.
     */
    private static String FORUM_TOKEN_URL = "http://api.forum.example/negs/i/bbstoken";

    /**
     * Default value of the "url" field sent in the token request, used when no "mobile_game_url"
     * value is stored.
     */
    private static String MOBILE_GAME_URL = "http://mobile.forum.example";

    private static int FORUM_TYPE_MOBILE = 1;

    /**
     * Compared with GameItem.type in initForum: a match selects the web view path, and any other
     * type selects the native section list.
     */
    private static int FORUM_TYPE_PC = 2;
    /**
     * 视图布局文件
     */
    private View mFragmentView;

    private GSWebView mWebView;

    private LoadingWidget mLoadingView;
    /**
     * 用来加载论坛界面的WebView的URL
     */
    private String mForumUrl;

    private GameItem mGameItem;

    private AppDataHelper mAppDataHelper;

    private RoundedImageView mGameBtn;

    private ListView mListView;

    private ForumListViewAdapter mAdapter;

    private List<ForumInfo> mInfoList;

    /**
     * Set only when the normal layout is built, so onStart calls initForum once after a successful
     * onCreateView and never after the error view is returned.
     */
    private boolean mInitFirst;

    private ImageLoader mImageLoader;

    /**
     * The "tips" column of the game's forum row; the value "1" makes a logged-in user go through
     * GetTokenTask before the page loads.
     */
    private String mOpenType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mAppDataHelper = AppDataHelper.getInstance(getActivity());
        
        // When the first-init flag is false, the error view is returned and mFragmentView stays
        // null, so the game-change check in onStart never calls initForum for this instance.
        if (!mAppDataHelper.getBoolean("first_init_success", false)) {
        	View failView = inflater
                    .inflate(R.layout.main_init_fail_view, container, false);
        	LoadingWidget loadingWidget = (LoadingWidget)failView.findViewById(
					R.id.main_init_fail_view);
			loadingWidget.setStateImageResource(R.drawable.loading_fail);
			loadingWidget.hideLoadingImage();
			loadingWidget.showStateImage();
			loadingWidget.setText("网络出错啦，请确认网络正常后重启应用~");
			failView.findViewById(R.id.titlebar_back_btn).setVisibility(View.GONE);
	        ((TextView)(failView.findViewById(R.id.titlebar_title))).setText("论坛");
            return failView;
        } else {
        	mFragmentView = inflater
                    .inflate(R.layout.forum_fragment_layout_2, container, false);
            ((LinearLayout) mFragmentView.findViewById(R.id.titlebar_back_btn)).setVisibility(
                    View.GONE);
            ((ImageView) mFragmentView.findViewById(R.id.titlebar_back_btn1)).setVisibility(
                    View.GONE);
            mWebView = (GSWebView) mFragmentView
                    .findViewById(R.id.forum_webview);
            mLoadingView = (LoadingWidget) mFragmentView
                    .findViewById(R.id.loading_view);
            // Created before initMbView, because the adapter's getCount reads this list as soon as
            // it is attached to the ListView.
            mInfoList = new ArrayList<ForumInfo>();
            
            initMbView();

            RequestQueue requestQueue = ((GameServiceApplication) getActivity()
                    .getApplicationContext()).getVolleyRequestQueue();
            mImageLoader = new ImageLoader(requestQueue,
                    ImageLruCache.getInstance(getActivity()));

            // With no selected game, the game picker is opened; on the next onStart the selected
            // item differs from the null mGameItem, which triggers initForum.
            mGameItem = Commons.getSelectedGameItem(getActivity());
            if (mGameItem == null) {
                Intent intent = new Intent(getActivity(),
                        SelectGameActivity.class);
                getActivity().startActivity(intent);
            }

            mInitFirst = true;
            return mFragmentView;
        }
    }

    private void initMbView() {
        mListView = (ListView) mFragmentView.findViewById(R.id.lv_forum_sections);
        mAdapter = new ForumListViewAdapter();
        mListView.setAdapter(mAdapter);
        // Every row opens ForumActivity the same way; the clicked position and its ForumInfo are
        // not passed on.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                enterForum();
            }
        });
    }

    private void enterForum() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ForumActivity.class);
        startActivity(intent);
    }

    @Override
    public void onAttach(Activity activity) {
        LogHelper.i(TAG, "ForumFragment attach");
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        // On the first start initForum runs here; the check below then finds the same game id
        // (mGameItem was set in onCreateView) and does not run it a second time.
        if (mInitFirst) {
            mInitFirst = false;
            LogHelper.i(TAG, "第一次初始化");
            initForum();
        }
        GameItem gameItem = Commons.getSelectedGameItem(getActivity());
        // Reloads when the user picked a different game while away, for example game id 3 stored
        // and id 5 now selected. The mFragmentView check skips the error-view case.
        if (gameItem != null && mFragmentView != null
                && (mGameItem == null || mGameItem.id != gameItem.id)) {
            mGameItem = gameItem;
            initForum();
        }
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titlebar_back_btn:
            // Back first walks the web view's own history; with no history it reloads mForumUrl,
            // which may already be the composed auto-login URL.
            if (mWebView.getWebView().canGoBack()) {
                mWebView.getWebView().goBack();
                LogHelper.d(TAG, "goback");
            } else {
                loadForumUrl();
                LogHelper.d(TAG, "can not go back");
            }
            break;
        case R.id.titlebar_btn_3:
            Intent intent = new Intent(getActivity(), SelectGameActivity.class);
            getActivity().startActivity(intent);
			break;
        default:
            break;
        }
    }

    /**
     * Puts the loading widget in its busy state and hides the web view until the listener reports
     * a result, then loads mForumUrl.
     */
    private void loadForumUrl() {
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mLoadingView.showLoadingImage();
        mLoadingView.hideStateImage();
        mWebView.setVisibility(View.GONE);
		mWebView.setLoadingListener(new GSWebView.LoadingListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public void onFinishedLoading(boolean isSuccess) {
				mLoadingView.hideLoadingImage();
				if (isSuccess) {
					mLoadingView.setVisibility(View.GONE);
					mWebView.setVisibility(View.VISIBLE);
				} else {
			        // On failure the loading widget becomes a retry target: a touch-down calls
			        // loadForumUrl again, which re-registers this listener before loading.
			        mLoadingView.setVisibility(View.VISIBLE);
			        mWebView.setVisibility(View.GONE);
					mLoadingView.setText(getActivity().getResources().getString(
							R.string.loading_fail));
					mLoadingView
							.setStateImageResource(R.drawable.loading_fail);
					mLoadingView.showStateImage();
					mLoadingView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                loadForumUrl();
                                break;

                            default:
                                break;
                            }
                            // Returning true consumes every touch on the widget, so only
                            // ACTION_DOWN starts a retry and the later events of the same gesture
                            // do nothing.
                            return true;
                        }
                    });

				}
			}
		});
        mWebView.loadUrl(mForumUrl);
    }

    private void initForum() {
        TextView titleTv = (TextView) mFragmentView
                .findViewById(R.id.titlebar_title);
        // Without a selected game nothing is loaded and the views stay as they are; onStart
        // retries once a game is chosen.
        if (mGameItem != null) {
            titleTv.setText(mGameItem.name + "论坛");
        } else {
            return;
        }
        if (FORUM_TYPE_PC == mGameItem.type) {
            mWebView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            // Must run before the checks below: it resets mForumUrl and mOpenType for the current
            // game, which also discards any auto-login URL built for an earlier game.
            queryForumUrl(mGameItem.id);
            if (mAppDataHelper.getBoolean("isLogin", false)
                    && mOpenType != null && mOpenType.equals("1")) {
                // The token task composes the final URL and loads it in onPostExecute, so nothing
                // is loaded here on this path.
                new GetTokenTask().execute();
            } else {
                if (mForumUrl != null) {
                    loadForumUrl();
                } else {
                    // No forum row exists for this game, so the no-data state is shown instead of
                    // loading a page.
                    mLoadingView.setVisibility(View.VISIBLE);
                    mLoadingView.hideLoadingImage();
                    mLoadingView.showStateImage();
                    mLoadingView
                            .setStateImageResource(R.drawable.loading_no_data);
                    mLoadingView.setText(getActivity().getResources()
                            .getString(R.string.loading_nodata));
                }
            }
        } else {
            mWebView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            initMbForum();
        }
    }

    /**
     * Takes the first row whose game_id matches and whose template is the forum label; both values
     * stay null when no row matches, and extra rows are ignored.
     */
    private void queryForumUrl(int gameId) {
        SQLiteDatabase db = DBHelper.getDatabase(getActivity());
        Cursor cursor = db.query(" `game_config` ", new String[] {
                "link", "tips"
        }, "game_id=? and template=?", new String[] {
                Integer.toString(gameId), "论坛"
        }, null, null, null);
        mForumUrl = null;
        mOpenType = null;
        if (cursor.moveToNext()) {
            mForumUrl = cursor.getString(0);
            mOpenType = cursor.getString(1);
            LogHelper.i(TAG, mOpenType);
        }
        cursor.close();
    }

    /**
     * Runs on the background thread of GetTokenTask. The request body is JSON with account and
     * url, RC4-encrypted with the stored "rc4Key", Base64-encoded and URL-encoded into the data
     * parameter beside the stored sid. The reply is decoded the same way in reverse, and the token
     * is returned only when its JSON has status true; any failure gives null.
     */
    private String getToken() {
        String res = null;
        String url = mAppDataHelper.getString("forum_token_url",
                FORUM_TOKEN_URL);
        String urs = mAppDataHelper.getString("account", "");

        StringBuilder sBuilder = new StringBuilder();
        JSONObject json = new JSONObject();
        try {
            json.put("account", urs);
            json.put("url",
                    mAppDataHelper.getString("mobile_game_url",
                            MOBILE_GAME_URL));
        } catch (JSONException e) {
            LogHelper.i(TAG, e.getMessage());
            // Returns null before any network call; the task then falls back to loading the plain
            // link.
            return res;
        }
        byte[] data = RC4Utils.encryptData(json.toString().getBytes(),
                mAppDataHelper.getString("rc4Key", ""));
        if (null == data) {
            return res;
        }
        urs = Base64Utils.encode(data);
        urs = Commons.getURLCode(urs, "UTF-8");

        // An empty encoded payload skips the request, leaving res null.
        if (!urs.isEmpty()) {
            sBuilder.append(url).append("?data=").append(urs).append("&sid=")
                    .append(mAppDataHelper.getString("sid", ""));
            LogHelper.i(TAG, url);
            res = HttpHelper.doHttpGet(sBuilder.toString());
        }

        if (res != null) {
            data = Base64Utils.decode(res);
            data = RC4Utils.decryptData(data,
                    mAppDataHelper.getString("rc4Key", ""));
            if (data != null) {
                res = new String(data);
                try {
                    json = new JSONObject(res);
                    if (json.getBoolean("status")) {
                        res = json.getString("bbs_token");
                        // Stores the new token with the game id, account, 0 and the current date
                        // string before returning it.
                        TokenHelper.saveToken(getActivity(), mGameItem.id,
                                mAppDataHelper
                                        .getString("account", ""),
                                res, 0, UpdateUtils.getStringDate());
                    } else {
                        res = null;
                    }
                } catch (JSONException e) {
                    LogHelper.e(TAG, e.toString());
                    res = null;
                }
            } else {
                res = null;
            }
        }
        return res;
    }

    /**
     * Shows the loading state and hides the list, then starts GetForumData; the list is shown
     * again only in that task's onPostExecute.
     */
    private void initMbForum() {
        if (mInfoList == null) {
            mInfoList = new ArrayList<ForumInfo>();
        }
        mLoadingView.setVisibility(View.VISIBLE);
        mLoadingView.setText(getResources().getString(R.string.loading_text));
        mLoadingView.showLoadingImage();
        mLoadingView.hideStateImage();
        // INVISIBLE rather than GONE keeps the list's space in the layout while loading.
        mListView.setVisibility(View.INVISIBLE);
        new GetForumData().execute();
    }

    /**
     * Started only from initForum, when the user is logged in and the open type is "1". The token
     * comes from getToken in the background; onPostExecute on the UI thread turns mForumUrl into
     * an auto-login URL and loads it, or shows no-data when there is no link.
     */
    private class GetTokenTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return getToken();
        }

        @Override
        protected void onPostExecute(String result) {
            // The task can finish after the fragment is detached; getActivity is then null and the
            // resource and view calls below would fail.
            if (getActivity() == null) {
                return; // the fragment has left its activity
            }
            // Without a token or a link, mForumUrl is left as queried and loaded plainly below, or
            // the no-data state is shown.
            if (result != null && mForumUrl != null) {
                String urs = mAppDataHelper.getString("account", "");

                // The signed value is the account, a newline and the current time in milliseconds,
                // e.g. "user\n1700000000000", RSA-encrypted with the private key from resources,
                // then Base64- and URL-encoded.
                urs += "\n" + (new Date()).getTime();
                String keyString = getActivity().getString(R.string.forum_token_private_key);
                byte[] data = RSAUtils.encryptByPrivateKey(urs.getBytes(),
                        keyString);
                urs = Base64Utils.encode(data);
                urs = Commons.getURLCode(urs, "UTF-8");
                String gameUrl = mForumUrl;
                String ref = "";
                // With open type "1" the page host becomes the fixed mobile forum address and the
                // game's own link is sent, encrypted and encoded the same way, as the ref
                // parameter; otherwise ref stays empty and the game's link is the host.
                if (mOpenType != null && mOpenType.equals("1")) {
                    mForumUrl = "http://mobile.forum.example";
                    gameUrl = Base64Utils.encode(RSAUtils.encryptByPrivateKey(
                            gameUrl.getBytes(), keyString));
                    gameUrl = Commons.getURLCode(gameUrl, "UTF-8");
                    ref = gameUrl;
                }
                // Result has the form host + "/plugin.php?id=auto_login&act_name=login&game_sid="
                // + token + "&urs=" + signed account + "&ref=" + ref, and it replaces mForumUrl
                // until the next queryForumUrl.
                mForumUrl = mForumUrl
                        + "/plugin.php?id=auto_login&act_name=login&game_sid="
                        + result + "&urs=" + urs + "&ref=" + ref;
            }

            if (mForumUrl != null) {
                loadForumUrl();
            } else {
                mLoadingView.setVisibility(View.VISIBLE);
                mLoadingView.hideLoadingImage();
                mLoadingView.showStateImage();
                mLoadingView.setStateImageResource(R.drawable.loading_no_data);
                mLoadingView.setText(getActivity().getString(
                        R.string.loading_nodata));
            }

        }
    }
    
    /**
     * Fetches the section list for the native path. doInBackground parses the JSON into a new list
     * and swaps it into mInfoList, and onPostExecute either shows the list or puts the loading
     * widget into a retry state.
     */
    class GetForumData extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            // Result is true only when the whole reply parsed; the adapter is notified so getCount
            // picks up the replaced mInfoList.
            if (result != null && result) {
                mLoadingView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
            } else {
                mLoadingView.setText(getActivity().getResources().getString(
                        R.string.loading_fail));
                mLoadingView
                        .setStateImageResource(R.drawable.loading_fail);
                mLoadingView.showStateImage();
                mLoadingView.hideLoadingImage();
                // A touch-down on the failure state calls initMbForum, which shows loading again
                // and starts a new GetForumData.
                mLoadingView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initMbForum();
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
            String url = "http://mobile.forum.example/mobile.php?t=1426227605424&request_name=forumdisplay&fid=71";
            String res = HttpHelper.doHttpGet(url);

            // A null reply or any JSON error returns false; mInfoList is replaced only after every
            // entry parses, so a partial list is never shown.
            if (res != null) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(res);
                    JSONArray sublist = jsonObject.getJSONArray("sublist");
                    List<ForumInfo> infoList = new ArrayList<ForumInfo>();
                    for (int i = 0; i < sublist.length(); i++) {
                        JSONObject sub = sublist.getJSONObject(i);
                        ForumInfo info = new ForumInfo();
                        info.fid = sub.getInt("fid");
                        info.type = sub.getString("type");
                        info.name = sub.getString("name");
                        // Names containing "|" keep only the part after the first bar, e.g.
                        // "abc|def" gives "def". The bar is escaped because split takes a regular
                        // expression.
                        if (info.name != null && info.name.contains("|")) {
                            info.name = info.name.split("\\|")[1];
                        }
                        info.posts = sub.getInt("posts");
                        info.todayposts = sub.getInt("todayposts");

                        infoList.add(info);
                    }
                    mInfoList = infoList;
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

    }
    
    /**
     * Binds mInfoList to the section list; each row shows the name and the counts as "(今日: N 总:
     * M)", e.g. todayposts 4 and posts 120 give "(今日: 4 总: 120)".
     */
    private class ForumListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are reused: a new row inflates the layout and caches its two TextViews in a
            // ViewHolder tag, and a recycled row reads them back from the tag instead of searching
            // the views again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.forum_info_listview_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.nameTv = (TextView) convertView
                        .findViewById(R.id.tv_forum_info_list_name);
                viewHolder.otherTv = (TextView) convertView
                        .findViewById(R.id.tv_forum_info_list_other);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.nameTv.setText(mInfoList.get(position).name);
            viewHolder.otherTv.setText("(今日: "
                    + mInfoList.get(position).todayposts + " 总: "
                    + mInfoList.get(position).posts + ")");
            return convertView;
        }

        class ViewHolder {
            TextView nameTv;
            TextView otherTv;
        }
    }
}
