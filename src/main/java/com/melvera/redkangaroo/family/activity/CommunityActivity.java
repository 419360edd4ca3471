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
import com.melvera.redkangaroo.family.topic.FavoriteTopicsFragment;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;

/**
 * Hosts two topic tabs, all and favorites, in a FragmentTabHost.
 */
public class CommunityActivity extends FragmentActivity implements
		View.OnClickListener {

	public static final CommunityActivity create() {
		return new CommunityActivity();
	}

	private ImageButton backButton;

	// 全部与收藏Tab对应的标签
	private FragmentTabHost tabHost;
	private String allTopicTitle;
	private String favoriteTopicTitle;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * tabIndex is never read here.
	 */
	int tabIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.community_layout);

		backButton = (ImageButton) findViewById(R.id.action_back);
		backButton.setOnClickListener(this);

		allTopicTitle = getResources().getString(R.string.all_topic);
		favoriteTopicTitle = getResources().getString(R.string.topic_favorite);

		UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
		if (user != null)
			new UserActionTask(user.userId, "妈妈社区").start();
		else
			new UserActionTask(null, "妈妈社区").start();

		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before addTab. The content id is the container the tab fragments are
		// placed in.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		// The localized title is also the tab tag, so the two titles must differ.
		tabHost.addTab(
				tabHost.newTabSpec(allTopicTitle).setIndicator(
						createTabIndicator(allTopicTitle)),
				AllTopicFragment.class, null);
		tabHost.addTab(
				tabHost.newTabSpec(favoriteTopicTitle).setIndicator(
						createTabIndicator(favoriteTopicTitle)),
				FavoriteTopicsFragment.class, null);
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
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates a tab label view with no parent; the tab host attaches it.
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
