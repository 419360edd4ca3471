/*
 * Pages a ViewPager through prebuilt PlayerLayout views from the caller's list. Each view is added
 * when its page is instantiated and removed when the page is destroyed.
 */
package com.melvera.redkangaroo.family.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melvera.redkangaroo.family.view.PlayerLayout;

import java.util.List;

public class PlayerPagerAdapter extends PagerAdapter{
	private final List<PlayerLayout> players;
	public PlayerPagerAdapter(List<PlayerLayout> players){
		this.players = players;
	}
	@Override
	public Object instantiateItem(View arg0, int arg1) {
		 ((ViewPager) arg0).addView(players.get(arg1), 0);  
         // The view doubles as the page key, which matches the identity check in isViewFromObject.
         return players.get(arg1);  
	}
	@Override
	public int getCount() {
		return players.size();
	}
	@Override
	public int getItemPosition(Object object) {  
		// Forces all pages to be rebuilt on notifyDataSetChanged rather than kept at their
		// positions.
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
