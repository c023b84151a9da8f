/*
 * Shows the ten highest-id rows of the my_message table as a list, where the user can open a
 * message or enter an edit mode to select and delete messages. onResume reloads rows through
 * queryMessageItem into mDbItemList and copies them into mMsgItemList, which the adapter renders.
 * Selection lives in each MessageItem's flag field, which the row button, item click, select-all
 * and delete handlers all read and write. mIsEdit decides whether a click toggles that flag or
 * opens the detail screen. onCreate must create the lists before initView builds the adapter, and
 * find the views before setListener attaches to them.
 */
package com.netease.gameservice.ui.activity;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.MessageItem;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyMessageActivity extends BaseActivity implements View.OnClickListener {


	@SuppressWarnings("unused")
	private static final String TAG = MyMessageActivity.class.getSimpleName();


	private LinearLayout mBackBtn;

	private ListView mListView;

	private ListViewAdapter mAdapter;

	private RelativeLayout mDeleteLayout;

	private TextView mEditTv;
	private TextView mEmptyHintTv;
	private RelativeLayout mSelectAllLayout;
	private ImageButton mSelectAllImageButton;
	/**
	 * When true, rows show their select button and clicks toggle an item's flag instead of opening
	 * the message.
	 */
	private boolean mIsEdit = false;
	/**
	 * Rows the adapter renders; every change to it is followed by notifyDataSetChanged so the
	 * ListView redraws.
	 */
	private List<MessageItem> mMsgItemList;

	/**
	 * Rows from the latest queryMessageItem call, cleared and refilled each time it runs.
	 */
	private List<MessageItem> mDbItemList;


	/**
	 * Reads mMsgItemList and mIsEdit of the enclosing activity directly, so its output changes
	 * whenever those change.
	 */
	private class ListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mMsgItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return mMsgItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they shift when rows are removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cv = convertView;
			ViewHolder holder = null;
			// A recycled view is reused only if it carries a ViewHolder tag; otherwise a fresh row
			// is inflated.
			if (cv == null || cv.getTag() == null) {
				cv = mInflater.inflate(R.layout.my_message_listview_item, parent, false);
				holder = new ViewHolder(cv);
				cv.setTag(holder);
			} else {
				holder = (ViewHolder) cv.getTag();
			}
			MessageItem item = (MessageItem) getItem(position);

			 // A new ImageLoader is built on each bind, but it uses the application's shared
			 // request queue and image cache.
			 ImageLoader imageLoader = new ImageLoader(((GameServiceApplication)MyMessageActivity.this.getApplication()).getVolleyRequestQueue(),
			 ((GameServiceApplication)MyMessageActivity.this.getApplication()).getImageCache());
			if (item != null) {
				// Type 0 messages get the fixed localized title, written into the item itself, so
				// the detail screen later receives that title too.
				if (item.type == 0) {
					item.title = getResources().getString(R.string.message_title);
				}
				holder.titleTv.setText(item.title);
				// The brief may contain <br> tags; "a<br>b" is shown as two lines.
				String text = item.brief.replaceAll("<br>", "\n");
				holder.textTv.setText(text);
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.iconIv,
						R.drawable.default_icon_background, R.drawable.default_icon_background);
				// A valid URL is fetched with the default background as both placeholder and error
				// image; anything else shows the system-message icon.
				if(Commons.verifyURL(item.imgUrl))
					imageLoader.get(item.imgUrl, listener);
				else
					holder.iconIv.setImageResource(R.drawable.forum_system_msg);

				// The position is kept on the button so the click listener below can find its row.
				holder.goOrDeleteBtn.setTag(position);
				// Unread titles use the normal text color, read ones grey.
				if (!item.read) {
					holder.titleTv.setTextColor(getResources().getColor(R.color.text_color));
				} else {
					holder.titleTv.setTextColor(getResources().getColor(R.color.grey_text_color));
				}

			}
			if (mIsEdit) {
				holder.goOrDeleteBtn.setVisibility(View.VISIBLE);
				if (item.flag) {

					holder.goOrDeleteBtn.setBackgroundResource(R.drawable.icon_choose_now);
					// Drawing any selected row in edit mode makes the delete bar visible.
					mDeleteLayout.setVisibility(View.VISIBLE);

				} else {
					holder.goOrDeleteBtn.setBackgroundResource(R.drawable.icon_choose_normal);
				}
			} else {
				holder.goOrDeleteBtn.setVisibility(View.GONE);
			}

			String savedMessageTime = item.ptime;
			if (savedMessageTime != null) {
				try {

					// Keeps characters 5 to 9 of the stored time; a string shorter than 10
					// characters throws, the exception is swallowed and the time text keeps its
					// previous value.
					String date = savedMessageTime.substring(5, 10);// 截取生成日期
					holder.timeTv.setText(date);

				} catch (Exception e) {

				}
			}
			// Toggles the row's flag only in edit mode and redraws the list; unlike the item click
			// handler it leaves the select-all icon as it is.
			holder.goOrDeleteBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						int pos = Integer.parseInt(v.getTag().toString());
						if (mIsEdit) {
							if (!mMsgItemList.get(pos).flag) {
								mMsgItemList.get(pos).flag = true;
							} else {
								mMsgItemList.get(pos).flag = false;
							}
							mAdapter.notifyDataSetChanged();
						}

					} catch (NumberFormatException e) {

					}
				}
			});
			return cv;
		}

		class ViewHolder {
			public TextView titleTv;
			public TextView textTv;
			public RoundedImageView iconIv;
			public TextView timeTv;
			public ImageButton goOrDeleteBtn;

			public ViewHolder(View view) {
				titleTv = (TextView) view.findViewById(R.id.tv_mymessage_item_title);
				textTv = (TextView) view.findViewById(R.id.tv_mymessage_item_text);
				timeTv = (TextView) view.findViewById(R.id.tv_message_item_time);
				iconIv = (RoundedImageView) view.findViewById(R.id.networkiv_mymessage_item_icon);
				goOrDeleteBtn = (ImageButton) view.findViewById(R.id.btn_mymessage_go);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);


		setContentView(R.layout.my_message_layout);
		initData();
		initView();
		setListener();
	}



	@Override
	protected void onResume() {
		super.onResume();

		// The list is rebuilt from the database on each resume, so read marks and deletions made
		// elsewhere show up on return.
		mMsgItemList.clear();

		queryMessageItem();
		for (int i = 0; i < mDbItemList.size(); i++) {
			mMsgItemList.add(mDbItemList.get(i));
		}
		// With no messages the edit action is hidden and the empty hint replaces the list.
		if (mMsgItemList.size() == 0) {
			mEditTv.setText("");
			mEditTv.setVisibility(View.GONE);
			setVisibility(true);// 切换到空提示界面
		} else {
			mEditTv.setText(getString(R.string.message_edit));
			mEditTv.setVisibility(View.VISIBLE);
			setVisibility(false);// 显示消息列表
		}

		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {

		// Leaving this screen always stores the "readMessage" preference as true.
		AppDataHelper.getInstance(this).putBoolean("readMessage", true);

		super.onPause();
	}

	private void initView() {

		((TextView) findViewById(R.id.titlebar_title)).setText(R.string.my_message);
		mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);

		mEditTv = (TextView) findViewById(R.id.titlebar_right_text);
		mDeleteLayout = (RelativeLayout) findViewById(R.id.rlayour_message_delete);

		mListView = (ListView) findViewById(R.id.lv_mymessage_msglist);
		mListView.setDividerHeight(0);
		mAdapter = new ListViewAdapter(this);
		mListView.setAdapter(mAdapter);
		mEmptyHintTv = (TextView) findViewById(R.id.tv_mymessage_empty_hint);
		mSelectAllImageButton = (ImageButton) findViewById(R.id.select_all_button);
		mSelectAllLayout = (RelativeLayout) findViewById(R.id.select_all_layout);
	}

	private void initData() {
		mMsgItemList = new ArrayList<MessageItem>();
		mDbItemList = new ArrayList<MessageItem>();

	}

	private void setListener() {
		mBackBtn.setOnClickListener(this);

		mEditTv.setOnClickListener(this);
		mSelectAllLayout.setOnClickListener(this);
		findViewById(R.id.delete_button).setOnClickListener(this);

		

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


				if (mIsEdit) { // 编辑状态，

					if (!mMsgItemList.get(position).flag) { // 该item未被选中，点击选中

						mMsgItemList.get(position).flag = true;
					} else { // 该item被选中，点击取消选中

						mMsgItemList.get(position).flag = false;
					}

					mAdapter.notifyDataSetChanged();

					// The select-all icon follows whether every row is now flagged.
					if (isSelectAll()) {
						mSelectAllImageButton.setBackgroundResource(R.drawable.icon_choose_now);

					} else {
						mSelectAllImageButton.setBackgroundResource(R.drawable.icon_choose_normal);

					}
				} else { // 非编辑状态，跳转到我的消息详情页

					// Opening a message marks it read in memory and in the database by id before
					// launching the detail screen.
					mDeleteLayout.setVisibility(View.GONE);
					Intent intent = new Intent();
					ComponentName comp = new ComponentName(getApplicationContext(), MessageDetailActivity.class);

					MessageItem item = (MessageItem) parent.getAdapter().getItem(position);

					mMsgItemList.get(position).read = true;
					updateFlag(getApplicationContext(), item.id + "");

					intent.putExtra("title", item.title);

					intent.putExtra("type", item.type);

					// Type 0 messages pass their brief as text; other types pass their url.
					if (item.type == 0) {
						intent.putExtra("text", item.brief);
					} else {

						intent.putExtra("url", item.url);
					}

					intent.setComponent(comp);

					startActivity(intent);

				}

			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.select_all_layout:
			onSelectAllPressed();
			break;
		case R.id.delete_button:
			onDeleteClick();
			break;
		case R.id.titlebar_right_text:
			onEditClick();
			break;
		default:
			break;
		}

	}

	/**
	 * Leaving edit mode clears every flag, resets the select-all icon and hides the delete bar;
	 * entering it only shows the bar.
	 */
	private void onEditClick() {
		if (mIsEdit) {
			mEditTv.setText(getString(R.string.message_edit));
			mIsEdit = false;
			for (MessageItem item : mMsgItemList) {
				item.flag = false;
			}

			mSelectAllImageButton.setBackgroundResource(R.drawable.icon_choose_normal);

			mDeleteLayout.setVisibility(View.GONE);

		} else {
			mEditTv.setText(getString(R.string.message_finish));

			mDeleteLayout.setVisibility(View.VISIBLE);
			mIsEdit = true;
		}

		mAdapter.notifyDataSetChanged();

	}

	/**
	 * Clears all flags if all are set, otherwise sets all of them, and updates the icon to match.
	 */
	private void onSelectAllPressed() {
		if (isSelectAll()) {

			for (MessageItem item : mMsgItemList) {
				item.flag = false;
			}
			mSelectAllImageButton.setBackgroundResource(R.drawable.icon_choose_normal);
		} else { // 至少有一个条目未被选中，全选

			for (MessageItem item : mMsgItemList) {
				item.flag = true;
			}
			mSelectAllImageButton.setBackgroundResource(R.drawable.icon_choose_now);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Deletes each flagged message by id and removes it from the list only if the database deleted
	 * a row, so rows that fail stay shown; then leaves edit mode.
	 */
	private void onDeleteClick() {

		boolean state = false;
		Iterator<MessageItem> iter = mMsgItemList.iterator();

		// Removal goes through the iterator, as removing from the list inside this loop would
		// break the iteration.
		while (iter.hasNext()) {
			MessageItem item = iter.next();
			if (item.flag) {
				state = deleteMessage(item.id + "");
				if (state) {
					iter.remove();
				}
			}
		}

		mAdapter.notifyDataSetChanged();

		mDeleteLayout.setVisibility(View.GONE);
		mEditTv.setText(getString(R.string.message_edit));
		mIsEdit = false;
		// Resets the list to fill its parent after the delete bar is hidden.
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mListView.setLayoutParams(rp);
		// An emptied list shows the empty hint; the edit action is made INVISIBLE here, whereas
		// onResume uses GONE.
		if (mMsgItemList.size() == 0) {
			setVisibility(true);
			mEditTv.setVisibility(View.INVISIBLE);
		}

	}






	/**
	 * Rows come newest id first, and the loop stops after ten items, so only the ten highest ids
	 * are kept.
	 */
	public void queryMessageItem() {
		mDbItemList.clear();
		SQLiteDatabase database = DBHelper.getDatabase(this);
		Cursor cursor = database.query("my_message", null, null, null, null, null, "id desc");
		int count = 0;// 避免显示多余10条数据
		if (cursor != null) {
			while (cursor.moveToNext() && count < 10) {

				MessageItem item = new MessageItem();
				item.id = cursor.getInt(cursor.getColumnIndex("id"));
				item.title = cursor.getString(cursor.getColumnIndex("title"));
				item.brief = cursor.getString(cursor.getColumnIndex("digest"));
				item.ptime = cursor.getString(cursor.getColumnIndex("ptime"));
				item.imgUrl = cursor.getString(cursor.getColumnIndex("img_url"));
				item.url = cursor.getString(cursor.getColumnIndex("url"));
				// A read column of 0 means unread; any other value means read.
				if (cursor.getInt(cursor.getColumnIndex("read")) == 0) {
					item.read = false;

				} else {
					item.read = true;

				}
				item.type = cursor.getInt(cursor.getColumnIndex("type"));

				mDbItemList.add(item);

				count++;
			}
			cursor.close();
		}

	}

	/**
	 * Sets read to 1 for the row with this id; returns true only if a row changed.
	 */
	public boolean updateFlag(Context context, String id) {

		ContentValues cv = new ContentValues();
		cv.put("read", 1);
		String whereClause = "id=?";
		String[] whereArgs = { id };
		SQLiteDatabase database = DBHelper.getDatabase(this);
		int result = database.update("my_message", cv, whereClause, whereArgs);
		return result != 0;

	}


	/**
	 * Counts rows whose read column is 0.
	 */
	public int getUnreadCount() {
		SQLiteDatabase database = DBHelper.getDatabase(this);
		String selection = "read=?";
		String[] selectionArgs = { "0" };
		Cursor cursor = database.query("my_message", null, selection, selectionArgs, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Returns true only if a row with this id was deleted.
	 */
	public boolean deleteMessage(String id) {
		String whereClause = "id=?";
		String[] whereArgs = { id };
		SQLiteDatabase database = DBHelper.getDatabase(this);
		int result = database.delete("my_message", whereClause, whereArgs);
		return result != 0;
	}



	/**
	 * INVISIBLE keeps the hidden view's layout space while the other view is shown.
	 */
	private void setVisibility(Boolean isEmpty) {
		if (isEmpty) {
			mListView.setVisibility(View.INVISIBLE);
			mEmptyHintTv.setVisibility(View.VISIBLE);
		} else {
			mEmptyHintTv.setVisibility(View.INVISIBLE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 判断是否全部选中
	 */
	private boolean isSelectAll() {
		// Counts flagged rows. The num > 0 test means an empty list is never all selected: 3 rows
		// with 3 flagged gives true, but 0 rows gives false, so select-all on an empty list takes
		// its set-all branch.
		int num = 0;
		for (MessageItem item : mMsgItemList) {
			if (item.flag) {
				num = num + 1;
			}
		}
		if (num > 0 && num == mMsgItemList.size()) {
			return true;
		}
		return false;
	}
}
