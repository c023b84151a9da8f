/*
 * A LinearLayout that shows a list of games sorted by pinyin, with a letter side bar for jumping,
 * an optional filter box and a check mark on the selected game. setDataList copies and sorts the
 * games, builds the SortAdapter and rebuilds the side bar letters, so it (or loadData) must run
 * before the side bar or filter can use the adapter. Filtering swaps only the list the adapter
 * draws, while clicks look items up in mSourceDataList. In discover mode a click fetches the
 * game's config on a background task, stores the chosen id under "select_game_id" and finishes the
 * hosting Activity; in forum mode the id goes to an OnItemClickInterface.
 */
package com.netease.gameservice.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.CMSHelper;
import com.netease.gameservice.util.CharacterParser;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.PinyinComparator;
import com.netease.gameservice.util.StatisticsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortListView extends LinearLayout {
    public static final int ITEM_CLICK_TYPE_DISCOVER = 1;
    public static final int ITEM_CLICK_TYPE_FORUM = 2;
    public final boolean SHOW_CLEAR_EDIT_TEXT = true;
    public final boolean HIDE_CLEAR_EDIT_TEXT = false;
    /**
     * Read only once, in initViews during construction; since it is false at that point the filter
     * box starts hidden.
     */
    public boolean mIsShowClearEditText = false;
    private SideBar mSideBar;
    private TextView mDialog;
    public SortAdapter mSortAdapter;
    private ClearEditText mClearEditText;

    private int mItemClickType;
    public ListView mListView;
    private List<GameItem> mSourceDataList;
    private RequestQueue mRequestQueue;
    private ImageLruCache mImageLruCache;
    private ImageLoader mImageLoader;

    private CharacterParser mCharacterParser;
    private PinyinComparator mPinyinComparator;

    private Dialog mDialogWithProgressbar;
    private OnItemClickInterface mOnItemClickInterface;
    /**
     * Set on each click so that GetGameConfigsTask can read the clicked game when its result
     * arrives.
     */
    private ListViewItemHolder mClickedItemHolder;
    private GameItem mClickedGameItem;
    private AppDataHelper mAppDataHelper;

    public SortListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating comes first because initViews looks up its child views with findViewById;
        // initListener in turn needs the views that initViews found.
        LayoutInflater.from(getContext()).inflate(R.layout.sort_listview, this);
        mAppDataHelper = AppDataHelper.getInstance(getContext());
        initViews();
        initData();
        initListener();
    }

    private void initViews() {
        mCharacterParser = CharacterParser.getInstance();
        mPinyinComparator = new PinyinComparator();

        mSideBar = (SideBar) findViewById(R.id.sidrbar);
        mDialog = (TextView) findViewById(R.id.dialog);
        mListView = (ListView) findViewById(R.id.country_lvcountry);
        mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);

        mSideBar.setTextView(mDialog);
        if (!mIsShowClearEditText) {
            mClearEditText.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the game list held by the application object and passes it to setDataList.
     */
    public void loadData() {
        GameServiceApplication app = (GameServiceApplication) getContext()
                .getApplicationContext();
        List<GameItem> gameList = app.getGameList();
        setDataList(gameList);
    }

    private void initData() {
        mRequestQueue = ((GameServiceApplication) getContext().getApplicationContext())
                .getVolleyRequestQueue();
        mImageLruCache = ImageLruCache.getInstance(getContext());
        mImageLoader = new ImageLoader(mRequestQueue, mImageLruCache);
        // Discover is the default mode until setItemClickType changes it.
        mItemClickType = ITEM_CLICK_TYPE_DISCOVER;
    }

    private void initListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    mClickedItemHolder = (ListViewItemHolder) view.getTag();
                    mClickedGameItem = mSourceDataList.get(position);

                    switch (mItemClickType) {
                        case ITEM_CLICK_TYPE_DISCOVER:
                            // The config fetch and the loading dialog start together; the dialog
                            // is cancelled when the task finishes.
                            new GetGameConfigsTask()
                                    .execute(new Integer[]{mClickedGameItem.id});
                            // Failures while creating or showing the dialog are ignored, so the
                            // fetch goes on without it.
                            try {
                                mDialogWithProgressbar = DialogWithProgressbar
                                        .createLoadingDialog(getContext(), "请稍候...");
                                mDialogWithProgressbar.show();
                            } catch(Exception e) {
                            }
                            try {
                                String[] eventId = getContext().getResources().
                                        getStringArray(R.array.event_id);
                                String[] eventName = getContext().getResources().
                                        getStringArray(R.array.event_name);
                                // event_id and event_name are read as parallel arrays: the index
                                // of the first name equal to the game's name picks the id that is
                                // logged.
                                for(int i = 0; i < eventName.length; i++) {
                                    if (mClickedGameItem.name.equals(eventName[i])) {
                                        StatisticsUtils.logEvent(eventId[i], eventName[i]);
                                        break;
                                    }
                                }
                            } catch(Exception e) {
                            }
                            break;
                        case ITEM_CLICK_TYPE_FORUM:
                            // Forum mode needs setOnItemClickInterface to have been called first,
                            // since the listener is called without a null check.
                            mOnItemClickInterface.onItemClick(mClickedGameItem.id);
                            break;
                    }
                }
            }
        });

        mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Uses the uppercased first character as the section code, so touching "b" looks
                // up 'B'; -1 means no game has that letter and the list is left where it is.
                int position = mSortAdapter.getPositionForSection(s.toUpperCase().charAt(0));
                if (position != -1) {
                    mListView.setSelection(position);
                }
            }
        });

        mClearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
                filterData(s.toString());
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    public void setDataList(List<GameItem> dataList) {
        // Copies into a new list so that sorting and filtering never touch the caller's list; a
        // null argument would throw here.
        mSourceDataList = new ArrayList<GameItem>();
        for (GameItem gameItem : dataList) {
            mSourceDataList.add(gameItem);
        }
        // Pinyin order groups the items by sort letter, which the section headers in getView
        // depend on.
        Collections.sort(mSourceDataList, mPinyinComparator);
        mSortAdapter = new SortAdapter(getContext(), mSourceDataList);
        mSortAdapter.updateListView(mSourceDataList);
        mListView.setAdapter(mSortAdapter);
        // Update the sorted letter list
        mSideBar.mLetterStrings.clear();
        // Because the list is already sorted, the side bar letters come out deduplicated and in
        // sort order, for example A, A, B, D gives A, B, D.
        for(GameItem gameItem : mSourceDataList) {
            if (mSideBar.mLetterStrings.indexOf(gameItem.sortLetter)<0) {
                mSideBar.mLetterStrings.add(gameItem.sortLetter);
            }
        }
        // Forces the side bar to redraw with the new letters.
        mSideBar.invalidate();
    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     */
    private void filterData(String filterStr){
        if (mSourceDataList != null) {
            List<GameItem> filterDateList = new ArrayList<GameItem>();
            // With no filter text the source list itself is shown.
            if(TextUtils.isEmpty(filterStr)){
                filterDateList = mSourceDataList;
            }else{
                filterDateList.clear();
                for(GameItem gameItem : mSourceDataList){
                    String name = gameItem.name;
                    // A game matches if the text appears anywhere in its name or if the name's
                    // pinyin spelling starts with the text.
                    if (name.indexOf(filterStr.toString()) != -1
                            || mCharacterParser.getSelling(name).
                            startsWith(filterStr.toString())) {
                        filterDateList.add(gameItem);
                    }
                }
            }
            if (filterDateList != null) {
                // 根据a-z进行排序
                Collections.sort(filterDateList, mPinyinComparator);
                mSortAdapter.updateListView(filterDateList);
            }
        }
    }

    @SuppressLint("DefaultLocale")
    public String getAlpha(String str) {
        // Takes the first character after trimming, uppercased: "abc" gives "A" and "3D" gives
        // "#". A blank or empty string makes substring throw.
        String sortStr = str.trim().substring(0, 1).toUpperCase();
        if (sortStr.matches("[A-Z]")) {
            return sortStr;
        } else {
            return "#";
        }
    }

    public void setItemClickType(int type) {
        mItemClickType = type;
    }

    public void setOnItemClickInterface(OnItemClickInterface onItemClickInterface) {
        mOnItemClickInterface = onItemClickInterface;
    }

    public interface OnItemClickInterface {
        void onItemClick(int gameId);
    }

    private class GetGameConfigsTask extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... gameId) {
            // Runs off the UI thread and returns whether loading the config succeeded.
            return CMSHelper.doGetGameConfig(gameId[0], getContext());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                mDialogWithProgressbar.cancel();
            } catch(Exception e) {
            }
            if (result) {
                // The stored id is what getView compares against when it shows the check mark.
                mAppDataHelper.putInt("select_game_id", mClickedGameItem.id);
            } else {
                // On failure a toast is shown and no id is stored, but the Activity is still
                // finished below.
                new GSToast(getContext(), "游戏加载失败，请检查网络...", Toast.LENGTH_SHORT).show();
            }
            ((Activity) getContext()).finish();
        }
    }

    /**
     * View holder kept in each row's tag so that recycled rows skip the findViewById calls.
     */
    public class ListViewItemHolder {
        public TextView titleTextView;
        public TextView letterTextView;
        public RoundedImageView gameLogoImageView;
        public ImageView checkImageView;
        public View diviverView;
    }

    /**
     * Adapter whose sections are the character codes of the uppercased first character of each
     * sort letter, rather than indexes into getSections.
     */
    public class SortAdapter extends BaseAdapter implements SectionIndexer {
        private Context mContext;
        private List<GameItem> mDataList = null;

        public SortAdapter(Context mContext, List<GameItem> list) {
            this.mContext = mContext;
            this.mDataList = list;
        }

        public void updateListView(List<GameItem> list) {
            // Replaces the list reference without copying, so the adapter draws whatever list it
            // was given.
            this.mDataList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids change when the shown list is filtered.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ListViewItemHolder listViewItemHolder;
            final GameItem mContent = mDataList.get(position);
            // A null view means there is no recycled row, so a new one is inflated and its holder
            // attached; otherwise the holder is taken back from the tag.
            if (view == null) {
                listViewItemHolder = new ListViewItemHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.sort_listview_item,
                        parent, false);
                if (view != null) {
                    listViewItemHolder.titleTextView = (TextView) view.findViewById(R.id.title);
                    listViewItemHolder.letterTextView = (TextView) view.findViewById(R.id.catalog);
                    listViewItemHolder.gameLogoImageView = (RoundedImageView)
                            view.findViewById(R.id.game_logo_image);
                    listViewItemHolder.checkImageView = (ImageView)
                            view.findViewById(R.id.check_imageview);
                    listViewItemHolder.diviverView = view.findViewById(R.id.divider);
                    view.setTag(listViewItemHolder);
                }
            } else {
                listViewItemHolder = (ListViewItemHolder) view.getTag();
            }

            // The check mark is only shown in discover mode and only when the id matches the
            // stored "select_game_id", which defaults to -1.
            if (ITEM_CLICK_TYPE_DISCOVER == mItemClickType) {
                if (mSourceDataList.get(position).id == mAppDataHelper.getInt("select_game_id", -1)) {
                    listViewItemHolder.checkImageView.setVisibility(View.VISIBLE);
                } else {
                    listViewItemHolder.checkImageView.setVisibility(View.INVISIBLE);
                }
            } else {
                listViewItemHolder.checkImageView.setVisibility(View.INVISIBLE);
            }

            // Get section for selection at the position as current data
            int section = getSectionForPosition(position);
            // If current position is the first letter of the sort letters
            // then set it to visible
            if (position == getPositionForSection(section)) {
                listViewItemHolder.letterTextView.setVisibility(View.VISIBLE);
                listViewItemHolder.letterTextView.setText(mContent.sortLetter);
                listViewItemHolder.diviverView.setVisibility(View.GONE);
            } else {
                listViewItemHolder.letterTextView.setVisibility(View.GONE);
                listViewItemHolder.diviverView.setVisibility(View.VISIBLE);
            }
            listViewItemHolder.titleTextView.setText(this.mDataList.get(position).name);
            ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(
                    listViewItemHolder.gameLogoImageView,
                    R.drawable.default_icon_background,
                    R.drawable.default_icon_background);
            // The image URL is rewritten to a square of the game_icon_image_size dimension in
            // pixels before loading.
            int scaledGameIconImageSize = getResources()
                    .getDimensionPixelSize(R.dimen.game_icon_image_size);
            String scaledImgUrl = Commons.convertToScaledImgUrl(this.mDataList.get(position).img,
                    scaledGameIconImageSize, scaledGameIconImageSize);
            // Valid URLs load through the shared Volley ImageLoader, with the default icon as both
            // placeholder and error image; otherwise only the default background is set.
            if (Commons.verifyURL(scaledImgUrl)) {
                mImageLoader.get(scaledImgUrl, imageListener);
            } else {
                listViewItemHolder.gameLogoImageView.setBackgroundResource(R.drawable
                        .default_icon_background);
            }

            return view;
        }

        @Override
        public Object[] getSections() {
            return null;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns a character code, for example sort letter "b" gives 'B', which is 66.
            return mDataList.get(position).sortLetter.toUpperCase().charAt(0);
        }

        /**
         * Get the first occurrence position of {@code section}
         */
        @Override
        public int getPositionForSection(int section) {
            // Linear scan for the first row whose section matches, so each call costs O(n) and
            // getView makes one call per row it binds.
            for(int i = 0; i < getCount(); i++) {
                String sortStr = mDataList.get(i).sortLetter;
                char firstChar = sortStr.toUpperCase().charAt(0);
                if(firstChar == section){
                    return i;
                }
            }
            return -1;
        }
    }
}
