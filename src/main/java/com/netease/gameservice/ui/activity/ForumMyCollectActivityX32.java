/*
 * Shows the signed-in user's forum favourites in a pull-to-refresh list and lets the user delete
 * them. onCreate wires the views and then calls getFav, which runs RefreshThreadTask; that task
 * calls getFavlist on a background thread to rebuild mPostList from page 1. Pulling up runs
 * LoadFavTask, which calls loadMoreFav to append the next page. A long press confirms and then
 * runs DeleteTask, which uses the stored mFormHash and the item's favid. Every task changes the
 * shared mPostList and page counters, then pushes a copy of the list into PostsAdapter through
 * setListData.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumCollectItemX32;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumMyCollectActivityX32 extends BaseActivity 
implements OnClickListener, OnRefreshListener2<ListView>{
	private static final String TAG = "ForumMyCollectActivityX32";
	private PullToRefreshListView mListView;
	private PostsAdapter mAdapter;
	private List<ForumCollectItemX32> mPostList;
	/**
	 * Last page merged into mPostList; reset to 1 after a successful refresh and incremented after
	 * each successful load-more.
	 */
	private int mPageIndex;
	/**
	 * Highest id seen at the previous refresh; comparing it with mMaxId tells RefreshThreadTask
	 * whether anything newer arrived.
	 */
	private int mPreMaxId;
	/**
	 * Highest numeric thread id on the most recently fetched first page.
	 */
	private int mMaxId;
	/**
	 * Page count computed from the server's count and perpage; loadMoreFav stops once mPageIndex
	 * reaches it.
	 */
	private int mMaxPage;
	/**
	 * Raw list position of the long-pressed row, which is one ahead of the mPostList index;
	 * DeleteTask subtracts 1 before using it.
	 */
	private int mDeleteIndex;
	/**
	 * Token taken from the latest list response and sent with each delete request, so a delete
	 * needs at least one successful list load first.
	 */
	private String mFormHash;
	/**
	 * True only while the initial load started by getFav is pending; it decides whether the
	 * LoadingWidget is updated.
	 */
	private boolean mIsFirst;
	private LoadingWidget mLoadingView;
	private LinearLayout mContentLayout;
	private Dialog mProgressDialog;
    private ImageLoader mImageLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_my_collect_layout);
		LinearLayout titleBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		titleBackBtn.setOnClickListener(this);
		TextView titelName = (TextView) findViewById(R.id.titlebar_title);
		titelName.setText(getResources().getString(R.string.my_collect));
		// initView must run before initData, because initData attaches the adapter to the
		// mListView that initView looks up.
		initView();
		initData();
		
		// getFav needs mPostList and mAdapter, so it runs only after initData.
		getFav();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;

		default:
			break;
		}
		
	}
	
	private void initData(){
		RequestQueue requestQueue = ((GameServiceApplication)getApplicationContext()).getVolleyRequestQueue();
        mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(ForumMyCollectActivityX32.this));
		
		mAdapter = new PostsAdapter();
		mListView.setAdapter(mAdapter);
		
		mPostList = new ArrayList<ForumCollectItemX32>();
		mPageIndex = 1;
		// Starting at MAX_VALUE keeps loadMoreFav's equality check from stopping before the first
		// response has set the real page count.
		mMaxPage = Integer.MAX_VALUE;
	}
	
	private void initView(){
		mListView = (PullToRefreshListView) findViewById(R.id.lv_forum_my_collect_list);
        mListView.getRefreshableView().setDividerHeight(0);
		initPullToRefresh();
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list reports positions one higher than mPostList indexes, so position 1 maps
				// to item 0 and anything outside the list is ignored.
				int realPosition = position - 1;
				if(realPosition < 0 || realPosition >= mPostList.size()){
					return;
				}
				String author = mPostList.get(realPosition).author;
				boolean anoymous = false;
				if(author == null || author.length() == 0){
					anoymous = true;
				}
				Intent intent = new Intent();
				// A non-numeric id leaves the tid extra unset, but the detail screen is still
				// opened.
				try{
					int tid = Integer.parseInt(mPostList.get(realPosition).id);
					intent.putExtra("tid", tid);
				}catch(NumberFormatException e){
					
				}
				intent.putExtra("anoymous", anoymous);
				intent.setClass(ForumMyCollectActivityX32.this, ForumThreadDetailActivityX32.class);
				ForumMyCollectActivityX32.this.startActivity(intent);
			}
		});
		
		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				mDeleteIndex = position;
				onLongClick();
				return true;
			}
		});
		
		mLoadingView = (LoadingWidget)findViewById(R.id.loading_view);
		mContentLayout = (LinearLayout)findViewById(R.id.llayout_forum_collect_content);
	}
	
	private void onLongClick() {
		final DialogNormal dialog = new DialogNormal(this, R.style.NoTitleDialog);
		dialog.setData("", "删除该收藏？", "取消", "确定");
		// The left button only closes the dialog; the right button closes it, shows a progress
		// dialog and starts the delete.
		dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				
				mProgressDialog= DialogWithProgressbar.createLoadingDialog(ForumMyCollectActivityX32.this,
						getString(R.string.forum_collect_delete));
				mProgressDialog.show();
				new DeleteTask().execute();
			}
		});
		dialog.show();
	}
	
	/**
	 * doInBackground builds the delete URL from the favid at mDeleteIndex-1 and mFormHash. It
	 * reports success only when Message.messageval equals do_success, ignoring case. Missing keys,
	 * bad JSON or a null response all count as failure. onPostExecute then removes that same index
	 * and refreshes the adapter's copy.
	 */
	class DeleteTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected void onPostExecute(Boolean result) {
			mProgressDialog.cancel();
			if(result!= null && result){
				mPostList.remove(mDeleteIndex-1);
				LogHelper.i(TAG, "delete " + mDeleteIndex);
				mDeleteIndex = -1;
				
				// The adapter keeps its own list, so removing from mPostList shows up only after
				// setListData copies it again.
				mAdapter.setListData(mPostList);
				Commons.toast(ForumMyCollectActivityX32.this, getResources().getString(R.string.forum_delete_collect_succ_hint),
						Toast.LENGTH_SHORT);
			}else{
				Commons.toast(ForumMyCollectActivityX32.this, getResources().getString(R.string.forum_delete_collect_fail_hint),
						Toast.LENGTH_SHORT);
			}
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String url = ForumUrlHelperX32.deleteCollectUrl(ForumMyCollectActivityX32.this, mPostList.get(mDeleteIndex-1).favid,
					mFormHash);
			String jsonString = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumMyCollectActivityX32.this, url, null, 1);
			if(jsonString != null){
				LogHelper.i(TAG, jsonString);
				try {
					JSONObject outerObject = new JSONObject(jsonString);
					JSONObject variablesObject = outerObject.getJSONObject("Message");
					String res = variablesObject.getString("messageval");
					if(res.equalsIgnoreCase("do_success"))
					    return true;
					else
						return false;
				} catch (JSONException e) {
					return false;
				}
			}else{
				return false;
			}
		}
		
	}
	
	private void initPullToRefresh(){
		// BOTH enables pull-down, which calls onPullDownToRefresh, and pull-up, which calls
		// onPullUpToRefresh. The (true, false) proxies set the header labels and the (false, true)
		// proxies set the footer labels.
		mListView.setMode(Mode.BOTH);
		mListView.setOnRefreshListener(this);
		mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
				getResources().getString(R.string.refreshing));		
		mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources()
				.getString(R.string.pull_to_refresh));
		mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(
				getResources().getString(R.string.release_to_refresh));
		
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				getResources().getString(R.string.loading));
		mListView.getLoadingLayoutProxy(false, true).setPullLabel(
				getResources().getString(R.string.pull_to_load));
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				getResources().getString(R.string.release_to_load));
	}
	
	private void getFav(){
		// Marks this as an initial load, so RefreshThreadTask shows the result or an error in the
		// loading widget. Tapping the error state calls this method again.
		mIsFirst = true;
		mLoadingView.showLoadingImage();
		mLoadingView.hideStateImage();
		mLoadingView.setText(getResources().getString(R.string.loading_text));
		mContentLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		new RefreshThreadTask().execute();
	}
	
	/**
	 * Runs on the background thread of RefreshThreadTask. It fetches page 1 and reads perpage,
	 * count and formhash from Variables. The page count is count/perpage+1 in integer division;
	 * for example, count 45 with perpage 20 gives 45/20+1 = 3. mPostList is cleared only after
	 * those header fields parse. A JSON error before that point keeps the old items, while an
	 * error inside the array leaves a partly filled list and returns false.
	 */
	private boolean getFavlist(){
		String url = ForumUrlHelperX32.myCollectUrl(this, 1);
		String jsonString = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);
		if(jsonString != null){
			LogHelper.i(TAG, jsonString);
			try {
				JSONObject outerObject = new JSONObject(jsonString);
				JSONObject variablesObject = outerObject.getJSONObject("Variables");
				int perpage = variablesObject.getInt("perpage");
				int resultNum = variablesObject.getInt("count");
				mFormHash = variablesObject.getString("formhash");
				mMaxPage = resultNum/perpage + 1;
				JSONArray threadListArray = variablesObject.getJSONArray("list");
				mPostList.clear();
				
				// MIN_VALUE lets the first parsable id replace it. If no id parses, it stays at
				// MIN_VALUE.
				mMaxId = Integer.MIN_VALUE;
				for (int i = 0; i < threadListArray.length(); i++) {
					ForumCollectItemX32 post = new ForumCollectItemX32(
							threadListArray.getJSONObject(i));
					try {
						// authorid is parsed before id. If authorid is not numeric, both the
						// avatar URL and this item's mMaxId check are skipped, but the item is
						// still added.
						post.avatarurl = ForumUrlHelperX32.makeAvatarUrl(ForumMyCollectActivityX32.this, 
								Integer.parseInt(post.authorid));
						int id = Integer.parseInt(post.id);
						if(id> mMaxId){
							mMaxId = id;
						}
					} catch (NumberFormatException e) {

					}
					mPostList.add(post);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}else{
			return false;
		}
	}
	
	private class LoadFavTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected void onPostExecute(Boolean result) {
			// On the last page, the footer shows the all-loaded label for one second before
			// closing, so the user can read it. No page is merged.
			if(mMaxPage == mPageIndex){
				mListView.getLoadingLayoutProxy(false,true).
	        	setRefreshingLabel(getResources().getString(R.string.already_all));
					
		        new Handler().postDelayed(new Runnable() {					
					@Override
					public void run() {
						mListView.onRefreshComplete();
					}
				}, 1000);				
			}else{
				mListView.getLoadingLayoutProxy()
				.setRefreshingLabel(getResources().getString(R.string.loading));
				// Only a successful fetch advances the page counter, so a failed load-more retries
				// the same page next time.
				if(result != null && result){
					mPageIndex++;
					mAdapter.setListData(mPostList);
				}
				mListView.onRefreshComplete();
				super.onPostExecute(result);
			}

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return loadMoreFav();
		}
		
	}
	
	/**
	 * Requests page mPageIndex+1 and appends its items without clearing. The request is skipped at
	 * the last page. Like getFavlist, it refreshes mFormHash and mMaxPage from each response, but
	 * it never touches mMaxId.
	 */
	private boolean loadMoreFav(){
		if(mMaxPage == mPageIndex){
			return false;
		}
		String url = ForumUrlHelperX32.myCollectUrl(this, mPageIndex+ 1);
		String jsonString = ForumUrlHelperX32.doHttpWithCookieAndTry(this, url, null, 0);
		if(jsonString != null){
			try {
				JSONObject outerObject = new JSONObject(jsonString);
				JSONObject variablesObject = outerObject.getJSONObject("Variables");
				int perpage = variablesObject.getInt("perpage");
				int resultNum = variablesObject.getInt("count");
				mFormHash = variablesObject.getString("formhash");
				mMaxPage = resultNum/perpage + 1;
				JSONArray threadListArray = variablesObject.getJSONArray("list");
				for (int i = 0; i < threadListArray.length(); i++) {
					ForumCollectItemX32 post = new ForumCollectItemX32(
							threadListArray.getJSONObject(i));
					try {
						post.avatarurl = ForumUrlHelperX32.makeAvatarUrl(ForumMyCollectActivityX32.this, 
								Integer.parseInt(post.authorid));
					} catch (NumberFormatException e) {

					}
					mPostList.add(post);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}else{
			return false;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		new RefreshThreadTask().execute();		
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		new LoadFavTask().execute();		
	}
	
	/**
	 * onPostExecute resets paging on success and, on the first load, swaps the loading widget for
	 * the content or for the empty-state image. A first-load failure shows the fail image and arms
	 * tap-to-retry.
	 */
	private class RefreshThreadTask extends AsyncTask<Void, Void, Boolean>{
		@SuppressLint("ClickableViewAccessibility")
		@Override
		protected void onPostExecute(Boolean result) {
			
			if (result != null && result) {
				mPageIndex = 1;
				mAdapter.setListData(mPostList);
				if(mIsFirst){
					mLoadingView.hideLoadingImage();//不显示转圈
					if(mPostList.size() == 0){
						mLoadingView.showStateImage();
						mLoadingView.setStateImageResource(R.drawable.loading_no_data);
						mLoadingView.setText(getResources().getString(R.string.collect_empty_hint));
					}else{
						mLoadingView.setVisibility(View.GONE);//隐藏loadingview
						mContentLayout.setVisibility(View.VISIBLE);
					}
					mIsFirst = false;
				}
			}else{
				if(mIsFirst){
					mLoadingView.hideLoadingImage();//不显示转圈
					mLoadingView.showStateImage();//显示错误
					mLoadingView.setStateImageResource(R.drawable.loading_fail);//显示错误
					mLoadingView.setText(getResources().getString(R.string.loading_fail));
					mLoadingView.setOnTouchListener(new OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Retry fires on ACTION_DOWN alone, and returning true consumes every
							// touch on the widget.
							switch(event.getAction()){
							case MotionEvent.ACTION_DOWN:
								getFav();
								break;
							}
							return true;
						}
					});
				}
			}
			// An unchanged highest id means nothing newer arrived, so the header shows the
			// already-newest label for one second. mPreMaxId starts at 0, so the first refresh
			// that finds items, or that finds none (MIN_VALUE), records a new value.
			if (mMaxId == mPreMaxId) {
				mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
						getResources().getString(R.string.already_newest));
		        new Handler().postDelayed(new Runnable() {					
					@Override
					public void run() {
						mListView.onRefreshComplete();
					}
				}, 1000);				
			}else{
				mPreMaxId = mMaxId;
				mListView.onRefreshComplete();
			}
			super.onPostExecute(result);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
					getResources().getString(R.string.refreshing));
			return getFavlist();
		}
		
	}
	
	/**
	 * Holds its own copy of the rows. setListData clears it, copies every element of the given
	 * list and notifies the ListView. getItemId returns 0 for every row.
	 */
	class PostsAdapter extends BaseAdapter{
		private List<ForumCollectItemX32> mList;
		
		public PostsAdapter() {
			mList = new ArrayList<ForumCollectItemX32>();
		}
		
		public void setListData(List<ForumCollectItemX32> data){
			mList.clear();
			for (ForumCollectItemX32 post : data) {
				mList.add(post);				
			}
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Child views are looked up once per inflated row and cached in the tag. viewIv is
			// hidden at inflation, so reused rows keep it hidden.
			if(convertView == null){
				convertView = LayoutInflater.from(ForumMyCollectActivityX32.this)
						.inflate(R.layout.forum_post_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.avatarIv = (ImageView)convertView.findViewById(R.id.iv_post_avatar);
				viewHolder.authorTv = (TextView)convertView.findViewById(R.id.tv_post_author);
				viewHolder.timeTv = (TextView)convertView.findViewById(R.id.tv_post_time);
				viewHolder.subjectTv = (TextView)convertView.findViewById(R.id.tv_post_subject);
				viewHolder.comNumTv = (TextView)convertView.findViewById(R.id.tv_forum_comment_num);
				viewHolder.readNumTv = (TextView)convertView.findViewById(R.id.tv_forum_read_num);
				viewHolder.viewIv = (ImageView)convertView.findViewById(R.id.iv_post_views);
				viewHolder.viewIv.setVisibility(View.GONE);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			ForumCollectItemX32 post = mList.get(position);
			// An empty or null author shows the anonymous label with the default avatar. Otherwise
			// the avatar is fetched only when verifyURL accepts the URL, with the default image
			// shown while loading and on error.
			if(post.author == null || post.author.length() <= 0){				
				viewHolder.avatarIv.setImageResource(R.drawable.noavatar_middle);
				viewHolder.authorTv.setText(getResources().getString(R.string.forum_anonymous));
			}else{
				viewHolder.authorTv.setText(post.author);				
				if(Commons.verifyURL(post.avatarurl) && post.author != null && post.author.length() > 0){
					ImageListener listener = ImageLoader.getImageListener(viewHolder.avatarIv, R.drawable.noavatar_middle, 
							R.drawable.noavatar_middle);
					mImageLoader.get(post.avatarurl, listener);
				}else{
					viewHolder.avatarIv.setImageResource(R.drawable.noavatar_middle);
				}				
			}
			

			// dateline is in epoch seconds. A non-numeric value makes Long.parseLong throw here,
			// because this call is not guarded.
			String time = convetTimeStamp(post.dateline);
			time = Commons.convertTime(time);
			viewHolder.timeTv.setText(time);
			viewHolder.subjectTv.setText(Html.fromHtml(post.title));
			// A non-numeric replies value leaves comNumTv with whatever text the row already held.
			try{
				String temp = Commons.convertCount(Integer.parseInt(post.replies));
			    viewHolder.comNumTv.setText(temp);
			}catch(NumberFormatException e){
				
			}
			
			return convertView;
		}
		
		class ViewHolder{
			public ImageView avatarIv;
			public TextView authorTv;
			public TextView timeTv;
			public TextView subjectTv;
			public TextView comNumTv;
			public TextView readNumTv;
			public ImageView viewIv;
		}
		
	}
	
	/**
	 * Multiplies epoch seconds by 1000 to get the milliseconds Date expects, so "60" becomes 60000
	 * ms. The result is formatted as yyyy-MM-dd HH:mm in the device's default time zone.
	 */
	private String convetTimeStamp(String timeStamp){
		String date;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		date = dateFormat.format(new Date(Long.parseLong(timeStamp)*1000));
		return date;
	}
}
