/*
 * Shows the user's forum posts in two tabs, sent posts and replies, and a search mode that filters
 * the sent posts by subject. onCreate binds the views, sets up three list widgets and registers
 * the listeners. Each batch the first list reports is copied into mPostList, and every edit in the
 * search box runs filterData over that copy and gives the matches to the third list. Two flags
 * drive the screen: mSend tracks the selected tab, and mSearching tracks whether the search layout
 * covers the content, which onBackPressed and hideSearch both read.
 */
package com.netease.gameservice.ui.activity;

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

public class ForumMyPostsActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = "ForumMyPostsActivity";
	
	private RelativeLayout mSearchBtn;
	private LinearLayout mContentLayout;
	private RelativeLayout mSearchLayout;
	private TextView mSendedTv;
	private TextView mRepliesTv;
	private View mLine1;
	private View mLine2;
	private LinearLayout mSearchBarBackLayout;
	private RelativeLayout mSearchBar;
	
	private ForumMyPostListView mPostListView1;
	private ForumMyPostListView mPostListView2;
	/**
	 * Holds search results only; filterData is the only code that gives it posts.
	 */
	private ForumMyPostListView mPostListView3;
    private View mfootDiView;
    /**
     * Holds the last batch the first list reported, and is the only data the search looks through.
     */
    private List<ForumPost> mPostList;
	/**
	 * True while the sent tab is selected, so a tap on the tab already selected changes nothing in
	 * onClick.
	 */
	private boolean mSend;
	/**
	 * Set when the search button is clicked and cleared by hideSearch; while it is set, back
	 * closes search instead of leaving the screen.
	 */
	private boolean mSearching;
	private ClearEditText mClearEditText;
	/**
	 * Shown only when a non-empty query matches no post.
	 */
	private TextView mHintTv;
	
	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser mCharacterParser;

	private PinyinComparator mPinyinComparator;
	
	private String mAvatarUrl;
	private String mUserName;
	
	private InputMethodManager mInputMethodManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_my_posts_layout);
		LinearLayout backBtn=(LinearLayout)findViewById(R.id.titlebar_back_btn);
		backBtn.setOnClickListener(this);

		TextView titleTv=(TextView)findViewById(R.id.titlebar_title);
		titleTv.setText(getResources().getString(R.string.forum_user_center_my_posts));
		
		mSearchBtn=(RelativeLayout)findViewById(R.id.titlebar_right_2);
		ImageView btnImg=(ImageView)findViewById(R.id.titlebar_right_2_image);
	    btnImg.setBackgroundResource(R.drawable.btn_search_white);
	    mSearchBtn.setVisibility(View.VISIBLE);
		mSearchBtn.setOnClickListener(this);

		RelativeLayout sendedBtn = (RelativeLayout)findViewById(R.id.rlayout_forum_my_posts_sended);
		sendedBtn.setOnClickListener(this);
		
		RelativeLayout repliesBtn=(RelativeLayout)findViewById(R.id.rlayout_forum_my_posts_replies);
		repliesBtn.setOnClickListener(this);

		mSearchBarBackLayout = (LinearLayout)findViewById(R.id.searchbar_back_btn);
		mSearchBarBackLayout.setOnClickListener(this);

		mClearEditText = (ClearEditText)findViewById(R.id.cet_forum_my_post_search);
		mSearchBar = (RelativeLayout)findViewById(R.id.rlayout_search_bar);
		
		mSendedTv = (TextView)findViewById(R.id.tv_forum_my_posts_sended);
		mRepliesTv=(TextView)findViewById(R.id.tv_forum_my_posts_replies);
		mLine1 = (View)findViewById(R.id.v_forum_my_posts_tab_line1);
		mLine2 = (View)findViewById(R.id.v_forum_my_posts_tab_line2);
		// The sent tab starts selected, so the replies underline starts hidden to match mSend.
		mLine2.setVisibility(View.INVISIBLE);
		
		mContentLayout = (LinearLayout)findViewById(R.id.llayout_forum_my_post_content);
		mSearchLayout = (RelativeLayout)findViewById(R.id.rlayout_my_post_search);
		
		mPostListView1=(ForumMyPostListView)findViewById(R.id.my_post_list1);
		mPostListView2=(ForumMyPostListView)findViewById(R.id.my_post_list2);
		mPostListView3=(ForumMyPostListView)findViewById(R.id.my_post_list3);
		mHintTv = (TextView)findViewById(R.id.tv_forum_search_nothing_hint);
		mSend=true;
		mSearching = false;
		
		mInputMethodManager = (InputMethodManager)mClearEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// getStringExtra returns null when an extra is absent; both values go unchanged to every
		// list.
		mAvatarUrl=getIntent().getStringExtra("avatar_uc");
		mUserName=getIntent().getStringExtra("username");
		
		// 0: sent posts, 1: replies
		mPostListView1.initWithType(0, mAvatarUrl, mUserName,true);
        mPostListView2.initWithType(1, mAvatarUrl, mUserName,true);
        mPostListView3.initWithType(0, mAvatarUrl, mUserName,false);
        
		// 实例化汉字转拼音类
		mCharacterParser = CharacterParser.getInstance();
		
		mPinyinComparator = new PinyinComparator();
		
		// 根据输入框输入值的改变来过滤搜索
		mClearEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit, deletions included, so emptying the box hides the results
				// again.
				filterData(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		mPostList = new ArrayList<ForumPost>();
		mPostListView1.setAfterGotDataInterface(new ForumMyPostListView.AfterGotDataInterface(){

			@Override
			public void afterGotData(List<ForumPost> postList) {
				// Clearing first makes the copy mirror only the latest batch instead of piling
				// batches up.
				mPostList.clear();
				for(ForumPost post:postList){
					mPostList.add(post);
				}
			}
        });  
		
		mPostListView1.getRefreshableView().setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the first list hides the search bar; returning false leaves the
				// event unconsumed, so the list still handles it.
				mSearchBar.setVisibility(View.GONE);
				return false;
			}	
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.searchbar_back_btn:
			hideSearch();
			break;
		case R.id.rlayout_forum_my_posts_sended:
			// Redraws only when coming from replies; the search button returns because search only
			// looks at sent posts.
			if(!mSend){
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
			if(mSend){
				mSendedTv.setTextColor(getResources().getColor(R.color.forum_tab_unselect_color));
				mLine1.setVisibility(View.INVISIBLE);
				mRepliesTv.setTextColor(getResources().getColor(R.color.forum_tab_select_color));
				mLine2.setVisibility(View.VISIBLE);
				mPostListView1.setVisibility(View.INVISIBLE);
				mPostListView2.setVisibility(View.VISIBLE);
				
				// Search is offered only on the sent tab, so the button and any open search bar
				// are hidden here.
				mSearchBtn.setVisibility(View.GONE);
				mSearchBar.setVisibility(View.GONE);
				mSend = false;
			}
			break;
		case R.id.titlebar_back_btn:
			// Goes through onBackPressed so the title back button also closes search first.
			onBackPressed();
			break;
		case R.id.titlebar_right_2:
			// Search overlays the content layout, which is made invisible rather than removed; the
			// flag set here makes back close it.
			mSearchBar.setVisibility(View.VISIBLE);
			mSearchLayout.setVisibility(View.VISIBLE);
			mContentLayout.setVisibility(View.INVISIBLE);
			mSearching = true;
			mSearchBtn.setVisibility(View.GONE);
			mInputMethodManager.showSoftInput(mClearEditText, 0);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * A post matches when its subject contains the query or when getSelling of the subject starts
	 * with it, both case-sensitive. For example, the query "bc" matches the subject "abc" because
	 * indexOf returns 1. An empty query hides both the results and the hint instead of listing
	 * every post.
	 */
	private void filterData(String filterStr) {
		List<ForumPost> filterDateList = new ArrayList<ForumPost>();
		
		if (TextUtils.isEmpty(filterStr)) {
			mPostListView3.setVisibility(View.INVISIBLE);
			mHintTv.setVisibility(View.INVISIBLE);
		} else {
			filterDateList.clear();
			for (ForumPost post : mPostList) {
				String name = post.subject;
				if(name.indexOf(filterStr.toString()) != -1 || mCharacterParser.getSelling(name).startsWith(filterStr.toString())){
					filterDateList.add(post);
				}
			}
			// With no match, the hint shows and the result list hides, so results from an earlier
			// query do not stay on screen.
			if(0 == filterDateList.size()){
				mHintTv.setVisibility(View.VISIBLE);
				mPostListView3.setVisibility(View.INVISIBLE);
			}else{
				mHintTv.setVisibility(View.INVISIBLE);
				mPostListView3.setPostList(filterDateList);
				mPostListView3.setVisibility(View.VISIBLE);
			}
		}
		
	}
    
	@Override
	public void onBackPressed() {
		// While searching, back only closes search; otherwise the activity's normal back handling
		// runs.
		if (mSearching) {
			hideSearch();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Undoes the search-button step: it hides the keyboard using the search box's window token,
	 * restores the content and the search button, and clears mSearching. The query stays in the
	 * box, so the last results reappear when search is reopened.
	 */
	private void hideSearch() {
		mInputMethodManager.hideSoftInputFromWindow(mClearEditText.getWindowToken(), 0);
		// INVISIBLE keeps the bar's layout space, unlike the GONE used on it elsewhere.
		mSearchBar.setVisibility(View.INVISIBLE);
		mSearchLayout.setVisibility(View.GONE);
		mContentLayout.setVisibility(View.VISIBLE);
		mSearchBtn.setVisibility(View.VISIBLE);
		mSearching = false;
	}
}
