/*
 * Serves each fragment's root view as a ViewPager page and uses the view itself as the page key,
 * so isViewFromObject is an identity check.
 */
package com.torbedor.iReader.message.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.ui.fragment.MessageBaseFragment;

import java.util.List;

public class MessagePagerAdapter extends PagerAdapter  {

	private MessageBaseFragment fragment;
	private List<MessageBaseFragment> fragments;

	public MessagePagerAdapter (List<MessageBaseFragment> fragments) {
		this.fragments = fragments;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Page titles come from each fragment's group type.
		return fragments.get(position).getGroupType();
	}

	/**
	 * adapter填充ViewPager页面对象时调用
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view =  fragments.get(position).getView();
		// Adding a view that already has a parent throws; the error is only printed, and the view
		// is still returned.
		try {
			container.addView(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup v, int position, Object object)  {
		// A null key means nothing was added for this page.
		if(object == null)return;
		v.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View v, Object object) {
		return v == object;
	}
}
