/*
 * Hosts a tab host of three child fragments (ClassManageFragment, ClassShareFragment,
 * FamilyFragment) above a login prompt that shows only when no user token is stored. onCreate
 * loads the tab titles and the default preferences, and starts a UserActionTask with the current
 * user's id. createView then builds the tabs from those titles. onResume runs after the view
 * exists and shows or hides the prompt according to the saved token.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;

public class RoutineFragment extends BaseTopicFragment {
    /**
     * Default shared preferences, read on every resume for key_user_token.
     */
    private SharedPreferences preferences;
    /**
     * Login prompt container. It is assigned in createView, so onResume relies on the view having
     * been created first.
     */
    private LinearLayout notLoginView;

    public static final RoutineFragment newInstance() {
        RoutineFragment f = new RoutineFragment();
        return f;
    }

    int selectedTab;
    private FragmentTabHost tabHost;
    private String noveltyTitle;
    private String manageTitle;
    private String conversationTitle;
    private Button loginButton;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
        } else {
            if (savedInstanceState != null) {
            }
        }

        // The titles must be loaded before createView runs, because each one serves both as the
        // tab's tag and as its indicator text.
        noveltyTitle = getResources().getString(R.string.class_novelty);
        manageTitle = getResources().getString(R.string.manage_class);
        conversationTitle = getResources().getString(R.string.conversation);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // With no current user the task still starts, only with a null user id.
        UserInfo3 user = RedKangaroo.getInstance().getCurrentUser();
        if(user != null){
            new UserActionTask(user.userId, "家园互动").start();
        }else{
            new UserActionTask(null, "家园互动").start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is checked on each resume, so a token stored or removed while the fragment was
        // paused shows up in the prompt's state when it returns.
        if (preferences.getString("key_user_token", null) == null) {
            notLoginView.setVisibility(View.VISIBLE);
        }else{
            notLoginView.setVisibility(View.GONE);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = View.inflate(getActivity(), R.layout.routine, null);
        notLoginView = (LinearLayout) rootView.findViewById(R.id.not_login_view);
        loginButton = (Button) rootView.findViewById(R.id.action_login);
        loginButton.setOnClickListener(new LoginClickListener(this));
        tabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        // The child fragment manager nests the tab fragments inside this fragment, and
        // R.id.realtabcontent is the container that holds the selected tab's fragment.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);

        // Tabs appear in the order they are added, and the first tab added becomes the initially
        // selected one.
        tabHost.addTab(tabHost.newTabSpec(manageTitle).setIndicator(createTabIndicator(manageTitle)),
                ClassManageFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(noveltyTitle).setIndicator(createTabIndicator(noveltyTitle)),
                ClassShareFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(conversationTitle).setIndicator(createTabIndicator(conversationTitle)),
                FamilyFragment.class, null);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs the request code, then passes the result on to the default handling.
        Log.e("rk", "RoutineFragment -> onActivityResult: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates a fresh tab_indicator view on each call, so each tab gets its own header, and puts
     * the given text in its tv_tab view.
     */
    private final View createTabIndicator(String tabName) {
        View tabIndicator = View.inflate(getActivity(), R.layout.tab_indicator, null);

        TextView tabName_Tv = (TextView) tabIndicator.findViewById(R.id.tv_tab);
        tabName_Tv.setText(tabName);
        return tabIndicator;
    }

}
