/*
 * Lists the user's submitted questions in a pull-to-refresh list, ten per page; pulling from the
 * bottom loads the next page. GetQuestionListTask builds an RC4-encrypted, Base64, URL-encoded
 * JSON request from the "url" and "pid" extras plus the stored account and sid. It appends the
 * returned items to mDataList, which the adapter shares. mPageCount is the next page to request:
 * the task advances it before sending and moves it back when the response is null or its status is
 * not "true". Tapping a row opens QuestionDetailActivity with the question id and the token extras
 * passed through.
 */
package com.netease.gameservice.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameConfigItem;
import com.netease.gameservice.model.QuestionItem;
import com.netease.gameservice.ui.widget.GSToast;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionListActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView> {
	public final static String TAG = QuestionListActivity.class.getSimpleName();
	/**
	 * Sent as num_per_page in every request.
	 */
	private final static int NUMBER_PER_PAGE = 10;

	private TextView mTiltleTextView;
	private PullToRefreshListView mQuestionListView;
	private QuestionListViewAdapter mQuestionListAdapter;
	private LinearLayout mBackButton;
	private LoadingWidget mLoadingWidget;

	private List<QuestionItem> mDataList;
	/**
	 * Next page number to request; after the first request it becomes 2, which onPostExecute uses
	 * to recognize an empty first page.
	 */
	private int mPageCount = 1; // First request.
	private String mQuestionListUrl = null;
	private String mPid = null;
	private AppDataHelper mAppDataHelper;

	// For Token
	String mTokenUrl = null;
	String mTokenPid = null;
	List<GameConfigItem> mConfigList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_list_activity_layout);
		mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
		initView();
		initData();
		initListener();
		// The first page is requested at once; later pages are requested from onRefresh.
		GetQuestionListTask getTokenTask = new GetQuestionListTask();
		getTokenTask.execute();

	}

	private void initView() {
		mTiltleTextView = (TextView) findViewById(R.id.titlebar_title);
		mQuestionListView = (PullToRefreshListView) findViewById(R.id.question_listview);
		mBackButton = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		mLoadingWidget = (LoadingWidget) findViewById(R.id.loading_view);
		mTiltleTextView.setText("问题列表");

		mQuestionListView.getRefreshableView().setDivider(null);
		// Only the bottom edge triggers a refresh, and here a refresh means loading more rather
		// than reloading.
		mQuestionListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mQuestionListView.setOnRefreshListener(this);
		mQuestionListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refreshing));
		mQuestionListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.pull_to_refresh));
		mQuestionListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.release_to_refresh));

	}

	private void initData() {

		mDataList = new ArrayList<QuestionItem>();
		// The adapter holds this same list object, so items added to mDataList appear once
		// notifyDataSetChanged runs.
		mQuestionListAdapter = new QuestionListViewAdapter(mDataList);
		mQuestionListView.setAdapter(mQuestionListAdapter);

		Intent intent = getIntent();
		if (intent != null) {
			try {
				mQuestionListUrl = intent.getStringExtra("url");

				mPid = intent.getStringExtra("pid");
				mTokenUrl = intent.getStringExtra("token_url");
				mTokenPid = intent.getStringExtra("token_pid");

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private void initListener() {
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		mQuestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The row's QuestionItem id becomes the qid extra; the detail screen also needs
				// the token URL and pid in case its cached token is out of date.
				String questionIDString = String.valueOf(((QuestionItem) parent.getAdapter().getItem(position)).id);

				Intent intent = new Intent(QuestionListActivity.this, QuestionDetailActivity.class);

				if (questionIDString != null) {
					intent.putExtra("qid", questionIDString);
					intent.putExtra("token_url", mTokenUrl);
					intent.putExtra("token_pid", mTokenPid);
				}
				startActivity(intent);

				LogHelper.d(TAG, "position=" + String.valueOf(position) + ", id=" + questionIDString);

			}
		});
	}

	public class GetQuestionListTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			JSONObject jsonObject = new JSONObject();
			String requestString = null;
			try {
				// Every request, including the first, waits half a second before its data is
				// built.
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {

				jsonObject.put("account", mAppDataHelper.getString("account", null));
				jsonObject.put("pid",  mPid);
				jsonObject.put("act", "get_qlist");
				jsonObject.put("username", mAppDataHelper.getString("account", null));
				// The page is sent and then advanced here on the background thread, and
				// onPostExecute undoes the advance on failure so the same page is asked for again
				// on the next pull. Example: the first call sends page 1 and leaves 2; a null
				// response sets it back to 1.
				jsonObject.put("page", mPageCount);
				jsonObject.put("num_per_page", NUMBER_PER_PAGE);
				mPageCount++;
				byte[] encryptedData = RC4Utils.encryptData(jsonObject.toString().getBytes(),
						Commons.getRC4Key(getApplicationContext()));
				String data = Commons.getURLCode(Base64Utils.encode(encryptedData), "UTF-8");

				if (mQuestionListUrl != null) {
					// The URL template takes the encoded data, then the sid; without a url extra,
					// requestString stays null.
					requestString = String.format(mQuestionListUrl, data, mAppDataHelper.getString("sid", ""));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return HttpHelper.doHttpGet(requestString);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Called first so the pull indicator stops whatever the outcome, including
				// exceptions below.
				mQuestionListView.onRefreshComplete();
				if (result != null) {
					// The response is parsed as plain JSON, without the Base64 and RC4 step used
					// for the request.
					JSONObject resultJsonObject = new JSONObject(result);
					LogHelper.d(TAG, result);
					if ("true".equals(resultJsonObject.getString("status"))) {
						JSONObject innerDataJsonObject = resultJsonObject.getJSONObject("data");
						JSONArray innerDataJsonArray = innerDataJsonObject.getJSONArray("data");
						if (innerDataJsonArray.length() == 0) {
							// mPageCount is 2 only right after page 1 was requested, so an empty
							// page 1 shows the empty-state text in the loading widget, while an
							// empty later page shows a toast. The page count is not moved back for
							// an empty page.
							if (mPageCount == 2) {
								mLoadingWidget.setText("您暂未提交问题 ╮(╯3╰)╭");
								mLoadingWidget.hideLoadingImage();
								mLoadingWidget.hideStateImage();
								mLoadingWidget.setVisibility(View.VISIBLE);
							} else {
								new GSToast(QuestionListActivity.this, "没有更多问题了", 0).show();
							}

						} else {

							// Items are appended after the existing rows, so each page extends the
							// list in order.
							for (int i = 0; i < innerDataJsonArray.length(); i++) {
								QuestionItem questionItem = new QuestionItem(innerDataJsonArray.optJSONObject(i));
								mDataList.add(questionItem);
							}
							mQuestionListAdapter.updateListView(mDataList);

						}

					} else {
						mPageCount--;
					}

				} else {
					mPageCount--;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public class QuestionListViewAdapter extends BaseAdapter {
		private List<QuestionItem> mDataList = null;

		public QuestionListViewAdapter(List<QuestionItem> list) {
			mDataList = list;
		}

		/**
		 * Called with the activity's own list, so it points at the same object again and redraws
		 * the rows.
		 */
		public void updateListView(List<QuestionItem> newList) {
			mDataList = newList;
			notifyDataSetChanged();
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
			// The position doubles as the id; item clicks read the real question id from getItem
			// instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			QuestionItem questionItem = mDataList.get(position);
			ListViewItemHolder listViewItemHolder;
			// Rows are inflated once and then recycled; the holder keeps the two text views in the
			// view tag.
			if (convertView == null) {
				listViewItemHolder = new ListViewItemHolder();
				convertView = LayoutInflater.from(QuestionListActivity.this).inflate(R.layout.question_list_item, parent,
						false);
				if (convertView != null) {
					listViewItemHolder.questionTextView = (TextView) convertView
							.findViewById(R.id.question_title_textview);
					listViewItemHolder.questionStateTextView = (TextView) convertView
							.findViewById(R.id.question_state_textview);
					convertView.setTag(listViewItemHolder);
				}
			} else {
				listViewItemHolder = (ListViewItemHolder) convertView.getTag();
			}

			listViewItemHolder.questionTextView.setText(questionItem.title);

			// A replyNumber of 0 gets the orange state text; any other value gets the green one.
			if (questionItem.replyNumber == 0) {
				listViewItemHolder.questionStateTextView.setText("未回复");
				listViewItemHolder.questionStateTextView.setTextColor(getResources().getColor(R.color.orange));

			} else {
				listViewItemHolder.questionStateTextView.setText("已回复");
				listViewItemHolder.questionStateTextView.setTextColor(getResources().getColor(R.color.title_green));
			}

			return convertView;
		}

		class ListViewItemHolder {
			public TextView questionTextView;
			public TextView questionStateTextView;
			public ImageView questionStateImageView;

		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		GetQuestionListTask getTokenTask = new GetQuestionListTask();
		getTokenTask.execute();

	}
}
