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
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.activity.LoginDialogActivity;
import com.melvera.redkangaroo.family.activity.TopicCommentSendActivity;
import com.melvera.redkangaroo.family.adapter.ThemeActionHelper;
import com.melvera.redkangaroo.family.ApiRequests.MotherboxApi;
import com.melvera.redkangaroo.family.model.Post;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.DateFormatter;
import com.melvera.redkangaroo.family.view.NestedGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the community topic list with paging, pull to refresh in both directions, and empty and
 * error states. Results come back as messages from a bound message service.
 */
public class AllTopicFragment extends BaseTopicFragment implements View.OnClickListener {
    public static final String CLASS_NAME = AllTopicFragment.class.getCanonicalName();

    /**
     * These message codes are passed both when binding and when unbinding the service, so the two
     * sets always match.
     */
    private final int[] requestCodes = { 141, 117, 118, 172 };

    private ServiceConnection serviceConnection = new MessageServiceConnection(CLASS_NAME,
            requestCodes);

    private PullToRefreshListView listView;

    private ViewStub loadingStub;

    private LinearLayout loadingView;

    private LinearLayout errorView;

    private LinearLayout emptyView;

    private Button refreshButton;

    private AllTopicAdapter adapter;

    /**
     * Next page to request, starting at 1. It only advances after a successful response that held
     * at least one topic, so a failed or empty load asks for the same page again.
     */
    private int page = 1;

    /**
     * Set when a page comes back with fewer than the 8 rows requested. It is reset whenever paging
     * restarts from page 1.
     */
    private boolean lastPageReached = false;

    /**
     * Set by the pull listener: true for pull-down, which reloads from page 1, and false for
     * pull-up, which loads the next page.
     */
    boolean autoLoad = false;

    /**
     * Backing list shared with the adapter by reference. Always call notifyDataSetChanged after
     * changing it. The item click listener also reads it directly.
     */
    final ArrayList<Post> topics = new ArrayList<Post>();

    /** Handler for messages. */
    private AllTopicHandler handler;

    String token;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler holds the fragment only through a weak reference, so a reply that arrives
        // late cannot keep the fragment alive.
        handler = new AllTopicHandler(this);
        // The Messenger must exist before binding, so the service has somewhere to send replies.
        replyMessenger = new Messenger(handler);

        bindMessageService(getActivity(), serviceConnection);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // May be null when no one is logged in. It is still sent as the "token" parameter in that
        // case.
        token = prefs.getString("key_user_token", null);

        final UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
        if (currentUser != null) {
            new UserActionTask(currentUser.userId, "妈妈社区_嘟嘟熊").start();
        }
        else {
            new UserActionTask(null, "妈妈社区_嘟嘟熊").start();
        }
    }

    @Override
    public View createContentView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final RelativeLayout localView = (RelativeLayout) View.inflate(getActivity(),
                R.layout.all_topic, null);
        // The pull listener and the item click listener hold this fragment and reach back into
        // autoLoad and topics.
        listView = (PullToRefreshListView) localView.findViewById(R.id.topic_list);
        listView.setOnRefreshListener(new PullRefreshListener2(this));

        loadingStub = (ViewStub) localView.findViewById(R.id.loading_stub);
        errorView = (LinearLayout) localView.findViewById(R.id.error_view);
        emptyView = (LinearLayout) localView.findViewById(R.id.empty_view);
        refreshButton = (Button) localView.findViewById(R.id.action_refresh);
        refreshButton.setOnClickListener(this);

        adapter = new AllTopicAdapter(getActivity(), topics);
        final ListView topicListView = listView.getRefreshableView();
        topicListView.setDivider(getResources().getDrawable(R.drawable.divider));
        topicListView.setSelector(R.drawable.transparent_selector);
        topicListView.setAdapter(adapter);
        // BOTH enables pull-down, which restarts at page 1, and pull-up, which loads the next
        // page.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        // The first flag pair targets the header (pull-down) labels, and the second pair targets
        // the footer (pull-up) labels.
        listView.getLoadingLayoutProxy(true, false).setPullLabel("");
        listView.getLoadingLayoutProxy(true, false).setRefreshingLabel(
                getString(R.string.down_loading));
        listView.getLoadingLayoutProxy(true, false).setReleaseLabel(
                getString(R.string.down_release_to_load));
        listView.getLoadingLayoutProxy(false, true).setPullLabel("");
        listView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
                getString(R.string.up_loading));
        listView.getLoadingLayoutProxy(false, true).setReleaseLabel(
                getString(R.string.up_release_to_load));
        listView.setOnItemClickListener(new TopicItemClickListener3(this));

        return localView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinds with the same request codes used when binding.
        unbindMessageService(getActivity(), serviceConnection, CLASS_NAME, requestCodes);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.action_refresh:
                // Clears the list before the reload so the error or empty view is judged against
                // an empty list.
                topics.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                reloadTopics();
        }
    }

    /**
     * Restarts paging from page 1 and shows the loading view. The request bundle is built with the
     * flag true, and that flag comes back as key_flag so the parse step replaces the list instead
     * of appending to it.
     */
    private final void reloadTopics() {
        Log.d("rk", "all loadAllTopics()");

        showLoading();

        lastPageReached = false;
        page = 1;
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("type", 2);
        params.put("page", page);
        params.put("rows", 8);
        params.put("source", "嘟嘟熊");

        sendBundleMessage(MotherboxApi.MotherboxThemeListH.buildBundle(true, params));
    }

    /**
     * When keepTop is true, paging restarts at page 1 and the result replaces the list. When it is
     * false, the current page is requested and the result is appended. No loading view is shown on
     * this path.
     */
    private final void loadTopics(final boolean keepTop) {
        Log.d("rk", "all loadAllTopics(autoLoad)" + keepTop);

        if (keepTop) {
            lastPageReached = false;
            page = 1;
        }

        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("type", 2);
        // The page value read here is only incremented in parseTopics, so two pull-ups before a
        // reply both ask for the same page.
        params.put("page", page);
        params.put("rows", 8);
        params.put("source", "嘟嘟熊");

        sendBundleMessage(MotherboxApi.MotherboxThemeListH.buildBundle(keepTop, params));
    }

    /**
     * Handles a theme list reply. receivedData must hold at least two entries: the HTTP status
     * string first, then the body. Success needs HTTP "200", a JSON code of 1, and a "themes"
     * array. Any other result, or a parse exception, counts as failure.
     */
    private final void parseTopics(final Bundle data) {
        Log.d("rk", "all parseTopics");

        boolean flag = false;
        boolean success = false;
        final ArrayList<Post> localTopicList = new ArrayList<Post>();
        if (data != null) {
            flag = data.getBoolean("key_flag");
            final String[] receivedData = data.getStringArray("key_received_data");
            final String statusCode = receivedData[0];
            final String jsonStr = receivedData[1];

            if (statusCode.equals("200") && AppUtils.isNotEmpty(jsonStr)) {
                try {
                    final JSONObject jobj = new JSONObject(jsonStr);
                    final int code = jobj.getInt("code");
                    switch (code) {
                        case 1:
                            if (jobj.has("themes")) {
                                success = true;
                                final JSONArray themes = jobj.getJSONArray("themes");
                                final int size = themes.length();
                                Post localtopic = null;
                                for (int i = 0; i < size; i++) {
                                    localtopic = Post.fromJson(themes.getJSONObject(i));
                                    // Entries that Post.fromJson cannot build are skipped.
                                    // lastPageReached still uses the raw array size.
                                    if (localtopic != null) {
                                        localTopicList.add(localtopic);
                                    }
                                }
                                // Example: 5 themes returned gives 5 < 8, so this is the last
                                // page. A full 8 keeps paging open.
                                lastPageReached = size < 8;
                            }
                            break;
                        default:
                            success = false;
                            break;
                    }
                }
                catch (final Exception e) {
                    Log.e("rk", "can not parse themes: " + e.getMessage());
                    success = false;
                }
            }
        }

        hideLoading();
        final int count = localTopicList.size();
        if (success) {
            Log.d("rk", "info parseTopics mTopicCounter=" + page);
            // The toast appears only beyond the first page. A short first page hides it, because
            // page is still 1 at this point.
            if (lastPageReached && page >= 2) {
                Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
            }
            if (count > 0) {
                // flag comes from the request: true replaces the list, false appends. An empty
                // successful page leaves the list and the page counter untouched.
                if (flag) {
                    topics.clear();
                }
                page++;
                Log.d("rk", "info parseTopics  mTopicCounter++;");
                topics.addAll(localTopicList);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // With no topics, success shows the empty view and failure shows the error view. With
        // topics present, both are hidden, so a failed load after data exists shows nothing extra.
        if (topics.size() == 0) {
            if (success) {
                if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                if (errorView != null && errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
            }
            else {
                if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                    emptyView.setVisibility(View.GONE);
                }
                if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
            if (errorView != null && errorView.getVisibility() != View.GONE) {
                errorView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A reply with a JSON code of 1 triggers a reload from page 1. Anything else is ignored
     * without feedback.
     */
    private final void handleCommentResult(final Bundle data) {
        boolean success = false;
        if (data != null) {
            final String[] receivedData = data.getStringArray("key_received_data");
            final String statusCode = receivedData[0];
            final String jsonStr = receivedData[1];

            if (statusCode.equals("200") && AppUtils.isNotEmpty(jsonStr)) {
                try {
                    final JSONObject jobj = new JSONObject(jsonStr);
                    final int code = jobj.getInt("code");
                    switch (code) {
                        case 1:
                            success = true;
                            break;
                        default:
                            success = false;
                            break;
                    }
                }
                catch (final Exception e) {
                    Log.e("rk", "can not parse send comment: " + e.getMessage());
                    success = false;
                }
            }
        }

        if (success) {
            loadTopics(true);
        }
    }

    /**
     * The stub is inflated on first use. ViewStub.inflate can only run once, so later calls reuse
     * loadingView.
     */
    private final void showLoading() {
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (loadingStub != null) {
                loadingView = (LinearLayout) loadingStub.inflate();
            }
        }
    }

    private final void hideLoading() {
        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public class AllTopicAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * One image loader for the adapter, obtained once and reused for every row.
         */
        private final ImageLoader imageLoader = ImageLoader.getInstance();

        private final Context context;

        private final ArrayList<Post> topicList;

        private ThemeActionHelper themeActionHelper;

        public AllTopicAdapter(final Context context, final ArrayList<Post> topicList) {
            this.context = context;
            this.topicList = topicList;
        }

        @Override
        public int getCount() {
            return topicList.size();
        }

        @Override
        public Object getItem(final int position) {
            // Returns null, so callers must use position with topics rather than getItem.
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            AllTopicViewHolder mAllTopicViewHolder;
            if (convertView != null) {
                mAllTopicViewHolder = (AllTopicViewHolder) convertView.getTag();
            }
            else {

                convertView = View.inflate(context, R.layout.topic_theme_item, null);
                mAllTopicViewHolder = new AllTopicViewHolder();
                mAllTopicViewHolder.nameView = (TextView) convertView.findViewById(R.id.topic_name);
                mAllTopicViewHolder.contentView = (TextView) convertView.findViewById(R.id.content);
                mAllTopicViewHolder.userNameView = (TextView) convertView
                        .findViewById(R.id.user_name);
                mAllTopicViewHolder.timeView = (TextView) convertView
                        .findViewById(R.id.create_time);
                mAllTopicViewHolder.portraitView = (ImageView) convertView
                        .findViewById(R.id.headportrait);
                mAllTopicViewHolder.commentCountView = (TextView) convertView
                        .findViewById(R.id.comment_num);
                mAllTopicViewHolder.favoriteButton = (ImageView) convertView
                        .findViewById(R.id.action_favorite);
                mAllTopicViewHolder.commentButton = (ImageView) convertView
                        .findViewById(R.id.action_comment);
                mAllTopicViewHolder.imageContainer = (LinearLayout) convertView
                        .findViewById(R.id.imageview);
                mAllTopicViewHolder.imageGrid = (NestedGridView) convertView
                        .findViewById(R.id.image_grid);
                convertView.setTag(mAllTopicViewHolder);
            }
            final Post topic = topicList.get(position);
            // The topic content is treated as HTML.
            mAllTopicViewHolder.contentView.setText(Html.fromHtml(topic.content));

            // The displayed author name is taken from user.state.
            mAllTopicViewHolder.userNameView.setText(topic.user.state);
            mAllTopicViewHolder.nameView.setText(topic.name);
            mAllTopicViewHolder.timeView.setText(DateFormatter.formatTime(topic.createTime));
            mAllTopicViewHolder.commentCountView.setText(String.valueOf(topic.commentNum));

            if (topic.isCollected == 1) {
                mAllTopicViewHolder.favoriteButton.setImageResource(R.drawable.ic_action_favorite);
            }
            else {
                mAllTopicViewHolder.favoriteButton
                        .setImageResource(R.drawable.ic_action_unfavorite);
            }
            // The row position is stored as the tag so the shared click handler can find its
            // topic. It is reset on every bind because recycled rows change position.
            mAllTopicViewHolder.favoriteButton.setTag(position);
            mAllTopicViewHolder.favoriteButton.setOnClickListener(this);
            mAllTopicViewHolder.commentButton.setTag(position);
            mAllTopicViewHolder.commentButton.setOnClickListener(this);

            // The user id is used as the portrait key. The literal string "null" is skipped. The
            // portrait is not cleared otherwise, so a recycled row can keep the previous image.
            if (topic.user != null && !topic.user.userId.equals("null")) {
                imageLoader.displayImage(topic.user.userId, mAllTopicViewHolder.portraitView);
            }

            // The image area is always hidden in this list.
            mAllTopicViewHolder.imageContainer.setVisibility(View.GONE);

            return convertView;
        }

        @Override
        public void onClick(final View view) {
            // The tag is the Integer position set in getView.
            final int position = (Integer) view.getTag();
            final Post topic = topicList.get(position);
            switch (view.getId()) {
                case R.id.action_comment:
                    final SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(context);
                    // The token is re-read at click time and written to the fragment field, so a
                    // login made elsewhere is picked up before favorite or unfavorite sends it.
                    token = prefs.getString("key_user_token", null);
                    if (token == null) {
                        Intent localIntent10 = new Intent("android.intent.action.VIEW");
                        localIntent10.addCategory("android.intent.category.DEFAULT");
                        localIntent10.setClass(context, LoginDialogActivity.class);
                        startActivity(localIntent10);
                    }
                    else {
                        Log.d("rk", "action comment");

                        Intent localIntent2 = new Intent("android.intent.action.VIEW");
                        localIntent2.addCategory("android.intent.category.DEFAULT");
                        localIntent2.setClass(context, TopicCommentSendActivity.class);
                        localIntent2.putExtra("key_topic_id", topic.id);
                        localIntent2.putExtra("key_reply_to_user_id", topic.uid);
                        localIntent2.putExtra("key_reply_to_user_type", topic.utype);
                        startActivity(localIntent2);
                    }
                    break;
                case R.id.action_favorite:
                    final SharedPreferences prefs2 = PreferenceManager
                            .getDefaultSharedPreferences(context);
                    token = prefs2.getString("key_user_token", null);
                    if (token == null) {
                        Intent localIntent8 = new Intent("android.intent.action.VIEW");
                        localIntent8.addCategory("android.intent.category.DEFAULT");
                        localIntent8.setClass(context, LoginDialogActivity.class);
                        startActivity(localIntent8);
                    }
                    else {
                        // Favoriting toggles on isCollected == 1. The local icon is not flipped
                        // here, so it changes only when the list is reloaded.
                        if (topic.isCollected == 1) {
                            unfavorite(topic.id);
                        }
                        else {
                            favorite(topic.id);
                        }
                    }
                    break;
            }
        }

        private final class AllTopicViewHolder {
            TextView nameView;

            TextView contentView;

            TextView userNameView;

            TextView timeView;

            ImageView portraitView;

            TextView commentCountView;

            ImageView favoriteButton;

            ImageView commentButton;

            LinearLayout imageContainer;

            NestedGridView imageGrid;
        }

    }

    /** Handler for messages. */
    private static final class AllTopicHandler extends Handler {
        private final WeakReference<AllTopicFragment> fragmentRef;

        public AllTopicHandler(final AllTopicFragment fragment) {
            fragmentRef = new WeakReference<AllTopicFragment>(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Messages that arrive after the fragment is collected are dropped.
            final AllTopicFragment fragment = fragmentRef.get();
            if (fragment != null) {
                final Bundle data = msg.getData();
                final int requestCode = data.getInt("key_request_code");
                switch (msg.what) {
                    // Message 118 carries several request kinds, told apart by key_request_code:
                    // 1302 is parsed as a topic list, and 1306 as a comment result.
                    case 118:
                        if (requestCode == 1302) {
                            fragment.parseTopics(data);
                        }
                        else if (requestCode == 1306) {
                            fragment.handleCommentResult(data);
                        }
                        break;
                    case 141:
                        fragment.reloadTopics();
                        break;
                    case 172: {
                        Log.d("rk", "all MSG_TOPIC_DATA_CHANGED");
                        fragment.loadTopics(true);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    public void favorite(final String themeId) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("themeId", themeId);

        sendBundleMessage(MotherboxApi.MotherboxCollectsAdd.buildBundle(params));
    }

    public void unfavorite(final String themeId) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("themeId", themeId);

        sendBundleMessage(MotherboxApi.MotherboxCollectsRemove.buildBundle(params));
    }

    class AllTopicRefreshTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(final Void... params) {
            return refreshData(params);
        }

        @Override
        protected void onPostExecute(final String result) {

            finishRefresh(result);

        }

        /**
         * Runs on the background thread but only queues a message to the service. The 500 ms sleep
         * keeps the refresh indicator visible a little while, and the indicator ends before the
         * data arrives.
         */
        protected String refreshData(final Void... params) {
            loadTopics(autoLoad);
            try {
                Thread.sleep(500);
            }
            catch (final InterruptedException e) {
            }
            return "";
        }

        /**
         * Runs on the UI thread, where onRefreshComplete must be called.
         */
        protected void finishRefresh(final String result) {
            listView.onRefreshComplete();
            super.onPostExecute(result);
        }

    }
}
