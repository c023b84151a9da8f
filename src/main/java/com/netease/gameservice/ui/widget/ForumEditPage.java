/*
 * Builds a two-grid editor for forum section titles: a draggable, deletable grid seeded with a
 * copy of recList, and a plain grid listing the titles from editList that recList lacks. initView
 * must run before any other method, since it inflates the layout, wires every listener and creates
 * both adapters. Deleting from the draggable grid appends that title to the plain grid, and
 * tapping the plain grid moves a title into the draggable grid until it holds 24. Each move,
 * reorder or click is reported through the optional callback interfaces. Edit mode starts on a
 * long press and ends on a tap outside the grid or a call to stopEdit.
 */
package com.netease.gameservice.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.R;
import com.netease.gameservice.third.dynamicgrid.CheeseDynamicAdapter;
import com.netease.gameservice.third.dynamicgrid.DynamicGridView;
import com.netease.gameservice.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class ForumEditPage extends LinearLayout {

    private static final String TAG = "ForumEditPage";

    /**
     * Draggable grid backed by mList2 through mAdapter; it stays null until initView runs.
     */
    private DynamicGridView gridView;

    private GridView mGridView;

    private LinearLayout mMainLayout;

    private RelativeLayout mOtherGridLayout;

    private CheeseDynamicAdapter mAdapter;

    private GridAdapter mAdapter2;

    /**
     * The caller's editList, kept by reference and read only to build mList3.
     */
    private ArrayList<String> mList;

    /**
     * Titles shown in the draggable grid, a copy of recList that this view reorders and appends
     * to.
     */
    private ArrayList<String> mList2;

    /**
     * Titles shown in the plain grid: those in editList with no equal entry in recList, plus
     * titles deleted from the draggable grid.
     */
    private ArrayList<String> mList3;

    private AddItemInterface mAddItemInterface;

    private RemoveItemInterface mRemoveItemInterface;

    private ItemPositionChangeInterface mItemPositionChangeInterface;

    private RelativeLayout mGridLayout;

    private TextView mLongClickHint;

    private ItemClickInterface mItemClickInterface;

    public interface AddItemInterface {
        public void addItem(String s);
    }

    public interface RemoveItemInterface {
        public void removeItem(String s);
    }

    public interface ItemPositionChangeInterface {
        public void changePosition(int oldPos, int newPos);
    }

    public interface ItemClickInterface {
        public void onItemClick(String s);
    }

    /**
     * Shows each element's toString in the item_title view of forum_edit_item; getItemId returns 0
     * for every row.
     */
    class GridAdapter extends BaseAdapter {

        private List<?> mList;

        public GridAdapter(List<?> list) {
            mList = list;
        }

        /**
         * Swaps the backing list reference and redraws; the same mList3 object is passed in again
         * after it is changed in place.
         */
        public void setData(List<?> list) {
            mList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Views are reused through the holder tag, so findViewById runs only once per
                // inflated row.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.forum_edit_item,
                        null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.build(getItem(position).toString());
            return convertView;
        }

        private class ViewHolder {
            private TextView titleText;

            private ViewHolder(View view) {
                titleText = (TextView) view.findViewById(R.id.item_title);
            }

            void build(String s) {
                titleText.setText(s);
            }
        }
    }

    public ForumEditPage(Context context, AttributeSet att) {
        super(context, att);
    }

    public ForumEditPage(Context context) {
        super(context);
    }

    /**
     * Neither list may be null; for example editList [A, B, C] and recList [B] give mList2 [B] and
     * mList3 [A, C].
     */
    public void initView(ArrayList<String> editList, ArrayList<String> recList) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.forum_edit_page_layout, this);
        gridView = (DynamicGridView) v.findViewById(R.id.dynamic_grid);
        mGridView = (GridView) v.findViewById(R.id.other_grid);
        mMainLayout = (LinearLayout) v.findViewById(R.id.edit_page_layout);
        mOtherGridLayout = (RelativeLayout) v.findViewById(R.id.rlayout_forum_other_grid);
        mGridLayout = (RelativeLayout) v.findViewById(R.id.rlayout_forum_eidt_grid);
        mLongClickHint = (TextView) v.findViewById(R.id.tv_forum_edit_long_click_hint);
        mList = editList;
        // A copy, so reorders and additions here leave the caller's recList unchanged.
        mList2 = new ArrayList<String>();
        for (int i = 0; i < recList.size(); i ++) {
            mList2.add(recList.get(i));
        }
        mList3 = new ArrayList<String>();
        // Linear search per title, so the cost grows with editList size times recList size;
        // comparison uses equals.
        for (String title : mList) {
            boolean addToRec = true;
            for (String recTitle : recList) {
                if (recTitle.equals(title)) {
                    addToRec = false;
                    break;
                }
            }
            if (addToRec) {
                mList3.add(title);
            }
        }
        // Taps on the page background, the grid container or the hint all leave edit mode, and
        // they do nothing when it is not active.
        mMainLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (isEditMode()) {
                    stopEdit();
                }
            }
        });
        mGridLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditMode()) {
                    stopEdit();
                }
            }
        });
        mLongClickHint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditMode()) {
                    stopEdit();
                }
            }
        });

        CheeseDynamicAdapter.OnDeleteInterface del = new CheeseDynamicAdapter
                .OnDeleteInterface() {

            @Override
            public void onDelete(int position) {
                // Reads the title at the deleted position before anything else happens, then hands
                // it to the listener and refreshes the plain grid.
                mList3.add(mList2.get(position));
                if (mRemoveItemInterface != null) {
                    mRemoveItemInterface.removeItem(mList2.get(position));
                }
                mAdapter2.setData(mList3);
            }
        };

        // The 4 is passed to the adapter together with the list it shows.
        mAdapter = new CheeseDynamicAdapter(getContext(), mList2, 4, del);
        gridView.setAdapter(mAdapter);
        gridView.setOnDragListener(new DynamicGridView.OnDragListener() {
            @Override
            public void onDragStarted(int position) {
                LogHelper.i(TAG, "drag started at position " + position);
            }

            @Override
            public void onDragPositionsChanged(int oldPos, int newPos) {
                Log.i(TAG, String.format("drag item position changed from %d to %d", oldPos,
                        newPos));
                // Position 0 is pinned: a drag into or out of the first cell leaves mList2
                // untouched and fires no callback.
                if (oldPos == newPos || newPos == 0 || oldPos == 0) {
                    return;
                }
                // Shifts the items between the two positions by one and drops the dragged title
                // into the gap; for example [A, B, C, D] with 1 to 3 becomes [A, C, D, B].
                String temp = mList2.get(oldPos);
                if (oldPos < newPos) {
                    for (int i = oldPos; i < newPos; i++) {
                        mList2.set(i, mList2.get(i + 1));
                    }
                } else {
                    for (int i = oldPos; i > newPos; i--) {
                        mList2.set(i, mList2.get(i - 1));
                    }
                }
                mList2.set(newPos, temp);
                if (mItemPositionChangeInterface != null) {
                    mItemPositionChangeInterface.changePosition(oldPos, newPos);
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press on the first cell never starts edit mode; it still returns true, so
                // the event counts as handled.
                if (position > 0) {
                    // The plain grid is hidden while editing and shown again by stopEdit.
                    mOtherGridLayout.setVisibility(View.INVISIBLE);
                    mAdapter.setEditing(true);
                    mAdapter.notifyDataSetChanged();
                    gridView.startEditMode(position);
                    mMainLayout.setBackgroundColor(Color.WHITE);
                }
                return true;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                if (mItemClickInterface != null) {
                    LogHelper.i(TAG, "click: " + mList2.get(position));
                    mItemClickInterface.onItemClick(mList2.get(position));
                }
            }
        });

        mAdapter2 = new GridAdapter(mList3);
        mGridView.setAdapter(mAdapter2);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Once the draggable grid holds 24 or more titles, a tap only shows the limit
            	// toast and nothing moves.
            	if (mList2.size()>=24. ) {
            		Toast.makeText(getContext(), getResources().getString(R.string.forum_section_max_limit_hint), 
            					Toast.LENGTH_SHORT).show();
            		return;
				}
                // The listener reads mList3 at the same position, so the remove must come after
                // it.
                mList2.add(mList3.get(position));
                mAdapter.set(mList2);
                if (mAddItemInterface != null) {
                    mAddItemInterface.addItem(mList3.get(position));
                }
                mList3.remove(position);
                mAdapter2.setData(mList3);
            }
        });
    }

    /**
     * Safe to call before initView, when it reports false.
     */
    public boolean isEditMode() {
        if (gridView != null) {
            return gridView.isEditMode();
        } else {
            return false;
        }
    }

    /**
     * Assumes initView has already run; it undoes the long-press changes by showing the plain grid
     * again and restoring the resource background colour.
     */
    public void stopEdit() {
        gridView.stopEditMode();
        mAdapter.setEditing(false);
        mAdapter.notifyDataSetChanged();
        mOtherGridLayout.setVisibility(View.VISIBLE);
        mMainLayout.setBackgroundColor(getResources().getColor(R.color.forum_edit_page_background));
    }

    public void setAddItemInterface(AddItemInterface addItemInterface) {
        mAddItemInterface = addItemInterface;
    }

    public void setRemoveItemInterface(RemoveItemInterface rii) {
        mRemoveItemInterface = rii;
    }

    public void setItemPositionChange(ItemPositionChangeInterface pcii) {
        mItemPositionChangeInterface = pcii;
    }

    public void setItemClickInterface(ItemClickInterface ici) {
        mItemClickInterface = ici;
    }

    /**
     * Passes the title to the adapter and redraws every cell.
     */
    public void setHighLight(String high) {
        mAdapter.setHighLight(high);
        mAdapter.notifyDataSetChanged();
    }
}
