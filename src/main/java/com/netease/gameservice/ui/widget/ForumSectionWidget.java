/*
 * Shows up to four forum sections of the current game in a grid, with a title row and a loading
 * spinner. initData reads the stored game id and name, writes that game's forum host settings
 * through setForumParam and picks the index URL. It then loads any saved section ids for the game
 * from the forum_index table and calls getSection. getSection loads the default section names from
 * game_config and starts GetForumData, which fetches and parses the section list in the
 * background. On the UI thread its result is narrowed to saved ids, default names, or the first
 * four entries, and then bound to SectionAdapter. refreshSection later re-applies saved ids to the
 * already fetched list, so it relies on initData having run first.
 */
package com.netease.gameservice.ui.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.ForumInfo;
import com.netease.gameservice.model.ForumNativeItem;
import com.netease.gameservice.model.GameConfigItem;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.CMSHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.ForumUrlHelper;
import com.netease.gameservice.util.ForumUrlHelperX32;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.ImageLruCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Clicks on the title row and on grid cells are handled here and passed to whichever callbacks the
 * caller set; a missing callback makes the click do nothing.
 */
public class ForumSectionWidget extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context mContext;
    private List<ForumInfo> mSectionList;
    private GridViewInScrollView mSectionGridView;
    private SectionAdapter mSectionAdapter;
    private OnItemClickListener mOnItemClickListener;
    private OnTitleClickListener mOnTitleClickListener;
    private AppDataHelper mAppDataHelper;
    private String mForumIndexUrl;
    private RelativeLayout mLoadingLayout;
    private ImageView mLoading;
    private Animation mAnimation;
    /**
     * Names parsed from the '#'-separated link column of game_config; null when no matching row
     * exists.
     */
    private String[] mDefaultSectionNames;
    private ImageLoader mImageLoader;
    /**
     * Raw comma-separated fid string last read from forum_index; mTabIds holds its parts in saved
     * order.
     */
    private String mIndexs;
    private ArrayList<String> mTabIds;
    /**
     * Keyed by section name; gives each grid cell its icon URL and tip text.
     */
    private Map<String, GameConfigItem> mGameConfigMap;
    /**
     * Set by setForumParam and used only to choose which helper builds mForumIndexUrl.
     */
    private boolean mIsNewApi;

    public ForumSectionWidget(Context context) {
        super(context);
        init(context);
    }

    public ForumSectionWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The application context is stored, so the later database, inflater and helper calls do
        // not hold on to the hosting Activity.
        mContext = context.getApplicationContext();
        mAppDataHelper = AppDataHelper.getInstance(context);
        initView();
        initListener();
    }

    private void initView() {
        LayoutInflater.from(mContext).inflate(R.layout.forum_section_widget_layout, this);
        mSectionGridView = (GridViewInScrollView) findViewById(R.id.gv_sections);
        mLoading = (ImageView) findViewById(R.id.iv_loading);
        mLoadingLayout = (RelativeLayout) findViewById(R.id.rlayout_loading);
        mAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.loading_animation);
    }

    /**
     * Entry point for loading; the ImageLoader shares the application's Volley queue and the LRU
     * image cache, and the game id defaults to -1 when nothing is stored.
     */
    public void initData(Map<String, GameConfigItem> configMap) {
        RequestQueue requestQueue = ((GameServiceApplication) (getContext()
                .getApplicationContext())).getVolleyRequestQueue();
        mImageLoader = new ImageLoader(requestQueue,
                ImageLruCache.getInstance(getContext()));
        int gameId = mAppDataHelper.getInt("forum_game_id", -1);
        String gameName = mAppDataHelper.getString(
                "game_current_game_name", null);
        // Must run before the branch below, because it is what sets mIsNewApi; if the id is in
        // neither native map, mIsNewApi keeps its earlier value, which starts as false.
        setForumParam(gameName, gameId);
        if (mIsNewApi) {
            mForumIndexUrl = ForumUrlHelperX32.forumIndexUrl(mContext);
        } else {
            mForumIndexUrl = ForumUrlHelper.forumIndexUrl(mContext);
        }
        mGameConfigMap = configMap;
        // A fresh list on each call, which GetForumData fills from its background thread.
        mSectionList = new ArrayList<ForumInfo>();
        // Passing true makes queryIndexs go straight on to getSection once the saved ids are
        // loaded.
        queryIndexs(gameName, true);
    }

    private void initListener() {
        findViewById(R.id.rlayout_to_forum).setOnClickListener(this);
        mSectionGridView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlayout_to_forum:
                if (mOnTitleClickListener != null) {
                    mOnTitleClickListener.onClick();
                }
                break;

            default:
                break;
        }
    }

    public void setOnTitleClickListener(
            OnTitleClickListener onTitleClickListener) {
        this.mOnTitleClickListener = onTitleClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    private void setForumParam(String gameName, int id) {
        mAppDataHelper.putInt("forum_game_id", id);
        mAppDataHelper.putInt("select_game_id", id);

        SparseArray<ForumNativeItem> nativeSparseArray = ((GameServiceApplication) (mContext
                .getApplicationContext())).getNativeForumSparseArray2();
        ForumNativeItem item = null;
        item = nativeSparseArray.get(id);
        if (item != null) {
            mIsNewApi = true;
            String url = "http://" + item.host + "/api/mobile/index.php?";
            mAppDataHelper.putString("forum_host_url", url);
            mAppDataHelper.putString("forum_bintype",
                    item.binType);
            mAppDataHelper.putString("forum_host", item.host);
            mAppDataHelper.putString("forum_cookiepre",
                    item.cookiePre);
            mAppDataHelper.putInt("forum_game_fid",
                    item.gameFid);
            mAppDataHelper.putString("forum_avatar_flag",
                    item.avatarFlag);
        } else {
            ForumNativeItem item1 = null;
            item1 = (ForumNativeItem) ((GameServiceApplication) (mContext
                    .getApplicationContext()))
                    .getNativeForumSparseArray()
                    .get(id);
            if (item1 != null) {
                mIsNewApi = false;
                String url = "http://" + item1.host + "/mobile.php?";
                mAppDataHelper.putString("forum_host_url", url);
                mAppDataHelper.putString("forum_bintype",
                        item1.binType);
                mAppDataHelper.putString("forum_host",
                        item1.host);
                mAppDataHelper.putString("forum_cookiepre",
                        item1.cookiePre);
                mAppDataHelper.putInt("forum_game_fid",
                        item1.gameFid);
            }
        }
    }

    /**
     * Default names are loaded first so onPostExecute can match against them; the grid stays
     * hidden behind the spinner until the task finishes.
     */
    private void getSection() {
        querySectionNames(mAppDataHelper.getInt("forum_game_id",
                -1));
        mLoadingLayout.setVisibility(View.VISIBLE);
        mSectionGridView.setVisibility(View.GONE);
        mLoading.startAnimation(mAnimation);
        new GetForumData().execute();
    }

    /**
     * Resetting to null first means a game without a matching row does not reuse the previous
     * game's names. Only the first row is read, and a link such as "A#B#C" yields three names.
     */
    private void querySectionNames(int gameId) {
        mDefaultSectionNames = null;
        SQLiteDatabase db = DBHelper.getDatabase(mContext);
        Cursor cursor = db.query(" `game_config` ",
                new String[] { "link" },
                "game_id=? and template=? and name=?",
                new String[] { Integer.toString(gameId), "接口", "论坛默认版块" },
                null, null, null);
        if (cursor.moveToNext()) {
            String names = cursor.getString(0);

            mDefaultSectionNames = names.split("#");
        }
        cursor.close();
    }

    /**
     * mTabIds is emptied on every call, so a null key leaves it empty. A stored value of "12,7,"
     * gives ["12","7"], because String.split drops trailing empty strings.
     */
    private void queryIndexs(String key, boolean get) {
        if (mTabIds == null) {
            mTabIds = new ArrayList<String>();
        } else {
            mTabIds.clear();
        }
        if (key != null) {
            SQLiteDatabase db = DBHelper.getDatabase(mContext);
            Cursor cursor = db
                    .query("`forum_index`",
                            null,
                            "key=?",
                            new String[] { key },
                            null,
                            null, null);
            if (cursor.moveToNext()) {
                mIndexs = cursor.getString(cursor
                        .getColumnIndex("indexs"));
                if (mIndexs != null && mIndexs.length() > 0) {
                    String[] ids = mIndexs.split(",");
                    for (int i = 0; i < ids.length; i++) {
                        mTabIds.add(ids[i]);
                    }
                }
            }
            cursor.close();
        }
        if (get) {
            getSection();
        }
    }

    /**
     * On a constraint conflict the existing row is kept rather than replaced; the key can be null
     * when no game name is stored.
     */
    private void saveIndexs(String key, String value) {
        SQLiteDatabase db = DBHelper.getDatabase(mContext);
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("indexs", value);
        db.insertWithOnConflict("`forum_index`", null, cv,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Fetches the forum index page and parses it into mSectionList off the UI thread, then picks
     * which sections to show.
     */
    class GetForumData extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... arg0) {
            String res;
            Boolean ret = false;
            boolean logined = AppDataHelper.getInstance(getContext())
                    .getBoolean("isLogin",
                            false);
            boolean newApi = AppDataHelper.getInstance(getContext()).getBoolean(
                    "forum_new_api", false);
            // The API choice here comes from the "forum_new_api" preference, not from mIsNewApi.
            // Logged-in users get a request through the cookie helper, and everyone else gets a
            // plain GET of the same URL.
            if (newApi) {
                if (logined) {
                    res = ForumUrlHelperX32.doHttpWithNewCookie(getContext(),
                            mForumIndexUrl, null, 0);
                } else {
                    res = HttpHelper.doHttpGet(mForumIndexUrl);
                }
                ret = ForumUrlHelperX32.getSectionList(mContext, res,
                        mSectionList);
            } else {
                if (logined) {
                    res = ForumUrlHelper.doHttpWithNewCookie(getContext(),
                            mForumIndexUrl, null, 0);
                } else {
                    res = HttpHelper.doHttpGet(mForumIndexUrl);
                }
                ret = ForumUrlHelper.getSectionList(mContext, res, mSectionList);
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The spinner is cleared and the grid shown whatever the result; on failure or an
            // empty list no new adapter is set, so any earlier adapter stays in place.
            mLoading.clearAnimation();
            mLoadingLayout.setVisibility(View.GONE);
            mSectionGridView.setVisibility(View.VISIBLE);
            if (result != null && result && mSectionList.size() > 0) {
                List<ForumInfo> infoList = new ArrayList<ForumInfo>();
                // Three tiers are tried in order: ids saved for this game, then the configured
                // default names, then the first entries of the fetched list.
                if (mTabIds != null && mTabIds.size() > 0) {
                    for (int j = 0; j < mTabIds.size(); j++) {
                        if (mTabIds.get(j) != null
                                && mTabIds.get(j).length() > 0) {
                            // Each saved id takes the first section with that fid, so the grid
                            // follows the saved order, and ids with no matching section are
                            // skipped.
                            int fid = Integer.parseInt(mTabIds.get(j));
                            for (int k = 0; k < mSectionList.size(); k++) {
                                ForumInfo info = mSectionList.get(k);
                                if (info.fid == fid) {
                                    infoList.add(info);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Names are compared without regard to case, and the result follows the order
                    // of the names. The matched fids are saved so that the next load uses the
                    // first tier; names "A#B" matching fids 12 and 7 store "12,7,".
                    if (mDefaultSectionNames != null
                            && mDefaultSectionNames.length > 0) {
                        StringBuilder sBuilder = new StringBuilder();
                        for (int i = 0; i < mDefaultSectionNames.length; i++) {
                            for (int j = 0; j < mSectionList.size(); j++) {
                                ForumInfo info = mSectionList.get(j);
                                if (mDefaultSectionNames[i]
                                        .equalsIgnoreCase(info.name)) {
                                    infoList.add(info);
                                    sBuilder.append(info.fid).append(",");
                                    break;
                                }
                            }
                        }
                        String gameName = mAppDataHelper.getString(
                                "game_current_game_name", null);
                        saveIndexs(gameName, sBuilder.toString());

                    } else {
                        // With nothing configured, at most the first four fetched sections are
                        // shown, matching the adapter's cap.
                        for (int j = 0; j < mSectionList.size(); j++) {
                            if (j >= 4) {
                                break;
                            }
                            ForumInfo info = mSectionList.get(j);
                            infoList.add(info);
                        }
                    }

                }
                // A new adapter is created on each successful load rather than updating the old
                // one.
                mSectionAdapter = new SectionAdapter(infoList);
                mSectionGridView.setAdapter(mSectionAdapter);
            }
            super.onPostExecute(result);
        }

    }

    /**
     * The position indexes the adapter's list, so a callback is only useful after a successful
     * load has created mSectionAdapter.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (mOnItemClickListener != null) {
            ForumInfo info = (ForumInfo) mSectionAdapter.getItem(position);
            mOnItemClickListener.onClick(info.fid, info.name);
        }

    }

    /**
     * Binds at most four ForumInfo entries to grid cells, taking the icon and tip for each from
     * mGameConfigMap.
     */
    private class SectionAdapter extends BaseAdapter {

        List<ForumInfo> mDataList;

        public SectionAdapter(List<ForumInfo> dataList) {
            this.mDataList = dataList;
        }

        public void setDataList(List<ForumInfo> dataList) {
            this.mDataList = dataList;
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            // Caps the grid at four cells even when the saved ids or default names select more
            // sections.
            return mDataList.size() <= 4 ? mDataList.size() : 4;
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            public TextView mNameTextView;
            public View mBottomDivider;
            public TextView briefTv;
            public RoundedImageView iconIv;
            public View mTopDivider;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (null == convertView) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.forum_section_gridview_item,
                        parent, false);
                viewHolder = new ViewHolder();
                viewHolder.mNameTextView = (TextView) convertView
                        .findViewById(R.id.tv_name);
                viewHolder.mBottomDivider = convertView
                        .findViewById(R.id.view_divider_bottom);
                viewHolder.iconIv = (RoundedImageView) convertView
                        .findViewById(R.id.iv_section_icon);
                viewHolder.briefTv = (TextView) convertView
                        .findViewById(R.id.tv_brief);
                viewHolder.mTopDivider = convertView
                        .findViewById(R.id.view_divider_top);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ForumInfo item = mDataList.get(position);
            viewHolder.mNameTextView.setText(item.name);
            // The config is looked up by section name. The icon is fetched through Volley only
            // when the URL passes verifyURL, and the default icon serves as both placeholder and
            // error image.
            GameConfigItem configItem = mGameConfigMap.get(item.name);
            if (configItem != null) {
                if (Commons.verifyURL(configItem.img)) {
                    // Every branch sets both the icon and the brief text, so a recycled cell never
                    // keeps the previous section's image or tip.
                    ImageLoader.ImageListener listener = ImageLoader.getImageListener(
                            viewHolder.iconIv,
                            R.drawable.forum_section_default_icon,
                            R.drawable.forum_section_default_icon);
                    mImageLoader.get(configItem.img, listener);
                } else {
                    viewHolder.iconIv
                            .setImageResource(R.drawable.forum_section_default_icon);
                }
                if (configItem.tips != null) {
                    viewHolder.briefTv.setText(configItem.tips);
                } else {
                    viewHolder.briefTv.setText("");
                }
            } else {
                viewHolder.iconIv
                        .setImageResource(R.drawable.forum_section_default_icon);
                viewHolder.briefTv.setText("");
            }
            // The bottom divider shows only on an odd position that is second from last. With
            // three cells, position 1 equals 3-2, so it is shown; with four cells, position 2 is
            // even, so it is never shown.
            if (position % 2 == 1 && position == getCount() - 2) {
                viewHolder.mBottomDivider.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mBottomDivider.setVisibility(View.GONE);
            }
            // The first two positions never show a top divider; every later cell does.
            if (position == 0 || 1 == position) {
                viewHolder.mTopDivider.setVisibility(View.GONE);
            } else {
                viewHolder.mTopDivider.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

    }

    /**
     * Re-reads the saved ids without a network request and filters the list already fetched by
     * initData. Ids that fail to parse are skipped. When no ids are saved, or no adapter exists
     * yet, the grid is left unchanged.
     */
    public void refreshSection() {
        queryIndexs(
                mAppDataHelper.getString("game_current_game_name",
                        null), false);
        List<ForumInfo> infoList = new ArrayList<ForumInfo>();
        if (mTabIds != null && mTabIds.size() > 0) {
            for (int j = 0; j < mTabIds.size(); j++) {
                String idStr = mTabIds.get(j);
                if (idStr != null && idStr.length() > 0) {
                    try {
                        int fid = Integer.parseInt(mTabIds
                                .get(j));
                        for (int k = 0; k < mSectionList.size(); k++) {
                            ForumInfo info = mSectionList.get(k);
                            if (info.fid == fid) {
                                infoList.add(info);
                                break;
                            }
                        }
                    } catch (NumberFormatException e) {

                    }
                }
            }
            if (mSectionAdapter != null) {
                // setDataList swaps the list and calls notifyDataSetInvalidated, so the grid
                // rebuilds with the new selection.
                mSectionAdapter.setDataList(infoList);
            }
        }
    }

    public interface OnItemClickListener {
        public void onClick(int fid, String fName);
    }

    public interface OnTitleClickListener {
        public void onClick();
    }

    /**
     * INVISIBLE keeps the grid's layout space, unlike the GONE used while loading.
     */
    public void hideGridView() {
        mSectionGridView.setVisibility(View.INVISIBLE);
    }

    /**
     * Fetches the game configuration through CMSHelper in the background, then re-reads the
     * default section names and reloads the sections on the UI thread.
     */
    private class GetGameConfigTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            int gameId = mAppDataHelper.getInt("forum_game_id",
                    -1);
            CMSHelper.doGetGameConfig(gameId,
                    mContext);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            querySectionNames(mAppDataHelper.getInt("forum_game_id", -1));
            getSection();
            super.onPostExecute(result);
        }
    }
}
