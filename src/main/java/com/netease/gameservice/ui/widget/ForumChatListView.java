/*
 * Shows the user's forum chat conversations in a pull-to-refresh list, with a loading, empty or
 * fail overlay on top. Construction inflates the layout, gives the adapter the shared mChatList
 * and starts GetChatListTask. That task's onPostExecute refills the list and calls sortData.
 * sortData puts pinned chats first using timestamps saved through Commons, redraws the list, then
 * reports unread items to OnReceiveNewMessageListener. A long press on a row either pins it or
 * deletes it; a delete runs DeleteChatTask in the background while the row is removed locally at
 * once.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumChatItem;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumChatListView extends RelativeLayout implements
		PullToRefreshBase.OnRefreshListener2<ListView> {
	private static final String TAG = ForumChatListView.class.getSimpleName();
	private Context mContext;
	private LoadingWidget mLoadingWidget;
	private OnReceiveNewMessageListener mOnReceiveNewMessageListener;
	private OnItemClickListener mOnItemClickListener;
	private PullToRefreshListView mListView;
	private ListViewAdapter mAdapter;
	private List<ForumChatItem> mChatList;

	/**
	 * Puts chats that have a stored pin time first. Among pinned chats, the greater time string
	 * sorts first, and millisecond strings of equal length compare digit by digit, so the most
	 * recently pinned chat leads. Collections.sort is stable, so unpinned chats keep the order the
	 * server sent. The preference store is queried on every comparison.
	 */
	Comparator<ForumChatItem> mComparator = new Comparator<ForumChatItem>() {
		@Override
		public int compare(ForumChatItem i1, ForumChatItem i2) {
			int result = 0;
			String key1 = "forum_chat_top_" + i1.messageFromId;
			String top1 = Commons.queryCommon(mContext, key1);
			String key2 = "forum_chat_top_" + i2.messageFromId;
			String top2 = Commons.queryCommon(mContext, key2);
			if (top1 == null && top2 == null) {
				result = 0;
			} else if (top1 == null && top2 != null) {
				result = 1;
			} else if (top1 != null && top2 == null) {
				result = -1;
			} else if (top1.compareTo(top2) > 0) {
				result = -1;
			} else if (top1.compareTo(top2) < 0) {
				result = 1;
			}
			return result;
		}
	};

	public ForumChatListView(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public ForumChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	private void init() {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.forum_chat_listview, this);
		mLoadingWidget = (LoadingWidget) view.findViewById(R.id.loading_view);
		mListView = (PullToRefreshListView) view.findViewById(R.id.listview);
		mListView.getRefreshableView()
				.setDivider(
						new ColorDrawable(getResources().getColor(
								R.color.news_item_divider_color)));
		// The divider colour is set, but a height of 0 means rows are drawn with no visible gap.
		mListView.getRefreshableView().setDividerHeight(0);
		initPullToRefresh();
		// The adapter keeps this same list instance, so every change to mChatList shows after
		// notifyDataSetChanged. Assigning a new list to the field would detach it from the
		// adapter.
		mChatList = new ArrayList<>();
		mAdapter = new ListViewAdapter(mChatList);
		mListView.setAdapter(mAdapter);
		// Starts the first fetch as soon as the view is built, with the loading overlay shown.
		getData(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mOnItemClickListener != null) {
					// List positions are offset by one header row, so position 1 maps to mChatList
					// index 0 and a tap on position 0 is ignored.
					int realPositon = position - 1;
					if (realPositon >= 0) {
						ForumChatItem forumChatItem = mChatList
								.get(realPositon);
						String uid = forumChatItem.messageFromId;
						String userName = forumChatItem.messageFrom;
						String userAvatarUrl = forumChatItem.avatar;
						// Marks the chat as read in memory only, before handing the user's id,
						// name and avatar to the host.
						forumChatItem.isNew = "0";
						mOnItemClickListener.onItemClick(uid, userName,
								userAvatarUrl);
					}
				}
			}
		});
		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Uses the same header offset as the click handler. The menu's tag 0 pins
						// the chat, and any other tag deletes it.
						int realPositon = position - 1;
						if (realPositon >= 0) {
							final ForumChatItem item = mChatList
									.get(realPositon);
							final DialogMenu dialog = new DialogMenu(mContext);
							dialog.setData(item.messageFrom, "置顶聊天",
									"删除该聊天",
									new DialogMenu.OnItemClickListener() {
										@Override
										public void OnItemClick(int tag) {
											dialog.dismiss();
											if (tag == 0) {
												// 置顶聊天
												String key = "forum_chat_top_"
														+ item.messageFromId;
												// Stores the current time in milliseconds under the
												// chat's key, so this chat moves to the top on the
												// next sortData and stays pinned across reloads.
												Commons.insertOrReplaceCommon(
														mContext, key, String
																.valueOf(System
																		.currentTimeMillis()));
												sortData();
											} else {
												// The server delete runs in the background while the
												// row is dropped from mChatList immediately, without
												// waiting for the result.
												new DeleteChatTask()
														.execute(new String[] { item.messageFromId });
												// 删除聊天
												mChatList.remove(realPositon);
												sortData();
											}
										}
									});
							dialog.show();
						}
						// Returning true consumes the long press, so the ordinary item click does
						// not fire as well.
						return true;
					}
				});
	}

	private void initPullToRefresh() {
		// Both edges are enabled. The header labels belong to pull-down refresh, and the footer
		// labels to pull-up, which only closes its indicator.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(this);
		mListView
				.getLoadingLayoutProxy(true, false)
				.setRefreshingLabel(getResources().getString(R.string.refreshing));
		mListView
				.getLoadingLayoutProxy(true, false)
				.setPullLabel(getResources().getString(R.string.pull_to_refresh));
		mListView
				.getLoadingLayoutProxy(true, false)
				.setReleaseLabel(getResources().getString(R.string.release_to_refresh));
		mListView
				.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel(getResources().getString(R.string.loading));
		mListView
				.getLoadingLayoutProxy(false, true)
				.setPullLabel(getResources().getString(R.string.pull_to_load));
		mListView
				.getLoadingLayoutProxy(false, true)
				.setReleaseLabel(getResources().getString(R.string.release_to_load));
	}

	/**
	 * Pass true for the first load and for retries from the fail layout. Pull-down passes false so
	 * the current list stays visible while it refreshes.
	 */
	public void getData(boolean needShowLoadingWidget) {
		if (needShowLoadingWidget) {
			mLoadingWidget.setVisibility(View.VISIBLE);
			mLoadingWidget.showLoadingLayout("加载中...");
		}
		new GetChatListTask().execute();
	}

	public void sortData() {
		// Sorting before notifyDataSetChanged redraws rows in their new order, and the unread
		// check sees the same final list.
		Collections.sort(mChatList, mComparator);
		mAdapter.notifyDataSetChanged();
		checkNewMessage();
	}

	public void checkNewMessage() {
		// Fires the listener once for each item whose isNew is "1". Three unread chats give three
		// callbacks, and none give no call at all.
		for (ForumChatItem item : mChatList) {
			if (item.isNew.equals("1")) {
				if (mOnReceiveNewMessageListener != null) {
					mOnReceiveNewMessageListener.onReceiveNewMessage();
				}
			}
		}
	}

	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		mOnItemClickListener = itemClickListener;
	}

	public void setOnReceiveNewMessageListener(
			OnReceiveNewMessageListener onReceiveNewMessageListener) {
		mOnReceiveNewMessageListener = onReceiveNewMessageListener;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		getData(false);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-up loads nothing; the delayed post only closes the footer indicator after 500 ms.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mListView.onRefreshComplete();
			}
		}, 500);
	}

	private class ListViewAdapter extends BaseAdapter {
		private List<ForumChatItem> mDataList;

		public ListViewAdapter(List<ForumChatItem> list) {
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
			// A recycled row reuses the ViewHolder stored in its tag, which saves repeating the
			// findViewById lookups.
			if (convertView == null) {
				convertView = View.inflate(getContext(),
						R.layout.forum_chat_item, null);
				viewHolder = new ViewHolder();
				viewHolder.avatarImageView = (ImageView) convertView
						.findViewById(R.id.avatar_imageview);
				viewHolder.noticeImageView = (ImageView) convertView
						.findViewById(R.id.notice_imageview);
				viewHolder.nameTextView = (TextView) convertView
						.findViewById(R.id.name_textview);
				viewHolder.messageTextView = (TextView) convertView
						.findViewById(R.id.message_textview);
				viewHolder.timeTextView = (TextView) convertView
						.findViewById(R.id.time_textview);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ForumChatItem forumChatItem = mDataList.get(position);
			// Only an avatar URL that passes verification is loaded, with the default avatar as
			// the placeholder; any other value shows the default avatar directly.
			if (Commons.verifyURL(forumChatItem.avatar)) {
				ForumHelper.setImageWithUrl(getContext(), viewHolder.avatarImageView,
						forumChatItem.avatar, R.drawable.noavatar_middle);
			} else {
				viewHolder.avatarImageView
						.setImageResource(R.drawable.noavatar_middle);
			}
			viewHolder.nameTextView.setText(forumChatItem.messageFrom);
			// A null or empty message shows a fixed placeholder text. Otherwise the message is
			// rendered as HTML.
			if (forumChatItem.message != null
					&& !forumChatItem.message.isEmpty()) {
				viewHolder.messageTextView.setText(Html
						.fromHtml(forumChatItem.message));
			} else {
				viewHolder.messageTextView.setText("[表情或其他内容]");
			}
			// Date and time are joined with a space before conversion, so
			// ForumHelper.convertChatTime receives a single combined string.
			String time = forumChatItem.date + " " + forumChatItem.time;
			time = ForumHelper.convertChatTime(time);
			viewHolder.timeTextView.setText(time);
			if (forumChatItem.isNew.equals("1")) {
				viewHolder.noticeImageView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.noticeImageView.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	class ViewHolder {
		public ImageView avatarImageView;
		public ImageView noticeImageView;
		public TextView nameTextView;
		public TextView messageTextView;
		public TextView timeTextView;
	}

	private class GetChatListTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				// Waits 300 ms before sending the request. An interruption is only logged, and the
				// request still goes out.
				Thread.sleep(300);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String url = ForumUrlHelper.chatListUrl(getContext());
			return ForumUrlHelper.doHttpWithCookieAndTry(mContext, url, null, 0);
		}

		@Override
		protected void onPostExecute(String result) {
			// Closes the refresh indicator first so it ends for every outcome. On a null result
			// the fail layout is shown when nothing is listed yet or the loading layout is up.
			mListView.onRefreshComplete();
			if (result != null) {
				LogHelper.i(TAG, result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONObject resultObject = jsonObject
							.optJSONObject("result");
					// If the result object is missing, optInt is called on null and throws
					// NullPointerException, which the catch below turns into the fail layout.
					int code = resultObject.optInt("code");
					if (200 == code) {
						// On success the old list is cleared before pmlist is parsed. A 200
						// response with an empty pmlist therefore shows the empty layout rather
						// than stale chats.
						mChatList.clear();
						mAdapter.notifyDataSetChanged();
						JSONArray pmlistArray = jsonObject
								.optJSONArray("pmlist");
						if (pmlistArray != null && pmlistArray.length() != 0) {
							for (int i = 0; i < pmlistArray.length(); i++) {
								JSONObject jsonObject1 = pmlistArray
										.getJSONObject(i);
								ForumChatItem item = new ForumChatItem(jsonObject1);
								mChatList.add(item);
							}
							sortData();
							mLoadingWidget.setVisibility(View.INVISIBLE);
							mListView.setVisibility(View.VISIBLE);
						} else {
							mListView.setVisibility(View.INVISIBLE);
							mLoadingWidget.setVisibility(View.VISIBLE);
							mLoadingWidget.showEmptyLayout("空空如也，快找人聊天吧");
						}
					} else {
						mListView.setVisibility(View.INVISIBLE);
						mLoadingWidget.setVisibility(View.VISIBLE);
						mLoadingWidget
								.showFailLayout(new OnTouchListener() {
									@Override
									public boolean onTouch(View v, MotionEvent event) {
										// Retries on ACTION_DOWN only, showing the loading
										// overlay. Returning true consumes the rest of the
										// gesture.
										switch (event.getAction()) {
											case MotionEvent.ACTION_DOWN: {
												getData(true);
												break;
											}
										}
										return true;
									}
								});
					}
				} catch (Exception e) {
					// A parse error partway through pmlist leaves the items already added in
					// mChatList, unsorted, while the overlay hides the list.
					e.printStackTrace();
					mAdapter.notifyDataSetChanged();
					mListView.setVisibility(View.INVISIBLE);
					mLoadingWidget.setVisibility(View.VISIBLE);
					mLoadingWidget
							.showFailLayout(new OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									switch (event.getAction()) {
										case MotionEvent.ACTION_DOWN: {
											getData(true);
											break;
										}
									}
									return true;
								}
							});
				}
			} else if (mChatList.isEmpty() || mLoadingWidget.getVisibility() == View.VISIBLE) {
				mListView.setVisibility(View.INVISIBLE);
				mLoadingWidget.setVisibility(View.VISIBLE);
				mLoadingWidget
						.showFailLayout(new OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								switch (event.getAction()) {
									case MotionEvent.ACTION_DOWN: {
										getData(true);
										break;
									}
								}
								return true;
							}
						});
			}
		}
	}

	private class DeleteChatTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// params[0] is the other user's id, passed in from the long-press menu.
			String url = ForumUrlHelper.deleteMessageUrl(getContext(), params[0]);
			return ForumUrlHelper.doHttpWithCookieAndTry(mContext, url, null, 0);
		}

		@Override
		protected void onPostExecute(String result) {
			// Only a 200 code shows a tip. A null result, another code or a parse error ends
			// silently, and the row has already been removed locally.
			if (result != null) {
				LogHelper.i(TAG, result);
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONObject resultObject = jsonObject
							.optJSONObject("result");
					int code = resultObject.optInt("code");
					if (200 == code) {
						Commons.showTips(mContext, "删除聊天成功");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public interface OnReceiveNewMessageListener {
		/**
		 * Called from checkNewMessage once for each unread chat found after a sort.
		 */
		void onReceiveNewMessage();
	}

	public interface OnItemClickListener {
		/**
		 * Receives the tapped chat's user id, display name and avatar URL.
		 */
		void onItemClick(String uid, String userName, String userAvaterUrl);
	}
}
