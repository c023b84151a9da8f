/*
 * Maps a page's positions onto one category's sticker list by offset. Position p is the sticker at
 * startIndex + p, and that index is also the row id. Each row shows the sticker's thumbnail and
 * description.
 */
package com.netease.share.sticker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.netease.share.sticker.R;
import com.netease.share.sticker.model.StickerCategory;
import com.netease.share.sticker.model.StickerItem;

/**
 * One page of a category's stickers: at most EmoticonView.STICKER_PER_PAGE items from startIndex.
 */
public class StickerAdapter extends BaseAdapter {
    private Context context;
    private StickerCategory category;
    private int startIndex;

    public StickerAdapter(Context context, StickerCategory category, int startIndex) {
        this.context = context;
        this.category = category;
        this.startIndex = startIndex;
    }

    @Override
    public int getCount() {
        if (!category.hasStickers()) {
            return 0;
        }
        int left = category.getStickers().size() - startIndex;
        // With 30 stickers and startIndex 24, left is 6, so the page shows min(6,
        // STICKER_PER_PAGE) rows. A startIndex past the end makes left negative, and max turns
        // that into 0 rows.
        return Math.max(0, Math.min(left, EmoticonView.STICKER_PER_PAGE));
    }

    @Override
    public Object getItem(int position) {
        // Callers stay below getCount, so startIndex + position stays inside the sticker list.
        return category.getStickers().get(startIndex + position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the sticker's index in the whole category, so ids differ from page to page.
        return startIndex + position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and only a missing one is inflated.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.sticker_picker_view, null);
        }
        StickerItem item = (StickerItem) getItem(position);
        StickerThumbImageView thumb = (StickerThumbImageView) view.findViewById(R.id.sticker_thumb_image);
        TextView desc = (TextView) view.findViewById(R.id.sticker_desc_label);
        // Items of the latest list come from several categories, so each uses its own.
        thumb.loadImage(item.getCategory(), item.getName());
        desc.setText(item.getDesc());
        return view;
    }
}
