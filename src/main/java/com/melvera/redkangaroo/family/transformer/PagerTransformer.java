/*
 * ViewPager calls transformPage for every page while scrolling; alpha falls linearly with distance
 * (position 0.25 gives 0.75) and stays at 0 for pages a full slot or more away.
 */
package com.melvera.redkangaroo.family.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades a page out as it slides away from the centre: position 0 is the page shown, -1 and 1 its
 * neighbours.
 */
public class PagerTransformer implements ViewPager.PageTransformer {

	@Override
	public void transformPage(View page, float position) {
		page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
	}
}
