/*
 * Shows a private-message conversation with one forum user, whose uid, name and avatar URL come
 * from the launching intent. Each onResume fetches the conversation with GetMessageTask and starts
 * a Timer that repeats the fetch every 15 seconds, after a first 15-second delay, until onPause
 * cancels it. The mGettingMessage flag makes a timer tick do nothing while a fetch is still
 * running. Sending adds a local item to mChatDetailList at once; SendMessageTask then fetches a
 * form hash and posts the text with it. The server's pmlist later replaces the whole list when it
 * holds more items than are shown, or when an item still holds the SENDING placeholder.
 * ChatDetailAdapter draws that same shared list, putting the other user's messages on the left.
 */
package com.netease.gameservice.ui;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumChatDetailItem;
import com.netease.gameservice.ui.widget.DialogMenu;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.ui.widget.ToastNormal;
import com.netease.gameservice.ui.widget.ToolboxForForum;
import com.netease.gameservice.util.ForumChatImageGetter;
import com.netease.gameservice.util.ForumHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Implements View.OnClickListener, so onClick dispatches taps on the title bar, input field,
 * toolbox button and send button by view id.
 */
public class ForumChatDetailActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = ForumChatDetailActivity.class.getSimpleName();
    
    /**
     * Text shown in place of a sent message that contains '#'. GetMessageTask reloads whenever a
     * list item's message equals this exact string, even if the server count has not grown.
     */
    private final static String SENDING = "发送中...";
    /**
     * Both values are in milliseconds: the first timer poll comes 15 s after onResume, then one
     * every 15 s.
     */
    private final static int GET_UNREAD_PERIOD = 15000;
    private final static int GET_UNREAD_DELAY = 15000;

    /**
     * Identity of the other participant, read from the intent extras and forwarded to
     * ForumChatFriendActivity; mUid also decides which side a message is drawn on.
     */
    private String mUid;
    private String mUserName;
    private String mUserAvatarUrl;

    private TextView mTitleTv;
    private ImageView mMoreImageView;
    private Button mSendButton;
    private ImageView mFriendButton;
    
    private ToolboxForForum mToolboxWidget;

    private EditText mContentEditText;

    private ListView mChatListView;
    private ChatDetailAdapter mChatAdapter;
    /**
     * The adapter holds this same instance, so changes made here show up after
     * notifyDataSetChanged.
     */
    private List<ForumChatDetailItem> mChatDetailList;

    /**
     * A new Timer is created in each onResume and cancelled in onPause, because a cancelled
     * java.util.Timer cannot schedule tasks again.
     */
    private Timer mGetUnreadTimer;
    /**
     * True while a GetMessageTask is in flight. It is set at the start of doInBackground and
     * cleared in onPostExecute.
     */
    private boolean mGettingMessage = false;
    
    /**
     * The current user's avatar and name, filled in by getMeMessage on a background thread. Items
     * sent before that finishes carry whatever these hold at that moment.
     */
    private String mMeAvatarUrl;
    private String mMeName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_chat_detail_activity_layout);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // initView must run first, because initData and initListener use the views it looks up.
        initView();
        initData();
        initListener();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Lets the toolbox update its selected images each time the screen comes back to the
        // foreground.
        mToolboxWidget.setSelectedImages();
        // This is a static flag on ForumChatFriendActivity; when it is set, the conversation on
        // screen is emptied before the fresh fetch fills it again.
        if (ForumChatFriendActivity.mDeleteChat)
        {
            mChatDetailList.clear();
            mChatAdapter.notifyDataSetChanged();
        }
        // Starts one immediate fetch, because the timer below fires only after GET_UNREAD_DELAY.
        new GetMessageTask().execute();

        mGetUnreadTimer = new Timer();
        // Ticks run on the timer's own thread. A tick that finds a fetch in progress is skipped,
        // not queued.
        mGetUnreadTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if (!mGettingMessage)
                {
                    new GetMessageTask().execute();
                }
            }
        }, GET_UNREAD_DELAY, GET_UNREAD_PERIOD);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops polling while the screen is not in the foreground; onResume builds a new Timer.
        mGetUnreadTimer.cancel();
    }

    private void initView()
    {
        mTitleTv = (TextView) findViewById(R.id.titlebar_title);
        mMoreImageView = (ImageView) findViewById(R.id.more_imageview);
        mSendButton = (Button) findViewById(R.id.send_button);
        mToolboxWidget = (ToolboxForForum) findViewById(R.id.tool_box_layout);
        mChatListView = (ListView) findViewById(R.id.chat_listview);
        mContentEditText = (EditText) findViewById(R.id.content_edittext);

        // The first right-hand slot of the title bar is made visible and serves as the friend
        // button.
        mFriendButton = (ImageView) findViewById(R.id.titlebar_right_button1);
        ((RelativeLayout)findViewById(R.id.titlebar_right_layout1)).setVisibility(View.VISIBLE);
    }

    private void initData()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            // The extras are keyed uid, userName and userAvatarUrl; onFriendButtonPressed passes
            // the same keys on.
            mUid = intent.getStringExtra("uid");
            mUserName = intent.getStringExtra("userName");
            mUserAvatarUrl = intent.getStringExtra("userAvatarUrl");
            mTitleTv.setText(mUserName);
        }

        // The adapter receives this same list instance, so later edits to mChatDetailList reach
        // the ListView.
        mChatDetailList = new ArrayList<ForumChatDetailItem>();
        mChatAdapter = new ChatDetailAdapter(ForumChatDetailActivity.this, mChatDetailList);
        mChatListView.setAdapter(mChatAdapter);
        
        // Sets the friend button's width to two thirds of its height by changing its layout params
        // in place; for example, a 48 px high slot gets a width of 32 px.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFriendButton.getLayoutParams();
        params.width=params.height*2/3;
        mFriendButton.setBackgroundResource(R.drawable.menu_wo);
        
        // Starts the background request for the current user's name and avatar.
        getMeMessage();
        
    }

    private void initListener()
    {
        ((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
        mMoreImageView.setOnClickListener(this);
        mContentEditText.setOnClickListener(this);
        mSendButton.setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.titlebar_right_layout1)).setOnClickListener(this);

        // Tapping a message only closes the toolbox and the keyboard.
        mChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                hideMoreLayoutAndInputMethod();
            }
        });

        // Any change of scroll state, including the start of a drag, closes the toolbox and the
        // keyboard.
        mChatListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                hideMoreLayoutAndInputMethod();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount)
            {
            }
        });

        // A long press opens a one-entry menu titled with the sender's name. Entry 0 copies the
        // item's message, as stored in the list, to the clipboard.
        mChatListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                final ForumChatDetailItem item = mChatDetailList.get(position);
                final DialogMenu dialog = new DialogMenu(ForumChatDetailActivity.this);
                dialog.setData(item.messageFrom, "复制", new DialogMenu.OnItemClickListener()
                {
                    @SuppressLint("NewApi")
					@Override
                    public void OnItemClick(int index)
                    {
                        if (index == 0)
                        {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("copy", item.message);
                            clipboard.setPrimaryClip(clip);
                            new ToastNormal(ForumChatDetailActivity.this, "已复制到剪切板",
                                    Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }

        }
        );

        mToolboxWidget.setOnVoiceInputListener(new ToolboxForForum.OnVoiceInputListener()
        {
            @Override
            public void onVoiceInput(String result)
            {
                // Recognised speech is inserted at the caret instead of being appended at the end.
                int index = mContentEditText.getSelectionStart();
                Editable editable = mContentEditText.getText();
                editable.insert(index, result);
            }
        });

        mToolboxWidget.setOnEmotionSelectedListener(new ToolboxForForum.OnEmotionSelectedListener()
        {
            @Override
            public void onEmotionSelected(String key)
            {
                // The selected emotion key is inserted at the caret; onEmotionDelete leaves
                // removal to ForumHelper.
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
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.titlebar_back_btn:
            onBackPressed();
            break;

        // Tapping the input field closes the toolbox, then scrolls to the newest message once the
        // keyboard has had time to open.
        case R.id.content_edittext:
            mToolboxWidget.setVisibility(View.GONE);
            selectEndDelay();
            break;

        case R.id.more_imageview:
            onMoreButtonPressed();
            break;

        case R.id.titlebar_right_layout1:
            onFriendButtonPressed();
            break;

        case R.id.send_button:
            onSendButtonPressed();
            break;
        }
    }

    /**
     * Shows the message at once as a local item, then sends it in the background. The send button
     * stays disabled until SendMessageTask finishes.
     */
    private void onSendButtonPressed()
    {
        String message = mContentEditText.getText().toString();
        // Only an empty field is refused; text made only of spaces still goes through.
        if (message.length() == 0)
        {
            Tools.showTips(ForumChatDetailActivity.this, "发送内容不能为空");
            return;
        }
        // Messages with emotion keys show a placeholder until the server copy is fetched
        if (message.contains("#"))
        {
            message = SENDING;
        }
        // The HTML form is stored because the adapter renders every message through Html.fromHtml.
        message = ForumHelper.convertToHtml(message);
        ForumChatDetailItem item = new ForumChatDetailItem();
        // The local item is stamped with the device clock; a later server reload replaces it.
        item.dateLine = Tools.timeStampToDate(System.currentTimeMillis());
        item.message = message;
        item.messageFromId = "";
        item.avatar = mMeAvatarUrl;
        item.messageFrom = mMeName;
        mChatDetailList.add(item);
        mChatAdapter.notifyDataSetChanged();
        // Selecting index size, one past the last item, scrolls the list to the bottom.
        mChatListView.setSelection(mChatDetailList.size());
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        // Blocks a second send until onPostExecute enables the button again.
        mSendButton.setEnabled(false);
        // The task's field initializer reads the input text here, while the task is constructed on
        // the UI thread and before the field is cleared.
        new SendMessageTask().execute();
    }

    /**
     * The toolbox button cycles three states. When the toolbox is hidden, it shows the toolbox
     * with the chat menu. When the toolbox is visible with its menu layout, it hides it. When the
     * toolbox is visible with any other panel, it switches to the menu layout. In every case the
     * keyboard is hidden and the list scrolls to the end.
     */
    private void onMoreButtonPressed()
    {
        if (mToolboxWidget.getVisibility() == View.GONE)
        {
            mToolboxWidget.setVisibility(View.VISIBLE);
            mToolboxWidget.showMenuInChat();
        }
        else
        {
            if (mToolboxWidget.isMenuLauoutShown())
            {
                mToolboxWidget.setVisibility(View.GONE);
            }
            else
            {
                mToolboxWidget.showMenuLayout();
            }
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        selectEndDelay();
    }
    
    /**
     * Waits 200 ms, so that toolbox or keyboard layout changes settle, then scrolls to the last
     * message. new Handler() binds to the calling thread's looper, so callers must be on the UI
     * thread, as the click handlers are.
     */
    private void selectEndDelay()
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mChatListView.setSelection(mChatDetailList.size());
            }
        }, 200);
    }

    /**
     * Opens ForumChatFriendActivity for the same user, passing the three extras this screen
     * received.
     */
    private void onFriendButtonPressed()
    {
        Intent intent = new Intent(ForumChatDetailActivity.this, ForumChatFriendActivity.class);
        intent.putExtra("uid", mUid);
        intent.putExtra("userName", mUserName);
        intent.putExtra("userAvatarUrl", mUserAvatarUrl);
        startActivity(intent);
    }

    /**
     * Opens ForumUserCenterActivity with from set to 1. The adapter uses it for taps on avatars of
     * messages not sent by mUid.
     */
    private void onUserHeadPressed()
    {
        Intent intent = new Intent(ForumChatDetailActivity.this, ForumUserCenterActivity.class);
        intent.putExtra("from", 1);
        startActivity(intent);
    }

    /**
     * Used by list taps and scroll changes; the toolbox is hidden only if it is currently visible.
     */
    private void hideMoreLayoutAndInputMethod()
    {
        if (mToolboxWidget.getVisibility() == View.VISIBLE)
        {
            mToolboxWidget.setVisibility(View.GONE);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    /**
     * Uses a plain Thread, so both fields are written from a background thread. They change only
     * on a code-200 response; any request or parse failure leaves them as they were.
     */
    private void getMeMessage()
    {
    	new Thread(new Runnable() {
			
			@Override
			public void run() 
			{
				// The host URL is followed directly by the query string.
				String url = ForumHelper.getHostUrl(ForumChatDetailActivity.this) + "request_name=user_center";
		        String jsonString = ForumUrlHelper.doHttpWithCookieAndTry(ForumChatDetailActivity.this, url, null, 0);
		        if (jsonString != null) {
		            LogHelper.i(TAG, jsonString);
		            try {
						JSONObject jsonObj = new JSONObject(jsonString);
						// The status is the nested result.code; avatar_uc sits at the top level,
						// while username sits under member.
						int mCode = jsonObj.getJSONObject("result").getInt("code");
	                    if (200 == mCode) {
	                        mMeAvatarUrl = jsonObj.getString("avatar_uc");
	                        JSONObject member = jsonObj.getJSONObject("member");
	                        mMeName = member.getString("username");
	                    }
					} catch (Exception e) {
						e.printStackTrace();
					}
		        }
				
			}
		}).start();
    }

    /**
     * Has two row layouts. Reporting the view type makes the ListView recycle left rows only as
     * left rows and right rows only as right rows.
     */
    public class ChatDetailAdapter extends BaseAdapter
    {

        private List<ForumChatDetailItem> mDataList;
        private Context mContext;
        /**
         * ITEM_VIEW_TYPE_COUNT must match the number of distinct values getItemViewType returns,
         * which are 0 and 1 here.
         */
        private int ITEM_VIEW_TYPE_COUNT = 2;
        private int ITEM_VIEW_TYPE_LEFT = 0;
        private int ITEM_VIEW_TYPE_RIGHT = 1;

        public ChatDetailAdapter(Context context, List<ForumChatDetailItem> dataList)
        {
            this.mDataList = dataList;
            this.mContext = context;
        }

        @Override
        public int getCount()
        {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position doubles as the id, so ids change whenever the list is reloaded.
            return position;
        }

        @Override
        public int getViewTypeCount()
        {
            return ITEM_VIEW_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position)
        {
            ForumChatDetailItem item = mDataList.get(position);
            // A message whose messageFromId equals mUid came from the other user and goes on the
            // left; every other message goes on the right.
            return (item.messageFromId.equals(mUid)) ? ITEM_VIEW_TYPE_LEFT : ITEM_VIEW_TYPE_RIGHT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            // Inflates only when there is no row to reuse. Because recycling follows the view
            // type, a reused row's holder always matches its layout.
            if (convertView == null)
            {
                if (getItemViewType(position) == ITEM_VIEW_TYPE_LEFT)
                {
                    convertView = LayoutInflater.from(mContext).inflate(
                            R.layout.forum_chat_item_left, parent, false);
                }
                else
                {
                    convertView = LayoutInflater.from(mContext).inflate(
                            R.layout.forum_chat_item_right, parent, false);
                }
                viewHolder = new ViewHolder();
                viewHolder.ivUserHead = (RoundedImageView) convertView.findViewById(R.id.iv_userhead);
                viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
                viewHolder.gvContent = (GifImageView) convertView.findViewById(R.id.emotion_gif);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ForumChatDetailItem item = mDataList.get(position);
            // The raw dateLine is formatted by ForumHelper before display.
            String time = ForumHelper.convertChatTime(item.dateLine);
            viewHolder.tvSendTime.setText(time);
            // A new image getter is made on each bind and tied to this row's TextView;
            // Html.fromHtml calls it for every img tag in the message.
            ForumChatImageGetter imageGetter = new ForumChatImageGetter(mContext, viewHolder.tvContent);
            Spanned text = Html.fromHtml(item.message, imageGetter, null);
            viewHolder.tvContent.setText(text);
            // Avatars that fail Tools.verifyURL get the default image. The explicit reset matters
            // because a recycled row may still show an earlier avatar.
            if (Tools.verifyURL(item.avatar))
            {
                ForumHelper.setImageWithUrl(ForumChatDetailActivity.this, viewHolder.ivUserHead,
                        item.avatar, R.drawable.noavatar_middle);
            }
            else
            {
                viewHolder.ivUserHead.setImageResource(R.drawable.noavatar_middle);
            }
            // A fresh listener is set on every bind. Tapping the other user's avatar opens the
            // friend screen; tapping any other avatar opens the user center.
            if (item.messageFromId.equals(mUid))
            {
                viewHolder.ivUserHead.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onFriendButtonPressed();
                    }
                });
            }
            else
            {
                viewHolder.ivUserHead.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onUserHeadPressed();
                    }
                });
            }
            return convertView;
        }

        class ViewHolder
        {
            public RoundedImageView ivUserHead;
            public TextView tvSendTime;
            public TextView tvContent;
            public GifImageView gvContent;

            public int messageType;
        }
    }

    /**
     * Sends in two steps: a fetch returns a formhash, then the pm parameters are posted with that
     * hash. doInBackground returns the second response, or null if any step fails.
     */
    class SendMessageTask extends AsyncTask<Void, Void, String>
    {
        /**
         * Captured when the task object is built on the UI thread, so it holds the text the user
         * sent even if the field changes later.
         */
        private final String mRawMessage = mContentEditText.getText().toString();

        @Override
        protected String doInBackground(Void... params)
        {
            String url = ForumUrlHelper.sendMessageFormUrl(ForumChatDetailActivity.this);
            String formReslut = ForumUrlHelper.doHttpWithCookieAndTry(
                    ForumChatDetailActivity.this, url, null, 0);
            if (formReslut != null)
            {
                LogHelper.i(TAG, formReslut);
                try
                {
                    JSONObject resultObject = new JSONObject(formReslut);
                    // optJSONObject returns null when result is missing. The optInt call then
                    // throws, the catch handles it, and the method returns null.
                    if (resultObject.optJSONObject("result").optInt("code") == 200)
                    {
                        String formHash = resultObject.optString("formhash");
                        if (formHash != null)
                        {
                            // The text was taken from the input field when the task was created,
                            // not from the list item, which may hold only the placeholder or its HTML form.
                            String message = Tools.getURLCode(mRawMessage,
                                    "UTF-8");
                            StringBuilder sendParams = new StringBuilder();
                            // The recipient name and the message are both URL-encoded as UTF-8,
                            // while formhash is appended exactly as received.
                            sendParams.append(
                                    "request_name=pm&action=send&pmsubmit=yes&sendnew=yes&infloat=yes")
                                    .append("&formhash=").append(formHash).append("&msgto=")
                                    .append(Tools.getURLCode(mUserName, "UTF-8"))
                                    .append("&message=").append(message);
                            // Unlike the plain fetches, which pass null and 0, this call passes
                            // the parameter string and 1.
                            return ForumUrlHelper.doHttpWithCookieAndTry(
                                    ForumChatDetailActivity.this,
                                    ForumHelper.getHostUrl(ForumChatDetailActivity.this),
                                    sendParams.toString(), 1);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The button is enabled again before any check, so every outcome, failure included,
            // frees it.
            mSendButton.setEnabled(true);
            if (result == null)
            {
                new ToastNormal(ForumChatDetailActivity.this, "发送消息失败", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            else
            {
                LogHelper.i(TAG, result);
                try
                {
                    JSONObject innerResultObject = new JSONObject(result)
                            .optJSONObject("result");
                    int code = innerResultObject.optInt("code");
                    // Codes 490 and 200 are both taken as accepted here; any other code shows the
                    // generic failure toast.
                    if (code == 490 || code == 200)
                    {
                        // This is read from the text that was sent, not from the field.
                        boolean hadEmotion = mRawMessage.contains("#");
                        // The field is cleared only once the send result is back, and only if
                        // it still holds the sent text.
                        if (mContentEditText.getText().toString().equals(mRawMessage)) mContentEditText.setText("");
                        // After a text containing '#', the conversation is fetched again 500 ms
                        // later so the server's copy replaces the placeholder item.
                        if(hadEmotion){
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new GetMessageTask().execute();
                                }
                            }, 500);    

                        }
                        // Even under an accepted code, a message value of
                        // credits_policy_lowerlimit gets its own failure toast. getString throws
                        // if message is absent, and the catch handles it after the field has
                        // already been handled.
                        if(innerResultObject.getString("message")
                                .equals("credits_policy_lowerlimit")){
                            new ToastNormal(ForumChatDetailActivity.this,"发送消息失败：私信需扣除人气，您的人气已不足",Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        new ToastNormal(ForumChatDetailActivity.this, "发送消息失败",
                                Toast.LENGTH_SHORT).show();
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Fetches the conversation for mUid with the value 5 passed to chatDetailUrl. When a reload is
     * needed, the whole list is replaced with the server's pmlist.
     */
    class GetMessageTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            // This is set on the worker thread, so it becomes true only once the task has actually
            // started running.
            mGettingMessage = true;
            String url = ForumUrlHelper.chatDetailUrl(ForumChatDetailActivity.this, mUid, 5);
            return ForumUrlHelper.doHttpWithCookieAndTry(ForumChatDetailActivity.this, url, null,
                    0);
        }

        @Override
        protected void onPostExecute(String result)
        {
            mGettingMessage = false;
            if (result == null)
            {
                return;
            }
            else
            {
                LogHelper.i(TAG, result);
                try
                {
                    JSONObject resultObject = new JSONObject(result);
                    // A missing result object throws and is caught; any code other than 200
                    // returns early. Either way the list is left unchanged.
                    if (resultObject.optJSONObject("result").optInt("code") != 200)
                    {
                        return;
                    }
                    // The reload is skipped when the server returns no more items than are shown
                    // and no placeholder remains. For example, with 12 shown, 12 returned and no
                    // SENDING item, the list is kept as it is.
                    int preCount = mChatDetailList.size();
                    boolean needRefresh = false;
                    for(ForumChatDetailItem item:mChatDetailList){
                        if(item.message!=null&&item.message.equals(SENDING))
                        {
                            needRefresh = true;
                            break;
                        }
                    }
                    JSONArray pmList = resultObject.optJSONArray("pmlist");
                    if (pmList.length() <= preCount && !needRefresh)
                    {
                        return;
                    }
                    // Local items, including placeholders, are dropped, and the server's list
                    // becomes the whole content.
                    mChatDetailList.clear();
                    if (pmList != null)
                    {
                        for (int i = 0; i < pmList.length(); i++)
                        {
                            JSONObject item = pmList.getJSONObject(i);
                            ForumChatDetailItem forumChatDetailItem = new ForumChatDetailItem(item);
                            mChatDetailList.add(forumChatDetailItem);
                            // If getMeMessage has not set an avatar yet, the first avatar found on
                            // a message not sent by the other user is taken as the current user's.
                            if(mMeAvatarUrl == null&&!forumChatDetailItem.messageFromId.equals(mUid)&&forumChatDetailItem.avatar!=null){
                                mMeAvatarUrl = forumChatDetailItem.avatar;
                            }
                        }
                    }
                    mChatAdapter.notifyDataSetChanged();
                    // Scrolls to the newest message after every reload.
                    mChatListView.setSelection(mChatDetailList.size());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
