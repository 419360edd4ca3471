/*
 * Hosts six topic lists as tabs of a child FragmentTabHost, using each tab's title string both as
 * its tag and as its indicator text. onCreate loads those titles and logs a visit through
 * UserActionTask. createView then builds the host and adds the six tabs in a fixed order.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;

/**
 * Community screen: "all topics", "favorites", "mine" and the brand and expert lists as tabs, all
 * hosted in a child FragmentTabHost.
 */
public class CommunityFragment extends BaseTopicFragment {

    /**
     * Takes no arguments, so the args branch in onCreate receives a null Bundle on a fresh
     * instance.
     */
    public static final CommunityFragment newInstance() {
        CommunityFragment f = new CommunityFragment();
        return f;
    }

    int tabSelection;
    /**
     * Assigned in createView, so it is null until the view is created; tab tags are the title
     * strings loaded in onCreate.
     */
    private FragmentTabHost tabHost;
    private String allTitle;
    private String favoriteTitle;
    private String myTitle;
    private String babyTitle;
    private String toddlerTitle;
    private String expertTitle;


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
        } else if (savedInstanceState != null) {
        }

        // Titles are read here, before createView runs, because they double as tab tags and
        // indicator text; the strings must differ or the tabs share a tag.
        allTitle = getResources().getString(R.string.all_topic);
        favoriteTitle = getResources().getString(R.string.topic_favorite);
        myTitle = getResources().getString(R.string.my_activity);
        babyTitle = getResources().getString(R.string.topic_baby_pictorial);
        toddlerTitle = getResources().getString(R.string.topic_toddler_pictorial);
        expertTitle = getResources().getString(R.string.topic_expert);

        // Records a visit under a fixed label, with the signed-in user's id or null when no user
        // is stored. A new task starts on each onCreate, including re-creation after a
        // configuration change.
        UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
        if (currentUser != null) {
            new UserActionTask(currentUser.userId, "\u5988\u5988\u793e\u533a").start();
        } else {
            new UserActionTask(null, "\u5988\u5988\u793e\u533a").start();
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = View.inflate(getActivity(), R.layout.community, null);
        tabHost = (FragmentTabHost) root.findViewById(android.R.id.tabhost);
        // setup must run before any addTab call. The child fragment manager nests the tab
        // fragments inside this fragment, and R.id.realtabcontent is the container they are
        // swapped into.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        // Tabs keep the order they are added in, and the first tab added becomes the selected tab
        // when the screen opens.
        tabHost.addTab(tabHost.newTabSpec(allTitle)
                        .setIndicator(createTabIndicator(allTitle)),
                AllTopicFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(favoriteTitle)
                        .setIndicator(createTabIndicator(favoriteTitle)),
                FavoriteTopicsFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(myTitle)
                        .setIndicator(createTabIndicator(myTitle)),
                MyTopicFragment.class, null);
        // AllTopicsFragment here is a separate class from the AllTopicFragment used by the first
        // tab.
        tabHost.addTab(tabHost.newTabSpec(babyTitle)
                        .setIndicator(createTabIndicator(babyTitle)),
                AllTopicsFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(toddlerTitle)
                        .setIndicator(createTabIndicator(toddlerTitle)),
                TopicListFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(expertTitle)
                        .setIndicator(createTabIndicator(expertTitle)),
                TopicListFragment3.class, null);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only logs the request code before the base class handles the result; this fragment adds
        // no handling of its own.
        Log.e("rk", "RoutineFragment -> onActivityResult: " + requestCode);
        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Inflates a new view on each call with no parent, because each tab needs its own indicator
     * view; one view cannot be shared between tabs.
     */
    private final View createTabIndicator(String title) {
        View root = View.inflate(getActivity(), R.layout.tab_indicator, null);
        TextView tv = (TextView) root.findViewById(R.id.tv_tab);
        tv.setText(title);

        return root;
    }


}
