/*
 * Stand-in for jfeinstein10's SlidingFragmentActivity (com.jeremyfeinstein.slidingmenu.lib.app), which
 * no registry serves: a FragmentActivity whose window holds a SlidingMenu, with the activity's content
 * view in front and its behind view as the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu slidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSlidingMenu();
	}

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
		}
		return slidingMenu;
	}

	private void attachSlidingMenu() {
		if (getSlidingMenu().getParent() == null) {
			super.setContentView(slidingMenu, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, null);
	}

	/**
	 * params goes unused here; the view always fills the front layer.
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getSlidingMenu().setContent(view);
		attachSlidingMenu();
	}

	/**
	 * Optional here; the library's activity throws IllegalStateException after onCreate when no
	 * behind view was set.
	 */
	public void setBehindContentView(View view) {
		getSlidingMenu().setMenu(view);
		attachSlidingMenu();
	}

	/** Opens the menu when it is closed, closes it when it is open. */
	public void toggle() {
		getSlidingMenu().toggle();
	}
}
