/*
 * Lets the user filter the application's game list by typed text and hand a chosen game back to
 * the caller. Every text change runs filterData, which keeps games whose name contains the text or
 * whose getSelling form starts with it, sorts the matches with PinyinComparator and passes them to
 * the ForumSortListView. Empty text hides the list, the hint and the clear icon. Tapping a result
 * finishes the activity with that item's id as the result code.
 */
package com.netease.gameservice.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.widget.ForumSortListView;
import com.netease.gameservice.util.CharacterParser;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ForumSearchActivity extends Activity {

	private static final String TAG = ForumSearchActivity.class
			.getSimpleName();

	private ForumSortListView mSearchListView;
	private EditText mEditText;
	private TextView mHintTv;
	private LinearLayout mBackLayout;
	private ImageView mClearIv;

	/**
	 * Game list taken from the application and read again on every keystroke; filterData never
	 * changes it and puts matches into a new list.
	 */
	private List<GameItem> mGameList;
	private CharacterParser mCharacterParser;
	private PinyinComparator mPinyinComparator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_search_layout);
		initView();
		initData();
	}

	private void initView() {
		mEditText = (EditText) findViewById(R.id.et_forum_search);
		// Focus goes to the search box as soon as the screen opens, so typing can start without a
		// tap.
		mEditText.setFocusableInTouchMode(true);
		mEditText.requestFocus();
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filters again on every change, deletions included, so the list always matches
				// the current text.
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				LogHelper.i(TAG, "");

			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});
		mSearchListView = (ForumSortListView) findViewById(R.id.slv_forum_search_game);
		mSearchListView.setItemClickType(1);
		OnItemClickInterface onItemClickInterface = new OnItemClickInterface();
		mSearchListView.setOnItemClickInterface(onItemClickInterface);
		mClearIv = (ImageView) findViewById(R.id.iv_forum_search_clear);
		mClearIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires onTextChanged with an empty string, and filterData then
				// hides the list, the hint and this button.
				mEditText.setText("");
			}
		});
		mBackLayout = (LinearLayout) findViewById(R.id.searchbar_back_btn);
		mBackLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The soft keyboard is hidden through the focused view's window token before going
				// back.
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				onBackPressed();
			}
		});
		mHintTv = (TextView) findViewById(R.id.tv_forum_search_nothing_hint);
	}

	private void initData() {
		GameServiceApplication app = (GameServiceApplication) getApplicationContext();
		mGameList = app.getGameList();
		mCharacterParser = CharacterParser.getInstance();
		mPinyinComparator = new PinyinComparator();

	}

	/**
	 * Builds the match list from scratch on each call. Matching is case-sensitive: a game named
	 * "Abc" matches "b" by substring, but matches "a" only if getSelling("Abc") starts with "a".
	 */
	private void filterData(String filterStr) {
		List<GameItem> filterDateList = new ArrayList<GameItem>();

		if (TextUtils.isEmpty(filterStr)) {
			mSearchListView.setVisibility(View.INVISIBLE);
			mHintTv.setVisibility(View.INVISIBLE);
			mClearIv.setVisibility(View.GONE);
		} else {
			filterDateList.clear();
			for (GameItem gameItem : mGameList) {
				String name = gameItem.name;
				if (name.indexOf(filterStr.toString()) != -1
						|| mCharacterParser.getSelling(name).startsWith(
								filterStr.toString())) {
					filterDateList.add(gameItem);
				}
			}

			// With no match the hint is shown and the list hidden; the clear icon keeps whatever
			// visibility it had.
			if (filterDateList.size() == 0) {
				mHintTv.setVisibility(View.VISIBLE);
				mSearchListView.setVisibility(View.INVISIBLE);
			} else {
				mHintTv.setVisibility(View.INVISIBLE);
				// Matches are sorted by mPinyinComparator before display, so their order doesn't
				// follow mGameList.
				Collections.sort(filterDateList, mPinyinComparator);
				mClearIv.setVisibility(View.VISIBLE);
				mSearchListView.setVisibility(View.VISIBLE);
				mSearchListView.setDataList(filterDateList);
			}
		}
	}

	class OnItemClickInterface implements ForumSortListView.OnItemClickInterface {

		@Override
		public void onItemClick(int id, String name) {
			// The clicked item's id becomes the result code; the name argument isn't passed back.
			setResult(id);
			finish();
		}

	}

}
