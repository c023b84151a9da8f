/*
 * Shows the forum's system messages in a pull-to-refresh list, fetching them as JSON pages from
 * the forum host. onCreate wires the title bar and list, then creates the adapter and empty list,
 * and getFav shows the loading widget and starts a RefreshTask. That task reloads page 1 through
 * getPmlist in the background. Pulling up starts a LoadMoreTask, which appends the next page
 * through loadMoreFav. Both tasks share mPostList, mPageIndex, mMaxPage and the max-id fields with
 * the activity, and on the UI thread they copy the list into PostsAdapter and end the refresh
 * animation.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumMessageItem;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumSystemMsgActivity extends BaseActivity implements OnClickListener,OnRefreshListener2<ListView>{
	private static final String TAG = "ForumSystemMsgActivity";
	private PullToRefreshListView mListView;
	private PostsAdapter mAdapter;
	private LoadingWidget mLoadingView;
	private LinearLayout mContentLayout;
	/**
	 * True while the full-screen loading widget is up; only then do results switch between that
	 * widget and the content layout.
	 */
	private boolean mIsFirst;
	private List<ForumMessageItem> mPostList;
	/**
	 * Highest page appended so far; each successful reload resets it to 1.
	 */
	private int mPageIndex;
	/**
	 * Starts at Integer.MAX_VALUE so that loading more is not blocked before the first response
	 * sets it from "maxpage".
	 */
	private int mMaxPage;
	/**
	 * Largest numeric pmid in the latest page 1, compared with mPreMaxId (the value from the
	 * previous reload, initially 0) to detect that nothing newer arrived.
	 */
	private int mMaxId;
	private int mPreMaxId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_system_msg_layout);
		
		LinearLayout backBtnLayout = (LinearLayout)findViewById(R.id.titlebar_back_btn);
		backBtnLayout.setOnClickListener(this);
		TextView titleTextView = (TextView)findViewById(R.id.titlebar_title);
		titleTextView.setText(getResources().getString(R.string.forum_system_messages));
		// initView must run before initData, which sets the adapter on mListView, and both before
		// getFav, which uses mLoadingView and starts a task that fills the adapter.
		initView();
		initData();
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

	private void initData() {
		mAdapter = new PostsAdapter();
		mListView.setAdapter(mAdapter);
		mPostList = new ArrayList<ForumMessageItem>();
		mPageIndex = 1;
		mMaxPage = Integer.MAX_VALUE;
	}

	private void initView() {
		mListView = (PullToRefreshListView)findViewById(R.id.lv_forum_system_msg_list);
		mListView.getRefreshableView().setDivider(new ColorDrawable(getResources().getColor(R.color.news_item_divider_color)));
		mListView.getRefreshableView().setDividerHeight(1);
		initPullToRefresh();
		mLoadingView = (LoadingWidget)findViewById(R.id.loading_view);
		mContentLayout = (LinearLayout)findViewById(R.id.llayout_forum_system_msg_content);
	}
	
	private void initPullToRefresh() {
        
        // BOTH enables pulling down to reload and pulling up to load more; the proxy arguments
        // (true, false) address the header labels and (false, true) the footer labels.
        mListView.setMode(Mode.BOTH);
        mListView.setOnRefreshListener(this);
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
        mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
        mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
        mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));
    }
	
	private void getFav() {
		// Also the retry entry point from the failure touch listener, so it re-arms the first-load
		// state each time.
		mIsFirst = true;
		mLoadingView.showLoadingImage();
		mLoadingView.hideStateImage();
		mLoadingView.setText(getResources().getString(R.string.loading_text));
		mContentLayout.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		
		new RefreshTask().execute();
	}
	
	/**
	 * Runs on the background thread and replaces mPostList with page 1 only when the result code
	 * is 200. A non-200 code that parses cleanly still returns true and leaves the list unchanged.
	 * mMaxPage is taken before the code check.
	 */
	private boolean getPmlist() {
		final int CMDID = 0;
		boolean success = true;
		String url = ForumHelper.getHostUrl(this);
		url += "request_name=notice&filter=systempm&page=1";
		
		String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, CMDID);
		int code = 0;
		if (jsonString != null) {
			LogHelper.i(TAG, jsonString);

			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				JSONObject res = jsonObj.getJSONObject("result");
				//mMaxPage是所有帖子中的最大页
				mMaxPage = jsonObj.getInt("maxpage");
				
				code = res.getInt("code");
				if (200 == code) {
					JSONArray threadlist = jsonObj.getJSONArray("pmlist");
					//解析
					mPostList.clear();
					// Reset before the scan, so pmids "12", "40", "7" give 40; pmids that do not
					// parse as integers are skipped, and an empty list leaves Integer.MIN_VALUE.
					mMaxId = Integer.MIN_VALUE;
					for (int i = 0; i < threadlist.length(); i++) {
						ForumMessageItem post = new ForumMessageItem((JSONObject)threadlist.getJSONObject(i));
						mPostList.add(post);
						try {
							int pmid = Integer.parseInt(post.pmid);
							if (mMaxId < pmid) {
								mMaxId = pmid;
							}
						}  catch (NumberFormatException e) {
						}
						
					}
				}

				
			} catch (JSONException e) {
				// Code is still 0 if parsing failed before "code" was read, which is reported as
				// failure; a failure after a 200 code keeps success true with the items parsed so
				// far.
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
	
	private boolean loadMoreFav() {
		final int CMDID = 0;
		boolean success = false;
		String jsonString;
		
		// Returns false without a request once the last appended page is the last page.
		if (mMaxPage == mPageIndex) {
			return success;
		}
		
		String url = ForumHelper.getHostUrl(this);
		url += "request_name=notice&filter=systempm&page=%d";
		// mPageIndex is the last page already loaded, so request the next one
		url = String.format(url, mPageIndex + 1);
		
		jsonString = ForumUrlHelper.doHttpWithCookieAndTry(this, url, null, CMDID);
		int code = 0;
		if (jsonString != null) {
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				JSONObject res = jsonObj.getJSONObject("result");
				code = res.getInt("code");
				if (200 == code) {
					JSONArray threadlist = jsonObj.getJSONArray("pmlist");
					//解析
					for (int i = 0; i < threadlist.length(); i++) {
						ForumMessageItem post = new ForumMessageItem((JSONObject)threadlist.getJSONObject(i));
						mPostList.add(post);
					}
				} 
				
				// Reached whenever the JSON parses this far, even for a non-200 code; items are
				// appended only for code 200.
				success = true;
			} catch (JSONException e) {
				// A malformed item after a 200 code still counts as success, keeping the items
				// appended before it.
				if (code == 200) {
					success = true;
				} else {
					e.printStackTrace();
				}
			}
		} 		
		return success;
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		new RefreshTask().execute();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		new LoadMoreTask().execute();
	}
	
	private class RefreshTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Restores the header label, which a previous reload may have switched to "already
			// newest".
			mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
			return getPmlist();
		}
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		protected void onPostExecute(Boolean result) {
			
			// The list holds only page 1 again, so the page counter restarts. An empty result does
			// not reach the adapter, which keeps its old rows.
			if (result != null && result) {
				mPageIndex = 1;
				if (mPostList.size() != 0) {
					mAdapter.setListData(mPostList);
				}
				if (mIsFirst) {
					mLoadingView.hideLoadingImage();
					if (mPostList.size() == 0) {
						mLoadingView.showStateImage();
						mLoadingView.setStateImageResource(R.drawable.loading_no_data);
						mLoadingView.setText(getResources().getString(R.string.loading_nodata));
					} else {
						mLoadingView.setVisibility(View.GONE);
						mContentLayout.setVisibility(View.VISIBLE);
					}
					mIsFirst = false;
				}
			} else {
				if (mIsFirst) {
					mLoadingView.hideLoadingImage();
					mLoadingView.showStateImage();
					mLoadingView.setStateImageResource(R.drawable.loading_fail);
					mLoadingView.setText(getResources().getString(R.string.loading_fail));
					// ACTION_DOWN restarts getFav; returning true consumes the whole gesture.
					mLoadingView.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							
							case MotionEvent.ACTION_DOWN:
								getFav();
								break;
								
							default:
								break;
							}

							return true;
						}
					});
				}
			}
			
			// If the previous max id was 40 and the new one is 40, the header shows "already
			// newest" for one second before completing; if the new one is 45, that value is stored
			// and the refresh completes at once. A failed reload leaves mMaxId unchanged and so
			// takes the first branch.
			if (mMaxId == mPreMaxId) {
				mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.already_newest));
				
				// Created on the UI thread in onPostExecute, so the delayed completion also runs
				// there.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mListView.onRefreshComplete();
					}
				}, 1000);
			} else {
				mPreMaxId = mMaxId;
				mListView.onRefreshComplete();
			}
			
			super.onPostExecute(result);
		}
	}

	private class LoadMoreTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return loadMoreFav();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			// With mMaxPage 3 and mPageIndex 2, page 3 loads and mPageIndex becomes 3; the next
			// pull returns false at once and shows "already all" for one second. The page counter
			// advances only on success, so a failed page is requested again on the next pull.
			if (mMaxPage == mPageIndex) {
				mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.already_all));
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mListView.onRefreshComplete();
					}
				}, 1000);
			} else {
				// Puts back the loading label that the last-page branch replaces.
				mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.loading));
				
				if (result != null && result) {
					mPageIndex++;
					mAdapter.setListData(mPostList);
				}
				
				mListView.onRefreshComplete();
				super.onPostExecute(result);
			}
		}
	}
	
	/**
	 * Holds its own copy of the rows, so changes a background task makes to mPostList appear only
	 * after the next setListData on the UI thread.
	 */
	class PostsAdapter extends BaseAdapter {

		private List<ForumMessageItem> mList;

		public PostsAdapter() {
			mList = new ArrayList<ForumMessageItem>();
		}

		/**
		 * Copies every element in order and then notifies the ListView to redraw.
		 */
		public void setListData(List<ForumMessageItem> data) {
			mList .clear();
			for (ForumMessageItem post : data) {
				mList.add(post);
			}
			notifyDataSetChanged();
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
			// Reuses a recycled row through the holder stored in its tag, so findViewById runs
			// only when a row is first inflated.
			ViewHodler viewHodler = null;
			if(convertView == null){
				convertView = LayoutInflater.from(ForumSystemMsgActivity.this).inflate(R.layout.forum_message_item, parent, false);
				viewHodler = new ViewHodler();
				viewHodler.contenTv = (TextView)convertView.findViewById(R.id.tv_msg_content);
				convertView.setTag(viewHodler);
			} else {
				viewHodler = (ViewHodler)convertView.getTag();
			}
			
			ForumMessageItem post = mList.get(position);
			// The message passes through addLine and is then rendered as HTML.
			viewHodler.contenTv.setText(Html.fromHtml(addLine(post.message)));
			return convertView;
		}
		
		
		class ViewHodler {
			public TextView contenTv;
			public TextView timeTv;
		}
	}
    
	/**
	 * Splits on "<ins>" and, when the marker occurs, joins the first two pieces with "<br><br>" in
	 * place of the tag; for example, "a<ins>b" becomes "a<br><br>b". Text without the marker is
	 * returned unchanged.
	 */
	private static String addLine(String str) {
    	StringBuilder sb;
		String[] arr = str.split("<ins>");
		if (arr != null && arr.length > 1) {
			sb = new StringBuilder();
			sb.append(arr[0]).append("<br><br>").append(arr[1]);
			str = sb.toString();
		}

    	return str;
    }
    
    /**
     * Applies addLine and then removes every "<...>" tag by replacing each regex match with
     * nothing, so "a<ins>b" becomes "a<br><br>b" and then "ab".
     */
    private static String filterHtml(String str) { 
    	str = addLine(str);
    	
        Pattern pattern = Pattern.compile("<([^>]*)>");  
        Matcher matcher = pattern.matcher(str);  
        StringBuffer sb = new StringBuffer();  
        boolean result = matcher.find();  
        while(result) {  
            matcher.appendReplacement(sb, "");  
            result = matcher.find();  
        }  
        
        matcher.appendTail(sb);  
        return sb.toString();  
    }

}
