/*
 * Shows a forum member center built on ForumProfileX32 and ForumUrlHelperX32, with the same
 * layout, rows and settings button as the other user center screen. When the starting intent
 * carries a profile with a non-empty member_uid, onCreate shows its avatar, name and UID directly
 * through a Volley ImageLoader and fetches nothing. Otherwise it calls getData, whose
 * GetProfileTask runs getProfile on a background thread to fill uid, username and avatar URL.
 * onPostExecute then shows these and saves the host-and-UID pair and a credit string, or shows a
 * tap-to-retry failure state.
 */
package com.netease.gameservice.ui.activity;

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
import com.netease.gameservice.model.ForumProfileX32;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumUserCenterActivityX32 extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = "ForumUserCenterActivityX32";
	
	/**
	 * 个人详情
	 */
	public static final int REQUEST_CODE = 1;
	
	/**
	 * Extra key for a ForumProfileX32 parcel, read in onCreate and used again when handing the
	 * profile to ForumUserDetailActivityX32.
	 */
	public static final String INTENT_EXTRA_FLAG_PROFILE = "intent_extra_flag_profile";
	
	private ImageView mAvatar;
	private TextView mAuthorTv;
	private TextView mUidTv;
	private LinearLayout mContentLayout;
	private LoadingWidget mLoadingWidget;
	private RelativeLayout mSettingButton;

	/**
	 * Not null after onCreate, since it holds either the passed profile or a new one; getProfile
	 * writes into it and onClick reads it.
	 */
	private ForumProfileX32 mProfileX32;

	private List<ForumExtCredits> mExtCredits;
	
	private ArrayList<String> mExtCreditTitles;
	
	/**
	 * 游戏名
	 */
	private String mGameName;
	
	/**
	 * Volley loader over the application's request queue and the shared image LRU cache; used only
	 * for the passed-in profile's avatar.
	 */
	private ImageLoader mImageLoader;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_user_center_layout);
		
		((LinearLayout) 
			this.findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
		
		((TextView) findViewById(R.id.titlebar_title)).setText(getResources().getString(R.string.forum_user_center));
		
		((RelativeLayout) findViewById(R.id.rlayout_forum_user_center_user)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.rlayout_forum_user_center_my_posts)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.rlayout_forum_user_center_my_collect)).setOnClickListener(this);
		
		mAvatar = (ImageView) findViewById(R.id.iv_forum_user_center_avatar);
		mAuthorTv = (TextView) findViewById(R.id.tv_forum_user_center_author);
		mUidTv = (TextView) findViewById(R.id.tv_forum_user_center_uid);
		mContentLayout = (LinearLayout) findViewById(R.id.llayout_forum_user_center_content);
		mLoadingWidget = (LoadingWidget) findViewById(R.id.loading_view);
		
		mSettingButton = (RelativeLayout) findViewById(R.id.titlebar_right_2);
		mSettingButton.setOnClickListener(this);
		((ImageView)findViewById(R.id.titlebar_right_2_image)).setBackgroundResource(R.drawable.setting);
		
		mExtCreditTitles = new ArrayList<String>();
		
		mGameName = AppDataHelper.getInstance(this).getString(
				"game_current_game_name", null);
		
		RequestQueue requestQueue = ((GameServiceApplication) this.getApplicationContext()).getVolleyRequestQueue();
		mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(this));
		
		int from = getIntent().getIntExtra("from", 0);
		if (1 != from) {
			mSettingButton.setVisibility(View.VISIBLE);
		}
		
		mProfileX32 = getIntent().getParcelableExtra(INTENT_EXTRA_FLAG_PROFILE);
		// A passed profile counts only with a non-empty member_uid; a null or empty uid falls
		// through to a network fetch.
		if (null != mProfileX32 && null != mProfileX32.member_uid && mProfileX32.member_uid.length() > 0) {
			try {
				// A uid that is not a number skips the avatar, but name and UID are still shown.
				String avatar = ForumUrlHelperX32.makeAvatarUrl(this, Integer.parseInt(mProfileX32.member_uid), true);
				if (Commons.verifyURL(avatar)) {
					// The same placeholder is used while loading and on error, so a failed
					// download leaves the default avatar.
					ImageLoader.ImageListener listener = ImageLoader.getImageListener(mAvatar, 
								R.drawable.noavatar_middle, R.drawable.noavatar_middle);
					mImageLoader.get(avatar, listener);
				}
			} catch (NumberFormatException e) {
			}
			
			mAuthorTv.setText(mProfileX32.member_username);
			mUidTv.setText("UID: " + mProfileX32.member_uid);
		} else {
			// An empty profile is created when none was passed, so getProfile and onClick can fill and read it.
			if (null == mProfileX32) {
				mProfileX32 = new ForumProfileX32();
			}
			getData();
		}
	}
	
	@Override
	protected void onResume() {
		// Closes the screen on every resume while the stored isLogin flag is false or absent.
		if ((!AppDataHelper.getInstance(this).getBoolean("isLogin", false))) {
			finish();
		}
		super.onResume();
	}

	
	/**
	 * Switches to the loading state and starts a new task; reached only when no usable profile was
	 * passed, and again on each retry tap.
	 */
	private void getData() {
		mLoadingWidget.showLoadingImage();
		mLoadingWidget.hideStateImage();
		mLoadingWidget.setText(getResources().getString(R.string.loading_text));
		mContentLayout.setVisibility(View.GONE);
		mLoadingWidget.setVisibility(View.VISIBLE);
		new GetProfileTask().execute();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.rlayout_forum_user_center_user:
			intent.setClass(this, ForumUserDetailActivityX32.class);
			// The whole profile goes to the detail screen under the same extra key this screen
			// reads, and the result is awaited in onActivityResult.
			intent.putExtra(INTENT_EXTRA_FLAG_PROFILE, mProfileX32);
			intent.putExtra("type", 1);
			int from = getIntent().getIntExtra("from", 0);
			if (1 == from) {
				intent.putExtra("from", 1);
			}
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case R.id.rlayout_forum_user_center_my_posts:
			intent.setClass(this, ForumMyPostsActivityX32.class);
			try {
				// If member_uid is null or not a number, parseInt throws, so the avatar extra is
				// left out while the username is still sent.
				int userId = Integer.parseInt(mProfileX32.member_uid);
				intent.putExtra("avatar_uc", ForumUrlHelperX32.makeAvatarUrl(this, userId, true));
			} catch (NumberFormatException e) {}
			intent.putExtra("username", mProfileX32.member_username);
			startActivity(intent);
			break;
		case R.id.rlayout_forum_user_center_my_collect:
			intent.setClass(this, ForumMyCollectActivityX32.class);
			startActivity(intent);
			break;
		case R.id.titlebar_right_2:
			intent.setClass(this, SettingActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Returns true only when Variables.space yields both uid and username; a missing reply or any
	 * parse error returns false, though uid may already have been written.
	 */
	private boolean getProfile() {
		boolean result = false;
		String url = ForumUrlHelperX32.profileUrl(this, 0);
		String s = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);
		if (null != s) {
			LogHelper.i(TAG, s);

			try {
				JSONObject jsonObj = new JSONObject(s);
				JSONObject variables = jsonObj.getJSONObject("Variables");
				JSONObject space = variables.getJSONObject("space");

				mProfileX32.member_uid = space.getString("uid");
				if (null != mProfileX32.member_uid) {
					try {
						// The avatar URL is built from the numeric uid; a non-numeric uid leaves
						// member_avatar at its previous value.
						mProfileX32.member_avatar = ForumUrlHelperX32.makeAvatarUrl(this, Integer.parseInt(mProfileX32.member_uid));
					} catch (NumberFormatException e) {
					}
				}
				mProfileX32.member_username = space.getString("username");
				
				result = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A detail screen result of 1 closes this screen and passes 5 on to its caller; the
		// request code is not checked.
		if (1 == resultCode) {
			setResult(5);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	private class GetProfileTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return getProfile();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (null != result && result) {
				// Unlike onCreate, the fetched avatar is loaded through
				// ForumHelper.setImageWithUrl with the same placeholder.
				if (Commons.verifyURL(mProfileX32.member_avatar)) {
					ForumHelper.setImageWithUrl(ForumUserCenterActivityX32.this, mAvatar, mProfileX32.member_avatar,
							R.drawable.noavatar_middle);
				}
				
				mLoadingWidget.hideLoadingImage();
				mLoadingWidget.setVisibility(View.GONE);
				mContentLayout.setVisibility(View.VISIBLE);
				mAuthorTv.setText(mProfileX32.member_username);
				mUidTv.setText("UID: " + mProfileX32.member_uid);
				
				String gameHost = AppDataHelper.getInstance(ForumUserCenterActivityX32.this).getString(
						"forum_host", null);
				// Saved as host#uid, so host h and UID 42 give "h#42"; skipped when no forum host
				// is stored.
				if (null != gameHost) {
					String hostAndUid = gameHost + "#" + mProfileX32.member_uid;
					AppDataHelper.getInstance(ForumUserCenterActivityX32.this).putString(
							"forum_logined_user_uid", hostAndUid);
				}
				
				StringBuilder sb = new StringBuilder();
				// Titles are joined by commas with no type ids: titles A and B give "A,B", and no
				// titles give an empty string.
				for (int i = 0; i < mExtCreditTitles.size(); i++) {
					sb.append(mExtCreditTitles.get(i));
					if (i < mExtCreditTitles.size() - 1) {
						sb.append(",");
					}
				}
				ForumHelper.saveCredits(ForumUserCenterActivityX32.this, 
						mGameName, sb.toString());
				
			} else {
				// Every failure gets the same failure image and retry listener; no server code is
				// checked here.
				mLoadingWidget.hideLoadingImage();
				mLoadingWidget.showStateImage();
				mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
				mLoadingWidget.setText(getResources().getString(R.string.loading_fail));
				mLoadingWidget.setOnTouchListener(new View.OnTouchListener() {
					 
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Only ACTION_DOWN triggers a refetch, but returning true consumes all
						// touches on the widget.
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							getData();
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
	 * Orders credits by ascending typeId, compared without subtraction so large values cannot
	 * overflow.
	 */
	public static class ExtCreditComparator implements Comparator<ForumExtCredits> {
		@Override
		public int compare(ForumExtCredits lhs, ForumExtCredits rhs) {
			return lhs.typeId < rhs.typeId ? -1 : (lhs.typeId > rhs.typeId ? 1 : 0);
		}
	}

}
