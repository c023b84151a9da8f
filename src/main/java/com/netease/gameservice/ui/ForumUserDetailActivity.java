/*
 * Shows one forum user's profile: name, avatar, group, bio, up to four credit values, post count
 * and up to three post subjects. The mode comes from the "type" extra. In self mode the profile
 * and credit titles arrive in the intent. In friend mode they are fetched from the server, and the
 * mode switches to self when the stored login uid for the current forum host equals the requested
 * uid. Each network call runs in an AsyncTask that fills shared fields (mProfile, mPostList,
 * mExtCredits, mResult, mSearchId, mThreads) in the background; its onPostExecute then updates
 * views on the UI thread. The right title button either opens a chat or starts a logout task that
 * clears the stored login values and finishes with result code 1.
 */
package com.netease.gameservice.ui;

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

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumExtCredits;
import com.netease.gameservice.model.ForumPost;
import com.netease.gameservice.model.ForumProfile;
import com.netease.gameservice.model.ForumResult;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.ThreadDetailImageGetter;
import com.netease.gameservice.util.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class used to show one forum user detail profile. It can be friend or
 * yourself accounts.
 */
public class ForumUserDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag for the raw JSON replies printed by the request helpers.
     */
    private static final String TAG = "ForumUserDetailActivity";

    /**
     * No profile type given.
     */
    public static final int TYPE_NONE = 0;

    /**
     * The type is the forum's own account.
     */
    public static final int TYPE_SELF = 1;

    /**
     * The type is one forum's friend account.
     */
    public static final int TYPE_FRIEND = 2;

    /**
     * Orders posts by descending tid, so with larger tids first, tids 5, 9, 7 sort to 9, 7, 5.
     * getThreads uses it so the three preview slots show the highest tids.
     */
    public static class ForumPostComparator implements Comparator<ForumPost> {
        @Override
        public int compare(ForumPost lhs, ForumPost rhs) {
            // Comparing with explicit branches instead of subtraction cannot overflow for tids of
            // opposite sign.
            return lhs.tid < rhs.tid ? 1 : (lhs.tid > rhs.tid ? -1 : 0);
        }
    }

    // Used for the tab of two profile modes: one is show friend;
    // another one is show myself.
    private int mType;

    // Indicate which forum friend to show.
    private int mFriendUid;

    // Used to get users posts.
    private int mSearchId;

    // The number of users posts.
    private int mThreads;

    // Self uid. We check it if it's us.
    private int mLoginUid;

    /**
     * Username from the "username" extra; it is used only for the chat screen, because the fetched
     * profile also carries a username.
     */
    private String mFriendUsername;
    // All posts.
    private List<ForumPost> mPostList;

    // Credit titles to show.
    private List<String> mExtCredits;

    // All ExtCredits data got from server.
    private List<ForumExtCredits> mForumExtCredits;

    // All profile data.
    private ForumProfile mProfile;

    // Used to update profile and user's posts information.
    private LoadingWidget mLoadingWidget;

    // Show user's credits.
    private TextView[] mCreditTvs;

    // Show user's posts.
    private TextView[] mPostTvs;

    // Scroll view.
    private ScrollView mScrollView;

    // User's introduce information.
    private TextView mBioTv;

    // Get user result. Use it to query something.
    private ForumResult mResult;

    /**
     * Progress dialog shown by logout() and cancelled by LogoutTask.onPostExecute; it is null
     * until the first logout.
     */
    private Dialog mDialog;

    /**
     * Cached helper that LogoutTask uses to clear the stored login values.
     */
    private AppDataHelper mAppDataHelper;

    /**
     * Holds the three post preview TextViews; it is hidden together with mArrowIv when there are
     * no posts or the search is refused.
     */
    private LinearLayout mPostLayout;

    /**
     * Hint shown in place of mPostLayout, with either the no-post text or the search time-limit
     * text.
     */
    private TextView mPostHintTv;

    /**
     * Arrow that opens the full post list; it shares the click path of the posts row.
     */
    private ImageView mArrowIv;

    /**
     * Right title button, labelled as send-message or logout; in self mode from the intent it is
     * shown only when "from" is not 1.
     */
    private Button mSendBtn;

    /**
     * Finds the views, reads the mode from the intent and starts the fetch tasks for that mode.
     * The views must be bound before setProfile or any task callback runs, because those touch
     * mCreditTvs, mPostTvs and the loading widget.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_user_detail);
        ((LinearLayout)findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);

        ((TextView)findViewById(R.id.titlebar_title)).setText(getResources().getString(
                R.string.forum_user_detail));

        ((RelativeLayout)findViewById(R.id.rlayout_forum_user_detail_posts))
                .setOnClickListener(this);

        // Exactly four credit slots; setCredits fills at most four and hides the rest, so the
        // array size and that limit must change together.
        mCreditTvs = new TextView[4];
        mCreditTvs[0] = (TextView)findViewById(R.id.tv_forum_user_detail_credit1);
        mCreditTvs[1] = (TextView)findViewById(R.id.tv_forum_user_detail_credit2);
        mCreditTvs[2] = (TextView)findViewById(R.id.tv_forum_user_detail_credit3);
        mCreditTvs[3] = (TextView)findViewById(R.id.tv_forum_user_detail_credit4);

        // Three post preview slots; the post tasks fill min(3, number of posts) of them.
        mPostTvs = new TextView[3];
        mPostTvs[0] = (TextView)findViewById(R.id.tv_forum_user_detail_post1);
        mPostTvs[1] = (TextView)findViewById(R.id.tv_forum_user_detail_post2);
        mPostTvs[2] = (TextView)findViewById(R.id.tv_forum_user_detail_post3);
        mLoadingWidget = (LoadingWidget)findViewById(R.id.lw_forum_user_detail_loading);
        mScrollView = (ScrollView)findViewById(R.id.sl_forum_user_detail_content);

        mSendBtn = (Button)findViewById(R.id.titlebar_right_1);
        mSendBtn.setOnClickListener(this);
        mPostLayout = (LinearLayout)findViewById(R.id.llayout_forum_user_detail_post);
        mPostHintTv = (TextView)findViewById(R.id.tv_forum_user_detail_hint);
        mArrowIv = (ImageView)findViewById(R.id.iv_forum_user_go_to_posts);
        mArrowIv.setOnClickListener(this);
        mAppDataHelper = AppDataHelper.getInstance(this);
        // Created before any task starts, because getSelfPosts and getThreads clear and refill
        // this list in the background.
        mPostList = new ArrayList<ForumPost>();
        // A default result, so the 490 checks in the task callbacks have an object to read even
        // when no request has stored one yet.
        mResult = new ForumResult();

        // Any value other than TYPE_SELF or TYPE_FRIEND leaves the screen empty, because neither
        // branch below runs.
        mType = getIntent().getIntExtra("type", TYPE_NONE);
        if (mType == TYPE_SELF) {
            // Set myself user profile.
            int from = getIntent().getIntExtra("from", 0);
            // Opened with "from" equal to 1, the self screen leaves the button in its layout
            // state; any other value makes it visible.
            if (1 != from) {
                mSendBtn.setVisibility(View.VISIBLE);
            }
            // The caller supplies the profile and the credit titles as "title:typeId" strings, so
            // the only request here is for posts.
            mProfile = getIntent().getParcelableExtra("profile");
            mExtCredits = getIntent().getStringArrayListExtra("extcredits");
            setProfile();

            new GetPostsTask().execute();
        } else if (mType == TYPE_FRIEND) {
            // Get the user's profile from server.
            mExtCredits = new ArrayList<String>();
            // Needed before GetSelfProfileTask runs, because getSelfProfile clears and fills this
            // list.
            mForumExtCredits = new ArrayList<ForumExtCredits>();
            mSendBtn.setVisibility(View.VISIBLE);
            // An empty profile that getProfileOfFriend fills field by field once the server
            // answers.
            mProfile = new ForumProfile();
            // Get the friend uid.
            mFriendUid = getIntent().getIntExtra("uid", 0);
            // mFriendUid defaults to 0 when the extra is missing. The self-match test below also
            // requires a non-zero login uid, so uid 0 is never treated as self.
            mFriendUsername = getIntent().getStringExtra("username");

            // Get Self uid for some operations: send message, delete message,
            // and check whether is self.
            String hostAndUid = AppDataHelper.getInstance(this).getString(
                    "forum_logined_user_uid", null);
            // The stored value has the form "host#uid", for example "hostA#123". It splits into
            // ["hostA", "123"] and, when forum_host is also "hostA", mLoginUid becomes 123. If the
            // value is missing or the hosts differ, mLoginUid stays 0.
            if (hostAndUid != null) {
                String[] arr = hostAndUid.split("#");
                if (arr != null && arr.length > 1) {
                    String host = AppDataHelper.getInstance(this).getString(
                            "forum_host", null);
                    // Make sure they are for the same game forum.
                    if (host != null && host.equals(arr[0])) {
                        mLoginUid = Integer.parseInt(arr[1]);
                    }
                }
            }

            ((Button)findViewById(R.id.titlebar_right_1)).setText(getResources().getString(
                    R.string.forum_send_message));
            // Viewing your own uid in friend mode switches to self mode, so the button logs out
            // and the profile and posts come from the self requests.
            if (mLoginUid == mFriendUid && mLoginUid != 0) {
                ((Button)findViewById(R.id.titlebar_right_1)).setText(getResources().getString(
                        R.string.logout));
                // It seems itself.
                mType = TYPE_SELF;
                // Runs with mType already set to TYPE_SELF, so getSelfProfile fills the profile
                // fields and not only the credit titles.
                getProfileOfSelf();
                new GetPostsTask().execute();
            } else {
                // Get credit titles from local database. If no exists, try to
                // save it.
                getCreditTitles();
                getFriendProfile();
                new GetPostsTask().execute();
            }
        }
    }

    /**
     * Hides the content and shows the loading spinner until GetProfileTask reports back; the
     * failure handler also calls it again to retry.
     */
    private void getFriendProfile() {
        mScrollView.setVisibility(View.GONE);
        mLoadingWidget.setVisibility(View.VISIBLE);
        mLoadingWidget.showLoadingImage();
        mLoadingWidget.hideStateImage();
        new GetProfileTask().execute();
    }

    /**
     * Same loading state as getFriendProfile, but it fetches the user-center data, and
     * GetSelfProfileTask then fills the whole profile.
     */
    private void getProfileOfSelf() {
        mScrollView.setVisibility(View.GONE);
        mLoadingWidget.setVisibility(View.VISIBLE);
        mLoadingWidget.showLoadingImage();
        mLoadingWidget.hideStateImage();
        new GetSelfProfileTask().execute();
    }

    /**
     * Fills mExtCredits from the comma-joined "title:typeId" string saved per game name, so
     * "Gold:2,Prestige:1" adds two entries.
     */
    private void getCreditTitles() {
        String gameName = AppDataHelper.getInstance(this).getString(
                "game_current_game_name", null);
        String credits = ForumHelper.queryCredits(this, gameName);
        if (credits != null) {
            String[] creditArr = credits.split(",");
            if (creditArr != null) {
                for (int i = 0; i < creditArr.length; i++) {
                    mExtCredits.add(creditArr[i]);
                }
            }
        } else {
            // With nothing stored, this task fetches the titles from the server, saves them for
            // later calls and calls setCredits when done.
            new GetSelfProfileTask().execute();
        }
    }

    /**
     * Copies mProfile into the header views. The avatar is loaded only when its URL passes
     * Tools.verifyURL; otherwise the image view keeps its layout state.
     */
    private void setProfile() {
        if (mProfile != null) {
            // Set the user icon.
            if (Tools.verifyURL(mProfile.avatar_uc)) {
                ForumHelper.setImageWithUrl(this, (ImageView)findViewById(R.id.iv_user_detail_avatar),
                        mProfile.avatar_uc, R.drawable.noavatar_middle);
            }

            // User name.
            ((TextView)findViewById(R.id.tv_forum_user_detail_author)).setText(mProfile.username);

            // User uid.
            ((TextView)findViewById(R.id.tv_forum_user_detail_uid)).setText("UID: " + mProfile.uid);

            // User group title.
            ((TextView)findViewById(R.id.tv_forum_user_detail_group))
                    .setText(Tools.filterHtml(mProfile.grouptitle));

            // User bio: support html with images.
            mBioTv = (TextView)findViewById(R.id.tv_forum_user_detail_introduce);
            // The bio images are scaled to the screen width minus 100dp of margins, so on a
            // 1080px-wide screen at density 3 they get 1080 - 300 = 780px.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels - Tools.converDpToPx(this, 100.0F);
            ThreadDetailImageGetter imageGetter = new ThreadDetailImageGetter(this, mBioTv, width);
            // An empty or null bio shows the no-introduce hint in the comment-time colour instead
            // of HTML.
            if (mProfile.bio != null && mProfile.bio.length() > 0) {
                mBioTv.setText(Html.fromHtml(mProfile.bio, imageGetter, null));
            } else {
                mBioTv.setText(getResources().getString(R.string.forum_no_introduce_hint));
                mBioTv.setTextColor(getResources().getColor(R.color.comment_time));
            }

            // Set threads.
            ((TextView)findViewById(R.id.tv_forum_user_detail_post_num)).setText(mProfile.threads);

            // Credits come last, so setCredits sees the profile values that were just applied.
            setCredits();
        }
    }

    /**
     * Show the user credits.
     */
    private void setCredits() {
        // Each entry is "title:typeId". For "Gold:2" the slot shows "Gold: " followed by
        // extcredits2. Slots past the number of entries, up to four, are made invisible.
        if (mExtCredits != null) {
            // In self mode the titles are reread from local storage for the current game name,
            // replacing any list from the intent or the task.
            if (TYPE_SELF == mType) {
                String gameName = AppDataHelper.getInstance(this).getString(
                        "game_current_game_name", null);
                if (gameName != null) {
                    String[] extArr = ForumHelper.queryCredits(this, gameName).split(",");
                    // Arrays.asList gives a fixed-size list, so from here on mExtCredits may only
                    // be read and not added to.
                    mExtCredits = Arrays.asList(extArr);
                }
            }
            // Declared outside the loop so the hiding loop below starts from the first unused
            // slot.
            int i = 0;
            for (i = 0; i < mExtCredits.size() && i < 4; i++) {
                String[] extArr = mExtCredits.get(i).split(":");
                // An entry without a colon is skipped but still uses a slot index, so that slot
                // keeps its layout text.
                if (extArr != null && extArr.length > 1) {
                    int typeId = Integer.parseInt(extArr[1]);
                    String credit = null;
                    switch (typeId) {
                    case 1:
                        credit = mProfile.extcredits1;
                        break;
                    case 2:
                        credit = mProfile.extcredits2;
                        break;
                    case 3:
                        credit = mProfile.extcredits3;
                        break;
                    case 4:
                        credit = mProfile.extcredits4;
                        break;
                    case 5:
                        credit = mProfile.extcredits5;
                        break;
                    case 6:
                        credit = mProfile.extcredits6;
                        break;
                    case 7:
                        credit = mProfile.extcredits7;
                        break;
                    case 8:
                        credit = mProfile.extcredits8;
                        break;
                    default:
                        break;
                    }
                    mCreditTvs[i].setText(extArr[0] + ": " + credit);
                }
            }
            // For example two entries fill slots 0 and 1, and slots 2 and 3 become INVISIBLE,
            // which keeps their space in the layout.
            for (int j = i; j < 4; j++) {
                mCreditTvs[j].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Handles the posts row and arrow, the back button and the right title button; the layout IDs
     * decide the action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rlayout_forum_user_detail_posts:
        case R.id.iv_forum_user_go_to_posts:
            // Go to the user posts view.
            if (mType == TYPE_SELF) {
                // In self mode the post count comes from mProfile.threads as a string; it must
                // hold an integer, and a count of 0 opens nothing.
                if (Integer.parseInt(mProfile.threads) != 0) {
                    Intent intent = new Intent(this, ForumMyPostsActivity.class);
                    intent.putExtra("avatar_uc", mProfile.avatar_uc);
                    intent.putExtra("username", mProfile.username);
                    startActivity(intent);
                }
            } else {
                // In friend mode mThreads and mSearchId are set by getSearchId, so before
                // GetPostsTask succeeds mThreads is 0 and the click does nothing.
                if (mThreads != 0) {
                    Intent intent = new Intent(this, ForumTaPostActivity.class);
                    intent.putExtra("uid", mFriendUid);
                    intent.putExtra("searchid", mSearchId);
                    intent.putExtra("avatar_uc", mProfile.avatar_uc);
                    startActivity(intent);
                }
            }
            break;
        case R.id.titlebar_back_btn:
            onBackPressed();
            break;
        case R.id.titlebar_right_1:
            // The same button logs out in self mode and opens a chat in friend mode, which matches
            // the label set in onCreate.
            if (mType == TYPE_SELF) {
                logout();
            } else if (mType == TYPE_FRIEND) {
                // With no stored login uid for this forum host there is nobody to send as, so only
                // a hint is shown.
                if (mLoginUid > 0) {
                    if (mLoginUid == mFriendUid) {
                        logout();
                    } else {
                        goToChat();
                    }
                } else {
                    Tools.toast(this, getString(R.string.forum_no_uid_hint), Toast.LENGTH_LONG);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Opens the chat screen with the friend's uid as a string, the username from the intent and
     * the fetched avatar URL.
     */
    private void goToChat() {
        Intent intent = new Intent();
        intent.setClass(this, ForumChatDetailActivity.class);
        intent.putExtra("uid", String.valueOf(mFriendUid));
        intent.putExtra("userName", mFriendUsername);
        intent.putExtra("userAvatarUrl", mProfile.avatar_uc);
        startActivity(intent);
    }

    /**
     * Requests page 1 of the current user's threads and replaces mPostList with them in server
     * order. It returns false on no reply or a non-200 code. Runs on a background thread.
     */
    private boolean getSelfPosts() {
        boolean success = true;
        // The host URL from ForumHelper is expected to end where query parameters can be appended
        // directly.
        String url = ForumHelper.getHostUrl(this) + "request_name=my&item=threads&page=1";

        // Send the request to the server.
        String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);
        int code = 0;
        if (jsonString != null) {
            LogHelper.i(TAG, jsonString);
            try {
                JSONObject jsonObj = new JSONObject(jsonString);
                code = jsonObj.getJSONObject("result").getInt("code");
                if (200 == code) {
                    // Get all threads.
                    JSONArray threadlist = jsonObj.getJSONArray("threadlist");
                    // The list is cleared only after a 200 code, so a failed request keeps any
                    // posts already loaded.
                    mPostList.clear();
                    for (int i = 0; i < threadlist.length(); i++) {
                        // Save all threads.
                        ForumPost forumPost = new ForumPost(threadlist.getJSONObject(i));
                        mPostList.add(forumPost);
                    }
                } else {
                    success = false;
                }
            } catch (JSONException e) {
                // A parse error after a 200 result still counts as success.
                if (code != 200) {
                    // After a 200 code a parse failure keeps success true, and mPostList may then
                    // hold only the threads read before the error.
                    e.printStackTrace();
                    success = false;
                }
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * @return whether the search id and thread count were fetched
     */
    private boolean getSearchId() {
        // Asks the server to search posts by mFriendUid and records the search id and thread count
        // that getThreads and the posts click need. Runs on a background thread.
        boolean success = false;
        String url = ForumHelper.getHostUrl(this)
                + "request_name=search&orderby=lastpost&ascdesc=desc&searchsubmit=yes&srchuid="
                + mFriendUid;

        // Send the request to the server.
        String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);
        if (jsonString != null) {
            LogHelper.i(TAG, jsonString);
            try {
                JSONObject jsonObj = new JSONObject(jsonString);
                JSONObject res = jsonObj.getJSONObject("result");
                // Kept in mResult so GetPostsTask can tell a 490 refusal from other failures.
                mResult = new ForumResult(res);
                int code = res.getInt("code");
                if (200 == code) {
                    // Both values come from the top-level object, beside "result", not from inside
                    // it.
                    mSearchId = jsonObj.getInt("searchid");
                    mThreads = jsonObj.getInt("threads");
                    success = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * The dialog must exist before the task starts, because LogoutTask.onPostExecute cancels it.
     */
    private void logout() {
        mDialog = DialogWithProgressbar.createLoadingDialog(this,
                getString(R.string.logout_running));
        mDialog.show();
        new LogoutTask().execute();
    }

    /**
     * Fetches the user-center data in the background. The callback saves the credit titles per
     * game name, then either refreshes only the credits (friend mode) or shows the whole profile
     * (self mode).
     */
    private class GetSelfProfileTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return getSelfProfile();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result) {
                // Joins the parsed credits as "title:typeId" pairs with commas, for example
                // "Gold:2,Prestige:1", the same format getCreditTitles and setCredits split again.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < mForumExtCredits.size(); i++) {
                    sb.append(mForumExtCredits.get(i).title).append(":")
                            .append(mForumExtCredits.get(i).typeId);
                    if (i < mForumExtCredits.size() - 1) {
                        sb.append(",");
                    }
                }
                // Save it to local database.
                String gameName = AppDataHelper.getInstance(ForumUserDetailActivity.this)
                        .getString("game_current_game_name", null);
                ForumHelper.saveCredits(ForumUserDetailActivity.this, gameName, sb.toString());

                // In friend mode this task was started only to get the credit titles, so the
                // friend's profile from GetProfileTask stays in place and only the credit slots
                // are redrawn.
                if (TYPE_FRIEND == mType) {
                    // Simply set credits.
                    setCredits();
                } else {
                    // All data are valid.
                    // Hide loading layout.
                    mLoadingWidget.hideLoadingImage();
                    mLoadingWidget.setVisibility(View.GONE);
                    mScrollView.setVisibility(View.VISIBLE);
                    setProfile();
                }
            } else {
                // Only self mode shows the failure state; in friend mode GetProfileTask owns the
                // loading widget, so a failed title fetch leaves it alone.
                if (TYPE_SELF == mType) {
                    mLoadingWidget.hideLoadingImage();
                    mLoadingWidget.showStateImage();
                    mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
                    mLoadingWidget.setText(getResources().getString(R.string.loading_fail));
                    // Touching the failed state calls getFriendProfile, which restarts the loading
                    // state and GetProfileTask.
                    mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                getFriendProfile();
                                break;
                            default:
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
     * Loads the friend's space page and copies the member fields into mProfile. It returns false
     * on no reply or a non-200 code, and stores the result for the 490 check. Runs on a background
     * thread.
     */
    private boolean getProfileOfFriend() {
        boolean success = true;
        String url = ForumHelper.getHostUrl(this) + "request_name=space&uid=%d";
        // %d is filled with mFriendUid, so uid 42 gives "request_name=space&uid=42" after the host
        // URL.
        url = String.format(url, mFriendUid);

        // Send the request to the server.
        String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);
        int code = 0;
        if (jsonString != null) {
            LogHelper.i(TAG, jsonString);
            try {
                JSONObject jsonObj = new JSONObject(jsonString);
                JSONObject res = jsonObj.getJSONObject("result");
                mResult = new ForumResult(res);
                code = res.getInt("code");
                if (200 == code) {
                    mProfile.avatar_uc = jsonObj.getString("avatar_uc");
                    JSONObject member = jsonObj.getJSONObject("member");
                    mProfile.uid = member.getString("uid");
                    mProfile.username = member.getString("username");
                    mProfile.posts = member.getString("posts");
                    mProfile.threads = member.getString("threads");
                    mProfile.nickname = member.getString("nickname");
                    mProfile.grouptitle = member.getString("grouptitle");
                    mProfile.bio = member.getString("bio");
                    // A bio equal to this one fixed string is cleared, so setProfile shows the
                    // no-introduce hint instead.
                    if (mProfile.bio.equals("200 \u5b57\u8282\u4ee5\u5185<br />\r\n\u4e0d\u652f\u6301\u81ea\u5b9a\u4e49 Discuz! \u4ee3\u7801")) {
                        mProfile.bio = "";
                    }
                    mProfile.extcredits1 = member.getString("extcredits1");
                    mProfile.extcredits2 = member.getString("extcredits2");
                    mProfile.extcredits3 = member.getString("extcredits3");
                    mProfile.extcredits4 = member.getString("extcredits4");
                    mProfile.extcredits5 = member.getString("extcredits5");
                    mProfile.extcredits6 = member.getString("extcredits6");
                    mProfile.extcredits7 = member.getString("extcredits7");
                    mProfile.extcredits8 = member.getString("extcredits8");
                } else {
                    success = false;
                }
            } catch (JSONException e) {
                // As in getSelfPosts, a parse error after a 200 code still counts as success, and
                // mProfile keeps whatever fields were set before the error.
                if (code != 200) {
                    e.printStackTrace();
                    success = false;
                }
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Loads the posts for the current mode: the self threads directly, or for a friend first the
     * search id and count, and then GetThreadsTask when the count is above zero.
     */
    private class GetPostsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // mType is read when the task runs, so in onCreate it has to be final before execute
            // is called.
            return TYPE_SELF == mType ? getSelfPosts() : getSearchId();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result) {
                if (TYPE_SELF == mType) {
                    // An empty list on success hides the preview and arrow and shows the no-post
                    // hint.
                    if (mPostList.size() > 0) {
                        for (int i = 0; i < mPostTvs.length && i < mPostList.size(); i++) {
                            mPostTvs[i].setText(Html.fromHtml(mPostList.get(i).subject));
                        }
                    } else {
                        mPostLayout.setVisibility(View.GONE);
                        mArrowIv.setVisibility(View.GONE);
                        mPostHintTv.setVisibility(View.VISIBLE);
                        mPostHintTv.setText(getString(R.string.forum_user_detail_no_post));
                    }
                } else {
                    // Set post number.
                    ((TextView)findViewById(R.id.tv_forum_user_detail_post_num)).setText(Integer
                            .toString(mThreads));
                    if (mThreads > 0) {
                        // Chained here because getThreads needs the mSearchId that getSearchId has
                        // just stored.
                        new GetThreadsTask().execute();
                    } else {
                        mPostLayout.setVisibility(View.GONE);
                        mArrowIv.setVisibility(View.GONE);
                        mPostHintTv.setVisibility(View.VISIBLE);
                        mPostHintTv.setText(getString(R.string.forum_user_detail_no_post));
                    }
                }
            } else {
                // This condition is valid for not myself.
                if (TYPE_SELF != mType && 490 == mResult.code) {
                    mPostLayout.setVisibility(View.GONE);
                    mArrowIv.setVisibility(View.GONE);
                    mPostHintTv.setVisibility(View.VISIBLE);
                    mPostHintTv.setText(getString(R.string.forum_search_post_time_limit));
                }
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Fetches page 1 of the friend's search results using mSearchId, then fills the preview slots
     * with the first three subjects after sorting by descending tid.
     */
    class GetThreadsTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return getThreads();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On failure the preview keeps its layout text; no hint is shown.
            if (result != null && result) {
                for (int i = 0; i < mPostTvs.length && i < mPostList.size(); i++) {
                    mPostTvs[i].setText(Html.fromHtml(mPostList.get(i).subject));
                }
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Fetches the friend's profile and then shows it. If the fetch fails, code 490 shows the
     * server's message and hides the send button; any other failure shows a tap-to-retry state.
     */
    private class GetProfileTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return getProfileOfFriend();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null && result) {
                // All data are valid.
                // Hide loading layout.
                mLoadingWidget.hideLoadingImage();
                mLoadingWidget.setVisibility(View.GONE);
                mScrollView.setVisibility(View.VISIBLE);
                setProfile();
            } else {
                mLoadingWidget.hideLoadingImage();
                mLoadingWidget.showStateImage();
                // For 490 the server's desc text is shown and there is no retry listener, so the
                // screen stays in that state.
                if (490 == mResult.code) {
                    mLoadingWidget.setStateImageResource(R.drawable.loading_no_data);
                    mLoadingWidget.setText(mResult.desc);
                    mSendBtn.setVisibility(View.GONE);
                } else {
                    mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
                    mLoadingWidget.setText(getResources().getString(R.string.loading_fail));
                    // Touching the failure state starts the request again through
                    // getFriendProfile.
                    mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                getFriendProfile();
                                break;
                            default:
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
     * Reads the search page for mSearchId, replaces mPostList and sorts it with
     * ForumPostComparator. Unlike the other parsers, any JSON error returns false.
     */
    private boolean getThreads() {
        boolean success = true;
        String url = ForumHelper.getHostUrl(this)
                + "request_name=search&orderby=lastpost&ascdesc=desc&searchsubmit=yes&page=1&searchid=%d";
        // %d is filled with mSearchId, which stays 0 if getSearchId has not succeeded.
        url = String.format(url, mSearchId);
        // Send the request to the server.
        String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);
        if (jsonString != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonString);
                int code = jsonObj.getJSONObject("result").getInt("code");
                if (200 == code) {
                    JSONArray threadlist = jsonObj.getJSONArray("threadlist");
                    // Clearing happens only on a 200 code, so a failed page keeps the previous
                    // posts.
                    mPostList.clear();
                    for (int i = 0; i < threadlist.length(); i++) {
                        ForumPost forumPost = new ForumPost(threadlist.getJSONObject(i));
                        mPostList.add(forumPost);
                    }
                    // Sorting after the full parse means the preview shows the highest tids
                    // whatever order the server used.
                    Collections.sort(mPostList, new ForumPostComparator());
                } else {
                    success = false;
                }
            } catch (JSONException e) {
                success = false;
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Loads the user-center data. In self mode it fills mProfile; in every mode it stores
     * "host#uid" as the login uid and rebuilds mForumExtCredits. It appends "title:typeId" to
     * mExtCredits, so mExtCredits must be a growable list. Runs on a background thread.
     */
    private boolean getSelfProfile() {
        boolean success;
        String url = ForumHelper.getHostUrl(this) + "request_name=user_center";

        // Send the request to the server.
        String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);
        int code = 0;
        if (jsonString != null) {
            LogHelper.i(TAG, jsonString);
            try {
                JSONObject jsonObj = new JSONObject(jsonString);
                JSONObject res = jsonObj.getJSONObject("result");
                code = res.getInt("code");
                if (200 == code) {
                    JSONObject member = jsonObj.getJSONObject("member");
                    // In friend mode the member fields belong to the logged-in user, so they are
                    // not copied over the friend's profile.
                    if (TYPE_SELF == mType) {
                        mProfile.avatar_uc = jsonObj.getString("avatar_uc");
                        mProfile.uid = member.getString("uid");
                        mProfile.username = member.getString("username");
                        mProfile.groupid = member.getString("groupid");
                        mProfile.extgroupids = member.getString("extgroupids");
                        mProfile.posts = member.getString("posts");

                        mProfile.threads = member.getString("threads");
                        mProfile.extcredits1 = member.getString("extcredits1");
                        mProfile.extcredits2 = member.getString("extcredits2");
                        mProfile.extcredits3 = member.getString("extcredits3");
                        mProfile.extcredits4 = member.getString("extcredits4");

                        mProfile.extcredits5 = member.getString("extcredits5");
                        mProfile.extcredits6 = member.getString("extcredits6");
                        mProfile.extcredits7 = member.getString("extcredits7");
                        mProfile.extcredits8 = member.getString("extcredits8");

                        mProfile.nickname = member.getString("nickname");
                        mProfile.bio = member.getString("bio");
                        mProfile.grouptitle = member.getString("grouptitle");
                        mProfile.all_pm_num = member.getString("all_pm_num");
                        mProfile.new_pm_num = member.getString("new_pm_num");
                    }

                    // Save the uid.
                    String uid = member.getString("uid");
                    String gameHost = AppDataHelper.getInstance(this).getString(
                            "forum_host", null);
                    // Stores "host#uid" for the login-uid check in onCreate, so a user-center
                    // reply from host "hostA" for uid 123 saves "hostA#123".
                    if (gameHost != null) {
                        String hostAndUid = gameHost + "#" + uid;
                        AppDataHelper.getInstance(this).putString(
                                "forum_logined_user_uid", hostAndUid);
                    }

                    JSONObject extcredits = jsonObj.getJSONObject("extcredits");
                    // Each key of the extcredits object is a credit type id such as "2", and its
                    // value holds img, title and unit; a key that is not a number fails in
                    // Integer.parseInt.
                    Iterator<String> iterator = extcredits.keys();
                    mForumExtCredits.clear();
                    while (iterator.hasNext()) {
                        String typeId = iterator.next();
                        JSONObject item = extcredits.getJSONObject(typeId);
                        ForumExtCredits forumExtCredits = new ForumExtCredits();
                        forumExtCredits.typeId = Integer.parseInt(typeId);
                        forumExtCredits.img = item.getString("img");
                        forumExtCredits.title = item.getString("title");
                        LogHelper.i(TAG, forumExtCredits.title);
                        forumExtCredits.unit = item.getString("unit");
                        mForumExtCredits.add(forumExtCredits);
                    }

                    // The titles are appended in the comparator's order, so setCredits puts the
                    // credits into the four slots in that order.
                    Collections.sort(mForumExtCredits, new ForumUserCenterActivity.ExtCreditComparator());

                    // mExtCredits is appended to, not cleared, so a second successful call adds
                    // the titles again after the first set.
                    for (int i = 0; i < mForumExtCredits.size(); i++) {
                        mExtCredits.add(mForumExtCredits.get(i).title + ":"
                                + mForumExtCredits.get(i).typeId);
                    }
                }
                // Without an exception, success is exactly whether the code was 200.
                success = 200 == code;
            } catch (JSONException e) {
                // A parse error after a 200 result still counts as success.
                if (code == 200) {
                    success = true;
                } else {
                    e.printStackTrace();
                    success = false;
                }
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Calls Tools.logoutServer in the background. On success it clears the stored login values,
     * reports result code 1 to the caller and closes the screen; otherwise it shows a network
     * failure toast and stays open.
     */
    class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean res = Tools.logoutServer(ForumUserDetailActivity.this);
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is cancelled before the result is checked, so it closes on success and on
            // failure alike.
            mDialog.cancel();
            // A null result fails the != null test, so the comparison with true never unboxes
            // null.
            if (result != null && result == true) {
                mAppDataHelper.putString("loginToken", "");
                mAppDataHelper.putString("account", "");
                mAppDataHelper.putBoolean("isLogin", false);
                mAppDataHelper.putString("forum_cookie_ip", "");
                // Clearing the stored "host#uid" means the next friend-mode screen finds no login
                // uid and shows the no-uid hint instead of opening a chat.
                mAppDataHelper.putString("forum_logined_user_uid", "");
                mAppDataHelper
                        .putString("forum_cookie_ip", ";");
                mAppDataHelper.putString("forum_cookie_auth_ip",
                        ";;");

                Tools.toast(ForumUserDetailActivity.this,
                        getResources().getString(R.string.logout_succeed), Toast.LENGTH_SHORT);
                // Result code 1 tells the activity that started this one that the logout
                // succeeded.
                setResult(1);
                finish();
            } else {
                Tools.toast(ForumUserDetailActivity.this,
                        getResources().getString(R.string.network_failed), Toast.LENGTH_SHORT);
            }
            super.onPostExecute(result);
        }
    }
}
