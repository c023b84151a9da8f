/*
 * Shows one forum thread as a paged list and lets a signed-in user reply to it. Pages come back as
 * JSON from AsyncTask subclasses that refresh page 1, append the next page, prepend the previous
 * page or jump to a page. Each of them writes into mPostList and the page counters, and its
 * UI-thread callback then copies mPostList into the list adapter. Sending a reply chains
 * GetFormHashTask, an optional security-code dialog, SendImageAndPostTask for the selected images,
 * and PostReplyTask, with mForbidPost blocking a second send while the chain runs. The first entry
 * of mPostList is drawn as the thread header and every later entry as a reply row.
 */
package com.netease.gameservice.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumPostDetailX32;
import com.netease.gameservice.model.ForumPostDetailX32.PostComparator;
import com.netease.gameservice.ui.widget.DialogForJump;
import com.netease.gameservice.ui.widget.DialogForSecurityCode;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.ScrollViewNoIntercept;
import com.netease.gameservice.ui.widget.SelectImageAdapter;
import com.netease.gameservice.ui.widget.ToolboxForForum;
import com.netease.gameservice.ui.widget.ToolboxForForum.OnEmotionSelectedListener;
import com.netease.gameservice.ui.widget.ToolboxForForum.OnFastInputListener;
import com.netease.gameservice.ui.widget.ToolboxForForum.OnImageDeleteListener;
import com.netease.gameservice.ui.widget.ToolboxForForum.OnVoiceInputListener;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.CheckIfIsVisitorTaskX32;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.HtmlHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.MyTagHandler;
import com.netease.gameservice.util.ThreadDetailImageGetter;
import com.netease.gameservice.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles title-bar and menu clicks through onClick, which dispatches by view id, and receives
 * both pull directions of the list.
 */
public class ForumArticleDetailActivityX32 extends BaseActivity implements
		OnClickListener,OnRefreshListener2<ListView>{

	private static String TAG = ForumArticleDetailActivityX32.class.getSimpleName();
	
	/**
	 * Thread and forum ids from the launching intent; mFid is replaced by the value the server
	 * returns on each successful page-1 refresh.
	 */
	private int mTid;
	private int mFid;
	/**
	 * Highest page number. It stays Integer.MAX_VALUE until a page-1 refresh succeeds, so until
	 * then the load-more bound check never stops a request.
	 */
	private int mMaxPage;
	private boolean mAnonyMous;
	/**
	 * Post count including the thread's own post, used only to derive mMaxPage.
	 */
	private int mReplies;
	/**
	 * mCurrentPageStart and mCurrentPageEnd bound the block of pages held after the host post;
	 * mLastLoadPage is the page loaded most recently and is the starting value offered by the jump
	 * dialog.
	 */
	private int mCurrentPageStart;
	private int mCurrentPageEnd;
	private int mLastLoadPage;
	/**
	 * True only during the load started by getPostData, so RefreshPostTask swaps the loading
	 * widget for the list just once; pull-down refreshes find it false.
	 */
	private boolean mIsFirst;
	/**
	 * Form token from the latest page-1 refresh; collect requests use it, and the reply chain
	 * overwrites it with fresher values.
	 */
	private String mFormhash;
	/**
	 * Post id of the floor chosen through a reply row's menu icon; it stays -1 until one is chosen
	 * and is sent as repquote on every reply.
	 */
	private int mPid = -1;
	/**
	 * Whether the drop-down menu is open; it flips only when slideMenu's animation ends.
	 */
	private boolean mMenuShown = false;
	/**
	 * When false, the header row shows the attachment tip.
	 */
	private boolean mAllowGetAttach = true;
	/**
	 * Time the first-use tip was shown; it stays 0 when the tip was not shown, and the tip layout
	 * is then hidden anyway.
	 */
	private long mTipsTime = 0;
	/**
	 * While true, postReplyToThread ignores taps on send.
	 */
	private boolean mForbidPost = false;
	
	/**
	 * Host post at index 0, followed by the loaded reply pages. Background tasks change it, and
	 * the adapter sees it only after setListData.
	 */
	private List<ForumPostDetailX32> mPostList;
	
	/**
	 * URLs of the images uploaded for the current reply. PostReplyTask appends them to the message
	 * and clears the list when it finishes, whether or not the send succeeded.
	 */
	private List<String> mImageUrlList;
	
	private ForumSectionListViewAdapter mAdapter;
	private ScrollViewNoIntercept mBottomView;
	private PullToRefreshListView mListView;
	private LoadingWidget mLoadingView;
	private TextView mTitleTv;
	private ImageView mMenuButton;
	private LinearLayout mMenuLayout;
	private RelativeLayout mTopTipsRelativeLayout;
	private AppDataHelper mAppDataHelper;
	private ImageLoader mImageLoader;
	
	private ToolboxForForum mToolboxWidget;
	private EditText mContentEditText;
	private Button mSendButton;
	private ImageView mNoticeImageView;
	private DialogForJump mDialogForJump;
	private Dialog mLoadingDialog;
	private Dialog mDialog;
	
	/**
	 * Cookies and typed code taken from the security-code dialog, plus the hash fetched with the
	 * code; they are sent only when mNeedSecurityCode is true.
	 */
	private String mCookies;
	private String mSecurityHash;
	private String mSecurityCode;
	
	/**
	 * Scratch list the paging tasks reuse for the page just fetched; LoadLastPageTask reads its
	 * size afterwards to place the selection.
	 */
	private ArrayList<ForumPostDetailX32> mMoreList;
	
	/**
	 * MODE_JUMP is set when a jump to a page above 1 succeeds and makes the header row show
	 * navigation controls instead of the thread text; a successful page-1 refresh sets MODE_NORMAL
	 * again.
	 */
	private static int MODE_NORMAL =1;
	private static int MODE_JUMP =2;
	private int mMode =MODE_NORMAL;
	
	/**
	 * Set by GetFormHashTask from the form's seccodecheck flag and read by PostReplyTask to decide
	 * whether to send the code fields and the dialog cookies.
	 */
	private boolean mNeedSecurityCode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_article_detail_layout);
		// Resizing keeps the input bar above the keyboard, and the keyboard stays hidden when the
		// screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		// initView must run first because initData and initListener use the views it looks up; the
		// first load starts only once the adapter and listeners exist.
		initView();
		initData();
		initListener();
		getPostData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//Check the account state again once logged in
		super.onActivityResult(requestCode, resultCode, data);
		// When the user comes back from another screen signed in, the visitor check runs again.
		if(AppDataHelper.getInstance(getApplicationContext()).getBoolean("isLogin", false)){
			new CheckIfIsVisitorTaskX32(ForumArticleDetailActivityX32.this).execute();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the shared static image selection, which another screen may have changed, and
		// shows the notice icon while any image is selected.
		mToolboxWidget.setSelectedImages();
		//Show icon to remind that user has selected some images
		if(SelectImageAdapter.mSelectedImageList.size() > 0){
			mNoticeImageView.setVisibility(View.VISIBLE);
		}else{
			mNoticeImageView.setVisibility(View.GONE);
		}
	}
	
	private void initView(){
		mMenuLayout = (LinearLayout)findViewById(R.id.ll_menu_layout);
		mContentEditText = (EditText)findViewById(R.id.content_edittext);
		mSendButton = (Button)findViewById(R.id.send_button);
		mToolboxWidget = (ToolboxForForum)findViewById(R.id.tool_box_layout);
		mTitleTv = (TextView)findViewById(R.id.titlebar_title);
		mTitleTv.setText(getString(R.string.read_forum_detail));
		mMenuButton = (ImageView)findViewById(R.id.titlebar_right_button1);
		mMenuButton.setImageResource(R.drawable.menu);
		((RelativeLayout)findViewById(R.id.titlebar_right_layout1)).setVisibility(View.VISIBLE);
		mNoticeImageView = (ImageView)findViewById(R.id.notice_imageview);
		mLoadingView = (LoadingWidget)findViewById(R.id.post_loading_view);
		mListView = (PullToRefreshListView) findViewById(R.id.lv_post_content_list);
		
		((RelativeLayout)findViewById(R.id.titlebar_title_layout)).setBackgroundColor(getResources().getColor(R.color.title_color));
		
		mBottomView = (ScrollViewNoIntercept)findViewById(R.id.slv_bottom_view);
		mTopTipsRelativeLayout = (RelativeLayout)findViewById(R.id.rlayout_top_tips);
		// A single loading dialog is reused: the header's jump controls show it, and
		// RefreshPostTask and LoadLastPageTask dismiss it.
		mLoadingDialog = DialogWithProgressbar.createLoadingDialog(ForumArticleDetailActivityX32.this, "加载中...");
	}
	
	private void initData(){
		Intent intent = getIntent();
		if(intent != null){
			// Missing extras give ids of 0 and a non-anonymous thread; the extra key is read
			// exactly as spelled.
			mTid = intent.getIntExtra("tid", 0);
			mFid = intent.getIntExtra("fid", 0);
			mAnonyMous = intent.getBooleanExtra("anoymous", false);
		}

		mPostList = new ArrayList<ForumPostDetailX32>();
		// Both page bounds start at 1 because page 1 is loaded first.
		mCurrentPageStart = 1;
		mCurrentPageEnd = 1;
		mLastLoadPage = 1;
		// Placeholders until the first refresh parses the real reply count.
		mMaxPage = Integer.MAX_VALUE;
		mReplies = Integer.MAX_VALUE;
		
		mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
		
		mImageUrlList = new ArrayList<String>();
		mMoreList = new ArrayList<ForumPostDetailX32>();
		mAdapter = new ForumSectionListViewAdapter();
		mListView.setAdapter(mAdapter);
		mListView.getRefreshableView().setDivider(new ColorDrawable(getResources().getColor(R.color.news_item_divider_color)));
		mListView.getRefreshableView().setDividerHeight(1);
		// Pulling down reloads page 1, and pulling up appends the next page.
		mListView.setMode(Mode.BOTH);
		// The (true, false) proxy labels the top header used for refresh, and the (false, true)
		// proxy labels the bottom footer used for loading more.
		mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
		mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
		mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
		mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));

		// The first-use tip stays on each visit until the user dismisses it, which stores the flag
		// in onTipsLayoutPressed.
		boolean shown = mAppDataHelper.getBoolean("forum_tips_shown", false);
		if(!shown){
			mTopTipsRelativeLayout.setVisibility(View.VISIBLE);
			mTipsTime = System.currentTimeMillis();
		}
		
		RequestQueue queue = ((GameServiceApplication)getApplicationContext()).getVolleyRequestQueue();
		ImageLruCache imageCache = ImageLruCache.getInstance(getApplicationContext());
		// Avatar loader built on the application's request queue and the shared image cache.
		mImageLoader = new ImageLoader(queue, imageCache);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private void initListener(){
		((LinearLayout)findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.titlebar_main_Layout)).setOnClickListener(this);
		((RelativeLayout)findViewById(R.id.titlebar_right_layout1)).setOnClickListener(this);
		mSendButton.setOnClickListener(this);
		mContentEditText.setOnClickListener(this);
		mListView.setOnRefreshListener(this);
		mTopTipsRelativeLayout.setOnClickListener(this);
		mToolboxWidget.setOnVoiceInputListener(new OnVoiceInputListener() {

			@Override
			public void onVoiceInput(String result) {
				// Inserts the recognized text at the cursor instead of replacing the draft;
				// emotions below are inserted the same way.
				int index = mContentEditText.getSelectionStart();
				Editable editable = mContentEditText.getText();
				editable.insert(index, result);
			}
		});

		mToolboxWidget.setOnEmotionSelectedListener(new OnEmotionSelectedListener() {
			
			@Override
			public void onEmotionSelected(String emotion) {
				int index = mContentEditText.getSelectionStart();
				Editable editable = mContentEditText.getText();
				editable.insert(index, emotion);
			}
			
			@Override
			public void onEmotionDelete() {
				ForumHelper.deleteEmotionInEditText(mContentEditText);
			}
		});
		
		mToolboxWidget.setOnFastInputListener(new OnFastInputListener() {
			
			@Override
			public void onFastInput(String fastInput) {
				// Unlike voice and emotion input, a fast-input phrase replaces the whole draft.
				mContentEditText.setText(fastInput);
			}
		});
		
		mToolboxWidget.setOnImageDeleteListener(new OnImageDeleteListener() {
			
			@Override
			public void onImageDelete(String filePath) {
				// Keeps the notice icon in step with the shared selection after an image is
				// removed.
				if(SelectImageAdapter.mSelectedImageList.size() > 0){
					mNoticeImageView.setVisibility(View.VISIBLE);
				}else{
					mNoticeImageView.setVisibility(View.GONE);
				}
			}
		});
		
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping a row closes the toolbox and keyboard, resets the hint, which ends a
				// floor reply because PostReplyTask checks the hint, and closes the menu.
				hideMoreLayoutAndInputMethod();
				mContentEditText.setHint(getResources().getString(R.string.content_tips));
				if(mMenuShown){
					slideMenu(mMenuLayout);
				}
			}
		});
		
		mListView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					hideMoreLayoutAndInputMethod();
					mContentEditText.setHint(getResources().getString(R.string.content_tips));
					if(mMenuShown){
						slideMenu(mMenuLayout);
					}
				} 
				// Returning false lets the pull-to-refresh list still receive the touch and
				// scroll.
				return false;
			}
		});
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any change of scroll state closes the toolbox and keyboard and drops a pending
				// floor reply by resetting the hint.
				hideMoreLayoutAndInputMethod();
				mContentEditText.setHint(getResources().getString(R.string.content_tips));
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.titlebar_main_Layout:
			slideToTop();
			break;
		case R.id.titlebar_right_layout1:
			slideMenu(mMenuLayout);
			break;
		case R.id.rlayout_top_tips:
			onTipsLayoutPressed();
			break;
		case R.id.menu_collect:
			onCollectPressed();
			break;
		case R.id.menu_share:
			onSharePressed();
			break;
		case R.id.menu_jump:
			onJumpPressed();
			break;
		case R.id.more_imageview:
			onMoreButtonPress();
			break;
		case R.id.send_button:
			postReplyToThread();
			break;
		case R.id.content_edittext:
			mToolboxWidget.setVisibility(View.GONE);
			break;
		}
	}

	private void onCollectPressed(){
		// Each menu action first calls slideMenu, which toggles the menu and so closes it here.
		slideMenu(mMenuLayout);
		if(mAppDataHelper.getBoolean("isLogin", false)){
			// Collecting needs a login; without one the login dialog is shown.
			new CollectThreadTask().execute();
		}else{
			Tools.showLoginDialog(ForumArticleDetailActivityX32.this);
		}
	}
	
	private void onSharePressed(){
		slideMenu(mMenuLayout);
		//Share only hoster post
		if(mPostList.size() > 0){
			ForumPostDetailX32 data = mPostList.get(0);
			String title =  data.subject;
			// Html.fromHtml drops the markup, so the shared message is plain text.
			String message = Html.fromHtml(data.message).toString();
			String imageUrl = data.avatar_src;
			String urlToShare = ForumUrlHelperX32.shareThreadUrl(ForumArticleDetailActivityX32.this, mTid);
			Tools.share(ForumArticleDetailActivityX32.this, title, message, imageUrl, urlToShare);
		}
	}
	
	private void onJumpPressed(){
		slideMenu(mMenuLayout);
		// The jump dialog needs mLastLoadPage and mMaxPage from a finished load, so it is refused
		// while the list is empty.
		if(mPostList.size() == 0){
			Tools.showTips(ForumArticleDetailActivityX32.this, "请加载完成后再进行此操作");
		}else{
			//Show the dialog
			mDialogForJump = new DialogForJump(ForumArticleDetailActivityX32.this);
			mDialogForJump.setData(mLastLoadPage, mMaxPage, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int pageToJump = mDialogForJump.getPageNumber();
					// Valid pages run from 1 to mMaxPage. A -1 from getPageNumber is reported as
					// empty input, and any other out-of-range value as a page that does not exist.
					if(pageToJump > 0 && pageToJump <= mMaxPage){
						mDialogForJump.showLoadingImage();
						// The dialog shows a loading image meanwhile; RefreshPostTask dismisses
						// the dialog for page 1, and JumpPageTask dismisses it for later pages.
						new JumpPageTask().execute(pageToJump);
					}else if(pageToJump == -1){
						Tools.showTips(ForumArticleDetailActivityX32.this, "请输入页数");
					}else{
						Tools.showTips(ForumArticleDetailActivityX32.this, "该页不存在，请重新输入");
					}
				}
			});
			mDialogForJump.show();
		}
	}
	
	private void onTipsLayoutPressed(){
		//Ignore taps within 1.5 seconds after the tips are shown
		if(System.currentTimeMillis() - mTipsTime >1500){
			mTopTipsRelativeLayout.setVisibility(View.GONE);
			mAppDataHelper.putBoolean("forum_tips_shown", true);
		}
	}
	
	private void slideToTop(){
		// The smooth scroll may not reach the top of a long list, so one second later the position
		// is forced to 0.
		mListView.smoothScrollToPosition(0);   
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setSelectionPosition(0);
			}
		},1000);
	}
	
	/**
	 * Slides a view down from above its own height, or back up, over 250 ms. For example, a
	 * 120-pixel menu that is opening starts at -120 and ends at 0.
	 */
	public void slideMenu(final View view){
		int slideDistance;
		slideDistance = view.getHeight();
		Animation animation;
		if(!mMenuShown){
			animation = new TranslateAnimation(0, 0, -slideDistance, 0);
		}else{
			animation = new TranslateAnimation(0, 0, 0, -slideDistance);
		}
		
		// Keeps the view at the animation's end position once it stops.
		animation.setFillAfter(true);
		animation.setDuration(250);
		animation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// The menu is made visible and raised when the slide-in starts, so it draws above
				// the list.
				if(!mMenuShown){
					view.setVisibility(View.VISIBLE);
				    view.bringToFront();
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// After a slide-out the view is removed and the list and bottom bar are raised
				// again, so they receive touches.
				if(mMenuShown){
					view.setVisibility(View.GONE);
					mListView.bringToFront();
					mBottomView.bringToFront();
				}
				// mMenuShown changes only here, so a second call during the 250 ms animation still
				// sees the old state.
				mMenuShown = !mMenuShown;
			}
		});

		view.startAnimation(animation);
	}
	
	private void onMoreButtonPress(){
		// Three cases: a hidden toolbox opens on its menu layout, a toolbox showing its menu
		// layout closes, and a toolbox showing another panel switches back to the menu layout.
		if(mToolboxWidget.getVisibility() ==View.GONE){
			mToolboxWidget.setVisibility(View.VISIBLE);
			mToolboxWidget.showMenuLayout();
		}else{
			if(mToolboxWidget.isMenuLauoutShown()){
				mToolboxWidget.setVisibility(View.GONE);
			}else{
				mToolboxWidget.showMenuLayout();
			}
		}
		
		//Hide keyboard
		InputMethodManager imm= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		// The keyboard is hidden in all three cases so it does not sit over the toolbox.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private void hideMoreLayoutAndInputMethod(){
		// Shared by list touches, scrolling, row taps and content touches to close both input
		// surfaces.
		if(mToolboxWidget.getVisibility() == View.VISIBLE){
			mToolboxWidget.setVisibility(View.GONE);
		}
		InputMethodManager imm= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private void postReplyToThread(){
		// While a send chain runs, taps on send do nothing.
		if(!mForbidPost){
			if(!mAppDataHelper.getBoolean("isLogin", false)){
				Tools.showLoginDialog(ForumArticleDetailActivityX32.this);
			}else{
				String message = mContentEditText.getText().toString();
				// A reply needs either text or at least one selected image.
				if(message.length() == 0 && SelectImageAdapter.mSelectedImageList.size() == 0){
					Tools.showTips(ForumArticleDetailActivityX32.this, "回复内容不能为空");
				}else{
					// The chain continues from GetFormHashTask.
					new GetFormHashTask().execute();
				}
			}
		}
	}
	
	private void getPostData(){
		// Marks the initial load so RefreshPostTask replaces the loading widget; the fail layout
		// also calls this method to retry.
		mIsFirst = true;
		mLoadingView.showLoadingLayout(getResources().getString(R.string.loading_text));
		mListView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		new RefreshPostTask().execute();
	}
	
	private void sortAndAddToPostList(ArrayList<ForumPostDetailX32> list, boolean add_to_end){
		// Each page is sorted on its own with PostComparator before it is merged, so the order
		// across pages follows the order of the calls.
		Collections.sort(list, new PostComparator());
		
		if(add_to_end){
			mPostList.addAll(list);
		} else {
			// Index 1 places an earlier page right after the host post at index 0, so mPostList
			// must already hold that post. For example, with the host post followed by page 4,
			// loading page 3 puts its posts between them.
			mPostList.addAll(1, list);
		}
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView){
		// The header pull reloads page 1, and the footer pull below asks for the page after
		// mCurrentPageEnd.
		new RefreshPostTask().execute();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView){
		new LoadPostTask().execute();
	}
	
	/**
	 * Loads page 1, recomputes the page count and rebuilds mPostList from it. It also serves
	 * page-1 jumps, the header's go-to-first control and previous-page loads from page 2.
	 */
	private class RefreshPostTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			
			//Short delay before loading
			try {
				// Short pause before the request; an interruption is only logged and the load goes
				// on.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			String urlString = ForumUrlHelperX32.postListUrl(ForumArticleDetailActivityX32.this,mTid,1);
			LogHelper.i(TAG, urlString);
			String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumArticleDetailActivityX32.this,urlString,null,0);
			if(result != null){
				LogHelper.i(TAG, result);
				try {
					JSONObject obj = new JSONObject(result);
					JSONObject variables = obj.getJSONObject("Variables");
					mFormhash = variables.optString("formhash");
					
					// The fid returned by the server replaces the intent's value, which replies
					// then use.
					mFid = Integer.valueOf(variables.optString("fid"));
					JSONObject threadObj = variables.getJSONObject("thread");
					
					//reply number includes thread
					mReplies = threadObj.getInt("replies") + 1;
					
					// Ceiling division. With 10 posts per page, 24 replies give mReplies 25, 25 %
					// 10 is 5, so mMaxPage is 2 + 1 = 3, while 29 replies give exactly 30 / 10 =
					// 3.
					if(mReplies % ForumUrlHelperX32.POSTS_PER_PAGE == 0) {
						mMaxPage = mReplies / ForumUrlHelperX32.POSTS_PER_PAGE;
					} else {
						mMaxPage = mReplies / ForumUrlHelperX32.POSTS_PER_PAGE + 1;
					}
					
					String subject = threadObj.optString("subject");
					
					JSONArray postList = variables.getJSONArray("postlist");
					// Clearing here drops every earlier page; the adapter keeps its own copy until
					// onPostExecute.
					mPostList.clear();
					
					//Add thread's content to postList
					int initPage = 1;
					// Only the end bound and the last loaded page are reset to 1 here.
					mCurrentPageEnd = initPage;
					mLastLoadPage = mCurrentPageEnd;
					ArrayList<ForumPostDetailX32>dataList = new ArrayList<ForumPostDetailX32>();
					
					for(int i = 0; i < postList.length(); i++){
						JSONObject postObj =postList.getJSONObject(i);
						ForumPostDetailX32 data = new ForumPostDetailX32(postObj,subject);
						dataList.add(data);
					}
					sortAndAddToPostList(dataList,true);
					
					//Reset mode
					mMode = MODE_NORMAL;
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
					return false;
				}
			}else{
				return false;
			}
		}
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		protected void onPostExecute(Boolean result) {
			// Both dialogs are dismissed because this task also finishes the header's go-to-first
			// control and page-1 jumps; exceptions from dismiss are only logged.
			if(mLoadingDialog != null){
				try {
					mLoadingDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(mDialogForJump != null){
				try{
					mDialogForJump.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			

			// A null result counts as a failure.
			if(result != null && result == true){
				if(mPostList.size() !=0){
					// An empty page leaves the adapter's previous rows in place.
					mAdapter.setListData(mPostList);
				}

				// Only the initial load changes the loading widget: it shows the empty layout when
				// there are no posts, otherwise the list.
				if(mIsFirst){
					if(mPostList.size() == 0){
						mLoadingView.showEmptyLayout();
					}else{
						mLoadingView.hideLoadingImage();
						mLoadingView.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}
					mIsFirst = false;
				}
				
			}else{
				// A failed initial load shows a fail layout whose touch restarts getPostData;
				// later failed refreshes only end the pull animation.
				if(mIsFirst){
					mLoadingView.hideLoadingImage();
					mLoadingView.showFailLayout(new OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch(event.getAction()){
							case MotionEvent.ACTION_DOWN:
								getPostData();
								break;
							}
							return true;
						}
					});
				}
			}
			// Ends the pull-down animation whatever the outcome.
			mListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Replaces every reply with a single chosen page, shown after the host post.
	 */
	private class JumpPageTask extends AsyncTask<Integer, Void, Boolean>{
		private int mPageToJump;
		
		@Override
		protected Boolean doInBackground(Integer... params) {
			// Returning null makes onPostExecute do nothing.
			if(!(params.length > 0)){
				return null;
			}else if(params[0]==1){
				// Page 1 is handed to RefreshPostTask, which also dismisses the jump dialog.
				new RefreshPostTask().execute();
				return null;
			}else{
				mPageToJump = params[0];
			}
			
			String urlString = ForumUrlHelperX32.postListUrl(ForumArticleDetailActivityX32.this,mTid, mPageToJump);
			String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumArticleDetailActivityX32.this,urlString,null,0);
			if(result != null){
				try {
					JSONObject obj = new JSONObject(result).getJSONObject("Variables");
					String subject = obj.getJSONObject("thread").optString("subject");
					JSONArray postList = obj.getJSONArray("postlist");
					mMoreList.clear();
					ArrayList<ForumPostDetailX32> dataList = new ArrayList<ForumPostDetailX32>();
					for(int i = 0; i < postList.length(); i++){
						JSONObject postObj =postList.getJSONObject(i);
						ForumPostDetailX32 data = new ForumPostDetailX32(postObj,subject);
						mMoreList.add(data);
					}
					//Get the hoster post
					mPostList = mPostList.subList(0, 1);
					sortAndAddToPostList(mMoreList,true);
					// Start and end both become the jumped page, so pulling up continues after it
					// and the header control loads the page before it.
					mCurrentPageStart = mPageToJump;
					mCurrentPageEnd = mPageToJump;
					mLastLoadPage = mPageToJump;
					// MODE_JUMP makes the header row show navigation in place of the thread text.
					mMode = MODE_JUMP;
					mDialogForJump.dismiss();
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}else{
				return null;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result != null && result == true){
				mAdapter.setListData(mPostList);
				// Scrolls to the top after the rows are replaced.
				mListView.setSelectionPosition(0);
			}else{
				return;
			}
		}
	}
	
	/**
	 * Appends the page after mCurrentPageEnd to mPostList.
	 */
	private class LoadPostTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// At or beyond the last page nothing is fetched. With mMaxPage 3 and mCurrentPageEnd 3
			// it returns false, and onPostExecute shows the end-of-thread label.
			if(mCurrentPageEnd >= mMaxPage) {
				return false;
			}
			
			String urlString = ForumUrlHelperX32.postListUrl(ForumArticleDetailActivityX32.this,mTid, mCurrentPageEnd + 1);
			String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumArticleDetailActivityX32.this,urlString,null,0);
			if(result != null){
				try {
					JSONObject obj = new JSONObject(result).getJSONObject("Variables");
					String subject = obj.getJSONObject("thread").optString("subject");
					JSONArray postList = obj.getJSONArray("postlist");
					mMoreList.clear();
					ArrayList<ForumPostDetailX32> dataList = new ArrayList<ForumPostDetailX32>();
					for(int i = 0; i < postList.length(); i++){
						JSONObject postObj =postList.getJSONObject(i);
						ForumPostDetailX32 data = new ForumPostDetailX32(postObj,subject);
						mMoreList.add(data);
					}
					sortAndAddToPostList(mMoreList,true);
					// The counter moves only after the page has parsed, so a failed load retries
					// the same page next time.
					mCurrentPageEnd = mCurrentPageEnd + 1;
					mLastLoadPage = mCurrentPageEnd;
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}else{
				return null;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// At the last page the footer shows a no-more label, and the pull stays visible for
			// one second before it completes.
			if(mCurrentPageEnd >= mMaxPage) {
				mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("已无更多帖子");
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mListView.onRefreshComplete();
					}
				},1000);
			} else {
				// Otherwise the normal loading label is restored for the next pull.
				mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.loading));
			}

			if(result != null && result == true){
				mAdapter.setListData(mPostList);
				mListView.onRefreshComplete();
			}else{
				// When a failure happens at the last page, the delayed runnable above completes
				// the pull, so it is not completed here.
				if(mCurrentPageEnd < mMaxPage) {
					mListView.onRefreshComplete();
				}
				return;
			}
		}
	}
	
	/**
	 * Adds the thread to the user's collection with the form token from the last refresh and shows
	 * the server's messagestr.
	 */
	private class CollectThreadTask extends AsyncTask<Void, Void, String>{
		@Override
		protected String doInBackground(Void... params) {
			String urlString = ForumUrlHelperX32.collectThreadUrl(ForumArticleDetailActivityX32.this,mTid, mFormhash);
			String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumArticleDetailActivityX32.this,urlString,null,0);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if(result == null){
				Tools.showTips(ForumArticleDetailActivityX32.this, "收藏失败");
			}else{
				JSONObject obj;
				try {
					obj = new JSONObject(result);
					JSONObject msgObj = obj.optJSONObject("Message");
					String content = msgObj.optString("messagestr");
					Tools.showTips(ForumArticleDetailActivityX32.this, content);
				} catch (Exception e) {
					// Parse failures are only logged, and no tip is shown.
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Puts the page before mCurrentPageStart in front of the loaded pages; the header control in
	 * jump mode starts it.
	 */
	private class LoadLastPageTask extends AsyncTask<Void,Void,Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			// A start below 2 means page 1 is already loaded; onPostExecute then shows the
			// already-first-page tip.
			if(mCurrentPageStart < 2) {
				return null;
			} else if(mCurrentPageStart == 2){
				// Page 1 comes from a full refresh. Returning null keeps onPostExecute from
				// acting, and since mCurrentPageStart is still 2 no tip appears.
				new RefreshPostTask().execute();
				return null;
			} else {
				String urlString = ForumUrlHelperX32.postListUrl(ForumArticleDetailActivityX32.this,mTid, mCurrentPageStart - 1);
				String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumArticleDetailActivityX32.this,urlString,null,0);
				if(result != null){
					try {
						JSONObject obj = new JSONObject(result).getJSONObject("Variables");
						String subject = obj.getJSONObject("thread").optString("subject");
						JSONArray postList = obj.getJSONArray("postlist");
						mMoreList.clear();
						ArrayList<ForumPostDetailX32> articleList = new ArrayList<ForumPostDetailX32>();
						for(int i = 0; i < postList.length(); i++){
							JSONObject postObj =postList.getJSONObject(i);
							ForumPostDetailX32 articleData = new ForumPostDetailX32(postObj,subject);
							mMoreList.add(articleData);
						}
						// false inserts the page right after the host post.
						sortAndAddToPostList(mMoreList,false);
						// For example, a start of 5 loads page 4, and the start becomes 4.
						mCurrentPageStart = mCurrentPageStart - 1;
						mLastLoadPage = mCurrentPageStart;
					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
				}else{
					return null;
				}
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(mLoadingDialog != null){
				try {
					mLoadingDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if(result != null && result == true){
				mAdapter.setListData(mPostList);
				//Select the first post after the newly inserted ones
				mListView.setSelectionPosition(mMoreList.size()+1);
			}else{
				// The tip appears only when there is no earlier page; other failures pass
				// silently.
				if(mCurrentPageStart<=1)
					Tools.showTips(ForumArticleDetailActivityX32.this, "已是首页");
			}
		}
	}
	
	/**
	 * Fetches the reply form for a form token and to learn whether a security code is required; it
	 * returns the code payload only when one is needed, otherwise null.
	 */
	private class GetFormHashTask extends AsyncTask<Void, Void, String>{
		@Override
		protected String doInBackground(Void... params) {
			// Set before any network call. It is cleared in PostReplyTask.onPostExecute, when
			// the security-code dialog is dismissed, or when fetching a needed code fails, and
			// until then further taps on send are ignored.
			mForbidPost = true;
			String url = ForumUrlHelperX32.sendReplyFormUrl(ForumArticleDetailActivityX32.this, mFid, mTid);
			String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumArticleDetailActivityX32.this, url, null, 0);
			String seccode = null;
			try {
				// A null or unparsable response ends in the catch, and mNeedSecurityCode then
				// keeps its value from the previous send, which picks the branch in onPostExecute.
				JSONObject obj = new JSONObject(result).optJSONObject("Variables");
				mFormhash = obj.optString("formhash");
				String seccodecheck = obj.optString("seccodecheck");
				// Only the exact string "1" requires a code.
				if(seccodecheck != null && seccodecheck.equals("1")){
					mNeedSecurityCode =true;
					//Need to get seccode
					url = ForumUrlHelperX32.securityCodeHashUrl(ForumArticleDetailActivityX32.this);
					result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumArticleDetailActivityX32.this, url, null, 0);
					LogHelper.i("cookie", "Get sechash");
					JSONObject object = new JSONObject(result).optJSONObject("Variables");
					mSecurityHash = object.optString("sechash");
					
					seccode = object.optString("seccode");
					// The code and its hash come from a second request, and the hash is kept for
					// PostReplyTask.
					return seccode;
				}else{
					mNeedSecurityCode = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String result) {
			// Null with no code needed goes straight to sending; null while a code is needed means
			// fetching it failed, so sending is allowed again.
			if (result == null) {
				if (!mNeedSecurityCode) {
					new SendImageAndPostTask().execute();
				} else {
					mForbidPost = false;
				}
				
			} else {
				// The dialog receives the returned seccode value. Confirming stores its cookies
				// and the typed code and then starts sending.
				final DialogForSecurityCode dialog = new DialogForSecurityCode(ForumArticleDetailActivityX32.this, result);
				dialog.setOnConfirmClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mCookies = dialog.getCookies();
						mSecurityCode = dialog.getUserInput();
						dialog.dismiss();
						new SendImageAndPostTask().execute();
					}
				});
				
				// Every dismissal, including a cancel, allows sending again.
				dialog.setOnDismissListener(new OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						mForbidPost = false;
					}
				});
				dialog.show();
			}
		}
	}
	
	/**
	 * Uploads each selected image and then starts PostReplyTask.
	 */
	private class SendImageAndPostTask extends AsyncTask<Void, Void, Void>{

		/**
		 * The constructor runs on the thread that creates the task, here the UI thread, so the
		 * progress dialog is up before any upload begins; PostReplyTask cancels it.
		 */
		public SendImageAndPostTask() {
			mDialog = DialogWithProgressbar.createLoadingDialog(ForumArticleDetailActivityX32.this, "正在上传...");
			mDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			for(String path : SelectImageAdapter.mSelectedImageList){
				// A fresh upload token is requested for each image from the URL stored under
				// nos_token_url.
				String tokenURL = mAppDataHelper.getString("nos_token_url", "");
				String jsonResult = HttpHelper.doGetRequest(tokenURL);
				JSONObject resultObject;
				try {
					resultObject = new JSONObject(jsonResult);
					
					int code = resultObject.optInt("code");
					// An image whose token response lacks code 200 or fails to parse is skipped,
					// and the reply is still sent without it.
					if(code == 200){
						String uploadToken = resultObject.optString("token");
						String bucketName = resultObject.optString("bucketName");
						String objectName = resultObject.optString("objectName");

						// The image's public URL is the host followed by the object name; it is
						// recorded before the upload runs.
						mImageUrlList.add(resultObject.optString("host")+resultObject.optString("objectName"));
						ForumHelper.doUpload(ForumArticleDetailActivityX32.this, path, uploadToken, bucketName, objectName,true);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			// PostReplyTask starts only after the loop has gone through every image.
			new PostReplyTask().execute();
			return null;
		}
	}
	
	/**
	 * Builds and posts the reply; the result is the server's JSON text, or null on failure.
	 */
	private class PostReplyTask extends AsyncTask<Integer, Void, String>{
		/**
		 * Tip shown on failure; onPostExecute replaces it with the server's message or a success
		 * text.
		 */
		private String mDescription = "回复失败";
		
		@Override
		protected String doInBackground(Integer... params) {
			String result = null;
			String sendReplyUrl = null;
			// A hint set by a reply row's menu icon starts with the reply prefix and contains "#",
			// which marks a reply to one floor; any reset of the hint turns it back into a reply
			// to the thread.
			String contentEditTextHint = mContentEditText.getHint().toString();
			boolean replyFloorFlag = false;
			if(contentEditTextHint.startsWith("回复") && contentEditTextHint.contains("#")){
				replyFloorFlag = true;
			}
			// A null token means no form token was ever obtained.
			if(mFormhash ==null){
				mDescription = "回复失败，获取凭证失败";
				return null;
			}
			try{
				String postParams = mContentEditText.getText().toString();
				// The uploaded image URLs are added to the text before URL-encoding, so they
				// travel inside the message parameter.
				postParams = ForumHelper.appendImageUrl(postParams, mImageUrlList);
				postParams = Tools.getURLCode(postParams, "UTF-8");
				sendReplyUrl = ForumHelper.getHostUrl(ForumArticleDetailActivityX32.this)+"version=163&charset=utf-8&module=sendreply&replysubmit=yes";
				StringBuilder contentBuilder = new StringBuilder();
				// contentBuilder holds the posted form body, not the URL.
				contentBuilder.append("&tid=").append(mTid).append("&fid=").append(mFid).append("&message=").append(postParams);
						
				String tempUrl = ForumHelper.getHostUrl(ForumArticleDetailActivityX32.this)+"version=163&charset=utf-8&module=sendreply";
				//Request the quote data of the post being replied to
				StringBuilder tempBuilder = new StringBuilder();
				tempBuilder.append("&tid=").append(mTid).append("&fid=").append(mFid).append("&repquote=").append(mPid);
				// The quote request sends mPid, which is -1 when no floor was chosen, and its
				// response supplies the formhash and the notice fields used below.
				String resultTemp = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumArticleDetailActivityX32.this, tempUrl, tempBuilder.toString(),1); 
				LogHelper.i("cookie", "Send post");
				JSONObject obj = new JSONObject(resultTemp);
				JSONObject variableObj = obj.getJSONObject("Variables");
				// The token from this response replaces the earlier one for the submit.
				mFormhash = variableObj.optString("formhash");
				contentBuilder.append("&formhash=").append(mFormhash);
				
				// Floor replies add the quoted author and text, and the floor's post id under
				// several parameter names.
				if(replyFloorFlag){
					String noticeAuthor = variableObj.optString("noticeauthor");
					noticeAuthor = Tools.getURLCode(noticeAuthor);
					String noticeTrimStr = variableObj.optString("noticetrimstr");
					noticeTrimStr = Tools.getURLCode(noticeTrimStr);
					String noticeAuthorMsg = variableObj.optString("noticeauthormsg");
					noticeAuthorMsg = Tools.getURLCode(noticeAuthorMsg);

					//Add the content when reply others
					contentBuilder.append("&noticeauthor=").append(noticeAuthor);
					contentBuilder.append("&noticetrimstr=").append(noticeTrimStr);
					contentBuilder.append("&noticeauthormsg=").append(noticeAuthorMsg);
					contentBuilder.append("&pid=").append(mPid);
					contentBuilder.append("&ptid=").append(mTid);
					contentBuilder.append("&reppid=").append(mPid);
					contentBuilder.append("&reppost=").append(mPid);
				}
				// When a code is required, the dialog's cookies go with the request as well.
				if(mNeedSecurityCode){
					contentBuilder.append("&seccodehash=").append(mSecurityHash).append("&seccodeverify=").append(mSecurityCode);
					result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumArticleDetailActivityX32.this, sendReplyUrl, contentBuilder.toString(), mCookies,1);
				}else{
					result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumArticleDetailActivityX32.this, sendReplyUrl, contentBuilder.toString(),1);
				}
				
			}catch(Exception e){
				// Any failure leaves result null, so onPostExecute shows mDescription.
				e.printStackTrace();
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Sending is allowed again and the upload dialog closes, whatever the outcome.
			mForbidPost =false;
			try{
				mDialog.cancel();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// The upload URLs are cleared in every outcome, so a retry uploads the images again.
			mImageUrlList.clear();
			if(result == null){
				Tools.showTips(ForumArticleDetailActivityX32.this,mDescription);
			}else{
				LogHelper.i(TAG,result);
				JSONObject obj;
				try {
					obj = new JSONObject(result);
					JSONObject msgObj = obj.optJSONObject("Message");
					String content = msgObj.optString("messageval");
					// Success is detected by "succeed" in messageval; any other answer shows the
					// server's messagestr.
					if(content!=null && content.contains("succeed")){
						// On success the shared selection and the draft are cleared, and page 1 is
						// reloaded so the new reply appears.
						SelectImageAdapter.mSelectedImageList.clear();
						mContentEditText.setText("");
						mToolboxWidget.setSelectedImages();
						// The selection was just cleared, so this hides the notice icon.
						if(SelectImageAdapter.mSelectedImageList.size() > 0){
							mNoticeImageView.setVisibility(View.VISIBLE);
						}else{
							mNoticeImageView.setVisibility(View.GONE);
						}
						hideMoreLayoutAndInputMethod();
						new RefreshPostTask().execute();
						mContentEditText.setHint(getResources().getString(R.string.content_tips));
						mDescription = "回复成功";
					}else{
						mDescription = msgObj.optString("messagestr");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
					
				Tools.showTips(ForumArticleDetailActivityX32.this,mDescription);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// The static selection is cleared so the next thread opened starts without images.
		super.onBackPressed();
		SelectImageAdapter.mSelectedImageList.clear();
		finish();
	}
	
	/**
	 * Row 0 is drawn as the thread header and every other row as a reply, all from the adapter's
	 * own copy of the list.
	 */
	private class ForumSectionListViewAdapter extends BaseAdapter{
		private int ITEM_VIEW_TYPE_HOSTER = 0;
		private int ITEM_VIEW_TYPE_REPLY = 1;
		private int ITEM_VIEW_TYPE_COUNT = 2;
		
		private List<ForumPostDetailX32>mList;
		
		public ForumSectionListViewAdapter() {
			mList = new ArrayList<ForumPostDetailX32>();
		}
		
		/**
		 * Copies item by item, so later changes the background tasks make to mPostList reach the
		 * rows only on the next call.
		 */
		public void setListData(List<ForumPostDetailX32> data){
			mList.clear();
			
			for(ForumPostDetailX32 item : data){
				mList.add(item);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are never used, so every row reports 0.
			return 0;
		}
		
		@Override
		public int getItemViewType(int position) {
			if(position == 0){
				return ITEM_VIEW_TYPE_HOSTER;
			}else{
				return ITEM_VIEW_TYPE_REPLY;
			}
		}
		
		@Override
		public int getViewTypeCount() {
			return ITEM_VIEW_TYPE_COUNT;
		}
		
		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Two view types keep recycled header and reply layouts apart.
			int type = getItemViewType(position);
			
			if(ITEM_VIEW_TYPE_HOSTER == type){
				HeadViewHodler viewHodler;
				
				if(convertView == null){
					convertView = LayoutInflater.from(ForumArticleDetailActivityX32.this).inflate(R.layout.forum_post_detail_header_item, parent, false);
					viewHodler = new HeadViewHodler();
					viewHodler.avatarIv = (ImageView)convertView.findViewById(R.id.iv_post_detail_avatar);
					viewHodler.subjectTv = (TextView)convertView.findViewById(R.id.tv_post_detail_subject);
					viewHodler.authorTv = (TextView)convertView.findViewById(R.id.tv_post_detail_author);
					viewHodler.otherTv = (TextView)convertView.findViewById(R.id.tv_post_detail_other);
					viewHodler.contentTv = (TextView)convertView.findViewById(R.id.tv_post_detail_message);
					viewHodler.attachTipsTv = (TextView) convertView.findViewById(R.id.tv_allow_get_attach_tips);
					viewHodler.jumpLLayout = (LinearLayout) convertView.findViewById(R.id.llayout_jump);
					viewHodler.gotoFirstRLayout = (RelativeLayout) convertView.findViewById(R.id.rlayout_goto_first);
					viewHodler.loadLastRLayout = (RelativeLayout) convertView.findViewById(R.id.rlayout_load_last);
					convertView.setTag(viewHodler);
				} else {
					viewHodler = (HeadViewHodler)convertView.getTag();
				}
				
				final ForumPostDetailX32 post = mList.get(position);
				
				// A missing avatar URL is built from authorid and written back into the post, so
				// later binds reuse it.
				if(post.avatar_src == null || post.avatar_src.isEmpty()) {
					post.avatar_src = ForumUrlHelperX32.makeAvatarUrl(ForumArticleDetailActivityX32.this, post.authorid);
				}
				
				// Anonymous threads and invalid URLs show the default avatar instead.
				if(Tools.verifyURL(post.avatar_src) && !mAnonyMous) {
					ImageListener imagelistener = ImageLoader.getImageListener(viewHodler.avatarIv, R.drawable.noavatar_middle,
									R.drawable.noavatar_middle);
					mImageLoader.get(post.avatar_src, imagelistener);
				} else {
					viewHodler.avatarIv.setBackgroundResource(R.drawable.noavatar_middle);
				}
				
				viewHodler.subjectTv.setText(Html.fromHtml(post.subject));
				
				if(mAnonyMous){
					viewHodler.authorTv.setText(getString(R.string.forum_anonymous));
				}else{
					viewHodler.authorTv.setText(post.author);
				}
				
				post.message = HtmlHelper.convertData(ForumArticleDetailActivityX32.this, post.message);
				
				// The header's text width is the list width less 20 dp; reply rows subtract 70 dp.
				int width = mListView.getMeasuredWidth() - Tools.converDpToPx(ForumArticleDetailActivityX32.this, 20);
				ThreadDetailImageGetter imageGetter = new ThreadDetailImageGetter(ForumArticleDetailActivityX32.this,viewHodler.contentTv,width);
				Spanned result = Html.fromHtml(post.message,imageGetter, new MyTagHandler(ForumArticleDetailActivityX32.this));
				// Only the header content also goes through composeData.
				result = HtmlHelper.composeData(result);
				viewHodler.contentTv.setText(result);
				
				viewHodler.contentTv.setTextColor(getResources().getColor(R.color.text_color));
				viewHodler.contentTv.setMovementMethod(LinkMovementMethod.getInstance());
				
				// The &nbsp; entities are removed before the date is parsed as HTML.
				post.dateline = post.dateline.replace("&nbsp;", "");
				viewHodler.otherTv.setText(Html.fromHtml(post.dateline));
				
				if(!mAllowGetAttach){
					viewHodler.attachTipsTv.setVisibility(View.VISIBLE);
				}else{
					viewHodler.attachTipsTv.setVisibility(View.GONE);
				} 

				// In normal mode the header shows the thread text and its navigation controls do
				// nothing. In jump mode the text is hidden and the controls load page 1 or the
				// page before mCurrentPageStart.
				if(mMode == MODE_NORMAL){
					viewHodler.jumpLLayout.setVisibility(View.GONE);
					viewHodler.contentTv.setVisibility(View.VISIBLE);
					viewHodler.gotoFirstRLayout.setOnClickListener(null);
					viewHodler.loadLastRLayout.setOnClickListener(null);
				}else{
					viewHodler.jumpLLayout.setVisibility(View.VISIBLE);
					viewHodler.contentTv.setVisibility(View.GONE);
					viewHodler.gotoFirstRLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mLoadingDialog.show();
							new RefreshPostTask().execute();
						}
					});
					
					viewHodler.loadLastRLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mLoadingDialog.show();
							new LoadLastPageTask().execute();
						}
					});
				}
				
				// Name and avatar open the author's user center for signed-in users, ask others to
				// log in, and only show a hint in anonymous threads.
				viewHodler.authorTv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(mAnonyMous){
							Tools.toast(ForumArticleDetailActivityX32.this, getResources().getString(R.string.forum_anonymous_hint), 0);
						}else{
							if(mAppDataHelper.getBoolean("isLogin", false)){
								ForumUrlHelperX32.goToUserCenter(ForumArticleDetailActivityX32.this, post.authorid, post.author, post.avatar_src);
							}else{
								Tools.showLoginDialog(ForumArticleDetailActivityX32.this);
							}
						}
					}
				});
				
				viewHodler.avatarIv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(mAnonyMous){
							Tools.toast(ForumArticleDetailActivityX32.this, getResources().getString(R.string.forum_anonymous_hint), 0);
						}else{
							if(mAppDataHelper.getBoolean("isLogin", false)){
								ForumUrlHelperX32.goToUserCenter(ForumArticleDetailActivityX32.this, post.authorid, post.author, post.avatar_src);
							}else{
								Tools.showLoginDialog(ForumArticleDetailActivityX32.this);
							}
						}
						
					}
				});
				// Touching the text closes the input surfaces like a list touch; returning false
				// keeps its links clickable.
				viewHodler.contentTv.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
							hideMoreLayoutAndInputMethod();
							mContentEditText.setHint(getResources().getString(R.string.content_tips));
							if(mMenuShown){
								slideMenu(mMenuLayout);
							}
						} 
						return false;
					}
				});
			}else{
				ViewHodler viewHodler;
				if(convertView == null){
					convertView = LayoutInflater.from(ForumArticleDetailActivityX32.this).inflate(R.layout.forum_post_detail_item, parent, false);
					viewHodler = new ViewHodler();
					viewHodler.avatarIv = (ImageView)convertView.findViewById(R.id.iv_post_detail_avatar);
					viewHodler.authorTv = (TextView)convertView.findViewById(R.id.tv_post_detail_author);
					viewHodler.timeTv = (TextView)convertView.findViewById(R.id.tv_post_detail_time);
					viewHodler.floorTv = (TextView)convertView.findViewById(R.id.tv_post_detail_floor);
					viewHodler.contentTv = (TextView)convertView.findViewById(R.id.tv_post_detail_message);
					viewHodler.menuIv = (ImageView)convertView.findViewById(R.id.iv_menu);
					viewHodler.authorFlagTv = (TextView) convertView.findViewById(R.id.tv_thread_author_label);
					convertView.setTag(viewHodler);
				} else {
					viewHodler = (ViewHodler)convertView.getTag();
				}
				
				final ForumPostDetailX32 post = mList.get(position);
				// Row 0 serves as the thread author for the comparisons below.
				final ForumPostDetailX32 authorPost = mList.get(0);
				
				// Anonymous masking applies only to posts by the thread author; other repliers are
				// shown as usual.
				if(post.authorid == authorPost.authorid && mAnonyMous){
					viewHodler.avatarIv.setImageResource(R.drawable.noavatar_middle);
					viewHodler.authorTv.setText(getString(R.string.forum_anonymous));
				}else{
					if(post.avatar_src == null || post.avatar_src.isEmpty()) {
						post.avatar_src = ForumUrlHelperX32.makeAvatarUrl(ForumArticleDetailActivityX32.this, post.authorid);
					}
					
					if(Tools.verifyURL(post.avatar_src)) {
						ImageListener imagelistener = ImageLoader.getImageListener(viewHodler.avatarIv, R.drawable.noavatar_middle,
								R.drawable.noavatar_middle);
						mImageLoader.get(post.avatar_src, imagelistener);
					} else {
						viewHodler.avatarIv.setBackgroundResource(R.drawable.noavatar_middle);
					}
					viewHodler.authorTv.setText(post.author);
				}

				// The floor label is built from the post's position field.
				viewHodler.floorTv.setText("第"+post.position+"楼");
				
				post.message = HtmlHelper.convertData(ForumArticleDetailActivityX32.this, post.message);
				
				int width = mListView.getMeasuredWidth()-Tools.converDpToPx(ForumArticleDetailActivityX32.this, 70);
				
				ThreadDetailImageGetter imageGetter = new ThreadDetailImageGetter(ForumArticleDetailActivityX32.this,viewHodler.contentTv,width);
				Spanned result = Html.fromHtml(post.message,imageGetter, new MyTagHandler(ForumArticleDetailActivityX32.this));
				viewHodler.contentTv.setText(result);
				viewHodler.contentTv.setTextColor(getResources().getColor(R.color.text_color));
				viewHodler.contentTv.setMovementMethod(LinkMovementMethod.getInstance());
				// Reply text always gets a fixed grey background.
				viewHodler.contentTv.setBackgroundColor(Color.parseColor("#EEEEEE"));
				
				post.dateline = post.dateline.replace("&nbsp;", "");
				viewHodler.timeTv.setText(Html.fromHtml(post.dateline));
				
				// The menu icon arms a floor reply: it sets a hint in the format PostReplyTask
				// checks and stores mPid for the quote request, then hides the toolbox and opens
				// the keyboard.
				viewHodler.menuIv.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mContentEditText.setHint("回复"+post.position+"#"+post.author);
						mPid = post.pid;
						if(mToolboxWidget.getVisibility() == View.VISIBLE){
							mToolboxWidget.setVisibility(View.GONE);
						}
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(mContentEditText,0);
					}
				});
				
				// Marks replies written by the thread author.
				if(post.authorid == authorPost.authorid){
					viewHodler.authorFlagTv.setVisibility(View.VISIBLE);
				}else{
					viewHodler.authorFlagTv.setVisibility(View.GONE);
				}
				
				// Masked authors only get the anonymous hint, while other authors follow the same
				// login rule as the header.
				viewHodler.authorTv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(post.authorid == authorPost.authorid && mAnonyMous){
							Tools.toast(ForumArticleDetailActivityX32.this, getResources().getString(R.string.forum_anonymous_hint), 0);
						}else{
							if(mAppDataHelper.getBoolean("isLogin", false)){
								ForumUrlHelperX32.goToUserCenter(ForumArticleDetailActivityX32.this, post.authorid, post.author, post.avatar_src);
							}else{
								Tools.showLoginDialog(ForumArticleDetailActivityX32.this);
							}
						}
					}
				});
				
				viewHodler.avatarIv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(post.authorid == authorPost.authorid && mAnonyMous){
							Tools.toast(ForumArticleDetailActivityX32.this, getResources().getString(R.string.forum_anonymous_hint), 0);
						}else{
							if(mAppDataHelper.getBoolean("isLogin", false)){
								ForumUrlHelperX32.goToUserCenter(ForumArticleDetailActivityX32.this, post.authorid, post.author, post.avatar_src);
							}else{
								Tools.showLoginDialog(ForumArticleDetailActivityX32.this);
							}
						}
						
					}
				});
				viewHodler.contentTv.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN) {
							hideMoreLayoutAndInputMethod();
							mContentEditText.setHint(getResources().getString(R.string.content_tips));
							if(mMenuShown){
								slideMenu(mMenuLayout);
							}
						} 
						return false;
					}
				});
			}
			return convertView;
		}
		
		/**
		 * Holders cache each recycled row's child views, so getView looks them up only when it
		 * inflates a row.
		 */
		class HeadViewHodler {
			public ImageView avatarIv;
			public TextView subjectTv;
			public TextView authorTv;
			public TextView otherTv;
			public TextView contentTv;
			public TextView attachTipsTv;
			public LinearLayout jumpLLayout;
			public RelativeLayout gotoFirstRLayout;
			public RelativeLayout loadLastRLayout;
			
		}
		
		class ViewHodler {
			public ImageView avatarIv;
			public TextView authorTv;
			public TextView floorTv;
			public TextView contentTv;
			public TextView timeTv;
			public ImageView menuIv;
			public TextView authorFlagTv;
		}
	}
}
