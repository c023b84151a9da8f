package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.gameservice.util.ImageNativeLoader;

/**
 * Holds one row of a CommonAdapter and caches the views found in it by id.
 */
public class SelectImageViewHolder {

    private final SparseArray<View> mViews;
    private View mConvertView;

    private SelectImageViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        mViews = new SparseArray<View>();
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    /** The holder kept in convertView, or a new row inflated from layoutId. */
    public static SelectImageViewHolder get(Context context, View convertView, ViewGroup parent,
            int layoutId, int position) {
        if (convertView == null) {
            return new SelectImageViewHolder(context, parent, layoutId, position);
        }
        return (SelectImageViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return mConvertView;
    }

    public View getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return view;
    }

    public SelectImageViewHolder setText(int viewId, String text) {
        TextView view = (TextView) getView(viewId);
        view.setText(text);
        return this;
    }

    /** Shows the local picture at path in the ImageView viewId, decoded off the UI thread. */
    public SelectImageViewHolder setImageByUrl(int viewId, String path) {
        ImageNativeLoader.getInstance(3, ImageNativeLoader.Type.LIFO).loadImage(path,
                (ImageView) getView(viewId));
        return this;
    }

    public SelectImageViewHolder setImageViewVisibility(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
        return this;
    }
}
