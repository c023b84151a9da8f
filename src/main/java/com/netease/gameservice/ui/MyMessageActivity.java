/*
 * Lists up to ten locally stored messages, newest first, and lets the user open one or select
 * several for deletion. onResume reloads the my_message table through queryMessageItem into
 * mDbItemList and copies it into mMsgItemList, the list the inner adapter renders and every click
 * handler edits. Edit mode is held in mIsEdit: in that mode row taps and the row button toggle
 * each item's flag, and onDeleteClick removes flagged rows from the table and from mMsgItemList.
 * Opening a message marks it read in memory and in the table, and onPause records a preference
 * once no unread rows remain.
 */
package com.netease.gameservice.ui;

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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyMessageActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "MyMessageActivity";
	private LinearLayout mBackBtn;
	private ImageView mEditBtn;
	private ListView mListView;
	private ListViewAdapter mAdapter;
	private RelativeLayout mDeleteLayout;
	/**
	 * Backing list for the adapter; it is rebuilt from freshly created items on every onResume, so
	 * selection flags do not survive a pause.
	 */
	private List<MessageItem> mMsgItemList;
	private List<MessageItem> mDbItemList;
	private TextView mEmptyHintTv;
	/**
	 * True while the list is in selection mode; getView shows the per-row selection button only in
	 * this state.
	 */
	private boolean mIsEdit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_message_layout);

		// initData must run before initView, because setting the adapter there makes it read
		// mMsgItemList for its count.
		initData();
		initView();
		setListener();

		LogHelper.i(TAG, "=============>onCreate");
	}

	private void initView() {
		((TextView) findViewById(R.id.titlebar_title)).setText(R.string.my_message);

		mBackBtn = (LinearLayout) findViewById(R.id.titlebar_back_btn);
		mEditBtn = (ImageButton) findViewById(R.id.titlebar_btn_1);
		mEditBtn.setBackgroundResource(R.drawable.edit_btn);
		mDeleteLayout = (RelativeLayout) findViewById(R.id.rlayour_message_delete);
		mListView = (ListView) findViewById(R.id.lv_mymessage_msglist);
		mListView.setDividerHeight(0);
		mAdapter = new ListViewAdapter(this);
		mListView.setAdapter(mAdapter);

		mEmptyHintTv = (TextView)findViewById(R.id.tv_mymessage_empty_hint);
	}

	private void initData() {
		mMsgItemList = new ArrayList<MessageItem>();
		mDbItemList = new ArrayList<MessageItem>();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The list is refilled from the database on each resume so rows reflect the stored read
		// state; with no rows the edit button is removed and the empty hint replaces the list.
		mMsgItemList.clear();
		queryMessageItem();
		for (int i = 0; i < mDbItemList.size(); i++) {
			mMsgItemList.add(mDbItemList.get(i));
		}

		if (mMsgItemList.size() == 0) {
			mEditBtn.setVisibility(View.GONE);
			setVisibility(true);
		} else {
			mEditBtn.setVisibility(View.VISIBLE);
			setVisibility(false);
		}

		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		// count() returns the rows whose read column is 0; only when none are left is the
		// readMessage preference set, so a single unread message leaves it unchanged.
		int count = count(this);
		if (count == 0) {
			AppDataHelper.getInstance(this).putBoolean("readMessage", true);
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.titlebar_btn_1:
			onEditClick();
			break;
		case R.id.rlayour_message_delete:
			onDeleteClick();
			break;
		}
	}

	private void onEditClick() {
		// Leaving edit mode clears every selection flag, hides the delete bar and restores the
		// list to full size with no bottom margin, undoing the margin the item-click handler may
		// have set.
		if (mIsEdit) {
			mEditBtn.setBackgroundResource(R.drawable.edit_btn);
			mIsEdit = false;
			for (MessageItem item:mMsgItemList) {
				item.flag = false;
			}
			mDeleteLayout.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			mListView.setLayoutParams(rp);
		} else {
			// Entering edit mode only swaps the icon; the notifyDataSetChanged below makes getView
			// show the selection buttons.
			mEditBtn.setBackgroundResource(R.drawable.finish_btn);
			mIsEdit = true;
		}
		mAdapter.notifyDataSetChanged();
	}

	private void onDeleteClick() {
		Iterator<MessageItem> iter = mMsgItemList.iterator();
		while (iter.hasNext()) {
			MessageItem item = iter.next();
			// An item leaves the list only if its flag is set and the delete reports at least one
			// removed row, so a row the table did not delete stays visible. Removing through the
			// iterator keeps the loop valid while the list shrinks.
			if (item.flag && deleteMessage(item.id + "")) {
				iter.remove();
			}
		}
		mAdapter.notifyDataSetChanged();
		// The success toast and the return to normal mode happen whether or not any item was
		// flagged.
		Tools.toast(this, this.getString(R.string.delete_succeed), 0);
		mDeleteLayout.setVisibility(View.INVISIBLE);
		mEditBtn.setBackgroundResource(R.drawable.edit_btn);
		mIsEdit = false;
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mListView.setLayoutParams(rp);
		// When the last item is gone the empty hint is shown and the edit button hidden; INVISIBLE
		// keeps its space, unlike the GONE used in onResume.
		if (mMsgItemList.size() == 0) {
			setVisibility(true);
			mEditBtn.setVisibility(View.INVISIBLE);
		}
	}

	private void setListener() {
		mBackBtn.setOnClickListener(this);
		mEditBtn.setOnClickListener(this);
		mDeleteLayout.setOnClickListener(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In edit mode a tap toggles the item's flag and then counts flagged items: with
				// zero the delete bar is hidden and the list fills its parent; otherwise the list
				// gets a bottom margin of bottom_deletelayout_height, leaving room for the bar.
				// The bar itself is made visible in getView when it draws a flagged item.
				if (mIsEdit) {
					if (!mMsgItemList.get(position).flag) {
						mMsgItemList.get(position).flag = true;
					} else {
						mMsgItemList.get(position).flag = false;
					}
					mAdapter.notifyDataSetChanged();

					int i = 0;
					for (MessageItem item:mMsgItemList) {
						if (item.flag) {
							i++;
						}
					}

					RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
					if (i == 0) {
						mDeleteLayout.setVisibility(View.INVISIBLE);
					} else {
						rp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.bottom_deletelayout_height);
					}
					mListView.setLayoutParams(rp);
				} else {
					// Outside edit mode a tap marks the message read in memory and in the table,
					// then opens MessageDetailActivity; type 0 messages pass their brief as text,
					// others pass their url.
					mDeleteLayout.setVisibility(View.INVISIBLE);
					Intent intent = new Intent();
					ComponentName comp = new ComponentName(getApplicationContext(),MessageDetailActivity.class);
					MessageItem item = (MessageItem) parent.getAdapter().getItem(position);
					mMsgItemList.get(position).read = true;
					updateFlag(getApplicationContext(),item.id+"");
					intent.putExtra("title", item.title);
					intent.putExtra("type", item.type);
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

	/**
	 * Reads rows ordered by id descending and stops after ten, so only the ten highest ids are
	 * listed; any non-zero read column maps to true. The cursor is closed after the loop.
	 */
	public void queryMessageItem() {
		mDbItemList.clear();
		SQLiteDatabase db = DBHelper.getDatabase(this);
		Cursor cursor = db.query("my_message", null, null, null, null, null, "id desc");
		if (cursor != null) {
			int count = 0;
			int size = 10;
			while (cursor.moveToNext() && count < size) {
				MessageItem item = new MessageItem();
				item.id = cursor.getInt(cursor.getColumnIndex("id"));
				item.title = cursor.getString(cursor.getColumnIndex("title"));
				item.brief = cursor.getString(cursor.getColumnIndex("digest"));
				item.ptime = cursor.getString(cursor.getColumnIndex("ptime"));
				item.imgUrl = cursor.getString(cursor.getColumnIndex("img_url"));
				item.url = cursor.getString(cursor.getColumnIndex("url"));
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
	 * Sets read to 1 for the given id and returns whether any row was updated.
	 */
	public boolean updateFlag(Context context, String id) {
		ContentValues cv = new ContentValues();
		cv.put("read", 1);

		SQLiteDatabase db = DBHelper.getDatabase(this);
		return db.update("my_message", cv, "id=?", new String[]{id}) != 0;
	}

	/**
	 * Returns how many rows have a read column equal to 0.
	 */
	public int count(Context context) {
		SQLiteDatabase db = DBHelper.getDatabase(this);
		Cursor cursor = db.query("my_message", null, "read=?", new String[]{"0"}, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Returns true when at least one row with this id was deleted, which onDeleteClick uses to
	 * decide whether to drop the item from the list.
	 */
	public boolean deleteMessage(String id) {
		final String where = "id=?";
		final String[] whereArgs = { id };
		int result = DBHelper.getDatabase(this).delete("my_message", where, whereArgs);
		return result == 0 ? false : true;
	}

	/**
	 * Shows either the list or the empty hint, never both.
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
			// Row ids are positions, not message ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			ViewHolder holder = null;
			// A recycled row is reused only if it carries a ViewHolder tag; otherwise a new row is
			// inflated and tagged.
			if (convertView != null && convertView.getTag() != null) {
				v = convertView;
				holder = (ViewHolder) convertView.getTag();
			} else {
				v = mInflater.inflate(R.layout.my_message_listview_item, parent, false);
				holder = new ViewHolder(v);
				v.setTag(holder);
			}

			MessageItem item = (MessageItem) getItem(position);

			final ImageLoader imageLoader = new ImageLoader(((GameServiceApplication) getApplication())
					.getVolleyRequestQueue(),((GameServiceApplication) getApplication()).getImageCache());

			if (item != null) {
				if (item.type == 0) {
					// Type 0 messages get the fixed message_title string as title, written onto
					// the item itself, so the same title is later passed to the detail screen.
					item.title = getResources().getString(R.string.message_title);
				}
				holder.titleTv.setText(item.title);
				// Each <br> in the brief becomes a line break in the text view.
				String text = item.brief.replaceAll("<br>", "\n");
				holder.textTv.setText(text);

				ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.iconIv,
						R.drawable.default_icon_background,R.drawable.default_icon_background);
				// A valid image URL loads through Volley with the default background as
				// placeholder and error image; any other value shows the built-in message icon.
				if (Tools.verifyURL(item.imgUrl)) {
					imageLoader.get(item.imgUrl, listener);
				} else {
					holder.iconIv.setImageResource(R.drawable.my_message_icon);
				}

				// The button's tag stores the row position so the click listener below knows which
				// item to toggle.
				holder.goOrDeleteBtn.setTag(position);
			}

			// Unread titles use text_color, read ones grey_text_color.
			if (!item.read) {
				holder.titleTv.setTextColor(getResources().getColor(R.color.text_color));
			} else {
				holder.titleTv.setTextColor(getResources().getColor(R.color.grey_text_color));
			}
			
			if (mIsEdit) {
				holder.goOrDeleteBtn.setVisibility(View.VISIBLE);
				// Drawing any flagged row in edit mode reveals the delete bar.
				if (item.flag) {
					holder.goOrDeleteBtn.setBackgroundResource(R.drawable.chose_current);
					mDeleteLayout.setVisibility(View.VISIBLE);
				} else {
					holder.goOrDeleteBtn.setBackgroundResource(R.drawable.chose);
				}
			} else {
				holder.goOrDeleteBtn.setVisibility(View.GONE);
			}

			String savedMessageTime = item.ptime;
			if (savedMessageTime != null) {
				try {
					// Characters 5 to 9 of ptime are shown; a shorter string throws, the exception
					// is ignored and the time text is left as it was.
					String date = savedMessageTime.substring(5,10);
					holder.timeTv.setText(date);
				} catch (Exception e) {
				}
			}

			holder.goOrDeleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Toggles the same flag as a row tap in edit mode, but does not change the
					// delete bar visibility or the list margin itself.
					int pos = Integer.parseInt(view.getTag().toString());
					if (mIsEdit) {
						if (!mMsgItemList.get(pos).flag) {
							mMsgItemList.get(pos).flag = true;
						} else {
							mMsgItemList.get(pos).flag = false;
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			});

			return v;
		}

		class ViewHolder {
			public TextView titleTv;
			public TextView textTv;
			public TextView timeTv;
			public RoundedImageView iconIv;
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
}
