package com.netease.gameservice.third.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base adapter for DynamicGridView. It keeps its own copy of the items and gives each item a
 * stable id, so a cell keeps its id while it is dragged to another position.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter implements DynamicGridAdapterInterface {

    private static final int INVALID_ID = -1;

    private final Context mContext;
    private final ArrayList<Object> mItems = new ArrayList<Object>();
    /**
     * Keyed by equals/hashCode, so equal items share one id.
     */
    private final HashMap<Object, Integer> mIdMap = new HashMap<Object, Integer>();
    private final int mColumnCount;
    /**
     * Never reset, so ids given after set differ from those given before it.
     */
    private int mNextStableId = 0;

    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        mContext = context;
        mColumnCount = columnCount;
        init(items);
    }

    private void init(List<?> items) {
        for (Object item : items) {
            addStableId(item);
        }
        // Copied, so later changes to the caller's list do not show in the grid.
        mItems.addAll(items);
    }

    private void addStableId(Object item) {
        if (!mIdMap.containsKey(item)) {
            mIdMap.put(item, mNextStableId++);
        }
    }

    /** Replaces all items with a copy of items and redraws the grid. */
    public void set(List<?> items) {
        mItems.clear();
        mIdMap.clear();
        init(items);
        notifyDataSetChanged();
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final long getItemId(int position) {
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        // The id is looked up by item, not by position, so it moves with the item.
        Integer id = mIdMap.get(getItem(position));
        return id == null ? INVALID_ID : id;
    }

    @Override
    public boolean canReorder(int position) {
        return true;
    }

    /** Moves the item at originalPosition to newPosition; the items between shift by one. */
    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        // Remove, then insert: [A,B,C,D] with (0,2) gives [B,C,A,D]. A newPosition at or past the
        // count is ignored.
        if (newPosition < getCount()) {
            Object item = mItems.remove(originalPosition);
            mItems.add(newPosition, item);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getColumnCount() {
        return mColumnCount;
    }
}
