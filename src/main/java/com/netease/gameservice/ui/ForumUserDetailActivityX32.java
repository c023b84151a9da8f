/*
 * Shows a forum user's profile page, either for the signed-in user or for a friend, as chosen by
 * the "type" intent extra. onCreate starts two background requests at once: GetSelfProfileTask
 * fetches the profile and credit definitions, and GetPostsTask fetches the first page of posts.
 * Each task parses JSON into shared fields (mProfile, mForumExtCredits, mExtCredits, mPostList)
 * off the UI thread, then fills the views in onPostExecute. The mGetPostFinished flag keeps the
 * profile task from hiding post results that arrived first. The title-bar button either logs the
 * user out or opens a chat, depending on the type.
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
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.ThreadDetailImageGetter;
import com.netease.gameservice.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumUserDetailActivityX32 extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ForumUserDetailActivityX32";

	/**
	 * Values of the "type" extra read into mType; TYPE_NONE is the default when the extra is
	 * absent.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_SELF = 1;
	public static final int TYPE_FRIEND = 2;

	private ScrollView mScrollView;
	/**
	 * Credit titles in the same order as mForumExtCredits after sorting, so index i of both lists
	 * describes the same credit.
	 */
	private ArrayList<String> mExtCredits;
	private LinearLayout mPostLayout;
	private List<ForumExtCredits> mForumExtCredits;
	/**
	 * Filled by getPosts; only its first three subjects are shown, and its size decides whether
	 * tapping the posts row opens the friend's post list.
	 */
	private List<ForumMyPostX32> mPostList;
	private LoadingWidget mLoadingWidget;

	private Button mSendBtn;

	private ImageLoader mImageLoader;
	private TextView[] mCreditTvs;
	private TextView[] mPostTvs;
	private TextView mBioTv;
	private ForumProfile mProfile;
	private TextView mPostHintTv;
	private ImageView mArrowIv;
	private AppDataHelper mAppDataHelper;
	/**
	 * Set false when getPosts starts and true when its onPostExecute runs; both onPostExecute
	 * methods run on the UI thread, so the check in GetSelfProfileTask sees a settled value.
	 */
	private boolean mGetPostFinished;

	private Dialog mDialog;
	private int mType;
	private int mFriendUid;
	private String mFriendUsername;
	/**
	 * Passed through as the "searchid" extra when opening ForumTaPostActivityX32.
	 */
	private int mSearchId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_user_detail);

		LinearLayout backBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		backBtn.setOnClickListener(this);

		TextView tv = (TextView) findViewById(R.id.titlebar_title);
		tv.setText(getResources().getString(R.string.forum_user_detail));

		((RelativeLayout) findViewById(R.id.rlayout_forum_user_detail_posts)).setOnClickListener(this);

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
		mSendBtn = (Button) findViewById(R.id.titlebar_right_1);
		mSendBtn.setOnClickListener(this);

		mPostLayout = (LinearLayout) findViewById(R.id.llayout_forum_user_detail_post);
		mPostHintTv = (TextView) findViewById(R.id.tv_forum_user_detail_hint);
		mArrowIv = (ImageView) findViewById(R.id.iv_forum_user_go_to_posts);
		mArrowIv.setOnClickListener(this);

		mAppDataHelper = AppDataHelper.getInstance(this);
		mPostList = new ArrayList<ForumMyPostX32>();
		mProfile = new ForumProfile();
		mForumExtCredits = new ArrayList<ForumExtCredits>();
		mExtCredits = new ArrayList<String>();

		RequestQueue requestQueue = ((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue();
		mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(this));

		// The self type shows the right button (used for logout) unless the "from" extra equals 1.
		// The friend type relabels it as a send-message button and takes uid and username from the
		// intent. The friend's avatar URL is built here because getSelfProfile only derives an
		// avatar for the self type.
		mType = getIntent().getIntExtra("type", TYPE_NONE);

		if (mType == TYPE_SELF) {
			int from = getIntent().getIntExtra("from", 0);
			if (1 != from)
				mSendBtn.setVisibility(View.VISIBLE);
		} else if (mType == TYPE_FRIEND) {
			mSendBtn.setVisibility(View.VISIBLE);
			mSendBtn.setText(getString(R.string.forum_send_message));
			mFriendUid = getIntent().getIntExtra("uid", 0);
			mFriendUsername = getIntent().getStringExtra("username");
			mProfile.avatar_uc = ForumUrlHelperX32.makeAvatarUrl(this, mFriendUid);
		}

		// Both requests start together and finish in either order; see mGetPostFinished for how
		// their results are kept from overwriting each other.
		getProfile();
		new GetPostsTask().execute();
	}

	/**
	 * Hides the content and shows the spinner before each profile fetch, so a retry from the
	 * failure screen starts from the same loading state.
	 */
	private void getProfile() {
		mScrollView.setVisibility(View.GONE);
		mLoadingWidget.setVisibility(View.VISIBLE);
		mLoadingWidget.showLoadingImage();
		mLoadingWidget.hideStateImage();
		new GetSelfProfileTask().execute();
	}

	/**
	 * Runs only after a successful profile parse. It fills the avatar, name, UID, group title and
	 * bio, then the credit rows.
	 */
	private void setProfile() {
		if (null == mProfile)
			return;

		if (Tools.verifyURL(mProfile.avatar_uc)) {
			ImageLoader.ImageListener listener = ImageLoader.getImageListener((ImageView) findViewById(R.id.iv_user_detail_avatar),
					R.drawable.noavatar_middle, R.drawable.noavatar_middle);
			mImageLoader.get(mProfile.avatar_uc, listener);
		}

		TextView tv = (TextView) findViewById(R.id.tv_forum_user_detail_author);
		tv.setText(mProfile.username);

		tv = (TextView) findViewById(R.id.tv_forum_user_detail_uid);
		tv.setText("UID: " + mProfile.uid);

		tv = (TextView) findViewById(R.id.tv_forum_user_detail_group);
		tv.setText(Tools.filterHtml(mProfile.grouptitle));

		mBioTv = (TextView) findViewById(R.id.tv_forum_user_detail_introduce);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Limits inline bio images to the screen width less 100dp. For example, on a 1080px-wide
		// screen at density 3 the limit is 1080 - 300 = 780px.
		int width = metric.widthPixels - Tools.converDpToPx(this, 100.0F);
		Html.ImageGetter imgGetter = new ThreadDetailImageGetter(this, mBioTv, width);
		// An empty or null bio shows a placeholder hint in the comment-time colour instead of
		// HTML.
		if (mProfile.bio != null && 0 < mProfile.bio.length()) {
			mBioTv.setText(Html.fromHtml(mProfile.bio, imgGetter, null));
		} else {
			mBioTv.setText(getResources().getString(R.string.forum_no_introduce_hint));
			mBioTv.setTextColor(getResources().getColor(R.color.comment_time));
		}
		
		setCredits();
	}
	
	/**
	 * Fills at most four credit rows, pairing each sorted credit definition with the matching
	 * extcreditsN field of the profile. A typeId outside 1..8 leaves the value null, so the row
	 * reads "title: null". Rows past the last credit become INVISIBLE rather than GONE, so the
	 * layout keeps its space. For example, two credits fill rows 0 and 1 and hide rows 2 and 3.
	 */
	private void setCredits() {
		if (mForumExtCredits != null) {
			int i;
			for (i = 0; i < mForumExtCredits.size(); i++) {
				if (i >= 4)
					break;

				ForumExtCredits details = mForumExtCredits.get(i);
				String value = null;
				switch (details.typeId) {
				case 1:
					value = mProfile.extcredits1;
					break;
				case 2:
					value = mProfile.extcredits2;
					break;
				case 3:
					value = mProfile.extcredits3;
					break;
				case 4:
					value = mProfile.extcredits4;
					break;
				case 5:
					value = mProfile.extcredits5;
					break;
				case 6:
					value = mProfile.extcredits6;
					break;
				case 7:
					value = mProfile.extcredits7;
					break;
				case 8:
					value = mProfile.extcredits8;
					break;
				}
				mCreditTvs[i].setText(mExtCredits.get(i) + ": " + value);
			}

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
			// 1 is TYPE_SELF. The signed-in user's post list opens only when the profile's thread
			// count is not "0". Any other user needs at least one loaded post; otherwise a toast
			// explains there are none.
			if (mType == 1) {
				if (0 != Integer.parseInt(mProfile.threads)) {
					Intent intent = new Intent(this, ForumMyPostsActivityX32.class);
					intent.putExtra("avatar_uc", mProfile.avatar_uc);
					intent.putExtra("username", mProfile.username);
					startActivity(intent);
				}
			} else {
				if (0 == mPostList.size())
					Tools.toast(this, getString(R.string.forum_no_relate_post), Toast.LENGTH_SHORT);
				else {
					Intent intent = new Intent(this, ForumTaPostActivityX32.class);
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
			// Logout applies only to TYPE_SELF and chat only to TYPE_FRIEND. With TYPE_NONE the
			// button stays hidden and a click does nothing.
			if (mType == 1) {
				logout();
			} else if (mType == 2) {
				goToChat();
			}
			break;
		}
	}

	/**
	 * Opens the chat screen with the friend's uid as a String, although it is held here as an int.
	 */
	private void goToChat() {
		Intent intent = new Intent();
		intent.setClass(this, ForumChatDetailActivityX32.class);
		intent.putExtra("uid", String.valueOf(mFriendUid));
		intent.putExtra("userName", mFriendUsername);
		intent.putExtra("userAvatarUrl", mProfile.avatar_uc);
		startActivity(intent);
	}

	private class GetSelfProfileTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return getSelfProfile();
		}

		/**
		 * On success it swaps the spinner for the content, fills the profile, and stores the
		 * credit titles joined by commas under the current game name. For example, titles A, B, C
		 * are stored as "A,B,C". On failure the loading widget becomes a retry area: a touch-down
		 * calls getProfile again, which starts a new task.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (null != result && result) {
				mLoadingWidget.hideLoadingImage();
				mLoadingWidget.setVisibility(View.GONE);
				mScrollView.setVisibility(View.VISIBLE);
				setProfile();

				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mExtCredits.size(); i++) {
					sb.append(mExtCredits.get(i));
					if (i < mExtCredits.size() - 1)
						sb.append(",");
				}

				String key = AppDataHelper.getInstance(ForumUserDetailActivityX32.this).getString("game_current_game_name", null);
				ForumHelper.saveCredits(ForumUserDetailActivityX32.this, key, sb.toString());

				// If the posts task has not finished yet, the post area shows a loading hint. If
				// it has finished, its result is left untouched.
				if (!mGetPostFinished) {
					mPostLayout.setVisibility(View.GONE);
					mArrowIv.setVisibility(View.GONE);
					mPostHintTv.setVisibility(View.VISIBLE);
					mPostHintTv.setText(getString(R.string.forum_loading_post));
				}
			} else {
				mLoadingWidget.hideLoadingImage();
				mLoadingWidget.showStateImage();
				mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
				mLoadingWidget.setText(getResources().getString(R.string.loading_fail));
				mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							getProfile();
							break;
						case MotionEvent.ACTION_UP:
							break;
						}

						return true;
					}
				});
			}

			super.onPostExecute(result);
		}

	}

	private class GetPostsTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return getPosts();
		}

		/**
		 * Marks posts as finished first, so a later profile result will not replace this outcome
		 * with the loading hint.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			mGetPostFinished = true;

			if (null != result && result) {
				mPostLayout.setVisibility(View.VISIBLE);
				mArrowIv.setVisibility(View.VISIBLE);
				mPostHintTv.setVisibility(View.GONE);

				// Shows up to three subjects, rendered from HTML. The count shown is the profile's
				// thread total, not the size of the loaded list. An empty list shows "0" and a
				// no-posts hint instead.
				if (mPostList.size() > 0) {
					for (int i = 0; i < mPostTvs.length; i++) {
						if (i >= mPostList.size())
							break;
						mPostTvs[i].setText(Html.fromHtml(mPostList.get(i).subject));
					}

					TextView tv = (TextView) findViewById(R.id.tv_forum_user_detail_post_num);
					tv.setText(mProfile.threads);
				} else {
					TextView tv = (TextView) findViewById(R.id.tv_forum_user_detail_post_num);
					tv.setText("0");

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

	/**
	 * Requests page 1 of posts. The signed-in user's URL template is formatted with the page
	 * number, while a friend's URL takes the uid and page directly. A null response or malformed
	 * JSON returns false.
	 */
	private boolean getPosts() {
		boolean bRet = true;

		mGetPostFinished = false;

		String url;

		if (1 == mType) {
			url = ForumUrlHelperX32.myPostUrl(this);
			url = String.format(url, 1);
		} else
			url = ForumUrlHelperX32.friendPostUrl(this, mFriendUid, 1);

		String json = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);
		if (null != json) {
			LogHelper.i(TAG, json);

			try {
				JSONObject object = new JSONObject(json);
				JSONObject objectVariables = object.getJSONObject("Variables");
				// Self posts arrive under "data" and a friend's posts under "list". The list is
				// cleared only when the array has entries, so a missing or empty array leaves
				// earlier entries in place.
				if (1 == mType) {
					JSONArray arrayData = objectVariables.optJSONArray("data");
					if (null != arrayData && arrayData.length() > 0) {
						mPostList.clear();
						for (int i = 0; i < arrayData.length(); i++) {
							ForumMyPostX32 details = new ForumMyPostX32(arrayData.getJSONObject(i));
							mPostList.add(details);
						}
					}
				} else {
					JSONArray arrayData = objectVariables.optJSONArray("list");
					if (null != arrayData && arrayData.length() > 0) {
						mPostList.clear();
						for (int i = 0; i < arrayData.length(); i++) {
							ForumMyPostX32 details = new ForumMyPostX32(arrayData.getJSONObject(i));
							mPostList.add(details);
						}
					}
				}
			} catch (JSONException e) {
				bRet = false;
				e.printStackTrace();
			}
		} else
			bRet = false;

		return bRet;
	}

	class LogoutTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean res = Tools.logoutServer(ForumUserDetailActivityX32.this);
			return res;
		}

		/**
		 * The progress dialog opened by logout is always cancelled first. On success the stored
		 * login and forum cookie keys are overwritten, and the activity finishes with result code
		 * 1. On failure a network toast shows and the page stays open.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			mDialog.cancel();
			if (null != result && result) {
				mAppDataHelper.putString("loginToken", "");
				mAppDataHelper.putString("account", "");
				mAppDataHelper.putBoolean("isLogin", false);

				// clear forum cookie
				mAppDataHelper.putString("forum_cookie_ip", "");
				mAppDataHelper.putString("forum_logined_user_uid", "");
				mAppDataHelper.putString("forum_cookie_ip", ";");
				mAppDataHelper.putString("forum_cookie_auth_ip", ";;");
				Tools.toast(ForumUserDetailActivityX32.this, getResources().getString(R.string.logout_succeed),
						Toast.LENGTH_SHORT);
				setResult(1);
				finish();
			} else {
				Tools.toast(ForumUserDetailActivityX32.this, getResources().getString(R.string.network_failed),
						Toast.LENGTH_SHORT);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Stores the dialog in mDialog before starting the task, because LogoutTask.onPostExecute
	 * cancels it through that field.
	 */
	private void logout() {
		mDialog = DialogWithProgressbar.createLoadingDialog(this, getString(R.string.logout_running));
		mDialog.show();
		new LogoutTask().execute();
	}

	/**
	 * Fetches a friend's profile by uid, or passes 0 for the signed-in user's own profile. Each
	 * listed key is read with getString or getJSONObject, so any missing key throws JSONException
	 * and the method returns false.
	 */
	private boolean getSelfProfile() {
		boolean bRet = true;

		String url;
		if (TYPE_FRIEND == mType)
			url = ForumUrlHelperX32.profileUrl(this, mFriendUid);
		else
			url = ForumUrlHelperX32.profileUrl(this, 0);
		String json = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);

		if (json != null) {
			LogHelper.i(TAG, json);
			try {
				JSONObject obj = new JSONObject(json);
				JSONObject objSpace = obj.getJSONObject("Variables");

				JSONObject space = objSpace.getJSONObject("space");
				mProfile.uid = space.getString("uid");
				// The signed-in user's avatar URL is only known once the uid arrives, so it is
				// built here from the parsed uid.
				if (1 == mType && null != mProfile.uid)
					mProfile.avatar_uc = ForumUrlHelperX32.makeAvatarUrl(this, Integer.parseInt(mProfile.uid));
				mProfile.username = space.getString("username");
				mProfile.groupid = space.getString("groupid");
				mProfile.extgroupids = space.getString("extgroupids");
				mProfile.posts = space.getString("posts");
				mProfile.threads = space.getString("threads");
				mProfile.extcredits1 = space.getString("extcredits1");
				mProfile.extcredits2 = space.getString("extcredits2");
				mProfile.extcredits3 = space.getString("extcredits3");
				mProfile.extcredits4 = space.getString("extcredits4");
				mProfile.extcredits5 = space.getString("extcredits5");
				mProfile.extcredits6 = space.getString("extcredits6");
				mProfile.extcredits7 = space.getString("extcredits7");
				mProfile.extcredits8 = space.getString("extcredits8");
				mProfile.bio = space.getString("bio");
				JSONObject group = space.getJSONObject("group");
				mProfile.grouptitle = group.getString("grouptitle");

				// Credit definitions are keyed by their numeric type as a string, for example "2",
				// which becomes typeId 2. Each entry adds to mForumExtCredits without clearing it
				// first.
				JSONObject extcredits = objSpace.getJSONObject("extcredits");
				Iterator<String> iterator = extcredits.keys();

				while (iterator.hasNext()) {
					String key = iterator.next();
					JSONObject value = extcredits.getJSONObject(key);
					ForumExtCredits details = new ForumExtCredits();
					details.typeId = Integer.parseInt(key);
					details.img = value.getString("img");
					details.title = value.getString("title");
					LogHelper.i(TAG, details.title);
					details.unit = value.getString("unit");
					mForumExtCredits.add(details);
				}

				// After sorting, the titles are copied in the same order, so mExtCredits stays
				// index-aligned with mForumExtCredits for setCredits and the saved title string.
				Collections.sort(mForumExtCredits, new ForumUserCenterActivity.ExtCreditComparator());

				for (int i = 0; i < mForumExtCredits.size(); i++) {
					mExtCredits.add(mForumExtCredits.get(i).title);
				}
			} catch (JSONException e) {
				bRet = false;
				e.printStackTrace();
			}
		} else
			bRet = false;

		return bRet;
	}

	/**
	 * Orders posts by descending tid. For example, tid 5 against tid 3 returns -1, so post 5 comes
	 * first.
	 */
	public static class ForumPostComparator implements Comparator<ForumPost> {

		@Override
		public int compare(ForumPost lhs, ForumPost rhs) {
			return lhs.tid < rhs.tid ? 1 : lhs.tid > rhs.tid ? -1 : 0;
		}

	}

}
