/*
 * Lists the question categories for one game-config entry and shows how many of the user's
 * questions have and have not been replied to. initData reads the local game_config rows whose
 * parent_id equals the "id" intent extra and sorts them by template: "问题类型" rows become list
 * entries, the "接口数据" row supplies the question-list URL, its id and pid, and "专属客服" rows are
 * listed only for accounts named in the "账号" row. On every resume GetQuestionNumberTask builds an
 * encrypted request from mPid and the stored account, sends it to the question-list URL and writes
 * the two counts into the header. Tapping a category opens SubmitEditActivity, and tapping the
 * count area opens QuestionListActivity; both receive the token URL and pid taken from the
 * incoming intent. onCreate fills mQuestionListUrl and mPid before onResume starts the task that
 * reads them.
 */
package com.netease.gameservice.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameConfigItem;
import com.netease.gameservice.model.QuestionTypeItem;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitQuestionActivity extends BaseActivity {

	public static final String TAG = SubmitQuestionActivity.class
			.getSimpleName();

	AppDataHelper mAppDataHelper = null;

	LinearLayout mStateLayout = null;
	LinearLayout mBackButton = null;
	RoundedImageView mGameLogoImageView = null;
	TextView mTiltleTextView = null;
	RelativeLayout mRepliedLayout = null;
	RelativeLayout mUnrepliedLayout = null;
	TextView mUserAccountTextView = null;
	TextView mReplyTextView = null;
	TextView mNoReplyTextView = null;
	ListView mQuestionTypeListView = null;
	ListViewAdapter mListViewAdapter = null;
	List<QuestionTypeItem> mDataList = null;
	List<GameConfigItem> mConfigList = null;
	String mQuestionListUrl = null;
	String mPid = null;
	int mQuestionListUrlId = -1;
	/**
	 * Token URL and pid from the launching intent; they are passed on unchanged to both screens
	 * this one opens.
	 */
	String mTokenUrl = null;
	String mTokenPid = null;

	private ImageLruCache mImageLruCache;
	private ImageLoader mImageLoader;
	private RequestQueue mRequestQueue;
	ImageLoader.ImageListener mImageListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submit_question_layout);
		mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
		mRequestQueue = ((GameServiceApplication) getApplicationContext())
				.getVolleyRequestQueue();
		mImageLruCache = ImageLruCache.getInstance(this);
		// initView must run first, because initData attaches the adapter to mQuestionTypeListView
		// and initListener needs the views it finds.
		initView();
		initData();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs again on each resume, so the counts refresh when the user comes back from the
		// submit or list screens.
		GetQuestionNumberTask getTokenTask = new GetQuestionNumberTask();
		getTokenTask.execute();
	}

	private void initView() {
		mStateLayout = (LinearLayout) findViewById(R.id.state_layout);
		mBackButton = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		mGameLogoImageView = (RoundedImageView) findViewById(R.id.game_logo_image);
		mTiltleTextView = (TextView) findViewById(R.id.titlebar_title);
		mRepliedLayout = (RelativeLayout) findViewById(R.id.replied_layout);
		mUnrepliedLayout = (RelativeLayout) findViewById(R.id.unreplied_layout);
		mUserAccountTextView = (TextView) findViewById(R.id.user_account_textview);
		mReplyTextView = (TextView) findViewById(R.id.replied_number_textview);
		mNoReplyTextView = (TextView) findViewById(R.id.unreplied_number_textview);
		mQuestionTypeListView = (ListView) findViewById(R.id.question_type_listview);
		mTiltleTextView.setText("问题提交");
		// Both counts show "0" until the background task returns a valid reply.
		mReplyTextView.setText("0");
		mNoReplyTextView.setText("0");

		mUserAccountTextView.setText(Tools.getNickname(this));
		Tools.setAvatar(this, mGameLogoImageView);
	}

	private void initData() {
		mDataList = new ArrayList<QuestionTypeItem>();
		Intent intent = getIntent();
		if (intent != null) {
			// If the "id" extra is missing, id stays -1 and the query looks for rows whose
			// parent_id is -1.
			int id = -1;
			try {
				id = intent.getIntExtra("id", -1);
				mTokenUrl = intent.getStringExtra("token_url");
				mTokenPid = intent.getStringExtra("token_pid");
			} catch (Exception e) {
				e.printStackTrace();
			}

			SQLiteDatabase database = DBHelper.getDatabase(this);
			Cursor cursor = database.query(" `game_config` ",
					new String[] { "id", "img", "link", "name", "template",
							"tips" }, "parent_id=?",
					new String[] { Integer.toString(id) }, null, null, null);
			mConfigList = new ArrayList<GameConfigItem>();
			while (cursor.moveToNext()) {

				GameConfigItem gameConfigItem = new GameConfigItem();
				gameConfigItem.id = cursor.getInt(0);
				gameConfigItem.img = cursor.getString(1);
				gameConfigItem.link = cursor.getString(2);
				gameConfigItem.name = cursor.getString(3);
				gameConfigItem.template = cursor.getString(4);
				gameConfigItem.tips = cursor.getString(5);

				mConfigList.add(gameConfigItem);
				LogHelper.d(TAG, gameConfigItem.name);
			}

			cursor.close();
			// Accounts allowed to see the exclusive customer-service entries
			List<String> accountList = new ArrayList<String>();
			// The accounts are gathered in a separate first pass, so the check in the second pass
			// works wherever the "账号" row falls in cursor order; for example, tips "u1,u2" adds
			// "u1" and "u2", and spaces around the commas are kept.
			for (GameConfigItem item : mConfigList) {
				if (item.template.compareTo("专属客服") == 0) {
					if (item.name.compareTo("账号") == 0) {
						String[] accounts = item.tips.split(",");
						for (String account : accounts) {
							accountList.add(account);
						}
					}
				}
			}

			// Categories are added in cursor order, and a "专属客服" entry appears at the point where
			// its row comes.
			for (GameConfigItem item : mConfigList) {
				if (item.template.compareTo("问题类型") == 0) {
					QuestionTypeItem questionTypeItem = new QuestionTypeItem();
					questionTypeItem.title = item.name;
					questionTypeItem.summary = item.tips;
					questionTypeItem.image_url = item.img;
					questionTypeItem.url = item.link;
					mDataList.add(questionTypeItem);

				} else if (item.template.compareTo("接口数据") == 0) {
					// If there are several "接口数据" rows, the last one read wins, for the URL, its
					// id and pid alike.
					mQuestionListUrl = item.link;
					mQuestionListUrlId = item.id;
					mPid = item.tips;
				} else if (item.template.compareTo("专属客服") == 0) {
					// The "账号" row only holds the allow list and is never shown as an entry.
					if (item.name.compareTo("账号") != 0) {
						String userAccount = mAppDataHelper.getString("account",
								"");
						// The entry is added once for each listed account equal to the stored
						// account, so a name listed twice adds the entry twice.
						for (String account : accountList) {
							if (account.compareTo(userAccount) == 0) {
								QuestionTypeItem questionTypeItem = new QuestionTypeItem();
								questionTypeItem.title = item.name;
								questionTypeItem.summary = item.tips;
								questionTypeItem.image_url = item.img;
								questionTypeItem.url = item.link;
								mDataList.add(questionTypeItem);
							}
						}
					}
				}
			}
		}
		// The adapter keeps this same list object; when the intent is null the list stays empty.
		mListViewAdapter = new ListViewAdapter(mDataList);
		mQuestionTypeListView.setAdapter(mListViewAdapter);
	}

	private void initListener() {

		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SubmitQuestionActivity.this.onBackPressed();
			}
		});
		mQuestionTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				QuestionTypeItem questionTypeItem = (QuestionTypeItem) (parent
						.getAdapter()).getItem(position);
				Intent intent = new Intent(SubmitQuestionActivity.this,
						SubmitEditActivity.class);
				// The extras are added only when an item is found; the activity is started either
				// way.
				if (questionTypeItem != null) {
					intent.putExtra("url", questionTypeItem.url);
					intent.putExtra("question_type", questionTypeItem.title);
					intent.putExtra("token_url", mTokenUrl);
					intent.putExtra("token_pid", mTokenPid);
				}
				startActivity(intent);

			}
		});
		mStateLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SubmitQuestionActivity.this,
						QuestionListActivity.class);
				// Without a "接口数据" row, QuestionListActivity starts with no extras at all.
				if (mQuestionListUrl != null) {
					intent.putExtra("url", mQuestionListUrl);
					intent.putExtra("id", mQuestionListUrlId);
					intent.putExtra("pid", mPid);
					intent.putExtra("token_url", mTokenUrl);
					intent.putExtra("token_pid", mTokenPid);
				}
				startActivity(intent);
			}
		});
	}

	/**
	 * Renders mDataList, the list handed over by initData, and uses the position as the row id.
	 */
	class ListViewAdapter extends BaseAdapter {

		private List<QuestionTypeItem> mDataList = null;

		public ListViewAdapter(List<QuestionTypeItem> dataList) {
			mDataList = dataList;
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
			ListViewItemHolder listViewItemHolder;
			QuestionTypeItem questionTypeItem = mDataList.get(position);
			// Holder pattern: a new row is inflated once and its child views are cached in the
			// tag; a recycled row reuses that holder.
			if (convertView == null) {
				listViewItemHolder = new ListViewItemHolder();
				convertView = LayoutInflater.from(
						SubmitQuestionActivity.this).inflate(
						R.layout.submit_question_listview_item, parent, false);
				if (convertView != null) {
					listViewItemHolder.titleTextView = (TextView) convertView
							.findViewById(R.id.title_textview);
					listViewItemHolder.summaryTextView = (TextView) convertView
							.findViewById(R.id.summary_textview);
					listViewItemHolder.logoImageView = (NetworkImageView) convertView
							.findViewById(R.id.logo_imageview);
					listViewItemHolder.dividerView = convertView
							.findViewById(R.id.divider);
					convertView.setTag(listViewItemHolder);
				}
			} else {
				listViewItemHolder = (ListViewItemHolder) convertView.getTag();
			}

			listViewItemHolder.titleTextView.setText(questionTypeItem.title);
			listViewItemHolder.summaryTextView
					.setText(questionTypeItem.summary);
			
			// Gets the shared image cache and builds a Volley ImageLoader on the app's request
			// queue for this row's logo.
			mImageLruCache = ImageLruCache.getInstance(SubmitQuestionActivity.this);
			mImageLoader = new ImageLoader(mRequestQueue, mImageLruCache);
			// The logo is loaded only for a URL that passes Tools.verifyURL; otherwise the default
			// background is set.
			if (Tools.verifyURL(questionTypeItem.image_url)) {
				listViewItemHolder.logoImageView.setImageUrl(questionTypeItem.image_url, mImageLoader);
			} else {
				listViewItemHolder.logoImageView
						.setBackgroundResource(R.drawable.default_icon_background);
			}
			
			// Hides the divider on the first row.
			if (position == 0) {
				listViewItemHolder.dividerView.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ListViewItemHolder {
			public TextView titleTextView;
			public TextView summaryTextView;
			public NetworkImageView logoImageView;
			public View dividerView;
		}
	}

	/**
	 * Gets the reply and no-reply counts off the UI thread and shows them in the header.
	 */
	public class GetQuestionNumberTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// url stays null when there is no question-list URL or when building the payload
			// throws.
			String url = null;
			JSONObject jsonObject = new JSONObject();
			try {
				// Both "account" and "username" carry the stored account, and "act" selects the
				// count query.
				jsonObject.put("account",
						mAppDataHelper.getString("account", null));
				jsonObject.put("pid", mPid);
				jsonObject.put("act", "get_qnum");
				jsonObject.put("username",
						mAppDataHelper.getString("account", null));
				// The JSON text is RC4-encrypted with the key from Tools.getRC4Key, then
				// Base64-encoded and URL-encoded in UTF-8 so it fits into a query string.
				byte[] encryptedData = RC4Utils.encryptData(jsonObject
						.toString().getBytes(), Tools
						.getRC4Key(getApplicationContext()));
				String data = Base64Utils.encode(encryptedData);
				String dataUrlCode = Tools.getURLCode(data, "UTF-8");
				if (mQuestionListUrl != null) {
					// mQuestionListUrl is a format template: the first %s gets the encoded payload
					// and the second the stored "sid"; for example, "…?data=%s&sid=%s" becomes
					// "…?data=<payload>&sid=<sid>".
					url = String.format(mQuestionListUrl, dataUrlCode,
							mAppDataHelper.getString("sid", ""));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String resultString = HttpHelper.doGetRequest(url);
			return resultString;
		}

		@Override
		protected void onPostExecute(String result) {
			// On a null result the header keeps the values it had before.
			if (result != null) {
				try {
					JSONObject resultJsonObject = new JSONObject(result);
					LogHelper.d(TAG, result);
					// Expects
					// {"status":"true","data":{"data":{"reply_count":n,"noreply_count":m}}}; any
					// other status leaves the counts as they are.
					if ("true".equals(resultJsonObject.getString("status"))) {
						JSONObject data = resultJsonObject
								.getJSONObject("data");
						JSONObject innerDataJsonObject = data
								.getJSONObject("data");
						mReplyTextView
								.setText(String
										.valueOf(innerDataJsonObject
												.getInt("reply_count")));
						mNoReplyTextView.setText(String
								.valueOf(innerDataJsonObject
										.getInt("noreply_count")));
					}

				} catch (Exception e) {
					// A reply that fails to parse or lacks a field leaves the counts as they are.
					e.printStackTrace();
				}
			}
		}
	}

}
