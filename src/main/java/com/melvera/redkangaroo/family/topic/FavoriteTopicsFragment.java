/*
 * Shows the signed-in user's favorite topics as a pull-to-refresh list, eight rows per page, and
 * lets each row toggle its favorite state or open a comment screen. Requests are built as bundles
 * and sent as messages. Replies come back to UiHandler on the main thread, which routes them by
 * message code and request code to the result handlers. Those handlers parse the JSON reply, merge
 * rows into the topics list that TopicListAdapter reads directly, advance the page counter, and
 * switch between the list, empty and error views. The user token is read from default shared
 * preferences before each fetch, and login-style replies store a new token there before reloading.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.activity.LoginDialogActivity;
import com.melvera.redkangaroo.family.activity.TopicCommentSendActivity;
import com.melvera.redkangaroo.family.adapter.ThemeActionHelper;
import com.melvera.redkangaroo.family.model.Post;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.DateFormatter;
import com.melvera.redkangaroo.family.view.NestedGridView;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the paging state (page, lastPage, refreshFromTop) that the request builders, the pull task
 * and the result handler all share.
 */
public class FavoriteTopicsFragment extends BaseTopicFragment implements View.OnClickListener {
    // -----------------------------------------------------------------------
    // Class Constants
    // -----------------------------------------------------------------------
    public static final String className = FavoriteTopicsFragment.class.getCanonicalName();

    /**
     * Cached user token, null when nobody is signed in. It is re-read from preferences before each
     * list fetch and before each row action in the adapter, and collectTopic and uncollectTopic
     * send it as it stands.
     */
    String token;

    // -----------------------------------------------------------------------
    // Private Constants
    // -----------------------------------------------------------------------
    private final int[] requestCodes = new int[]
            {141, 117,
                    118, 172};

    // -----------------------------------------------------------------------
    // Private Members
    // -----------------------------------------------------------------------
    private ServiceConnection serviceConnection = new MessageServiceConnection(className, requestCodes);

    private PullToRefreshListView topicList;
    private ViewStub loadingStub;
    private LinearLayout loadingView;
    private LinearLayout notLoginView;
    private Button loginButton;
    private LinearLayout emptyView;
    private LinearLayout errorView;
    private Button refreshButton;
    private TopicListAdapter adapter;
    private SharedPreferences preferences;
    /**
     * Next page number to request, 1-based. It is reset to 1 on a refresh and incremented only
     * after a successful reply.
     */
    private int page = 1;
    /**
     * Set when a reply holds fewer themes than the page size; it is read only to decide whether to
     * show the last-page toast.
     */
    private boolean lastPage = false;
    /**
     * Written by the pull listener just before it starts a RefreshTask: true for pull-down, which
     * reloads page 1, and false for pull-up, which requests the current page.
     */
    boolean refreshFromTop = false;
    //帖子列表
    final ArrayList<Post> topics = new ArrayList<Post>();

    /**
     * Receives the service replies; it is wrapped by replyMessenger in onCreate.
     */
    private UiHandler handler;

    // -----------------------------------------------------------------------
    // Override Methods
    // -----------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created on the main thread here, so replies delivered through
        // replyMessenger run on the UI thread and may update views directly.
        handler = new UiHandler(this);
        replyMessenger = new Messenger(handler);
        bindMessageService(getActivity(), serviceConnection);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Initial token; a null value means no user is signed in.
        token = preferences.getString("key_user_token", null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The token is checked again on every resume, so signing in on another screen hides the
        // login prompt on return. notLoginView must already have been set by createView.
        if (this.preferences.getString("key_user_token", null) == null) {
            this.notLoginView.setVisibility(View.VISIBLE);
        } else {
            this.notLoginView.setVisibility(View.GONE);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootView = (RelativeLayout) View.inflate(getActivity(), R.layout.favorite_topic, null);

        this.notLoginView = (LinearLayout) rootView.findViewById(R.id.not_login_view);
        this.loginButton = (Button) rootView.findViewById(R.id.action_login);
        this.loginButton.setOnClickListener(new LoginClickListener(this));

        topicList = (PullToRefreshListView) rootView.findViewById(R.id.topic_list);
        // The pull listener starts a RefreshTask for both pull-down and pull-up gestures.
        topicList.setOnRefreshListener(new PullRefreshListener3(this));

        loadingStub = (ViewStub) rootView.findViewById(R.id.loading_stub);
        errorView = (LinearLayout) rootView.findViewById(R.id.error_view);
        emptyView = (LinearLayout) rootView.findViewById(R.id.empty_view);
        refreshButton = (Button) rootView.findViewById(R.id.action_refresh);
        refreshButton.setOnClickListener(this);

        // The adapter keeps this same topics list object, so the rows are updated by changing
        // topics and then calling notifyDataSetChanged.
        adapter = new TopicListAdapter(getActivity(), topics);
        ListView actualListView = this.topicList.getRefreshableView();
        actualListView.setDivider(getResources().getDrawable(R.drawable.divider));
        actualListView.setSelector(R.drawable.transparent_selector);

        actualListView.setAdapter(adapter);
        // BOTH enables pull-down (reload page 1) and pull-up (next page); the two label proxies
        // below set the top and bottom texts separately.
        this.topicList.setMode(PullToRefreshBase.Mode.BOTH);
        ILoadingLayout translate = this.topicList.getLoadingLayoutProxy(true, false);
        translate.setPullLabel("");
        translate.setRefreshingLabel(getString(R.string.down_loading));
        translate.setReleaseLabel(getString(R.string.down_release_to_load));
        translate = this.topicList.getLoadingLayoutProxy(false, true);
        translate.setPullLabel("");
        translate.setRefreshingLabel(getString(R.string.up_loading));
        translate.setReleaseLabel(getString(R.string.up_release_to_load));

        // Row taps go to TopicItemClickListener4, which offsets the position by one before
        // indexing topics.
        this.topicList.setOnItemClickListener(new TopicItemClickListener4(this));

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds with the same className and requestCodes that were used when binding.
        unbindMessageService(getActivity(), serviceConnection, className, requestCodes);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_refresh:
                // The list is emptied before reloading, so stale rows are not shown while the
                // loading view is up.
                this.topics.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                this.reloadTopics();
                break;
        }
    }

    // -----------------------------------------------------------------------
    // Private Methods
    // -----------------------------------------------------------------------
    private final void reloadTopics() {
        // Full reload from page 1 with the loading view shown. It is used by the refresh button,
        // by message 141 and after each successful login-style reply, and it sends refresh=true so
        // the reply replaces the list.
        this.showLoading();
        this.lastPage = false;
        this.page = 1;
        HashMap<String, Object> data = new HashMap<String, Object>();
        // The token is re-read here so that a token just saved by a login handler is the one sent.
        this.token = preferences.getString("key_user_token", null);
        data.put("token", this.token);
        data.put("page", this.page);
        // The page size of 8 must match fetchCount in handleTopicsResult, or the lastPage test
        // goes wrong.
        data.put("rows", 8);
        Bundle fetchBundle = ApiRequests.MotherboxApi.MotherboxCollectsQuery.buildBundle(true, data);
        sendBundleMessage(fetchBundle);
    }

    /**
     * Same request as reloadTopics but without the loading view. With refresh false it asks for
     * the current page and keeps the existing rows, which is how pull-up appends. For example,
     * after two successful loads page is 3, so a pull-up requests page 3.
     */
    private final void loadTopics(boolean refresh) {
        Log.d("rk", "loadFavoriteTopics");
        if(refresh) {
            this.lastPage = false;
            this.page = 1;
        }
        HashMap<String, Object> data = new HashMap<String, Object>();
        this.token = preferences.getString("key_user_token", null);
        data.put("token", this.token);
        data.put("page", this.page);
        data.put("rows", 8);
        Bundle fetchBundle = ApiRequests.MotherboxApi.MotherboxCollectsQuery.buildBundle(refresh, data);
        sendBundleMessage(fetchBundle);
    }

    /**
     * Handles a collects-query reply whose key_received_data holds the HTTP status as text at
     * index 0 and the body at index 1. Success needs status 200, a non-empty body, a code of 1 and
     * a themes array. Any other code, a missing themes key or a parse error leaves success false
     * and the list unchanged.
     */
    private final void handleTopicsResult(Bundle bundle) {
        boolean success = false;
        boolean refresh = false;
        ArrayList<Post> topicList = new ArrayList<Post>();
        if(bundle != null) {
            // key_flag is read back from the reply; when true, the new rows replace the list
            // instead of being appended.
            refresh = bundle.getBoolean("key_flag");
            final String[] topicsResult = bundle.getStringArray("key_received_data");
            if(topicsResult[0].equals("200") && AppUtils.isNotEmpty(topicsResult[1])){
                try{
                    JSONObject jsonObject = new JSONObject(topicsResult[1]);
                    int code = jsonObject.getInt("code");
                    switch(code) {
                        case 1:
                            if(jsonObject.has("themes")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("themes");
                                int topicCount = jsonArray.length();
                                int fetchCount = 8;
                                for (int i = 0; i < topicCount; i++) {
                                    JSONObject topicJson = jsonArray.getJSONObject(i);
                                    // Themes that Post.fromJson returns as null are skipped, so
                                    // topicList can be shorter than the JSON array.
                                    Post topic = Post.fromJson(topicJson);
                                    if (topic != null) {
                                        topicList.add(topic);
                                    }
                                }
                                // This compares the raw array length, not the parsed count. For
                                // example, 5 themes against a page size of 8 sets lastPage true.
                                lastPage = (topicCount < fetchCount);
                                success = true;
                            }
                            break;
                    }
                } catch (Exception e) {
                    Log.e("rk", "can not parse themes: " + e.getMessage());
                }
            }
        }

        // The loading view is hidden whatever the outcome, including a null bundle.
        this.hideLoading();

        int favoriteTopicCount = topicList.size();
        if (success) {
            // page still holds the page that was just requested here. For example, a second
            // request that returns 3 themes shows the last-page toast, while a short first page
            // shows none.
            if(this.lastPage && this.page >= 2) {
                Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
            }

            // A list size is never negative, so this branch runs on every success; an empty page
            // still increments page.
            if (favoriteTopicCount >= 0) {
                if (refresh) {
                    // For a refresh the old rows are dropped only once the new page has arrived,
                    // so a failed pull-down keeps the current list.
                    this.topics.clear();
                }
                // Incremented before the rows are added. For example, after page 1 arrives page
                // becomes 2, so the next pull-up asks for page 2.
                this.page++;
                this.topics.addAll(topicList);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // With no rows, a successful reply shows the empty view and a failed one shows the error
        // view with its refresh button.
        if (this.topics.size() == 0) {
            if(success) {
                if (this.emptyView != null) {
                    if (this.emptyView.getVisibility() != View.VISIBLE) {
                        this.emptyView.setVisibility(View.VISIBLE);
                    }
                }
                if (this.errorView != null) {
                    if (this.errorView.getVisibility() != View.GONE) {
                        this.errorView.setVisibility(View.GONE);
                    }
                }
            } else {
                if (this.emptyView != null) {
                    if (this.emptyView.getVisibility() != View.GONE) {
                        this.emptyView.setVisibility(View.GONE);
                    }
                }
                if (this.errorView != null) {
                    if (this.errorView.getVisibility() != View.VISIBLE) {
                        this.errorView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // When rows exist both panels are hidden, so a failed load-more leaves the current
            // rows in view without an error panel.
            if (this.emptyView != null) {
                if (this.emptyView.getVisibility() != View.GONE) {
                    this.emptyView.setVisibility(View.GONE);
                }
            }
            if (this.errorView != null) {
                if (this.errorView.getVisibility() != View.GONE) {
                    this.errorView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A reply to a sent comment: code 1 reloads page 1 without the loading view, and the list is
     * replaced when that reply arrives. Other replies change nothing, and parse errors are only
     * logged.
     */
    private final void handleCommentResult(Bundle res) {
        boolean success = false;
        if (res != null) {
            final String[] loginData = res.getStringArray("key_received_data");
            if (loginData[0].equals("200") && AppUtils.isNotEmpty(loginData[1])) {
                try {
                    JSONObject jsonObject = new JSONObject(loginData[1]);
                    int code = jsonObject.getInt("code");

                    switch (code) {
                        case 1:
                            success = true;
                            break;
                    }
                } catch (Exception e) {
                    Log.e("rk", "can not parse send comment: " + e.getMessage());
                }

            }
        }
        if(success) {
            loadTopics(true);
        }
    }

    private final void refreshTopics() {
        this.topics.clear();
        if(adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
        this.reloadTopics();
    }

    /**
     * A ViewStub can be inflated only once and then leaves the view tree, so the first call
     * inflates it and keeps the result in loadingView; later calls only toggle that view's
     * visibility.
     */
    private final void showLoading() {
        if(this.loadingView != null) {
            if(this.loadingView.getVisibility() != View.VISIBLE) {
                this.loadingView.setVisibility(View.VISIBLE);
            }
        } else if(this.loadingStub != null) {
            this.loadingView = (LinearLayout) this.loadingStub.inflate();
        }
    }

    /**
     * Does nothing before the first showLoading, since the stub has not been inflated yet.
     */
    private final void hideLoading() {
        if (this.loadingView != null) {
            if(this.loadingView.getVisibility() != View.GONE) {
                this.loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends an add-favorite request for one theme id with the cached token; the adapter refreshes
     * token just before calling this.
     */
    public void collectTopic(String file_id) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("token", this.token);
        data.put("themeId", file_id);
        Bundle fetchBundle = ApiRequests.MotherboxApi.MotherboxCollectsAdd.buildBundle(data);
        sendBundleMessage(fetchBundle);
    }

    /**
     * Remove counterpart of collectTopic, using the same token and themeId fields.
     */
    public void uncollectTopic(String file_id) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("token", this.token);
        data.put("themeId", file_id);
        Bundle fetchBundle = ApiRequests.MotherboxApi.MotherboxCollectsRemove.buildBundle(data);
        sendBundleMessage(fetchBundle);
    }

    /**
     * Handles a login-style reply (request code 104). On code 1 with a parsable user, it stores
     * the user id and token in default preferences. commit writes synchronously, so the
     * reloadTopics that follows reads the new token. Only JSONException is caught, and on any
     * failure nothing is stored or reloaded.
     */
    private final void handleSetUserResult(Bundle res) {
        boolean success = false;
        if (res != null) {
            final String[] checkData = res.getStringArray("key_received_data");
            if (checkData[0].equals("200") && AppUtils.isNotEmpty(checkData[1])) {
                try {
                    JSONObject jsonObject = new JSONObject(checkData[1]);
                    int code = jsonObject.getInt("code");

                    switch (code) {
                        case 1:
                            UserInfo3 user = UserInfo3.fromLoginJson(jsonObject);
                            if (user != null) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                                editor.putString("key_default_user_id", user.userId);
                                editor.putString("key_user_token", user.token);
                                editor.commit();
                                success = true;
                            }
                            break;
                    }
                } catch (JSONException ignore) {

                }
            }
        }
        if (success) {
            reloadTopics();
        }
    }

    /**
     * Same handling as handleSetUserResult, reached through request code 101.
     */
    private final void handleUserCheckResult(Bundle res) {
        boolean success = false;
        if (res != null) {
            final String[] checkData = res.getStringArray("key_received_data");
            if (checkData[0].equals("200") && AppUtils.isNotEmpty(checkData[1])) {
                try {
                    JSONObject jsonObject = new JSONObject(checkData[1]);
                    int code = jsonObject.getInt("code");

                    switch (code) {
                        case 1:
                            UserInfo3 user = UserInfo3.fromLoginJson(jsonObject);
                            if (user != null) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                                editor.putString("key_default_user_id", user.userId);
                                editor.putString("key_user_token", user.token);
                                editor.commit();
                                success = true;
                            }
                            break;
                    }
                } catch (JSONException ignore) {

                }
            }
        }
        if (success) {
            reloadTopics();
        }
    }

    /**
     * Same handling as handleSetUserResult, reached through request code 100.
     */
    private final void handleUserReloadResult(Bundle res) {
        boolean success = false;
        if (res != null) {
            final String[] reloadData = res.getStringArray("key_received_data");
            if (reloadData[0].equals("200") && AppUtils.isNotEmpty(reloadData[1])) {
                try {
                    JSONObject jsonObject = new JSONObject(reloadData[1]);
                    int code = jsonObject.getInt("code");

                    switch (code) {
                        case 1:
                            UserInfo3 user = UserInfo3.fromLoginJson(jsonObject);
                            if (user != null) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                                editor.putString("key_default_user_id", user.userId);
                                editor.putString("key_user_token", user.token);
                                editor.commit();
                                success = true;
                            }
                            break;
                    }
                } catch (JSONException ignore) {

                }
            }
        }
        if (success) {
            reloadTopics();
        }
    }

    /**
     * Drives a pull gesture. The background step only queues the list request; the reply arrives
     * later through UiHandler, and the main-thread step then closes the pull indicator.
     */
    class RefreshTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return this.fetchTopics(params);
        }

        @Override
        protected void onPostExecute(String result) {
            this.onRefreshFinished(result);
        }

        protected String fetchTopics(Void... params) {
            // Reads refreshFromTop, which the listener set just before execute: true reloads page
            // 1 and false requests the current page.
            loadTopics(refreshFromTop);
            try {
                // The indicator is closed after this fixed pause, not when the data arrives, so a
                // slow reply can land after the indicator has gone.
                Thread.sleep(500);
            } catch (InterruptedException e) {

            }
            return "";
        }

        protected void onRefreshFinished(String result) {
            // Stops the pull-to-refresh animation started by the gesture.
            topicList.onRefreshComplete();
            super.onPostExecute(result);
        }
    }

    // -----------------------------------------------------------------------
    // Inner Classes
    // -----------------------------------------------------------------------
    public class TopicListAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * This is the same list object as the fragment's topics, never a copy, so the fragment's
         * changes show up after notifyDataSetChanged.
         */
        private final ArrayList<Post> topics;
        private final Context context;
        private final ImageLoader imageLoader = ImageLoader.getInstance();
        private ThemeActionHelper themeAdapter;

        public TopicListAdapter(Context context, ArrayList<Post> data) {
            this.context = context;
            this.topics = data;
        }

        @Override
        public int getCount() {
            return this.topics.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, set when the row was first
            // inflated, so the findViewById lookups run once per row view.
            if (convertView != null) {
                rowView = (View) convertView;
                holder = (ViewHolder) convertView.getTag();
            } else {
                rowView = View.inflate(this.context, R.layout.topic_theme_item, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) rowView.findViewById(R.id.topic_name);
                holder.contentView = (TextView) rowView.findViewById(R.id.content);
                holder.userNameView = (TextView) rowView.findViewById(R.id.user_name);
                holder.createTimeView = (TextView) rowView.findViewById(R.id.create_time);
                holder.avatarView = (ImageView) rowView.findViewById(R.id.headportrait);
                holder.commentNumView = (TextView) rowView.findViewById(R.id.comment_num);
                holder.favoriteView = (ImageView) rowView.findViewById(R.id.action_favorite);
                holder.commentView = (ImageView) rowView.findViewById(R.id.action_comment);
                holder.imageContainer = (LinearLayout) rowView.findViewById(R.id.imageview);
                holder.imageGrid = (NestedGridView) rowView.findViewById(R.id.image_grid);

                rowView.setTag(holder);
            }

            Post topic = this.topics.get(position);
            // The literal text "null" is treated the same as a missing description and shown as
            // empty.
            if (topic.description != null && !topic.description.equals("null")) {
                holder.contentView.setText(Html.fromHtml(topic.description));
            } else {
                holder.contentView.setText("");
            }
            holder.userNameView.setText(topic.user != null ? topic.user.name : "");
            holder.titleView.setText(topic.name);
            holder.createTimeView.setText(DateFormatter.formatTime(topic.createTime));
            holder.commentNumView.setText(String.valueOf(topic.commentNum));

            // An isCollected value of 1 means favorited; any other value shows the unfavorited
            // icon.
            if (topic.isCollected == 1) {
                holder.favoriteView.setImageResource(R.drawable.ic_action_favorite);
            } else {
                holder.favoriteView.setImageResource(R.drawable.ic_action_unfavorite);
            }
            // The position is stored in the tag on every bind, because recycled rows would
            // otherwise report the position of the topic they showed before.
            holder.favoriteView.setTag(position);
            holder.favoriteView.setOnClickListener(this);

            holder.commentView.setTag(position);
            holder.commentView.setOnClickListener(this);

            // topic.user is checked for null here and where the name is read above, so a topic
            // without a user shows the default icon and an empty name.
            if (topic.user != null && !topic.user.portrait.equals("null")) {
                imageLoader.displayImage(topic.user.portrait, holder.avatarView);
            } else {
                holder.avatarView.setImageResource(R.drawable.default_icon);
            }

            // The image area is hidden for every row in this list.
            holder.imageContainer.setVisibility(View.GONE);

            return rowView;
        }

        @Override
        public void onClick(View v) {
            // The position comes from the tag set in getView and indexes the shared topics list.
            final int position = (Integer) v.getTag();
            Post topic = this.topics.get(position);
            switch (v.getId()) {

                case R.id.action_comment:
                    // This assigns the fragment's token field. A null token opens the login dialog
                    // instead of the comment screen.
                    token = PreferenceManager.getDefaultSharedPreferences(this.context).getString("key_user_token", null);
                    if (token == null) {
                        Intent loginIntent = new Intent(Intent.ACTION_VIEW);
                        loginIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loginIntent.setClass(this.context, LoginDialogActivity.class);
                        startActivity(loginIntent);

                    } else {
                        Log.d("rk", "action comment");
                        Intent commentIntent = new Intent(Intent.ACTION_VIEW);
                        commentIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        commentIntent.setClass(this.context, TopicCommentSendActivity.class);
                        // The comment screen receives the topic id and the author's id and type as
                        // the reply target.
                        commentIntent.putExtra("key_topic_id", topic.id);
                        commentIntent.putExtra("key_reply_to_user_id", topic.uid);
                        commentIntent.putExtra("key_reply_to_user_type", topic.utype);
                        startActivity(commentIntent);
                    }
                    break;
                case R.id.action_favorite:
                    // The token is refreshed here because collectTopic and uncollectTopic send the
                    // fragment's cached token.
                    token = PreferenceManager.getDefaultSharedPreferences(this.context).getString("key_user_token", null);
                    if (token == null) {
                        Intent loginIntent = new Intent(Intent.ACTION_VIEW);
                        loginIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loginIntent.setClass(this.context, LoginDialogActivity.class);
                        startActivity(loginIntent);
                    } else {
                        // Toggles the favorite state based on the flag currently shown. The row
                        // icon is not changed here.
                        if (topic.isCollected == 1) {
                            uncollectTopic(topic.id);
                        } else {
                            collectTopic(topic.id);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Caches the row's child views so a recycled row can be rebound without searching the view
         * tree again.
         */
        private final class ViewHolder {
            TextView titleView;
            TextView contentView;
            TextView userNameView;
            TextView createTimeView;
            ImageView avatarView;
            TextView commentNumView;
            ImageView favoriteView;
            ImageView commentView;
            LinearLayout imageContainer;
            NestedGridView imageGrid;
        }
    }

    /**
     * Keeps only a weak reference, so queued replies do not keep the fragment alive; once it has
     * been collected, messages are dropped.
     */
    private static final class UiHandler extends Handler {

        // -----------------------------------------------------------------------
        // Private Members
        // -----------------------------------------------------------------------
        private final WeakReference<FavoriteTopicsFragment> fragment;

        // -----------------------------------------------------------------------
        // Constructors
        // -----------------------------------------------------------------------
        public UiHandler(FavoriteTopicsFragment fragment) {
            this.fragment = new WeakReference<FavoriteTopicsFragment>(fragment);
        }

        // -----------------------------------------------------------------------
        // Override Methods
        // -----------------------------------------------------------------------
        @Override
        public void handleMessage(Message msg) {
            FavoriteTopicsFragment fragment = this.fragment.get();
            if (fragment != null) {
                Bundle bundle = msg.getData();
                // The request code tells apart the replies that share message code 118.
                int reqCode = bundle.getInt("key_request_code");
                switch (msg.what) {
                    // Message 141 triggers a full reload with the loading view.
                    case 141:
                        fragment.reloadTopics();
                        break;
                    // Routes the reply by request code: 1309 list, 1306 comment, and 104, 101 and
                    // 100 login-style replies. Other codes are ignored.
                    case 118:
                        if (reqCode == 1309) {
                            fragment.handleTopicsResult(bundle);
                        } else if (reqCode == 1306) {
                            fragment.handleCommentResult(bundle);
                        } else if (reqCode == 104) {
                            fragment.handleSetUserResult(bundle);
                        } else if (reqCode == 101) {
                            fragment.handleUserCheckResult(bundle);
                        } else if (reqCode == 100) {
                            fragment.handleUserReloadResult(bundle);
                        }
                        break;
                    // Message 172 reloads page 1 without showing the loading view.
                    case 172:
                        fragment.loadTopics(true);
                        break;
                }
            }
        }
    }

}
