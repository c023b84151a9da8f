/*
 * Lists the user's forum posts under two tabs, sent posts and replies, with a search mode that
 * filters sent posts by subject. onCreate finds the views, initialises three list widgets and
 * attaches listeners. Each batch reported by the first list is copied into mPostList, and each
 * change to the search box runs filterData over that copy, passing the matches to the third list.
 * mSend records the selected tab and mSearching records whether search covers the content;
 * onBackPressed and hideSearch read and reset the latter.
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
import com.netease.gameservice.model.ForumMyPostX32;
import com.netease.gameservice.ui.widget.ClearEditText;
import com.netease.gameservice.ui.widget.ForumMyPostListViewX32;
import com.netease.gameservice.util.CharacterParser;
import com.netease.gameservice.util.PinyinComparator;

import java.util.ArrayList;
import java.util.List;

public class ForumMyPostsActivityX32 extends BaseActivity implements View.OnClickListener{


	private RelativeLayout mSearchBtn;
	private LinearLayout mContentLayout;
	private RelativeLayout mSearchLayout;
	private TextView mSendedTv;
	private TextView mRepliesTv;
	private View mLine1;
	private View mLine2;
	private LinearLayout mSearchBarBackLayout;
	private RelativeLayout mSearchBar;
	
	private ForumMyPostListViewX32 mPostListView1;
	private ForumMyPostListViewX32 mPostListView2;
	/**
	 * Used only to display the posts filterData selects.
	 */
	private ForumMyPostListViewX32 mPostListView3;
    private View mfootDiView;
    /**
     * Snapshot of the latest batch from the first list; the search never sees any other data.
     */
    private List<ForumMyPostX32> mPostList;
	/**
	 * True while the sent tab is active, so onClick ignores taps on the tab already shown.
	 */
	private boolean mSend;
	/**
	 * Set by the search button and cleared by hideSearch; while it is set, back closes search
	 * rather than the activity.
	 */
	private boolean mSearching;
	private ClearEditText mClearEditText;
	/**
	 * Visible only when a non-empty query finds nothing.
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
	private static final String TAG = "ForumMyPostsActivityX32";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_my_posts_layout_x32);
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
		// Sent is the starting tab, so only its underline shows at first.
		mLine2.setVisibility(View.INVISIBLE);
		
		mContentLayout = (LinearLayout)findViewById(R.id.llayout_forum_my_post_content);

		mHintTv = (TextView)findViewById(R.id.tv_forum_search_nothing_hint);
		mSearchLayout = (RelativeLayout)findViewById(R.id.rlayout_my_post_search);
		
		mPostListView1=(ForumMyPostListViewX32)findViewById(R.id.my_post_list1);
		mPostListView2=(ForumMyPostListViewX32)findViewById(R.id.my_post_list2);
		mPostListView3=(ForumMyPostListViewX32)findViewById(R.id.my_post_list3);
		mSend=true;
		mSearching = false;
		mInputMethodManager = (InputMethodManager)mClearEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// A missing extra comes back as null from getStringExtra; both values are passed as they
		// are to all three lists.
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
				// Fires on every change, including deletions, so an emptied box hides the results.
				filterData(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		mPostList = new ArrayList<ForumMyPostX32>();
		mPostListView1.setAfterGotDataInterface(new ForumMyPostListViewX32.AfterGotDataInterface(){

			@Override
			public void afterGotData(List<ForumMyPostX32> postList) {
				// Clearing first keeps only the newest batch instead of adding each batch onto the
				// old one.
				mPostList.clear();
				for(ForumMyPostX32 post:postList){
					mPostList.add(post);
				}
			}       	
        });  
		
		mPostListView1.getRefreshableView().setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the first list hides the search bar; false is returned so the list
				// still receives the event.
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
			// Acts only when switching from replies, and shows the search button again since
			// search works on sent posts only.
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
				
				// Search belongs to the sent tab, so the button and any open search bar are hidden
				// on replies.
				mSearchBtn.setVisibility(View.GONE);
				mSearchBar.setVisibility(View.GONE);
				mSend = false;
			}
			break;
		case R.id.titlebar_back_btn:
			// Uses onBackPressed so this button also closes search before leaving.
			onBackPressed();
			break;
		case R.id.titlebar_right_2:
			// Search is laid over the content, which becomes invisible rather than removed;
			// mSearching makes back close it.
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
	 * 根据输入框中的值来过滤数据并更新ListView
	 */
	private void filterData(String filterStr) {
		// Keeps a post when its subject contains the query or getSelling of the subject starts
		// with it, both case-sensitive; for example, the query "bc" keeps the subject "abc"
		// because indexOf gives 1. An empty query hides the results and the hint instead of
		// showing every post.
		List<ForumMyPostX32> filterDateList = new ArrayList<ForumMyPostX32>();
		
		if (TextUtils.isEmpty(filterStr)) {
			mPostListView3.setVisibility(View.INVISIBLE);
			mHintTv.setVisibility(View.INVISIBLE);
		} else {
			filterDateList.clear();
			for (ForumMyPostX32 post : mPostList) {
				String name = post.subject;
				if(name.indexOf(filterStr.toString()) != -1 || mCharacterParser.getSelling(name).startsWith(filterStr.toString())){
					filterDateList.add(post);
				}
			}
			// With nothing found, the list hides and the hint shows, so results from an earlier
			// query are not left visible.
			if(0 == filterDateList.size()){
				mPostListView3.setVisibility(View.INVISIBLE);
				mHintTv.setVisibility(View.VISIBLE);
			}else{
				mPostListView3.setPostList(filterDateList);
				mPostListView3.setVisibility(View.VISIBLE);
				mHintTv.setVisibility(View.INVISIBLE);
			}
		}
		
	}
    
	@Override
	public void onBackPressed() {
		// While searching, back just closes search; otherwise the activity's usual back handling
		// runs.
		if (mSearching) {
			hideSearch();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Reverses the search-button step: it hides the keyboard through the search box's window
	 * token, brings back the content and the search button, and resets mSearching. The query is
	 * not cleared, so the previous results are there when search opens again.
	 */
	private void hideSearch() {
		mInputMethodManager.hideSoftInputFromWindow(mClearEditText.getWindowToken(), 0);
		// INVISIBLE keeps the bar's space in the layout, unlike the GONE used for it elsewhere.
		mSearchBar.setVisibility(View.INVISIBLE);
		mSearchLayout.setVisibility(View.GONE);
		mContentLayout.setVisibility(View.VISIBLE);
		mSearchBtn.setVisibility(View.VISIBLE);
		mSearching = false;
	}
}
