/*
 * The caller creates the page views and they are kept for the adapter's life, so one view is added
 * and removed again as its page enters and leaves the pager.
 */
package com.melvera.redkangaroo.family.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The first-run introduction pages, shown in list order; each page view is its own key.
 */
public class IntroPagerAdapter extends PagerAdapter {
	private final ArrayList<View> pages;

	public IntroPagerAdapter(ArrayList<View> pages) {
		this.pages = pages;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(pages.get(position), 0);
		// The same view is returned as the key, so destroyItem and isViewFromObject can match it
		// by identity.
		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
