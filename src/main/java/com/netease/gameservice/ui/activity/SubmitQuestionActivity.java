/*
 * Shows the categories a user can submit a question under, built from locally stored configuration
 * rows, together with counts of replied and unreplied questions fetched from a server. onCreate
 * looks up the views, then initData reads the game_config rows whose parent_id equals the "id"
 * extra. It sorts them by template into list entries, the question-list endpoint with its pid, and
 * entries limited to certain accounts. Each onResume starts GetQuestionNumberTask, which sends an
 * encrypted request and writes the two counts back on the UI thread. Taps open SubmitEditActivity
 * or QuestionListActivity, passing the token URL and pid forward.
 */
package com.netease.gameservice.ui.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameConfigItem;
import com.netease.gameservice.model.QuestionTypeItem;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitQuestionActivity extends BaseActivity
{
    // 日志记录标志
    public static final String TAG = SubmitQuestionActivity.class.getSimpleName();
    // 标题栏后退按钮
    LinearLayout mBackButton;
    // 游戏标志图片视图
    RoundedImageView mGameLogoImageView;
    // 标题栏标题
    TextView mTiltleTextView;
    // 已回复问题统计视图
    RelativeLayout mRepliedLayout;
    // 未回复问题统计视图
    RelativeLayout mUnrepliedLayout;
    // 用户账号视图
    TextView mUserAccountTextView;
    // 回复信息数文本视图
    TextView mReplyTextView;
    // 未回复信息数文本视图
    TextView mNoReplyTextView;
    // 问题分类列表视图
    ListView mQuestionTypeListView;
    // 状态信息视图
    LinearLayout mStateLayout;
    // 调用问题管理接口界面URL
    String mQuestionListUrl = null;
    // 问题管理接口界面PID
    String mPid = null;
    // 画面ID
    int mQuestionListUrlId = -1;
    // 游戏配置信息对象列表
    List<GameConfigItem> mConfigList;

    /**
     * Entries shown by the category list; the adapter is given this same list object, so whatever
     * initData adds here is what the list displays.
     */
    List<QuestionTypeItem> mDataList;

    // 列表适配器
    ListViewAdapter mListViewAdapter;
    // 用户数据访问帮助类
    AppDataHelper mAppDataHelper;

    // RequestQueue类
    private RequestQueue mRequestQueue;
    // ImageLoader类
    private ImageLoader mImageLoader;
    // ImageListener类
    ImageLoader.ImageListener mImageListener;
    // ImageLruCache类
    private ImageLruCache mImageLruCache;

    // 调用获取token接口URL
    String mTokenUrl = null;
    // 获取token接口PID
    String mTokenPid = null;
    /**
     * called when activity is created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submit_question_layout);

        // AppDataHelper supplies the stored "account" and "sid" values that initData and the
        // background task read later.
        mAppDataHelper = AppDataHelper.getInstance(getApplicationContext());
        // 生成RequestQueue
        mRequestQueue = ((GameServiceApplication) getApplicationContext()).getVolleyRequestQueue();
        // 生成ImageLruCache
        mImageLruCache = ImageLruCache.getInstance(this);

        // initView must run first, because initData attaches the adapter to mQuestionTypeListView
        // and initListener registers on views that initView looks up.
        initView();
        initData();
        initListener();
    }

    /**
     * called when activity is resumed
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // 获取问题统计条数,并修改相应的应用画面
        GetQuestionNumberTask getTokenTask = new GetQuestionNumberTask();
        // Runs on every resume, not only the first, so the counts refresh after returning from the
        // question screens. It relies on mQuestionListUrl and mPid having been set by initData
        // during onCreate.
        getTokenTask.execute();
    }

    /**
     * 初始化界面
     */
    private void initView()
    {
        mStateLayout = (LinearLayout) findViewById(R.id.state_layout);
        mBackButton = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        mGameLogoImageView = (RoundedImageView) findViewById(R.id.game_logo_image);
        mTiltleTextView = (TextView) findViewById(R.id.titlebar_title);
        mRepliedLayout = (RelativeLayout) findViewById(R.id.replied_layout);
        mUnrepliedLayout = (RelativeLayout) findViewById(R.id.unreplied_layout);
        mUserAccountTextView = (TextView) findViewById(R.id.user_account_textview);
        mReplyTextView = (TextView) findViewById(R.id.replied_number_textview);
        mNoReplyTextView = (TextView) findViewById(R.id.unreplied_number_textview);
        mQuestionTypeListView = (ListView) findViewById(R.id.question_type_listview);

        mTiltleTextView.setText("问题提交");
        mReplyTextView.setText("0");
        mNoReplyTextView.setText("0");
        mUserAccountTextView.setText(Commons.getNickname(this));
        Commons.setAvatar(this,mGameLogoImageView);
    }

    /**
     * 数据初始化
     */
    private void initData()
    {
        // Created before the intent check, so the adapter always receives a non-null list, which
        // stays empty when there is no intent.
        mDataList = new ArrayList<QuestionTypeItem>();

        // 获取画面跳转参数
        Intent intent = getIntent();
        if (intent != null)
        {
            // Stays -1 when the extra is missing or reading it throws, and the query then looks
            // for parent_id -1.
            int id = -1;
            try
            {
                id = intent.getIntExtra("id", -1);
                mTokenUrl = intent.getStringExtra("token_url");
                mTokenPid = intent.getStringExtra("token_pid");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // 从数据库获取配置信息
            SQLiteDatabase db = DBHelper.getDatabase(this);
            // Selects the child configuration rows of the screen identified by id; the column
            // order here fixes the cursor indexes 0 to 5 read below.
            Cursor cursor = db.query(" `game_config` ", new String[]
                    {"id", "img", "link", "name", "template", "tips"}, "parent_id=?", new String[]
                    {Integer.toString(id)}, null, null, null);

            // 读取画面所有项目
            mConfigList = new ArrayList<GameConfigItem>();
            while (cursor.moveToNext())
            {
                GameConfigItem gameConfigItem = new GameConfigItem();
                gameConfigItem.id = cursor.getInt(0);
                gameConfigItem.img = cursor.getString(1);
                gameConfigItem.link = cursor.getString(2);
                gameConfigItem.name = cursor.getString(3);
                gameConfigItem.template = cursor.getString(4);
                gameConfigItem.tips = cursor.getString(5);

                mConfigList.add(gameConfigItem);
                LogHelper.d(TAG, gameConfigItem.name);
            }
            cursor.close();

            // First pass: collect the account names allowed to see the restricted entries. The row
            // with template 专属客服 and name 账号 holds them comma-separated in tips, so "a,b" gives
            // ["a","b"]. A separate pass is needed because that row may come after the entries it
            // controls in cursor order.
            List<String> accountList = new ArrayList<String>();
            for (GameConfigItem item : mConfigList)
            {
                // 获取专属客服账号数组
                if (item.template.compareTo("专属客服") == 0 && item.name.compareTo("账号") == 0)
                {
                    String[] accounts = item.tips.split(",");
                    for (String account : accounts)
                    {
                        accountList.add(account);
                    }
                }
            }

            // Second pass: each row is sorted by its template, and rows whose template matches
            // none of the three cases are ignored.
            for (GameConfigItem item : mConfigList)
            {
                if (item.template.compareTo("问题类型") == 0)
                {
                    QuestionTypeItem questionTypeItem = new QuestionTypeItem();
                    questionTypeItem.title = item.name;
                    questionTypeItem.summary = item.tips;
                    questionTypeItem.image_url = item.img;
                    questionTypeItem.url = item.link;

                    mDataList.add(questionTypeItem);
                }
                else if (item.template.compareTo("接口数据") == 0)
                {
                    // If several rows carry the 接口数据 template, the last one read sets the
                    // endpoint, its id and the pid.
                    mQuestionListUrl = item.link;
                    mQuestionListUrlId = item.id;
                    mPid = item.tips;
                }
                else if (item.template.compareTo("专属客服") == 0 && item.name.compareTo("账号") != 0)
                {
                    // The entry is added once per name that equals the stored account. A name
                    // listed twice in tips therefore adds the entry twice, and when no name
                    // matches, the entry is left out.
                    String userAccount = mAppDataHelper.getString("account", "");
                    for (String account : accountList)
                    {

                        if (account.compareTo(userAccount) == 0)
                        {
                            QuestionTypeItem questionTypeItem = new QuestionTypeItem();
                            questionTypeItem.title = item.name;
                            questionTypeItem.summary = item.tips;
                            questionTypeItem.image_url = item.img;
                            questionTypeItem.url = item.link;

                            mDataList.add(questionTypeItem);
                        }
                    }
                }
            }


        }

        mListViewAdapter = new ListViewAdapter(mDataList);
        mQuestionTypeListView.setAdapter(mListViewAdapter);
    }

    /**
     * 设置事件监听
     */
    private void initListener()
    {
        // 标题栏后退按钮监听
        mBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                onBackPressed();
            }
        });

        mQuestionTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // getItem returns mDataList.get(position), so the tapped position maps straight
                // into the displayed list.
                QuestionTypeItem questionTypeItem = (QuestionTypeItem) parent.getAdapter().getItem(position);

                // 画面迁移
                Intent intent = new Intent(SubmitQuestionActivity.this, SubmitEditActivity.class);
                if (questionTypeItem != null)
                {
                    intent.putExtra("url", questionTypeItem.url);
                    intent.putExtra("question_type", questionTypeItem.title);
                    intent.putExtra("token_url", mTokenUrl);
                    intent.putExtra("token_pid", mTokenPid);
                }
                startActivity(intent);
            }
        });

        mStateLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // 画面迁移
                Intent intent = new Intent(SubmitQuestionActivity.this, QuestionListActivity.class);
                // Without a 接口数据 row, the question list screen is opened with no extras at all.
                if (mQuestionListUrl != null)
                {
                    intent.putExtra("url", mQuestionListUrl);
                    intent.putExtra("id", mQuestionListUrlId);
                    intent.putExtra("pid", mPid);
                    intent.putExtra("token_url", mTokenUrl);
                    intent.putExtra("token_pid", mTokenPid);
                }
                startActivity(intent);
            }
        });
    }

    /**
     * 定义问题分类数据列表适配器
     */
    class ListViewAdapter extends BaseAdapter
    {

        /**
         * Has the same name as the activity's field and is given the same list instance in the
         * constructor.
         */
        private List<QuestionTypeItem> mDataList = null;

        public ListViewAdapter(List<QuestionTypeItem> dataList)
        {
            mDataList = dataList;
        }

        @Override
        public int getCount()
        {
            return mDataList.size();
        }

        @Override
        public Object getItem(int i)
        {
            return mDataList.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup)
        {
            ListViewItemHolder listViewItemHolder;
            QuestionTypeItem questionTypeItem = mDataList.get(i);

            // View-holder pattern: a newly inflated row caches its child views in its tag, and a
            // recycled row reads them back instead of calling findViewById again.
            if (convertView == null)
            {
                listViewItemHolder = new ListViewItemHolder();
                convertView = LayoutInflater.from(SubmitQuestionActivity.this).inflate(
                        R.layout.submit_question_listview_item, viewGroup, false);
                if (convertView != null)
                {
                    listViewItemHolder.titleTextView = (TextView)convertView.findViewById(R.id.title_textview);
                    listViewItemHolder.summaryTextView = (TextView)convertView.findViewById(R.id.summary_textview);
                    listViewItemHolder.logoImageView = (NetworkImageView)convertView.findViewById(R.id.logo_imageview);
                    listViewItemHolder.dividerView         = convertView.findViewById(R.id.divider);
                    convertView.setTag(listViewItemHolder);
                }
            }
            else
            {
                listViewItemHolder = (ListViewItemHolder)convertView.getTag();
            }

            // 显示标题
            listViewItemHolder.titleTextView.setText(questionTypeItem.title);
            listViewItemHolder.summaryTextView.setText(questionTypeItem.summary);

            // 生成ImageLruCache
            mImageLruCache = ImageLruCache.getInstance(SubmitQuestionActivity.this);
            // 生成ImageLoader
            mImageLoader = new ImageLoader(mRequestQueue, mImageLruCache);
            // 显示图片
            if (Commons.verifyURL(questionTypeItem.image_url) == true)
            {
                // NetworkImageView loads the URL through Volley's ImageLoader, which checks the
                // shared ImageLruCache before issuing a request on mRequestQueue.
                listViewItemHolder.logoImageView.setImageUrl(questionTypeItem.image_url, mImageLoader);
            }
            else
            {
                // Rows whose image_url fails Commons.verifyURL get a default background instead of
                // a network image.
                listViewItemHolder.logoImageView.setBackgroundResource(R.drawable.default_icon_background);
            }

            // The first row has no divider above it, so its divider is hidden.
            if (i == 0)
            {
                listViewItemHolder.dividerView.setVisibility(View.GONE);
            }

            return convertView;
        }
        class ListViewItemHolder
        {
            public TextView titleTextView;
            public TextView summaryTextView;
            public NetworkImageView logoImageView;
            public View dividerView;
        }
    };

    /**
     * 定义获取问题统计条数异步处理任务类
     */
    public class GetQuestionNumberTask extends AsyncTask<String, Void, String>
    {
        /**
         * 后台处理
         */
        @Override
        protected String doInBackground(String... params)
        {
            // Stays null if building the request throws or no endpoint was configured, and that
            // value is still passed to HttpHelper.doHttpGet.
            String httpGet = null;

            // 生成请求参数
            JSONObject jsonObject = new JSONObject();
            try
            {
                // The stored account is sent as both account and username, with act set to
                // get_qnum and the pid read in initData.
                jsonObject.put("account", mAppDataHelper.getString("account", null));
                jsonObject.put("pid", mPid);
                jsonObject.put("act", "get_qnum");
                jsonObject.put("username", mAppDataHelper.getString("account", null));

                // 生成rc4密钥
                String key = Commons.getRC4Key(getApplicationContext());

                // The JSON text, as bytes in the platform default charset, is RC4-encrypted with a
                // key from Commons.getRC4Key. It is then Base64-encoded and URL-encoded so the
                // ciphertext can travel as a query parameter.
                byte[] encrypedData = RC4Utils.encryptData(jsonObject.toString().getBytes(), key);

                // 执行base64转码
                String base64String = Base64Utils.encode(encrypedData);

                // 执行url转码
                String urlParamString = Commons.getURLCode(base64String, "UTF-8");

                if (mQuestionListUrl != null)
                {
                    // mQuestionListUrl is used as a format template: its first %s receives the
                    // encoded request and its second the stored sid, or an empty string when none
                    // is stored.
                    httpGet = String.format(mQuestionListUrl, urlParamString,
                                                    mAppDataHelper.getString("sid", ""));
                    // 只记录URL模板,不记录会话ID
                    LogHelper.i(TAG, mQuestionListUrl);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // 执行HTTP请求,并返回请求结果
            String result = HttpHelper.doHttpGet(httpGet);
            // doInBackground runs off the UI thread; AsyncTask hands this string to onPostExecute
            // on the UI thread, which is the only place the text views are updated.
            return result;
        }

        /**
         * 处理请求结果
         */
        @Override
        protected void onPostExecute(String result)
        {
            // 更新已回复和未回复问题条数
            try
            {
                if (result != null)
                {
                    JSONObject resultJsonObject = new JSONObject(result);
                    LogHelper.d(TAG, result);
                    // Counts change only when the status field reads "true". Otherwise, or on a
                    // null result, the views keep their previous values, which are "0" after
                    // initView.
                    if ("true".equals(resultJsonObject.getString("status")))
                    {
                        // The counts sit two levels deep, under data.data, so
                        // {"status":"true","data":{"data":{"reply_count":3,"noreply_count":1}}}
                        // shows 3 and 1. Malformed JSON or a missing key throws and is caught,
                        // leaving the old counts in place.
                        JSONObject dataJsonObject = resultJsonObject.getJSONObject("data").getJSONObject("data");
                        mReplyTextView.setText(String.valueOf(dataJsonObject.getInt("reply_count")));
                        mNoReplyTextView.setText(String.valueOf(dataJsonObject.getInt("noreply_count")));
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
