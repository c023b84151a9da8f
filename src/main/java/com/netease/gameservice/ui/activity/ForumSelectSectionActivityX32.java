/*
 * Lets the user pick a forum section and then a thread category before posting. Section entries
 * arrive as "fid|name" strings in the launching intent. They are parsed into ForumInfo objects,
 * reordered so that up to three recently chosen sections come first, and shown in one list.
 * Picking a section stores a timestamp and starts GetTypeDataTask, which fetches the post form for
 * that section. The response refreshes mFormHash and mNeedSecurityCode, then either fills the
 * category list or goes straight to goToPostArticle when the section has no categories. mForWhat,
 * read once in initData, decides whether goToPostArticle launches the post screen or hands its
 * extras back to the caller as a result.
 */
package com.netease.gameservice.ui.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.gameservice.BaseActivity;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumInfo;
import com.netease.gameservice.ui.widget.DialogWithProgressbar;
import com.netease.gameservice.ui.widget.GSToast;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumSelectSectionActivityX32 extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ForumSelectSectionActivityX32.class.getSimpleName();

    /**
     * Intent extra key read in initData; the value is expected to be FOR_PICK, FOR_REPICK_SECTION
     * or FOR_REPICK_TYPE, and anything other than FOR_REPICK_TYPE builds the section list.
     */
    public static final String FOR_WHAT = "for_what"; //是第一次选版块，还是再次选择分类信息
    public static final int FOR_PICK = 0;
    /**
     * Default for the "fid" extra when the intent does not carry one.
     */
    public static final int NO_FID = -1;
    /**
     * Equals -1, the position goToPostArticle treats as "no category chosen".
     */
    public static final int NO_TYPE = -1;
    public static final int FOR_REPICK_SECTION = 1;  //重新选版块
    public static final int FOR_REPICK_TYPE = 2;  //重新选分类信息

    private TextView mTitleTextView;
    private LoadingWidget mLoadingView;
    private ListView mSectionListView;
    private ListView mTypeListView;
    private SectionListViewAdapter mSectionAdapter;
    private TypeListViewAdapter mTypeAdapter;
    /**
     * Raw "fid|name" entries from the intent; convertSectionData parses them, and goToPostArticle
     * passes them on unchanged.
     */
    private ArrayList<String> mInfoStringList;
    private List<ForumInfo> mForumInfoList;
    private List<TypeInfo> mTypeInfoList;
    /**
     * Progress dialog shown while GetTypeDataTask runs; onPostExecute cancels it.
     */
    private Dialog mDialog;
    private int mFid;
    private String mForumName;
    /**
     * Starts as the caller's "formhash" extra and is replaced by the "formhash" of each form
     * response that has "Variables".
     */
    private String mFormHash;
    private int mTypeId;   //分类信息的id
    private String mTypeName;  //分类信息的name
    /**
     * True only when the response's "seccodecheck" field is "1"; forwarded as "needSecurityCode".
     */
    private boolean mNeedSecurityCode = false;
    /**
     * Read in goToPostArticle to choose between starting the post screen and returning a result.
     */
    private int mForWhat = FOR_PICK;   //FOR_PICK是默认值，代表第一次选版块

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forum_select_section_layout);
        initView();
        initData();
        initListener();
    }

    /**
     *初始化一些view
     */
    private void initView() {

        // title bar
        mTitleTextView = (TextView) findViewById(R.id.titlebar_title);
        mTitleTextView.setText(getString(R.string.forum_select_section));

        //loading view,用来显示的loading动画
        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        //section list view,版块list view
        mSectionListView = (ListView) findViewById(R.id.section_listview);
        //type list view,分类信息 list view
        mTypeListView = (ListView) findViewById(R.id.type_listview);
    }

    /**
     * 初始化一些数据
     */
    private void initData() {

        mForumInfoList = new ArrayList<ForumInfo>();
        mTypeInfoList = new ArrayList<TypeInfo>();

        //获取上一个界面传递过来的数据
        Intent srcIntent = getIntent();
        if (srcIntent != null) {
            mForWhat = srcIntent.getIntExtra(FOR_WHAT, FOR_PICK);
            mInfoStringList = srcIntent.getStringArrayListExtra("forum_list");
            mFormHash = srcIntent.getStringExtra("formhash");
        }

        //重新选择分类信息
        if (mForWhat == FOR_REPICK_TYPE) {

            // In this mode the section list is never built: the section comes from the intent and
            // its categories are requested right away.
            mFid = srcIntent.getIntExtra("fid", NO_FID);
            mForumName = srcIntent.getStringExtra("forumname");
            getTypeData();
        }
        //重新选择版块或者第一次选择版块
        else if (mForWhat == FOR_REPICK_SECTION) {
            // Both remaining modes build the section list from mInfoStringList.
            convertSectionData();
        } else {
            convertSectionData();
        }
    }

    /**
     * 给各个控件设置一些监听器
     */
    private void initListener() {

        //返回按钮
        findViewById(R.id.titlebar_back_btn).setOnClickListener(this);

        //版块list view的监听器
        mSectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {

                // Position indexes mForumInfoList, the same list the adapter shows, so the
                // reordering done in sortSectionList matches what the user tapped.
                ForumInfo forumInfo = mForumInfoList.get(position);
                //显示进展指示框
                mDialog = DialogWithProgressbar.createLoadingDialog(ForumSelectSectionActivityX32.this ,"请稍候...");
                mDialog.show();

                //获取Fid，forumname
                mFid = forumInfo.fid;
                mForumName = forumInfo.name;
                //获取该版块下的所有分类信息
                new GetTypeDataTask().execute(mFid);

                //将用户选择过的版块保存在本地
                if (!forumInfo.isInHistory) {
                    // A new timestamp is written only for sections not already marked as history,
                    // under a per-fid key that mComparator reads on the next visit. It is saved
                    // right after the request starts, not after the request succeeds.
                    String key = "forum_select_history_" + forumInfo.fid;
                    String value = String.valueOf(System.currentTimeMillis());
                    Commons.insertOrReplaceCommon(ForumSelectSectionActivityX32.this, key, value);
                }
            }
        });

        //分类信息list view的监听器
        mTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {

                // Here the position indexes mTypeInfoList and is never -1, so a category is always
                // forwarded from this path.
                goToPostArticle(position);
            }
        });
    }

    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.titlebar_back_btn:

                // FOR_PICK is 0, the same value as RESULT_CANCELED, so the caller sees the back
                // button as a cancel.
                setResult(FOR_PICK);
                onBackPressed();
                break;
        }
    }

    /**
     * 根据用户传过来的数据构造ForumInfo数据
     */
    private void convertSectionData() {

        // Each entry is split on a literal '|', escaped because split takes a regex. Only entries
        // with exactly two parts are kept; for example "12|Games" gives fid 12 and name "Games".
        for (String info : mInfoStringList) {
            String[] infos = info.split("\\|");
            if (infos.length == 2) {
                ForumInfo forumInfo = new ForumInfo();
                forumInfo.fid = Integer.valueOf(infos[0]);
                forumInfo.name = infos[1];
                mForumInfoList.add(forumInfo);
            }
        }

        //对版块列表进行一次排序
        sortSectionList(mForumInfoList);

        showSectionListView();
    }

    /**
     * 对版块列表进行一次排序操作，首先按照最近访问日期排序，然后按照原有的顺序排序
     */
    private void sortSectionList(List<ForumInfo> forumInfoList) {

        // The sort runs on copies so that mForumInfoList keeps its original order while the
        // comparator marks which sections have history. Only the first three or fewer sorted
        // copies are then used to move the matching originals forward.
        List<ForumInfo> tmpForumInfoList = new ArrayList<ForumInfo>();
        //复制一份forumInfoList，目的对这个临时列表进行排序，以便
        //得知哪些是之前选择过的版块
        for (ForumInfo info : mForumInfoList) {
            ForumInfo copyInfo = new ForumInfo(info);
            tmpForumInfoList.add(copyInfo);
        }

        // Collections.sort is stable, so sections without history keep their original relative
        // order after the dated ones.
        Collections.sort(tmpForumInfoList, mComparator);

        //将之前标记的最多三条记录，拿到最前面
        int maxCount = 3;
        if (tmpForumInfoList.size() < maxCount) {
            maxCount = tmpForumInfoList.size();
        }

        // Worked example: the list is A,B,C,D, with stored times for C (newer) and A. The sorted
        // copies are C,A,B,D. At i=0, C is found at index 2 and moved to 0, giving C,A,B,D. At
        // i=1, A is already at index 1. At i=2, B has no history and is left in place. C and A end
        // up first and marked.
        for (int i = 0; i < maxCount; ++i) {
            ForumInfo tmpForumInfo = tmpForumInfoList.get(i);
            if (tmpForumInfo.isInHistory) {
                // The search starts at i because the slots before i already hold sections moved on
                // earlier passes. History entries sort first, so every earlier i was a history
                // entry too.
                for (int j = i; j < mForumInfoList.size(); ++j) {
                    ForumInfo forumInfo = mForumInfoList.get(j);
                    if (forumInfo.fid == tmpForumInfo.fid) {
                        // Only originals moved here get isInHistory, so at most three rows show
                        // the history icon.
                        forumInfo.isInHistory = true;
                        mForumInfoList.remove(j);
                        mForumInfoList.add(i, forumInfo);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Puts sections with a stored selection time before those without, newest first. As a side
     * effect it sets isInHistory on any section that has a stored value. Each comparison does two
     * Commons.queryCommon lookups.
     */
    Comparator<ForumInfo> mComparator = new Comparator<ForumInfo>() {

        @Override
        public int compare(ForumInfo lhs, ForumInfo rhs) {

            int retCompare = 0;
            String lhsKey = "forum_select_history_" + lhs.fid;
            String lhsValue = Commons.queryCommon(ForumSelectSectionActivityX32.this, lhsKey);
            String rhsKey = "forum_select_history_" + rhs.fid;
            String rhsValue = Commons.queryCommon(ForumSelectSectionActivityX32.this, rhsKey);
            if (lhsValue != null) {
                //给版块加上一个已经访问过的标识
                lhs.isInHistory = true;
            }
            if (rhsValue != null) {
                //给版块加上一个已经访问过的标识
                rhs.isInHistory = true;
            }
            if (lhsValue == null && rhsValue == null) {
                retCompare = 0;
            } else if (lhsValue == null && rhsValue != null) {
                // A missing value sorts after a present one.
                retCompare = 1;
            } else if (lhsValue != null && rhsValue == null) {
                retCompare = -1;
            } else {
                //结果是要按照时间降序排列，所以在这里写成-1，1
                if (lhsValue.compareTo(rhsValue) > 0) {
                    // Stored values are compared as strings, which matches numeric time order only
                    // while both have the same number of digits. Equal values leave retCompare at
                    // 0.
                    retCompare = -1;
                } else if (lhsValue.compareTo(rhsValue) < 0) {
                    retCompare = 1;
                }
            }
            return retCompare;
        }
    };

    /**
     * 根据版块向服务器请求获取那个版块下面的所有帖子类型
     */
    private void getTypeData() {

        // The loading view and the section list are hidden before the request. The type list stays
        // empty until onPostExecute fills it.
        mLoadingView.setVisibility(View.GONE);
        mSectionListView.setVisibility(View.GONE);
        mTypeListView.setVisibility(View.VISIBLE);

        //显示进展指示框
        mDialog = DialogWithProgressbar.createLoadingDialog(ForumSelectSectionActivityX32.this ,"请稍候...");
        mDialog.show();
        new GetTypeDataTask().execute(mFid);
    }

    /**
     * 显示版块列表
     */
    private void showSectionListView() {

        mLoadingView.setVisibility(View.GONE);
        mSectionListView.setVisibility(View.VISIBLE);

        // The adapter keeps a reference to mForumInfoList itself.
        mSectionAdapter = new SectionListViewAdapter(mForumInfoList);
        mSectionListView.setAdapter(mSectionAdapter);
    }

    /**
     * 显示分类信息列表
     */
    private void showTypeListView() {

        mSectionListView.setVisibility(View.GONE);
        mTypeListView.setVisibility(View.VISIBLE);
        mTitleTextView.setText(getString(R.string.forum_select_type));

        mTypeAdapter = new TypeListViewAdapter(mTypeInfoList);
        mTypeListView.setAdapter(mTypeAdapter);
    }

    /**
     * 跳转到发帖界面
     */
    private void goToPostArticle(int position) {

        Intent intent = new Intent();

        // Only the first-pick mode targets ForumPostThreadActivityX32. In the repick modes the
        // intent has no component and serves only as result data.
        if (mForWhat == FOR_PICK) {
            //从当前的类跳转到ForumPostThreadActivityX32界面
            intent.setComponent(new ComponentName(ForumSelectSectionActivityX32.this,
                    ForumPostThreadActivityX32.class));
        }

        // These extras are set in every mode, so the post screen or the caller gets the section,
        // the latest form hash and the security-code flag.
        intent.putExtra("fid", mFid);
        intent.putExtra("forumname", mForumName);
        intent.putExtra("formhash", mFormHash);
        intent.putExtra("needSecurityCode", mNeedSecurityCode);
        intent.putStringArrayListExtra("forum_list", mInfoStringList);
        //用户选择了分类信息
        if (position != -1) {
            // Any position other than -1 indexes mTypeInfoList; -1 comes from onPostExecute when
            // the section has no categories.
            mTypeId = mTypeInfoList.get(position).typeId;
            mTypeName = mTypeInfoList.get(position).typeName;
            intent.putExtra("typeid", mTypeId);
            intent.putExtra("typename", mTypeName);
        }
        //用户选择的该版块下没有分类信息，或者用户不想选分类信息
        else {
            // A type id of -1 with an empty name means no category was chosen.
            intent.putExtra("typeid", -1);
            intent.putExtra("typename", "");
        }

        if (mForWhat == FOR_PICK) {
            startActivity(intent);
        } else {
            setResult(RESULT_OK, intent);
        }

        // finish() runs in every mode, so the screen closes after any choice.
        finish();
    }

    /**
     * 选版块列表项的adapter
     */
    private class SectionListViewAdapter extends BaseAdapter {

        private List<ForumInfo> mDataList;

        public SectionListViewAdapter(List<ForumInfo> dataList) {

            this.mDataList = dataList;
        }

        public int getCount() {
            return mDataList.size();
        }

        public Object getItem(int position) {
            return mDataList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through a ViewHolder stored as the view tag. The history icon is set
         * on every bind so that a reused row never keeps the previous section's state.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(ForumSelectSectionActivityX32.this)
                        .inflate(R.layout.section_listview_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.historyImageView = (ImageView) convertView.findViewById(R.id.history_imageview);
                viewHolder.sectionTextView = (TextView) convertView.findViewById(R.id.section_textview);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ForumInfo forumInfo = mDataList.get(position);
            viewHolder.sectionTextView.setText(forumInfo.name);
            if (forumInfo.isInHistory) {
                viewHolder.historyImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.historyImageView.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * 根据版块信息获取那个版块下的帖子分类信息
     */
    private class GetTypeDataTask extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer... params) {

            // Runs on a worker thread; both callers pass the selected fid as the only parameter.
            int fid = params[0];
            String postTypeFormUrl = ForumUrlHelperX32.postThreadFormUrl(ForumSelectSectionActivityX32.this, fid);
            // 请求发帖界面的表单数据
            String ret = ForumUrlHelperX32.doHttpWithCookieAndTry(
                    ForumSelectSectionActivityX32.this,
                    postTypeFormUrl,
                    null,
                    0
            );
            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Cancelling is guarded, so a failure here is only printed and the result is still
                // handled.
                mDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On a null response only a toast is shown, and the current list stays as it is.
            if (result == null) {
                new GSToast(ForumSelectSectionActivityX32.this, "加载分类出错", 0).show();
                return;
            }
            LogHelper.i(TAG, result);
            JSONObject sectionJSONObject;
            JSONObject threadtypesJSONObject;
            JSONObject errorJSONObject;
            try {
                JSONObject jsonObject = new JSONObject(result);
                // A "Message" object in the response marks a failed request. Its "messagestr" text
                // is shown and nothing else changes.
                errorJSONObject = jsonObject.optJSONObject("Message");
                //请求失败
                if (errorJSONObject != null) {
                    String messageStr = errorJSONObject.optString("messagestr");
                    Commons.showTips(ForumSelectSectionActivityX32.this, messageStr);
                    return;
                }
                //请求成功，进行解码操作
                sectionJSONObject = jsonObject.optJSONObject("Variables");
                threadtypesJSONObject = sectionJSONObject.optJSONObject("threadtypes");
                // The form hash and the security-code flag are read before the category check, so
                // they reach goToPostArticle on either path.
                mFormHash = sectionJSONObject.optString("formhash");
                mNeedSecurityCode = sectionJSONObject.optString("seccodecheck").equals("1");
                // With no "threadtypes" or no "types" object, the category list is skipped and the
                // post step starts at once.
                if (threadtypesJSONObject == null) {
                    goToPostArticle(NO_TYPE);  //跳转到发帖界面
                    return;
                }
                JSONObject typesJSONObject = threadtypesJSONObject.optJSONObject("types");
                if (typesJSONObject == null) {
                    goToPostArticle(NO_TYPE);  //跳转到发帖界面
                    return;
                }

                //解析分类信息
                Iterator<?> keyIterator = typesJSONObject.keys();
                // Each key of "types" is parsed as an integer category id, and its string value
                // becomes the display name. Entries are appended to mTypeInfoList.
                while (keyIterator.hasNext()) {
                    TypeInfo typeInfo = new TypeInfo();
                    String key = keyIterator.next().toString();
                    typeInfo.typeId = Integer.valueOf(key);
                    typeInfo.typeName = typesJSONObject.getString(key);
                    mTypeInfoList.add(typeInfo);
                }
            } catch (JSONException e) {
                new GSToast(ForumSelectSectionActivityX32.this, "加载分类失败", 0).show();
                e.printStackTrace();
                return;
            }
            // Reached only when the categories were parsed without a JSONException.
            showTypeListView();
        }
    }

    /**
     * 分类信息列表项的adapter
     */
    private class TypeListViewAdapter extends BaseAdapter {

        private List<TypeInfo> mDataList;

        public TypeListViewAdapter(List<TypeInfo> dataList) {

            this.mDataList = dataList;
        }

        public int getCount() {
            return mDataList.size();
        }

        public Object getItem(int position) {
            return mDataList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the section row layout; only the text is set, and the history icon is never
         * touched here.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(ForumSelectSectionActivityX32.this)
                        .inflate(R.layout.section_listview_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.historyImageView = (ImageView) convertView.findViewById(R.id.history_imageview);
                viewHolder.sectionTextView = (TextView) convertView.findViewById(R.id.section_textview);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            TypeInfo typeInfo = mDataList.get(position);
            viewHolder.sectionTextView.setText(typeInfo.typeName);

            return convertView;
        }
    }

    /**
     * 分类信息项
     */
    class TypeInfo {

        public int typeId;
        public String typeName;
    }

    /**
     * Holds one row's views; both adapters use it as the recycled view's tag.
     */
    class ViewHolder {

        public ImageView historyImageView;
        public TextView sectionTextView;
    }
}
