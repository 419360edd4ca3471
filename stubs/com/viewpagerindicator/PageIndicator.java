/*
 * Stand-in for ViewPagerIndicator's PageIndicator (com.viewpagerindicator), whose served apklib does
 * not compile against Android 35: what both indicators share, a ViewPager followed page by page.
 */
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * The library's interface also has setViewPager with an initial position and notifyDataSetChanged,
 * which this one lacks.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

	/** Follows the pager: its pages, and the page it shows. */
	void setViewPager(ViewPager view);

	/** Shows the given page in the pager and marks it. */
	void setCurrentItem(int item);

	/** The pager's page changes are handed on to this listener. */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
