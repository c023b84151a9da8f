/*
 * Lets the user pick a forum section and then a thread category before posting. The intent
 * supplies "fid|name" strings, which are parsed into ForumInfo items. Up to three sections with a
 * stored selection timestamp are moved to the top, and the list is shown. Tapping a section
 * records a timestamp and runs GetTypeDataTask to fetch the post form for that fid. The JSON reply
 * either goes straight to goToPostArticle with NO_TYPE or fills the category list, where a tap
 * either opens ForumPostArticleActivityX32 (FOR_PICK) or returns the choice as the activity
 * result.
 */
package com.netease.gameservice.ui;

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
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumSelectSectionActivityX32 extends BaseActivity implements View.OnClickListener {

    /**
     * 获取数据
     */
    private LoadingWidget mLoadingView;
    /**
     * 标题栏title
     */
    private TextView mTitleTextView;
    /**
     * 板块列表
     */
    private ListView mSectionListView;
    /**
     * 分类列表
     */
    private ListView mTypeListView;

    /**
     * Both adapters keep the same list objects as mForumInfoList and mTypeInfoList, so they show
     * whatever those lists hold.
     */
    private SectionListViewAdapter mSectionAdapter;
    private TypeListViewAdapter mTypeAdapter;

    /**
     * Parsed sections in display order; sortSectionList reorders this list in place, and list
     * positions index into it.
     */
    private List<ForumInfo> mForumInfoList;
    /**
     * Filled by GetTypeDataTask.onPostExecute; a tapped position in the category list indexes into
     * this list.
     */
    private List<TypeInfo> mTypeInfoList;

    /**
     * Raw "fid|name" entries from the "forum_list" extra, forwarded unchanged by goToPostArticle.
     */
    private ArrayList<String> mInfoStringList;

    /**
     * Loading dialog shown before each GetTypeDataTask starts and cancelled in its onPostExecute;
     * each new dialog replaces the reference.
     */
    private Dialog mDialog;
    /**
     * 所选板块的id
     */
    private int mFid;
    /**
     * 所选板块id对应的名称
     */
    private String mForumName;
    /**
     * 所选分类的id
     */
    private int mTypeId;
    /**
     * 所选分类的名称
     */
    private String mTypeName;
    /**
     * formhash
     */
    private String mFormHash;
    /**
     * 是否需要验证码
     */
    private boolean mNeedSecurityCode = false;
    /**
     * 比较器，通过比较时间戳，对列表进行排序
     */
    Comparator<ForumInfo> mComparator = new Comparator<ForumInfo>() {

        @Override
        public int compare(ForumInfo item1, ForumInfo item2) {
            // Orders sections with a stored history timestamp before those without, newest first.
            // Example: value1 "200" and value2 "150" give -1, so item1 sorts first. Values are
            // compared as strings, which matches numeric order only when both have the same number
            // of digits.
            int result = 0;
            String key1 = "forum_select_history_" + item1.fid;
            String value1 = Tools.queryCommon(ForumSelectSectionActivityX32.this,
                    key1);
            String key2 = "forum_select_history_" + item2.fid;
            String value2 = Tools.queryCommon(ForumSelectSectionActivityX32.this,
                    key2);
            // As a side effect, items with a stored timestamp are flagged; in sortSectionList
            // these are copies, so the flag is copied back to the originals there.
            if (value1 != null) {
                item1.isInHistory = true;
            }
            if (value2 != null) {
                item2.isInHistory = true;
            }

            if (value1 == null && value2 == null) {
                result = 0;
            } else if (value1 == null && value2 != null) {
                result = 1;
            } else if (value1 != null && value2 == null) {
                result = -1;
            } else if (value1.compareTo(value2) > 0) {
                result = -1;
            } else if (value1.compareTo(value2) < 0) {
                result = 1;
            }

            return result;
        }
    };

    private static final String TAG = ForumSelectSectionActivityX32.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first, because initData may call getTypeData or showSectionListView,
        // and both touch the views.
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

    private void initData() {
        mForumInfoList = new ArrayList<ForumInfo>();
        mTypeInfoList = new ArrayList<TypeInfo>();
        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra the mode stays FOR_PICK, i.e. the section list and then the post
            // screen.
            mForWhat = intent.getIntExtra(FOR_WHAT, FOR_PICK);
            mInfoStringList = intent.getStringArrayListExtra("forum_list");
            mFormHash = intent.getStringExtra("formhash");
        }
        // Re-pick of the category only: the section list is skipped and categories are fetched for
        // the fid carried in the intent.
        if (mForWhat == FOR_REPICK_TYPE) {
            mFid = intent.getIntExtra("fid", NO_TYPE);
            mForumName = intent.getStringExtra("forumname");
            getTypeData();
        } else if (mForWhat == FOR_REPICK_SECTION) {
            convertSectionData();
        } else {
            convertSectionData();
        }
    }

    private void initListener() {
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.titlebar_back_btn);
        backLayout.setOnClickListener(this);

        mSectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position maps straight into mForumInfoList because the section adapter is
                // built on that list.
                ForumInfo info = mForumInfoList.get(position);
                mDialog = DialogWithProgressbar.createLoadingDialog(ForumSelectSectionActivityX32.this, "请稍候...");
                mDialog.show();
                mFid = info.fid;
                mForumName = info.name;
                // The fetch runs in the background; the history write below runs at once and does
                // not wait for it.
                new GetTypeDataTask().execute(mFid);
                // Only entries not already flagged get a new timestamp. Flags are set on the
                // originals only for the up to three entries moved to the top.
                if (!info.isInHistory) {
                    String key = "forum_select_history_"
                            + info.fid;
                    String value = String.valueOf(System.currentTimeMillis());
                    Tools.insertOrReplaceCommon(ForumSelectSectionActivityX32.this,
                            key, value);
                }

            }

        });

        mTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position indexes mTypeInfoList; goToPostArticle reads the category id and
                // name from it.
                goToPostArticle(position);
            }

        });

    }

    /**
     * Only the title bar back button is registered with this listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    /**
     * Splits each entry on a literal pipe: "12|General" becomes fid 12, name "General". Entries
     * that do not split into exactly two parts are skipped, and a non-numeric id makes
     * Integer.valueOf throw NumberFormatException.
     */
    private void convertSectionData() {
        for (String s : mInfoStringList) {
            String[] infos = s.split("\\|");
            if (infos.length == 2) {
                ForumInfo forumInfo = new ForumInfo();
                forumInfo.fid = Integer.valueOf(infos[0]);
                forumInfo.name = infos[1];
                mForumInfoList.add(forumInfo);
            }
        }
        sortSectionList(mForumInfoList);
        showSectionListView();
    }

    /**
     * Sorts copies, so the comparator and its flag changes leave mForumInfoList in its parsed
     * order until the originals are moved. Then for each of the first three sorted copies that has
     * history, the matching original moves to that index. Example: [A,B,C,D] with stored values
     * C="200" and A="100" sorts to [C,A,B,D]. C moves from index 2 to 0, A stays at 1, and B has
     * no history, so the result is [C,A,B,D].
     */
    private void sortSectionList(List<ForumInfo> forumInfoList) {
        List<ForumInfo> infoList = new ArrayList<ForumInfo>();
        for (ForumInfo forumInfo : mForumInfoList) {
            ForumInfo info = new ForumInfo(forumInfo);
            infoList.add(info);
        }
        Collections.sort(infoList, mComparator);
        // Caps the promoted entries at three, or at the list size if smaller.
        int count = 3;
        if (infoList.size() < count) {
            count = infoList.size();
        }
        for (int i = 0; i < count; i++) {
            ForumInfo sortedInfo = infoList.get(i);
            if (sortedInfo.isInHistory) {
                // The search starts at i because positions before i already hold promoted entries.
                for (int j = i; j < mForumInfoList.size(); j++) {
                    ForumInfo info = mForumInfoList.get(j);
                    if (info.fid == sortedInfo.fid) {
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
     * Used in category re-pick mode: the section list is hidden and the category list, which is
     * empty until the fetch returns, is shown.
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
     * 展示板块列表，点击板块，进入分类列表
     */
    private void showSectionListView() {
        mLoadingView.setVisibility(View.GONE);
        mSectionListView.setVisibility(View.VISIBLE);
        mSectionAdapter = new SectionListViewAdapter(mForumInfoList);
        mSectionListView.setAdapter(mSectionAdapter);
    }

    /**
     * 展示分类列表，点击分类，进入发帖页面
     */
    private void showTypeListView() {
        // Also switches the title from "select section" to "select category".
        mSectionListView.setVisibility(View.GONE);
        mTypeListView.setVisibility(View.VISIBLE);
        mTitleTextView.setText(getString(R.string.forum_select_type));
        mTypeAdapter = new TypeListViewAdapter(mTypeInfoList);
        mTypeListView.setAdapter(mTypeAdapter);
    }

    /**
     * 发帖，进入发帖编辑页面
     */
    private void goToPostArticle(int position) {
        // In re-pick modes no component is set; the intent only carries the result back to the
        // caller.
        Intent intent = new Intent();

        if (mForWhat == FOR_PICK) {
            intent.setComponent(new ComponentName(
                    ForumSelectSectionActivityX32.this, ForumPostArticleActivityX32.class));
        }
        intent.putExtra("fid", mFid);
        intent.putExtra("forumname", mForumName);
        intent.putExtra("formhash", mFormHash);
        intent.putExtra("needSecurityCode", mNeedSecurityCode);
        intent.putStringArrayListExtra("forum_list", mInfoStringList);
        // NO_TYPE means the section has no categories, so the id is sent as -1 and the name as an
        // empty string.
        if (position != NO_TYPE) {
            mTypeId = mTypeInfoList.get(position).typeId;
            mTypeName = mTypeInfoList.get(position).typeName;
            intent.putExtra("typeid", mTypeId);
            intent.putExtra("typename", mTypeName);
        } else {
            intent.putExtra("typeid", NO_TYPE);
            intent.putExtra("typename", "");
        }
        // FOR_PICK opens the post editor; the re-pick modes hand the same extras back through
        // setResult.
        if (mForWhat == FOR_PICK) {
            startActivity(intent);
        } else {
            setResult(RESULT_OK, intent);
        }
        // Runs in every mode, so this picker never stays on the back stack after a choice.
        finish();
    }

    /**
     * 分类
     */
    class TypeInfo {
        /**
         * 分类id
         */
        public int typeId;
        /**
         * 分类名
         */
        public String typeName;
    }

    /**
     * Takes the fid, fetches the post form for it off the main thread, and returns the raw
     * response text or null.
     */
    class GetTypeDataTask extends AsyncTask<Integer, Void, String> {

        @Override
        protected String doInBackground(Integer... params) {
            int fid = params[0];
            final String url = ForumUrlHelperX32.postThreadFormUrl(ForumSelectSectionActivityX32.this, fid);
            // A null result is treated in onPostExecute as a load error.
            String result = ForumUrlHelperX32.doHttpWithCookieAndTry(ForumSelectSectionActivityX32.this, url, null, 0);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Any exception from cancelling the dialog is only logged, so the response is still
            // handled.
            try {
                mDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (result == null) {
                new ToastNormal(ForumSelectSectionActivityX32.this, "加载分类出错", Toast.LENGTH_SHORT).show();
            } else {
                LogHelper.i(TAG, result);
                try {
                    JSONObject resultObject = new JSONObject(result);
                    JSONObject messageObject = resultObject
                            .optJSONObject("Message");
                    // A "Message" object means the server refused; its "messagestr" text is shown
                    // and the screen stays as it is.
                    if (messageObject != null) {
                        // 加载分类失败
                        String message = messageObject.optString("messagestr");
                        Tools.showTips(ForumSelectSectionActivityX32.this, message);
                    } else {
                        JSONObject variablesObject = resultObject
                                .optJSONObject("Variables");
                        JSONObject typesObject = variablesObject
                                .optJSONObject("threadtypes");
                        // Read before either branch, so goToPostArticle passes the current
                        // security-code flag whichever way the reply goes.
                        mNeedSecurityCode = variablesObject.optString("seccodecheck")
                                .equals("1");
                        // With no "threadtypes" object, or no "types" inside it, the post screen
                        // is reached directly and this picker closes.
                        if (typesObject == null) {
                            // 该板块不需要选择分类
                            goToPostArticle(NO_TYPE);
                        } else {
                            JSONObject innerTypesObject = typesObject
                                    .optJSONObject("types");
                            if (innerTypesObject == null) {
                                // 该板块不需要选择分类
                                goToPostArticle(NO_TYPE);
                            } else {
                                // Each key of "types" is a numeric category id and its value the
                                // display name. For example, {"5":"Help"} adds typeId 5 named
                                // "Help".
                                Iterator<?> iterator = innerTypesObject.keys();
                                while (iterator.hasNext()) {
                                    TypeInfo info = new TypeInfo();
                                    String key = iterator.next().toString();
                                    info.typeId = Integer.valueOf(key);
                                    info.typeName = innerTypesObject
                                            .getString(key);
                                    mTypeInfoList.add(info);
                                }
                                showTypeListView();
                            }
                        }

                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing string value ends here with a toast; any
                    // categories added before the failure stay in the list.
                    new ToastNormal(ForumSelectSectionActivityX32.this, "加载分类失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * 适配板块的适配器
     */
    class SectionListViewAdapter extends BaseAdapter {
        /**
         * Holds the list passed in, here mForumInfoList, not a copy.
         */
        private List<ForumInfo> mDataList;

        public SectionListViewAdapter(List<ForumInfo> list) {
            mDataList = list;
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
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            ViewHolder viewHolder;
            // Row views are inflated once and reused; the ViewHolder in the tag avoids repeated
            // findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(
                        ForumSelectSectionActivityX32.this).inflate(
                        R.layout.section_listview_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.historyImageView = (ImageView) convertView
                        .findViewById(R.id.history_imageview);
                viewHolder.sectionTextView = (TextView) convertView
                        .findViewById(R.id.section_textview);

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ForumInfo info = mDataList.get(position);
            viewHolder.sectionTextView.setText(info.name);

            // Visibility is set on every bind because a reused row may still show the icon from
            // its previous section.
            if (info.isInHistory) {
                viewHolder.historyImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.historyImageView.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * 适配分类的适配器
     */
    class TypeListViewAdapter extends BaseAdapter {
        private List<TypeInfo> mDataList;

        public TypeListViewAdapter(List<TypeInfo> list) {
            mDataList = list;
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
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            ViewHolder viewHolder;
            if (convertView == null) {
                // Reuses the section row layout; the history icon is looked up but left as the
                // layout or a previous bind set it.
                convertView = LayoutInflater.from(
                        ForumSelectSectionActivityX32.this).inflate(
                        R.layout.section_listview_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.historyImageView = (ImageView) convertView
                        .findViewById(R.id.history_imageview);
                viewHolder.sectionTextView = (TextView) convertView
                        .findViewById(R.id.section_textview);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            TypeInfo info = mDataList.get(position);
            viewHolder.sectionTextView.setText(info.typeName);

            return convertView;
        }
    }

    /**
     * 缓存项
     */
    class ViewHolder {
        /**
         * Shared by both adapters, since both inflate the same row layout.
         */
        public ImageView historyImageView;
        public TextView sectionTextView;
    }

    /**
     * Sentinel used as the default fid for category re-pick and as the "no category" position and
     * extra value.
     */
    public static final int NO_TYPE = -1;
    /**
     * Intent extra key whose value selects one of the three modes below.
     */
    public static final String FOR_WHAT = "for_what";
    public static final int FOR_PICK = 0;
    public static final int FOR_REPICK_SECTION = 1;
    public static final int FOR_REPICK_TYPE = 2;
    /**
     * Set from the FOR_WHAT extra in initData; goToPostArticle checks it to either start the post
     * screen or return a result.
     */
    private int mForWhat = FOR_PICK;
}
