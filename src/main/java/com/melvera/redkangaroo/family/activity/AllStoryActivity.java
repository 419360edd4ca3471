/*
 * Shows a paged grid of audio stories fetched through the message service, keeping only stories
 * that have at least one audio URL. StoryHandler turns message 141 into loadStories(true), which
 * resets to page 1 and clears the list. It turns message 118 with request code 1501 into
 * parseStories. Pull-to-refresh and the refresh button call loadStories(false) to fetch the
 * current value of page. parseStories appends stories, advances page on every successful reply and
 * sets lastPage when fewer than 18 entries arrive.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.adapter.AudioStoryAdapter;
import com.melvera.redkangaroo.family.model.MagazineArticle;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllStoryActivity extends BaseActivity implements
        View.OnClickListener,
        PullToRefreshBase.OnRefreshListener<GridView> {

    public static final String CLASS_NAME = AllStoryActivity.class
            .getCanonicalName();
    /**
     * An instance field, not static: it must be declared above serviceConnection, because field
     * initializers run in textual order and the connection receives this array.
     */
    private final int[] MESSAGE_CODES = {
            141,
            117,
            118
    };
    private ImageButton backButton;
    private ViewStub loadingStub;
    private LinearLayout loadingView;
    private LinearLayout errorView;
    private Button refreshButton;
    private PullToRefreshGridView storyGrid;
    private AudioStoryAdapter adapter;
    /**
     * 使用Handler方式消息
     */
    private StoryHandler handler;
    /**
     * Built with the same CLASS_NAME and MESSAGE_CODES that onDestroy passes to
     * unbindFromMessageService.
     */
    private ServiceConnection serviceConnection = new MessageServiceConnection(
            CLASS_NAME, MESSAGE_CODES);

    /**
     * Next page to request; it is reset to 1 by loadStories(true) and advanced by each successful
     * parse.
     */
    private int page = 1;
    private boolean lastPage = false;

    /**
     * Backing list shared with AudioStoryAdapter; it is cleared only when loadStories is called
     * with clear set.
     */
    final ArrayList<MagazineArticle> stories = new ArrayList<MagazineArticle>();

    /**
     * Creates a new instance of this activity.
     *
     * @return A new instance of AllStoryActivity.
     */
    public static final AllStoryActivity newInstance() {
        AllStoryActivity fragment = new AllStoryActivity();
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_stories_layout);

        handler = new StoryHandler(this);
        replyMessenger = new Messenger(handler);
        bindToMessageService(serviceConnection);

        backButton = (ImageButton) findViewById(R.id.action_back);
        backButton.setOnClickListener(this);

        storyGrid = (PullToRefreshGridView) findViewById(R.id.gv_audio_gridview);
        loadingStub = (ViewStub) findViewById(R.id.audio_loading_stub);
        errorView = (LinearLayout) findViewById(R.id.audio_error_view);
        refreshButton = (Button) findViewById(R.id.action_audio_refresh);
        refreshButton.setOnClickListener(this);

        adapter = new AudioStoryAdapter(this, stories);
        // Only the wrapper gets a PauseOnScrollListener here; with false, false, image loading is
        // never paused.
        storyGrid
                .setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                        false, false));
        storyGrid.setOnRefreshListener(this);
        GridView gv = storyGrid.getRefreshableView();
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(new StoryClickListener(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindFromMessageService(serviceConnection, CLASS_NAME, MESSAGE_CODES);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                finish();
                break;
            case R.id.action_audio_refresh:
                // Continues from the current page instead of restarting. After a failed first
                // page, page is still 1, so this retries page 1 and the loading view shows again.
                loadStories(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<GridView> refreshView) {
        switch (refreshView.getId()) {
            case R.id.gv_audio_gridview:
                // The last-page guard sits here, not in loadStories, so the refresh button
                // bypasses it; the indicator is completed because no request will end it.
                if (lastPage) {
                    Toast.makeText(AllStoryActivity.this,
                            R.string.last_page, Toast.LENGTH_SHORT).show();
                    storyGrid.onRefreshComplete();
                } else {
                    loadStories(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 从服务器加载故事列表
     *
     * @param clear 标识是否清空原有列表
     */
    private final void loadStories(boolean clear) {
        // Resetting page and lastPage together lets a new first load start clean even after the
        // last page was reached.
        if (clear) {
            page = 1;
            lastPage = false;
            stories.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        // The loading view shows only for page 1; later pages rely on the pull-to-refresh
        // indicator.
        if (page == 1) {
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
        if (errorView != null && errorView.getVisibility() != View.GONE) {
            errorView.setVisibility(View.GONE);
        }

        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);
        String token = pref.getString("key_user_token", null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("page", page);
        // 18 rows per request; parseStories treats fewer than 18 entries as the last page.
        params.put("rows", 18);
        sendBundleMessage(ApiRequests.StoryApi.StoryListGood.buildBundle(params));
    }

    /**
     * 解析故事列表的JSON数据
     *
     * @param data Bundle对象封装的JSON数据
     */
    private final void parseStories(Bundle data) {
        boolean isSuccess = false;
        final ArrayList<MagazineArticle> list = new ArrayList<MagazineArticle>();

        if (data != null) {
            String[] receivedData = data.getStringArray("key_received_data");
            if (receivedData[0].equals("200")
                    && AppUtils.isNotEmpty(receivedData[1])) {
                try {
                    JSONObject json = new JSONObject(receivedData[1]);
                    // Code 0 and any unknown code leave isSuccess false, so the error view is
                    // shown below.
                    int code = json.getInt("code");
                    switch (code) {
                        case 0:
                            break;
                        case 1:
                            if (json.has("stories")) {
                                JSONArray stories = json.getJSONArray("stories");
                                final int len = stories.length();
                                for (int i = 0; i < len; i++) {
                                    JSONObject story = stories.getJSONObject(i);
                                    MagazineArticle a = MagazineArticle
                                            .fromJson(story);
                                    if (a != null) {
                                        // Stories without any audio URL are dropped but still
                                        // count toward len.
                                        if (a.audioUrls != null && a.audioUrls.size() > 0) {
                                            list.add(a);
                                            Log.d("rk",
                                                    "json.getString audio mid=" + a.articleId);
                                            Log.d("rk",
                                                    "json.getString audio url="
                                                            + a.audioUrls.get(0));
                                            Log.d("rk",
                                                    "json.getString audio title="
                                                            + a.title);
                                        }
                                    }
                                }
                                isSuccess = true;
                                // For example, 18 entries leave more pages possible, while 7
                                // entries mark the last page.
                                lastPage = len < 18;
                            } else {
                                // A reply without stories marks the end, but isSuccess stays
                                // false, so the error view appears and page does not move.
                                lastPage = true;
                            }
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse stroies: " + e.getMessage());
                }
            }
        }

        if (loadingView != null && loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
        }
        // Called for every reply, including first-page loads where no pull gesture started.
        storyGrid.onRefreshComplete();

        if (isSuccess) {

            // page advances for every page received, even one whose stories all lack audio.
            page++;
            if (list.size() > 0) {
                stories.addAll(list);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // page > 2 means this is not the first page. A short first page leaves page at 2
                // and shows no toast; the toast also needs at least one story with audio in this
                // reply.
                if (lastPage && page > 2) {
                    Toast.makeText(this, R.string.last_page, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        } else {
            // Unlike the e-book list, a failure shows the error view even when stories are already
            // listed.
            if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Static, with a weak reference, so pending messages do not keep a finished activity alive;
     * messages that arrive after it is gone are dropped.
     */
    private static final class StoryHandler extends Handler {

        private final WeakReference<AllStoryActivity> activityRef;

        public StoryHandler(AllStoryActivity activity) {
            activityRef = new WeakReference<AllStoryActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AllStoryActivity activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                int requestCode = data.getInt("key_request_code");
                switch (msg.what) {
		            case 141:
		                // Each 141 message restarts the list from page 1 and clears what is shown.
		                activity.loadStories(true);
		                break;
		            case 118:
		                switch (requestCode) {
                            // Only request code 1501 carries this screen's story list; any other
                            // request code is ignored.
                            case 1501:
		                        activity.parseStories(data);
		                        break;
                            default:
                                break;
		                }
		                break;
		            default:
		                break;
		        }
            }
        }
    }
}
