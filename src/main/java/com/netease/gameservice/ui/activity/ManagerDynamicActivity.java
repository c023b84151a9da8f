/*
 * Shows a feed of posts for one profile, passed in as JSON through the intent extra "value", in a
 * pull-to-refresh list whose first row is a header for that profile and whose other rows are posts
 * loaded page by page over HTTP. onCreate builds the views, reads the profile and the stored
 * session values, derives the encrypted account parameter and starts the first RefreshDynamicTask.
 * Pulling down runs RefreshDynamicTask, which replaces the list, and pulling up runs
 * LoadMoreDynamicTask, which appends to it using the last item's id as the cursor. Both tasks and
 * VoteTask change the shared mDynamicList in onPostExecute on the UI thread, and the adapter holds
 * that same list after setData. Tapping the vote area of a post not yet voted runs VoteTask, which
 * updates the matching item in place.
 */
package com.netease.gameservice.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GmProfile;
import com.netease.gameservice.model.ManagerDynamicItem;
import com.netease.gameservice.ui.widget.GridWidgetForImageView;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.RoundImageView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.VIPUrlHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerDynamicActivity extends BaseActivity implements View.OnClickListener{
	private final static String TAG = ManagerDynamicActivity.class.getSimpleName();
	
	/**
	 * Number of posts requested per page, sent in both the refresh and the load-more URLs.
	 */
	public final static int PAGE_SIZE = 10;
	
	/**
	 * Action value that VoteTask always sends to the vote URL.
	 */
	public final static String ADD = "add";
	public final static String DEL = "del";

	private LoadingWidget mLoadingWidget;
	private PullToRefreshListView mListView;
	
	private DynamicLiatViewAdapter mAdapter;
	private ImageLoader mImageLoader;
	
	private AppDataHelper mAppDataHelper;
	
	private GmProfile mGmProfile;
	
	/**
	 * Shared by every task and, after the first setData, referenced directly by the adapter, so
	 * clearing or adding here changes what the list shows once notifyDataSetChanged is called.
	 */
	private List<ManagerDynamicItem> mDynamicList;
	
	private String mGameId;
	private String mKf;
	private String mSid;
	/**
	 * Account parameter built in initData and sent with every request; it stays null if building
	 * it throws.
	 */
	private String mData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manager_dynamic_activity_layout);

		initView();
		initData();
		initListener();
	}
	
	private void initView() {
		((TextView) findViewById(R.id.titlebar_title)).setText(getString(R.string.dynamic));
		
		mLoadingWidget = (LoadingWidget) findViewById(R.id.loading_view);
		mListView = (PullToRefreshListView) findViewById(R.id.dynamic_listview);
		// BOTH enables pulling at either end; the proxy calls below label the start end (true,
		// false) and the end end (false, true) separately.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
		mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
		mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
		mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));
	}
	
	private void initData() {
		mAppDataHelper = AppDataHelper.getInstance(this);
		
		mDynamicList = new ArrayList<ManagerDynamicItem>();
		
		// The adapter starts with its own empty list, so getCount returns 1 and only the header
		// row shows until a refresh succeeds.
		mAdapter = new DynamicLiatViewAdapter(this);
		mListView.setAdapter(mAdapter);
		
		mImageLoader = new ImageLoader(((GameServiceApplication)getApplicationContext()).getVolleyRequestQueue(), ((GameServiceApplication)getApplicationContext()).getImageCache());
		
		// This default profile is kept when there is no intent or when parsing the extra throws,
		// so the header then shows its default values.
		mGmProfile = new GmProfile();
		Intent intent = getIntent();
		if(intent != null){
			try {
				String gmProfileString = intent.getStringExtra("value");
				mGmProfile = new GmProfile(new JSONObject(gmProfileString));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	

		//获取游戏id
		mGameId = String.valueOf(mAppDataHelper.getInt("select_game_id", 0));
		//获取sid
		mSid = mAppDataHelper.getString("sid", "");
		//获取bindGmid
		mKf = mAppDataHelper.getString("bind_gm_id", "");
		// Builds {"account": <stored account>}, RC4-encrypts its bytes with the key from Commons,
		// Base64-encodes the result and URL-encodes it as UTF-8; any exception is only printed and
		// leaves mData null.
		try{
			JSONObject object = new JSONObject();
			object.put("account", mAppDataHelper.getString("account", ""));
			byte[] plainText = object.toString().getBytes();
			plainText = RC4Utils.encryptData(plainText, Commons.getRC4Key(getApplicationContext()));
			String dataTmp = Base64Utils.encode(plainText);
			String encodedKey = Commons.getURLCode(dataTmp, "UTF-8");
			
			mData = encodedKey;
		}catch (Exception e) {
			e.printStackTrace();
		}

		// The loading widget stays visible until a refresh succeeds, when RefreshDynamicTask hides
		// it.
		new RefreshDynamicTask().execute();
		mLoadingWidget.setVisibility(View.VISIBLE);
	}
	
	private void initListener() {
		((LinearLayout)findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
		// OnRefreshListener2 reports the two pull directions separately, so each one can start a
		// different task.
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				new RefreshDynamicTask().execute();
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new LoadMoreDynamicTask().execute();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		
		}
	}
	
	/**
	 * Appends the next page to mDynamicList; the list is never cleared here.
	 */
	private class LoadMoreDynamicTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				// The 300 ms pause comes before every request, and an interrupted sleep is only
				// printed before the request goes ahead.
				Thread.sleep(300);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 列表为空时从头加载
			int lastId = -1;
			if (!mDynamicList.isEmpty()) {
				ManagerDynamicItem item = mDynamicList.get(mDynamicList.size() - 1);
				lastId = item.id;
			}
			String url = VIPUrlHelper.getDynamicUrl(ManagerDynamicActivity.this, mSid, mData, mGameId, mKf, lastId, PAGE_SIZE);
			LogHelper.i(TAG, url);
			return HttpHelper.doHttpGet(url);
		}

		@Override
		protected void onPostExecute(String result) {
			// Called first so the pull indicator stops on every path below, including failures.
			mListView.onRefreshComplete();
			if (result == null) {
				Commons.showTips(ManagerDynamicActivity.this, "加载失败，请重试");
			} else {
				LogHelper.i(TAG, result);
				try {
					JSONObject resultObject = new JSONObject(result);
					int code = resultObject.optInt("code");
					// A code other than 200, unparsable JSON, or a missing "data" array
					// (optJSONArray returns null and length() then throws inside the try) all end
					// in the failure tip after the catch.
					if (200 == code) {
						JSONArray dataArray = resultObject.optJSONArray("data");
						// An empty page leaves the list unchanged and only tells the user there is
						// nothing more.
						if (dataArray.length() == 0) {
							Commons.showTips(ManagerDynamicActivity.this, "已无更多");
							return;
						} else {
							for(int i = 0; i < dataArray.length(); i++){
								ManagerDynamicItem item = new ManagerDynamicItem(dataArray.getJSONObject(i));
								// Items are appended as received, with no check against ids
								// already in the list.
								mDynamicList.add(item);
							}
							mAdapter.setData(mDynamicList);
							mAdapter.notifyDataSetChanged();
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Commons.showTips(ManagerDynamicActivity.this, "加载失败，请重试");
			}
		}
	}
	
	
	/**
	 * Reloads the first page (cursor -1) and replaces the whole list with it.
	 */
	private class RefreshDynamicTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				Thread.sleep(300);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String url = VIPUrlHelper.getDynamicUrl(ManagerDynamicActivity.this, mSid, mData, mGameId, mKf, -1, PAGE_SIZE);
			LogHelper.i(TAG, url);
			return HttpHelper.doHttpGet(url);
		}
		
		@Override
		protected void onPostExecute(String result) {
			mListView.onRefreshComplete();
			if (result == null) {
				Commons.showTips(ManagerDynamicActivity.this, "加载失败，请重试");
			} else {
				LogHelper.i(TAG, result);
				try {
					JSONObject resultObject = new JSONObject(result);
					int code = resultObject.optInt("code");
					if (200 == code) {
						// The list is cleared only after a 200 code, so a failed refresh keeps the
						// posts already shown.
						mDynamicList.clear();
						JSONArray dataArray = resultObject.optJSONArray("data");
						for(int i = 0; i < dataArray.length(); i++){
							ManagerDynamicItem item = new ManagerDynamicItem(dataArray.getJSONObject(i));
							mDynamicList.add(item);
						}
						mAdapter.setData(mDynamicList);
						mAdapter.notifyDataSetChanged();
						// Hides the loading widget shown by initData or by a retry.
						mLoadingWidget.setVisibility(View.INVISIBLE);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Reached on a non-200 code or a parse error, but not on a null result, which only
				// shows a tip. The failure layout's touch listener switches back to the loading
				// layout and starts another refresh, and returning true consumes the touch.
				mLoadingWidget.setVisibility(View.VISIBLE);
				mLoadingWidget.showFailLayout(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						mLoadingWidget.showLoadingLayout("");
						new RefreshDynamicTask().execute();
						return true;
					}
				});
			}

		}
	}
	
	
	/**
	 * Sends a vote for one post and, on success, updates that post's count and voted flag in
	 * mDynamicList.
	 */
	private class VoteTask extends AsyncTask<Integer, Void, String> {
		
		/**
		 * Set in doInBackground so onPostExecute can find the voted item by id.
		 */
		int mFid;

		@Override
		protected String doInBackground(Integer... params) {
			mFid = params[0];
			
			String url = VIPUrlHelper.getVoteUrl(ManagerDynamicActivity.this, mSid, mData, mGameId, mFid, ADD);
			
			return HttpHelper.doHttpGet(url);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				LogHelper.i(TAG, result);
				try {
					JSONObject resultObject = new JSONObject(result);
					int code = resultObject.optInt("code");
					if (200 == code) {
						// The count returned by the server replaces the local count.
						int voteCount = resultObject.optInt("votecount");
						
						// Stops at the first item with the matching id; if a refresh removed that
						// item in the meantime, nothing changes and the adapter is not notified.
						for (ManagerDynamicItem item : mDynamicList) {
							if (item.id == mFid) {
								item.voteCount = voteCount;
								// Once set, the next bind shows the voted icon and a tip instead
								// of sending another vote.
								item.hasVote = true;
								mAdapter.notifyDataSetChanged();
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Row 0 is a header built from mGmProfile, and rows 1..n show mDataList entries at index
	 * position - 1.
	 */
	private class DynamicLiatViewAdapter extends BaseAdapter{
		private Context mContext;
		
		private List<ManagerDynamicItem> mDataList;
		
		private int ITEM_VIEW_TYPE_COUNT = 2;
		private int ITEM_VIEW_TYPE_HEAD = 0;
		private int ITEM_VIEW_TYPE_OTHER = 1;

		public DynamicLiatViewAdapter(Context context){
			mContext = context;
			mDataList = new ArrayList<ManagerDynamicItem>();
		}
		
		/**
		 * Stores the caller's list reference, so later changes to it show after
		 * notifyDataSetChanged without another setData.
		 */
		public void setData(List<ManagerDynamicItem> dataList){
			mDataList = dataList;
		}

		@Override
		public int getCount() {
			// One extra row for the header; for example, 10 posts give 11 rows.
			return mDataList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Two view types make ListView recycle header and post rows separately, which keeps the
		 * holder casts in getView valid.
		 */
		@Override
	    public int getViewTypeCount() {
	        return ITEM_VIEW_TYPE_COUNT;
	    }
		
	    @Override
	    public int getItemViewType(int position) {
	        return (position == 0 ? ITEM_VIEW_TYPE_HEAD : ITEM_VIEW_TYPE_OTHER);
	    }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (getItemViewType(position) == ITEM_VIEW_TYPE_HEAD) {
				HeadViewHolder viewHolder;
	            if (convertView == null) {
	            	viewHolder = new HeadViewHolder();
	                convertView = LayoutInflater.from(mContext).inflate(R.layout.dynamic_listview_head_item, parent, false);
	                viewHolder.avatarImageView = (RoundImageView) convertView.findViewById(R.id.iv_avatar);
	                viewHolder.nickNameTextView = (TextView) convertView.findViewById(R.id.tv_nickname);
	                viewHolder.genderImageView = (ImageView) convertView.findViewById(R.id.iv_gender);
	                viewHolder.title1TextView = (TextView) convertView.findViewById(R.id.tv_title1);
	                viewHolder.title2TextView = (TextView) convertView.findViewById(R.id.tv_title2);
	                viewHolder.title3TextView = (TextView) convertView.findViewById(R.id.tv_title3);
	                convertView.setTag(viewHolder);
				} else {
					viewHolder = (HeadViewHolder) convertView.getTag();
				}
	            
            	//头像
            	if(Commons.verifyURL(mGmProfile.avatarUrl)){
            		ImageLoader.ImageListener listener = ImageLoader.getImageListener(
            				viewHolder.avatarImageView, R.drawable.avatar_default, R.drawable.avatar_default);
            		mImageLoader.get(mGmProfile.avatarUrl, listener);
            	}else{
            		viewHolder.avatarImageView.setImageResource(R.drawable.avatar_default);
            	}
            	
            	//头衔
            	if((mGmProfile.title != null) && (!mGmProfile.title.isEmpty())){
            		String[] titles = mGmProfile.title.split("\\|");
            		int titleCount = 3;
            		if(titles.length < 3){
            			titleCount = titles.length;
            		}
            		
            		TextView[] titleTvs = {viewHolder.title1TextView, viewHolder.title2TextView, viewHolder.title3TextView};
            		
            		for(int i = 0; i < titleCount; i++){
            			titleTvs[i].setText(titles[i]);
            			titleTvs[i].setVisibility(View.VISIBLE);
            		}
            	}
            	
            	//性别
            	if(mGmProfile.sex.equals("男")){
	            	viewHolder.genderImageView.setBackgroundResource(R.drawable.boy);
	            }else{
	            	viewHolder.genderImageView.setBackgroundResource(R.drawable.girl);
	            }
            	
            	//昵称
            	viewHolder.nickNameTextView.setText(mGmProfile.nickname);
			}else {
				OtherViewHolder viewHolder;
	            if (convertView == null) {
					viewHolder = new OtherViewHolder();
	                convertView = LayoutInflater.from(mContext).inflate(R.layout.dynamic_listview_item, parent, false);
	                viewHolder.avatarImageView = (RoundImageView) convertView.findViewById(R.id.iv_avatar);
	                viewHolder.nickNameTextView = (TextView) convertView.findViewById(R.id.tv_nickname);
	                viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tv_content);
	                viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.tv_time);
	                viewHolder.voteTextView = (TextView) convertView.findViewById(R.id.tv_vote_count);
	                viewHolder.gridWidget = (GridWidgetForImageView) convertView.findViewById(R.id.gv_image);
	                viewHolder.voteImageView = (ImageView) convertView.findViewById(R.id.iv_vote);
	                viewHolder.voteLinearLayout = (LinearLayout) convertView.findViewById(R.id.llayout_vote);
	                convertView.setTag(viewHolder);
				} else {
					viewHolder = (OtherViewHolder) convertView.getTag();
				}
	            
	            // Shifts by one because row 0 is the header; row 1 shows mDataList.get(0).
	            int realPositon = position - 1;
	            final ManagerDynamicItem item = mDataList.get(realPositon);
	            
            	//昵称
            	viewHolder.nickNameTextView.setText(mGmProfile.nickname);
            	//发布内容
            	viewHolder.contentTextView.setText(item.content);
            	//点赞数量
            	viewHolder.voteTextView.setText(String.valueOf(item.voteCount));
            	//发布时间
            	String time;
            	// Drops everything from the last colon on, so "10:20:30" is shown as "10:20"; a
            	// time with no colon is shown unchanged.
            	int index = item.time.lastIndexOf(":");
            	if(index >= 0){
            		time = item.time.substring(0, index);
            	}else{
            		time = item.time;
            	}
            	viewHolder.timeTextView.setText(time);
            	
            	//头像URL
            	if(Commons.verifyURL(mGmProfile.avatarUrl)){
            		ImageLoader.ImageListener listener = ImageLoader.getImageListener(
            				viewHolder.avatarImageView, R.drawable.avatar_default, R.drawable.avatar_default);
            		mImageLoader.get(mGmProfile.avatarUrl, listener);
            	}else{
            		viewHolder.avatarImageView.setImageResource(R.drawable.avatar_default);
            	}
            	
            	
            	//显示图片
            	if(item.pictureList.size() == 0){
            		viewHolder.gridWidget.setVisibility(View.GONE);
            		viewHolder.gridWidget.setOnItemClickListener(null);
            	}else{
            		viewHolder.gridWidget.setVisibility(View.VISIBLE);
	            	viewHolder.gridWidget.showImages(item.pictureList);
	            	
	            	viewHolder.gridWidget.setOnItemClickListener(new GridWidgetForImageView.OnItemClickListener() {
						@Override
						public void onItemClick(int position) {
							// Builds "<clicked url>;ImageList=<url1>,<url2>,...". For pictures a,
							// b and c with index 1 clicked, the extra becomes "b;ImageList=a,b,c".
							// The loop adds every url but the last with a trailing comma, then
							// adds the last one; this branch runs only for a non-empty list.
							StringBuilder sb = new StringBuilder();
							sb.append(item.pictureList.get(position));
							sb.append(";ImageList=");
							
							int i;
							for(i = 0; i < (item.pictureList.size() - 1); i++){
								sb.append(item.pictureList.get(i));
								sb.append(",");
							}
							sb.append(item.pictureList.get(i));
							
							Intent intent = new Intent(ManagerDynamicActivity.this, ImageViewerActivity.class);
							intent.putExtra("url", sb.toString());
							startActivity(intent);
						}
					});
            	}
            	
            	//点赞状态
            	if(item.hasVote){
            		viewHolder.voteImageView.setBackgroundResource(R.drawable.voted);
            		viewHolder.voteLinearLayout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Commons.showTips(ManagerDynamicActivity.this, "您已赞过");
						}
					});
            	}else{
            		viewHolder.voteImageView.setBackgroundResource(R.drawable.vote);
            		viewHolder.voteLinearLayout.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							new VoteTask().execute(item.id);
						}
					});
            	}
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Caches the header row's views in the row's tag so recycled headers skip findViewById.
	 */
	public class HeadViewHolder{
		/** 头像 */
		public RoundImageView avatarImageView;
		/** 昵称 */
		public TextView nickNameTextView;
		/** 性别 */
		public ImageView genderImageView;
		/** 头衔1 */
		public TextView title1TextView;
		/** 头衔2 */
		public TextView title2TextView;
		/** 头衔3 */
		public TextView title3TextView;
	}
	
	/**
	 * Caches the post row's views in the row's tag; getView overwrites every field it binds on
	 * each call.
	 */
	public class OtherViewHolder{
		/** 头像 */
		public RoundImageView avatarImageView;
		/** 昵称 */
		public TextView nickNameTextView;
		/** 发布时间 */
		public TextView timeTextView;
		/** 发布内容 */
		public TextView contentTextView;
		/** 点赞数 */
		public TextView voteTextView;
		/** 网格 */
		public GridWidgetForImageView gridWidget;
		/** 点赞按钮 */
		public ImageView voteImageView;
		/** 点赞布局 */
		public LinearLayout voteLinearLayout;
	}

}
