/*
 * Orders game items by sortLetter, placing "@" before every other letter, "#" after every other
 * letter, and ordering the rest by String.compareTo; for example, "@" vs "A" gives -1 and "#" vs
 * "Z" gives 1.
 */
package com.netease.gameservice.util;

import com.netease.gameservice.model.GameItem;

import java.util.Comparator;

public class PinyinComparator implements Comparator<GameItem> {
	
	@Override
	public int compare(GameItem o1, GameItem o2) {
		if (o1.sortLetter.equals(o2.sortLetter)) {
			return 0;
		} else if (o1.sortLetter.equals("@")
				|| o2.sortLetter.equals("#")) {
			return -1;
		} else if (o1.sortLetter.equals("#")
				|| o2.sortLetter.equals("@")) {
			return 1;
		} else {
			return o1.sortLetter.compareTo(o2.sortLetter);
		}
	}

}
