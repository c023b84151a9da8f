/*
 * Shows a pull-to-refresh list of recommended articles loaded as a JSON array from one URL. The
 * constructors do not build the view, so callers must call initWithUrl. It inflates the list,
 * shows any saved response for the URL at once and then fetches a fresh one. Fetched text goes
 * through showItems into mRecommendList, which the adapter reads directly, and each successful
 * fetch is saved with Commons.insertOrReplaceCommon under the same URL. Pulling down refetches and
 * shows, pulling up only ends the refresh animation, and tapping a row opens a detail screen.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.RecommendItem;
import com.netease.gameservice.ui.activity.RecommendDetailActivity;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.ImageLruCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendListView extends LinearLayout implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2{
	private static final String TAG = RecommendListView.class.getSimpleName();
	private PullToRefreshListView mListView;
	private MyListViewAdapter mListAdapter;
	/**
	 * Shared by reference with MyListViewAdapter; showItems refills it in place and never replaces
	 * it, so the adapter always sees the current items.
	 */
	private List<RecommendItem> mRecommendList;
	private ImageLoader mImageLoader;
	private String mUrl;
	public RecommendListView(Context context,AttributeSet attrs) {
		super(context,attrs);
	}
	public RecommendListView(Context context) {
		super(context);
	}
	
	/**
	 * Called only from initWithUrl, so the view stays empty until then. Images go through Volley,
	 * with ImageLruCache as the loader's cache.
	 */
	private void init(){
		mListView = (PullToRefreshListView)LayoutInflater.from(getContext()).inflate(R.layout.widget_recommend_listview, this).findViewById(R.id.recommend_content_list);
		RequestQueue requestQueue = ((GameServiceApplication)getContext().getApplicationContext()).getVolleyRequestQueue();
		mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(getContext()));
		mRecommendList = new ArrayList<RecommendItem>();
		mListAdapter = new MyListViewAdapter(mRecommendList);

		mListView.setOnItemClickListener(this);
		mListView.getRefreshableView().setDivider(new ColorDrawable(getResources().getColor(
				R.color.news_item_divider_color)));
		mListView.getRefreshableView().setDividerHeight(1);
		mListView.setAdapter(mListAdapter);
		//上拉和下拉都支持
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(this);
		// The proxy flags pick the header (true, false) or the footer (false, true), so pull-down
		// labels speak of refreshing and pull-up labels of loading.
		mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
				getResources().getString(R.string.refreshing));
		mListView.getLoadingLayoutProxy(true, false).setPullLabel(
				getResources().getString(R.string.pull_to_refresh));
		mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(
				getResources().getString(R.string.release_to_refresh));
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				getResources().getString(R.string.loading));
		mListView.getLoadingLayoutProxy(false, true).setPullLabel(
				getResources().getString(R.string.pull_to_load));
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				getResources().getString(R.string.release_to_load));
	}
	
	public void initWithUrl(String url) {
		mUrl = url;
		init();
		// A non-null result is a response saved earlier for this URL. It is shown at once, and the
		// background fetch only updates the saved copy. With nothing saved, the fetch both shows
		// and saves its result.
		String string = Commons.queryCommon(getContext(), mUrl);
		if(string != null){
			showItems(string);
			new GetRecommendDataTask().execute();
		}else{
			new GetRecommendDataAndShowTask().execute();
		}
	}
	/**
	 * Missing string keys become empty strings and missing counts become 0 through optString and
	 * optInt. If the text is not a JSON array, the exception is printed before clear runs, so the
	 * items already shown stay.
	 */
	private void showItems(String data) {
		try {
			JSONArray result = new JSONArray(data);
			mRecommendList.clear();
			for(int i = 0; i < result.length();++i){
				JSONObject obj = (JSONObject)result.getJSONObject(i);
				RecommendItem item = new RecommendItem();
				item.id = obj.optString("id");
				item.imageUrl = obj.optString("img");
				item.content = obj.optString("content");
				item.title = obj.optString("title");
				item.time = obj.optString("time");
				item.url = obj.optString("url");
				item.orangeSum = obj.optInt("orangeSum");
				item.purpleSum = obj.optInt("purpleSum");
				item.blueSum = obj.optInt("blueSum");
				mRecommendList.add(item);
			}
			mListAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions are shifted by one against mRecommendList, so position 0 and anything past the
		// last item are ignored; position 3 opens item 2.
		if(position < 1 || position > mRecommendList.size()){
			return;
		}
		RecommendItem item = mRecommendList.get(position - 1);
		Intent intent = new Intent(getContext(),RecommendDetailActivity.class);
		intent.putExtra("url", item.url);
		intent.putExtra("title", item.title);
		getContext().startActivity(intent);
	}
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Waits one second before fetching; GetRecommendDataAndShowTask ends the refresh in
		// onPostExecute whether or not the fetch returned text.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				new GetRecommendDataAndShowTask().execute();
			}
		}, 1000);
	}
	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Nothing more is loaded on pull-up; the footer just closes after one second.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				mListView.onRefreshComplete();
			}
		}, 1000);
	}
	
	
	/**
	 * Keeps a MyViewHolder in each row's tag, so the findViewById lookups run once per inflated
	 * row and reused rows only rebind text and image.
	 */
	class MyListViewAdapter extends BaseAdapter{
		class MyViewHolder{
			TextView titleTextView;
			TextView briefTextView;
			TextView infoTextView;
			ImageView imageView;
			TextView orangeTextView;
			TextView purpleTextView;
			TextView blueTextView;
		}
		
		List<RecommendItem> mDataList;
		
		public MyListViewAdapter(List<RecommendItem> list){
			mDataList = list;
		}
		
		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyViewHolder holder = null;
			if(convertView == null){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.recommend_list_item_view, parent,false);
				holder = new MyViewHolder();
				holder.titleTextView = (TextView)convertView.findViewById(R.id.recommend_item_title);
				holder.briefTextView = (TextView)convertView.findViewById(R.id.recommend_item_brief);
				holder.infoTextView = (TextView)convertView.findViewById(R.id.recommend_item_info);
				holder.imageView = (ImageView)convertView.findViewById(R.id.recommend_item_image);
				holder.orangeTextView = (TextView)convertView.findViewById(R.id.tv_orange_diamond_count);
				holder.purpleTextView = (TextView)convertView.findViewById(R.id.tv_purple_diamond_count);
				holder.blueTextView = (TextView)convertView.findViewById(R.id.tv_blue_diamond_count);
				convertView.setTag(holder);
			}else{
				holder = (MyViewHolder)convertView.getTag();
			}
			// Reads mRecommendList, the same list object that mDataList holds.
			RecommendItem item = mRecommendList.get(position);
			// Keeps only the part of time before its first space, so "day clock" becomes "day"; a
			// time with no space is shown whole.
			int index = item.time.indexOf(" ");
			String time = item.time;
			if(index >= 0 && index < item.time.length()){
				time = item.time.substring(0, index);
			}
			holder.titleTextView.setText(item.title);
			holder.briefTextView.setText(item.content);
			holder.infoTextView.setText(time);
			holder.orangeTextView.setText(item.orangeSum + "");
			holder.purpleTextView.setText(item.purpleSum + "");
			holder.blueTextView.setText(item.blueSum + "");
			// A valid URL is loaded by Volley, with default_img_background shown while loading and
			// on error; any other value shows the fixed hearth_stone image.
			if(Commons.verifyURL(item.imageUrl)){
				ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(holder.imageView, R.drawable.default_img_background, R.drawable.default_img_background);
				mImageLoader.get(item.imageUrl, imageListener);
			}else{
				holder.imageView.setImageResource(R.drawable.hearth_stone);
			}
			return convertView;
		}
		
	}
	
	/**
	 * Skips the request when mUrl fails Commons.verifyURL. On the UI thread, a non-null body is
	 * shown and saved; a null result leaves the list and the saved copy as they were.
	 */
	private class GetRecommendDataAndShowTask extends AsyncTask<String,Void,String>{
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			if(Commons.verifyURL(mUrl) == true){
				result = HttpHelper.doHttpGet(mUrl);
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			if(result != null){
				showItems(result);
				Commons.insertOrReplaceCommon(getContext(), mUrl, result);
			}
			mListView.onRefreshComplete();
		}
	}
	/**
	 * Same fetch as GetRecommendDataAndShowTask but it only saves the body, so the fresh data
	 * appears on a later initWithUrl, and it ends no refresh.
	 */
	private class GetRecommendDataTask extends AsyncTask<String,Void,String>{
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			if(Commons.verifyURL(mUrl) == true){
				result = HttpHelper.doHttpGet(mUrl);
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			if(result != null){
				Commons.insertOrReplaceCommon(getContext(), mUrl, result);
			}
		}
	}
}
