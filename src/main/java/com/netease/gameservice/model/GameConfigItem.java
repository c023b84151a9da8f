/*
 * Plain config entry with public fields, plus a comparator that sorts entries by order.
 */
package com.netease.gameservice.model;

import java.util.Comparator;

public class GameConfigItem {
	public int id;
	public String name;
	public String tips;
	public String img;
	public int order;
	public String link;
	public String template;

	public static class MyComparator implements Comparator<GameConfigItem> {

		@Override
		public int compare(GameConfigItem lhs, GameConfigItem rhs) {
			// Orders entries by ascending order. For example, orders 3, 1, 2 sort to 1, 2, 3, and
			// ties compare as 0.
			return lhs.order < rhs.order ? -1 : (lhs.order > rhs.order) ? 1 : 0;
		}

	}
}
