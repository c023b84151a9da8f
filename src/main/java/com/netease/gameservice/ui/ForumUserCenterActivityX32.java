/*
 * An Android screen that shows the logged-in forum user's center and keeps local forum data up to
 * date. The header is first filled from a ForumProfileX32 passed in the intent. A GetProfileTask
 * then calls getProfile on a background thread, which fills mProfile, mExtCredits and
 * mExtCreditTitles from the user_center JSON and sets mCode. onPostExecute reads those fields on
 * the UI thread: on success it shows the content and saves the uid and the credit titles, and on
 * failure it shows either a bind hint or a tap-to-retry state. Clicks open the detail, posts,
 * collect and settings screens, and a result code of 1 from a child screen closes this one.
 */
package com.netease.gameservice.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumExtCredits;
import com.netease.gameservice.model.ForumProfile;
import com.netease.gameservice.model.ForumProfileX32;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumUserCenterActivityX32 extends BaseActivity implements View.OnClickListener {

    private final static String TAG = "ForumUserCenterActivityX32";
    /**
     * Extra key used both to receive the ForumProfileX32 in onCreate and to pass the same profile
     * on to ForumUserDetailActivityX32.
     */
    public final static String INTENT_EXTRA_FLAG_PROFILE = "intent_extra_flag_profile";

    private LinearLayout mContentLayout;
    private ImageView mAvatar;
    private TextView mAuthorTv;
    private TextView mUidTv;
    /**
     * Written by getProfile on the worker thread and read only in onPostExecute, after the task
     * has finished.
     */
    private ForumProfile mProfile;

    private LoadingWidget mLoadingWidget;
    private RelativeLayout mSettingButton;

    /**
     * Filled in JSON key order by getProfile, then sorted in place by typeId before the titles are
     * copied out.
     */
    private List<ForumExtCredits> mExtCredits;
    private ImageLoader mImageLoader;
    private ForumProfileX32 mProfileX32;

    /**
     * Credit titles in ascending typeId order, which onPostExecute joins into one comma-separated
     * string.
     */
    private ArrayList<String> mExtCreditTitles;
    private String mGameName;

    /**
     * Sent when starting the detail screen; onActivityResult reacts only to the result code and
     * does not check this value.
     */
    public static final int REQUEST_CODE = 0x1;

    /**
     * Result code from the last parsed response, reset to 0 before parsing; 200 means success and
     * 301 selects the bind hint in onPostExecute.
     */
    private int mCode;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_user_center_layout);

        LinearLayout backButton = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        backButton.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.titlebar_title);
        title.setText(getResources().getString(R.string.forum_user_center));

        RelativeLayout userDetail = (RelativeLayout) findViewById(R.id.rlayout_forum_user_center_user);
        userDetail.setOnClickListener(this);
        RelativeLayout myPosts = (RelativeLayout) findViewById(R.id.rlayout_forum_user_center_my_posts);
        myPosts.setOnClickListener(this);
        RelativeLayout myCollect = (RelativeLayout) findViewById(R.id.rlayout_forum_user_center_my_collect);
        myCollect.setOnClickListener(this);

        mAvatar = (ImageView) findViewById(R.id.iv_forum_user_center_avatar);
        mAuthorTv = (TextView) findViewById(R.id.tv_forum_user_center_author);
        mUidTv = (TextView) findViewById(R.id.tv_forum_user_center_uid);

        mContentLayout = (LinearLayout) findViewById(R.id.llayout_forum_user_center_content);
        mLoadingWidget = (LoadingWidget) findViewById(R.id.loading_view);

        mSettingButton = (RelativeLayout) findViewById(R.id.titlebar_right_2);
        mSettingButton.setOnClickListener(this);
        ImageView settingImage = (ImageView) findViewById(R.id.titlebar_right_2_image);
        settingImage.setBackgroundResource(R.drawable.setting);

        mProfile = new ForumProfile();
        mExtCredits = new ArrayList<ForumExtCredits>();
        mExtCreditTitles = new ArrayList<String>();
        mGameName = AppDataHelper.getInstance(this).getString(
                "game_current_game_name", null);

        RequestQueue queue = ((GameServiceApplication) getApplicationContext())
                .getVolleyRequestQueue();
        mImageLoader = new ImageLoader(queue, ImageLruCache.getInstance(this));

        // The settings button is made visible unless the caller passed from=1; a missing extra
        // defaults to 0, so the button is shown.
        int mFrom = getIntent().getIntExtra("from", 0);
        if (1 != mFrom) {
            mSettingButton.setVisibility(View.VISIBLE);
        }

        // The header is filled from the passed profile right away, so the name and UID appear
        // before the network call returns; with no extra, the header waits for getProfile.
        mProfileX32 = getIntent().getParcelableExtra(INTENT_EXTRA_FLAG_PROFILE);
        if (null != mProfileX32) {
            if (null != mProfileX32.member_uid) {
                // member_uid must be a decimal integer string for Integer.parseInt; for example,
                // uid "123" builds the avatar URL for user 123.
                String avatarUrl = ForumUrlHelperX32.makeAvatarUrl(this,
                        Integer.parseInt(mProfileX32.member_uid));

                if (Tools.verifyURL(avatarUrl)) {
                    // The same placeholder image is used while loading and on error.
                    ImageLoader.ImageListener listener = ImageLoader.getImageListener(mAvatar,
                            R.drawable.noavatar_middle, R.drawable.noavatar_middle);
                    mImageLoader.get(avatarUrl, listener);
                }
            }
            mAuthorTv.setText(mProfileX32.member_username);
            mUidTv.setText("UID: " + mProfileX32.member_uid);
        }
        // The fetch starts on every onCreate, whether or not a profile extra was passed.
        getData();
    }

    @Override
    protected void onResume() {
        // The stored login flag is checked on each resume, so coming back to this screen after it
        // has become false or gone closes the screen.
        Boolean isLogin = AppDataHelper.getInstance(this).getBoolean("isLogin", false);
        if (false == isLogin) {
            finish();
        }
        super.onResume();
    }

    /**
     * Puts the screen into the loading state and starts a new task; a fresh AsyncTask is created
     * on each call because one instance can execute only once.
     */
    private void getData() {

        mLoadingWidget.showLoadingImage();
        mLoadingWidget.hideStateImage();
        mLoadingWidget.setText(getResources().getString(R.string.loading_text));

        mContentLayout.setVisibility(View.GONE);
        mLoadingWidget.setVisibility(View.VISIBLE);

        GetProfileTask task = new GetProfileTask();
        task.execute();
    }

    @Override
    public void onClick(View v) {
        // One Intent is reused, and each case sets its target class and extras.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.rlayout_forum_user_center_user:

                intent.setClass(this, ForumUserDetailActivityX32.class);
                intent.putExtra(INTENT_EXTRA_FLAG_PROFILE, mProfileX32);
                intent.putExtra("type", 1);
                // A from=1 origin is passed on so the detail screen sees the same entry point as
                // this one.
                int mFrom = getIntent().getIntExtra("from", 0);
                if (1 == mFrom) {
                    intent.putExtra("from", 1);
                }
                startActivityForResult(intent, REQUEST_CODE);
                break;

            case R.id.rlayout_forum_user_center_my_posts:
                intent.setClass(this, ForumMyPostsActivityX32.class);

                // Needs mProfileX32 with a numeric member_uid, so the posts screen gets the same
                // avatar URL and username that the header was first built from.
                intent.putExtra("avatar_uc", ForumUrlHelperX32
                        .makeAvatarUrl(this, Integer.parseInt(mProfileX32.member_uid)));
                intent.putExtra("username", mProfileX32.member_username);
                startActivity(intent);
                break;

            case R.id.rlayout_forum_user_center_my_collect:
                intent.setClass(this, ForumMyCollectActivityX32.class);
                startActivity(intent);
                break;

            case R.id.titlebar_back_btn:

                this.onBackPressed();
                break;
            case R.id.titlebar_right_2:
                intent.setClass(this, SettingActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Wraps getProfile so the HTTP call and JSON parsing run off the UI thread, while all view
     * updates happen in onPostExecute.
     */
    private class GetProfileTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return getProfile();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The null check guards the unboxing of the Boolean result.
            if (null != result && result) {
                // The server avatar replaces the one loaded in onCreate only when avatar_uc passes
                // Tools.verifyURL.
                if (Tools.verifyURL(mProfile.avatar_uc)) {
                    LogHelper.i(TAG, mProfile.avatar_uc);
                    ForumHelper.setImageWithUrl(ForumUserCenterActivityX32.this, mAvatar,
                            mProfile.avatar_uc, R.drawable.noavatar_middle);
                }

                mLoadingWidget.hideLoadingImage();
                mLoadingWidget.setVisibility(View.GONE);
                mContentLayout.setVisibility(View.VISIBLE);

                mAuthorTv.setText(mProfile.username);
                mUidTv.setText("UID: " + mProfile.uid);
                // If forum_host holds H and the uid is 123, the saved value is H#123; when no host
                // is stored, nothing is written.
                String host = AppDataHelper.getInstance(ForumUserCenterActivityX32.this).getString(
                        "forum_host", null);
                if (null != host) {
                    // stored as "<host>#<uid>"
                    host = host + "#" + mProfile.uid;
                    AppDataHelper.getInstance(ForumUserCenterActivityX32.this).putString(
                            "forum_logined_user_uid", host);
                }

                // Joins the titles without a trailing comma: ["A","B","C"] gives "A,B,C", and an
                // empty list gives "", which is still saved.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < mExtCreditTitles.size(); i++) {
                    sb.append(mExtCreditTitles.get(i));
                    if (i < mExtCreditTitles.size() - 1) {
                        sb.append(",");
                    }
                }
                ForumHelper.saveCredits(ForumUserCenterActivityX32.this, mGameName, sb.toString());
            } else {
                mLoadingWidget.hideLoadingImage();
                // Code 301 shows only the bind hint text, with no failure image and no retry
                // listener.
                if (301 == mCode) {
                    mLoadingWidget.setText(getResources().getString(R.string.forum_bind_hint));
                } else {
                    mLoadingWidget.showStateImage();
                    mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
                    mLoadingWidget.setText(getResources().getString(R.string.loading_fail));

                    // The listener consumes every touch on the loading widget but only ACTION_DOWN
                    // retries; it stays attached after a retry starts.
                    mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    getData();
                                    break;
                            }

                            return true;
                        }
                    });
                }
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Runs on the worker thread. It returns false when there is no response, when the code is not
     * 200, or when parsing fails before the code is read, and true otherwise.
     */
    private boolean getProfile() {
        String urlString = ForumHelper.getHostUrl(this) + "request_name=user_center";
        String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, urlString, null, 0);
        // The reset to 0 comes after the HTTP call, so a null response leaves mCode at 0 and the
        // generic failure state is shown rather than the bind hint.
        mCode = 0;
        if (null != jsonString) {
            LogHelper.i(TAG, "" + jsonString);

            try {
                JSONObject jsonObj = new JSONObject(jsonString);
                JSONObject resultObj = jsonObj.getJSONObject("result");
                // The code is read before any profile field, so the catch block below can tell a
                // failure before the code from one after it.
                mCode = resultObj.getInt("code");

                if (200 == mCode) {
                    // Each getString throws JSONException when its key is missing, which ends
                    // parsing at that field.
                    mProfile.avatar_uc = jsonObj.getString("avatar_uc");

                    JSONObject memberObj = jsonObj.getJSONObject("member");
                    mProfile.uid = memberObj.getString("uid");
                    mProfile.username = memberObj.getString("username");
                    mProfile.groupid = memberObj.getString("groupid");
                    mProfile.extgroupids = memberObj.getString("extgroupids");
                    mProfile.posts = memberObj.getString("posts");
                    mProfile.threads = memberObj.getString("threads");
                    mProfile.extcredits1 = memberObj.getString("extcredits1");
                    mProfile.extcredits2 = memberObj.getString("extcredits2");
                    mProfile.extcredits3 = memberObj.getString("extcredits3");
                    mProfile.extcredits4 = memberObj.getString("extcredits4");
                    mProfile.extcredits5 = memberObj.getString("extcredits5");
                    mProfile.extcredits6 = memberObj.getString("extcredits6");
                    mProfile.extcredits7 = memberObj.getString("extcredits7");
                    mProfile.extcredits8 = memberObj.getString("extcredits8");
                    mProfile.nickname = memberObj.getString("nickname");
                    mProfile.bio = memberObj.getString("bio");
                    mProfile.grouptitle = memberObj.getString("grouptitle");

                    mProfile.all_pm_num = memberObj.getString("all_pm_num");// private
                                                                            // msg
                                                                            // sum
                    mProfile.new_pm_num = memberObj.getString("new_pm_num");// private
                                                                            // msg
                                                                            // new

                    JSONObject extcreditsObj = jsonObj.getJSONObject("extcredits");
                    // Each key is a credit type id as a decimal string, and its value is an object
                    // holding img, title and unit.
                    Iterator<?> it = extcreditsObj.keys();
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        JSONObject obj = extcreditsObj.getJSONObject(key);
                        ForumExtCredits cred = new ForumExtCredits();
                        cred.typeId = Integer.parseInt(key);
                        cred.img = obj.getString("img");
                        cred.title = obj.getString("title");
                        LogHelper.i(TAG, cred.title);
                        cred.unit = obj.getString("unit");
                        mExtCredits.add(cred);
                    }

                    // JSONObject does not define a key order, so sorting makes the order fixed;
                    // for example, keys "3","1","2" give credits 1, 2, 3.
                    Collections.sort(mExtCredits, new ExtCreditComparator());
                    for (int i = 0; i < mExtCredits.size(); i++) {
                        LogHelper.i(TAG, mExtCredits.get(i).title);
                        mExtCreditTitles.add(mExtCredits.get(i).title);
                    }

                    return true;
                } else {
                    return false;
                }
            } catch (JSONException e) {
                // Once a 200 code has been read, a later parse error still counts as success, and
                // the fields and credits parsed up to that point are shown.
                if (mCode == 200) {
                    return true;
                }
                e.printStackTrace();
                return false;
            }

        }
        return false;
    }

    /**
     * Orders credits by ascending typeId using comparisons, so ties return 0 and no int
     * subtraction is involved.
     */
    public static class ExtCreditComparator implements Comparator<ForumExtCredits> {

        @Override
        public int compare(ForumExtCredits lhs, ForumExtCredits rhs) {
            return lhs.typeId < rhs.typeId ? -1 : (lhs.typeId > rhs.typeId ? 1 : 0);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child that finishes with result code 1 makes this screen finish with result 5,
        // whatever the request code was.
        if (1 == resultCode) {
            setResult(5);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
