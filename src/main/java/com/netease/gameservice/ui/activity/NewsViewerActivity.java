/*
 * Shows one news article, taken from the "news_item" parcelable extra, in a GSWebView, with share
 * and collect buttons in the title bar. onStart checks the my_collect table to set the collect
 * state, looks up the game name in game_list for the title, then calls loadNewsUrl. A loading
 * widget covers the web view until GSWebView reports a result, and after a failure a touch on the
 * widget retries the load. The collect button inserts or deletes this news item's my_collect row,
 * keeping mIsCollected and the button icon in step. The inner WebView is paused and resumed with
 * the activity.
 */
package com.netease.gameservice.ui.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.NewsItem;
import com.netease.gameservice.ui.widget.GSToast;
import com.netease.gameservice.ui.widget.GSWebView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;

public class NewsViewerActivity extends BaseActivity implements View.OnClickListener,GSWebView.ImageClickListener {
	private static final String TAG = "NewsViewerActivity";
	
	private GSWebView mWebView;
	private ImageButton mCollectBtn;
	private ImageButton mShareBtn;
	private LoadingWidget mLoadingView;
	private String mGameName;
	/**
	 * Mirrors whether my_collect has a row for this news id; set in onStart and flipped by each
	 * collect click.
	 */
	private boolean mIsCollected;
	private NewsItem mNewsItem;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_viewer_activity_layout);
		
		mWebView = (GSWebView)findViewById(R.id.webview);
		mWebView.setImageClickListener(this);
		mWebView.setBackgroundColor(getResources().getColor(R.color.text_background_color));
		
		((LinearLayout)findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
		((LinearLayout)findViewById(R.id.titlebar_back_btn)).setVisibility(View.VISIBLE);
		
		mShareBtn = (ImageButton)findViewById(R.id.titlebar_btn_1);
		mShareBtn.setOnClickListener(this);
		mShareBtn.setVisibility(View.VISIBLE);
		mShareBtn.setBackgroundResource(R.drawable.titlebar_share_btn_selector);
		
		mCollectBtn = (ImageButton)findViewById(R.id.titlebar_btn_2);
		mCollectBtn.setOnClickListener(this);
		mCollectBtn.setVisibility(View.VISIBLE);
		mCollectBtn.setBackgroundResource(R.drawable.titlebar_collect_btn_selector);
		
		mLoadingView = (LoadingWidget)findViewById(R.id.loading_view);
	}
	
	@Override
	protected void onStart() {
		Intent intent = getIntent();
		NewsItem item = null;
		try {
			item = intent.getParcelableExtra("news_item");
		} catch(Exception e) {
			e.printStackTrace();
		}
		// onStart runs whenever the activity becomes visible, so the lookups and load are skipped
		// when the intent still holds the same item reference already shown.
		if( mNewsItem != null && item == mNewsItem ) {
			super.onStart();
			return;
		}
		mNewsItem = item;
		SQLiteDatabase db = DBHelper.getDatabase(this);
		// A nonzero count of rows with this news_id shows the collected icon; a zero count only
		// clears the flag and leaves the icon as it is.
		Cursor cursor = db.query(" `my_collect` ", new String[] {"count(*)"}, "news_id="+ mNewsItem.id,null, null, null, null);
		if( cursor.moveToFirst() ) {
			int num = cursor.getInt(0);
			if( num != 0 ) {
				mIsCollected = true;
				mCollectBtn.setBackgroundResource(R.drawable.titlebar_collected_btn_selector);
			} else {
				mIsCollected = false;
			}
		}
		cursor.close();
		
		cursor = db.query(" `game_list` ", new String[]{"name"}, "id=?", new String[]{ mNewsItem.game_id }, null, null, null);
		if( cursor.moveToFirst() ) {
			mGameName = cursor.getString(0);
			if(mGameName != null){
    			// Names longer than 6 characters are cut to their first 6 followed by "...", so an
    			// 8-character name shows 6 characters plus the ellipsis.
    			if(mGameName.length()> 6){
    				String title = mGameName.substring(0, 6)+"...";
    				((TextView)findViewById(R.id.titlebar_title)).setText(title);
    			}else{
    				((TextView)findViewById(R.id.titlebar_title)).setText(mGameName);
    			}
			}
		}
		cursor.close();
		loadNewsUrl();
		super.onStart();
	}
	
	/**
	 * Shows the loading text and spinner, hides the web view, then loads the article URL; it is
	 * also called again by the retry touch listener.
	 */
	private void loadNewsUrl() {
		mLoadingView.setVisibility(View.VISIBLE);
		mLoadingView.setText( getResources().getString(R.string.loading_text) );
		mLoadingView.hideStateImage();
		mLoadingView.showLoadingImage();
		mWebView.setVisibility(View.GONE);
		mWebView.setLoadingListener(new GSWebView.LoadingListener() {

			@Override
			public void onFinishedLoading(boolean success) {
				mLoadingView.hideLoadingImage();
				if( success ) {
					mLoadingView.setVisibility(View.INVISIBLE);
					NewsViewerActivity.this.mWebView.setVisibility(View.VISIBLE);
				} else {
					mLoadingView.setText( getResources().getString(R.string.loading_fail) );
					mLoadingView.setStateImageResource(R.drawable.loading_fail);
					mLoadingView.showStateImage();
					// Every touch on the failed widget is consumed, and only ACTION_DOWN starts a
					// reload.
					mLoadingView.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch(event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								loadNewsUrl();
								break;
							}
							return true;
						}
					});
				}
			}
		});
		mWebView.loadUrl(mNewsItem.url);
	}
	
	public NewsItem getNewsItem() {
		return mNewsItem;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.titlebar_btn_1:
			Commons.share(this, mNewsItem);
			break;
		case R.id.titlebar_btn_2:
			SQLiteDatabase db = DBHelper.getDatabase(this);
			if( !mIsCollected ) {
				ContentValues cv = new ContentValues();
				cv.put("news_id", mNewsItem.id);
				cv.put("game", mGameName);
				cv.put("title", mNewsItem.title);
				cv.put("tips", mNewsItem.tips);
				cv.put("news_time", mNewsItem.publish_time);
				cv.put("collect_time", System.currentTimeMillis());
				cv.put("img", mNewsItem.img);
				cv.put("url", mNewsItem.url);
				cv.put("type", 0);
				// Existing conflicting rows make this insert do nothing; collect_time is the
				// current time in milliseconds.
				db.insertWithOnConflict(" `my_collect` ", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
				new GSToast(this, "收藏成功", 0).show();
				mCollectBtn.setBackgroundResource(R.drawable.titlebar_collected_btn_selector);
				mIsCollected = true;
			} else {
				// Uncollecting removes every row with this news_id.
				db.delete(" `my_collect` ", "news_id="+ mNewsItem.id, null);
				new GSToast(this, "已取消", 0).show();
				mCollectBtn.setBackgroundResource(R.drawable.titlebar_collect_btn_selector);
				mIsCollected = false;
			}
			break;
		}
	}

	@Override
	public void onImageClick(String imgUrl) {
		Intent intent = new Intent(this, ImageViewerActivity.class);
		intent.putExtra("url", imgUrl);
		startActivity(intent);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		// Pauses the inner WebView before the activity pauses; onResume resumes it only after
		// super.onResume.
		mWebView.getWebView().onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWebView.getWebView().onResume();
	}
}
