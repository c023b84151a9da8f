/*
 * Shows the user's own forum posts as ForumMyPostX32 items in two tabs, sent posts and replies,
 * each in its own list view, plus a third list view for search results, all inflated from
 * forum_my_posts_layout_x32. Each batch the sent-posts list loads is copied into mPostList through
 * a callback, and every edit in the search box filters that copy locally into the results view.
 * mSend records the selected tab and mSearching records whether the search overlay is open. Back
 * navigation checks mSearching first, so an open search is always closed before the activity
 * finishes.
 */
package com.netease.gameservice.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumMyPostX32;
import com.netease.gameservice.ui.widget.ClearEditText;
import com.netease.gameservice.ui.widget.ForumMyPostListViewX32;
import com.netease.gameservice.util.CharacterParser;
import com.netease.gameservice.util.PinyinComparator;

import java.util.ArrayList;
import java.util.List;

public class ForumMyPostsActivityX32 extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ForumMyPostsActivityX32.class.getSimpleName();

    /**
     * mSend starts true for the sent tab and makes repeated taps on the current tab do nothing.
     * mSearching routes back presses to hideSearch instead of finishing.
     */
    private boolean mSearching, mSend;
    private RelativeLayout mSearchBtn, mSearchLayout;
    private RelativeLayout mSearchBar;
    private TextView mSendedTv, mRepliesTv;
    private View mLine1, mLine2;
    private LinearLayout mContentLayout;
    private LinearLayout mSearchBarBackLayout;
    private ClearEditText mClearEditText;
    private PinyinComparator mPinyinComparator;
    private CharacterParser mCharacterParser;
	private InputMethodManager mInputMethodManager;
    private ForumMyPostListViewX32 mPostListView1, mPostListView2, mPostListView3;
    private String mAvatarUrl, mUserName;
    /**
     * Holds the items most recently loaded by the sent-posts view, and is the only data filterData
     * searches. Until the first load it is empty, so every search returns nothing.
     */
    private List<ForumMyPostX32> mPostList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_my_posts_layout_x32);
        LinearLayout goBackLayout = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        goBackLayout.setOnClickListener(this);
        TextView titleTv = (TextView) findViewById(R.id.titlebar_title);
        titleTv.setText(getResources().getString(R.string.forum_user_center_my_posts));

        mSearchBtn = (RelativeLayout) findViewById(R.id.titlebar_right_2);
        ImageView img2 = (ImageView) findViewById(R.id.titlebar_right_2_image);
        img2.setBackgroundResource(R.drawable.search);
        mSearchBtn.setVisibility(View.VISIBLE);
        mSearchBtn.setOnClickListener(this);

        RelativeLayout sendedPost = (RelativeLayout) findViewById(R.id.rlayout_forum_my_posts_sended);
        sendedPost.setOnClickListener(this);
        RelativeLayout replies = (RelativeLayout) findViewById(R.id.rlayout_forum_my_posts_replies);
        replies.setOnClickListener(this);

        mSearchBarBackLayout = (LinearLayout)findViewById(R.id.searchbar_back_btn);
        mSearchBarBackLayout.setOnClickListener(this);
        mClearEditText = (ClearEditText) findViewById(R.id.cet_forum_my_post_search);
        mSearchBar = (RelativeLayout)findViewById(R.id.rlayout_search_bar);
        mSendedTv = (TextView) findViewById(R.id.tv_forum_my_posts_sended);
        mRepliesTv = (TextView) findViewById(R.id.tv_forum_my_posts_replies);
        mLine1 = (View) findViewById(R.id.v_forum_my_posts_tab_line1);
        mLine2 = (View) findViewById(R.id.v_forum_my_posts_tab_line2);
        // The second tab's underline is hidden at start, in line with mSend = true below.
        mLine2.setVisibility(View.INVISIBLE);
        mContentLayout = (LinearLayout) findViewById(R.id.llayout_forum_my_post_content);
        mSearchLayout = (RelativeLayout) findViewById(R.id.rlayout_my_post_search);
        mPostListView1 = (ForumMyPostListViewX32) findViewById(R.id.my_post_list1);
        mPostListView2 = (ForumMyPostListViewX32) findViewById(R.id.my_post_list2);
        mPostListView3 = (ForumMyPostListViewX32) findViewById(R.id.my_post_list3);

        mSend = true;
        mSearching = false;
		mInputMethodManager = (InputMethodManager) mClearEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // A missing extra comes back as null from getStringExtra and is handed as is to each list
        // view.
        mAvatarUrl = getIntent().getStringExtra("avatar_uc");
        mUserName = getIntent().getStringExtra("username");
        // The sent and results views are both set up with type 0 and differ only in the final
        // boolean, which is false for the results view.
        mPostListView1.initWithType(0, mAvatarUrl, mUserName, true);
        mPostListView2.initWithType(1, mAvatarUrl, mUserName, true);
        mPostListView3.initWithType(0, mAvatarUrl, mUserName, false);

        mCharacterParser = CharacterParser.getInstance();
        mPinyinComparator = new PinyinComparator();
        // Each text change triggers a full refilter, so results always reflect the current field
        // contents.
        mClearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // This list must exist before the callback registered next can fill it.
        mPostList = new ArrayList<>();

        mPostListView1.setAfterGotDataInterface(new ForumMyPostListViewX32.AfterGotDataInterface(){
            @Override
            public void afterGotData(List<ForumMyPostX32> postList) {
                // Each delivery replaces the previous contents rather than adding to them. For
                // example, loading 8 items and then 3 leaves 3.
                mPostList.clear();
                for (ForumMyPostX32 forumPost : postList) {
                    mPostList.add(forumPost);
                }
            }
        });

        mPostListView1.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the sent-posts list removes the search bar. The listener returns false,
                // so the list still receives the touch for scrolling and item clicks.
                mSearchBar.setVisibility(View.GONE);
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchbar_back_btn:
                hideSearch();
                break;
            case R.id.rlayout_forum_my_posts_sended:
                // Returning to the sent tab brings back the search button that the replies tab
                // removed.
                if (!mSend) {
                    mSendedTv.setTextColor(getResources().getColor(R.color.forum_tab_select_color));
                    mLine1.setVisibility(View.VISIBLE);
                    mRepliesTv.setTextColor(getResources().getColor(R.color.forum_tab_unselect_color));
                    mLine2.setVisibility(View.INVISIBLE);
                    mPostListView1.setVisibility(View.VISIBLE);
                    mPostListView2.setVisibility(View.INVISIBLE);
                    mSearchBtn.setVisibility(View.VISIBLE);
                    mSend = true;
                }
                break;
            case R.id.rlayout_forum_my_posts_replies:
                if (mSend) {
                    mSendedTv.setTextColor(getResources().getColor(R.color.forum_tab_unselect_color));
                    mLine1.setVisibility(View.INVISIBLE);
                    mRepliesTv.setTextColor(getResources().getColor(R.color.forum_tab_select_color));
                    mLine2.setVisibility(View.VISIBLE);
                    mPostListView1.setVisibility(View.INVISIBLE);
                    mPostListView2.setVisibility(View.VISIBLE);
                    // Search is not offered on the replies tab, so both its button and bar are
                    // taken out of the layout.
                    mSearchBtn.setVisibility(View.GONE);
                    mSearchBar.setVisibility(View.GONE);
                    mSend = false;
                }
                break;
            case R.id.titlebar_back_btn:
                // Sharing onBackPressed gives the title arrow the same close-search-first
                // behaviour as the system back key.
                onBackPressed();
                break;
            case R.id.titlebar_right_2:
                // The search layout replaces the content layout, which goes INVISIBLE and so still
                // occupies its space. The soft keyboard is then requested for the search field.
                mSearchBar.setVisibility(View.VISIBLE);
                mSearchLayout.setVisibility(View.VISIBLE);
                mContentLayout.setVisibility(View.INVISIBLE);
                mSearching = true;
                mSearchBtn.setVisibility(View.GONE);
                mInputMethodManager.showSoftInput(mClearEditText, 0);
                break;
            default:
        }
    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     *
     * @param filterStr
     */
    private void filterData(String filterStr) {
        List<ForumMyPostX32> filterDateList = new ArrayList<ForumMyPostX32>();

        // With text present, an item is kept if its subject contains the text, or if
        // CharacterParser.getSelling of the subject starts with it. For example, "cd" keeps the
        // subject "abcd" by containment. The comparison is case-sensitive and preserves mPostList
        // order. With empty text nothing is added, and the empty list still reaches the results
        // view.
        if (TextUtils.isEmpty(filterStr)) {
            mPostListView3.setVisibility(View.INVISIBLE);
        } else {
            filterDateList.clear();
            for (ForumMyPostX32 forumPost : mPostList) {
                String subject = forumPost.subject;
                if (subject.indexOf(filterStr.toString()) != -1 ||
                        mCharacterParser.getSelling(subject).startsWith(filterStr.toString())) {
                    filterDateList.add(forumPost);
                }
            }
        }
        // A newly built list is passed on every call, so the results view never holds a reference
        // to mPostList.
        mPostListView3.setPostList(filterDateList);
        mPostListView3.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The first back press during a search only closes it, and the next one finishes the
        // activity.
        if (mSearching) {
            hideSearch();
        } else {
            super.onBackPressed();
        }
    }

    private void hideSearch() {
		// The keyboard is hidden via the window token of the same search field it was shown for.
		mInputMethodManager.hideSoftInputFromWindow(mClearEditText.getWindowToken(), 0);
        mSearchBar.setVisibility(View.INVISIBLE);
        mSearchLayout.setVisibility(View.GONE);
        mContentLayout.setVisibility(View.VISIBLE);
        mSearchBtn.setVisibility(View.VISIBLE);
        // Resetting the flag makes the next back press leave the screen instead of calling
        // hideSearch.
        mSearching = false;
    }
}
