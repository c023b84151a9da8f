/*
 * Shows a forum user's profile page with avatar, name, UID, group, bio, up to four credit values
 * and up to three thread subjects, plus actions to open the full thread list, start a chat or log
 * out. onCreate branches on the "type" extra. A self view takes its profile and credit titles from
 * the intent. A friend view fetches them over HTTP with AsyncTasks, and switches to the self path
 * when the stored logged-in uid for the current forum host equals the requested uid. Background
 * work writes shared fields such as mProfile, mExtCredits, mPostList, mResult, mSearchId and
 * mThreads, which each task's onPostExecute then renders on the UI thread.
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

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumExtCredits;
import com.netease.gameservice.model.ForumPost;
import com.netease.gameservice.model.ForumProfile;
import com.netease.gameservice.model.ForumResult;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.ThreadDetailImageGetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumUserDetailActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ForumUserDetailActivity";

	/**
	 * Values of the "type" intent extra. TYPE_NONE is the default, and for it onCreate sets up
	 * neither a profile nor posts.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_SELF = 1;
	public static final int TYPE_FRIEND = 2;
	
	/**
	 * Current mode. onCreate can change it from TYPE_FRIEND to TYPE_SELF, and the tasks and the
	 * click handler branch on it.
	 */
	private int mType;
	private ForumProfile mProfile;
	/**
	 * Credit descriptors in "<title>:<typeId>" form, as setCredits reads them. getSelfProfile also
	 * appends bare titles to this list.
	 */
	private List<String> mExtCredits;
	/**
	 * Credit definitions parsed from the user-center response and sorted. GetSelfProfileTask
	 * caches them per game name.
	 */
	private List<ForumExtCredits> mForumExtCredits;
	/**
	 * Four credit slots. setCredits hides any slot beyond the entries it shows.
	 */
	private TextView[] mCreditTvs;
	/**
	 * Show the subjects of the first three entries of mPostList.
	 */
	private TextView[] mPostTvs;
	private TextView mBioTv;
	private LoadingWidget mLoadingWidget;
	private ScrollView mScrollView;
	/**
	 * Filled on a background thread by getThreads or getSelfPosts, and read afterwards in
	 * onPostExecute.
	 */
	private List<ForumPost> mPostList;
	private ImageView mArrowIv;
	private LinearLayout mPostLayout;
	private TextView mPostHintTv;
	private Dialog mDialog;
	private RelativeLayout mLogoutLayout;
	private Button mSendBtn;
	
	private int mFriendUid;
	private String mFriendUsername;
	/**
	 * Uid parsed from the stored "<host>#<uid>" value. It stays 0 when that value is missing, has
	 * another host or is not a number, so 0 means no login for this host.
	 */
	private int mLoginUid;
	/**
	 * Search id returned by getSearchId. getThreads uses it, and it is passed on to
	 * ForumTaPostActivity.
	 */
	private int mSearchId;
	/**
	 * Thread count from the friend search response. It gates the second posts request and the link
	 * to the friend's thread list.
	 */
	private int mThreads;
	/**
	 * Result of the last space or search request; code 490 picks special messages. It starts as an
	 * empty ForumResult so onPostExecute can read its code even when a request failed before
	 * parsing.
	 */
	private ForumResult mResult;
	
	private AppDataHelper mAppDataHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_user_detail);

		((LinearLayout) findViewById(R.id.titlebar_back_btn))
				.setOnClickListener(this);
		((TextView) findViewById(R.id.titlebar_title))
				.setText(getResources().getString(R.string.forum_user_detail));

		((RelativeLayout) findViewById(R.id.rlayout_forum_user_detail_posts))
				.setOnClickListener(this);

		mCreditTvs = new TextView[4];
		mCreditTvs[0] = (TextView) findViewById(R.id.tv_forum_user_detail_credit1);
		mCreditTvs[1] = (TextView) findViewById(R.id.tv_forum_user_detail_credit2);
		mCreditTvs[2] = (TextView) findViewById(R.id.tv_forum_user_detail_credit3);
		mCreditTvs[3] = (TextView) findViewById(R.id.tv_forum_user_detail_credit4);

		mPostTvs = new TextView[3];
		mPostTvs[0] = (TextView) findViewById(R.id.tv_forum_user_detail_post1);
		mPostTvs[1] = (TextView) findViewById(R.id.tv_forum_user_detail_post2);
		mPostTvs[2] = (TextView) findViewById(R.id.tv_forum_user_detail_post3);

		mLoadingWidget = (LoadingWidget) findViewById(R.id.lw_forum_user_detail_loading);
		mScrollView = (ScrollView) findViewById(R.id.sl_forum_user_detail_content);
		mPostLayout = (LinearLayout) findViewById(R.id.llayout_forum_user_detail_post);
		mPostHintTv = (TextView) findViewById(R.id.tv_forum_user_detail_hint);
		mArrowIv = (ImageView)findViewById(R.id.iv_forum_user_go_to_posts);
		mArrowIv.setOnClickListener(this);
		mAppDataHelper = AppDataHelper.getInstance(this);
		
		mPostList = new ArrayList<ForumPost>();
		mResult = new ForumResult();
		
		// Modes other than TYPE_SELF and TYPE_FRIEND fall through, leaving the layout unpopulated.
		mType = getIntent().getIntExtra("type", TYPE_NONE);
		if (mType == TYPE_SELF) {
			// A "from" extra of 1 keeps the logout row hidden; any other value, including a
			// missing one, shows it.
			int from = getIntent().getIntExtra("from", 0);
			if(1 != from) {
			    mLogoutLayout = (RelativeLayout) findViewById(R.id.rlayout_logout);
			    mLogoutLayout.setVisibility(View.VISIBLE);
			    mLogoutLayout.setOnClickListener(this);
			}
			// Self mode uses the caller's profile and credit titles as given, so only the user's
			// own threads are fetched.
			mProfile = getIntent().getParcelableExtra("profile");
			mExtCredits = getIntent().getStringArrayListExtra("extcredits");
			setProfile();
			new GetPostsTask().execute();
		} else if (mType == TYPE_FRIEND) {
		    
            // Friend mode starts with empty containers for the tasks to fill. getProfileOfFriend
            // writes into this fresh mProfile.
            mExtCredits = new ArrayList<String>();
            mForumExtCredits = new ArrayList<ForumExtCredits>();
            mSendBtn = (Button)findViewById(R.id.titlebar_right_1 );
            mProfile = new ForumProfile();
            mFriendUid = getIntent().getIntExtra("uid", 0);
            mFriendUsername = getIntent().getStringExtra("username");
            
            // stored as "<host>#<uid>"
            String hostAndUid = AppDataHelper.getInstance(this).getString(
                    "forum_logined_user_uid", null);
            // For example, a stored "h#1234" with forum_host "h" gives mLoginUid 1234. A value for
            // another host, or one without "#", leaves it at 0.
            if(hostAndUid != null) {
                String[] arr = hostAndUid.split("#");
                if(arr != null && arr.length > 1) {
                    String host = AppDataHelper.getInstance(this).getString(
                            "forum_host", null);
                    if(host != null && host.equals(arr[0])) {
                        try {
                            mLoginUid = Integer.parseInt(arr[1]);
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
            ((Button)findViewById(R.id.titlebar_right_1)).setText(getResources().getString(R.string.forum_send_message));
            // The user is viewing their own profile. Switch to self mode, turn the title button
            // into logout, and load the profile through the user-center request, since no profile
            // came with the intent.
            if (mLoginUid == mFriendUid && mLoginUid != 0){
                ((Button)findViewById(R.id.titlebar_right_1)).setText(getResources().getString(R.string.logout));
                mType = TYPE_SELF;
                mLogoutLayout = (RelativeLayout) findViewById(R.id.rlayout_logout);
                mLogoutLayout.setVisibility(View.VISIBLE);
                mLogoutLayout.setOnClickListener(this);
			    getProfileOfSelf();
			    new GetPostsTask().execute();				
			}else{
			    // Credit titles come from the cache or a user-center fetch. The profile request
			    // and the posts search run concurrently with it, each in its own task.
			    getCreditTitles();
			    getFriendProfile();
			    new GetPostsTask().execute();
			}			
		}
	}

	/**
	 * Hides the content and shows the spinner until GetProfileTask finishes. The retry touch
	 * handlers also call this method.
	 */
	private void getFriendProfile() {
		mScrollView.setVisibility(View.GONE);
		mLoadingWidget.setVisibility(View.VISIBLE);
		mLoadingWidget.showLoadingImage();
		mLoadingWidget.hideStateImage();
		new GetProfileTask().execute();
	}

	private void getProfileOfSelf() {
		mScrollView.setVisibility(View.GONE);
		mLoadingWidget.setVisibility(View.VISIBLE);
		mLoadingWidget.showLoadingImage();
		mLoadingWidget.hideStateImage();
		new GetSelfProfileTask().execute();
	}

	/**
	 * Fills mExtCredits from the per-game cached "title:typeId,..." string. When nothing is
	 * cached, GetSelfProfileTask fetches and caches the definitions, and in friend mode calls
	 * setCredits once they arrive.
	 */
	private void getCreditTitles() {

		String gameName = AppDataHelper.getInstance(this).getString("game_current_game_name", null);
		String credits = ForumHelper.queryCredits(this, gameName);
		if (null != credits) {
			String[] creditArr = credits.split(",");
			if (creditArr != null) {
				for (int i = 0; i < creditArr.length; ++i) {
					mExtCredits.add(creditArr[i]);
				}
			}
		} else {
			new GetSelfProfileTask().execute();
		}
	}

	/**
	 * Copies mProfile into the views, and does nothing when it is null. In friend mode it also
	 * reveals the send button, so mSendBtn must be assigned first.
	 */
	private void setProfile() {
		if (null != mProfile) {
		    if(mType == TYPE_FRIEND) {
		        mSendBtn.setVisibility(View.VISIBLE);
		        mSendBtn.setOnClickListener(this);
		    }
			if (Commons.verifyURL(mProfile.avatar_uc)) {
				ForumHelper.setImageWithUrl(this, (ImageView)findViewById(R.id.iv_user_detail_avatar), mProfile.avatar_uc,
						R.drawable.noavatar_middle);
			}
		
			((TextView)findViewById(R.id.tv_forum_user_detail_author)).setText(mProfile.username);
			((TextView)findViewById(R.id.tv_forum_user_detail_uid)).setText("UID: " + mProfile.uid);
			((TextView)findViewById(R.id.tv_forum_user_detail_group)).setText(Commons.filterHtml(mProfile.grouptitle));
			mBioTv = (TextView)findViewById(R.id.tv_forum_user_detail_introduce);
			
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			// Bio images get the screen width less 100 dp, as converted by Commons, so they fit
			// beside the page margins.
			int width = metrics.widthPixels - Commons.converDpToPx(this, 100.0f);
			ThreadDetailImageGetter imageGetter = new ThreadDetailImageGetter(
					this, mBioTv, width);
			
			// A null or empty bio shows a hint text in the dimmer comment-time color instead.
			if (mProfile.bio != null && mProfile.bio.length() > 0) {
				mBioTv.setText(Html.fromHtml(mProfile.bio, imageGetter, null));
			} else {
			    mBioTv.setText(getResources().getString(R.string.forum_no_introduce_hint));
			    mBioTv.setTextColor(getResources().getColor(R.color.comment_time));
			}
			
			((TextView)findViewById(R.id.tv_forum_user_detail_post_num)).setText(mProfile.threads);
			setCredits();
		}
	}

	/**
	 * Renders credits into the four slots. Before mapping, a cached definition string for the
	 * current game replaces mExtCredits, and a null mExtCredits skips everything.
	 */
	private void setCredits() {
		if (mExtCredits != null) {
			String gameName = AppDataHelper.getInstance(this).getString("game_current_game_name", null);
			if (null != gameName) {
				String extCreditStr = ForumHelper.queryCredits(this, gameName);
				if (null != extCreditStr) {
					String[] extArr = extCreditStr.split(",");
					mExtCredits = Arrays.asList(extArr);
				}
			}

			// each entry is "<title>:<typeId>"
			int i = 0;
			// Stops at four slots, so i ends at min(entries, 4).
			for (; i < mExtCredits.size() && i < 4; ++i) {
				// The typeId picks extcreditsN. For example, "Gold:2" shows "Gold: " plus
				// extcredits2. A typeId outside 1 to 8 leaves credit null, which concatenation
				// prints as "null".
				String[] extArr = mExtCredits.get(i).split(":");
				if (extArr != null) {
					int length = extArr.length;
					try {
						// Entries without a ":" part, or with a non-numeric typeId, leave their
						// slot's text unchanged.
						if (length > 1) {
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
					} catch (NumberFormatException e) {
					}
				}
			}
	
			// For example, with two entries slots 2 and 3 are hidden. A slot skipped inside the
			// loop stays visible.
			for(int j = i; j < 4; ++j){
			    mCreditTvs[j].setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.rlayout_logout:
			logout();
			break;
		case R.id.titlebar_right_1:
		    // The title-right button logs out in self mode. In friend mode it opens the chat only
		    // when a login uid for this host is known, and otherwise shows a hint toast.
		    if(mType == TYPE_SELF) {
		        logout();
		    }else if(mType == TYPE_FRIEND){
		        if(this.mLoginUid > 0) {
		            goToChat();
		        } else {
                    Commons.toast(this, getString(R.string.forum_no_uid_hint), Toast.LENGTH_LONG);
		        }
		    }
            break;
		case R.id.rlayout_forum_user_detail_posts:
		case R.id.iv_forum_user_go_to_posts:
			// Self mode parses the thread count string. A non-zero count opens
			// ForumMyPostsActivity, and a count that is not a number does nothing.
			if(mType == TYPE_SELF){
				try{
					if(0 != Integer.parseInt(mProfile.threads)){
						Intent intent = new Intent(this, ForumMyPostsActivity.class);
						intent.putExtra("avatar_uc", mProfile.avatar_uc);
						intent.putExtra("username", mProfile.username);
						startActivity(intent);
					}
				}catch(NumberFormatException e){
				}
			}else{
				// Friend mode relies on mThreads from the search, which stays 0 until GetPostsTask
				// succeeds.
				if(mThreads != 0){
					Intent intent = new Intent(this, ForumTaPostActivity.class);
					intent.putExtra("uid", this.mFriendUid);
					intent.putExtra("searchid", this.mSearchId);
					intent.putExtra("avatar_uc", this.mProfile.avatar_uc);
					startActivity(intent);
				}
			}
			break;
		default:
		    break;
		}
	}

	private void goToChat() {
        Intent intent = new Intent();
        intent.setClass(this, ForumChatDetailActivity.class);
        // The chat screen receives the uid as a String, not an int.
        intent.putExtra("uid", String.valueOf(mFriendUid));
        intent.putExtra("userName", mFriendUsername);
        intent.putExtra("userAvatarUrl", mProfile.avatar_uc);
        startActivity(intent);
    }

	/**
	 * Loads a friend's profile. On success it swaps the spinner for the content, and on failure it
	 * shows either the server's message or a tap-to-retry state.
	 */
	private class GetProfileTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return getProfileOfFriend();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null && result.booleanValue()) {
				mLoadingWidget.hideLoadingImage();
				mLoadingWidget.setVisibility(View.GONE);
				mScrollView.setVisibility(View.VISIBLE);
				setProfile();
			} else {
				mLoadingWidget.hideLoadingImage();
				mLoadingWidget.showStateImage();
				// Code 490 shows the server's description, hides the send button and offers no
				// retry. Any other failure makes a touch on the loading widget restart
				// getFriendProfile.
				if(490 == mResult.code){
					mLoadingWidget.setStateImageResource(R.drawable.loading_no_data);
					mLoadingWidget.setText(mResult.desc);
					mSendBtn.setVisibility(View.GONE);
				}else{
					mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
					mLoadingWidget.setText(getResources().getString(R.string.loading_fail));
					mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								getFriendProfile();
								break;
							}
							// Returning true consumes every touch on the widget, not only
							// ACTION_DOWN.
							return true;
						}
					});
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches the user-center data and credit definitions. On success it caches the definitions
	 * per game name, then either refreshes the credits (friend) or shows the whole profile (self).
	 */
	private class GetSelfProfileTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return getSelfProfile();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null && result.booleanValue()) {
				// Serializes the definitions as "title:typeId" joined by commas. For example, two
				// entries give "A:1,B:3", the format getCreditTitles and setCredits read back.
				StringBuilder sb = new StringBuilder();
				for(int i = 0; i < mForumExtCredits.size(); ++i) {
				    sb.append(mForumExtCredits.get(i).title).append(":").append(mForumExtCredits.get(i).typeId);
				    if(i < mForumExtCredits.size() - 1) {
				        sb.append(",");
				    }
				}
				String gameName = AppDataHelper.getInstance(ForumUserDetailActivity.this).getString(
						"game_current_game_name", null);
				ForumHelper.saveCredits(ForumUserDetailActivity.this, gameName, sb.toString());
				// Friend mode only needed the credit titles, so only the credit slots are redrawn.
				// The profile itself comes from GetProfileTask.
				if(TYPE_FRIEND == mType) {
				    setCredits();
				}else {
	                mLoadingWidget.hideLoadingImage();
	                mLoadingWidget.setVisibility(View.GONE);
	                mScrollView.setVisibility(View.VISIBLE);
				    setProfile();
				}
			}else{
				// A failure shows the error state only in self mode. In friend mode the credits
				// simply stay as they are.
				if(TYPE_SELF == mType){
					mLoadingWidget.hideLoadingImage();
					mLoadingWidget.showStateImage();
					mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
					mLoadingWidget.setText(getResources().getString(R.string.loading_fail));
					mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								getFriendProfile();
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
	 * Second step of the friend posts flow. It loads the first page of the saved search and fills
	 * up to three subject views.
	 */
	class GetThreadsTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			return getThreads();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result != null && result.booleanValue()){
				for(int i = 0; i < mPostTvs.length && i < mPostList.size(); ++i){
                    mPostTvs[i].setText(Html.fromHtml(mPostList.get(i).subject));
				}
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Orders posts by tid in descending order. For example, tid 9 sorts before tid 5, and equal
	 * tids compare as 0.
	 */
	public static class ForumPostComparator implements Comparator<ForumPost> {
		@Override
		public int compare(ForumPost lhs, ForumPost rhs) {
			return lhs.tid < rhs.tid ? 1 : (lhs.tid > rhs.tid ? -1 : 0);
		}
	}
	
	private class GetPostsTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Self mode loads the user's own threads. Friend mode first runs a search to get a
			// search id and a thread count.
			return mType == TYPE_SELF ? getSelfPosts() : getSearchId();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result != null && result.booleanValue()) {
				if(TYPE_SELF == mType){
					if(mPostList.size() > 0){
						for(int i = 0; i < mPostTvs.length && i <mPostList.size(); ++i){
							mPostTvs[i].setText(Html.fromHtml(mPostList.get(i).subject));
						}
						
					}else{
						mPostLayout.setVisibility(View.GONE);
						mArrowIv.setVisibility(View.GONE);
						mPostHintTv.setVisibility(View.VISIBLE);
						mPostHintTv.setText(getString(R.string.forum_user_detail_no_post));
					}
				}else{
					// The friend's post count comes from the search result, overwriting any value
					// setProfile wrote.
					TextView postNum = (TextView)findViewById(R.id.tv_forum_user_detail_post_num);
					postNum.setText(Integer.toString(mThreads));
					// Only a positive count triggers GetThreadsTask; zero shows the no-post hint
					// instead.
					if(mThreads > 0){
						new GetThreadsTask().execute();
					}else{
						mPostLayout.setVisibility(View.GONE);
						mArrowIv.setVisibility(View.GONE);
						mPostHintTv.setVisibility(View.VISIBLE);
						mPostHintTv.setText(getString(R.string.forum_user_detail_no_post));
					}
				}
			}else{
				if(TYPE_SELF != mType){
					// Code 490 swaps the post area for a search time-limit hint. Other failures
					// leave the post area as laid out.
					if(490 == mResult.code){
						mPostLayout.setVisibility(View.GONE);
						mArrowIv.setVisibility(View.GONE);
						mPostHintTv.setVisibility(View.VISIBLE);
						mPostHintTv.setText(getString(R.string.forum_search_post_time_limit));
					}
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Requests the "space" page for mFriendUid and, on code 200, fills mProfile from "avatar_uc"
	 * and the "member" object. The result object is kept in mResult so GetProfileTask can read
	 * code 490.
	 */
	private boolean getProfileOfFriend() {
		String url = ForumHelper.getHostUrl(this);
		url += "request_name=space&uid=%d";
		// The uid replaces the single %d appended above.
		url = String.format(url, mFriendUid);

		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);
		if (null == jsonString) {
			return false;
		}
		LogHelper.i(TAG, jsonString);
		int code = 0;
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
				// the server's placeholder text for an empty bio
				if(mProfile.bio.equals("200 字节以内<br />\r\n不支持自定义 Discuz! 代码")){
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
				return true;
			}
		} catch (JSONException e) {
		    // If the code was already read as 200 when a later key was missing, this still reports
		    // success, leaving mProfile only partly filled.
		    if(200 == code) {
		        return true;
		    }
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Loads page 1 of the search named by mSearchId. It replaces mPostList and sorts it by tid,
	 * newest first.
	 */
	private boolean getThreads(){
		String url = ForumHelper.getHostUrl(this);
		url += "request_name=search&orderby=lastpost&ascdesc=desc&searchsubmit=yes&page=1&searchid=%d";
		url = String.format(url, mSearchId);

		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);
		if (null == jsonString) {
			return false;
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			int code = jsonObj.getJSONObject("result").getInt("code");
			if (200 == code) {
				JSONArray threadlist = jsonObj.getJSONArray("threadlist");
				mPostList.clear();
				for(int i = 0; i < threadlist.length(); ++i){
					ForumPost post = new ForumPost(threadlist.getJSONObject(i));
					mPostList.add(post);
				}
				Collections.sort(mPostList, new ForumPostComparator());
				return true;
			}
		} catch (JSONException e) {
		}
		
		return false;
	}

	/**
	 * Calls the user-center endpoint. Profile fields are copied only in self mode, but in every
	 * mode it stores the "<host>#<uid>" login value and rebuilds mForumExtCredits. It returns true
	 * exactly when the code is 200, even if parsing stopped partway.
	 */
	private boolean getSelfProfile() {
		String url = ForumHelper.getHostUrl(this);
		url += "request_name=user_center";

		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);
		if (null == jsonString) {
			return false;
		}
		LogHelper.i(TAG, jsonString);

		int code = 0;
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			JSONObject res = jsonObj.getJSONObject("result");
			code = res.getInt("code");
			
			if (200 == code) {
				JSONObject member = jsonObj.getJSONObject("member");
				
				if(TYPE_SELF == mType) {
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

				String uid = member.getString("uid");
				String gameHost = AppDataHelper.getInstance(this).getString(
						"forum_host", null);
	            // Stored in the "<host>#<uid>" form that onCreate parses. Without a forum_host
	            // nothing is saved.
	            if(gameHost != null) {
	            	String hostAndUid = gameHost + "#" + uid;
	        		AppDataHelper.getInstance(this).putString(
	        				"forum_logined_user_uid", hostAndUid);
	            }
				
				JSONObject extcredits = jsonObj.getJSONObject("extcredits");
				@SuppressWarnings("unchecked")
				Iterator<String> iterator = extcredits.keys();
				
				mForumExtCredits.clear();
				while (iterator.hasNext()) {
					String key = iterator.next();
					JSONObject item = extcredits.getJSONObject(key);
					ForumExtCredits extCredit = new ForumExtCredits();
					try {
						// A non-numeric key leaves typeId at the value ForumExtCredits starts
						// with.
						extCredit.typeId = Integer.parseInt(key);
					} catch (NumberFormatException e) {
					}
					extCredit.img = item.getString("img");
					extCredit.title = item.getString("title");
					LogHelper.i(TAG, extCredit.title);
					extCredit.unit = item.getString("unit");
					mForumExtCredits.add(extCredit);
				}
				// Sorted with the comparator from ForumUserCenterActivity, so both screens list
				// credits in the same order.
				Collections.sort(mForumExtCredits, new ForumUserCenterActivity.ExtCreditComparator());
				// Only the titles are appended here, without the ":typeId" suffix that setCredits
				// looks for.
				for(int i = 0; i < mForumExtCredits.size(); ++i){
				    mExtCredits.add(mForumExtCredits.get(i).title);
				}
			}
		} catch (JSONException e) {
			if(200 == code) {
			    return true;
			}
			e.printStackTrace();
			return false;
		}
		return 200 == code;
	}
	
	/**
	 * Loads page 1 of the user's own threads into mPostList in the order the server returns them.
	 * A JSON error after code 200 still counts as success.
	 */
	private boolean getSelfPosts() {
		String url = ForumHelper.getHostUrl(this);
		url += "request_name=my&item=threads&page=1";
		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);
		if (null == jsonString) {
			return false;
		}
		LogHelper.i(TAG, jsonString);

		int code = 0;
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			code = jsonObj.getJSONObject("result").getInt("code");
			
			if (200 == code) {
				JSONArray threadlist = jsonObj.getJSONArray("threadlist");
				mPostList.clear();
				for(int i = 0; i < threadlist.length(); ++i){
					ForumPost post = new ForumPost(threadlist.getJSONObject(i));
					mPostList.add(post);
				}
				return true;
			}
		} catch (JSONException e) {
			if(200 == code) {
			    return true;
			}
			e.printStackTrace();
			return false;
		}
		return false;
	}
	
	/**
	 * Starts a search by author uid. Success needs code 200 and both "searchid" and "threads" in
	 * the response, and mResult is kept for the 490 check.
	 */
	private boolean getSearchId(){
		String url = ForumHelper.getHostUrl(this);
		url += "request_name=search&orderby=lastpost&ascdesc=desc&searchsubmit=yes";
		url = url + "&srchuid=" + mFriendUid;

		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);
		if (null == jsonString) {
			return false;
		}
		LogHelper.i(TAG, jsonString);

		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			JSONObject res = jsonObj.getJSONObject("result");
			mResult = new ForumResult(res);
			int code = res.getInt("code");

			if (200 == code) {
				mSearchId = jsonObj.getInt("searchid");
				mThreads = jsonObj.getInt("threads");
			} else {
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Shows a modal progress dialog, which LogoutTask closes when it finishes.
	 */
	private void logout(){
        mDialog = DialogWithProgressbar.createLoadingDialog(ForumUserDetailActivity.this, getString(R.string.logout_running));
        mDialog.show();
        new LogoutTask().execute();
	}

    class LogoutTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean res = Commons.logoutServer(ForumUserDetailActivity.this);
			return res;
		}

		@Override
		protected void onPostExecute(Boolean result) {
		    // The dialog is closed whatever the outcome.
		    mDialog.cancel();
		    if(result != null && result.booleanValue()) {
	            // On success, the stored login and forum cookie values are cleared. The activity
	            // then finishes with result code 1 so the caller can react.
	            mAppDataHelper.putString("loginToken", "");
	            mAppDataHelper.putString("account", "");
	            mAppDataHelper.putBoolean("isLogin", false);
	            mAppDataHelper.putString("forum_cookie_ip", "");
	            mAppDataHelper.putString("forum_logined_user_uid", "");
            	mAppDataHelper.putString("forum_cookie_ip", ";");
            	mAppDataHelper.putString("forum_cookie_auth_ip", ";;");

	            Commons.toast(ForumUserDetailActivity.this, getResources().getString(R.string.logout_succeed), Toast.LENGTH_SHORT);
	            ForumUserDetailActivity.this.setResult(1);
	            ForumUserDetailActivity.this.finish();
		    }else {
                Commons.toast(ForumUserDetailActivity.this, getResources().getString(R.string.network_failed), Toast.LENGTH_SHORT);
		    }
			
			super.onPostExecute(result);
		}	
    }
}
