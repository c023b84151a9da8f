/*
 * Lets the user pick a forum section and then a thread type before posting, and then either opens
 * the post screen or returns the choice to the caller. Sections come from the "forum_list" intent
 * extra as "fid|name" strings, or from the forum index JSON in GetSectionDataTask. They are
 * reordered so that up to three recently chosen sections come first, then shown in the section
 * list. Picking a section stores a visit time through Tools.insertOrReplaceCommon and starts
 * GetTypeDataTask, which saves formhash and fills the type list; if the forum has no types it goes
 * straight to goToPostArticle. The fields mFid, mForumName and mFormHash carry state from the
 * click handlers and tasks into goToPostArticle, and mForWhat decides whether it calls
 * startActivity or setResult.
 */
package com.netease.gameservice.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumInfo;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.ToastNormal;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择发表板块页面
 * 
 */
public class ForumSelectSectionActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ForumSelectSectionActivity.class.getSimpleName();

    /**
     * Flow value that makes goToPostArticle start ForumPostArticleActivity; it is also the default
     * when the intent has no for_what extra.
     */
    public static final int FOR_PICK = 0;

    /**
     * Flow value for choosing the section again: initData builds the section list as for FOR_PICK,
     * but goToPostArticle hands the choice back with setResult instead of starting an activity.
     */
    public static final int FOR_REPICK_SECTION = 1;

    /**
     * Flow value for choosing only the type again: initData reads fid and forumname from the
     * intent and loads types at once, never showing the section list.
     */
    public static final int FOR_REPICK_TYPE = 2;
    
    public static final String FOR_WHAT = "for_what";
    
    /**
     * Holds -1, the same value goToPostArticle sends as typeid when the forum returns no types.
     */
    public static final int NO_TYPE = -1;

    private ListView mSectionListView, mTypeListView;

    /** 流程 @for_what */
    private int mForWhat = FOR_PICK;

    /** 传递过来的板块列表数据  */
    private ArrayList<String> mInfoStringList;

    /** 格式化的板块数据 */
    private List<ForumInfo> mForumInfoList;

    private TextView mTitleTextView;

    /** 加载提示及加载失败提示 */
    private LoadingWidget mLoadingView;

    /**
     * Progress dialog shown while GetTypeDataTask runs; the section click handler or getTypeData
     * creates it, and the task's onPostExecute cancels it.
     */
    private Dialog mDialog;
    
    /**
     * Rebuilt by showSectionListView each time the list is shown, so the list refreshes without a
     * notifyDataSetChanged call.
     */
    private SectionListViewAdapter mSectionAdapter;
    
    private TypeListViewAdapter mTypeAdapter;

    /** 板块ID */
    private int mFid;

    /** 板块名 */
    private String mForumName;

    /** 安全key */
    private String mFormHash;
    
    /** 分类Id */
    private int mTypeId;
    
    /**
     * Set together with mTypeId in goToPostArticle just before both go into the outgoing intent.
     */
    private String mTypeName;
    
    /**
     * Types parsed from the "types" object of the post form response; row positions in the type
     * list index into it, and it is cleared before each parse.
     */
    private List<TypeInfo> mTypeInfoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置ContentView布局
        setContentView(R.layout.forum_select_section_layout);

        initView();

        initData();

        initListener();
    }

    private void initView() {
        mTitleTextView = (TextView) findViewById(R.id.titlebar_title);
        mTitleTextView.setText(getString(R.string.forum_select_section));
        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        mSectionListView = (ListView) findViewById(R.id.section_listview);
        mTypeListView = (ListView) findViewById(R.id.type_listview);
    }

    /**
     * Both lists are created before the intent is read because convertSectionData and the type
     * task add to them right away.
     */
    private void initData() {
        mForumInfoList = new ArrayList<ForumInfo>();
        mTypeInfoList = new ArrayList<TypeInfo>();
        Intent intent = getIntent();
        if (intent != null) {
            mForWhat = intent.getIntExtra(FOR_WHAT, FOR_PICK);
            mInfoStringList = intent.getStringArrayListExtra("forum_list");
        }
        
        // FOR_REPICK_TYPE skips the section list; fid falls back to -1 when the extra is missing.
        if(mForWhat == FOR_REPICK_TYPE){
            mFid = intent.getIntExtra("fid", -1);
            mForumName = intent.getStringExtra("forumname");
            getTypeData();
        }else if(mForWhat == FOR_REPICK_SECTION){
            // The two remaining flows build the section list the same way and differ only in
            // goToPostArticle.
            convertSectionData();
        }else{
            convertSectionData();
        }
    }

    private void initListener() {
        ((LinearLayout) findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
        mSectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match mForumInfoList because the section adapter wraps that same list.
                ForumInfo forumInfo = mForumInfoList.get(position);
                mDialog = DialogWithProgressbar.createLoadingDialog(ForumSelectSectionActivity.this, "请稍候...");
                mDialog.show();
                // mFid and mForumName are stored before the task starts because goToPostArticle
                // reads them once the types load.
                mFid = forumInfo.fid;
                mForumName = forumInfo.name;
                new GetTypeDataTask().execute(mFid);
                // 更新 “访问板块历史”
                if (!forumInfo.isInHistory) {
                    String key = "forum_select_history_" + forumInfo.fid;
                    String value = String.valueOf(System.currentTimeMillis());
                    // 纪录访问时间
                    Tools.insertOrReplaceCommon(ForumSelectSectionActivity.this, key, value);
                }
            }
        });
        mTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mTypeInfoList, which the type adapter wraps.
                goToPostArticle(position);
            }
        });

    }

    @Override
    public void onClick(View v) {
        // The title bar back button acts like the system back key.
        switch (v.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    /**
     * Shows the loading layout, hides both lists, then fetches the forum index; the failure layout
     * in GetSectionDataTask calls it again to retry.
     */
    private void getSectionData() {
        mLoadingView.showLoadingLayout(getResources().getString(R.string.loading_text));
        mLoadingView.setVisibility(View.VISIBLE);
        mSectionListView.setVisibility(View.GONE);
        mTypeListView.setVisibility(View.GONE);
        new GetSectionDataTask().execute();
    }
    
    /**
     * Each entry must split into exactly two parts, for example "12|News" gives fid 12 and name
     * News. An entry with no pipe, or with two pipes, splits into some other count and is skipped.
     */
    private void convertSectionData() {
        for(String str:mInfoStringList){
            String[] infoStrings = str.split("\\|");
            if (infoStrings.length == 2) {
                ForumInfo info = new ForumInfo();
                info.fid = Integer.valueOf(infoStrings[0]);
                info.name = infoStrings[1];
                mForumInfoList.add(info);
            }
        }
        sortSectionList(mForumInfoList);
        showSectionListView();
    }
    
    /*
     * 对数据进行排序.
     * 将最近在该页面访问的板块放在前面
     */
    private void sortSectionList(List<ForumInfo> forumInfoList) {
        // Copies are sorted rather than the list itself, so the other sections keep their incoming
        // order and at most three recent ones move forward. The comparator sets isInHistory on the
        // copies it compares; with a single section Collections.sort never calls it, so that
        // copy's flag is not set there.
        List<ForumInfo> tmpList = new ArrayList<ForumInfo>();
        for (ForumInfo tmp : mForumInfoList) {
            ForumInfo tmpInfo = new ForumInfo(tmp);
            tmpList.add(tmpInfo);
        }

        // 排序, 将最近在该页面访问的板块放在前面
        Collections.sort(tmpList, mComparator);

        // 取出其中的最多三个, 放在列表最前面
        int tmpMaxInt = 3;
        if (tmpList.size() < tmpMaxInt) {
            tmpMaxInt = tmpList.size();
        }
        // Example: [A,B,C,D] where D has stored time 200 and B has 100 sorts to copies [D,B,A,C].
        // At i=0, D is found at index 3 and moved to 0, giving [D,A,B,C]. At i=1, B is found at
        // index 2 and moved to 1, giving [D,B,A,C]. At i=2, A has no history and stays.
        for (int i = 0; i < tmpMaxInt; i++) {
            ForumInfo tmpInfo = tmpList.get(i);
            if (tmpInfo.isInHistory) {
                // The search starts at i because positions before i already hold sections moved to
                // the front, and each pass moves one section to position i.
                for (int j = i; j < mForumInfoList.size(); j++) {
                    ForumInfo info = mForumInfoList.get(j);
                    if (info.fid == tmpInfo.fid) {
                        // 该板块是最近在该页面访问的板块
                        info.isInHistory = true;
                        mForumInfoList.remove(j);
                        mForumInfoList.add(i, info);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Used for FOR_REPICK_TYPE, where mFid comes from the intent. The type list is made visible
     * before data arrives, and the loading layout is hidden because the dialog shows progress.
     */
    private void getTypeData() {
        mLoadingView.setVisibility(View.GONE);
        mSectionListView.setVisibility(View.GONE);
        mTypeListView.setVisibility(View.VISIBLE);
        mDialog = DialogWithProgressbar.createLoadingDialog(this, "请稍候...");
        mDialog.show();
        new GetTypeDataTask().execute(mFid);
    }

    
    /**
     * A new adapter is set on each call, which refreshes the rows after mForumInfoList is rebuilt.
     */
    private void showSectionListView() {
        mLoadingView.setVisibility(View.GONE);
        mSectionListView.setVisibility(View.VISIBLE);
        mSectionAdapter = new SectionListViewAdapter(mForumInfoList);
        mSectionListView.setAdapter(mSectionAdapter);
    }
    
    /**
     * Also switches the title from the section prompt to the type prompt.
     */
    private void showTypeListView(){
        mSectionListView.setVisibility(View.GONE);
        mTypeListView.setVisibility(View.VISIBLE);
        mTitleTextView.setText(getString(R.string.forum_select_type));
        mTypeAdapter = new TypeListViewAdapter(mTypeInfoList);
        mTypeListView.setAdapter(mTypeAdapter);
    }

    /**
     * Position -1 means the forum returned no "types" object, so typeid -1 and an empty typename
     * are sent. The forum list is passed on so the next screen can reopen this page to choose
     * again. For FOR_PICK the intent targets ForumPostArticleActivity and is started; in the other
     * flows it has no component and only carries the result back. Either way this activity
     * finishes.
     */
    private void goToPostArticle(int position) {
        Intent intent = new Intent();
        if (mForWhat == FOR_PICK) {
            intent.setComponent(new ComponentName(this, ForumPostArticleActivity.class));
        }
        intent.putExtra("fid", mFid);
        intent.putExtra("forumname", mForumName);
        intent.putExtra("formhash", mFormHash);
        intent.putStringArrayListExtra("forum_list", mInfoStringList); // 传递板块列表数据，以便重新选择板块
        if(position != -1){
            mTypeId = mTypeInfoList.get(position).typeId;
            mTypeName = mTypeInfoList.get(position).typeName;
            intent.putExtra("typeid", mTypeId);
            intent.putExtra("typename", mTypeName);
        }else{
            intent.putExtra("typeid", -1);
            intent.putExtra("typename", "");
        }
        
        if (mForWhat == FOR_PICK) {
            startActivity(intent);
        } else {
            setResult(Activity.RESULT_OK, intent);
        }

        finish();
    }

    /**
     * Fetches the forum index with a plain GET off the main thread; a null response counts as a
     * failed request.
     */
    class GetSectionDataTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String url = ForumUrlHelper.forumIndexUrl(ForumSelectSectionActivity.this);
            String result = HttpHelper.doGetRequest(url);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                // The failure layout retries on the first touch-down and consumes every touch
                // event by returning true.
                mLoadingView.showFailLayout(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                getSectionData();
                                break;

                            default:
                                break;
                        }
                        return true;
                    }
                });
            } else {
                LogHelper.i(TAG, result);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(result);
                    // Each value under "forumlist" is one section object; the keys are not used,
                    // only the fid inside each value.
                    JSONObject forummlist = jsonObject.getJSONObject("forumlist");
                    Iterator<String> it = (Iterator<String>) forummlist.keys();
                    /* 重置mForumInfoList, 防止数据出错 */
                    mForumInfoList.clear();
                    while (it.hasNext()) {
                        String key = it.next();
                        JSONObject tmpForumInfoJSONObject = forummlist.getJSONObject(key);
                        ForumInfo forumInfo = new ForumInfo();
                        forumInfo.fid = tmpForumInfoJSONObject.getInt("fid");
                        forumInfo.type = tmpForumInfoJSONObject.getString("type");

                        forumInfo.name = tmpForumInfoJSONObject.getString("name");
                        // 再处理板块名称的问题
                        if (forumInfo.name != null && forumInfo.name.contains("|")) {
                            // Keeps the text after the first pipe: "a|b" gives "b", and "a|b|c"
                            // also gives "b".
                            forumInfo.name = forumInfo.name.split("\\|")[1];
                        }
                        
                        forumInfo.posts = tmpForumInfoJSONObject.getInt("posts");
                        forumInfo.todayposts = tmpForumInfoJSONObject.getInt("todayposts");

                        mForumInfoList.add(forumInfo);
                    }

                    // 对列表数据在这里进行排序
                    sortSectionList(mForumInfoList);
                    showSectionListView();

                } catch (JSONException e) {
                    // A parse failure only prints the trace, leaving the views as they were.
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Loads the post form for the forum id passed as the single parameter, using the cookie-aware
     * request helper; null is treated as failure.
     */
    class GetTypeDataTask extends AsyncTask<Integer, Void, String> {
        @Override
        protected String doInBackground(Integer... params) {
            int fid = params[0];
            String url = ForumUrlHelper.postThreadFormUrl(ForumSelectSectionActivity.this, fid);
            String result = ForumUrlHelper.doHttpWithCookieAndTry(ForumSelectSectionActivity.this, url, null, 0);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Cancelling inside try/catch keeps an exception from the dialog from stopping the
                // response handling below.
                mDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result == null) {
                new ToastNormal(ForumSelectSectionActivity.this, "加载分类出错", Toast.LENGTH_SHORT).show();
            } else {
                LogHelper.i(TAG, result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Success needs result.code to equal 200; optInt gives 0 when code is absent,
                    // which counts as failure, while a missing "result" object throws and ends in
                    // the catch.
                    int code = jsonObject.getJSONObject("result").optInt("code");
                    if (code == 200) {
                        // Kept for goToPostArticle; optString returns an empty string when
                        // formhash is absent.
                        mFormHash = jsonObject.optString("formhash");
                        mTypeInfoList.clear();
                        JSONObject postlist = jsonObject.optJSONObject("types");
                        if(postlist == null){
                            // With no types object the type list is skipped and the page goes
                            // straight to posting.
                            goToPostArticle(-1);
                        }else{
                            Iterator<String> it = (Iterator<String>) postlist.keys();
                            while(it.hasNext()){
                                TypeInfo typeInfo = new TypeInfo();
                                String key = it.next().toString();
                                // Each key is a type id and its value the display name, e.g.
                                // {"5":"Guide"} yields typeId 5 and typeName Guide.
                                typeInfo.typeId = Integer.valueOf(key);
                                typeInfo.typeName = postlist.getString(key);
                                mTypeInfoList.add(typeInfo);
                            }
                            showTypeListView();
                        }
                    } else {
                        new ToastNormal(ForumSelectSectionActivity.this, "权限不够或其他错误", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    new ToastNormal(ForumSelectSectionActivity.this, "加载分类失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Holds the given list itself, not a copy, and shows each section name plus a history icon for
     * flagged sections.
     */
    class SectionListViewAdapter extends BaseAdapter {
        private List<ForumInfo> mDataList;

        public SectionListViewAdapter(List<ForumInfo> dataList) {
            mDataList = dataList;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and their child views cached in a ViewHolder tag, then reused
            // through convertView.
            if (convertView == null) {
                convertView = LayoutInflater.from(ForumSelectSectionActivity.this).inflate(R.layout.section_listview_item, parent, false);
                holder = new ViewHolder();
                holder.historyImageView = (ImageView) convertView.findViewById(R.id.history_imageview);
                holder.sectionTextView = (TextView) convertView.findViewById(R.id.section_textview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ForumInfo forumInfo = mDataList.get(position);
            holder.sectionTextView.setText(forumInfo.name);
            // Both branches set visibility because a recycled row may still carry the icon state
            // of the section it showed before.
            if (forumInfo.isInHistory) {
                holder.historyImageView.setVisibility(View.VISIBLE);
            } else {
                holder.historyImageView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
    
    /**
     * Reuses the section row layout and ViewHolder but sets only the text; the history icon keeps
     * whatever state the inflated layout gives it.
     */
    class TypeListViewAdapter extends BaseAdapter {
        private List<TypeInfo> mDataList;

        public TypeListViewAdapter(List<TypeInfo> dataList) {
            mDataList = dataList;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ForumSelectSectionActivity.this).inflate(R.layout.section_listview_item, parent, false);
                holder = new ViewHolder();
                holder.historyImageView = (ImageView) convertView.findViewById(R.id.history_imageview);
                holder.sectionTextView = (TextView) convertView.findViewById(R.id.section_textview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TypeInfo typeInfo = mDataList.get(position);
            holder.sectionTextView.setText(typeInfo.typeName);
            return convertView;
        }
    }

    /**
     * Caches a row's icon and text views; both adapters use it because they inflate the same
     * layout.
     */
    class ViewHolder {
        public ImageView historyImageView;
        public TextView sectionTextView;
    }
    
    /** 选择板块排序时的Comparator */
    Comparator<ForumInfo> mComparator = new Comparator<ForumInfo>() {

        @Override
        public int compare(ForumInfo lhs, ForumInfo rhs) {
            int result = 0;
            String lhsKey = "forum_select_history_" + lhs.fid;
            String lhsValue = Tools.queryCommon(ForumSelectSectionActivity.this, lhsKey);
            String rhsKey = "forum_select_history_" + rhs.fid;
            String rhsValue = Tools.queryCommon(ForumSelectSectionActivity.this, rhsKey);
            if (lhsValue != null) {
                lhs.isInHistory = true;
            }

            if (rhsValue != null) {
                rhs.isInHistory = true;
            }

            if (lhsValue == null && rhsValue == null) {
                result = 0;
            } else if (lhsValue == null && rhsValue != null) {
                result = 1;
            } else if (lhsValue != null && rhsValue == null) {
                result = -1;
            } else if (lhsValue.compareTo(rhsValue) > 0) {
                result = -1;
            } else if (lhsValue.compareTo(rhsValue) < 0) {
                result = 1;
            } else {
                result = 0;
            }
            return result;
        }
    };
    
    /**
     * One thread type from the post form: the numeric key and its display name.
     */
    class TypeInfo{
        public int typeId;
        public String typeName;
    }
}
