/*
 * Feeds a ViewPager from a fixed list of prebuilt PageLayout views. A view is attached when its
 * page is instantiated and detached when the page is destroyed, and the view itself serves as the
 * page key.
 */
package com.melvera.redkangaroo.family.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melvera.redkangaroo.family.view.PageLayout;

import java.util.List;

public class PageLayoutPagerAdapter extends PagerAdapter{
	private final List<PageLayout> pages;
	public PageLayoutPagerAdapter(List<PageLayout> pages){
		this.pages = pages;
	}
	/**
	 * The view is inserted at child index 0, and that same instance is returned as the key checked
	 * by isViewFromObject.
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
	public int getItemPosition(Object object) {  
		// POSITION_NONE rebuilds every page after notifyDataSetChanged, so changes to the list
		// appear.
		return PagerAdapter.POSITION_NONE;  
	} 
	 @Override
	public void destroyItem(View arg0, int arg1, Object arg2) {
		 ((ViewPager) arg0).removeView((View) arg2);
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == ((View) arg1);
	}
}
