/*
 * Shows a forum user's profile page, either for the signed-in user or for a friend, depending on
 * the "type" intent extra. onCreate wires the views and then starts two background tasks at once:
 * GetSelfProfileTask fills mProfile and the sorted credit lists, and GetPostsTask fills mPostList.
 * Each task's onPostExecute updates its own part of the screen on the UI thread. The two tasks
 * share the mGetPostFinished flag so that whichever finishes last decides what the post hint
 * shows. For the signed-in user, the page can also log out through LogoutTask; for a friend, it
 * can open a chat.
 */
package com.netease.gameservice.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumExtCredits;
import com.netease.gameservice.model.ForumMyPostX32;
import com.netease.gameservice.model.ForumPost;
import com.netease.gameservice.model.ForumProfile;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.ThreadDetailImageGetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 论坛用户个人中心
 */
public class ForumUserDetailActivityX32 extends BaseActivity implements View.OnClickListener {

    private static final String TAG            = "ForumUserDetailActivityX32";

    /**
     * Posts from the first result page, filled by getPosts on a worker thread and read on the UI
     * thread once GetPostsTask finishes; the friend branch of onClick uses its size to decide
     * whether a post list exists.
     */
    private List<ForumMyPostX32> mPostList;

    // 组件
    // credit
    private TextView[]           mCreditTvs;
    // 帖子
    private TextView[]           mPostTvs;
    /**
     * Hidden while the profile loads and shown only after GetSelfProfileTask succeeds.
     */
    private ScrollView           mScrollView;
    private LinearLayout         mPostLayout;
    private LoadingWidget        mLoadingWidget;
    private Dialog               mDialog;
    private TextView             mPostHintTv;
    private RelativeLayout       mLogoutLayout;
    private TextView             mBioTv;

    private ImageView            mArrowIv;

    private AppDataHelper        mAppDataHelper;

    private ImageLoader          mImageLoader;

    // 保存个人资料信息
    private ForumProfile         mProfile;
    /**
     * Credit types parsed from the "extcredits" object, kept in comparator-sorted order so that
     * index i here matches index i in mExtCredits.
     */
    private List<ForumExtCredits> mForumExtCredits;
    /**
     * Credit titles in the same order as mForumExtCredits; setCredits uses them as labels and
     * GetSelfProfileTask joins them to save them.
     */
    private ArrayList<String>    mExtCredits;
    // 显示的是自己或是好友
    public static final int      TYPE_NONE     = 0;
    public static final int      TYPE_SELF     = 1;
    public static final int      TYPE_FRIEND   = 2;

    /**
     * One of the TYPE_ constants, read from the intent; it selects the profile URL, the post URL
     * and JSON key, which extra controls appear, and how the posts row reacts to clicks.
     */
    private int                  mType;
    // 如果是好友资料
    private int                  mFriendUid;
    private String               mFriendUsername;

    // 是否获取帖子完毕
    private boolean              mGetPostFinished;
    private int                  mSearchId;
    private Button               mSendBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The views below are looked up in this layout, so they are available only after this
        // call.
        setContentView(R.layout.forum_user_detail);

        // 初始化组件
        ((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
        ((TextView) findViewById(R.id.titlebar_title)).setText(getResources().getString(R.string.forum_user_detail));
        ((RelativeLayout) findViewById(R.id.rlayout_forum_user_detail_posts)).setOnClickListener(this);

        // Four credit cells; setCredits fills them in order and hides the ones it does not use.
        mCreditTvs = new TextView[4];
        mCreditTvs[0] = (TextView) findViewById(R.id.tv_forum_user_detail_credit1);
        mCreditTvs[1] = (TextView) findViewById(R.id.tv_forum_user_detail_credit2);
        mCreditTvs[2] = (TextView) findViewById(R.id.tv_forum_user_detail_credit3);
        mCreditTvs[3] = (TextView) findViewById(R.id.tv_forum_user_detail_credit4);

        // Three preview slots, so at most the first three post subjects are shown.
        mPostTvs = new TextView[3];
        mPostTvs[0] = (TextView) findViewById(R.id.tv_forum_user_detail_post1);
        mPostTvs[1] = (TextView) findViewById(R.id.tv_forum_user_detail_post2);
        mPostTvs[2] = (TextView) findViewById(R.id.tv_forum_user_detail_post3);

        mLoadingWidget = (LoadingWidget) findViewById(R.id.lw_forum_user_detail_loading);
        mScrollView = (ScrollView) findViewById(R.id.sl_forum_user_detail_content);
        mPostLayout = (LinearLayout) findViewById(R.id.llayout_forum_user_detail_post);
        mPostHintTv = (TextView) findViewById(R.id.tv_forum_user_detail_hint);

        mArrowIv = (ImageView) findViewById(R.id.iv_forum_user_go_to_posts);
        mArrowIv.setOnClickListener(this);

        mAppDataHelper = AppDataHelper.getInstance(this);

        mPostList = new ArrayList<ForumMyPostX32>();

        mProfile = new ForumProfile();
        mForumExtCredits = new ArrayList<ForumExtCredits>();
        mExtCredits = new ArrayList<String>();
        RequestQueue queue = ((GameServiceApplication) getApplicationContext())
                .getVolleyRequestQueue();
        mImageLoader = new ImageLoader(queue, ImageLruCache.getInstance(this));

        // 初始化获取个人资料的方式
        mType = getIntent().getIntExtra("type", TYPE_NONE);
        // For the signed-in user, the logout row is shown unless the "from" extra equals 1; when
        // it is not shown, mLogoutLayout stays null.
        if (mType == TYPE_SELF) {
            int from = getIntent().getIntExtra("from", 0);
            if (1 != from) {
                mLogoutLayout = (RelativeLayout) findViewById(R.id.rlayout_logout);
                mLogoutLayout.setVisibility(View.VISIBLE);
                mLogoutLayout.setOnClickListener(this);
            }
        } else if (mType == TYPE_FRIEND) {
            // The friend view gets a send-message button in the title bar, which routes to
            // goToChat through onClick.
            mSendBtn = (Button) findViewById(R.id.titlebar_right_1);
            mSendBtn.setOnClickListener(this);
            mSendBtn.setVisibility(View.VISIBLE);
            mSendBtn.setText(getString(R.string.forum_send_message));

            mFriendUid = getIntent().getIntExtra("uid", 0);
            mFriendUsername = getIntent().getStringExtra("username");
            // The friend's avatar URL is built here from the uid, before any network call; for the
            // signed-in user it is built later, inside getSelfProfile, once the uid is parsed from
            // the response.
            mProfile.avatar_uc = ForumUrlHelperX32.makeAvatarUrl(ForumUserDetailActivityX32.this,
                    mFriendUid, true);

        }

        // Both loads start together and run independently; the loading widget tracks only the
        // profile request, while the post area has its own hint text.
        getProfile();
        new GetPostsTask().execute();
    }

    /**
     * Resets the screen to its loading state before each profile request; the failure touch
     * handler also calls this method to retry.
     */
    private void getProfile() {
        // 设置加载情况
        mScrollView.setVisibility(View.GONE);
        mLoadingWidget.setVisibility(View.VISIBLE);
        mLoadingWidget.showLoadingImage();
        mLoadingWidget.hideStateImage();

        // 下面获取个人信息
        new GetSelfProfileTask().execute();

    }

    /**
     * Fills the header from mProfile once the profile request has succeeded; the avatar is
     * requested only when its URL passes Commons.verifyURL, and otherwise the layout's image
     * stays.
     */
    private void setProfile() {
        if (mProfile != null) {
            if (Commons.verifyURL(mProfile.avatar_uc)) {
                ImageLoader.ImageListener listener = ImageLoader
                        .getImageListener((ImageView) findViewById(R.id.iv_user_detail_avatar),
                                R.drawable.noavatar_middle, R.drawable.noavatar_middle);
                mImageLoader.get(mProfile.avatar_uc, listener);
            }
            ((TextView) findViewById(R.id.tv_forum_user_detail_author)).setText(mProfile.username);
            ((TextView) findViewById(R.id.tv_forum_user_detail_uid)).setText("UID: " + mProfile.uid);
            ((TextView) findViewById(R.id.tv_forum_user_detail_group)).setText(Commons
                    .filterHtml(mProfile.grouptitle));

            mBioTv = ((TextView) findViewById(R.id.tv_forum_user_detail_introduce));
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The bio's inline images are sized to the screen width minus 100dp, for example
            // 1080px minus 300px at density 3, which gives 780px.
            int width = dm.widthPixels - Commons.converDpToPx(this, 100.0F);
            ThreadDetailImageGetter getter = new ThreadDetailImageGetter(this, mBioTv, width);
            // A null or empty bio shows a placeholder hint in the comment_time color instead of an
            // HTML body.
            if (mProfile.bio != null && mProfile.bio.length() > 0) {
                mBioTv.setText(Html.fromHtml(mProfile.bio, getter, null));
            } else {
                mBioTv.setText(getResources().getString(R.string.forum_no_introduce_hint));
                mBioTv.setTextColor(getResources().getColor(R.color.comment_time));
            }

            setCredits();
        }

    }

    /**
     * Labels up to four credit cells, each as "title: value". The value is the extcreditsN field
     * whose N equals the credit's typeId.
     */
    private void setCredits() {
        if (mForumExtCredits != null) {
            int i = 0;
            // Stops at the list size or at four, whichever comes first; with two credit types,
            // cells 0 and 1 are filled and i ends at 2.
            for (; i < mForumExtCredits.size() && i < 4; i++) {
                ForumExtCredits data = mForumExtCredits.get(i);
                int id = data.typeId;
                String text = null;
                switch (id) {
                    case 1:
                        text = mProfile.extcredits1;
                        break;
                    case 2:
                        text = mProfile.extcredits2;
                        break;
                    case 3:
                        text = mProfile.extcredits3;
                        break;
                    case 4:
                        text = mProfile.extcredits4;
                        break;
                    case 5:
                        text = mProfile.extcredits5;
                        break;
                    case 6:
                        text = mProfile.extcredits6;
                        break;
                    case 7:
                        text = mProfile.extcredits7;
                        break;
                    case 8:
                        text = mProfile.extcredits8;
                        break;
                }

                // mExtCredits is in the same sorted order as mForumExtCredits, so index i gives
                // the title for this same credit type.
                mCreditTvs[i].setText(mExtCredits.get(i) + ": " + text);
            }
            // 隐藏未使用的积分项
            for (int j = i; j < 4; j++) {
                mCreditTvs[j].setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlayout_forum_user_detail_posts:
            case R.id.iv_forum_user_go_to_posts:
                // For the signed-in user, the post list opens only when the thread count parses to
                // a non-zero number; a zero or unparsable count leaves the switch with no action.
                if (mType == TYPE_SELF) {
                    try {
                        if (Integer.parseInt(mProfile.threads) == 0) {
                            break;
                        }
                    } catch (NumberFormatException ex) {
                        break;
                    }
                    Intent intent = new Intent(this, ForumMyPostsActivityX32.class);
                    intent.putExtra("avatar_uc", mProfile.avatar_uc);
                    intent.putExtra("username", mProfile.username);
                    startActivity(intent);
                } else {
                    // For a friend, the check uses the posts already loaded by GetPostsTask
                    // instead of a count, and shows a toast when there are none.
                    if (mPostList.size() == 0) {
                        Commons.toast(this, getString(R.string.forum_no_relate_post),
                                Toast.LENGTH_SHORT);
                        break;
                    }
                    Intent i = new Intent(this, ForumTaPostActivityX32.class);
                    i.putExtra("uid", mFriendUid);
                    i.putExtra("searchid", mSearchId);
                    i.putExtra("avatar_uc", mProfile.avatar_uc);
                    startActivity(i);
                }
                break;
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            case R.id.rlayout_logout:
                logout();
                break;
            case R.id.titlebar_right_1:
                goToChat();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the chat screen for the friend; the uid is passed as a String here, while the posts
     * screen receives it as an int.
     */
    private void goToChat() {
        // 跳转到聊天界面
        Intent i = new Intent();
        i.setClass(this, ForumChatDetailActivityX32.class);
        i.putExtra("uid", String.valueOf(mFriendUid));
        i.putExtra("userName", mFriendUsername);
        i.putExtra("userAvatarUrl", mProfile.avatar_uc);
        startActivity(i);
    }

    /**
     * 获取发帖
     */
    private boolean getPosts() {
        mGetPostFinished = false;
        boolean complete = true;
        String url = null;
        if (TYPE_SELF == mType) {
            url = ForumUrlHelperX32.myPostUrl(this);
            // The URL for the signed-in user's posts is a format string, and the page number 1 is
            // filled in here; the friend URL takes the page as an argument.
            url = String.format(url, 1);
        } else {
            url = ForumUrlHelperX32.friendPostUrl(this, mFriendUid, 1);
        }
        String response = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);
        if (response != null) {
            LogHelper.i(TAG, response);
            try {
                JSONObject result = new JSONObject(response);
                JSONObject variable = result.getJSONObject("Variables");
                if (TYPE_SELF == mType) {
                    // The signed-in user's posts come under "data", while a friend's posts come
                    // under "list".
                    JSONArray array = variable.optJSONArray("data");
                    if (array != null && array.length() > 0) {
                        mPostList.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            ForumMyPostX32 post = new ForumMyPostX32(object);
                            mPostList.add(post);
                        }
                    }
                } else {
                    JSONArray array = variable.optJSONArray("list");
                    if (array != null && array.length() > 0) {
                        mPostList.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            ForumMyPostX32 post = new ForumMyPostX32(object);
                            mPostList.add(post);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                complete = false;
            }

        } else {
            complete = false;
        }

        return complete;
    }

    /**
     * Shows a progress dialog that LogoutTask.onPostExecute cancels, whatever the result.
     */
    private void logout() {
        mDialog = DialogWithProgressbar.createLoadingDialog(this,
                getString(R.string.logout_running));
        mDialog.show();
        new LogoutTask().execute();
    }

    /**
     * 获取自己或好友的个人信息
     */
    private boolean getSelfProfile() {
        boolean complete = true;
        // 获取个人信息(若当前用户登录，则获得用户个人信息)
        String forumUrl = null;
        if (TYPE_FRIEND == mType) {
            forumUrl = ForumUrlHelperX32.profileUrl(this, mFriendUid);
        } else {
            // Passing 0 instead of a uid asks for the profile of the account whose cookie is sent.
            forumUrl = ForumUrlHelperX32.profileUrl(this, 0);
        }
        String response = ForumUrlHelperX32.doHttpWithCookieAndTry(this, forumUrl, null, 0);

        if (response != null) {
            LogHelper.i(TAG, response);
            try {
                JSONObject result = new JSONObject(response);
                JSONObject variable = result.getJSONObject("Variables");

                // 基本信息
                JSONObject space = variable.getJSONObject("space");
                mProfile.uid = space.getString("uid");
                // The signed-in user's avatar URL is built from the uid in the response; if the
                // uid is not numeric, avatar_uc is left unchanged.
                if (TYPE_SELF == mType && mProfile.uid != null) {
                    try {
                        mProfile.avatar_uc = ForumUrlHelperX32.makeAvatarUrl(
                                ForumUserDetailActivityX32.this, Integer.parseInt(mProfile.uid));
                    } catch (NumberFormatException ex) {
                    }
                }
                mProfile.username = space.getString("username");
                mProfile.groupid = space.getString("groupid");
                mProfile.extgroupids = space.getString("extgroupids");
                mProfile.posts = space.getString("posts");
                mProfile.threads = space.getString("threads");

                // 财富信息
                mProfile.extcredits1 = space.getString("extcredits1");
                mProfile.extcredits2 = space.getString("extcredits2");
                mProfile.extcredits3 = space.getString("extcredits3");
                mProfile.extcredits4 = space.getString("extcredits4");
                mProfile.extcredits5 = space.getString("extcredits5");
                mProfile.extcredits6 = space.getString("extcredits6");
                mProfile.extcredits7 = space.getString("extcredits7");
                mProfile.extcredits8 = space.getString("extcredits8");

                // 自我介绍
                mProfile.bio = space.getString("bio");

                // 活跃用户组名称
                JSONObject group = space.getJSONObject("group");
                mProfile.grouptitle = group.getString("grouptitle");

                JSONObject extcredits = variable.getJSONObject("extcredits");
                // Each key of "extcredits" is a credit type id, for example "2", and its value
                // holds that type's img, title and unit; a key that is not numeric leaves typeId
                // unparsed.
                Iterator<String> keys = extcredits.keys();
                while (keys.hasNext()) {
                    String id = keys.next();
                    JSONObject object = extcredits.getJSONObject(id);
                    ForumExtCredits temp = new ForumExtCredits();
                    try {
                        temp.typeId = Integer.parseInt(id);
                    } catch (NumberFormatException e) {
                    }

                    temp.img = object.getString("img");
                    temp.title = object.getString("title");
                    LogHelper.i(TAG, temp.title);
                    temp.unit = object.getString("unit");
                    mForumExtCredits.add(temp);
                }
                ForumUserCenterActivity.ExtCreditComparator mCompartor = new ForumUserCenterActivity.ExtCreditComparator();
                // Sorting puts the credits in display order; building mExtCredits after the sort
                // keeps the titles in that same order.
                Collections.sort(mForumExtCredits, mCompartor);
                for (int i = 0; i < mForumExtCredits.size(); i++) {
                    mExtCredits.add(mForumExtCredits.get(i).title);
                }
            } catch (JSONException je) {
                je.printStackTrace();
                complete = false;
            }
        } else {
            complete = false;
        }

        return complete;
    }

    /**
     * Calls getSelfProfile off the UI thread and then either shows the profile or switches the
     * loading widget to a retry state.
     */
    private class GetSelfProfileTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return getSelfProfile();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result) {
                // 设置头像等信息
                mLoadingWidget.hideLoadingImage();
                mLoadingWidget.setVisibility(View.GONE);
                mScrollView.setVisibility(View.VISIBLE);
                setProfile();

                // 获取每一个extCredit的title
                StringBuilder sb = new StringBuilder();
                // Joins the credit titles with commas, so ["A","B","C"] becomes "A,B,C", and saves
                // the result under the current game name from AppDataHelper.
                for (int j = 0; j < mExtCredits.size(); j++) {
                    sb.append(mExtCredits.get(j));
                    if (j < mExtCredits.size() - 1) {
                        sb.append(",");
                    }
                }
                String gameName = AppDataHelper.getInstance(ForumUserDetailActivityX32.this)
                        .getString("game_current_game_name", null);
                ForumHelper.saveCredits(ForumUserDetailActivityX32.this, gameName, sb.toString());

                // If the posts have not arrived yet, the post area shows a loading hint instead of
                // empty preview slots; GetPostsTask later replaces it.
                if (!mGetPostFinished) {
                    mPostLayout.setVisibility(View.GONE);
                    mArrowIv.setVisibility(View.GONE);
                    mPostHintTv.setVisibility(View.VISIBLE);
                    mPostHintTv.setText(getString(R.string.forum_loading_post));
                }
            } else {
                // 显示加载错误信息
                mLoadingWidget.hideLoadingImage();
                mLoadingWidget.showStateImage();
                mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
                mLoadingWidget.setText(getResources().getString(R.string.loading_fail));
                // After a failure, touching the loading widget retries. Only ACTION_DOWN starts a
                // new request, and returning true consumes the whole gesture.
                mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                getProfile();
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
    }

    /**
     * Orders posts by descending tid: a larger tid sorts first, and equal tids compare as 0.
     */
    public static class ForumPostComparator implements Comparator<ForumPost> {
        @Override
        public int compare(ForumPost data0, ForumPost data1) {
            int flag = 0;
            if (data0.tid < data1.tid) {
                flag = 1;
            } else if (data0.tid > data1.tid) {
                flag = -1;
            }
            return flag;
        }
    }

    /**
     * Calls Commons.logoutServer off the UI thread; only a true result clears the local login
     * state.
     */
    class LogoutTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean res = Commons.logoutServer(ForumUserDetailActivityX32.this);
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mDialog.cancel();

            if (result != null && result) {

                // 首先修改本地登陆的状态，修改sp中状态
                mAppDataHelper.putString("loginToken", "");
                mAppDataHelper.putString("account", "");
                mAppDataHelper.putBoolean("isLogin", false);
                mAppDataHelper.putString("forum_cookie_ip", "");
                mAppDataHelper.putString("forum_logined_user_uid", "");
                // 论坛本地退出账号
                mAppDataHelper.putString("forum_cookie_ip", ";");
                mAppDataHelper.putString("forum_cookie_auth_ip", ";;");

                Commons.toast(ForumUserDetailActivityX32.this, getResources().getString(R.string.logout_succeed), Toast.LENGTH_SHORT);
                // Result code 1 reports the logout to the activity that started this screen for a
                // result, just before this screen closes.
                setResult(1);
                ForumUserDetailActivityX32.this.finish();
            } else {
                // On failure, the screen stays open and the stored login state is not changed.
                Commons.toast(ForumUserDetailActivityX32.this, getResources().getString(R.string.network_failed),
                        Toast.LENGTH_SHORT);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Calls getPosts off the UI thread and then fills the post area, shows an empty message, or
     * shows an error message.
     */
    private class GetPostsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return getPosts();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Set before the views are updated, so the profile task's onPostExecute, if it runs
            // later, leaves the post area alone.
            mGetPostFinished = true;
            if (result != null && result) {
                mPostLayout.setVisibility(View.VISIBLE);
                mArrowIv.setVisibility(View.VISIBLE);
                mPostHintTv.setVisibility(View.GONE);
                if (mPostList.size() > 0) {
                    // Fills at most three slots; with two posts, slots 0 and 1 get subjects and
                    // slot 2 keeps its layout text.
                    for (int i = 0; i < mPostTvs.length && i < mPostList.size(); i++) {
                        mPostTvs[i].setText(Html.fromHtml(mPostList.get(i).subject));
                    }
                    ((TextView) findViewById(R.id.tv_forum_user_detail_post_num))
                            .setText(mProfile.threads);
                } else {
                    ((TextView) findViewById(R.id.tv_forum_user_detail_post_num)).setText("0");
                    mPostLayout.setVisibility(View.GONE);
                    mArrowIv.setVisibility(View.GONE);
                    mPostHintTv.setVisibility(View.VISIBLE);
                    mPostHintTv.setText(getString(R.string.forum_user_detail_no_post));
                }
            } else {
                mPostLayout.setVisibility(View.GONE);
                mArrowIv.setVisibility(View.GONE);
                mPostHintTv.setVisibility(View.VISIBLE);
                mPostHintTv.setText(getString(R.string.forum_post_error));
            }
            super.onPostExecute(result);
        }
    }

}
