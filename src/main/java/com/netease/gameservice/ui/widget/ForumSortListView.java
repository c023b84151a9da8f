/*
 * A LinearLayout widget that lists games in pinyin order, with a letter side bar for jumping to a
 * section and a filter text box. The constructor inflates the layout, binds the child views, sets
 * up a Volley image loader, reads a stored game id and wires the listeners. Rows appear only after
 * setDataList or loadData, which copy and sort the list, install a fresh SortAdapter and rebuild
 * the side bar letters. Side bar touches and filter edits both go through that adapter, and clicks
 * report the game id and name through OnItemClickInterface.
 */
package com.netease.gameservice.ui.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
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

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.netease.gameservice.GameServiceApplication;
import com.netease.gameservice.R;
import com.netease.gameservice.model.GameItem;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.CharacterParser;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.ImageLruCache;
import com.netease.gameservice.util.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ForumSortListView extends LinearLayout {

    /**
     * Click modes: FORUM is set in initData and makes getView draw letter headers and dividers;
     * any other value draws plain rows.
     */
    public final static int ITEM_CLICK_TYPE_SEARCH = 1;

    public final static int ITEM_CLICK_TYPE_FORUM = 2;

    public final boolean SHOW_CLEAR_EDIT_TEXT = true;

    public final boolean HIDE_CLEAR_EDIT_TEXT = false;

    public ListView mListView;

    private SideBar mSideBar;

    private TextView mDialog;

    public SortAdapter mSortAdapter;

    private ClearEditText mClearEditText;

    private CharacterParser mCharacterParser;

    private List<GameItem> mSourceDataList;

    private PinyinComparator mPinyinComparator;

    private RequestQueue mRequestQueue;

    public boolean mIsShowClearEditText = false;

    private int mItemClickType;

    private OnItemClickInterface mOnItemClickInterface;

    private Dialog mDialogWithProgressbar;

    private ListViewItemHolder mClickedItemHolder;

    private GameItem mClickedGameItem;

    private ImageLruCache mImageLruCache;

    private ImageLoader mImageLoader;

    /**
     * Game id stored under "forum_game_id", default 0; when mShowChoose is on, the row whose item
     * id equals it shows the check mark.
     */
    private int mGameId;

    private boolean mShowAllLetters = false;

    private boolean mShowChoose = false;

    /**
     * The 26 capitals plus "#"; the side bar shows these when mShowAllLetters is set, instead of
     * only the letters found in the data.
     */
    static public String[] mLetters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z", "#" };

    private AppDataHelper mAppDataHelper;

    /**
     * Order matters: the layout must be inflated before initViews looks up children, and
     * initListener attaches to views that initViews found. mSortAdapter stays null until
     * setDataList runs.
     */
    public ForumSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.forum_sort_listview, this);
        mAppDataHelper = AppDataHelper.getInstance(getContext());
        initViews();
        initData();
        initListener();
    }

    private void initViews() {
        // 实例化汉字转拼音类
        mCharacterParser = CharacterParser.getInstance();
        mPinyinComparator = new PinyinComparator();
        mSideBar = (SideBar) findViewById(R.id.sidrbar);
        mDialog = (TextView) findViewById(R.id.dialog);
        mListView = (ListView) findViewById(R.id.country_lvcountry);
        mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
        mSideBar.setTextView(mDialog);

        // The field still holds its initial false while the constructor runs, so the filter box
        // starts hidden.
        if (!mIsShowClearEditText) {
            mClearEditText.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the game list held by the application object and displays it through setDataList.
     */
    public void loadData() {
        GameServiceApplication application = (GameServiceApplication) getContext().getApplicationContext();
        List<GameItem> gameList = application.getGameList();

        setDataList(gameList);
    }

    private void initData() {
        GameServiceApplication application = (GameServiceApplication) getContext().getApplicationContext();

        mRequestQueue = application.getVolleyRequestQueue();

        mImageLruCache = ImageLruCache.getInstance(getContext());
        mImageLoader = new ImageLoader(mRequestQueue, mImageLruCache);

        mItemClickType = ITEM_CLICK_TYPE_FORUM;

        // Read once here, so later changes to the stored value appear only in a newly built view.
        mGameId = AppDataHelper.getInstance(getContext()).getInt("forum_game_id", 0);
    }

    private void initListener() {

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view != null) {
                    // The row's tag is the holder that SortAdapter.getView attached. The position
                    // indexes mSourceDataList, the full sorted list.
                    mClickedItemHolder = (ListViewItemHolder) view.getTag();
                    mClickedGameItem = mSourceDataList.get(position);

                    mOnItemClickInterface.onItemClick(mClickedGameItem.id, mClickedGameItem.name);
                }
            }
        });

        mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // The touched letter becomes a character code and is matched against each row's
                // upper-cased sortLetter; touching "c" looks for the first row whose letter starts
                // with 'C' (code 67). A result of -1 means no row has that letter, and the list
                // does not move.
                int position = mSortAdapter.getPositionForSection(s.toUpperCase().charAt(0));
                if (position != -1) {
                    mListView.setSelection(position);
                }
            }
        });

        mClearEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit, including one that clears the box, filters again starting from the
                // full source list.
                filterData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    public void setDataList(List<GameItem> dataList) {
        // The input is copied into a new list, so the sort below leaves the caller's list in its
        // original order.
        mSourceDataList = new ArrayList<GameItem>();
        for (GameItem gameItem : dataList) {
            mSourceDataList.add(gameItem);
        }

        Collections.sort(mSourceDataList, mPinyinComparator);

        mSortAdapter = new SortAdapter(getContext(), mSourceDataList);
        // The adapter already holds this list, so this call only triggers a change notification.
        mSortAdapter.updateListView(mSourceDataList);
        mListView.setAdapter(mSortAdapter);

        // Side bar letters are either the full mLetters table or each distinct sortLetter in
        // sorted order followed by "#"; items lettered A, A, C give A, C, #.
        mSideBar.mLetterStrings.clear();
        if (mShowAllLetters) {
            for (int i = 0; i < mLetters.length; ++i) {
                mSideBar.mLetterStrings.add(mLetters[i]);
            }
        } else {

            for (GameItem gameItem : mSourceDataList) {
                if (mSideBar.mLetterStrings.indexOf(gameItem.sortLetter) < 0) {
                    mSideBar.mLetterStrings.add(gameItem.sortLetter);
                }
            }
            mSideBar.mLetterStrings.add("#");
        }
        // The side bar is redrawn to show the rebuilt letter list.
        mSideBar.invalidate();
    }

    private void filterData(String filterStr) {
        List<GameItem> filterDateList = new ArrayList<GameItem>();

        // Before any data is set there is nothing to filter.
        if (mSourceDataList == null) {
            return;
        }

        if (TextUtils.isEmpty(filterStr)) {
            // An empty filter shows the full source list itself, not a copy, and the sort below
            // then reorders that list in place.
            filterDateList = mSourceDataList;
        } else {
            filterDateList.clear();
            for (GameItem sortModel : mSourceDataList) {
                String name = sortModel.name;
                // Keeps an item when its name contains the text, or when the result of getSelling
                // for the name starts with it. Both tests are case-sensitive.
                if (name.indexOf(filterStr.toString()) != -1 || mCharacterParser.getSelling(name).startsWith(filterStr.toString())) {
                    filterDateList.add(sortModel);
                }
            }
        }

        if (filterDateList != null) {
            Collections.sort(filterDateList, mPinyinComparator);
            mSortAdapter.updateListView(filterDateList);
        }
    }

    @SuppressLint("DefaultLocale")
    public String getAlpha(String str) {
        String sortStr = str.trim().substring(0, 1).toUpperCase();
        if (sortStr.matches("[A-Z]")) {
            return sortStr;
        } else {
            return "#";
        }
    }

    // //////////////////////////////////////////////////////////////////////////// ListView Holder
    // ////////////////////////////////////////////////////////////////////////////

    public class ListViewItemHolder {
        public TextView titleTextView;

        public TextView letterTextView;

        public View diviverView;

        public View dividerView2;

        public RoundedImageView gameLogoImageView;

        public ImageView checkImageView;
    }

    // //////////////////////////////////////////////////////////////////////////// Adapter
    // ////////////////////////////////////////////////////////////////////////////

    public class SortAdapter extends BaseAdapter implements SectionIndexer {
        /**
         * Held by reference; updateListView replaces it with the full or filtered list.
         */
        private List<GameItem> mDataList = null;

        private Context mContext = null;

        public SortAdapter(Context context, List<GameItem> dataList) {
            mContext = context;
            mDataList = dataList;
        }

        public void updateListView(List<GameItem> dataList) {
            mDataList = dataList;
            notifyDataSetChanged();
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

        public View getView(int position, View convertView, ViewGroup parent) {
            ListViewItemHolder listViewItemHolder;
            GameItem content = mDataList.get(position);
            // A new row is inflated only when ListView has no recycled view to pass in. Otherwise
            // the holder comes from that view's tag.
            if (convertView == null) {

                listViewItemHolder = new ListViewItemHolder();

                convertView = LayoutInflater.from(mContext).inflate(R.layout.forum_sort_listview_item, parent, false);
                if (convertView != null) {
                    listViewItemHolder.titleTextView = (TextView) convertView.findViewById(R.id.title);
                    listViewItemHolder.letterTextView = (TextView) convertView.findViewById(R.id.catalog);
                    listViewItemHolder.gameLogoImageView = (RoundedImageView) convertView.findViewById(R.id.game_logo_image);
                    listViewItemHolder.diviverView = convertView.findViewById(R.id.divider);
                    listViewItemHolder.dividerView2 = convertView.findViewById(R.id.divider2);
                    listViewItemHolder.checkImageView = (ImageView) convertView.findViewById(R.id.iv_choose_now);
                    convertView.setTag(listViewItemHolder);
                }
            } else {
                listViewItemHolder = (ListViewItemHolder) convertView.getTag();
            }

            // A row shows the letter header only when it is the first row of its letter; rows
            // lettered A, A, B show header A, then a divider, then header B.
            if (ITEM_CLICK_TYPE_FORUM == mItemClickType) {
                // 根据position获取分类的首字母的Char ascii值
                int section = getSectionForPosition(position);

                // 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
                if (position == getPositionForSection(section)) {
                    listViewItemHolder.letterTextView.setVisibility(View.VISIBLE);
                    listViewItemHolder.letterTextView.setText(content.sortLetter);
                    listViewItemHolder.diviverView.setVisibility(View.GONE);
                } else {
                    listViewItemHolder.letterTextView.setVisibility(View.GONE);
                    listViewItemHolder.diviverView.setVisibility(View.VISIBLE);
                }
                listViewItemHolder.dividerView2.setVisibility(View.GONE);
            } else {
                listViewItemHolder.letterTextView.setVisibility(View.GONE);
                listViewItemHolder.diviverView.setVisibility(View.GONE);
            }

            listViewItemHolder.titleTextView.setText(mDataList.get(position).name);

            // ///////////////////////////////////////////////////////////////////////////////////////////////
            // Game Logo
            // ///////////////////////////////////////////////////////////////////////////////////////////////
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(listViewItemHolder.gameLogoImageView, R.drawable.default_icon_background,
                    R.drawable.default_icon_background);
            int imgSize = getResources().getDimensionPixelSize(R.dimen.game_icon_image_size);
            // Asks for a copy of the image scaled to the icon dimension in pixels. URLs that fail
            // verification skip the network and show the default background.
            String scaledImgUrl = Commons.convertToScaledImgUrl(mDataList.get(position).img, imgSize, imgSize);
            if (Commons.verifyURL(scaledImgUrl)) {
                mImageLoader.get(scaledImgUrl, listener);
            } else {
                listViewItemHolder.gameLogoImageView.setBackgroundResource(R.drawable.default_icon_background);
            }

            // With mShowChoose off, the check mark's visibility is left as it is.
            if (mShowChoose) {
                GameItem item = mDataList.get(position);
                if (item.id == mGameId) {
                    listViewItemHolder.checkImageView.setVisibility(View.VISIBLE);
                } else {
                    listViewItemHolder.checkImageView.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        public int getSectionForPosition(int position) {
            // Gives the code of the upper-cased first character; a sortLetter of "b" gives 66.
            return mDataList.get(position).sortLetter.toUpperCase().charAt(0);
        }

        public int getPositionForSection(int section) {
            // Linear scan that returns the first row with a matching letter. getView calls this
            // for every bound row, so each bind costs time proportional to the list length.
            for (int i = 0; i < getCount(); i++) {
                String sortStr = mDataList.get(i).sortLetter;
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }

            return -1;
        }

        @Override
        public Object[] getSections() {
            return null;
        }
    }

    /**
     * Hides the side bar whatever value is passed. The new mode applies to rows bound after this
     * call.
     */
    public void setItemClickType(int itemClickType) {
        mItemClickType = itemClickType;
        mSideBar.setVisibility(View.GONE);
    }

    public static interface OnItemClickInterface {
        public void onItemClick(int gameId, String gameName);
    }

    public void setOnItemClickInterface(OnItemClickInterface onItemClickInterface) {
        mOnItemClickInterface = onItemClickInterface;
    }
    
    /**
     * Takes effect only on the next setDataList call, which rebuilds the side bar letters.
     */
    public void setShowAllLetters(boolean showAll) {
        mShowAllLetters = showAll;
    }

    /**
     * Takes effect only on rows bound after this call; nothing asks the list to redraw.
     */
    public void setShowChoose(boolean b) {
        mShowChoose = b;
    }
}
