/*
 * Adapts a list to rows of one layout: getView hands position, convertView and the layout id to
 * SelectImageViewHolder.get, passes that holder with the item to the subclass's convert, and
 * returns the holder's root view. mDatas is the caller's list reference itself, so edits to it
 * show after notifyDataSetChanged.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over a List<T> whose rows all use one layout; subclasses fill a row in convert
 * through the row's SelectImageViewHolder.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

    protected LayoutInflater mInflater;
    protected Context mContext;
    protected List<T> mDatas;
    /**
     * Every row is built from this one layout id, fixed at construction.
     */
    protected final int mItemLayoutId;

    public CommonAdapter(Context context, List<T> mDatas, int itemLayoutId) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.mDatas = mDatas;
        this.mItemLayoutId = itemLayoutId;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is passed on, so whether a row is reused is decided inside
        // SelectImageViewHolder.get.
        SelectImageViewHolder viewHolder = SelectImageViewHolder.get(mContext, convertView, parent,
                mItemLayoutId, position);
        convert(viewHolder, getItem(position), position);
        return viewHolder.getConvertView();
    }

    /**
     * Called for each getView with the holder for that row; whatever it sets is what the row
     * shows.
     */
    public abstract void convert(SelectImageViewHolder helper, T item, int positon);
}
