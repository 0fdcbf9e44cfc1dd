/*
 * Pages a ViewPager over a fixed list of ready-made views, adding and removing each view by its
 * position.
 */
package com.brirebex.musicclient.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over prebuilt page views.
 */
public class AdapterHistoryPager extends PagerAdapter {

	private List<View> list;

	public AdapterHistoryPager(List<View> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's view is its own key, as instantiateItem returns the view it added.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removing the view lets instantiateItem add it again later, since a view can have only
		// one parent.
		container.removeView(list.get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(list.get(position));
		return list.get(position);
	}
}
