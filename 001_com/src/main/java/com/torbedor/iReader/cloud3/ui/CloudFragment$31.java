/*
 * Scroll listener for a CloudFragment list that hides the tab strip on upward scrolls, shows it on
 * downward ones, and remembers the last direction (0 up, 1 down, -1 none yet) so a fling can
 * reapply it.
 */
package com.torbedor.iReader.cloud3.ui;

import android.view.View;
import android.widget.AbsListView;

class CloudFragment$31 extends CloudFragment.ScrollDirectionListener {
	final CloudFragment fragment;

	private int direction;

	CloudFragment$31(CloudFragment cloudfragment, int i) {
		cloudfragment.super(i);
		fragment = cloudfragment;
		direction = -1;
	}

	@Override
	void onScrollUp() {
		direction = 0;
		fragment.hideTabStrip();
	}

	@Override
	void onScrollDown() {
		direction = 1;
		fragment.showTabStrip();
	}

	@Override
	public void onScrollStateChanged(AbsListView abslistview, int i) {
		// States 1 and 2 are AbsListView's touch-scroll and fling states; both hide the keyboard.
		switch (i) {
		case 1:
			fragment.hideKeyboard();
			break;
		case 2:
			fragment.hideKeyboard();
			if (direction == 0)
				fragment.hideTabStrip();
			else if (direction == 1)
				fragment.showTabStrip();
			break;

		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView abslistview, int i, int j, int k) {
		super.onScroll(abslistview, i, j, k);
		// i is the first visible position; when item 0's view sits at top 0 the list is fully
		// scrolled up, so the strip is shown.
		if (i == 0 && abslistview != null) {
			View view = abslistview.getChildAt(i);
			if (view != null && view.getTop() == 0)
				fragment.showTabStrip();
		}
	}
}
