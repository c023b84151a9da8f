/*
 * Shows one forum thread as a pull-to-refresh list and lets the user reply to it. Background tasks
 * fetch pages of posts as JSON, parse them into ForumPostDetailX32 items and merge them into
 * mPostList. The first entry of mPostList is treated as the thread's opening post, while
 * mCurrentPageStart and mCurrentPageEnd record which pages follow it; the adapter receives a copy
 * of that list. Pulling down reloads page one, pulling up or tapping the footer appends the next
 * page, and the jump dialog and header buttons replace or prepend pages. A reply runs as a chain
 * of tasks: fetch the form hash and possibly a security code, upload the selected images, post the
 * reply, then reload page one.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumPostDetailX32;
import com.netease.gameservice.model.ForumPostDetailX32.PostInvertedComparator;
import com.netease.gameservice.model.NewsItem;
import com.netease.gameservice.ui.widget.DialogForJump;
import com.netease.gameservice.ui.widget.DialogForSecurityCode;
import com.netease.gameservice.ui.widget.DialogMenu;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.InterceptTouchLinearLayout;
import com.netease.gameservice.ui.widget.InterceptTouchLinearLayout.OnInterceptTouchListener;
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
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.HtmlHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.ThreadDetailImageGetter;
import com.netease.gameservice.util.ThreadTagHandler;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the title bar, send, jump and tips views, and as the pull
 * listener: pulling from the top reloads page one and pulling from the bottom loads the next page.
 */
public class ForumThreadDetailActivityX32 extends BaseActivity implements
		OnClickListener, OnRefreshListener2<ListView> {
	/**
	 * Intent extra keys read in initData; callers must use these exact strings, including the
	 * spelling of the anonymous key.
	 */
	public static final String KEY_FOR_TID = "tid";
	public static final String KEY_FOR_FID = "fid";
	public static final String KEY_FOR_ANOYMOUS = "anoymous";
	private static String TAG = ForumThreadDetailActivityX32.class
			.getSimpleName();

	private PullToRefreshListView mListView;
	private LoadingWidget mLoadingView;

	/**
	 * Footer row inflated by showFooter when there is no next page; tapping it tries loading the
	 * next page again.
	 */
	private View mFootSofaView;
	/**
	 * Marker that is visible whenever images are selected for the reply.
	 */
	private ImageView mNoticeImageView;

	private ForumPostListViewAdapter mAdapter;
	/**
	 * Posts currently loaded, in display order. Index 0 is treated as the thread's opening post:
	 * loading an earlier page inserts after it, and jumping keeps only it.
	 */
	private List<ForumPostDetailX32> mPostList;
	/**
	 * Scratch list reused by the load-more, load-previous and jump tasks to hold the page just
	 * fetched before it is merged.
	 */
	private ArrayList<ForumPostDetailX32> mMoreList;

	private int mTid;
	private int mFid;
	private int mPid = -1; // Pid of the post being replied to
	/**
	 * Form hash returned by the server; several tasks refresh it, and it is sent with the reply
	 * and collect requests.
	 */
	private String mFormhash;
	private boolean mAnonyMous; // 是否是匿名
	private boolean mMenuShown = false; // Menu Layout Shown or not
	private boolean mFooterAdded;

	/**
	 * Cookies and the user's answer from the security-code dialog, plus the hash fetched with the
	 * code; these are sent with the reply only when mNeedSecurityCode is set.
	 */
	private String mCookies;
	private String mSecurityHash;
	private String mSecurityCode;
	private boolean mAllowGetAttach = true;

	/**
	 * First and last page held in mPostList after the opening post. A refresh sets both to 1 and a
	 * jump sets both to the target page. Loading more raises the end, and loading the previous
	 * page lowers the start.
	 */
	private int mCurrentPageStart;
	private int mCurrentPageEnd;
	/**
	 * Page shown on the jump button, derived from the scroll position in setCurrentPageNum.
	 */
	private int mShowPage;
	private int mPostsPerPage;
	/**
	 * Total page count from the last successful page-one refresh; it is 0 until then.
	 */
	private int mMaxPage;
	/**
	 * Post count of the thread: the server's reply count plus one for the opening post.
	 */
	private int mReplies;

	/**
	 * Reference time for onTipsLayoutPressed; taps within 1.5 s of it are ignored.
	 */
	private long mTipsTime = 0;
	private AppDataHelper mAppDataHelper;
	/**
	 * Set while a reply is in progress so further send taps do nothing. It is cleared when the
	 * reply finishes, when the chain fails early, or when the security dialog closes.
	 */
	private boolean mForbidPost = false;
	/**
	 * Read from the thread's ordertype on each refresh and applied by sortAndAddToPostList to
	 * every merged page.
	 */
	private boolean mInverted = false; // 是否是楼主倒序查看
	/**
	 * True until the first refresh finishes, so only the initial load swaps the loading widget for
	 * the list or shows the retry layout.
	 */
	private boolean mIsFirst;
	private Dialog mDialog;
	private Dialog mLoadingDialog;
	/**
	 * Becomes MODE_JUMP after jumping to a page other than one. The adapter then hides the opening
	 * post's text and shows buttons to return to page one or load the previous page.
	 */
	private int mMode = MODE_NORMAL;
	/**
	 * Set by GetFormHashTask when the server requires a security code for replying.
	 */
	private boolean mNeedSecurityCode = false;

	/**
	 * Remote URLs of the images uploaded for the current reply; they are appended to the message
	 * and cleared after each reply attempt.
	 */
	private List<String> mImageUrlList;

	private static int MODE_NORMAL = 1;
	private static int MODE_JUMP = 2;

	private ImageLoader mImageLoader;
	private Button mJumpButton;
	private DialogForJump mDialogForJump;

	private EditText mContentEditText;
	private Button mSendButton;

	private TextView mTitleTv;
	private RelativeLayout mTopTipsRelativeLayout;
	private LinearLayout mBottomLayout;
	private ToolboxForForum mToolboxWidget;
	private RelativeLayout mMenuLayout;

	private ScrollViewNoIntercept mBottomView;

	/**
	 * Views are found first, then initData uses them (the list gets its adapter there), then
	 * listeners are attached, and only then does the first load start.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_thread_detail_layout);

		// Resizes the layout when the keyboard opens so the bottom input bar stays visible, and
		// keeps the keyboard closed on entry.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		initView();
		initData();
		initListener();

		getPostData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (AppDataHelper.getInstance(getApplicationContext()).getBoolean("isLogin", false)) {
			new CheckIfIsVisitorTaskX32(this).execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mToolboxWidget.setSelectedImages();
		adjustAfterDataChange();
	}

	private void initView() {
		mMenuLayout = (RelativeLayout) findViewById(R.id.rlayout_menu_layout);

		mContentEditText = (EditText) findViewById(R.id.content_edittext);
		mContentEditText.setHint(getResources().getString(R.string.content_tips));

		mSendButton = (Button) findViewById(R.id.send_button);
		mSendButton.setVisibility(View.INVISIBLE);
		mJumpButton = (Button) findViewById(R.id.jump_button);
		mJumpButton.bringToFront();

		mToolboxWidget = (ToolboxForForum) findViewById(R.id.tool_box_layout);
		mTitleTv = (TextView) findViewById(R.id.titlebar_title);
		mTitleTv.setText("返回");

		mBottomLayout = (LinearLayout) findViewById(R.id.ll_bottom_layout);
		((ImageView) findViewById(R.id.titlebar_right_button1)).setImageResource(R.drawable.icon_share);
		((ImageView) findViewById(R.id.titlebar_right_button2)).setImageResource(R.drawable.icon_fav);
		findViewById(R.id.titlebar_right_layout1).setVisibility(View.VISIBLE);
		findViewById(R.id.titlebar_right_layout2).setVisibility(View.VISIBLE);

		mNoticeImageView = (ImageView) findViewById(R.id.more_notice_imageview);
		mLoadingView = (LoadingWidget) findViewById(R.id.post_loading_view);
		mListView = (PullToRefreshListView) findViewById(R.id.lv_post_content_list);

		findViewById(R.id.titlebar_title_layout).setBackgroundColor(getResources().getColor(R.color.forum_main_title_red));

		mBottomView = (ScrollViewNoIntercept)findViewById(R.id.slv_bottom_view);

		mTopTipsRelativeLayout = (RelativeLayout) findViewById(R.id.rlayout_top_tips);

		// Shared loading dialog shown by the header's go-to-first and load-previous buttons and
		// dismissed when those tasks finish.
		mLoadingDialog = DialogWithProgressbar.createLoadingDialog(this, "加载中...");
	}

	private void initData() {
		Intent intent = this.getIntent();
		if (intent != null) {
			mTid = intent.getIntExtra(KEY_FOR_TID, 0);
			mFid = intent.getIntExtra(KEY_FOR_FID, 0);
			mAnonyMous = intent.getBooleanExtra(KEY_FOR_ANOYMOUS, false);
		}

		mPostList = new ArrayList<ForumPostDetailX32>();
		mCurrentPageStart = 1;
		mCurrentPageEnd = 1;
		mShowPage = 1;
		// Default page size until the first refresh replaces it with the server's ppp value.
		mPostsPerPage = ForumUrlHelperX32.POSTS_PER_PAGE;
		mMaxPage = 0;
		mReplies = 0;

		mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
		mImageUrlList = new ArrayList<String>();
		mMoreList = new ArrayList<ForumPostDetailX32>();

		mAdapter = new ForumPostListViewAdapter();
		mListView.setAdapter(mAdapter);
		mListView.getRefreshableView().setDivider(new ColorDrawable(getResources().getColor(R.color.news_item_divider_color)));
		mListView.getRefreshableView().setDividerHeight(0);
		mListView.getRefreshableView().setFooterDividersEnabled(false);
		// Both pull directions start enabled; showFooter later limits pulling to the top once the
		// last page is reached.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		// The (true, false) proxy labels the top pull-to-refresh header and the (false, true)
		// proxy labels the bottom load-more footer.
		mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
		mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
		mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
		mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));

		RequestQueue queue = ((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue();
		ImageLruCache imageCache = ImageLruCache.getInstance(getApplicationContext());
		// Avatar loader backed by the application's shared Volley queue and an LRU bitmap cache.
		mImageLoader = new ImageLoader(queue, imageCache);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initListener() {
		findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
		findViewById(R.id.titlebar_main_Layout).setOnClickListener(this);
		findViewById(R.id.titlebar_right_layout1).setOnClickListener(this);
		findViewById(R.id.titlebar_right_layout2).setOnClickListener(this);
		mSendButton.setOnClickListener(this);

		mJumpButton.setOnClickListener(this);
		mContentEditText.setOnClickListener(this);

		mListView.setOnRefreshListener(this);

		mTopTipsRelativeLayout.setOnClickListener(this);

		mToolboxWidget.setOnVoiceInputListener(new OnVoiceInputListener() {
			@Override
			public void onVoiceInput(String result) {
				// Recognised speech and chosen emotion keys are inserted at the cursor rather than
				// appended to the end.
				int index = mContentEditText.getSelectionStart();
				Editable editable = mContentEditText.getText();
				editable.insert(index, result);
			}
		});

		mToolboxWidget.setOnEmotionSelectedListener(new OnEmotionSelectedListener() {

			@Override
			public void onEmotionSelected(String key) {
				int index = mContentEditText.getSelectionStart();
				Editable editable = mContentEditText.getText();
				editable.insert(index, key);
			}

			@Override
			public void onEmotionDelete() {
				ForumHelper.deleteEmotionInEditText(mContentEditText);
			}
		});

		mToolboxWidget.setOnFastInputListener(new OnFastInputListener() {
			@Override
			public void onFastInput(String content) {
				// Quick-input phrases replace the whole text instead of being inserted.
				mContentEditText.setText(content);
			}
		});

		mToolboxWidget.setOnImageDeleteListener(new OnImageDeleteListener() {
			@Override
			public void onImageDelete(String imagePath) {
				// Removing an image may leave nothing to send, so the send button is recomputed.
				adjustAfterDataChange();
			}
		});

		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a post, touching the list and touching a post's text all do the same
				// cleanup. Each hides the toolbox and keyboard and resets the hint, which ends
				// reply-to-floor mode because PostReplyTask reads the hint. Each also closes the
				// slide menu if it is open.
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
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideMoreLayoutAndInputMethod();
					mContentEditText.setHint(getResources().getString(R.string.content_tips));
					if(mMenuShown){
						slideMenu(mMenuLayout);
					}
				}
				// Returning false lets the list still handle the touch for scrolling and clicks.
				return false;
			}
		});

		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				hideMoreLayoutAndInputMethod();
				mContentEditText.setHint(getResources().getString(R.string.content_tips));
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The last visible row minus 3 is used as the position of the post being read;
				// setCurrentPageNum clamps negative values to 0.
				setCurrentPageNum(firstVisibleItem + visibleItemCount - 3);
			}
		});

		mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Builds a fresh row view for the long-pressed item to read its rendered text; the
				// position is shifted down by one to index the adapter.
				String message = ((TextView)mAdapter.getView(position - 1, null, null).findViewById(R.id.tv_post_detail_message)).getText().toString();
				// Inline images are rendered as the object replacement character, so each one is
				// replaced with a text marker before copying.
				final String messageNoObj = message.replace("\uFFFC","【图片】");
				final DialogMenu dialog = new DialogMenu(ForumThreadDetailActivityX32.this);
				dialog.setData("操作", "复制", new DialogMenu.OnItemClickListener() {

					@SuppressLint("NewApi")
					@Override
					public void OnItemClick(int index) {
						// The menu has a single entry, copy, at index 0; any choice closes the
						// dialog.
						if (index == 0) {
							ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("copy", messageNoObj);
							clipboard.setPrimaryClip(clip);
						}
						dialog.dismiss();
					}
				});
				dialog.show();

				return true;
			}
		});

		mContentEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-evaluates whether the send button or the jump button is shown.
				adjustAfterDataChange();
			}
		});

		((InterceptTouchLinearLayout)findViewById(R.id.llayout_root)).setOnInterceptTouchListener(new MyOnTouchListener());
	}

	/**
	 * Treats a rightward swipe anywhere on the root layout as back. The test runs on every move: x
	 * velocity above VELOCITYX pixels per second, horizontal travel larger than vertical travel,
	 * and horizontal travel over a tenth of the screen width. For example, on a 1080-pixel-wide
	 * screen, a move of 120 px right and 40 px down at 300 px/s passes, since 120 - 40 > 0 and 120
	 * > 108.
	 */
	private class MyOnTouchListener implements OnInterceptTouchListener {
		private VelocityTracker vTracker = null;
		private static final int VELOCITYX = 50; // 速度判定
		private float x1 = 0;
		private float x2 = 0;
		private float y1 = 0;
		private float y2 = 0;

		@Override
		public void onInterceptTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				LogHelper.i(TAG, "Down");
				// The tracker is obtained on the first down event and then kept for later
				// gestures.
				if (vTracker == null) {
					vTracker = VelocityTracker.obtain();
					vTracker.addMovement(event);
				}
				x1 = event.getRawX();
				y1 = event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				LogHelper.i(TAG, "Move");
				int velocityX = 0;
				// Without a tracker the end points stay 0, which gives a distance of zero or less,
				// so the swipe test fails.
				x2 = 0;
				y2 = 0;
				if (vTracker != null) {
					vTracker.addMovement(event);
					// A unit of 1000 gives the velocity in pixels per second.
					vTracker.computeCurrentVelocity(1000); // 计算速度的时间单位
					velocityX = (int) vTracker.getXVelocity();
					x2 = event.getRawX();
					y2 = event.getRawY();
				}
				float distX = x2 - x1;
				float distY = y2 - y1;
				float xyDiff = distX - Math.abs(distY);
				float screenWidth = ScreenUtil.screenWidth;
				if (velocityX > VELOCITYX && xyDiff > 0 && distX > screenWidth / 10) {
					onBackPressed();
				}
				break;
			case MotionEvent.ACTION_UP:
				break;
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.content_edittext:
			// Tapping the input field closes the toolbox so the keyboard can take its place.
			mToolboxWidget.setVisibility(View.GONE);
			break;
		case R.id.send_button:
			postReplyToThread();
			break;
		case R.id.rlayout_top_tips:
			onTipsLayoutPressed();
			break;
		case R.id.titlebar_back_btn:
			onBackPressed();
			break;
		case R.id.more_imageview:
			onMoreButtonPress();
			break;
		case R.id.jump_button:
			onJumpPressed();
			break;
		case R.id.titlebar_main_Layout:
			// Tapping the title bar scrolls back to the first post.
			slideToTop();
			break;
		case R.id.titlebar_right_layout2:
			onCollectPressed();
			break;
		case R.id.titlebar_right_layout1:
			onSharePressed();
			break;
		default:
			break;
		}
	}

	private void onCollectPressed() {
		// Collecting requires a login; guests get the login dialog instead.
		if (mAppDataHelper.getBoolean("isLogin", false)) {
			new CollectThreadTask().execute();
		} else {
			Commons.showLoginDialog(this);
		}
	}

	private void onSharePressed() {
		// Shares the opening post: its subject as the title, its HTML message as plain text and
		// its author avatar as the image. Nothing happens before any post is loaded.
		if (mPostList.size() > 0) {
			ForumPostDetailX32 item = mPostList.get(0);
			String title = item.subject;
			String text = Html.fromHtml(item.message).toString();
			String imageUrl = item.avatar_src;
			String url = ForumUrlHelperX32.shareThreadUrl(this, mTid);
			Commons.share(this, title, text, imageUrl, url);
		}
	}

	private void onJumpPressed() {
		// The jump dialog is offered only after posts are loaded, because mMaxPage comes from the
		// first refresh.
		if (mPostList.size() == 0) {
			Commons.showTips(this, "请加载完成后再进行此操作");
		} else {
			mDialogForJump = new DialogForJump(this);
			mDialogForJump.setData(mShowPage, mMaxPage, new OnClickListener() {
				@Override
				public void onClick(View view) {
					int pageToJump = mDialogForJump.getPageNumber();
					// Valid pages run from 1 to mMaxPage; a value of -1 is handled as empty input.
					if (pageToJump > 0 && pageToJump <= mMaxPage) {
						mDialogForJump.showLoadingImage();
						new JumpPageTask().execute(pageToJump);
					} else if (pageToJump == -1) {
						Commons.showTips(ForumThreadDetailActivityX32.this, "请输入页数");
					} else {
						Commons.showTips(ForumThreadDetailActivityX32.this, "该页不存在，请重新输入");
					}
				}
			});
			mDialogForJump.show();
		}
	}

	private void onTipsLayoutPressed() {
		// Hides the tips banner and stores forum_tips_shown as true; taps within 1.5 s of
		// mTipsTime are ignored.
		if(System.currentTimeMillis() - mTipsTime > 1500){
			mTopTipsRelativeLayout.setVisibility(View.GONE);
			mAppDataHelper.putBoolean("forum_tips_shown", true);
		}
	}

	/**
	 * Fetches page one again only to read a fresh form hash, then sends the collect request with
	 * it. If that first fetch or its parsing fails, the previous mFormhash is used. The server's
	 * messagestr is shown as the result, and a null response shows the failure tip.
	 */
	private class CollectThreadTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			//先取Formhash
			String url = ForumUrlHelperX32.postListUrl(ForumThreadDetailActivityX32.this, mTid, 1);
			LogHelper.i(TAG, url);
			String jsonString = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, url, null, 0);
			if (jsonString != null) {
				try {
					JSONObject data = new JSONObject(jsonString);
					JSONObject variablesObject = data.getJSONObject("Variables");
					mFormhash = variablesObject.optString("formhash");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			url = ForumUrlHelperX32.collectThreadUrl(ForumThreadDetailActivityX32.this, mTid, mFormhash);
			LogHelper.i(TAG, url);
			String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, url, null, 0);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				Commons.showTips(ForumThreadDetailActivityX32.this, "收藏失败");
			} else {
				try {
					JSONObject data = new JSONObject(result);
					JSONObject messageObject = data.optJSONObject("Message");
					String message = messageObject.optString("messagestr");
					Commons.showTips(ForumThreadDetailActivityX32.this, message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void slideToTop() {
		// Starts a smooth scroll to the top; the delayed setSelectionPosition(0) then sets the
		// final position one second later, wherever the smooth scroll ended.
		mListView.smoothScrollToPosition(0);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setSelectionPosition(0);
			}
		}, 1000);
	}

	/**
	 * Toggles the given menu with a 250 ms vertical slide. Opening moves it from one view height
	 * above into place, and closing moves it back up. mMenuShown flips only when the animation
	 * ends, so a call made mid-animation still sees the old state. On close, the view is hidden
	 * and the list and bottom bar are raised above it again.
	 */
	public void slideMenu(final View view) {
		int slideDistance = view.getHeight();
		Animation animation = null;
		if (!mMenuShown) {
			animation = new TranslateAnimation(0, 0, -slideDistance, 0);
		} else {
			animation = new TranslateAnimation(0, 0, 0, -slideDistance);
		}
		// Keeps the view at the animation's end position after it finishes.
		animation.setFillAfter(true);
		animation.setDuration(250);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (!mMenuShown) {
					view.setVisibility(View.VISIBLE);
					view.bringToFront();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (mMenuShown) {
					view.setVisibility(View.GONE);
					mListView.bringToFront();
					mBottomView.bringToFront();
				}
				mMenuShown = !mMenuShown;
			}
		});
		view.startAnimation(animation);
	}

	/**
	 * Cycles the toolbox. Hidden becomes visible on its menu page, and visible on the menu page
	 * becomes hidden. Visible on any other page switches back to the menu page. The keyboard is
	 * closed in every case, using the focused view's window token.
	 */
	private void onMoreButtonPress() {
		if (mToolboxWidget.getVisibility() == View.GONE) {
			mToolboxWidget.setVisibility(View.VISIBLE);
			mToolboxWidget.showMenuLayout();
		} else {
			if (mToolboxWidget.isMenuLauoutShown()) {
				mToolboxWidget.setVisibility(View.GONE);
			} else {
				mToolboxWidget.showMenuLayout();
			}
		}
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void hideMoreLayoutAndInputMethod() {
		if (mToolboxWidget.getVisibility() == View.VISIBLE) {
			mToolboxWidget.setVisibility(View.GONE);
		}
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Starts the reply chain. It does nothing while a reply is running and requires a login. It
	 * refuses only when both the text and the image selection are empty, so a reply with only
	 * images is allowed.
	 */
	private void postReplyToThread() {
		if(!mForbidPost){
			if (!mAppDataHelper.getBoolean("isLogin", false)) {
				Commons.showLoginDialog(this);
			} else {
				String content = mContentEditText.getText().toString();
				if(content.length() == 0 && SelectImageAdapter.mSelectedImageList.size() == 0){
					Commons.showTips(this, "回复内容不能为空");
				}else{
					new GetFormHashTask().execute();
				}
			}
		}
	}

	/**
	 * Final step of the reply chain. It first requests the reply form again with repquote set to
	 * mPid, which yields a fresh form hash and, for a reply to a floor, the notice fields. It then
	 * posts the message with those fields. mDesciption holds the tip shown at the end.
	 */
	private class PostReplyTask extends AsyncTask<Integer, Void, String> {
		private String mDesciption = "回复失败";
		@Override
		protected String doInBackground(Integer... params) {
			String responseString = null;
			// Reply-to-floor mode is detected from the hint that a post's menu button sets, of the
			// form 回复<floor>#<author>; any reset of the hint turns it off.
			String tips = mContentEditText.getHint().toString();
			boolean replyOther = false;
			if(tips.startsWith("回复") && tips.contains("#")){
			    replyOther = true;
			}
			// With no form hash, nothing is sent and the credential-failure tip is shown.
			if(mFormhash == null){
				mDesciption = "回复失败，获取凭证失败";
			}else{
				try {
					String message = mContentEditText.getText().toString();
					// Uploaded image URLs are added to the text before the whole message is
					// URL-encoded.
					message = ForumHelper.appendImageUrl(message, mImageUrlList);
					message = Commons.getURLCode(message, "UTF-8");

					//回复帖子url
					String replyPostUrl = ForumHelper.getHostUrl(ForumThreadDetailActivityX32.this) + "version=163&"
							+ "charset=utf-8&" + "module=sendreply&replysubmit=yes";
					StringBuilder replyPostBody = new StringBuilder();
					replyPostBody.append("&tid=" + mTid)
				    			 .append("&fid=" + mFid)
					             .append("&message=" + message);

					//在获取凭证之后进行回复帖子操作之前，重新获取帖子引用信息
					String getQuoteInfoUrl = ForumHelper.getHostUrl(ForumThreadDetailActivityX32.this) + "version=163&"
							+ "charset=utf-8&" + "module=sendreply";
					StringBuilder getQuoteInfoBody = new StringBuilder();
					getQuoteInfoBody.append("&tid=" + mTid)
						 			.append("&fid=" + mFid)
				                    .append("&repquote=" + mPid);
					// A null or non-JSON result here throws into the catch below. That leaves
					// responseString null, so the default failure tip is shown.
					String getQuoteInfoResult = ForumUrlHelperX32.doHttpWithCookieAndTry(
							ForumThreadDetailActivityX32.this, getQuoteInfoUrl, getQuoteInfoBody.toString(), 1);
					LogHelper.i("cookie", "Send post");
					JSONObject jsonObject = new JSONObject(getQuoteInfoResult);
					JSONObject variablesObject = jsonObject.getJSONObject("Variables");
					mFormhash = variablesObject.optString("formhash");
					replyPostBody.append("&formhash=" + mFormhash);
					if(replyOther){
						String noticeauthor = Commons.getURLCode(variablesObject.optString("noticeauthor"));
						String noticetrimstr = Commons.getURLCode(variablesObject.optString("noticetrimstr"));
						String noticeauthormsg = Commons.getURLCode(variablesObject.optString("noticeauthormsg"));
						replyPostBody.append("&noticeauthor=" + noticeauthor)
						     		 .append("&noticetrimstr=" + noticetrimstr)
						     		 .append("&noticeauthormsg=" + noticeauthormsg)
						     		 .append("&pid=" + mPid)
							         .append("&ptid=" + mTid)
							         .append("&reppid=" + mPid)
							         .append("&reppost=" + mPid);
					}
					// When a code is required, its hash, the user's answer and the cookies from
					// the captcha dialog go with the request.
					if (mNeedSecurityCode) {
						replyPostBody.append("&seccodehash=" + mSecurityHash).append("&seccodeverify=" + mSecurityCode);
						responseString = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, replyPostUrl, replyPostBody.toString(), mCookies, 1);
					} else {
						responseString = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, replyPostUrl, replyPostBody.toString(), 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after every attempt: it re-enables sending, closes the upload
			// dialog opened by SendImageAndPostTask, and drops the uploaded URLs.
			mForbidPost = false;
			try {
				mDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}

			mImageUrlList.clear();
			if (result == null) {
				Commons.showTips(ForumThreadDetailActivityX32.this, mDesciption);
			} else {
				LogHelper.i(TAG, result);
				try {
					JSONObject data = new JSONObject(result);
					JSONObject messageObject = data.optJSONObject("Message");
					String message = messageObject.optString("messageval");
 				    // Success is detected by 'succeed' in messageval. The draft text, selected
 				    // images and hint are then reset, and page one is reloaded to show the new
 				    // post. Otherwise the server's messagestr becomes the tip.
 				    if(message != null && message.contains("succeed")){
 				    	SelectImageAdapter.mSelectedImageList.clear();
						mContentEditText.setText("");
						mToolboxWidget.setSelectedImages();
						if (SelectImageAdapter.mSelectedImageList.size() > 0) {
							mNoticeImageView.setVisibility(View.VISIBLE);
						} else {
							mNoticeImageView.setVisibility(View.GONE);
						}

						hideMoreLayoutAndInputMethod();
						new RefreshPostTask().execute();
						mContentEditText.setHint(getResources().getString(R.string.content_tips));
						mDesciption = "回复成功";
 				    }else{
 				    	mDesciption = messageObject.optString("messagestr");
 				    }
				} catch (Exception e) {
					e.printStackTrace();
				}
				Commons.showTips(ForumThreadDetailActivityX32.this, mDesciption);
			}
		}
	}

	/**
	 * Second step of the reply chain: it loads the reply form to get the form hash and to learn
	 * whether a security code is required. When seccodecheck is 1, it also fetches the code hash
	 * and returns the seccode value for the dialog; otherwise it returns null. Any exception is
	 * caught and also returns null.
	 */
	private class GetFormHashTask extends AsyncTask<Void, Void, String>{
		@Override
		protected String doInBackground(Void... params) {
			// Set at the start of the chain to block a second send until a later step clears it.
			mForbidPost = true;
			String url = ForumUrlHelperX32.sendReplyFormUrl(ForumThreadDetailActivityX32.this, mFid, mTid);
			String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, url, null, 0);
			try {
				JSONObject data = new JSONObject(result);
				JSONObject variablesObject = data.optJSONObject("Variables");
				mFormhash = variablesObject.optString("formhash");
				String seccodecheck = variablesObject.optString("seccodecheck");
				if(seccodecheck != null && seccodecheck.equals("1")) {
					mNeedSecurityCode = true;
					url = ForumUrlHelperX32.securityCodeHashUrl(ForumThreadDetailActivityX32.this);
					result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, url, null, 0);
					LogHelper.i("cookie", "Get sechash");
					JSONObject jsonObject = new JSONObject(result);
					JSONObject varialesObject = jsonObject.optJSONObject("Variables");
					mSecurityHash = varialesObject.optString("sechash");
					return varialesObject.optString("seccode");
				} else {
					mNeedSecurityCode = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result with no code required goes straight to uploading and posting. A null
			// result when a code is required means fetching the code failed, so the chain stops
			// with a failure tip.
			if(result == null){
				if (!mNeedSecurityCode) {
					new SendImageAndPostTask().execute();
				} else {
					mForbidPost = false;
					Commons.showTips(ForumThreadDetailActivityX32.this, "回复失败");
				}
			}else{
				// The dialog shows the returned code. Confirming stores its cookies and the user's
				// answer and continues the chain. Any dismissal clears mForbidPost.
				final DialogForSecurityCode dialog = new DialogForSecurityCode(ForumThreadDetailActivityX32.this, result);
				dialog.setOnConfirmClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mCookies = dialog.getCookies();
						mSecurityCode = dialog.getUserInput();
						dialog.dismiss();
						new SendImageAndPostTask().execute();
					}
				});
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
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
	 * 对象存储部分
	 */
	private class SendImageAndPostTask extends AsyncTask<Void, Void, Void>{
		/**
		 * The constructor runs on the thread that creates the task, which here is the UI thread,
		 * so the upload dialog appears before the background work starts.
		 */
		public SendImageAndPostTask(){
			mDialog = DialogWithProgressbar.createLoadingDialog(ForumThreadDetailActivityX32.this, "正在上传...");
			mDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// For each selected image path, a fresh upload token is requested from the
			// nos_token_url setting. On code 200, the image's URL (host plus objectName) is
			// recorded and the file is uploaded. A failed request or parse skips that image
			// without stopping the others.
			for(String path: SelectImageAdapter.mSelectedImageList){
				String getTokenUrl = mAppDataHelper.getString("nos_token_url", "");
				String result = HttpHelper.doHttpGet(getTokenUrl);
				try {
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.optInt("code");
					if (code == 200) {
						String token = jsonObject.optString("token");
						String bucketName = jsonObject.optString("bucketName");
						String objectName = jsonObject.optString("objectName");
						mImageUrlList.add(jsonObject.optString("host") + jsonObject.optString("objectName"));
						ForumHelper.doUpload(ForumThreadDetailActivityX32.this, path, token, bucketName, objectName, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Moves on to posting once every selected image has been tried.
			new PostReplyTask().execute();
			return null;
		}
	}

	/**
	 * Adds the end-of-thread footer and limits pulling to the top, since there is no next page.
	 * Tapping the footer starts its spinner, shows the loading text and tries the next page again.
	 */
	private void showFooter() {
		mFootSofaView = LayoutInflater.from(ForumThreadDetailActivityX32.this).inflate(R.layout.forum_thread_detail_footer, mListView.getRefreshableView(), false);
		mFootSofaView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation animation = AnimationUtils.loadAnimation(ForumThreadDetailActivityX32.this, R.anim.loading_animation);
				mFootSofaView.findViewById(R.id.iv_loading).startAnimation(animation);
				mFootSofaView.findViewById(R.id.iv_loading).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.foot_text)).setTextColor(getResources().getColor(R.color.forum_main_text_gray_1));
				((TextView)findViewById(R.id.foot_text)).setText(getResources().getText(R.string.forum_loading));
				new LoadMorePostTask().execute();
			}
		});
		mListView.getRefreshableView().addFooterView(mFootSofaView);
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mFooterAdded = true;
	}

	/**
	 * Removes the footer and enables pulling up for more pages again.
	 */
	private void hideFooter() {
		mListView.getRefreshableView().removeFooterView(mFootSofaView);
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mFooterAdded = false;
	}

	/**
	 * Initial load, also reused by the retry layout: it shows the loading widget in place of the
	 * list and reloads page one with mIsFirst set.
	 */
	private void getPostData() {
		mIsFirst = true;
		mLoadingView.showLoadingLayout(getResources().getString(R.string.loading_text));
		mListView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		new RefreshPostTask().execute();
	}

	/**
	 * Reloads page one and rebuilds mPostList from it, also refreshing the form hash, forum id,
	 * page size, page count and sort order. It returns true on success and false when the request
	 * or JSON parsing fails.
	 */
	private class RefreshPostTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			String url = ForumUrlHelperX32.postListUrl(ForumThreadDetailActivityX32.this, mTid, 1);
			LogHelper.i(TAG, url);
			String jsonString = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, url, null, 0);
			if (jsonString != null) {
				LogHelper.i(TAG, jsonString);
				try {
					JSONObject data = new JSONObject(jsonString);
					JSONObject variablesObject = data.getJSONObject("Variables");
					mFormhash = variablesObject.optString("formhash");
					try {
						// A missing or non-numeric fid keeps the previous value.
						mFid = Integer.valueOf(variablesObject.optString("fid"));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					JSONObject theadObject = variablesObject.getJSONObject("thread");
					mReplies = theadObject.getInt("replies") + 1;
					mPostsPerPage = variablesObject.optInt("ppp");
					// Worked example: replies 40 gives mReplies 41; with ppp 20, 41 % 20 is 1, so
					// mMaxPage is 41 / 20 + 1 = 3. Replies 39 gives 40 posts and exactly 2 pages.
					if (mReplies % mPostsPerPage == 0) {
						mMaxPage = mReplies / mPostsPerPage;
					} else {
						mMaxPage = mReplies / mPostsPerPage + 1;
					}
					// ordertype 1 turns on inverted order, which sortAndAddToPostList applies to
					// this page and to later ones.
					mInverted = theadObject.optString("ordertype").equals("1") ? true : false;
					String subject = theadObject.optString("subject");
					JSONArray postlist = variablesObject.getJSONArray("postlist");
					// The list is cleared only after the response has parsed this far, so a failed
					// refresh keeps the posts already shown.
					mPostList.clear();
					mCurrentPageEnd = 1;

					ArrayList<ForumPostDetailX32> postDetails = new ArrayList<ForumPostDetailX32>();
					for (int i = 0; i < postlist.length(); i++) {
						JSONObject postObject = postlist.getJSONObject(i);
						ForumPostDetailX32 item = new ForumPostDetailX32(postObject, subject);
						postDetails.add(item);
					}
					sortAndAddToPostList(postDetails, true);
					mMode = MODE_NORMAL;
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return false;
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		protected void onPostExecute(Boolean result) {
			// Closes whichever dialog led to this refresh: the loading dialog from the header's
			// go-to-first button, or the jump dialog when page one was chosen.
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				try {
					mLoadingDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (mDialogForJump != null && mDialogForJump.isShowing()) {
				try {
					mDialogForJump.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (result != null && result) {
				if(mPostList.size() != 0){
					mAdapter.setListData(mPostList);
				}
				// A single-page thread has no next page, so the footer replaces pulling up; with
				// more pages, pulling up is restored.
				if(mMaxPage == 1 && !mFooterAdded){
					showFooter();
				}else if(mMaxPage > 1 && mFooterAdded){
					hideFooter();
				}
				// Only the first load changes the loading widget. An empty first page shows the
				// empty layout, and a failure shows a retry layout whose touch calls getPostData
				// again.
				if (mIsFirst) {
					if (mPostList.size() == 0) {
						mLoadingView.showEmptyLayout();
					} else {
						mLoadingView.hideLoadingImage();
						mLoadingView.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}
					mIsFirst = false;
				}
			} else {
				if (mIsFirst) {
					mLoadingView.hideLoadingImage();
					mLoadingView.showFailLayout(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								getPostData();
								break;
							default:
								break;
							}
							return true;
						}
					});
				}
			}
			// The page window and the jump label are reset to page one whether or not the refresh
			// succeeded.
			mCurrentPageStart = 1;
			mCurrentPageEnd = 1;
			mJumpButton.setText("1/" + mMaxPage + "页");
			mListView.onRefreshComplete();
		}
	}

	/**
	 * Shows a chosen page directly after the opening post. Page one is handed to RefreshPostTask
	 * and returns null. Any other page keeps only the first entry of mPostList, appends the
	 * fetched page, sets both window bounds to that page and switches to MODE_JUMP. It returns
	 * true on success and null otherwise.
	 */
	private class JumpPageTask extends AsyncTask<Integer, Void, Boolean> {
		private int mPageToJump;

		@Override
		protected Boolean doInBackground(Integer... params) {
			if (params.length == 0) {
				return null;
			}
			if(params[0] == 1){
				new RefreshPostTask().execute();
				return null;
			}else{
				mPageToJump = params[0];
				String url = ForumUrlHelperX32.postListUrl(ForumThreadDetailActivityX32.this, mTid, mPageToJump);
				String jsonString = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, url, null, 0);
				if (jsonString != null) {
					try {
						JSONObject data = new JSONObject(jsonString);
						JSONObject variablesObject = data.getJSONObject("Variables");
						String subject = variablesObject.getJSONObject("thread").optString("subject");
						JSONArray postlist = variablesObject.getJSONArray("postlist");
						mMoreList.clear();

						ArrayList<ForumPostDetailX32> postDetails = new ArrayList<ForumPostDetailX32>();
						for (int i = 0; i < postlist.length(); i++) {
							JSONObject postObject = postlist.getJSONObject(i);
							ForumPostDetailX32 item = new ForumPostDetailX32(postObject, subject);
							mMoreList.add(item);
						}
						// Keeps only the opening post as the first entry before the target page is
						// added after it.
						mPostList = mPostList.subList(0, 1);
						sortAndAddToPostList(mMoreList, true);
						mCurrentPageStart = mPageToJump;
						mCurrentPageEnd = mPageToJump;
						mMode = MODE_JUMP;
						return true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// At or past the last page the footer is added; before the last page, pulling up is
			// restored.
			if(mCurrentPageEnd >= mMaxPage && !mFooterAdded){
				showFooter();
			}else if(mCurrentPageEnd < mMaxPage && mFooterAdded){
				hideFooter();
			}
			// mPageToJump stays 0 when page one was handed to RefreshPostTask. In that case this
			// method leaves the dialog for that task to close and shows no failure tip.
			if (mPageToJump > 0 && mDialogForJump != null && mDialogForJump.isShowing()) {
				try {
					mDialogForJump.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (result != null && result) {
				mAdapter.setListData(mPostList);
				mListView.setSelectionPosition(0);
			} else if (mPageToJump > 0) {
				Commons.showTips(ForumThreadDetailActivityX32.this, "跳转失败，请重试");
			}
		}
	}

	/**
	 * Fetches the page after mCurrentPageEnd and appends it. It returns true when posts were
	 * added, false when every fetched post was already shown, and null when the request or parsing
	 * failed; only true advances mCurrentPageEnd.
	 */
	private class LoadMorePostTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			String url = ForumUrlHelperX32.postListUrl(ForumThreadDetailActivityX32.this, mTid, mCurrentPageEnd + 1);
			String jsonString = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, url, null, 0);
			try {
				if (jsonString != null) {
					JSONObject data = new JSONObject(jsonString);
					JSONObject variablesObject = data.getJSONObject("Variables");
					JSONObject theadObject = variablesObject.getJSONObject("thread");
					String subject = theadObject.optString("subject");
					JSONArray postlist = variablesObject.getJSONArray("postlist");
					mMoreList.clear();
					// The flag is only changed inside the last-page check, so before the last page
					// every fetched post is kept.
					boolean addToMoreList = true;
					for (int i = 0; i < postlist.length(); i++) {
						JSONObject postObject = postlist.getJSONObject(i);
						ForumPostDetailX32 item = new ForumPostDetailX32(postObject, subject);
						// On the last page the next request can return posts that are already
						// shown. Any post whose pid is already in mPostList is skipped. If every
						// post is skipped, doInBackground returns false and mCurrentPageEnd does
						// not move forward.
						if(mCurrentPageEnd >= mMaxPage){
							addToMoreList = true;
							for (int j = mPostList.size() - 1; j >= 0; j--) {
								ForumPostDetailX32 tempItem = mPostList.get(j);
								// This compares pid, the post id.
								if (tempItem.pid == item.pid) {
									addToMoreList = false;
									break;
								}
							}
						}
						if(addToMoreList){
							mMoreList.add(item);
						}
					}
					if(mMoreList.size() == 0){
						return false;
					}else{
						sortAndAddToPostList(mMoreList, true);
						mCurrentPageEnd = mCurrentPageEnd + 1;
						return true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Ends the pull-up spinner in every case.
			mListView.onRefreshComplete();

			// A footer that is present stops its spinner and switches to the no-more-posts text,
			// whatever the result.
			if(mFooterAdded){
				mFootSofaView.findViewById(R.id.iv_loading).clearAnimation();
				mFootSofaView.findViewById(R.id.iv_loading).setVisibility(View.GONE);
				((TextView)findViewById(R.id.foot_text)).setTextColor(getResources().getColor(R.color.forum_main_text_gray_2));
				((TextView)findViewById(R.id.foot_text)).setText(getResources().getText(R.string.forum_no_more_post));
			}
			// Reaching the last page adds the footer, which takes the place of pulling up.
			if(mCurrentPageEnd >= mMaxPage && !mFooterAdded){
				showFooter();
			}
			if (result != null && result) {
				mAdapter.setListData(mPostList);
				mListView.onRefreshComplete();
			}
		}
	}

	/**
	 * Loads the page before mCurrentPageStart and inserts it after the opening post. A start below
	 * 2 returns null. A start of 2 hands over to RefreshPostTask, because the previous page is
	 * page one. Otherwise the previous page is fetched and the start moves back by one.
	 */
	private class LoadLastPageTask extends AsyncTask<Void, Void, Boolean> {
		protected Boolean doInBackground(Void... arg0) {
			if(mCurrentPageStart < 2){
				return null;
			}else if(mCurrentPageStart == 2){
				new RefreshPostTask().execute();
				return null;
			}else{
				String url = ForumUrlHelperX32.postListUrl(ForumThreadDetailActivityX32.this, mTid, mCurrentPageStart - 1);
				String jsonString = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumThreadDetailActivityX32.this, url, null, 0);
				if (jsonString != null) {
					try {
						JSONObject data = new JSONObject(jsonString);
						JSONObject variablesObject = data.getJSONObject("Variables");
						String subject = variablesObject.getJSONObject("thread").optString("subject");
						JSONArray postlist = variablesObject.getJSONArray("postlist");
						mMoreList.clear();
						ArrayList<ForumPostDetailX32> postDetails = new ArrayList<ForumPostDetailX32>();
						for (int i = 0; i < postlist.length(); i++) {
							JSONObject postObject = postlist.getJSONObject(i);
							ForumPostDetailX32 item = new ForumPostDetailX32(postObject, subject);
							mMoreList.add(item);
						}
						sortAndAddToPostList(mMoreList, false);
						mCurrentPageStart = mCurrentPageStart - 1;
						return true;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mLoadingDialog != null) {
				try {
					mLoadingDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (result != null && result) {
				mAdapter.setListData(mPostList);
				// Selects position mMoreList.size() + 1, for example 21 after 20 posts were
				// inserted, which lies past the opening post and the new page.
				mListView.setSelectionPosition(mMoreList.size() + 1);
			}else{
				// Only a start of 1 or less shows the first-page tip; the hand-over at start 2
				// returns null without a tip.
				if(mCurrentPageStart <= 1){
					Commons.showTips(ForumThreadDetailActivityX32.this, "已是首页");
				}
			}
		}
	}

	/**
	 * Merges one fetched page into mPostList. In inverted mode the page is sorted with
	 * PostInvertedComparator, and if the post at position 1 (the opening post) ends up last, it is
	 * moved to the front. That read of the last element requires a non-empty page. addToEnd
	 * appends the page; otherwise it is inserted at index 1, right after the opening post.
	 */
	private void sortAndAddToPostList(
			ArrayList<ForumPostDetailX32> postDetails, boolean addToEnd) {
		if (mInverted) {
            Collections.sort(postDetails, new PostInvertedComparator());

            ForumPostDetailX32 item = postDetails.get(postDetails.size() - 1);
            if (item.position == 1) {
            	postDetails.add(0, item);
            	postDetails.remove(postDetails.size() - 1);
            }
		}
		if (addToEnd) {
			mPostList.addAll(postDetails);
		} else {
			mPostList.addAll(1, postDetails);
		}
	}

	/**
	 * Renders position 0 with the opening-post header layout and every later post as a reply row.
	 * The two view types ensure recycled views match their layout. It holds its own list, filled
	 * by setListData.
	 */
	private class ForumPostListViewAdapter extends BaseAdapter {
		private int ITEM_VIEW_TYPE_HOSTER = 0;
		private int ITEM_VIEW_TYPE_REPLY = 1;
		private int ITEM_VIEW_TYPE_COUNT = 2;

		private List<ForumPostDetailX32> mList;

		public ForumPostListViewAdapter() {
			mList = new ArrayList<ForumPostDetailX32>();
		}

		/**
		 * Copies the items, so later structural changes to mPostList are not shown until the next
		 * setListData call.
		 */
		public void setListData(List<ForumPostDetailX32> data) {
			mList.clear();
			for (ForumPostDetailX32 item : data) {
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
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			if (position==0) {
				return ITEM_VIEW_TYPE_HOSTER;
			}
			return ITEM_VIEW_TYPE_REPLY;
		}

		@Override
		public int getViewTypeCount() {
			return ITEM_VIEW_TYPE_COUNT;
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			if(ITEM_VIEW_TYPE_HOSTER == type){
				HeadViewHodler headViewHodler;
				if (convertView == null) {
					convertView = LayoutInflater.from(ForumThreadDetailActivityX32.this)
							.inflate(R.layout.forum_post_detail_header_item, parent, false);
					headViewHodler = new HeadViewHodler();
					headViewHodler.avatarIv = (ImageView) convertView.findViewById(R.id.iv_post_detail_avatar);
					headViewHodler.subjectTv = (TextView) convertView.findViewById(R.id.tv_post_detail_subject);
					headViewHodler.authorTv = (TextView) convertView.findViewById(R.id.tv_post_detail_author);
					headViewHodler.otherTv = (TextView)convertView.findViewById(R.id.tv_post_detail_other);
					headViewHodler.contentTv = (TextView)convertView.findViewById(R.id.tv_post_detail_message);
					headViewHodler.attachTipsTv = (TextView)convertView.findViewById(R.id.tv_allow_get_attach_tips);
					headViewHodler.jumpLLayout = (LinearLayout)convertView.findViewById(R.id.llayout_jump);
					headViewHodler.gotoFirstRLayout = (RelativeLayout)convertView.findViewById(R.id.rlayout_goto_first);
					headViewHodler.loadLastRLayout = (RelativeLayout)convertView.findViewById(R.id.rlayout_load_last);

					convertView.setTag(headViewHodler);
				} else {
					headViewHodler = (HeadViewHodler) convertView.getTag();
				}
				final ForumPostDetailX32 detail = mList.get(position);
				// A missing avatar URL is built from the author id and stored back on the post, so
				// later binds reuse it.
				if (detail.avatar_src == null || detail.avatar_src.isEmpty()) {
					detail.avatar_src = ForumUrlHelperX32.makeAvatarUrl(ForumThreadDetailActivityX32.this, detail.authorid);
				}
				// Anonymous threads and invalid URLs get the default avatar instead of a network
				// load.
				if (!Commons.verifyURL(detail.avatar_src) || mAnonyMous) {
					headViewHodler.avatarIv.setBackgroundResource(R.drawable.noavatar_middle);
				}else{
					ImageListener listener = ImageLoader.getImageListener(headViewHodler.avatarIv,
							R.drawable.noavatar_middle, R.drawable.noavatar_middle);
					mImageLoader.get(detail.avatar_src, listener);
				}
				// Messages that look like embedded media get a link that opens the thread's web
				// page in the in-app viewer with mode 2.
				if(detail.message.toLowerCase().contains("class=\"media\"") || detail.message.toLowerCase().contains("video")){
					TextView originalWebTextView = (TextView)convertView.findViewById(R.id.tv_view_original);
					originalWebTextView.setVisibility(View.VISIBLE);
					originalWebTextView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(ForumThreadDetailActivityX32.this, NewsViewerWithTitleBarActivity.class);
							NewsItem item = new NewsItem();
							item.url = ForumUrlHelperX32.shareThreadUrl(ForumThreadDetailActivityX32.this, mTid);
							intent.putExtra("news_item", item);
							intent.putExtra("key_for_mode", 2);
							startActivity(intent);
						}
					});
				}
				String subject = Html.fromHtml(detail.subject).toString();
				try {
					subject = Commons.StringFilter(subject);
				} catch (PatternSyntaxException e1) {
					e1.printStackTrace();
				}
				headViewHodler.subjectTv.setText(subject);
				headViewHodler.subjectTv.setTextColor(getResources().getColor(R.color.text_color));
				if (mAnonyMous) {
					headViewHodler.authorTv.setText(getString(R.string.forum_anonymous));
				} else {
					headViewHodler.authorTv.setText(detail.author);
				}

				LogHelper.i("Time", "Time0 -->" + System.currentTimeMillis());

				// The preprocessed HTML is written back onto the post object.
				detail.message = HtmlHelper.preDealHtmlCode(ForumThreadDetailActivityX32.this, detail.message);

				// Width available for inline images: the list's measured width minus the content
				// margins; the image getter receives it.
				int contentWith = mListView.getMeasuredWidth() - getResources()
						.getDimensionPixelSize(R.dimen.forum_thread_content_margin_left)
						- getResources().getDimensionPixelSize(
								R.dimen.forum_thread_content_margin_right);
				ThreadDetailImageGetter imgGetter = new ThreadDetailImageGetter(
						ForumThreadDetailActivityX32.this, headViewHodler.contentTv, contentWith);

				LogHelper.i("Time", "Time1 -->" + System.currentTimeMillis());
				// Renders the HTML with inline images loaded by the image getter and custom tags
				// handled by ThreadTagHandler. The later steps strip blank lines and rewrite the
				// link spans.
				Spanned message = Html.fromHtml(detail.message, imgGetter,
						new ThreadTagHandler(ForumThreadDetailActivityX32.this));
				LogHelper.i("Time", "Time2 -->" + System.currentTimeMillis());

				message = HtmlHelper.removeBlankLines(message);

				LogHelper.i("Time", "Time3 -->" + System.currentTimeMillis());
				Spannable styledMessage = new SpannableString(message);

				LogHelper.i("Time", "Time4 -->" + System.currentTimeMillis());
				styledMessage = HtmlHelper.replaceURLSpan(ForumThreadDetailActivityX32.this, styledMessage);

				LogHelper.i("Time", "Time5 -->" + System.currentTimeMillis());
				headViewHodler.contentTv.setText(styledMessage, TextView.BufferType.SPANNABLE);
				headViewHodler.contentTv.setTextColor(getResources().getColor(R.color.text_color));
				// LinkMovementMethod makes the rewritten link spans respond to taps.
				headViewHodler.contentTv.setMovementMethod(LinkMovementMethod.getInstance());

				LogHelper.i("Time", "Time6 -->" + System.currentTimeMillis());

				detail.dateline = detail.dateline.replace("&nbsp;", "");
				headViewHodler.otherTv.setText(Html.fromHtml(detail.dateline));
				if (!mAllowGetAttach) {
					headViewHodler.attachTipsTv.setVisibility(View.VISIBLE);
				} else {
					headViewHodler.attachTipsTv.setVisibility(View.GONE);
				}

				// In normal mode the opening post's text is shown. In jump mode it is replaced by
				// buttons to reload page one or load the previous page, each showing the loading
				// dialog first.
				if(mMode == MODE_NORMAL){
					headViewHodler.jumpLLayout.setVisibility(View.GONE);
					headViewHodler.contentTv.setVisibility(View.VISIBLE);
					headViewHodler.gotoFirstRLayout.setOnClickListener(null);
					headViewHodler.loadLastRLayout.setOnClickListener(null);
				}else{
					headViewHodler.jumpLLayout.setVisibility(View.VISIBLE);
					headViewHodler.contentTv.setVisibility(View.GONE);
					headViewHodler.gotoFirstRLayout.setOnClickListener(new OnClickListener() {  //跳转到第一页
						@Override
						public void onClick(View v) {
							mLoadingDialog.show();
							new RefreshPostTask().execute();
						}
					});
					headViewHodler.loadLastRLayout.setOnClickListener(new OnClickListener() {  //加载前面一页
						@Override
						public void onClick(View v) {
							mLoadingDialog.show();
							new LoadLastPageTask().execute();
						}
					});
				}

				// Tapping the author name or avatar opens the user centre for a logged-in user.
				// Anonymous threads show a hint instead, and guests get the login dialog.
				headViewHodler.authorTv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mAnonyMous) {
							Commons.toast(ForumThreadDetailActivityX32.this, getResources().getString(R.string.forum_anonymous_hint), Toast.LENGTH_SHORT);
						} else if (mAppDataHelper.getBoolean("isLogin", false)) {
							ForumUrlHelperX32.goToUserCenter(
									ForumThreadDetailActivityX32.this,
									detail.authorid, detail.author,
									detail.avatar_src);
						} else {
							Commons.showLoginDialog(ForumThreadDetailActivityX32.this);
						}
					}
				});
				headViewHodler.avatarIv
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mAnonyMous) {
									Commons.toast(ForumThreadDetailActivityX32.this, getResources().getString(R.string.forum_anonymous_hint), Toast.LENGTH_SHORT);
								} else if (mAppDataHelper.getBoolean("isLogin", false)) {
									ForumUrlHelperX32.goToUserCenter(
											ForumThreadDetailActivityX32.this,
											detail.authorid, detail.author,
											detail.avatar_src);
								} else {
									Commons.showLoginDialog(ForumThreadDetailActivityX32.this);
								}
							}
						});

				headViewHodler.contentTv.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							hideMoreLayoutAndInputMethod();
							mContentEditText.setHint(getResources().getString(R.string.content_tips));
							if(mMenuShown){
								slideMenu(mMenuLayout);
							}
						}
						return false;
					}
				});

				LogHelper.i("Time", "Time7 -->" + System.currentTimeMillis());
			}else{
				ViewHodler viewHodler;
				if (convertView == null) {
					convertView = LayoutInflater.from(ForumThreadDetailActivityX32.this)
							.inflate(R.layout.forum_post_detail_item, parent, false);
					viewHodler = new ViewHodler();
					viewHodler.avatarIv = (ImageView) convertView.findViewById(R.id.iv_post_detail_avatar);
					viewHodler.authorTv = (TextView) convertView.findViewById(R.id.tv_post_detail_author);
					viewHodler.timeTv = (TextView) convertView.findViewById(R.id.tv_post_detail_time);
					viewHodler.floorTv = (TextView) convertView.findViewById(R.id.tv_post_detail_floor);
					viewHodler.contentTv = (TextView) convertView.findViewById(R.id.tv_post_detail_message);
					viewHodler.menuIv = (ImageView) convertView.findViewById(R.id.iv_menu);
					viewHodler.authorFlagTv = (TextView) convertView.findViewById(R.id.tv_thread_author_label);
					viewHodler.recommendFlagTv = (TextView) convertView.findViewById(R.id.tv_thread_recommend_label);
					viewHodler.replyPostTv = (TextView) convertView.findViewById(R.id.tv_post_detail_original);
					convertView.setTag(viewHodler);
				} else {
					viewHodler = (ViewHodler) convertView.getTag();
				}
				final ForumPostDetailX32 detail = mList.get(position);
				final ForumPostDetailX32 host = mList.get(0);
				// In an anonymous thread, replies by the opening poster are shown anonymously too,
				// matched by author id.
				if (detail.authorid == host.authorid && mAnonyMous) {
					viewHodler.avatarIv.setImageResource(R.drawable.noavatar_middle);
					viewHodler.authorTv.setText(getString(R.string.forum_anonymous));
				} else {
					if (detail.avatar_src == null || detail.avatar_src.isEmpty()) {
						detail.avatar_src = ForumUrlHelperX32.makeAvatarUrl(ForumThreadDetailActivityX32.this, detail.authorid);
					}
					if (!Commons.verifyURL(detail.avatar_src)) {
						viewHodler.avatarIv.setBackgroundResource(R.drawable.noavatar_middle);
					}else{
						ImageListener listener = ImageLoader.getImageListener(viewHodler.avatarIv,
								R.drawable.noavatar_middle, R.drawable.noavatar_middle);
						mImageLoader.get(detail.avatar_src, listener);
					}
					viewHodler.authorTv.setText(detail.author);
				}
				// Posts whose number is above 0 show their floor from position; the others show
				// the recommend label instead.
				if(detail.number > 0){
					viewHodler.recommendFlagTv.setVisibility(View.GONE);
					viewHodler.floorTv.setVisibility(View.VISIBLE);
					viewHodler.floorTv.setText("第" + detail.position + "楼");
				}else{
					viewHodler.recommendFlagTv.setVisibility(View.VISIBLE);
					viewHodler.floorTv.setVisibility(View.GONE);
				}

				String message = HtmlHelper.preDealHtmlCode(ForumThreadDetailActivityX32.this, detail.message);
				int contentWith = mListView.getMeasuredWidth() - getResources()
						.getDimensionPixelSize(R.dimen.forum_post_content_margin_left)
						- getResources().getDimensionPixelSize(
								R.dimen.forum_post_content_margin_right);

				// When the message splits into a quoted part and a body, and the quoted part has
				// text, the quote is rendered in its own view above the body.
				String[] spiltMessage = HtmlHelper.spiltHtmlCode(message);
				if(spiltMessage != null && spiltMessage.length == 2 && (spiltMessage[0] != null && spiltMessage[0].length() > 0)){ //带回复其他楼层且其他楼层有内容
					viewHodler.replyPostTv.setVisibility(View.VISIBLE);
					HtmlHelper.setContent(ForumThreadDetailActivityX32.this, viewHodler.replyPostTv, spiltMessage[0], contentWith, true);
					HtmlHelper.setContent(ForumThreadDetailActivityX32.this, viewHodler.contentTv, spiltMessage[1], contentWith, false);
				}else{
					viewHodler.replyPostTv.setVisibility(View.GONE);
					HtmlHelper.setContent(ForumThreadDetailActivityX32.this, viewHodler.contentTv, message, contentWith, false);
				}

				detail.dateline = detail.dateline.replace("&nbsp;", "");
				viewHodler.timeTv.setText(Html.fromHtml(detail.dateline));
				viewHodler.menuIv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Sets the hint to 回复<floor>#<author>, which PostReplyTask reads to reply
						// to this floor, and stores the post's pid as the quote target; the
						// keyboard is then opened on the input field.
						mContentEditText.setHint("回复" + detail.position + "#" + detail.author);
						mPid = detail.pid;

						if (mToolboxWidget.getVisibility() == View.VISIBLE) {
							mToolboxWidget.setVisibility(View.GONE);
						}
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mContentEditText, 0);
					}
				});

				// Labels posts written by the author of the opening post.
				if (detail.authorid == host.authorid) {
					viewHodler.authorFlagTv.setVisibility(View.VISIBLE);
				}
				else {
					viewHodler.authorFlagTv.setVisibility(View.GONE);
				}

				viewHodler.authorTv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (detail.authorid == host.authorid && mAnonyMous) {
							Commons.toast(ForumThreadDetailActivityX32.this, getResources().getString(R.string.forum_anonymous_hint), Toast.LENGTH_SHORT);
						} else if (mAppDataHelper.getBoolean("isLogin", false)) {
							ForumUrlHelperX32.goToUserCenter(ForumThreadDetailActivityX32.this, detail.authorid, detail.author, detail.avatar_src);
						} else {
							Commons.showLoginDialog(ForumThreadDetailActivityX32.this);
						}
					}
				});
				viewHodler.avatarIv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (detail.authorid == host.authorid && mAnonyMous) {
							Commons.toast(ForumThreadDetailActivityX32.this, getResources().getString(R.string.forum_anonymous_hint), Toast.LENGTH_SHORT);
						} else if (mAppDataHelper.getBoolean("isLogin", false)) {
							ForumUrlHelperX32.goToUserCenter(ForumThreadDetailActivityX32.this, detail.authorid, detail.author, detail.avatar_src);
						} else {
							Commons.showLoginDialog(ForumThreadDetailActivityX32.this);
						}
					}
				});

				viewHodler.contentTv.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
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
			public TextView timeTv;
			public TextView floorTv;
			public TextView contentTv;
			public ImageView menuIv;
			public TextView authorFlagTv;
			public TextView recommendFlagTv;
			public TextView replyPostTv;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pulling from the top reloads page one; pulling from the bottom appends the next page.
		new RefreshPostTask().execute();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		new LoadMorePostTask().execute();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The selected images are held in a static list, so they are cleared when leaving this
		// screen.
		SelectImageAdapter.mSelectedImageList.clear();
		finish();
	}

	/**
	 * The send button replaces the jump button while there is text or at least one selected image;
	 * otherwise the jump button comes back. The image marker follows the selection.
	 */
	private void adjustAfterDataChange() {
		if (SelectImageAdapter.mSelectedImageList.size() > 0) {
			mNoticeImageView.setVisibility(View.VISIBLE);
			showSendButton();
		} else {
			mNoticeImageView.setVisibility(View.GONE);
			if (mContentEditText.length() > 0) {
				showSendButton();
			} else {
				hideSendButton();
			}
		}
	}

	private void showSendButton() {
		mJumpButton.setVisibility(View.GONE);
		mSendButton.setVisibility(View.VISIBLE);
	}

	private void hideSendButton() {
		// INVISIBLE, unlike GONE, keeps the send button's space in the layout.
		mSendButton.setVisibility(View.INVISIBLE);
		mJumpButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Maps a list position to a page within the loaded window. Example: position 45 with 20 posts
	 * per page and mCurrentPageStart 3 gives 45 / 20 + 1 = 3, then 3 + 3 - 1 = 5, capped at
	 * mMaxPage. The result is also written to the jump button as page/total.
	 */
	private void setCurrentPageNum(int lastVisiblePos) {
		if (lastVisiblePos < 0) {
			lastVisiblePos = 0;
		}
		mShowPage = lastVisiblePos / mPostsPerPage + 1;
		mShowPage = mShowPage + mCurrentPageStart - 1;
		if (mShowPage > mMaxPage) {
			mShowPage = mMaxPage;
		}
		mJumpButton.setText(mShowPage + "/" + mMaxPage + "页");
	}
}
