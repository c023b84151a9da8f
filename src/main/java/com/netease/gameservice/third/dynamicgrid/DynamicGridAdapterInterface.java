/*
 * Contract for reorderable grids: per-position reorder permission, moving an item, and column
 * count.
 */
package com.netease.gameservice.third.dynamicgrid;

public interface DynamicGridAdapterInterface {
	boolean canReorder(int pos);
    void reorderItems(final int originalPosition, final int newPosition);
    int getColumnCount();

}
