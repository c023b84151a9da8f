/*
 * Shows the signed-in forum member's center: a loading state first, then avatar, name and UID,
 * with rows that open the member's detail, posts and collections, plus a settings button. onCreate
 * wires the views and starts GetProfileTask through getData. getProfile runs on a background
 * thread and fills mProfile, mExtCredits and mExtCreditTitles, recording the server code in mCode.
 * onPostExecute then reads these on the main thread to fill the views and save the host-and-UID
 * pair and the credit list, or to show a bind hint or a tap-to-retry failure state.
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

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumExtCredits;
import com.netease.gameservice.model.ForumProfile;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我
 *
 */
public class ForumUserCenterActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = "ForumUserCenterActivity";
	
	/**
	 * 个人详情
	 */
	public static final int REQUEST_CODE = 1;
	
	private ImageView mAvatar;
	private TextView mAuthorTv;
	private TextView mUidTv;
	private LinearLayout mContentLayout;
	private LoadingWidget mLoadingWidget;
	private RelativeLayout mSettingButton;

	/**
	 * Filled in place by getProfile and passed whole to the detail screen; before a successful
	 * load its fields hold whatever a new ForumProfile holds.
	 */
	private ForumProfile mProfile;
	/**
	 * Server status code from the last getProfile call, reset to 0 before each parse, so 0 means
	 * no response or no code read; onPostExecute tests it for 301.
	 */
	private int mCode;

	/**
	 * Credit types from the last successful load, sorted by typeId; cleared before each refill.
	 */
	private List<ForumExtCredits> mExtCredits;
	
	/**
	 * Titles of the sorted credits in the same order, handed to the detail screen.
	 */
	private ArrayList<String> mExtCreditTitles;
	
	/**
	 * 游戏名
	 */
	private String mGameName;
	
	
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
		
		mProfile = new ForumProfile();
		mExtCredits = new ArrayList<ForumExtCredits>();
		mExtCreditTitles = new ArrayList<String>();
		
		// Key under which onPostExecute saves the credit list; null when no game name is stored.
		mGameName = AppDataHelper.getInstance(this).getString(
				"game_current_game_name", null);
		// The settings button is made visible unless the caller passed from = 1; the same flag is
		// forwarded to the detail screen in onClick.
		int from = getIntent().getIntExtra("from", 0);
		if (1 != from) {
			mSettingButton.setVisibility(View.VISIBLE);
		}
		
		getData();
	}
	
	@Override
	protected void onResume() {
		// A logged-out user leaves this screen whenever it comes to the front, including on return
		// from another screen; super.onResume still runs because finish only schedules the close.
		if ((!AppDataHelper.getInstance(this).getBoolean("isLogin", false))) {
			finish();
		}
		super.onResume();
	}

	
	/**
	 * Puts the screen into its loading state with the content hidden, then starts a new fetch;
	 * used for the first load and for each retry tap.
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
		// Started for a result so that onActivityResult can close this screen when the detail
		// screen reports code 1.
		case R.id.rlayout_forum_user_center_user:
			intent.setClass(this, ForumUserDetailActivity.class);
			intent.putExtra("profile", mProfile);
			intent.putStringArrayListExtra("extcredits", mExtCreditTitles);
			intent.putExtra("type", 1);
			int from = getIntent().getIntExtra("from", 0);
			if (1 == from) {
				intent.putExtra("from", 1);
			}
			startActivityForResult(intent, REQUEST_CODE);
			break;
		case R.id.rlayout_forum_user_center_my_posts:
			intent.setClass(this, ForumMyPostsActivity.class);
			// These come from the last load; before it completes they hold the default profile
			// values.
			intent.putExtra("avatar_uc", mProfile.avatar_uc);
			intent.putExtra("username", mProfile.username);
			startActivity(intent);
			break;
		case R.id.rlayout_forum_user_center_my_collect:
			intent.setClass(this, ForumMyCollectActivity.class);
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
	 * Returns true when the code is 200 and parsing reaches the end, or when 200 was read but a
	 * later field is missing; returns false on no response, any other code, or a parse error
	 * before the code is known.
	 */
	private boolean getProfile() {
		String url = ForumHelper.getHostUrl(this) + "request_name=user_center";
		String s = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, 0);
		mCode = 0;
		// A null reply means no response; mCode stays 0 and the task shows the generic failure.
		if (null != s) {
			LogHelper.i(TAG, s);

			try {
				JSONObject jsonObj = new JSONObject(s);
				JSONObject result = jsonObj.getJSONObject("result");

				// The code sits under result, while the profile data sit beside it at the top
				// level of the reply.
				mCode = result.getInt("code");
				if (200 == mCode) {
					mProfile.avatar_uc = jsonObj.getString("avatar_uc");
					JSONObject member = jsonObj.getJSONObject("member");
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

					JSONObject extcredits = jsonObj.getJSONObject("extcredits");
					// Each key of extcredits is a credit type number as text, mapped to an object
					// holding img, title and unit.
					Iterator<String> iterator = extcredits.keys();
					mExtCredits.clear();
					while (iterator.hasNext()) {
					    String key = (String) iterator.next();
					    JSONObject item = extcredits.getJSONObject(key);
					    ForumExtCredits extCredit = new ForumExtCredits();
					    // A key that is not a number leaves typeId at the value a new
					    // ForumExtCredits holds, and it sorts by that value.
					    try {
					    	extCredit.typeId = Integer.parseInt(key);
						} catch (NumberFormatException e) {
						}
					    extCredit.img = item.getString("img");
						extCredit.title = item.getString("title");
						LogHelper.i(TAG, extCredit.title);
						extCredit.unit = item.getString("unit");

					    mExtCredits.add(extCredit);
					}

					// Sorting by typeId fixes the order whatever order the keys arrived in; keys
					// "3" then "1" give titles in the order of type 1, then type 3.
					Collections.sort(mExtCredits, new ExtCreditComparator());
					for (int i = 0; i < mExtCredits.size(); i++) {
						LogHelper.i(TAG, mExtCredits.get(i).title);
						mExtCreditTitles.add(mExtCredits.get(i).title);
					}

					return true;
				} 
			} catch (JSONException e) {
				// Code 200 was already read, so a missing later field still counts as success:
				// fields parsed before it are kept and the rest keep their earlier values.
				if (mCode == 200) {
					return true;
				}
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 from the detail screen ends this screen too and reports 5 to its own
		// caller; the request code is not checked.
		if (1 == resultCode) {
			setResult(5);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Fetches on a worker thread and updates views on the main thread; getData creates a new task
	 * each time because an AsyncTask can be executed only once.
	 */
	private class GetProfileTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return getProfile();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// result is a Boolean, so the null check guards the unboxing.
			if (null != result && result) {
				// The avatar is loaded only when the URL passes Commons.verifyURL; otherwise the
				// view keeps its layout image.
				if (Commons.verifyURL(mProfile.avatar_uc)) {
					LogHelper.i(TAG, mProfile.avatar_uc);
					ForumHelper.setImageWithUrl(ForumUserCenterActivity.this, mAvatar, mProfile.avatar_uc,
							R.drawable.noavatar_middle);
				}
				
				mLoadingWidget.hideLoadingImage();
				mLoadingWidget.setVisibility(View.GONE);
				mContentLayout.setVisibility(View.VISIBLE);
				mAuthorTv.setText(mProfile.username);
				mUidTv.setText("UID: " + mProfile.uid);
				
				String gameHost = AppDataHelper.getInstance(ForumUserCenterActivity.this).getString(
						"forum_host", null);
				// Stored as host, '#', UID: for host h and UID 42 the value is "h#42". Nothing is
				// stored when no forum host is saved.
				if (null != gameHost) {
					String hostAndUid = gameHost + "#" + mProfile.uid;
					AppDataHelper.getInstance(ForumUserCenterActivity.this).putString(
							"forum_logined_user_uid", hostAndUid);
				}
				
				StringBuilder sb = new StringBuilder();
				// Builds title:typeId pairs joined by commas in sorted order; credits A (1) and B
				// (2) give "A:1,B:2", and an empty list gives an empty string.
				for (int i = 0; i < mExtCredits.size(); i++) {
					sb.append(mExtCredits.get(i).title).append(":")
						.append(mExtCredits.get(i).typeId);
					if (i < mExtCredits.size() - 1) {
						sb.append(",");
					}
				}
				ForumHelper.saveCredits(ForumUserCenterActivity.this, 
						mGameName, sb.toString());
				
			} else {
				mLoadingWidget.hideLoadingImage();
				// Code 301 shows the bind hint as text only, with no failure image and no retry
				// listener.
				if (301 == mCode) {
					mLoadingWidget.setText(ForumUserCenterActivity.this.getResources().getString(R.string.forum_bind_hint));
				} else {
					mLoadingWidget.showStateImage();
					mLoadingWidget.setStateImageResource(R.drawable.loading_fail);
					mLoadingWidget.setText(getResources().getString(R.string.loading_fail));
					// Every touch on the widget is consumed, but only ACTION_DOWN starts a new
					// fetch, which resets the widget to its loading state.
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
	 * Orders credits by ascending typeId using comparisons rather than subtraction, so extreme
	 * values cannot overflow the result.
	 */
	public static class ExtCreditComparator implements Comparator<ForumExtCredits> {
		@Override
		public int compare(ForumExtCredits lhs, ForumExtCredits rhs) {
			return lhs.typeId < rhs.typeId ? -1 : (lhs.typeId > rhs.typeId ? 1 : 0);
		}
	}

}
