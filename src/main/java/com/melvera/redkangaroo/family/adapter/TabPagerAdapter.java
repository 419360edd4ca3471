/*
 * Serves page views built by the caller: a view is added when its page appears, removed when it
 * leaves, and returned as its own key. getPageTitle reads titles by position, so titles needs at
 * least as many entries as pages.
 */
package com.melvera.redkangaroo.family.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

/**
 * Pager of ready-made page views; the tab indicator bound to the pager reads the titles.
 */
public class TabPagerAdapter extends PagerAdapter{
	private final ArrayList<View> pages;
	private final String[] titles;
	public TabPagerAdapter(ArrayList<View> pages, String[] titles){
		this.pages = pages;
		this.titles = titles;
	}
	/**
	 * These overloads receive the container as a plain View, and the cast means the container must
	 * be a ViewPager or a ClassCastException follows.
	 */
	@Override
	public Object instantiateItem(View arg0, int arg1) {
		((ViewPager) arg0).addView(pages.get(arg1), 0);
		return pages.get(arg1);
	}
	@Override
	public int getCount() {
		return pages.size();
	}
	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
	@Override
	public void destroyItem(View arg0, int arg1, Object arg2) {
		((ViewPager) arg0).removeView((View) arg2);
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}
}
