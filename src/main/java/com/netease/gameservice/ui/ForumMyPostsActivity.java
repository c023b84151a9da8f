/*
 * Shows the user's own forum posts in two tabs, sent posts and replies, each backed by its own
 * list view, plus a third list view that displays search results. The sent-posts list reports each
 * batch it loads through a callback, and the activity copies that batch into mPostList so the
 * search box can filter it locally on every keystroke. Two flags hold the screen state: mSend
 * tracks which tab is shown and mSearching tracks whether the search overlay is open. The hardware
 * back key and the title-bar back arrow both close an open search before they leave the screen.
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
import com.netease.gameservice.model.ForumPost;
import com.netease.gameservice.ui.widget.ClearEditText;
import com.netease.gameservice.ui.widget.ForumMyPostListView;
import com.netease.gameservice.util.CharacterParser;
import com.netease.gameservice.util.PinyinComparator;

import java.util.ArrayList;
import java.util.List;

public class ForumMyPostsActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ForumMyPostsActivity.class.getSimpleName();

    /**
     * mSend is true while the sent tab is selected, so tapping the tab that is already selected
     * does nothing. mSearching decides whether back closes the search overlay or finishes the
     * activity.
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
    private ForumMyPostListView mPostListView1, mPostListView2, mPostListView3;
    private String mAvatarUrl, mUserName;
    /**
     * Holds the posts last delivered by the sent-posts list. filterData searches only this list,
     * so replies are never searched, and nothing can match before the first load arrives.
     */
    private List<ForumPost> mPostList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_my_posts_layout);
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
        // Only the first tab's underline starts visible, which matches mSend being set to true
        // below.
        mLine2.setVisibility(View.INVISIBLE);
        mContentLayout = (LinearLayout) findViewById(R.id.llayout_forum_my_post_content);
        mSearchLayout = (RelativeLayout) findViewById(R.id.rlayout_my_post_search);
        mPostListView1 = (ForumMyPostListView) findViewById(R.id.my_post_list1);
        mPostListView2 = (ForumMyPostListView) findViewById(R.id.my_post_list2);
        mPostListView3 = (ForumMyPostListView) findViewById(R.id.my_post_list3);

        mSend = true;
        mSearching = false;
		mInputMethodManager = (InputMethodManager) mClearEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // getStringExtra returns null when the launching intent lacks the key, and that null is
        // passed on unchanged to all three list views.
        mAvatarUrl = getIntent().getStringExtra("avatar_uc");
        mUserName = getIntent().getStringExtra("username");
        // The results view shares type 0 with the sent-posts view and differs from it only by
        // passing false as the last argument.
        mPostListView1.initWithType(0, mAvatarUrl, mUserName, true);
        mPostListView2.initWithType(1, mAvatarUrl, mUserName, true);
        mPostListView3.initWithType(0, mAvatarUrl, mUserName, false);

        mCharacterParser = CharacterParser.getInstance();
        mPinyinComparator = new PinyinComparator();
        // Filtering runs on every edit, so each keystroke rebuilds the result list from scratch.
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

        // This list is created before the callback below is registered, because the callback
        // writes into it.
        mPostList = new ArrayList<>();

        mPostListView1.setAfterGotDataInterface(new ForumMyPostListView.AfterGotDataInterface(){
            @Override
            public void afterGotData(List<ForumPost> postList) {
                // Clearing first makes mPostList a copy of the latest batch rather than a running
                // total. For example, a second delivery of 5 posts leaves exactly 5 entries.
                mPostList.clear();
                for (ForumPost forumPost : postList) {
                    mPostList.add(forumPost);
                }
            }
        });

        mPostListView1.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the sent-posts list hides the search bar. Returning false leaves
                // the event unconsumed, so the list still scrolls and handles taps.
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
                // Switching back to the sent tab restores the search button, because search is
                // offered only over sent posts.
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
                    // Replies cannot be searched, so the search button and bar are removed from
                    // the layout here.
                    mSearchBtn.setVisibility(View.GONE);
                    mSearchBar.setVisibility(View.GONE);
                    mSend = false;
                }
                break;
            case R.id.titlebar_back_btn:
                // The arrow is routed through onBackPressed so that an open search is closed
                // instead of leaving the screen.
                onBackPressed();
                break;
            case R.id.titlebar_right_2:
                // Opening search swaps the content layout for the search layout; INVISIBLE keeps
                // the content's space reserved in the layout. It then raises the soft keyboard for
                // the search field.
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
        List<ForumPost> filterDateList = new ArrayList<ForumPost>();

        // For non-empty text, a post matches when its subject contains the text anywhere, or when
        // the string CharacterParser.getSelling builds from the subject begins with it. For
        // example, "ab" matches the subject "xaby" by containment. Matching is case-sensitive and
        // keeps the order of mPostList. For empty text the result list stays empty and is still
        // handed to the results view below.
        if (TextUtils.isEmpty(filterStr)) {
            mPostListView3.setVisibility(View.INVISIBLE);
        } else {
            filterDateList.clear();
            for (ForumPost forumPost : mPostList) {
                String subject = forumPost.subject;
                if (subject.indexOf(filterStr.toString()) != -1 ||
                        mCharacterParser.getSelling(subject).startsWith(filterStr.toString())) {
                    filterDateList.add(forumPost);
                }
            }
        }
        // The results view gets a new list on every call, so it never shares storage with
        // mPostList.
        mPostListView3.setPostList(filterDateList);
        mPostListView3.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // While searching, back only closes the overlay, and a second back then leaves the
        // activity.
        if (mSearching) {
            hideSearch();
        } else {
            super.onBackPressed();
        }
    }

    private void hideSearch() {
		// The keyboard is dismissed using the search field's window token, the same field onClick
		// showed it for.
		mInputMethodManager.hideSoftInputFromWindow(mClearEditText.getWindowToken(), 0);
        mSearchBar.setVisibility(View.INVISIBLE);
        mSearchLayout.setVisibility(View.GONE);
        mContentLayout.setVisibility(View.VISIBLE);
        // Undoes the view changes onClick made when search opened, and clears mSearching so back
        // leaves the screen again.
        mSearchBtn.setVisibility(View.VISIBLE);
        mSearching = false;
    }
}
