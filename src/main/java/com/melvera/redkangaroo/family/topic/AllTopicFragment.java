/*
 * A fragment that shows a paged, pull-to-refresh list of community topic posts fetched through a
 * bound message service. Requests are built as Bundles and passed to sendBundleMessage; replies
 * come back to ActivityHandler, which sends them by msg.what and request code to parseTopics,
 * handleCommentResult or a reload. The topics list is shared with ThemeAdapter, and page and
 * lastPageReached record how far paging has gone. onCreate must create the handler and bind the
 * service before any request is sent, and createView must run before results can be shown. Row
 * icons either send favorite or unfavorite requests or open the comment screen, and they open the
 * login dialog when no token is stored.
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

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.activity.LoginDialogActivity;
import com.melvera.redkangaroo.family.activity.TopicCommentSendActivity;
import com.melvera.redkangaroo.family.ApiRequests.MotherboxApi.MotherboxCollectsAdd;
import com.melvera.redkangaroo.family.ApiRequests.MotherboxApi.MotherboxCollectsRemove;
import com.melvera.redkangaroo.family.ApiRequests.MotherboxApi.MotherboxThemeListH2;
import com.melvera.redkangaroo.family.adapter.ThemeActionHelper;
import com.melvera.redkangaroo.family.model.Post;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.DateFormatter;
import com.melvera.redkangaroo.family.view.NestedGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllTopicFragment extends BaseTopicFragment implements View.OnClickListener {
    public static final String CLASS_NAME = AllTopicFragment.class.getCanonicalName();
    /**
     * The same list instance is handed to ThemeAdapter, so parseTopics and onClick change it in
     * place and then call notifyDataSetChanged instead of replacing it.
     */
    final ArrayList<Post> topics = new ArrayList<Post>();
    /**
     * User token read from default preferences; null when no user is logged in.
     * ThemeAdapter.onClick reads it again on each tap, so favorite and unfavorite use the current
     * value.
     */
    String token;
    /**
     * Passed to loadTopics by RefreshTask; while false, a refresh asks for the current page rather
     * than resetting to page one.
     */
    boolean autoLoad = false;
    private PullToRefreshListView topicList;
    private ViewStub loadingStub;
    private LinearLayout loadingView;
    private LinearLayout errorView;
    private LinearLayout emptyView;
    private Button refreshButton;
    private ThemeAdapter adapter;
    private ActivityHandler handler;
    /**
     * The same array goes to the MessageServiceConnection and to unbindMessageService in
     * onDestroy, so binding and unbinding use one set of codes.
     */
    private final int[] requestCodes = new int[]{
            141,
            117,
            118,
            172
    };
    /**
     * Next page to request, starting at 1; parseTopics advances it only after a non-empty page has
     * been parsed.
     */
    private int page = 1;
    /**
     * Set when a parsed page had fewer than 8 themes, the page size asked for by every request
     * here.
     */
    private boolean lastPageReached = false;
    private ServiceConnection serviceConnection = new MessageServiceConnection(CLASS_NAME,
            requestCodes);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler and its Messenger must exist before binding, since replies from the service
        // are delivered to this handler.
        handler = new ActivityHandler(this);
        replyMessenger = new Messenger(handler);
        bindMessageService(getActivity(), serviceConnection);
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        // Read once here; no token means the list is requested with a null token.
        token = preferences.getString("key_user_token", null);
        UserInfo3 cUser = RedKangaroo.getInstance().getCurrentUser();
        // Starts a UserActionTask with the current user's id, or with a null id and a fixed label
        // when no user is logged in.
        if (null != cUser) {
            new UserActionTask(cUser.userId, "").start();
        } else {
            // 用户未登录
            new UserActionTask(null, "妈妈社区").start();
        }

    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        RelativeLayout layout = (RelativeLayout) View.inflate(getActivity(),
                R.layout.all_topic, null);
        topicList = (PullToRefreshListView) layout.findViewById(R.id.topic_list);
        // AllTopicRefreshListener gets this fragment and is called for both pull directions,
        // because the mode is set to BOTH below.
        topicList.setOnRefreshListener(new AllTopicRefreshListener(AllTopicFragment.this));
        loadingStub = (ViewStub) layout.findViewById(R.id.loading_stub);
        errorView = (LinearLayout) layout.findViewById(R.id.error_view);
        emptyView = (LinearLayout) layout.findViewById(R.id.empty_view);
        refreshButton = (Button) layout.findViewById(R.id.action_refresh);
        refreshButton.setOnClickListener(this);
        adapter = new ThemeAdapter(getActivity(), topics);
        ListView actualListView = topicList.getRefreshableView();
        actualListView
                .setDivider(getResources().getDrawable(R.drawable.divider));
        actualListView
                .setSelector(R.drawable.transparent_selector);
        actualListView.setAdapter(adapter);
        // BOTH turns on pull-down at the top and pull-up at the bottom of the list.
        topicList.setMode(PullToRefreshBase.Mode.BOTH);
        // The (true, false) proxy changes only the top loading layout and (false, true) only the
        // bottom one; each has its pull label blanked and gets its own refreshing and release
        // text.
        topicList.getLoadingLayoutProxy(true, false)
                .setPullLabel("");
        topicList.getLoadingLayoutProxy(true, false)
                .setRefreshingLabel(getString(R.string.down_loading));
        topicList.getLoadingLayoutProxy(true, false)
                .setReleaseLabel(getString(R.string.down_release_to_load));
        topicList.getLoadingLayoutProxy(false, true)
                .setPullLabel("");
        topicList.getLoadingLayoutProxy(false, true)
                .setRefreshingLabel(getString(R.string.up_loading));
        topicList.getLoadingLayoutProxy(false, true)
                .setReleaseLabel(getString(R.string.up_release_to_load));
        topicList.setOnItemClickListener(new AllTopicItemClickListener(AllTopicFragment.this));
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindMessageService(getActivity(), serviceConnection, CLASS_NAME,
                requestCodes);
    }

    @Override
    public void onClick(View v) {
        // Only the refresh button on the error view is handled; clearing the rows first means
        // stale posts are gone while the first page is refetched.
        switch (v.getId()) {
            case R.id.action_refresh:
                topics.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                reloadTopics();
                break;
        }
    }

    /**
     * Full reload: shows the loading view, resets paging and asks for page 1 with 8 rows, flagged
     * as a pull forward so the reply replaces the list.
     */
    private final void reloadTopics() {
        Log.d("rk", "all loadAllTopics()");
        showLoading();
        lastPageReached = false;
        page = 1;
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("token", token);
        param.put("type", 2);
        param.put("page", page);
        param.put("rows", 8);
        Bundle bundle = MotherboxThemeListH2.buildBundle(true, param);
        sendBundleMessage(bundle);
    }

    /**
     * With pullForward true this resets to page 1 like reloadTopics but without the loading view;
     * with false it asks for the page parseTopics last moved to. For example, after page 1 returns
     * 8 posts page is 2, so loadTopics(false) asks for page 2.
     */
    private final void loadTopics(boolean pullForward) {
        Log.d("rk", "all loadAllTopics(autoLoad)" + pullForward);
        if (pullForward) {
            lastPageReached = false;
            page = 1;
        }
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("token", token);
        param.put("type", 2);
        param.put("page", page);
        param.put("rows", 8);
        Bundle bundle = MotherboxThemeListH2.buildBundle(pullForward, param);
        sendBundleMessage(bundle);
    }

    /**
     * Turns a list reply into posts, updates paging and the shared list, then picks which of the
     * list, empty view and error view is shown.
     */
    private final void parseTopics(Bundle data) {
        Log.d("rk", "all parseTopics");
        boolean parsed = false;
        boolean pullForward = false;
        ArrayList<Post> list = new ArrayList<Post>();

        if (data != null) {
            // The flag saved under key_flag says whether this reply should replace the list or be
            // added to it.
            pullForward = data.getBoolean("key_flag");
            String[] response = data.getStringArray("key_received_data");
            // response[0] holds the status and response[1] the body; only a "200" status with a
            // non-empty body is parsed.
            if (response[0].equals("200") && AppUtils.isNotEmpty(response[1])) {

                try {
                    JSONObject json = new JSONObject(response[1]);
                    switch (json.getInt("code")) {
                        // Code 0, an unknown code, or a code 1 reply without "themes" leaves
                        // parsed false, which shows the error view if the list is empty.
                        case 0:
                            break;
                        case 1:
                            if (json.has("themes")) {
                                JSONArray array = json.getJSONArray("themes");
                                int count = array.length();
                                for (int i = 0; i < count; i++) {
                                    Post v = Post.fromJson(array.getJSONObject(i));
                                    // Entries that Post.fromJson cannot turn into a post are
                                    // skipped, yet lastPageReached below still counts every array
                                    // entry.
                                    if (v != null) {
                                        list.add(v);
                                    }
                                }
                                parsed = true;
                                // With 8 rows per request, a page of 5 themes gives
                                // lastPageReached true, and a full page of 8 gives false.
                                lastPageReached = count < 8;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.e("rk", "can not parse themes: " + e.getMessage());
                }
            }
        }
        // The loading view is hidden whatever the outcome, including an unreadable reply or null
        // data.
        hideLoading();

        int size = list.size();
        if (parsed) {
            Log.d("rk", "All parseTopics mTopicCounter=" + page);
            // page still holds the number just fetched here; a short page 2 shows the last-page
            // toast and then moves page to 3. A short first page shows no toast.
            if (lastPageReached && (page >= 2)) {
                Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
            }

            // A parsed but empty page neither clears the list nor moves page on, so a pull-forward
            // that returns nothing keeps the old rows.
            if (size > 0) {
                if (pullForward) {
                    topics.clear();
                }
                // On the first page the id of its first post is saved to preferences; commit
                // writes it synchronously.
                if (page == 1) {
                    String bbsid = list.get(0).id;
                    SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("key_the_first_bbs_id", bbsid);
                    editor.commit();
                    Log.d("devuser", "aaaabbsid =" + bbsid);
                }
                page += 1;
                Log.d("rk", "All parseTopics  mTopicCounter++;");
                topics.addAll(list);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Empty list: the empty view when the reply parsed and the error view when it did not.
        // With rows present both are hidden. The visibility checks skip calls that would change
        // nothing.
        if (topics.size() == 0) {
            if (parsed) {
                if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                if (errorView != null && errorView.getVisibility() != View.GONE) {
                    errorView.setVisibility(View.GONE);
                }
            } else {
                if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                    emptyView.setVisibility(View.GONE);
                }
                if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
            if (errorView != null && errorView.getVisibility() != View.GONE) {
                errorView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads a comment-send reply; only code 1 counts as success, and that refetches page 1 so the
     * list is replaced.
     */
    private final void handleCommentResult(Bundle data) {
        boolean ok = false;
        if (data != null) {
            String[] response = data.getStringArray("key_received_data");
            if (response[0].equals("200") && AppUtils.isNotEmpty(response[1])) {
                try {
                    JSONObject json = new JSONObject(response[1]);
                    switch (json.getInt("code")) {
                        case 1:
                            ok = true;
                            break;
                        case 0:
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.e("rk", "can not parse send comment: " + e.getMessage());
                }
            }
        }
        if (ok) {
            loadTopics(true);
        }
    }

    /**
     * The ViewStub is inflated on the first call, which also shows it; later calls only make the
     * inflated view visible again.
     */
    private final void showLoading() {
        if (loadingView != null) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else {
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

    /**
     * Builds the rows from the shared topics list; favorite and comment icon taps go to this
     * adapter's onClick.
     */
    public class ThemeAdapter extends BaseAdapter implements View.OnClickListener {

        private final Context context;

        private final ArrayList<Post> topics;

        private ThemeActionHelper actionHelper;
        private final ImageLoader imageLoader = ImageLoader.getInstance();


        public ThemeAdapter(Context context, ArrayList<Post> topics) {
            this.context = context;
            this.topics = topics;
        }

        @Override
        public int getCount() {
            return topics.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read from topics by position, and the position is also the item id.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThemeViewHolder viewHolder = null;
            // Recycled rows reuse the holder in their tag, so findViewById runs only when a row is
            // first inflated.
            if (convertView != null) {
                viewHolder = (ThemeViewHolder) convertView.getTag();
            } else {
                convertView = View.inflate(context, R.layout.topic_theme_item, null);
                viewHolder = new ThemeViewHolder();
                viewHolder.topicName = (TextView) convertView.findViewById(R.id.topic_name);
                viewHolder.content = (TextView) convertView.findViewById(R.id.content);
                viewHolder.userName = (TextView) convertView.findViewById(R.id.user_name);
                viewHolder.createTime = (TextView) convertView.findViewById(R.id.create_time);
                viewHolder.avatar = (ImageView) convertView.findViewById(R.id.headportrait);
                viewHolder.commentCount = (TextView) convertView.findViewById(R.id.comment_num);
                viewHolder.favoriteIcon = (ImageView) convertView.findViewById(R.id.action_favorite);
                viewHolder.commentIcon = (ImageView) convertView.findViewById(R.id.action_comment);
                viewHolder.readCount = (TextView) convertView.findViewById(R.id.read_num);
                viewHolder.imageContainer = (LinearLayout) convertView.findViewById(R.id.imageview);
                viewHolder.imageGrid = (NestedGridView) convertView.findViewById(R.id.image_grid);
                convertView.setTag(viewHolder);
            }
            Post post = topics.get(position);
            // A description that is missing or the literal text "null" shows as empty; any other
            // value is rendered as HTML.
            if (post.description != null && !post.description.equals("null")) {
                viewHolder.content.setText(Html.fromHtml(post.description));
            } else {
                viewHolder.content.setText("");
            }
            viewHolder.userName.setText(post.user != null ? post.user.name : "");
            viewHolder.topicName.setText(post.name);
            viewHolder.createTime.setText(DateFormatter.formatTime(post.createTime));
            viewHolder.commentCount.setText(String.valueOf(post.commentNum));
            viewHolder.readCount
                    .setText(String.format(getResources().getString(R.string.read_num), post.readNum));
            if (post.isCollected == 1) {
                viewHolder.favoriteIcon.setImageResource(R.drawable.ic_action_favorite);
            } else {
                viewHolder.favoriteIcon.setImageResource(R.drawable.ic_action_unfavorite);
            }
            // The row position is stored in each icon's tag, so the shared onClick can find the
            // post that was tapped.
            viewHolder.favoriteIcon.setTag(Integer.valueOf(position));
            viewHolder.favoriteIcon.setOnClickListener(this);

            viewHolder.commentIcon.setTag(Integer.valueOf(position));
            viewHolder.commentIcon.setOnClickListener(this);
            // The avatar is loaded from the portrait URL unless there is no user or the portrait
            // is the text "null"; then the default icon is set.
            if(post.user!=null && !post.user.portrait.equals("null")) {
                imageLoader.displayImage(post.user.portrait, viewHolder.avatar);
            }else {
                viewHolder.avatar.setImageResource(R.drawable.default_icon);
            }
            //图片操作
            viewHolder.imageContainer.setVisibility(View.GONE);
            return convertView;
        }


        private final class ThemeViewHolder {
            TextView topicName;
            TextView content;
            TextView userName;
            TextView createTime;
            ImageView avatar;
            TextView commentCount;
            TextView readCount;
            ImageView favoriteIcon;
            ImageView commentIcon;
            LinearLayout imageContainer;
            NestedGridView imageGrid;
        }

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            Post post = topics.get(position);
            switch (v.getId()) {
                case R.id.action_favorite:
                    // This assigns the fragment's token field, not a local, so favorite and
                    // unfavorite send the token just read.
                    token = PreferenceManager.getDefaultSharedPreferences(context)
                            .getString("key_user_token", null);
                    if (token == null) {
                        // 未登录
                        Intent intent1 = new Intent(Intent.ACTION_VIEW);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        intent1.setClass(context,
                                LoginDialogActivity.class);
                        startActivity(intent1);
                    } else {
                        // isCollected equal to 1 means the post is already a favorite, so the tap
                        // removes it; any other value adds it.
                        if (post.isCollected == 1) {
                            unfavorite(post.id);
                        } else {
                            favorite(post.id);
                        }
                    }
                    break;
                case R.id.action_comment:
                    token = PreferenceManager.getDefaultSharedPreferences(context)
                            .getString("key_user_token", null);
                    if (token == null) {
                        // 未登录
                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.setClass(context,
                                LoginDialogActivity.class);
                        startActivity(intent2);
                    } else {
                        Log.d("rk", "action comment");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setClass(context,
                                TopicCommentSendActivity.class);
                        // The comment screen receives the topic id and the id and type of the
                        // post's author as the user being replied to.
                        intent.putExtra("key_topic_id", post.id);
                        intent.putExtra("key_reply_to_user_id", post.uid);
                        intent.putExtra("key_reply_to_user_type", post.utype);
                        startActivity(intent);
                    }
                    break;
            }
        }

    }

    /**
     * Sends an add-favorite request for the theme id with the current token; the reply comes back
     * through ActivityHandler.
     */
    public void favorite(String topicId) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("token", token);
        param.put("themeId", topicId);
        Bundle data = MotherboxCollectsAdd.buildBundle(param);
        sendBundleMessage(data);
    }

    /**
     * Same as favorite but builds the remove request.
     */
    public void unfavorite(String topicId) {
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("token", token);
        param.put("themeId", topicId);
        Bundle data = MotherboxCollectsRemove.buildBundle(param);
        sendBundleMessage(data);
    }

    /**
     * Holds the fragment through a WeakReference, so queued messages do not keep it alive;
     * messages that arrive after it has been collected are dropped.
     */
    private static final class ActivityHandler extends Handler {

        private final WeakReference<AllTopicFragment> activityRef;

        public ActivityHandler(AllTopicFragment activity) {
            this.activityRef = new WeakReference<AllTopicFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AllTopicFragment activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                // The request code tells apart replies that share the same msg.what of 118.
                int requestCode = data.getInt("key_request_code");

                // 141 does a full reload and 172 refetches page 1 without the loading view. 118
                // goes to the list parser, the comment handler or a page-1 refetch, chosen by
                // request codes 1299, 1306 and 1316. Any other what, 117 included, is ignored.
                switch (msg.what) {
                    case 141:
                        activity.reloadTopics();
                        break;
                    case 118:
                        if (requestCode == 1299) {
                            activity.parseTopics(data);
                        } else if (requestCode == 1306) {
                            activity.handleCommentResult(data);
                        } else if (requestCode == 1316) {
                            activity.loadTopics(true);
                        }
                        break;
                    case 172:
                        activity.loadTopics(true);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sends the list request off the UI thread, waits 500 ms, then ends the pull-to-refresh
     * animation on the UI thread.
     */
    class RefreshTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // loadTopics only sends a message, so the sleep is what keeps the refresh indicator on
            // screen for at least half a second.
            loadTopics(autoLoad);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Ignore
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            finishRefresh(result);
        }

        /**
         * Called when the refresh task has finished; completes the
         * pull-to-refresh on the list.
         */
        protected void finishRefresh(String result) {
            // Ends the pull-to-refresh animation; onPostExecute calls this on the UI thread.
            topicList.onRefreshComplete();
            super.onPostExecute(result);
        }
    }
}
