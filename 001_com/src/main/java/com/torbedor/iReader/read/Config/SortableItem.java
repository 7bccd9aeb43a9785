/*
 * Holds a theme entry's order, thumbnail path, key and name, and sorts entries by ascending order.
 */
package com.torbedor.iReader.read.Config;

import com.android.internal.util.Predicate;

public class SortableItem implements Comparable {
	public int order;
	public String thumbPath;
	public String themeKey;
	public String name;

	public SortableItem() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public int compareTo(Object another) {
		return compareOrder((SortableItem) another);
	}

	public int compareOrder(SortableItem si) {
		// Example: order 2 against order 5 gives -3, so 2 sorts first.
		return order - si.order;
	}
}
