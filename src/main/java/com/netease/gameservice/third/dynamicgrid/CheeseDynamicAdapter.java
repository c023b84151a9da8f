/*
 * Binds grid cells that each show one item's string form as a title, plus a delete icon for edit
 * mode. Editing and highlight state are plain fields read during getView, so setEditing and
 * setHighLight change nothing on screen until cells are bound again. Tapping a cell's delete icon
 * first reports the position through OnDeleteInterface. It then removes that entry from the same
 * list handed to the constructor and passes the list to set.
 */
package com.netease.gameservice.third.dynamicgrid;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.gameservice.R;

import java.util.List;

public class CheeseDynamicAdapter extends BaseDynamicGridAdapter {

	/**
	 * deleteInterface must not be null, because it is invoked on every delete tap.
	 */
	public CheeseDynamicAdapter(Context context, List<?> items, int columnCount, OnDeleteInterface deleteInterface) {
		super(context, items, columnCount);
        mList = items;
        mDeleteInterface = deleteInterface;
	}

	private boolean mEditing;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CheeseViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_edit_item_dynamic, null);
			holder = new CheeseViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CheeseViewHolder) convertView.getTag();
        }
		// Position 0 never shows the delete icon, so the first item cannot be removed from here.
		if (mEditing && position != 0) {
			holder.image.setVisibility(View.VISIBLE);
		} else {
			holder.image.setVisibility(View.GONE);
		}
        holder.build(getItem(position).toString());
        // Matching uses toString equality, and a null highlight title matches nothing.
        if (getItem(position).toString().equals(mHighLightTitle)) {
        	holder.titleText.setBackgroundResource(R.drawable.forum_edit_item_red_selector);
        	holder.titleText.setTextColor(Color.WHITE);
		} else {
			holder.titleText.setBackgroundResource(R.drawable.forum_edit_item_selector);
			holder.titleText.setTextColor(getContext().getResources().getColor(R.color.forum_edti_item_text_color));
		}

		// The listener is replaced on every bind, so the captured position is that of the row last
		// bound to this recycled view.
		holder.image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// The listener runs while the item is still in mList; removal happens only
            	// afterwards.
            	mDeleteInterface.onDelete(position);
                delete(position);
            }
        });

        return convertView;
	}
	
	public void setEditing(boolean isEditing) {
		mEditing = isEditing;
	}

    private List<?> mList;

    private void delete(int position) {
        mList.remove(position);
        set(mList);
    }

	private class CheeseViewHolder {

		private CheeseViewHolder(View view) {
			titleText = (TextView) view.findViewById(R.id.item_title);
			image = (ImageView) view.findViewById(R.id.item_delete);
		}
		
		void build(String title) {
			titleText.setText(title);
		}
		
		private ImageView image;
		
		private TextView titleText;
	}
	
	public interface OnDeleteInterface {
		public void onDelete(int position);
	}

	private OnDeleteInterface mDeleteInterface;

	private String mHighLightTitle;
	
	public void setHighLight(String title) {
		mHighLightTitle = title;
	}
}
