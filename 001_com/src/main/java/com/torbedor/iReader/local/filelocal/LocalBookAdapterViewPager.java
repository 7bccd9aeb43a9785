/*
 * Shows a fixed list of prebuilt page views in a ViewPager: instantiateItem adds the page for a
 * position to the container and returns that view as the page key, isViewFromObject compares keys
 * by identity, and destroyItem removes the view again.
 */
package com.torbedor.iReader.local.filelocal;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;

import java.util.List;

public class LocalBookAdapterViewPager extends PagerAdapter {

	private List<View> pages;

	public LocalBookAdapterViewPager(List<View> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages == null ? 0 : pages.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View itemView = pages.get(position);
		container.removeView(itemView);
	}

	@Override
	public int getItemPosition(Object object) {
		// The inherited result keeps pages where they are, so notifyDataSetChanged does not
		// rebuild them.
		return super.getItemPosition(object);
	}

	/**
	 * 此方法用来显示tab上的名字
	 */
	@Override
	public CharSequence getPageTitle(int position) {
		// Positions past 1 get an empty title.
		switch (position) {
		case 0:
			return APP.getString(R.string.local_book_bar_menu_right);
		case 1:
			return APP.getString(R.string.local_book_bar_menu_left);
		default:
			return "";
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(pages.get(position));
		return pages.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

}
