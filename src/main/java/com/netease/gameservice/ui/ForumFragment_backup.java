/*
 * Shows the selected game's forum in a web view, with a loading or failure view in its place when
 * needed. onCreateView inflates either a fixed network-error page, when the stored
 * "first_init_success" flag is false, or the forum layout, and then sets mInitFirst. onStart runs
 * initForum once after that and again whenever the selected game's id differs from mGameItem.
 * initForum reads the forum link and open type from the local game_config table. When the user is
 * logged in and the open type is "1", GetTokenTask fetches a forum token off the main thread and
 * builds an auto-login URL before loadForumUrl shows it.
 */
package com.netease.gameservice.ui;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.widget.GSWebView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.RSAUtils;
import com.netease.gameservice.util.TokenHelper;
import com.netease.gameservice.util.Tools;
import com.netease.gameservice.util.UpdateUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumFragment_backup extends Fragment implements View.OnClickListener {
	private static final String TAG = "ForumFragment";
	
	private LoadingWidget mLoadingView;
	/**
	 * Defaults used only when AppDataHelper holds no "forum_token_url" or "mobile_game_url";
	 * MOBILE_GAME_URL is also used directly as the base of the auto-login URL in GetTokenTask.
	 */
	private static String FORUM_TOKEN_URL = "http://token.example/i/bbstoken";
	private static String MOBILE_GAME_URL = "http://mobile.example";
	private GSWebView mWebView;
	private GameItem mGameItem;
	private RoundedImageView mGameBtn;
	private ImageView mSwitchIv;
	private ImageLoader mImageLoader;

	/**
	 * Filled from the "link" and "tips" columns by queryForumUrl; GetTokenTask may later replace
	 * mForumUrl with an auto-login URL.
	 */
	private String mForumUrl;
	/**
	 * Stays null when the error page was inflated, which makes onStart skip its game-change check.
	 */
	private View mFragmentView;
	private String mOpenType;
	
	private AppDataHelper mAppDataHelper;
	/**
	 * Set by onCreateView so that the next onStart calls initForum; onStart clears it, so this
	 * happens once per created view.
	 */
	private boolean mInitFirst;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mAppDataHelper = AppDataHelper.getInstance(getActivity());
		View rootView = null;
		// The error page has no web view or game button, so none of the forum fields are set on
		// this path.
		if(!mAppDataHelper.getBoolean("first_init_success", false)){
			rootView = inflater.inflate(R.layout.main_init_fail_view, container, false);
			LoadingWidget loadingView = (LoadingWidget) 
					rootView.findViewById(R.id.main_init_fail_view);
			loadingView.setStateImageResource(R.drawable.loading_fail);
			loadingView.hideLoadingImage();
			loadingView.showStateImage();
			loadingView.setText("网络出错啦，请确认网络正常后重启应用~");
			rootView.findViewById(R.id.titlebar_back_btn).setVisibility(View.GONE);
			((TextView)rootView.findViewById(R.id.titlebar_title)).setText("论坛");
		}else{
			mFragmentView = inflater.inflate(R.layout.forum_fragment_layout, container, false);
			((LinearLayout) mFragmentView
					.findViewById(R.id.titlebar_back_btn)).setVisibility(View.GONE);
			((ImageButton) mFragmentView
					.findViewById(R.id.titlebar_back_btn1)).setVisibility(View.GONE);
			RequestQueue requestQueue = ((GameServiceApplication) getActivity()
					.getApplicationContext()).getVolleyRequestQueue();
			mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(getActivity()));
			
			mWebView = (GSWebView) mFragmentView
					.findViewById(R.id.forum_webview);
			mLoadingView = (LoadingWidget) mFragmentView
					.findViewById(R.id.loading_view);
			
			mGameBtn = (RoundedImageView) mFragmentView
					.findViewById(R.id.titlebar_btn_3);
			mGameBtn.setOnClickListener(this);
			mSwitchIv = (ImageView) mFragmentView
					.findViewById(R.id.titlebar_btn_3_switch_game);
			
			mGameItem = Tools.getSelectedGameItem(getActivity());
			// With no game selected the picker is opened and mGameItem stays null; initForum then
			// shows the no-data state, and onStart reloads once a game has been picked.
			if(mGameItem == null){
				Intent intent = new Intent(getActivity(), SelectGameActivity.class);
				getActivity().startActivity(intent);
			}else{
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(
						mGameBtn, R.drawable.default_icon_background, R.drawable.default_icon_background);
				int size = getResources().getDimensionPixelSize(R.dimen.game_icon_image_size);
				String imgUrl = Tools.convertToScaledImgUrl(mGameItem.img, size, size);
				// Invalid icon URLs fall back to the default background instead of starting a
				// Volley request.
				if(Tools.verifyURL(imgUrl)){
					mImageLoader.get(imgUrl, listener);
				}else{
					mGameBtn.setBackgroundResource(R.drawable.default_icon_background);
				}
			}
			mInitFirst = true;
			rootView = mFragmentView;
		}
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		LogHelper.i(TAG, "ForumFragment attach");
		super.onAttach(activity);
	}

	@Override
	public void onStart() {
		if(mInitFirst){
			mInitFirst = false;
			LogHelper.i(TAG, "第一次初始化");
			initForum();
		}
		// Runs on every start, so a game chosen in SelectGameActivity is picked up on return;
		// comparing ids avoids reloading the forum for the same game.
		GameItem gameItem = Tools.getSelectedGameItem(getActivity());
		if(gameItem != null && mFragmentView != null){
			if(mGameItem == null || mGameItem.id != gameItem.id){
				mGameItem = gameItem;
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(
						mGameBtn, R.drawable.default_icon_background, R.drawable.default_icon_background);
				int size = getResources().getDimensionPixelSize(R.dimen.game_icon_image_size);
				String imgUrl = Tools.convertToScaledImgUrl(mGameItem.img, size, size);
				if(Tools.verifyURL(imgUrl)){
					mImageLoader.get(imgUrl, listener);
				}else{
					mGameBtn.setBackgroundResource(R.drawable.default_icon_background);
				}
				initForum();
			}
		}
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn: 
			// Back navigates inside the web view history; when there is none, the forum start page
			// is loaded again.
			if (mWebView.getWebView().canGoBack()) {
				mWebView.getWebView().goBack();
				LogHelper.d(TAG, "goback");
			}else{
				loadForumUrl();
				LogHelper.d(TAG, "can not go back");
			};
			break;
		case R.id.titlebar_btn_3:
			Intent intent = new Intent(getActivity(), SelectGameActivity.class);
			// Opens the game picker with a "type" extra of 1.
			intent.putExtra("type", 1);
			getActivity().startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Hides the web view behind the loading view until the page finishes; the listener then shows
	 * the web view on success or the failure state, which can be tapped to retry.
	 */
	private void loadForumUrl() {
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView.setText(getResources().getString(
				R.string.loading_text));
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
					mLoadingView.setVisibility(View.VISIBLE);
					mWebView.setVisibility(View.GONE);
					mLoadingView.setText(getActivity()
							.getResources()
							.getString(R.string.loading_fail));
					mLoadingView
							.setStateImageResource(R.drawable.loading_fail);
					mLoadingView.showStateImage();
					// tapping the failure view retries loading
					mLoadingView.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								loadForumUrl();
								break;
							}
							// Returning true consumes every touch on the failure view, while only
							// ACTION_DOWN starts a reload.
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
	 * Sets the title to the game name followed by the forum label, then loads the stored link or
	 * shows the no-data state when there is none.
	 */
	private void initForum(){
		TextView textview = (TextView) mFragmentView
				.findViewById(R.id.titlebar_title);
		
		if(mGameItem != null){
			textview.setText(mGameItem.name + "论坛");
			queryForumUrl(mGameItem.id);
			// The token path returns early; GetTokenTask.onPostExecute then does the loading or
			// the no-data display itself.
			if (mAppDataHelper.getBoolean("isLogin", false)
					&& mOpenType != null && mOpenType.equals("1")) {
				GetTokenTask getTokenTask = new GetTokenTask();
				getTokenTask.execute();
				return;
			}
		}
		
		if (mForumUrl != null) {
			loadForumUrl();
		} else {
			mLoadingView.setVisibility(View.VISIBLE);
			mLoadingView.hideLoadingImage();
			mLoadingView.showStateImage();
			mLoadingView
					.setStateImageResource(R.drawable.loading_no_data);
			mLoadingView.setText(getActivity().getResources().getString(
					R.string.loading_nodata));
		}
	}
	
	/**
	 * Only the first row matching the game id and the forum template is used. Both fields are
	 * reset first, so a game with no such row leaves mForumUrl null and leads to the no-data view.
	 */
	private void queryForumUrl(int gameId){
		SQLiteDatabase database = DBHelper.getDatabase(getActivity());
		Cursor cursor = database.query(" `game_config` ", new String[] { "link", "tips" },
				"game_id=? and template=?", new String[] {
						Integer.toString(gameId), "论坛" }, null, null, null);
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
	 * Sends {"account","url"} encrypted with the stored RC4 key, then Base64- and URL-encoded, as
	 * "data", together with "sid", in a GET request. The reply is Base64-decoded and RC4-decrypted
	 * into JSON. Only when its "status" is true is "bbs_token" returned and saved through
	 * TokenHelper. Otherwise the result is null, for example after an encryption or JSON failure,
	 * an empty encoded payload, no response, or a false status.
	 */
	private String getToken() {
		String token = null;
		String url = mAppDataHelper.getString("forum_token_url",
				FORUM_TOKEN_URL);
		String params = null;

		String urs = mAppDataHelper.getString("account", "");
		StringBuilder sb = new StringBuilder();

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("account", urs);
			jsonObject.put("url", mAppDataHelper.getString("mobile_game_url",
					MOBILE_GAME_URL));
		} catch (JSONException e) {
			LogHelper.i(TAG, e.getMessage());
			return token;
		}

		String data = jsonObject.toString();
		LogHelper.i(TAG, data);

		// request payload is RC4-encrypted, then Base64- and URL-encoded
		byte[] encode = RC4Utils.encryptData(data.getBytes(),
				mAppDataHelper.getString("rc4Key", ""));
		String base64 = null;
		if (encode != null) {
			base64 = Base64Utils.encode(encode);
			base64 = Tools.getURLCode(base64, "UTF-8");

			if (!base64.isEmpty()) {
				sb.append(url).append("?data=").append(base64).append("&sid=")
						.append(mAppDataHelper.getString("sid", ""));

				params = HttpHelper.doGetRequest(sb.toString());
			}

			if (params != null) {
				byte[] decode = Base64Utils.decode(params);
				decode = RC4Utils.decryptData(decode,
						mAppDataHelper.getString("rc4Key", ""));

				if (decode != null) {
					data = new String(decode);
					try {
						JSONObject json = new JSONObject(data);
						if (json.getBoolean("status")) {
							token = json.getString("bbs_token");
							TokenHelper
									.saveToken(getActivity(), mGameItem.id,
											mAppDataHelper.getString("account",
													""), token, 0,
											UpdateUtil.getStringDate());
						}
					} catch (JSONException e) {
						LogHelper.e(TAG, e.toString());
						return null;
					}
				}
			}
		} 
		return token;
	}
	
	/**
	 * Runs getToken on a background thread and builds or loads the forum URL on the main thread.
	 */
	private class GetTokenTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return getToken();
		}

		@Override
		protected void onPostExecute(String result) {
			if (getActivity() == null) {
				return; // the fragment has left its activity
			}
			if(result != null && mForumUrl != null){
				String urs = mAppDataHelper.getString("account", "");
				// The urs parameter is "account\n<current millis>", encrypted with the RSA private
				// key from resources, then Base64- and URL-encoded.
				String time = urs + "\n" + (new Date()).getTime();
				byte[] encode = RSAUtils.encryptByPrivateKey(time.getBytes(),
						getActivity().getString(R.string.forum_token_private_key));
				urs = Base64Utils.encode(encode);
				String forumUrl = mForumUrl;
				urs = Tools.getURLCode(urs, "UTF-8");
				String forumUrlStr = "";
				// For open type "1" the base becomes MOBILE_GAME_URL, and the original forum link,
				// RSA-encrypted and encoded in the same way, is passed as ref. Otherwise ref is
				// empty and the stored link stays the base.
				if(mOpenType != null && mOpenType.equals("1")){
					mForumUrl = MOBILE_GAME_URL;
					encode = RSAUtils.encryptByPrivateKey(forumUrl.getBytes(),
							getActivity().getString(R.string.forum_token_private_key));
					forumUrl = Base64Utils.encode(encode);
					forumUrl = Tools.getURLCode(forumUrl, "UTF-8");
					forumUrlStr = forumUrl;
				}
				// Example: with token "t", the result is base +
				// "/plugin.php?id=auto_login&act_name=login&game_sid=t&urs=<encoded>&ref=<encoded
				// link>".
				mForumUrl = mForumUrl + "/plugin.php?id=auto_login&act_name=login&game_sid="
						+ result + "&urs=" + urs + "&ref=" + forumUrlStr;
			}
			// Without a token the stored link is loaded unchanged, so the forum still opens, only
			// without auto-login.
			if (mForumUrl != null) {
				loadForumUrl();
			} else {
				mLoadingView.setVisibility(View.VISIBLE);
				mLoadingView.hideLoadingImage();
				mLoadingView.showStateImage();
				mLoadingView
						.setStateImageResource(R.drawable.loading_no_data);
				mLoadingView.setText(getActivity().getString(
						R.string.loading_nodata));
			}
		}
	}

}
