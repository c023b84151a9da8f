/*
 * Shows one game's forum in a GSWebView, with a LoadingWidget in its place while the page loads or
 * when there is nothing to show. The game item is found in the application's game list by the
 * intent's "gameid". The forum link and its "tips" value come from the local game_config table.
 * When no link is stored, a background task asks CMSHelper for the game's config and then queries
 * the table again. Loading swaps the widget and the web view by the listener's result, and a
 * failed load can be retried by touching the failure view. The title bar back button steps back
 * through the web history before it leaves the screen.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.widget.GSWebView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.CMSHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.RSAUtils;
import com.netease.gameservice.util.TokenHelper;
import com.netease.gameservice.util.UpdateUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumInWebActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "ForumInWebActivity";

	private static String FORUM_TOKEN_URL = "http://bbs-token.example/i/bbstoken";
	private static String MOBILE_GAME_URL = "http://mobile-game.example";
	
	private GSWebView mWebView;
	private LoadingWidget mLoadingView;
	
	/**
	 * The forum link from the game_config row. It stays null when no row matches, and that null
	 * makes onCreate fetch the remote config.
	 */
	private String mForumUrl;
	private GameItem mGameItem;
	private AppDataHelper mAppDataHelper;
	/**
	 * Filled from the "tips" column of the same row as mForumUrl.
	 */
	private String mOpenType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_inweb_layout);

		((LinearLayout)findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
		
		mWebView = (GSWebView)findViewById(R.id.forum_webview);
		mLoadingView = (LoadingWidget)findViewById(R.id.loading_view);
		mAppDataHelper = AppDataHelper.getInstance(this);
		
		GameServiceApplication app = (GameServiceApplication) getApplicationContext();
		List<GameItem> gameList = app.getGameList();
		// Defaults to 0 when the extra is absent. An id with no matching item leaves mGameItem
		// null, so no title is set and initForum shows the placeholder.
		int gameId = getIntent().getIntExtra("gameid", 0);
		//获得当前游戏Item
		for (GameItem gameItem : gameList) {
			if (gameItem.id ==  gameId) {
				mGameItem = gameItem;
				break;
			}
		}

		TextView titleTv = (TextView)findViewById(R.id.titlebar_title);
		if (mGameItem != null) {
			titleTv.setText(mGameItem.name+"论坛");
		}

		// The table is read synchronously on the main thread. A hit goes on at once, and a miss
		// starts the config fetch first.
		queryForumUrl(gameId);
		if (mForumUrl != null) {
			initForum();
		} else {
			new GetGameConfigTask().execute();
		}
	}

	private void initForum() {
		// Both a known game and a URL that Commons.verifyURL accepts are needed; otherwise a
		// placeholder replaces the web view.
		if (mGameItem != null && Commons.verifyURL(mForumUrl)) {
			loadForumUrl();
		}else {
			mWebView.setVisibility(View.INVISIBLE);
			mLoadingView.setVisibility(View.VISIBLE);
			mLoadingView.hideLoadingImage();
			mLoadingView.setStateImageResource(R.drawable.loading_no_data);
			mLoadingView.setText("敬请期待!");
		}
	}

	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.titlebar_back_btn:
				// Steps back through the web view's history first and leaves the activity only
				// when there is nothing left to go back to.
				if (mWebView.getWebView().canGoBack()) {
					mWebView.getWebView().goBack();
				} else {
					onBackPressed();
				}
				break;
			case R.id.titlebar_btn_3:
				intent = new Intent(this, SelectGameActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}
	}
	
	private void loadForumUrl(){
		// The loading state shows and the web view stays hidden until the listener reports the
		// outcome.
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView
			.setText(getResources().getString(R.string.loading_text));
		mLoadingView.showLoadingImage();
		mLoadingView.hideStateImage();
		mWebView.setVisibility(View.GONE);
		
		// On success the web view replaces the loading widget. On failure the fail image and text
		// are shown and a touch retry is set up.
		mWebView.setLoadingListener(new GSWebView.LoadingListener() {
			@SuppressLint("ClickableViewAccessibility")
			public void onFinishedLoading(boolean success) {
				mLoadingView.hideLoadingImage();
				if (success) {
					mLoadingView.setVisibility(View.GONE);
					mWebView.setVisibility(View.VISIBLE);
				} else {
					mLoadingView.setVisibility(View.VISIBLE);
					mWebView.setVisibility(View.GONE);
					mLoadingView.setText(getResources().getString(
							R.string.loading_fail));
					mLoadingView.setStateImageResource(R.drawable.loading_fail);
					mLoadingView.showStateImage();
					// Every touch on the failure view is consumed by returning true. Each
					// ACTION_DOWN runs this method again, which resets the loading state and
					// reloads the same mForumUrl.
					mLoadingView.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									loadForumUrl();
									break;

								default:
									break;
							}
							return true;
						}
					});
				}
			}

		});
		mWebView.loadUrl(mForumUrl);
	}

	private class GetGameConfigTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... result) {
			// The config is requested for ForumHelper.getGameId rather than the intent's "gameid",
			// and the table is queried again with that same id afterwards.
			CMSHelper.doGetGameConfig(ForumHelper.getGameId(ForumInWebActivity.this), ForumInWebActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			queryForumUrl(ForumHelper.getGameId(ForumInWebActivity.this));
			// Both the link and the game item must be present here before initForum runs, and
			// initForum repeats its own check of both.
			if (mForumUrl != null && mGameItem != null) {
				initForum();
			} else {
				mWebView.setVisibility(View.INVISIBLE);
				mLoadingView.setVisibility(View.VISIBLE);
				mLoadingView.hideLoadingImage();
				mLoadingView.setStateImageResource(R.drawable.loading_no_data);
				mLoadingView.setText("敬请期待!");
			}
			super.onPostExecute(result);
		}
    	
    }

	private class GetTokenTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			return getToken();
		}
		
		@Override
		protected void onPostExecute(String result) {
			String token = result;
			
			if (token != null && mForumUrl != null) {
				String urs =  mAppDataHelper.getString("account", "");
				urs += "\n" + new Date().getTime();
				String keyString = getString(R.string.forum_token_private_key);
				byte[] data = RSAUtils.encryptByPrivateKey(urs.getBytes(), keyString);
				urs = Commons.getURLCode(Base64Utils.encode(data), "UTF-8");
				String gameUrl = mForumUrl;
				String ref = "";
				if (mOpenType != null && mOpenType.equals("1")) {
					mForumUrl = MOBILE_GAME_URL;
					data = RSAUtils.encryptByPrivateKey(gameUrl.getBytes(), keyString);
					gameUrl = Commons.getURLCode(Base64Utils.encode(data), "UTF-8");
					ref = gameUrl;
				}
				mForumUrl = mForumUrl + "/plugin.php?id=auto_login&act_name=login&game_sid="
								+ token + "&urs=" + urs + "&ref=" + ref;
			}
			if (mForumUrl != null) {
				loadForumUrl();
			} else {
				mLoadingView.setVisibility(View.VISIBLE);
				mLoadingView.hideLoadingImage();
				mLoadingView.showStateImage();
				mLoadingView.setStateImageResource(R.drawable.loading_no_data);
				mLoadingView.setText(getString(R.string.loading_nodata));
			}
		}
	}

	/**
	 * Reads the "link" and "tips" columns of this game's row whose template is the forum template.
	 */
	private void queryForumUrl(int gameId) {
		SQLiteDatabase db = DBHelper.getDatabase(this);
		
		Cursor cursor = db
		.query(" `game_config` ", new String[]{
				"link",
				"tips"
			},
			"game_id=? and template=?", new String[]{
				Integer.toString(gameId),
				"论坛"
			},null,null,null);
		// The break keeps only the first matching row. With no rows, both fields keep their
		// previous values, so a null mForumUrl still means nothing was found.
		while (cursor.moveToNext()) {
			this.mForumUrl = cursor.getString(0);
			this.mOpenType = cursor.getString(1);
			LogHelper.i(TAG, mOpenType);
			break;
		}
		cursor.close();
	}
	
	private String getToken() {
		//接口地址
		String url = mAppDataHelper.getString("forum_token_url", FORUM_TOKEN_URL);
		String result =null;
		String data =null;
		String urs =  mAppDataHelper.getString("account", "");
		String odata = "";
		JSONObject json = new JSONObject();

		try {
			json.put("account", urs);
			json.put("url",mAppDataHelper.getString("mobile_game_url", MOBILE_GAME_URL));
		} catch (JSONException e1) {
			LogHelper.i(TAG, e1.getMessage());
			return result;
		}
		odata = json.toString();
		byte[] rc4data = RC4Utils.encryptData(odata.getBytes(), mAppDataHelper.getString("rc4Key", ""));
		
		if (rc4data != null) {
			data = Commons.getURLCode(Base64Utils.encode(rc4data), "UTF-8");
			if (!data.isEmpty()) {
				StringBuilder sBuilder = new StringBuilder();
				sBuilder.append(url).append("?data=").append(data).append("&sid=").append( mAppDataHelper.getString("sid", ""));
				result = HttpHelper.doHttpGet(sBuilder.toString());
			}
			if (result != null) {
				rc4data = Base64Utils.decode(result);
				rc4data = RC4Utils.decryptData(rc4data, mAppDataHelper.getString("rc4Key", ""));

				if (rc4data != null) {
					odata = new String(rc4data);
					try {
						JSONObject jsonObject = new JSONObject(odata);
						if (jsonObject.getBoolean("status")) {
							result=jsonObject.getString("bbs_token");
							TokenHelper.saveToken(this,
									mGameItem.id,
									mAppDataHelper.getString("account",""),
									result, 0,
									UpdateUtils.getStringDate());
						}else {
							result = null;
						}
					} catch (JSONException e) {
						LogHelper.e(TAG, e.toString());
						result = null;
					}
				}else {
					result = null;
				}
			}
		}

		return result;
	}

}
