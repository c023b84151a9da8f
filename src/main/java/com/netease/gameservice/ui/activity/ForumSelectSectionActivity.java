/*
 * Lets the user pick a forum section and then a thread type in it, before posting. initData reads
 * the mode and a list of "fid|name" strings from the launching Intent. In the pick and
 * repick-section modes it parses them, moves up to three recently used sections to the top and
 * shows them; the repick-type mode skips straight to fetching types for the fid from the Intent.
 * Tapping a section records its use time and starts GetTypeDataTask, whose onPostExecute fills the
 * type list or, when the section has no types, calls goToPostArticle directly. mFid, mForumName
 * and mFormHash are shared by the click handler, the task and goToPostArticle, which either starts
 * ForumPostThreadActivity or returns the choice as the result.
 */
package com.netease.gameservice.ui.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumInfo;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.GSToast;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumSelectSectionActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = ForumSelectSectionActivity.class.getSimpleName();
	
	/**
	 * Intent key for the mode; initData reads the same literal "for_what" and falls back to
	 * FOR_PICK.
	 */
	public final static String FOR_WHAT = "for_what";
	public final static int FOR_PICK = 0;
	public final static int FOR_REPICK_SECTION = 1;
	public final static int FOR_REPICK_TYPE = 2;
	public final static int NO_FID = -1;
	public final static int NO_TYPE = -1;

	
	
	private int mForWhat = FOR_PICK;
	private List<ForumInfo> mForumInfoList = null;
	private List<TypeInfo> mTypeInfoList = null; // 帖子板块分类，用于指定板块后再次显示的选择列表
	private SectionListViewAdapter mSectionAdapter;
	private TypeListViewAdapter mTypeAdapter;
	private TextView mTitleTextView;
	private LoadingWidget mLoadingView;
	private ListView mSectionListView;
	private ListView mTypeListView;
	/**
	 * The raw "fid|name" strings are kept so goToPostArticle can pass them on unchanged under
	 * "forum_list".
	 */
	private ArrayList<String> mInfoStringList;
	/**
	 * Loading dialog shown before every GetTypeDataTask run and cancelled in its onPostExecute.
	 */
	private Dialog mDialog;
	
	private int mTypeId; // 帖子 type id
	private int mFid; // 板块id
	/**
	 * Filled from the type-data response and forwarded by goToPostArticle, so it is only set once
	 * a task has finished.
	 */
	private String mFormHash;
	private String mTypeName;
	private String mForumName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_select_section_layout);
		initView();
		initData();
		initListener();
	}

	private void initView() {
		mTitleTextView = (TextView) findViewById(R.id.titlebar_title);
		mTitleTextView.setText(getString(R.string.forum_select_section));
		mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
		mSectionListView = (ListView) findViewById(R.id.section_listview);
		mTypeListView = (ListView) findViewById(R.id.type_listview);
	}

	private void initData() {
		mForumInfoList = new ArrayList<ForumInfo>();
		mTypeInfoList = new ArrayList<TypeInfo>();
		Intent intent = getIntent();
		if (intent != null) {
			mForWhat = intent.getIntExtra("for_what", FOR_PICK);
			mInfoStringList = intent.getStringArrayListExtra("forum_list");
		}

		// The mode can only be FOR_REPICK_TYPE if it came from the Intent, so the intent is
		// non-null inside this branch.
		if (mForWhat == FOR_REPICK_TYPE) {
			mFid = intent.getIntExtra("fid", NO_FID);
			mForumName = intent.getStringExtra("forumname");
			getTypeData();
		} else if (mForWhat == FOR_REPICK_SECTION) {
			// Repicking a section shows the same list as a first pick; the modes differ only in
			// goToPostArticle.
			convertSectionData();
		} else {
			convertSectionData();
		}

	}

	private void initListener() {
		findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
		mSectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter wraps mForumInfoList itself, so the clicked position indexes it
				// directly.
				ForumInfo info = mForumInfoList.get(position);
				mDialog = DialogWithProgressbar.createLoadingDialog(
						ForumSelectSectionActivity.this, "请稍候...");
				mDialog.show();
				mFid = info.fid;
				mForumName = info.name;
				
				GetTypeDataTask mTypeTask = new GetTypeDataTask();
				mTypeTask.execute(mFid);
				
				// history info insert to database
				if (!info.isInHistory) {
					String key = "forum_select_history_"
							+ info.fid;
					String value = String.valueOf(System.currentTimeMillis());
					Commons.insertOrReplaceCommon(ForumSelectSectionActivity.this,
							key, value);
				}
			}
		});
		
		mTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				goToPostArticle(position);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			// Setting RESULT_CANCELED first lets a caller in a repick mode tell a back press from
			// a choice.
			setResult(RESULT_CANCELED);
			onBackPressed();
			break;
		default:
			break;
		}
	}

	private void convertSectionData() {
		// Each entry must be "fid|name"; the pipe is escaped because split takes a regex.
		// "12|News" gives fid 12 and name "News", while "a|b|c" has three parts and is skipped. A
		// non-numeric fid makes Integer.valueOf throw NumberFormatException.
		for (String string : mInfoStringList) {
			String[] infos = string.split("\\|");
			if(infos.length == 2) {
				ForumInfo forumInfo = new ForumInfo();
				forumInfo.fid = Integer.valueOf(infos[0]);
				forumInfo.name = infos[1];
				mForumInfoList.add(forumInfo);
			}
		}
		sortSectionList(mForumInfoList);
		showSectionListView();
	}

	/**
	 * Orders sections with a stored history value first, newer before older, and marks isInHistory
	 * on both compared objects as a side effect. Values are millisecond strings compared as text,
	 * which matches numeric order while they have equal digit counts: "200" against "150" returns
	 * -1, so the first comes first. Each call queries storage twice.
	 */
	Comparator<ForumInfo> mComparator = new Comparator<ForumInfo>() {
		@Override
		public int compare(ForumInfo infoX, ForumInfo infoY) {
			int wait = 0;
			String keyX = "forum_select_history_" + infoX.fid;
			String valueX = Commons.queryCommon(ForumSelectSectionActivity.this, keyX);
			String keyY = "forum_select_history_" + infoY.fid;
			String valueY = Commons.queryCommon(ForumSelectSectionActivity.this, keyY);
			if (valueX != null) {
				infoX.isInHistory = true;
			}
			if (valueY != null) {
				infoY.isInHistory = true;
			}

			if (valueX == null && valueY == null) {
				wait = 0;
			} else if (valueX == null && valueY != null) {
				wait = 1;
			} else if (valueX != null && valueY == null) {
				wait = -1;
			} else {
				if (valueX.compareTo(valueY) > 0) {
					wait = -1;
				} else if (valueX.compareTo(valueY) < 0) {
					wait = 1;
				} else {
					wait = 0;
				}
			}

			return wait;
		}
	};


	// 对板块列表中记录从数据库中查询是否存在，是的话则对其标记并调整到板块列表的上面几条
	// 判断标准时 数据库中该板块的 log 记录要比板块列表中其它记录的要新
	private void sortSectionList(List<ForumInfo> forumInfoList) {
		// Sorting runs on copies, so the comparator's marks land on the copies and mForumInfoList
		// keeps its order except for the entries moved below.
		List<ForumInfo> infoList = new ArrayList<ForumInfo>();
		for (ForumInfo forumInfo : mForumInfoList) {
			ForumInfo info = new ForumInfo(forumInfo);
			infoList.add(info);
		}
		Collections.sort(infoList, mComparator);
		// At most three entries are promoted: end is min(3, size).
		int end = 3 > infoList.size() ? infoList.size() : 3;
		for (int i = 0; i < end; i++) {
			ForumInfo sortedInfo = infoList.get(i);
			// For a history copy at sorted index i, its original is searched from i on, because
			// slots before i already hold promoted entries, then moved to i. With [A,B,C,D] and C
			// newer than A, the sort gives [C,A,B,D]; C moves from 2 to 0, and A, then at 1,
			// stays.
			if (sortedInfo.isInHistory) {
				for (int j = i; j < mForumInfoList.size(); j++) {
					ForumInfo info = mForumInfoList.get(j);
					if (info.fid == sortedInfo.fid) {
						info.isInHistory = true;
						mForumInfoList.remove(j);
						mForumInfoList.add(i, info);
						break;
					}
				}
			}
		}
	}

	private void getTypeData() {
		// Used only in FOR_REPICK_TYPE: the section list is hidden and the empty type list shown
		// before the data arrives.
		mLoadingView.setVisibility(View.GONE);
		mSectionListView.setVisibility(View.GONE);
		mTypeListView.setVisibility(View.VISIBLE);
		mDialog = DialogWithProgressbar.createLoadingDialog(
				ForumSelectSectionActivity.this, "请稍候...");
		mDialog.show();
		GetTypeDataTask mTypeTask = new GetTypeDataTask();
		mTypeTask.execute(mFid);
	}

	private void showSectionListView() {
		mLoadingView.setVisibility(View.GONE);
		mSectionListView.setVisibility(View.VISIBLE);
		mSectionAdapter = new SectionListViewAdapter(mForumInfoList);
		mSectionListView.setAdapter(mSectionAdapter);
	}
	
	private void showTypeListView() {
		mSectionListView.setVisibility(View.GONE);
		mTypeListView.setVisibility(View.VISIBLE);
		// The title switches from section to type selection as the type list appears.
		mTitleTextView.setText(getString(R.string.forum_select_type));
		mTypeAdapter = new TypeListViewAdapter(mTypeInfoList);
		mTypeListView.setAdapter(mTypeAdapter);
	}
	
	/**
	 * position -1 means the section has no types, so typeid -1 and an empty typename are sent.
	 * Outside FOR_PICK the intent has no component and serves only as the result. Both paths
	 * finish the activity.
	 */
	private void goToPostArticle(int position) {
		Intent intent = new Intent();
		if(mForWhat == FOR_PICK) {
			intent.setComponent(new ComponentName(this, ForumPostThreadActivity.class));
		}
		
		intent.putExtra("fid", mFid);
		intent.putExtra("forumname", mForumName);
		intent.putExtra("formhash", mFormHash);
		intent.putStringArrayListExtra("forum_list", mInfoStringList);
		
		if(position != -1) {
			mTypeId = mTypeInfoList.get(position).typeId;
			mTypeName = mTypeInfoList.get(position).typeName;
			intent.putExtra("typeid", mTypeId);
			intent.putExtra("typename", mTypeName);
		} else {
			intent.putExtra("typeid", -1);
			intent.putExtra("typename", "");
		}
		if(mForWhat == FOR_PICK) {
			startActivity(intent);
		} else {
			setResult(RESULT_OK, intent);
		}
		finish();
		
	}

	private class GetTypeDataTask extends AsyncTask<Integer, Void, String> {
		@Override
		protected String doInBackground(Integer... params) {
			// Runs off the main thread and returns the raw response; a null return is reported in
			// onPostExecute as a load error.
			int fid = params[0];
			String url = ForumUrlHelper.postThreadFormUrl(ForumSelectSectionActivity.this, fid);
			String dataStr = ForumUrlHelper.doHttpWithCookieAndTry(
					ForumSelectSectionActivity.this, url, null, 0);
			return dataStr;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Any exception from cancelling the dialog is printed and ignored, so the result
				// is still handled.
				mDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result == null) {
				new GSToast(ForumSelectSectionActivity.this, "加载分类出错",
						Toast.LENGTH_SHORT).show();
			} else {
				LogHelper.i(TAG, result);
				try {
					JSONObject resultObject = new JSONObject(result);
					// A missing "result" object makes getJSONObject throw JSONException, which
					// the catch below handles.
					if(resultObject.getJSONObject("result").optInt("code") != 200) {
						new GSToast(ForumSelectSectionActivity.this, "权限不够或其他错误",
								Toast.LENGTH_SHORT).show();
					} else {
						// The form hash is read before the types so that goToPostArticle(-1) can
						// forward it too.
						mFormHash = resultObject.optString("formhash");
						// Cleared before refilling so a second fetch does not append to earlier
						// types.
						mTypeInfoList.clear();
						JSONObject typesObject = resultObject.optJSONObject("types");
						if (typesObject == null) {
							// 此版块没有分类
							goToPostArticle(-1);
						} else {
							// Each key of "types" is a numeric type id and its value the name:
							// {"5":"Question"} gives typeId 5. A non-numeric key makes
							// Integer.valueOf throw. Rows follow the JSONObject key order, not a
							// sorted one.
							Iterator<?> iterator = typesObject.keys();
							while(iterator.hasNext()) {
								TypeInfo info = new TypeInfo();
								String key = iterator.next().toString();
								info.typeId = Integer.valueOf(key);
								info.typeName = typesObject.getString(key);
								mTypeInfoList.add(info);
							}
							showTypeListView();
						}
					}
						
				} catch (JSONException e) {
					new GSToast(ForumSelectSectionActivity.this, "加载分类失败",
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * Both adapters use this holder because they inflate the same row layout.
	 */
	class ViewHolder {
		public TextView sectionTextView;
		public ImageView historyImageView; // 历史记录标记Imageview
	}
	
	private class SectionListViewAdapter extends BaseAdapter {
		private List<ForumInfo> mDataList;
		
		public SectionListViewAdapter(List<ForumInfo> list) {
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
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(ForumSelectSectionActivity.this).inflate(R.layout.section_listview_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.historyImageView = (ImageView) convertView
						.findViewById(R.id.history_imageview);
				viewHolder.sectionTextView = (TextView) convertView
						.findViewById(R.id.section_textview);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ForumInfo info = mDataList.get(position);
			viewHolder.sectionTextView.setText(info.name);
			// Visibility is set on every bind because recycled rows may carry the icon state of
			// another section.
			if(info.isInHistory) {
				viewHolder.historyImageView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.historyImageView.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
	
	/**
	 * Type rows reuse the section row layout; the history icon is never set here, so it keeps the
	 * layout's default visibility.
	 */
	private class TypeListViewAdapter extends BaseAdapter {
		private List<TypeInfo> mDataList;
		
		public TypeListViewAdapter(List<TypeInfo> list) {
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
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(ForumSelectSectionActivity.this).inflate(R.layout.section_listview_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.historyImageView = (ImageView) convertView
						.findViewById(R.id.history_imageview);
				viewHolder.sectionTextView = (TextView) convertView
						.findViewById(R.id.section_textview);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			TypeInfo info = mDataList.get(position);
			viewHolder.sectionTextView.setText(info.typeName);
			return convertView;
		}
	}

	/**
	 * One thread type from the "types" response: its numeric id and display name, sent as "typeid"
	 * and "typename".
	 */
	class TypeInfo {
		public int typeId;
		public String typeName;
	}
}
