/*
 * Shows one forum thread as a paged list of posts and lets the user reply to it, collect it or
 * share it. Pages arrive from the forum server through AsyncTasks: a refresh reloads page one,
 * load-more appends the next page, load-last inserts the previous page, and a jump replaces every
 * post after the opening one with a chosen page. All of these tasks write into the shared
 * mPostList and the page window mCurrentPageStart..mCurrentPageEnd, then copy the list into the
 * inner adapter on the UI thread. The adapter draws position 0 as the thread's opening post and
 * every later position as a reply. A reply first uploads the images in the shared selected-image
 * list, then fetches a form with a formhash, submits the reply and refreshes the thread.
 */
package com.netease.gameservice.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumPostDetail;
import com.netease.gameservice.model.ForumResult;
import com.netease.gameservice.ui.widget.DialogForJump;
import com.netease.gameservice.ui.widget.DialogMenu;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.InterceptTouchLinearLayout;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.ScrollViewNoIntercept;
import com.netease.gameservice.ui.widget.SelectImageAdapter;
import com.netease.gameservice.ui.widget.ToolboxForForum;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.CheckIfIsVisitorTask;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.HtmlHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.ThreadDetailImageGetter;
import com.netease.gameservice.util.ThreadTagHandler;
import com.netease.share.sticker.util.ScreenUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener for the title bar and input controls wired in initListener, and
 * OnRefreshListener2 so that pulling down reloads page one and pulling up loads the next page.
 */
public class ForumThreadDetailActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView>
{
	private static String TAG = ForumThreadDetailActivity.class.getSimpleName();
	/**
	 * Display modes read by the adapter's header row. RefreshPostTask sets MODE_NORMAL, which
	 * shows the opening post's text. JumpPageTask sets MODE_JUMP, which hides that text and shows
	 * controls to return to page one or load the previous page.
	 */
	final private static int MODE_NORMAL = 0x1;
	final private static int MODE_JUMP = 0x2;

	/**
	 * Intent extra keys read in initData; a missing tid or fid defaults to 0 and a missing
	 * anonymous flag defaults to false.
	 */
	final public static String KEY_FOR_TID = "tid";
	final public static String KEY_FOR_FID = "fid";
	final public static String KEY_FOR_ANOYMOUS = "anoymous";

	private AppDataHelper mAppDataHelper;
	private TextView mTitleTv;
	private PullToRefreshListView mListView;
	private LoadingWidget mLoadingView;
	private EditText mContentEditText;
	private ToolboxForForum mToolboxWidget;
	private ForumPostListViewAdapter mAdapter;
	private ImageView mNoticeImageView;
	private Button mJumpButton;
	private Button mSendButton;
	private View mFootSofaView;
	/**
	 * Menu panel slid in and out by slideMenu; mMenuShown holds its current state.
	 */
	private RelativeLayout mMenuLayout;
	/**
	 * Bottom input bar; RefreshPostTask hides it, together with the share and collect buttons,
	 * when the server reports code 490 on first load.
	 */
	private ScrollViewNoIntercept mBottomView;
	private DialogForJump mDialogForJump;
	/**
	 * Upload progress dialog, created for each reply in postReplyToThread and cancelled in
	 * PostReplyTask.onPostExecute.
	 */
	private Dialog mDialog;
	private RelativeLayout mTopTipsRelativeLayout;

	/**
	 * Public URLs (host plus objectName) of images uploaded by SendImageAndPostTask. PostReplyTask
	 * appends them to the reply message and clears the list after each attempt.
	 */
	private List<String> mImageUrlList;
	/**
	 * Scratch list reused by the load-more, load-last and jump tasks to collect one page's posts
	 * before merging them into mPostList; each task clears it before parsing.
	 */
	private ArrayList<ForumPostDetail> mMoreList;
	/**
	 * Status of the latest refresh; RefreshPostTask.onPostExecute compares its code with 490 to
	 * choose between the "thread does not exist" screen and the retry screen.
	 */
	private ForumResult mResult;
	/**
	 * Every post currently loaded, with index 0 holding the thread's opening post. Background
	 * tasks modify it, and the adapter only sees a copy made by setListData.
	 */
	private List<ForumPostDetail> mPostList;

	private int mTid;
	private int mFid;

	/**
	 * pid of the post picked through a reply row's menu icon. It is sent as reppost only when the
	 * input hint still marks a reply to another post.
	 */
	private int mPid = -1;
	/**
	 * Total page count taken from "maxpage". It stays at Integer.MAX_VALUE until the first
	 * successful refresh.
	 */
	private int mMaxPage;
	/**
	 * First and last server pages currently held in mPostList. The refresh resets both to 1,
	 * load-more raises the end, load-last lowers the start, and a jump sets both to the chosen
	 * page.
	 */
	private int mCurrentPageStart;
	private int mCurrentPageEnd;
	/**
	 * Page of the first visible row. It is shown on the jump button and passed to the jump dialog
	 * as its starting value.
	 */
	private int mShowPage;
	private int mReplies;

	/**
	 * True while the full-screen loading view is up. RefreshPostTask swaps that view for the list,
	 * or for an empty or failure state, only while this flag is set.
	 */
	private boolean mIsFirst;
	private boolean mAnonyMous;
	private boolean mMenuShown = false;
	/**
	 * A tap on the top tips bar within 1500 ms of this timestamp is ignored by
	 * onTipsLayoutPressed.
	 */
	private long mTipsTime = 0;
	/**
	 * Read from "is_favorite" on each refresh and set to true after a successful collect. While it
	 * is true, the collect button only shows a tip.
	 */
	private boolean mIsCollected = false;
	private int mMode = MODE_NORMAL;
	/**
	 * Shared "loading" dialog, shown by the header row's navigation buttons and dismissed by
	 * RefreshPostTask and LoadLastPageTask.
	 */
	private Dialog mLoadingDialog;
	/**
	 * Records whether the footer view is in the list, so showFooter and hideFooter are not applied
	 * twice and the pull mode stays in step with the footer.
	 */
	private boolean mFooterAdded;
	/**
	 * Read from "allowgetattach"; while it is false, the header row shows the attachment notice.
	 */
	private boolean mAllowGetAttach;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_thread_detail_layout);
		// ADJUST_RESIZE keeps the bottom input bar above the soft keyboard, and
		// STATE_ALWAYS_HIDDEN keeps the keyboard closed when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The order matters: initData sets the adapter on the list that initView looks up,
		// initListener needs every view, and getPostData must come last to start the first load.
		initView();
		initData();
		initListener();
		getPostData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// After returning from another activity, CheckIfIsVisitorTask runs only if the stored
		// login flag is now set.
		if (AppDataHelper.getInstance(getApplicationContext()).getBoolean("isLogin", false))
		{
			new CheckIfIsVisitorTask(this).execute();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The selected-image list is a static shared list that can change while this screen is
		// paused, so the toolbox previews and the send/jump button state are rebuilt here.
		mToolboxWidget.setSelectedImages();
		adjustAfterDataChange();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Clears the static image selection so that leftover picks do not carry over to the next
		// screen that uses it.
		SelectImageAdapter.mSelectedImageList.clear();
		finish();
	}

	private void initView()
	{
		mMenuLayout = (RelativeLayout) findViewById(R.id.rlayout_menu_layout);
		mContentEditText = (EditText) findViewById(R.id.content_edittext);
		mContentEditText.setHint(getResources().getString(R.string.content_tips));

		mSendButton = (Button) findViewById(R.id.send_button);
		mSendButton.setVisibility(View.GONE);
		mJumpButton = (Button) findViewById(R.id.jump_button);
		mJumpButton.setVisibility(View.VISIBLE);

		mToolboxWidget = (ToolboxForForum) findViewById(R.id.tool_box_layout);
		mTitleTv = (TextView) findViewById(R.id.titlebar_title);
		mTitleTv.setText("返回");

		((ImageView) findViewById(R.id.titlebar_right_button1)).setImageResource(R.drawable.icon_share);
		((ImageView) findViewById(R.id.titlebar_right_button2)).setImageResource(R.drawable.icon_fav);

		findViewById(R.id.titlebar_right_layout1).setVisibility(View.VISIBLE);
		findViewById(R.id.titlebar_right_layout2).setVisibility(View.VISIBLE);
		mNoticeImageView = (ImageView) findViewById(R.id.more_notice_imageview);

		mLoadingView = (LoadingWidget) findViewById(R.id.post_loading_view);

		mListView = (PullToRefreshListView) findViewById(R.id.lv_post_content_list);
		findViewById(R.id.titlebar_title_layout).setBackgroundColor(getResources().getColor(R.color.forum_main_title_red));
		mBottomView = (ScrollViewNoIntercept) findViewById(R.id.slv_bottom_view);

		mTopTipsRelativeLayout = (RelativeLayout) findViewById(R.id.rlayout_top_tips);

		mLoadingDialog = DialogWithProgressbar.createLoadingDialog(this, "加载中...");
	}

	private void initData()
	{
		Intent intent = getIntent();
		if (intent != null)
		{
			mTid = intent.getIntExtra(KEY_FOR_TID, 0);
			mFid = intent.getIntExtra(KEY_FOR_FID, 0);
			mAnonyMous = intent.getBooleanExtra(KEY_FOR_ANOYMOUS, false);
		}
		mPostList = new ArrayList<ForumPostDetail>();

		mCurrentPageStart = 1;
		mCurrentPageEnd = 1;
		mShowPage = 1;
		// With the maximum int as a placeholder, load-more's end check cannot stop early and the
		// jump dialog accepts any positive page before the first response arrives.
		mMaxPage = Integer.MAX_VALUE;
		mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
		mImageUrlList = new ArrayList<String>();
		mResult = new ForumResult();
		mMoreList = new ArrayList<ForumPostDetail>();
		mAdapter = new ForumPostListViewAdapter();
		mListView.setAdapter(mAdapter);
		mListView.getRefreshableView().setDivider(new ColorDrawable(getResources().getColor(R.color.news_item_divider_color)));
		mListView.getRefreshableView().setDividerHeight(0);
		mListView.getRefreshableView().setFooterDividersEnabled(false);
		// BOTH enables pull-down refresh and pull-up load-more. showFooter switches the list to
		// PULL_FROM_START once the last page is reached, and hideFooter switches it back.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		// The (true, false) proxy sets the labels of the pull-down header, and the (false, true)
		// proxy sets those of the pull-up footer.
		mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
		mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
		mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));
		mListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getResources().getString(R.string.loading));
		mListView.getLoadingLayoutProxy(false, true).setPullLabel(getResources().getString(R.string.pull_to_load));
		mListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getResources().getString(R.string.release_to_load));
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initListener()
	{
		findViewById(R.id.titlebar_back_btn).setOnClickListener(this);
		findViewById(R.id.titlebar_main_Layout).setOnClickListener(this);
		findViewById(R.id.titlebar_right_layout1).setOnClickListener(this);
		findViewById(R.id.titlebar_right_layout2).setOnClickListener(this);
		mSendButton.setOnClickListener(this);
		mJumpButton.setOnClickListener(this);
		mContentEditText.setOnClickListener(this);
		mListView.setOnRefreshListener(this);
		mTopTipsRelativeLayout.setOnClickListener(this);
		mToolboxWidget.setOnVoiceInputListener(new ToolboxForForum.OnVoiceInputListener()
		{
			@Override
			public void onVoiceInput(String text)
			{
				// Voice input and emoticon keys are inserted at the cursor rather than replacing
				// the text; fast input, below, replaces the whole text instead.
				int index = mContentEditText.getSelectionStart();
				Editable editable = mContentEditText.getText();
				editable.insert(index, text);
			}
		});
		mToolboxWidget.setOnEmotionSelectedListener(new ToolboxForForum.OnEmotionSelectedListener()
		{
			@Override
			public void onEmotionSelected(String key)
			{
				int index = mContentEditText.getSelectionStart();
				Editable editable = mContentEditText.getText();
				editable.insert(index, key);
			}

			@Override
			public void onEmotionDelete()
			{
				ForumHelper.deleteEmotionInEditText(mContentEditText);
			}

		});
		mToolboxWidget.setOnFastInputListener(new ToolboxForForum.OnFastInputListener()
		{
			@Override
			public void onFastInput(String text)
			{
				mContentEditText.setText(text);
			}
		});
		mToolboxWidget.setOnImageDeleteListener(new ToolboxForForum.OnImageDeleteListener()
		{
			@Override
			public void onImageDelete(String uri)
			{
				// Removing a picked image can leave both the selection and the text empty, so the
				// send and jump buttons are recomputed.
				adjustAfterDataChange();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Tapping a row closes the toolbox and keyboard and restores the default hint.
				// This also drops any reply target, because PostReplyTask decides whether to reply
				// to a post by reading the hint.
				hideMoreLayoutAndInputMethod();
				mContentEditText.setHint(getResources().getString(R.string.content_tips));
				if (mMenuShown)
				{
					slideMenu(mMenuLayout);
				}
			}
		});
		mListView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Reacts only to ACTION_DOWN and returns false, so the list still receives the
				// event for scrolling and item clicks.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					hideMoreLayoutAndInputMethod();
					mContentEditText.setHint(getResources().getString(R.string.content_tips));
					if (mMenuShown)
					{
						slideMenu(mMenuLayout);
					}
				}
				return false;
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				hideMoreLayoutAndInputMethod();
				mContentEditText.setHint(getResources().getString(R.string.content_tips));
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				LogHelper.i(TAG, "firstVisibleItem-->" + firstVisibleItem);
				// Each scroll recomputes the page number shown on the jump button from the first
				// visible position.
				setCurrentPageNum(firstVisibleItem);
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A long press copies the row's message text. The object-replacement character
				// U+FFFC, which stands where image spans sit, is replaced with a bracketed
				// placeholder so the copied text stays readable.
				final String message = ((TextView) view.findViewById(R.id.tv_post_detail_message)).getText().toString();
				final String messageNoObj = message.replace("\uFFFC", "【图片】");
				final DialogMenu dialog = new DialogMenu(ForumThreadDetailActivity.this);
				dialog.setData("操作", "复制", new DialogMenu.OnItemClickListener()
				{
					@SuppressLint("NewApi")
					@Override
					public void OnItemClick(int index)
					{
						// The dialog has a single "copy" entry at index 0; any index dismisses the
						// dialog.
						if (index == 0)
						{
							ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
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
		mContentEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Each edit re-runs adjustAfterDataChange, so typing the first character shows the
				// send button and clearing the text brings the jump button back.
				adjustAfterDataChange();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		((InterceptTouchLinearLayout) findViewById(R.id.llayout_root)).setOnInterceptTouchListener(new MyOnTouchListener());
	}

	@Override
	public void onClick(View view)
	{
		// Dispatches by view id. Ids without a case do nothing.
		switch (view.getId())
		{
		case R.id.content_edittext:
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

	private void onCollectPressed()
	{
		// Checks run in order: an already collected thread only shows a tip, a logged-in user
		// starts CollectThreadTask, and anyone else gets the login dialog.
		if (mIsCollected)
		{
			Commons.showTips(this, "您已收藏此主题");
		} else if (mAppDataHelper.getBoolean("isLogin", false))
		{
			new CollectThreadTask().execute();
		} else
		{
			Commons.showLoginDialog(this);
		}
	}

	private void onSharePressed()
	{
		// Sharing uses the opening post: its subject, its HTML message reduced to plain text, its
		// author's avatar and a share URL built from fid and tid. Before any post has loaded,
		// nothing happens.
		if (mPostList.size() > 0)
		{
			ForumPostDetail item = mPostList.get(0);
			String title = item.subject;
			String text = Html.fromHtml(item.message).toString();
			String imageUrl = item.avatar_src;
			String url = ForumUrlHelper.shareThreadUrl(this, mFid, mTid);
			Commons.share(this, title, text, imageUrl, url);
		}
	}

	private void onJumpPressed()
	{
		mDialogForJump = new DialogForJump(this);
		// The dialog opens at the current page and is bounded by mMaxPage; the listener validates
		// the entered number on confirm.
		mDialogForJump.setData(mShowPage, mMaxPage, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The jump is refused until posts exist, because JumpPageTask keeps mPostList's
				// first element as the opening post.
				if (mPostList.size() == 0)
				{
					Commons.showTips(ForumThreadDetailActivity.this, "请加载完成后再进行此操作");
				} else
				{
					int pageToJump = mDialogForJump.getPageNumber();
					// Pages 1..mMaxPage start the jump, and page 1 is handed on to a full refresh.
					// A return of -1 gets its own prompt, and any other value, such as 0 or
					// mMaxPage + 1 with five pages, gets a "page does not exist" tip.
					if (pageToJump > 0 && pageToJump <= mMaxPage)
					{
						mDialogForJump.showLoadingImage();
						new JumpPageTask().execute(pageToJump);
					} else if (pageToJump == -1)
					{
						Commons.showTips(ForumThreadDetailActivity.this, "请输入页数");
					} else
					{
						Commons.showTips(ForumThreadDetailActivity.this, "该页不存在，请重新输入");
					}
				}
			}
		});
		mDialogForJump.show();
	}

	private void onTipsLayoutPressed()
	{
		// Taps are accepted only when more than 1500 ms have passed since mTipsTime. An accepted
		// tap hides the bar and stores forum_tips_shown as true.
		if (System.currentTimeMillis() - mTipsTime > 1500)
		{
			mTopTipsRelativeLayout.setVisibility(View.GONE);
			mAppDataHelper.putBoolean("forum_tips_shown", true);
		}
	}

	private void slideToTop()
	{
		// The smooth scroll is followed by a hard selection of position 0 after 1000 ms, which
		// leaves the list at the top even if the animation has not reached it by then.
		mListView.smoothScrollToPosition(0);
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				mListView.setSelectionPosition(0);
			}
		}, 1000);
	}

	/**
	 * Toggles the menu by sliding it through its own height over 250 ms. mMenuShown flips only in
	 * onAnimationEnd, so a second call during the animation still sees the old state and plays the
	 * same direction again.
	 */
	public void slideMenu(final View view)
	{
		final int slideDistance = view.getHeight();
		TranslateAnimation animation;
		if (!mMenuShown)
		{
			animation = new TranslateAnimation(0, 0, -slideDistance, 0);
		} else
		{
			animation = new TranslateAnimation(0, 0, 0, -slideDistance);
		}
		// fillAfter keeps the view at the animation's end position once it finishes.
		animation.setFillAfter(true);
		animation.setDuration(250);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				if (!mMenuShown)
				{
					// On showing, the menu becomes visible and comes to the front before it moves,
					// so it slides in over the list.
					view.setVisibility(View.VISIBLE);
					view.bringToFront();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (mMenuShown)
				{
					// On hiding, the menu is removed at the end, and the list and then the bottom
					// bar are raised again to restore their drawing order above the menu's slot.
					view.setVisibility(View.GONE);
					mListView.bringToFront();
					mBottomView.bringToFront();
				}
				mMenuShown = !mMenuShown;
			}
		});
		view.startAnimation(animation);
	}

	private void onMoreButtonPress()
	{
		// Three cases: a hidden toolbox is shown with its menu panel; a toolbox already showing
		// that panel is hidden; a toolbox showing another panel switches to the menu panel.
		if (mToolboxWidget.getVisibility() == View.GONE)
		{
			mToolboxWidget.setVisibility(View.VISIBLE);
			mToolboxWidget.showMenuLayout();
		} else
		{
			if (mToolboxWidget.isMenuLauoutShown())
			{
				mToolboxWidget.setVisibility(View.GONE);
			} else
			{
				mToolboxWidget.showMenuLayout();
			}
		}

		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is closed whatever the toolbox state, so it never covers the toolbox.
		im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void hideMoreLayoutAndInputMethod()
	{
		if (mToolboxWidget.getVisibility() == View.VISIBLE)
		{
			mToolboxWidget.setVisibility(View.GONE);
		}
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void postReplyToThread()
	{
		// A reply requires login. Empty text is allowed when at least one image is selected, and
		// nothing is sent when both are empty.
		if (!mAppDataHelper.getBoolean("isLogin", false))
		{
			Commons.showLoginDialog(this);
		} else
		{
			String content = mContentEditText.getText().toString();
			if (content.length() == 0 && SelectImageAdapter.mSelectedImageList.size() == 0)
			{
				Commons.showTips(this, "回复内容不能为空");
			} else
			{
				// The progress dialog is kept in mDialog because PostReplyTask cancels it when the
				// whole chain finishes.
				mDialog = DialogWithProgressbar.createLoadingDialog(this, "正在上传...");
				mDialog.show();
				new SendImageAndPostTask().execute();
			}
		}
	}

	private void showFooter()
	{
		// A new footer is inflated on each call, with the list as layout parent but not attached,
		// and then added as a footer view. Tapping it starts its spinner and retries
		// LoadMorePostTask.
		mFootSofaView = LayoutInflater.from(this).inflate(R.layout.forum_thread_detail_footer, mListView.getRefreshableView(), false);
		mFootSofaView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Animation animation = AnimationUtils.loadAnimation(ForumThreadDetailActivity.this, R.anim.loading_animation);
				mFootSofaView.findViewById(R.id.iv_loading).startAnimation(animation);
				mFootSofaView.findViewById(R.id.iv_loading).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.foot_text)).setTextColor(getResources().getColor(R.color.forum_main_text_gray_1));
				((TextView) findViewById(R.id.foot_text)).setText(getResources().getText(R.string.forum_loading));
				new LoadMorePostTask().execute();
			}
		});
		mListView.getRefreshableView().addFooterView(mFootSofaView);
		// While the footer is in the list, pull-up is disabled, so the footer is the only way to
		// ask for more posts.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mFooterAdded = true;
	}

	private void hideFooter()
	{
		mListView.getRefreshableView().removeFooterView(mFootSofaView);
		// Removing the footer re-enables pull-up loading.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mFooterAdded = false;
	}

	private void getPostData()
	{
		// Puts the screen into its full-screen loading state and hides the list before the
		// refresh. The failure layout's retry calls this again, which restores mIsFirst so the
		// result can swap the views.
		mIsFirst = true;
		mLoadingView.showLoadingImage();
		mLoadingView.hideStateImage();
		mLoadingView.setText(getResources().getString(R.string.loading_text));
		mListView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		new RefreshPostTask().execute();
	}

	private void setCurrentPageNum(int position)
	{
		// Assumes 20 rows per page: the row's page within the loaded window is position / 20 + 1,
		// shifted by the window start. For example, with the window starting at page 3 and first
		// visible item 45, 45 / 20 + 1 = 3, then 3 + 3 - 1 = 5, giving "5/mMaxPage".
		mShowPage = position / 20 + 1;
		mShowPage = mShowPage + mCurrentPageStart - 1;
		mJumpButton.setText(mShowPage + "/" + mMaxPage + "页");
	}

	private void showSendButton()
	{
		mSendButton.setVisibility(View.VISIBLE);
		mJumpButton.setVisibility(View.GONE);
	}

	private void hideSendButton()
	{
		mSendButton.setVisibility(View.GONE);
		mJumpButton.setVisibility(View.VISIBLE);
	}

	private void adjustAfterDataChange()
	{
		// Selected images always show the notice icon and the send button. Without images, the
		// send button appears only when the text is non-empty, otherwise the jump button comes
		// back.
		if (SelectImageAdapter.mSelectedImageList.size() > 0)
		{
			mNoticeImageView.setVisibility(View.VISIBLE);
			showSendButton();
		} else
		{
			mNoticeImageView.setVisibility(View.GONE);
			if (mContentEditText.length() > 0)
			{
				showSendButton();
			} else
			{
				hideSendButton();
			}
		}
	}

	/**
	 * Sorts the incoming page with PostComparator, then either appends it or inserts it at index
	 * 1, just after the opening post and ahead of the posts already shown. Inserting at index 1
	 * needs at least one post in mPostList.
	 */
	private void sortAndAddToPostList(ArrayList<ForumPostDetail> postDetails, boolean addToEnd)
	{
		Collections.sort(postDetails, new ForumPostDetail.PostComparator());
		if (addToEnd)
		{
			mPostList.addAll(postDetails);
		} else
		{
			mPostList.addAll(1, postDetails);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
	{
		new RefreshPostTask().execute();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
	{
		new LoadMorePostTask().execute();
	}

	/**
	 * Loads page one and, on a 200 result, replaces the whole of mPostList. onPostExecute resets
	 * the page window to page one whatever the outcome.
	 */
	private class RefreshPostTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				Thread.sleep(300);
			} catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
			String url = ForumUrlHelper.postListUrl(ForumThreadDetailActivity.this, mTid, 1);
			LogHelper.i(TAG, url);
			String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(ForumThreadDetailActivity.this, url, null, 0);
			if (jsonString != null)
			{
				LogHelper.i(TAG, jsonString);
				try
				{
					JSONObject jsonObj = new JSONObject(jsonString);
					// "maxpage" is required, so if it is missing getInt throws into the catch
					// block; "allowgetattach" and "is_favorite" are optional and default to false.
					mMaxPage = jsonObj.getInt("maxpage");
					mAllowGetAttach = jsonObj.optBoolean("allowgetattach");
					mIsCollected = jsonObj.optString("is_favorite").equals("1");
					JSONObject res = jsonObj.getJSONObject("result");
					mResult = new ForumResult(res);
					// Only code 200 parses the thread. Any other code falls through to return
					// false, with mResult left holding that code for onPostExecute.
					if (200 == mResult.code)
					{
						JSONObject thread = jsonObj.getJSONObject("thread");
						mReplies = thread.getInt("replies");
						JSONObject postlist = jsonObj.getJSONObject("postlist");
						Iterator<String> iterator = postlist.keys();
						// The list is cleared only after a 200 result, so a failed refresh keeps
						// the posts already shown.
						mPostList.clear();
						mCurrentPageEnd = 1;
						ArrayList<ForumPostDetail> postDetails = new ArrayList<ForumPostDetail>();
						while (iterator.hasNext())
						{
							String key = iterator.next();
							JSONObject postObj = postlist.getJSONObject(key);
							ForumPostDetail post = new ForumPostDetail(postObj);
							postDetails.add(post);
						}
						sortAndAddToPostList(postDetails, true);
						mMode = MODE_NORMAL;
						return true;
					}
				} catch (JSONException e)
				{
					// A JSON error after a 200 result was parsed, such as a missing "postlist",
					// still counts as success with whatever mPostList holds at that point.
					// Otherwise mResult still holds the previous status.
					if (mResult.code == 200)
					{
						return true;
					} else
					{
						e.printStackTrace();
						return false;
					}
				}
			}
			return false;
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		protected void onPostExecute(Boolean result)
		{
			// Closes the loading dialog opened by the header's "go to first" button and the jump
			// dialog when a jump to page one was handed on here. Each close is wrapped so that an
			// error during dismissal does not stop the list update.
			if (mLoadingDialog != null && mLoadingDialog.isShowing())
			{
				try
				{
					mLoadingDialog.dismiss();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (mDialogForJump != null && mDialogForJump.isShowing())
			{
				try
				{
					mDialogForJump.dismiss();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (result != null && result)
			{
				// A page with no posts leaves the adapter's previous rows unchanged.
				if (mPostList.size() != 0)
				{
					mAdapter.setListData(mPostList);
				}
				if (mIsFirst)
				{
					if (mPostList.size() == 0)
					{
						mLoadingView.showEmptyLayout();
					} else
					{
						mLoadingView.hideLoadingImage();
						mLoadingView.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}
					mIsFirst = false;
				}
				// A single-page thread gets the end footer at once. A thread with several pages
				// has its footer removed if an earlier state had added it.
				if (mMaxPage == 1 && !mFooterAdded)
				{
					showFooter();
				} else if (mMaxPage > 1 && mFooterAdded)
				{
					hideFooter();
				}
				// Matches the collect button's icon, label and colour to the state just read from
				// the server.
				if (mIsCollected)
				{
					findViewById(R.id.icon_collect).setBackgroundResource(R.drawable.icon_fav_done);
					((TextView) findViewById(R.id.tv_collect)).setText(getString(R.string.forum_collected));
					((TextView) findViewById(R.id.tv_collect)).setTextColor(getResources().getColor(R.color.forum_main_text_red));
				} else
				{
					findViewById(R.id.icon_collect).setBackgroundResource(R.drawable.icon_fav);
					((TextView) findViewById(R.id.tv_collect)).setText(getString(R.string.forum_collect));
					((TextView) findViewById(R.id.tv_collect)).setTextColor(getResources().getColor(R.color.white));
				}
			} else
			{
				// Failures only change the screen during the first load; a failed pull-to-refresh
				// later keeps the current list and simply ends the spinner.
				if (mIsFirst)
				{
					mLoadingView.hideLoadingImage();
					mLoadingView.showStateImage();
					// 490: the thread does not exist
					if (490 == mResult.code)
					{
						mLoadingView.setStateImageResource(R.drawable.loading_no_data);
						mLoadingView.setText(getResources().getString(R.string.forum_post_not_exist));
						findViewById(R.id.titlebar_right_layout1).setVisibility(View.GONE);
						findViewById(R.id.titlebar_right_layout2).setVisibility(View.GONE);
						mBottomView.setVisibility(View.GONE);
					} else
					{
						// Touching the failure layout restarts the full loading flow through
						// getPostData and consumes the touch.
						mLoadingView.showFailLayout(new View.OnTouchListener()
						{
							@Override
							public boolean onTouch(View v, MotionEvent event)
							{
								switch (event.getAction())
								{
								case MotionEvent.ACTION_DOWN:
									getPostData();
									break;
								}
								return true;
							}
						});
					}
				}
			}
			// Runs after success and failure alike. For example, with five pages the button reads
			// "1/5页", and the pull-to-refresh spinner is stopped.
			mCurrentPageStart = 1;
			mCurrentPageEnd = 1;
			mJumpButton.setText("1/" + mMaxPage + "页");
			mListView.onRefreshComplete();
		}
	}

	/**
	 * Fetches page mCurrentPageEnd + 1 and appends it, advancing the window end only when the page
	 * added at least one post.
	 */
	private class LoadMorePostTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				Thread.sleep(300);
			} catch (InterruptedException e1)
			{
				e1.printStackTrace();
			}
			// Already at the last page, the task returns false without a request, and
			// onPostExecute then adds the end footer.
			if (mCurrentPageEnd >= mMaxPage)
			{
				return false;
			}
			String url = ForumUrlHelper.postListUrl(ForumThreadDetailActivity.this, mTid, mCurrentPageEnd + 1);
			String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(ForumThreadDetailActivity.this, url, null, 0);
			// code stays 0 if parsing fails before "code" is read, so the catch returns null
			// rather than true.
			int code = 0;
			if (jsonString != null)
			{
				try
				{
					JSONObject jsonObj = new JSONObject(jsonString);
					JSONObject res = jsonObj.getJSONObject("result");
					code = res.getInt("code");

					if (200 == code)
					{
						JSONObject postlist = jsonObj.getJSONObject("postlist");
						Iterator<String> iterator = postlist.keys();
						mMoreList.clear();
						boolean addToMoreList;
						while (iterator.hasNext())
						{
							String key = iterator.next();
							JSONObject postObj = postlist.getJSONObject(key);
							ForumPostDetail post = new ForumPostDetail(postObj);
							addToMoreList = true;
							if (mCurrentPageEnd >= mMaxPage)
							{
								for (int j = mPostList.size() - 1; j >= 0; j--)
								{
									ForumPostDetail item = mPostList.get(j);
									if (item.tid == post.tid)
									{
										addToMoreList = false;
										break;
									}
								}
							}
							if (addToMoreList)
							{
								mMoreList.add(post);
							}
						}
						// A page that yields no posts returns false and leaves the window
						// unchanged.
						if (mMoreList.size() == 0)
						{
							return false;
						}
						sortAndAddToPostList(mMoreList, true);
						mCurrentPageEnd++;
						return true;
					}
				} catch (JSONException e)
				{
					if (code == 200)
					{
						return true;
					} else
					{
						e.printStackTrace();
						return null;
					}
				}
			}
			// null marks a failed request or parse and false marks nothing to add. onPostExecute
			// treats both alike and leaves the adapter untouched.
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// If the footer is present, its spinner stops and its text switches to the "no more
			// posts" message in either outcome.
			mListView.onRefreshComplete();
			if (mFooterAdded)
			{
				mFootSofaView.findViewById(R.id.iv_loading).clearAnimation();
				mFootSofaView.findViewById(R.id.iv_loading).setVisibility(View.GONE);
				((TextView) findViewById(R.id.foot_text)).setTextColor(getResources().getColor(R.color.forum_main_text_gray_2));
				((TextView) findViewById(R.id.foot_text)).setText(getResources().getText(R.string.forum_no_more_post));
			}
			// Once the window reaches the last page, the footer is added a single time.
			if (mCurrentPageEnd >= mMaxPage && !mFooterAdded)
			{
				showFooter();
			}
			if (result != null && result)
			{
				mAdapter.setListData(mPostList);
				mListView.onRefreshComplete();
			}
		}
	}

	/**
	 * Fetches the page before mCurrentPageStart and inserts it between the opening post and the
	 * posts already shown; this is used from the header row in jump mode.
	 */
	private class LoadLastPageTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// When the window starts at page 1 nothing is fetched. When it starts at page 2, the
			// previous page is page one, so a full refresh runs instead; it also resets the window
			// and returns to MODE_NORMAL.
			if (mCurrentPageStart < 2)
			{
				return null;
			} else if (mCurrentPageStart == 2)
			{
				new RefreshPostTask().execute();
				return null;
			}
			// For example, with the window at 5..5 this fetches page 4, inserts its posts at index
			// 1 and lowers the start to 4.
			String url = ForumUrlHelper.postListUrl(ForumThreadDetailActivity.this, mTid, mCurrentPageStart - 1);
			String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(ForumThreadDetailActivity.this, url, null, 0);
			int code = 0;
			if (jsonString != null)
			{
				try
				{
					JSONObject jsonObj = new JSONObject(jsonString);
					code = jsonObj.getJSONObject("result").getInt("code");
					if (200 == code)
					{
						JSONObject postlist = jsonObj.getJSONObject("postlist");
						Iterator<String> iterator = postlist.keys();
						mMoreList.clear();
						while (iterator.hasNext())
						{
							String key = iterator.next();
							JSONObject postObj = postlist.getJSONObject(key);
							ForumPostDetail post = new ForumPostDetail(postObj);
							mMoreList.add(post);
						}
						sortAndAddToPostList(mMoreList, false);
						mCurrentPageStart--;
						return true;
					}
				} catch (JSONException e)
				{
					if (code == 200)
					{
						return true;
					} else
					{
						e.printStackTrace();
						return null;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Always closes the loading dialog that the header's button opened, whatever the
			// outcome.
			if (mLoadingDialog != null)
			{
				try
				{
					mLoadingDialog.dismiss();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (result != null && result)
			{
				mAdapter.setListData(mPostList);
				// Selects the position just past the inserted page; for example, 20 inserted posts
				// select position 21.
				mListView.setSelectionPosition(mMoreList.size() + 1);
			} else
			{
				// The "already the first page" tip appears only when the window already starts at
				// page 1 or lower.
				if (mCurrentPageStart <= 1)
				{
					Commons.showTips(ForumThreadDetailActivity.this, "已是首页");
				}
			}
		}
	}

	/**
	 * Loads one chosen page and keeps only the opening post in front of it. When the request is
	 * for page 1, the work goes to RefreshPostTask and mPageToJump stays 0, so this task's
	 * onPostExecute neither closes the dialog nor shows a failure tip.
	 */
	private class JumpPageTask extends AsyncTask<Integer, Void, Boolean>
	{
		private int mPageToJump;

		@Override
		protected Boolean doInBackground(Integer... params)
		{
			if (params.length == 0)
			{
				return null;
			} else if (params[0] == 1)
			{
				new RefreshPostTask().execute();
				return null;
			}
			mPageToJump = params[0];
			String url = ForumUrlHelper.postListUrl(ForumThreadDetailActivity.this, mTid, mPageToJump);
			String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(ForumThreadDetailActivity.this, url, null, 0);
			int code = 0;
			if (jsonString != null)
			{
				try
				{
					JSONObject jsonObj = new JSONObject(jsonString);
					code = jsonObj.getJSONObject("result").getInt("code");
					if (200 == code)
					{
						JSONObject postlist = jsonObj.getJSONObject("postlist");
						Iterator<String> iterator = postlist.keys();
						mMoreList.clear();
						while (iterator.hasNext())
						{
							String key = iterator.next();
							JSONObject postObj = postlist.getJSONObject(key);
							ForumPostDetail post = new ForumPostDetail(postObj);
							mMoreList.add(post);
						}
						// keep only the thread's first post, then append the jumped-to page
						mPostList = mPostList.subList(0, 1);
						sortAndAddToPostList(mMoreList, true);
						// The window collapses to the single jumped page, and MODE_JUMP makes the
						// header row show navigation controls instead of the opening post's text.
						mCurrentPageStart = mPageToJump;
						mCurrentPageEnd = mPageToJump;
						mMode = MODE_JUMP;
						return true;
					}
				} catch (JSONException e)
				{
					if (code == 200)
					{
						return true;
					} else
					{
						e.printStackTrace();
						return null;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Jumping to the last page, for example page 7 of 7, adds the end footer and disables
			// pull-up. Jumping anywhere earlier removes it again.
			if (mCurrentPageEnd >= mMaxPage && !mFooterAdded)
			{
				showFooter();
			} else if (mCurrentPageEnd < mMaxPage && mFooterAdded)
			{
				hideFooter();
			}
			if (mPageToJump > 0 && mDialogForJump != null && mDialogForJump.isShowing())
			{
				try
				{
					mDialogForJump.dismiss();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (result != null && result)
			{
				mAdapter.setListData(mPostList);
				// After a successful jump, the list returns to its first row.
				mListView.setSelectionPosition(0);
			} else if (mPageToJump > 0)
			{
				Commons.showTips(ForumThreadDetailActivity.this, "跳转失败，请重试");
			}
		}
	}

	/**
	 * Keeps its own list, filled by setListData, so the changes that background tasks make to
	 * mPostList reach the screen only at the next setListData call.
	 */
	private class ForumPostListViewAdapter extends BaseAdapter
	{
		private int ITEM_VIEW_TYPE_COUNT = 2;
		/**
		 * Two view types let header and reply rows recycle separately, so a convertView's tag is
		 * always the holder class matching its position's type.
		 */
		private int ITEM_VIEW_TYPE_HOSTER = 0;
		private int ITEM_VIEW_TYPE_REPLY = 1;
		private List<ForumPostDetail> mList = new ArrayList<ForumPostDetail>();

		public ForumPostListViewAdapter()
		{
		}

		/**
		 * Copies the given list element by element and then redraws; the caller's list is not
		 * kept.
		 */
		public void setListData(List<ForumPostDetail> data)
		{
			mList.clear();
			for (ForumPostDetail item : data)
			{
				mList.add(item);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return mList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0.
			return 0;
		}

		@Override
		public int getItemViewType(int position)
		{
			if (position == 0)
			{
				return ITEM_VIEW_TYPE_HOSTER;
			} else
			{
				return ITEM_VIEW_TYPE_REPLY;
			}
		}

		@Override
		public int getViewTypeCount()
		{
			return ITEM_VIEW_TYPE_COUNT;
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHodler viewHodler;
			HeadViewHodler headViewHodler;
			int type = getItemViewType(position);
			if (ITEM_VIEW_TYPE_HOSTER == type)
			{
				if (convertView == null)
				{
					convertView = LayoutInflater.from(ForumThreadDetailActivity.this).inflate(R.layout.forum_post_detail_header_item,
							parent, false);
					headViewHodler = new HeadViewHodler();
					headViewHodler.avatarIv = (ImageView) convertView.findViewById(R.id.iv_post_detail_avatar);
					headViewHodler.subjectTv = (TextView) convertView.findViewById(R.id.tv_post_detail_subject);
					headViewHodler.authorTv = (TextView) convertView.findViewById(R.id.tv_post_detail_author);
					headViewHodler.otherTv = (TextView) convertView.findViewById(R.id.tv_post_detail_other);
					headViewHodler.contentTv = (TextView) convertView.findViewById(R.id.tv_post_detail_message);
					headViewHodler.attachTipsTv = (TextView) convertView.findViewById(R.id.tv_allow_get_attach_tips);
					headViewHodler.jumpLLayout = (LinearLayout) convertView.findViewById(R.id.llayout_jump);
					headViewHodler.gotoFirstRLayout = (RelativeLayout) convertView.findViewById(R.id.rlayout_goto_first);
					headViewHodler.loadLastRLayout = (RelativeLayout) convertView.findViewById(R.id.rlayout_load_last);
					convertView.setTag(headViewHodler);
				} else
				{
					headViewHodler = (HeadViewHodler) convertView.getTag();
				}
				final ForumPostDetail post = mList.get(position);
				// The avatar loads from its URL only when the URL passes verifyURL and the thread
				// is not anonymous; otherwise the default avatar is used.
				if (Commons.verifyURL(post.avatar_src) && !mAnonyMous)
				{
					ForumHelper.setImageWithUrl(ForumThreadDetailActivity.this, headViewHodler.avatarIv, post.avatar_src,
							R.drawable.noavatar_middle);
				} else
				{
					headViewHodler.avatarIv.setBackgroundResource(R.drawable.noavatar_middle);
				}
				String subject = Html.fromHtml(post.subject).toString();
				try
				{
					// If filtering throws PatternSyntaxException, the plain subject with its HTML
					// removed is shown unfiltered.
					subject = Commons.StringFilter(subject);
				} catch (PatternSyntaxException e)
				{
					e.printStackTrace();
				}
				headViewHodler.subjectTv.setText(subject);
				if (mAnonyMous)
				{
					headViewHodler.authorTv.setText(getString(R.string.forum_anonymous));
				} else
				{
					headViewHodler.authorTv.setText(post.author);
				}
				// The preprocessed HTML is written back onto the post, so each later bind of this
				// row starts from the already processed text.
				post.message = HtmlHelper.preDealHtmlCode(ForumThreadDetailActivity.this, post.message);
				LogHelper.i(TAG, "post_message:" + post.message);

				// The text width is the list's measured width minus the content margins. For
				// example, a 1080 px list with 30 px margins on each side leaves 1020 px, which is
				// passed to ThreadDetailImageGetter together with the TextView it fills.
				int contentWith = mListView.getMeasuredWidth()
						- getResources().getDimensionPixelSize(R.dimen.forum_thread_content_margin_left)
						- getResources().getDimensionPixelSize(R.dimen.forum_thread_content_margin_right);
				ThreadDetailImageGetter imageGetter = new ThreadDetailImageGetter(ForumThreadDetailActivity.this,
						headViewHodler.contentTv, contentWith);
				// The HTML becomes spans through the custom image getter and tag handler, blank
				// lines are removed, URL spans are replaced through HtmlHelper, and
				// LinkMovementMethod makes the remaining links respond to taps.
				Spanned text = Html.fromHtml(post.message, imageGetter, new ThreadTagHandler(ForumThreadDetailActivity.this));
				text = HtmlHelper.removeBlankLines(text);

				Spannable spannable = new SpannableString(text);
				spannable = HtmlHelper.replaceURLSpan(ForumThreadDetailActivity.this, spannable);
				headViewHodler.contentTv.setText(spannable, TextView.BufferType.SPANNABLE);
				headViewHodler.contentTv.setTextColor(getResources().getColor(R.color.text_color));
				headViewHodler.contentTv.setMovementMethod(LinkMovementMethod.getInstance());
				String time = ForumHelper.getTime(post.dateline);
				headViewHodler.otherTv.setText(Commons.convertTime(time));

				if (!mAllowGetAttach)
				{
					headViewHodler.attachTipsTv.setVisibility(View.VISIBLE);
				} else
				{
					headViewHodler.attachTipsTv.setVisibility(View.GONE);
				}

				// In normal mode, the navigation listeners are cleared so a recycled header does
				// not keep the handlers set by an earlier jump.
				if (mMode == MODE_NORMAL)
				{
					headViewHodler.jumpLLayout.setVisibility(View.GONE);
					headViewHodler.contentTv.setVisibility(View.VISIBLE);
					headViewHodler.gotoFirstRLayout.setOnClickListener(null);
					headViewHodler.loadLastRLayout.setOnClickListener(null);
				} else
				{
					headViewHodler.jumpLLayout.setVisibility(View.VISIBLE);
					headViewHodler.contentTv.setVisibility(View.GONE);
					headViewHodler.gotoFirstRLayout.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// "Go to first" reloads page one and returns to normal mode, while
							// "load last" inserts the previous page. Both show mLoadingDialog,
							// which the tasks dismiss when they finish.
							mLoadingDialog.show();
							new RefreshPostTask().execute();
						}
					});
					headViewHodler.loadLastRLayout.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							mLoadingDialog.show();
							new LoadLastPageTask().execute();
						}
					});
				}
				// Tapping the author's name or avatar shows a hint for anonymous threads, opens
				// the user's page when logged in and otherwise shows the login dialog.
				headViewHodler.authorTv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (mAnonyMous)
						{
							Commons.toast(ForumThreadDetailActivity.this, getResources().getString(R.string.forum_anonymous_hint),
									Toast.LENGTH_SHORT);
						} else if (mAppDataHelper.getBoolean("isLogin", false))
						{
							ForumHelper.goToUserCenter(ForumThreadDetailActivity.this, post.authorid, post.author);
						} else
						{
							Commons.showLoginDialog(ForumThreadDetailActivity.this);
						}
					}
				});
				headViewHodler.avatarIv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (mAnonyMous)
						{
							Commons.toast(ForumThreadDetailActivity.this, getResources().getString(R.string.forum_anonymous_hint),
									Toast.LENGTH_SHORT);
						} else if (mAppDataHelper.getBoolean("isLogin", false))
						{
							ForumHelper.goToUserCenter(ForumThreadDetailActivity.this, post.authorid, post.author);
						} else
						{
							Commons.showLoginDialog(ForumThreadDetailActivity.this);
						}
					}
				});
				// A touch on the message text closes the toolbox, keyboard and menu, and returns
				// false so that links inside the text still receive the tap.
				headViewHodler.contentTv.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
							hideMoreLayoutAndInputMethod();
							mContentEditText.setHint(getResources().getString(R.string.content_tips));
							if (mMenuShown)
							{
								slideMenu(mMenuLayout);
							}
						}
						return false;
					}
				});
			} else
			{
				if (convertView == null)
				{
					convertView = LayoutInflater.from(ForumThreadDetailActivity.this).inflate(R.layout.forum_post_detail_item,
							parent, false);
					viewHodler = new ViewHodler();
					viewHodler.avatarIv = (ImageView) convertView.findViewById(R.id.iv_post_detail_avatar);
					viewHodler.authorTv = (TextView) convertView.findViewById(R.id.tv_post_detail_author);
					viewHodler.timeTv = (TextView) convertView.findViewById(R.id.tv_post_detail_time);
					viewHodler.floorTv = (TextView) convertView.findViewById(R.id.tv_post_detail_floor);
					viewHodler.contentTv = (TextView) convertView.findViewById(R.id.tv_post_detail_message);
					viewHodler.menuIv = (ImageView) convertView.findViewById(R.id.iv_menu);
					viewHodler.authorFlagTv = (TextView) convertView.findViewById(R.id.tv_thread_author_label);
					convertView.setTag(viewHodler);
				} else
				{
					viewHodler = (ViewHodler) convertView.getTag();
				}

				final ForumPostDetail post = mList.get(position);
				// Reply rows compare their authorid with that of the opening post in row 0. In an
				// anonymous thread, only the thread author's identity is hidden on replies; other
				// repliers are still shown.
				final ForumPostDetail authorPost = mList.get(0);

				if (post.authorid == authorPost.authorid && mAnonyMous)
				{
					viewHodler.avatarIv.setImageResource(R.drawable.noavatar_middle);
					viewHodler.authorTv.setText(getString(R.string.forum_anonymous));
				} else
				{
					if (Commons.verifyURL(post.avatar_src))
					{
						ForumHelper.setImageWithUrl(ForumThreadDetailActivity.this, viewHodler.avatarIv, post.avatar_src,
								R.drawable.noavatar_middle);
					} else
					{
						viewHodler.avatarIv.setImageResource(R.drawable.noavatar_middle);
					}
					viewHodler.authorTv.setText(post.author);
				}
				// The floor label is built from the post's number field.
				viewHodler.floorTv.setText("第" + post.number + "楼");

				post.message = HtmlHelper.preDealHtmlCode(ForumThreadDetailActivity.this, post.message);
				int contentWith = mListView.getMeasuredWidth()
						- getResources().getDimensionPixelSize(R.dimen.forum_post_content_margin_left)
						- getResources().getDimensionPixelSize(R.dimen.forum_post_content_margin_right);
				ThreadDetailImageGetter imageGetter = new ThreadDetailImageGetter(ForumThreadDetailActivity.this,
						viewHodler.contentTv, contentWith);
				Spanned text = Html.fromHtml(post.message, imageGetter, new ThreadTagHandler(ForumThreadDetailActivity.this));
				text = HtmlHelper.removeBlankLines(text);
				Spannable spannable = new SpannableString(text);
				spannable = HtmlHelper.replaceURLSpan(ForumThreadDetailActivity.this, spannable);
				viewHodler.contentTv.setText(spannable, TextView.BufferType.SPANNABLE);
				viewHodler.contentTv.setTextColor(getResources().getColor(R.color.text_color));
				viewHodler.contentTv.setMovementMethod(LinkMovementMethod.getInstance());
				String time = ForumHelper.getTime(post.dateline);
				viewHodler.timeTv.setText(Commons.convertTime(time));
				viewHodler.menuIv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Sets the hint to "回复" plus number, "#" and author, and records the pid.
						// PostReplyTask recognises a reply to a post from exactly that prefix and
						// "#", then opens the keyboard on the input field.
						mContentEditText.setHint("回复" + post.number + "#" + post.author);
						mPid = post.pid;
						if (mToolboxWidget.getVisibility() == View.VISIBLE)
						{
							mToolboxWidget.setVisibility(View.GONE);
						}
						InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						im.showSoftInput(mContentEditText, 0);
					}
				});
				// Replies written by the thread author carry the author label.
				if (post.authorid == authorPost.authorid)
				{
					viewHodler.authorFlagTv.setVisibility(View.VISIBLE);
				} else
				{
					viewHodler.authorFlagTv.setVisibility(View.GONE);
				}
				viewHodler.authorTv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (post.authorid == authorPost.authorid && mAnonyMous)
						{
							Commons.toast(ForumThreadDetailActivity.this, getResources().getString(R.string.forum_anonymous_hint),
									Toast.LENGTH_SHORT);
						} else if (mAppDataHelper.getBoolean("isLogin", false))
						{
							ForumHelper.goToUserCenter(ForumThreadDetailActivity.this, post.authorid, post.author);
						} else
						{
							Commons.showLoginDialog(ForumThreadDetailActivity.this);
						}
					}
				});
				viewHodler.avatarIv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (post.authorid == authorPost.authorid && mAnonyMous)
						{
							Commons.toast(ForumThreadDetailActivity.this, getResources().getString(R.string.forum_anonymous_hint),
									Toast.LENGTH_SHORT);
						} else if (mAppDataHelper.getBoolean("isLogin", false))
						{
							ForumHelper.goToUserCenter(ForumThreadDetailActivity.this, post.authorid, post.author);
						} else
						{
							Commons.showLoginDialog(ForumThreadDetailActivity.this);
						}
					}
				});
				viewHodler.contentTv.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						if (event.getAction() == MotionEvent.ACTION_DOWN)
						{
							hideMoreLayoutAndInputMethod();
							mContentEditText.setHint(getResources().getString(R.string.content_tips));
							if (mMenuShown)
							{
								slideMenu(mMenuLayout);
							}
						}
						return false;
					}
				});
			}
			return convertView;
		}

		class ViewHodler
		{
			public ImageView avatarIv;
			public TextView authorTv;
			public TextView floorTv;
			public TextView timeTv;
			public TextView contentTv;
			public TextView authorFlagTv;
			public ImageView menuIv;
		}

		class HeadViewHodler
		{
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
	}

	private class MyOnTouchListener implements InterceptTouchLinearLayout.OnInterceptTouchListener
	{
		private VelocityTracker vTracker;
		private float x1;
		private float x2;
		private float y1;
		private float y2;
		private static final int VELOCITYX = 50;

		// A fast, mostly horizontal swipe to the right closes the page
		@Override
		public void onInterceptTouchEvent(MotionEvent event)
		{
			float distX;
			float distY;
			float xyDiff;
			float screenWidth;
			int VELOCITY = VELOCITYX;
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				LogHelper.i(TAG, "Down");
				// The tracker is created and fed its first event only on the first ACTION_DOWN;
				// after that, the same tracker is reused and later down events only reset the
				// start point.
				if (vTracker == null)
				{
					vTracker = VelocityTracker.obtain();
					vTracker.addMovement(event);
				}
				x1 = event.getRawX();
				y1 = event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				LogHelper.i(TAG, "Move");
				// Without a tracker, x2 and y2 stay 0 and velocity stays 0, so the velocity test
				// fails and the move is ignored.
				x2 = 0;
				y2 = 0;
				int velocity = 0;
				if (vTracker != null)
				{
					vTracker.addMovement(event);
					// Passing 1000 to computeCurrentVelocity gives the x velocity in pixels per
					// second.
					vTracker.computeCurrentVelocity(1000);
					velocity = (int) vTracker.getXVelocity();
					x2 = event.getRawX();
					y2 = event.getRawY();
				}
				distX = x2 - x1;
				distY = y2 - y1;
				xyDiff = distX - Math.abs(distY);
				screenWidth = ScreenUtil.screenWidth;
				// Three conditions must all hold: rightward x velocity above 50 px/s, horizontal
				// travel greater than vertical travel, and more than a tenth of the screen width.
				// For example, on a 1080 px screen a drag of 150 px right and 60 px down passes,
				// since 150 > 108 and 150 - 60 = 90 > 0.
				if (velocity > VELOCITY && xyDiff > 0 && distX > screenWidth / 10)
				{
					onBackPressed();
				}
				break;
			}
		}
	}

	/**
	 * Requests the collect URL for this tid with the session cookie. On a 200 result, it marks the
	 * thread as collected and restyles the button; any other code shows the server's "desc" text.
	 * A null response shows a failure tip.
	 */
	private class CollectThreadTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params)
		{
			String url = ForumUrlHelper.collectThreadUrl(ForumThreadDetailActivity.this, mTid);
			return ForumUrlHelper.doHttpWithCookieAndTry(ForumThreadDetailActivity.this, url, null, 0);
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (result == null)
			{
				Commons.showTips(ForumThreadDetailActivity.this, "收藏失败");
			} else
			{
				try
				{
					JSONObject innerResultObject = (new JSONObject(result)).optJSONObject("result");
					int code = innerResultObject.optInt("code");
					if (code == 200)
					{
						Commons.showTips(ForumThreadDetailActivity.this, "收藏成功");
						mIsCollected = true;
						findViewById(R.id.icon_collect).setBackgroundResource(R.drawable.icon_fav_done);
						((TextView) findViewById(R.id.tv_collect)).setText(getString(R.string.forum_collected));
						((TextView) findViewById(R.id.tv_collect)).setTextColor(getResources().getColor(R.color.forum_main_text_red));
					} else
					{
						String message = innerResultObject.optString("desc");
						Commons.showTips(ForumThreadDetailActivity.this, message);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * For each selected image path, fetches an upload token from the stored nos_token_url, records
	 * host plus objectName as the image's public URL, and uploads the file. A token response that
	 * fails to parse or lacks code 200 skips that image and moves on.
	 */
	private class SendImageAndPostTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			for (String path : SelectImageAdapter.mSelectedImageList)
			{
				String getTokenUrl = mAppDataHelper.getString("nos_token_url", "");
				String tokenString = HttpHelper.doHttpGet(getTokenUrl);
				try
				{
					JSONObject resultObject = new JSONObject(tokenString);
					int code = resultObject.optInt("code");
					if (code == HttpURLConnection.HTTP_OK)
					{
						String token = resultObject.optString("token");
						String bucketName = resultObject.optString("bucketName");
						String objectName = resultObject.optString("objectName");
						mImageUrlList.add(resultObject.optString("host") + resultObject.optString("objectName"));
						ForumHelper.doUpload(ForumThreadDetailActivity.this, path, token, bucketName, objectName, true);
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// PostReplyTask starts only after the loop, so it reads mImageUrlList with every
			// accepted image's URL in place.
			new PostReplyTask().execute();
			return null;
		}
	}

	/**
	 * Sends a reply in two requests to the forum host: the first, without replysubmit, returns a
	 * formhash and, for replies to a post, extra form fields; the second submits the message with
	 * them. Failure text collects in mDescription and is shown when the result is null.
	 */
	private class PostReplyTask extends AsyncTask<Integer, Void, String>
	{
		private String mDescription = "回复失败";

		@Override
		protected String doInBackground(Integer... params)
		{
			// A reply targets another post only if the hint starts with "回复" and contains "#", as
			// the row menu icon sets it. Any other hint gives a plain reply to the thread.
			String tips = mContentEditText.getHint().toString();
			boolean replyOther = false;
			if (tips.startsWith("回复") && tips.contains("#"))
			{
				replyOther = true;
			}

			StringBuilder formParams = new StringBuilder();
			formParams.append("request_name=post&action=reply").append("&tid=").append(mTid).append("&fid=").append(mFid);
			if (replyOther)
			{
				formParams.append("&reppost=").append(mPid);
			}
			String formReslut = ForumUrlHelper.doHttpWithCookieAndTry(ForumThreadDetailActivity.this,
					ForumHelper.getHostUrl(ForumThreadDetailActivity.this), formParams.toString(), 1);
			if (formReslut == null)
			{
				mDescription = "回复失败，获取凭证失败";
			} else
			{
				try
				{
					JSONObject formObject = new JSONObject(formReslut);
					JSONObject statusObject = formObject.optJSONObject("result");
					int code = statusObject.optInt("code");
					if (code == 200)
					{
						String formhash = formObject.optString("formhash");
						String message = mContentEditText.getText().toString();
						if (replyOther)
						{
							String defaultMessage = formObject.optString("default_message");
							// When replying to a post, the server's default_message is placed in
							// front of the typed text.
							message = defaultMessage + message;
						}
						// Image URLs are appended first, and then the whole message is URL-encoded
						// as UTF-8 because it is sent in the form body; the notice fields below
						// are encoded the same way.
						message = ForumHelper.appendImageUrl(message, mImageUrlList);
						message = Commons.getURLCode(message, "UTF-8");
						StringBuilder replyParams = new StringBuilder();
						replyParams.append("request_name=post&action=reply&replysubmit=1").append("&tid=").append(mTid).append("&fid=")
								.append(mFid).append("&message=").append(message).append("&formhash=").append(formhash);
						if (replyOther)
						{
							String noticeAuthor = formObject.optString("noticeauthor");
							noticeAuthor = Commons.getURLCode(noticeAuthor, "UTF-8");
							String noticeTrimStr = formObject.optString("noticetrimstr");
							noticeTrimStr = Commons.getURLCode(noticeTrimStr, "UTF-8");
							String noticeAuthorMsg = formObject.optString("noticeauthormsg");
							noticeAuthorMsg = Commons.getURLCode(noticeAuthorMsg, "UTF-8");
							replyParams.append("&noticeauthor=").append(noticeAuthor).append("&noticetrimstr=").append(noticeTrimStr)
									.append("&noticeauthormsg=").append(noticeAuthorMsg);
						}
						String result = ForumUrlHelper.doHttpWithCookieAndTry(ForumThreadDetailActivity.this,
								ForumHelper.getHostUrl(ForumThreadDetailActivity.this), replyParams.toString(), 1);
						LogHelper.i(TAG, "test1" + result);
						return result;
					} else if (code == 301 || code == 490)
					{
						mDescription = "管理员设置了回帖权限，您没有权限在该板块回复";
					} else
					{
						mDescription = statusObject.optString("desc");
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			try
			{
				mDialog.cancel();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			// Uploaded URLs are cleared whatever the outcome, so a later reply does not carry this
			// attempt's images.
			mImageUrlList.clear();
			if (result == null)
			{
				Commons.showTips(ForumThreadDetailActivity.this, mDescription);
			} else
			{
				try
				{
					JSONObject innerResultObject = (new JSONObject(result)).optJSONObject("result");
					int code = innerResultObject.optInt("code");
					if (code == 200)
					{
						// On success, the selection, text and toolbox previews are cleared, the
						// keyboard is closed, the thread reloads from page one and the default
						// hint comes back, which also drops any reply target.
						SelectImageAdapter.mSelectedImageList.clear();
						mContentEditText.setText("");
						mToolboxWidget.setSelectedImages();
						if (SelectImageAdapter.mSelectedImageList.size() > 0)
						{
							mNoticeImageView.setVisibility(View.VISIBLE);
						} else
						{
							mNoticeImageView.setVisibility(View.GONE);
						}
						hideMoreLayoutAndInputMethod();
						new RefreshPostTask().execute();
						mContentEditText.setHint(getResources().getString(R.string.content_tips));
						mDescription = "回复成功";
					} else if (code == 201)
					{
						mDescription = "管理员设置了对新回复进行审核，您的回复通过审核后才会显示";
					} else
					{
						mDescription = innerResultObject.optString("desc");
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				Commons.showTips(ForumThreadDetailActivity.this, mDescription);
			}
		}
	}
}
