/*
 * Shows a search screen over the games whose ids are stored in app preferences, and returns the
 * chosen game to the calling activity. onCreate builds the views and then loads the game subset
 * into a ForumSortListView. Each edit of the search field calls filterData, which narrows that
 * subset, sorts the matches with PinyinComparator and toggles the list, the no-match hint and the
 * clear icon. A tap on a list item sets the game id as the result code, puts the name in the
 * intent and finishes.
 */
package com.netease.gameservice.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.ui.widget.ForumSortListView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.CharacterParser;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ForumMoreActivity extends Activity {
    private static final String TAG = ForumMoreActivity.class.getSimpleName();
    private EditText mEditText;
    private ForumSortListView mSearchListView;
    /**
     * Games picked in initData; filterData always filters this full list, never an earlier
     * filtered result.
     */
    private List<GameItem> mGameList;
    private ImageView mClearIv;
    private TextView mHintTv;
    private CharacterParser mCharacterParser;
    private PinyinComparator mPinyinComparator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_more_layout);
        // initView must run first, since initData hands its list to mSearchListView.
        initView();
        initData();
    }

    private void initView() {
        LinearLayout llBack = (LinearLayout) this.findViewById(R.id.titlebar_back_btn);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForumMoreActivity.this.onBackPressed();
            }
        });

        TextView titleTv = (TextView) this.findViewById(R.id.titlebar_title);
        titleTv.setText(this.getResources().getString(R.string.forum_more_forum));

        mEditText = (EditText) this.findViewById(R.id.et_forum_search);
        mEditText.setFocusableInTouchMode(true);
        mEditText.requestFocus();
        mEditText.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change refilters with the whole current text, so deleting characters widens
                // the matches again.
                filterData(s.toString());
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                LogHelper.i(TAG, "");
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSearchListView = (ForumSortListView) this.findViewById(R.id.slv_forum_search_game);
        mSearchListView.setShowAllLetters(true);
        mSearchListView.setShowChoose(true);
        OnItemClickInterface onItemClickInterface = new OnItemClickInterface();
        mSearchListView.setOnItemClickInterface(onItemClickInterface);

        mClearIv = (ImageView)this.findViewById(R.id.iv_forum_search_clear);
        mClearIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditText.setText("");
            }
        });
        mHintTv = (TextView)this.findViewById(R.id.tv_forum_search_nothing_hint);
    }

    /**
     * Reads the comma-separated ids stored under "forum_dingzhi_game_ids"; if none are stored,
     * mGameList stays empty and so does the list.
     */
    private void initData() {
        GameServiceApplication mAppObj = (GameServiceApplication) getApplicationContext();
        List<GameItem> gameList = mAppObj.getGameList();
        mGameList = new ArrayList<GameItem>();
        String ids = AppDataHelper.getInstance(this).getString("forum_dingzhi_game_ids", null);
        if (ids != null) {
            String[] items = ids.split(",");
            // Only the first 10 stored ids are matched against the game list
            for (int i = 0; i < items.length && i < 10; i++) {
                for (int j = 0; j < gameList.size(); j++) {
                    // Ids are compared as text, so " 7" with a space would not match game 7.
                    if (items[i].equals(Integer.toString(gameList.get(j).id))) {
                        mGameList.add(gameList.get(j));
                        break;
                    }
                }
            }
        }

        // filterData uses this parser and comparator, so it can only work once initData has run.
        mCharacterParser = CharacterParser.getInstance();
        mPinyinComparator = new PinyinComparator();

        mSearchListView.setDataList(mGameList);

    }

    private void filterData(String filterStr) {
        List<GameItem> list = new ArrayList<GameItem>();

        // Empty text hides the list, the hint and the clear icon rather than showing every game.
        if (TextUtils.isEmpty(filterStr)) {
            mSearchListView.setVisibility(View.INVISIBLE);
            mHintTv.setVisibility(View.INVISIBLE);
            mClearIv.setVisibility(View.GONE);
        } else {
            list.clear();
            for (GameItem item : mGameList) {
                String name = item.name;
                // A name matches if it contains the text, case-sensitively, or if the string
                // getSelling returns for it starts with the text; "ab" matches a name "xaby".
                if (name.indexOf(filterStr.toString()) != -1
                        || mCharacterParser.getSelling(name).startsWith(filterStr.toString())) {
                    list.add(item);
                }
            }

            // With no match, the clear icon keeps whatever visibility it had before.
            if (list.size() == 0) {
                mHintTv.setVisibility(View.VISIBLE);
                mSearchListView.setVisibility(View.INVISIBLE);
            } else {
                // Sorting happens on the filtered copy, so mGameList keeps its stored-id order.
                Collections.sort(list, mPinyinComparator);
                mClearIv.setVisibility(View.VISIBLE);
                mHintTv.setVisibility(View.INVISIBLE);
                mSearchListView.setVisibility(View.VISIBLE);
                mSearchListView.setDataList(list);
            }
        }
    }

    class OnItemClickInterface implements ForumSortListView.OnItemClickInterface {
        @Override
        public void onItemClick(int id, String name) {
            // The game id becomes the result code; the second call, made with the intent, is the
            // one whose data the caller receives.
            ForumMoreActivity.this.setResult(id);
            // The name is added to this activity's own launching intent, which is then passed back
            // as the result data.
            Intent intent = getIntent();
            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            intent.putExtras(bundle);
            ForumMoreActivity.this.setResult(id, intent);
            finish();
        }
    }
}
