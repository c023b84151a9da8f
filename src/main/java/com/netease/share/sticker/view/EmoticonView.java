/*
 * Drives the shared ViewPager and its page-dot strip for either the emojis or one sticker
 * category; a null category means emoji mode. Switching mode or category recomputes pageCount, has
 * the adapter rebuild every page, and resets to page 0 with fresh dots. Each page is a GridView
 * whose click listener combines the pager's current page and the cell position into an absolute
 * index, then reports emoji text, "/DEL" or a sticker to the listener.
 */
package com.netease.share.sticker.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.netease.share.sticker.R;
import com.netease.share.sticker.model.EmojiUtil;
import com.netease.share.sticker.model.StickerCategory;
import com.netease.share.sticker.model.StickerItem;
import com.netease.share.sticker.model.StickerManager;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.List;

/**
 * 显示各类表情的view
 */
public class EmoticonView {
    /**
     * 27 emojis plus the delete cell fill four rows of the seven-column grid.
     */
    public static final int EMOJI_PER_PAGE = 27;
    /**
     * Two rows of the four-column sticker grid.
     */
    public static final int STICKER_PER_PAGE = 8;
    private int pageCount;
    private int pageCurrent;
    private StickerCategory category; //如果这个字段有值，表示在显示贴纸，否则显示emoji

    private Context context;
    private ViewPager emotPager;

    private LinearLayout layoutBottom;
    private IEmojiSelectedListener listener;

    /**
     * Holds the helper of the most recently instantiated sticker page only.
     */
    private StickerPreviewHelper preview; //贴纸放大预览帮助类

    public EmoticonView(Context context, IEmojiSelectedListener listener, ViewPager curPage,
                        LinearLayout layoutBottoms) {
        // Grids and dots created later use the application context rather than the one passed in.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.layoutBottom = layoutBottoms;
        this.emotPager = curPage;

        this.emotPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setCurPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // pagerAdapter comes from a field initializer, which Java runs before this constructor
        // body, so it is set here.
        this.emotPager.setAdapter(pagerAdapter);
        this.emotPager.setOffscreenPageLimit(1);
        // Starts in emoji mode; showEmojis returns here only after stickers were shown.
        showEmojiGridView();
    }

    public void showStickers(StickerCategory category) {
        this.category = category;
        showStickerGridView();
    }

    public void showEmojis() {
        // Does nothing when already in emoji mode, leaving the current page as it is.
        if (category != null) {
            category = null;
            showEmojiGridView();
        }
    }

    public void hideEmojisToast() {
        if (preview != null) preview.hidePreview();

    }

    private AdapterView.OnItemClickListener stickerListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            pageCurrent = emotPager.getCurrentItem();
            // E.g. position 3 on page 2 is sticker 3 + 2 × 8 = 19; cells past the category's list
            // are ignored.
            int index = position + pageCurrent * STICKER_PER_PAGE;
            if (index >= category.getStickers().size()) {
                Log.i("sticker", "index " + index + " larger than size " +
                        category.getStickers().size());
                return;
            }
            if (listener != null) {
                StickerItem item;
                StickerCategory category = EmoticonView.this.category;
                StickerManager manager = StickerManager.getInstance();
                List<StickerItem> stickers = category.getStickers();
                item = stickers.get(index);
                // Picking from a real category records the sticker as recently used; picking from
                // the latest list instead looks up the item's owning category, whose fullUrl
                // builds the icon URL. If that lookup returns null, nothing is reported.
                if (!EmoticonView.this.category.getName().equals("latest")) {
                    manager.addLatestUsedSticker(stickers.get(index));
                } else {
                    category = manager.getCategory(item.getCategory());
                }
                if (category != null) {
                    String iconUrl = category.fullUrl(item.getName());
                    String desc = item.getDesc();
                    listener.onStickerSelected(item.getIdentifier(), iconUrl, desc);
                }
            }
        }
    };

    public AdapterView.OnItemClickListener emojiListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            pageCurrent = emotPager.getCurrentItem();
            // E.g. position 5 on page 1 is emoji 32. The last slot of a page, or any slot at or
            // past the emoji count, is the delete key; text is fetched by the item id, which
            // EmojiAdapter sets to the same absolute index.
            int index = position + pageCurrent * EMOJI_PER_PAGE;
            if (listener != null) {
                int emojiCount = EmojiUtil.getDisplayCount();
                if (position != EMOJI_PER_PAGE && index < emojiCount) {
                    String text = EmojiUtil.getDisplayText((int) id);
                    listener.onEmojiSelected(text);
                } else {
                    listener.onEmojiSelected("/DEL");
                }
            }
        }
    };

    private EmoticonViewPaperAdapter pagerAdapter = new EmoticonViewPaperAdapter();

    private class EmoticonViewPaperAdapter extends PagerAdapter {
        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            // Reports at least one page even when pageCount is 0.
            return pageCount == 0 ? 1 : pageCount;
        }

        //加载数据到pager里面去
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View layout;
            // Page content follows the mode at the moment the page is built.
            if (category == null) {
                GridView gridView = new GridView(context);
                gridView.setOnItemClickListener(emojiListener);
                EmojiAdapter adapter = new EmojiAdapter(context, position * EMOJI_PER_PAGE );
                gridView.setAdapter(adapter);
                gridView.setNumColumns(7);
                gridView.setHorizontalSpacing(5);
                gridView.setVerticalSpacing(5);
                gridView.setGravity(Gravity.CENTER);
                gridView.setSelector(R.drawable.bg_emoji_selector);
                container.addView(gridView);
                layout = gridView;
            } else {
                GridView gridView = new GridView(context);
                gridView.setPadding(10, 0, 10, 0);
                gridView.setOnItemClickListener(stickerListener);
                StickerAdapter adapter = new StickerAdapter(context, category, position *
                        STICKER_PER_PAGE);
                gridView.setAdapter(adapter);
                gridView.setNumColumns(4);
                gridView.setHorizontalSpacing(5);
                gridView.setGravity(Gravity.CENTER);
                gridView.setSelector(R.drawable.bg_emoji_selector);
                container.addView(gridView);
                layout = gridView;
                //在贴纸页中滑动的时候，以浮动菜单方式显示放大预览
                preview = new StickerPreviewHelper(context,gridView,emotPager, category, position * STICKER_PER_PAGE);
            }
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View layout = (View) object;
            container.removeView(layout);
        }

        @Override
        public int getItemPosition(Object obj) {
            // Every existing page counts as gone on notifyDataSetChanged, so switching between
            // emojis and categories rebuilds all pages instead of reusing old grids.
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Rebuilds all pageCount dots each time, marking only the given page; runs on every page
     * change and on reset.
     */
    private void setCurPage(int position) {
        layoutBottom.removeAllViews();
        // 动态添加点,每次都要添加
        for (int i = 0; i < pageCount; i++) {
            ImageView imgCur = new ImageView(context);
            imgCur.setId(i);
            if (i == position) {
                imgCur.setBackgroundResource(R.drawable.moon_page_selected);
            } else {
                imgCur.setBackgroundResource(R.drawable.moon_page_unselected);
            }
            layoutBottom.addView(imgCur);
            // The cast holds because LinearLayout.addView assigns LinearLayout params.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imgCur
                    .getLayoutParams();
            layoutParams.width = ScreenUtil.dip2px(6);
            layoutParams.height = ScreenUtil.dip2px(6);
            layoutParams.leftMargin = ScreenUtil.dip2px(5);
            layoutParams.rightMargin = ScreenUtil.dip2px(5);
            imgCur.setLayoutParams(layoutParams);
        }
    }

    private void showEmojiGridView() {
        // E.g. 60 emojis give ceil(60 / 27) = 3 pages; delete cells are not counted.
        pageCount = (int) Math.ceil(EmojiUtil.getDisplayCount() / (float) EMOJI_PER_PAGE);
        pagerAdapter.notifyDataSetChanged();
        resetPager();
    }

    private void showStickerGridView() {
        // A category without stickers still gets one page.
        if (category.hasStickers()) {
            List<StickerItem> list = category.getStickers();
            pageCount = (int) Math.ceil(list.size() / (float) STICKER_PER_PAGE);
        } else {
            pageCount = 1;
        }

        pagerAdapter.notifyDataSetChanged();
        resetPager();
    }

    private void resetPager() {
        // Dots are drawn directly because pageCount may have changed while the pager stays at page
        // 0.
        setCurPage(0);
        emotPager.setCurrentItem(0, false);
    }
}
