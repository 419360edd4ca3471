/*
 * Builds a six-tab community screen in which each tab's tag and label come from one localized
 * string. FragmentTabHost creates the listed fragment class when its tab is chosen and places it
 * in realtabcontent. onCreate also records the visit as a user action, and the back button only
 * finishes the activity. Results delivered to this activity are logged and then passed to the
 * superclass.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.topic.AllTopicFragment;
import com.melvera.redkangaroo.family.topic.AllTopicsFragment;
import com.melvera.redkangaroo.family.topic.FavoriteTopicsFragment;
import com.melvera.redkangaroo.family.topic.MyTopicFragment;
import com.melvera.redkangaroo.family.topic.TopicListFragment;
import com.melvera.redkangaroo.family.topic.TopicListFragment3;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;

/**
 * Hosts the topic tabs, all, favorites, mine and the brand and expert lists, in a FragmentTabHost.
 */
public class CommunityActivity extends FragmentActivity implements
		View.OnClickListener {

	public static final CommunityActivity create() {
		return new CommunityActivity();
	}

	private ImageButton backButton;

	// 全部与收藏Tab对应的标签
	private FragmentTabHost tabHost;
	/**
	 * Read once in onCreate; each string serves both as a tab tag and as that tab's visible label.
	 */
	private String allTopicTitle;
	private String favoriteTopicTitle;
	private String myTopicTitle;
	private String babyTopicTitle;
	private String toddlerTopicTitle;
	private String expertTopicTitle;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	int tabIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.community_layout);

		backButton = (ImageButton) findViewById(R.id.action_back);
		backButton.setOnClickListener(this);

		allTopicTitle = getResources().getString(R.string.all_topic);
		favoriteTopicTitle = getResources().getString(R.string.topic_favorite);
		myTopicTitle = getResources().getString(R.string.my_activity);
		babyTopicTitle = getResources().getString(R.string.topic_baby_pictorial);
		toddlerTopicTitle = getResources().getString(R.string.topic_toddler_pictorial);
		expertTopicTitle = getResources().getString(R.string.topic_expert);

		// Records the visit as a user action; with no current user the id is null.
		UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
		if (user != null)
			new UserActionTask(user.userId, "妈妈社区").start();
		else
			new UserActionTask(null, "妈妈社区").start();

		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before any addTab call; R.id.realtabcontent is the container where the
		// chosen tab's fragment is placed.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		// The localized title is also the tab tag, so the titles must differ.
		tabHost.addTab(
				tabHost.newTabSpec(allTopicTitle).setIndicator(
						createTabIndicator(allTopicTitle)),
				AllTopicFragment.class, null);
		// Tabs appear in the order they are added, and the first one added is the one shown at
		// start.
		tabHost.addTab(
				tabHost.newTabSpec(favoriteTopicTitle).setIndicator(
						createTabIndicator(favoriteTopicTitle)),
				FavoriteTopicsFragment.class, null);
		tabHost.addTab(
				tabHost.newTabSpec(myTopicTitle).setIndicator(
						createTabIndicator(myTopicTitle)),
				MyTopicFragment.class, null);
		tabHost.addTab(
				tabHost.newTabSpec(babyTopicTitle).setIndicator(
						createTabIndicator(babyTopicTitle)),
				AllTopicsFragment.class, null);
		tabHost.addTab(
				tabHost.newTabSpec(toddlerTopicTitle).setIndicator(
						createTabIndicator(toddlerTopicTitle)),
				TopicListFragment.class, null);
		tabHost.addTab(
				tabHost.newTabSpec(expertTopicTitle).setIndicator(
						createTabIndicator(expertTopicTitle)),
				TopicListFragment3.class, null);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_back:
			finish();
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("rk", "RoutineFragment -> onActivityResult: " + requestCode);
		// Calling super lets FragmentActivity deliver the result to the fragment that started the
		// request.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates a fresh indicator for each tab with no parent; the tab host attaches it, and tv_tab
	 * receives the title.
	 */
	private final View createTabIndicator(String title) {
		final View indicator = View.inflate(this,
				R.layout.tab_indicator, null);
		final TextView label = (TextView) indicator
				.findViewById(R.id.tv_tab);
		label.setText(title);
		return indicator;
	}
}
