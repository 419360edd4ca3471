/*
 * Runs a paged keyword search for videos, stories or e-books through a bound message service and
 * shows the results in a pull-to-refresh list. search builds a request bundle for the current page
 * and sends it as message 117. Replies arrive at SearchHandler, which hands 118 replies with known
 * request codes to parseSearchResult. That method appends the items, updates the count and
 * advances the page. A 141 message restarts the search from page 1, and pull to refresh requests
 * the current page without clearing. The keyword and type live in a static SearchKeyword shared by
 * every instance and by the handler.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.adapter.SearchResultAdapter;
import com.melvera.redkangaroo.family.model.CoursewareItem;
import com.melvera.redkangaroo.family.model.SearchKeyword;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultFragment extends BaseTopicFragment
        implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView> {
    /**
     * Identifies this fragment's connection, both when the connection is created and when
     * unbinding.
     */
    public static final String TAG = SearchResultFragment.class.getCanonicalName();
    private SearchResultAdapter resultAdapter;
    private SearchHandler messageHandler;
    /**
     * Handed to the service connection and to unbindMessageService. handleMessage acts on 141 and
     * 118, and search sends 117.
     */
    private final int[] messageCodes = new int[] { 141, 117, 118 };
    private PullToRefreshListView resultListView;
    private TextView resultCountView;
    private String resultNumberFormat;
    /**
     * Static, so the keyword and type outlive any one instance, and the static SearchHandler can
     * read them without a fragment reference.
     */
    private static SearchKeyword searchParams = new SearchKeyword();
    private ViewStub searchingStub;
    private LinearLayout searchingView;
    /**
     * Page to request next, starting at 1. A reset search sets it back to 1, and it grows only
     * after a successful page that returned items.
     */
    private int page = 1;

    /**
     * Backing list for the adapter, also read by SearchResultClickListener. Pages are appended to
     * it, and it is cleared on reset.
     */
    final ArrayList<CoursewareItem> results = new ArrayList<CoursewareItem>();
    private ServiceConnection serviceConnection = new MessageServiceConnection(TAG, messageCodes);

    /**
     * Stores the keyword and type in the arguments so that onCreate can copy them into the shared
     * searchParams.
     */
    public static final SearchResultFragment newInstance(SearchKeyword searchParams) {
        Log.d("rk", "newInstance");
        SearchResultFragment f = new SearchResultFragment();

        Bundle bundle = new Bundle();
        bundle.putString("keyword", searchParams.keyword);
        bundle.putInt("searchtype", searchParams.type);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the search when the fragment is recreated without
        // arguments.
        outState.putString("keyword", searchParams.keyword);
        outState.putInt("searchtype", searchParams.type);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("rk", "onCreate");
        // The reply messenger wraps this handler, so every message sent to it is handled by
        // SearchHandler on the thread that created it.
        messageHandler = new SearchHandler(this);
        replyMessenger = new Messenger(messageHandler);
        bindMessageService(getActivity(), serviceConnection);
        Bundle bundle = getArguments();
        // Arguments take priority over saved state. With neither, searchParams keeps whatever an
        // earlier instance left in it.
        if (bundle != null) {
            searchParams.keyword = bundle.getString("keyword");
            searchParams.type = bundle.getInt("searchtype");
        } else if (savedInstanceState != null) {
            searchParams.keyword = savedInstanceState.getString("keyword");
            searchParams.type = savedInstanceState.getInt("searchtype");
        }
        // Format string filled with one integer in parseSearchResult, the running total of
        // results.
        resultNumberFormat = getActivity().getResources().getString(R.string.result_number);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("rk", "initContentView");
        View rootView = inflater.inflate(R.layout.search_result, container, false);
        resultCountView = (TextView) rootView.findViewById(R.id.total_result);
        resultListView = (PullToRefreshListView) rootView.findViewById(R.id.ptr_search_result);
        resultListView.setOnRefreshListener(this);
        resultAdapter = new SearchResultAdapter(getActivity(), results);
        // Row taps go to SearchResultClickListener, not to this fragment's own onItemClick.
        resultListView.setOnItemClickListener(new SearchResultClickListener(this));
        resultListView.setAdapter(resultAdapter);
        // The stub stays uninflated until the first reset search needs the searching view.
        searchingStub = (ViewStub) rootView.findViewById(R.id.searching_stub);
        Log.d("rk", "search mKeyword=" + searchParams.keyword);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds with the same TAG and codes the connection was built with.
        unbindMessageService(getActivity(), serviceConnection, TAG, messageCodes);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        Log.d("rk", "onRefresh mKeyword=" + searchParams.keyword);
        Log.d("rk", "onRefresh mKeytype=" + searchParams.type);
        // Refresh does not reset: it requests the current page and appends what comes back.
        search(searchParams, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Sends one search request and returns at once; results arrive later through SearchHandler.
     * With reset true it starts over at page 1 with an empty list and shows the searching view;
     * with false it fetches the current page. params is copied into the shared searchParams first,
     * so later refreshes and 141 messages reuse it.
     */
    public final void search(SearchKeyword params, boolean reset) {
        searchParams.keyword = params.keyword;
        searchParams.type = params.type;
        Bundle bundle = null;
        HashMap<String, Object> params1 = new HashMap<String, Object>();
        // The list is cleared before sending, so old rows are gone while the new search runs.
        if (reset){
            page = 1;
            results.clear();
            resultAdapter.notifyDataSetChanged();
        }
        params1.put("text", params.keyword);
        params1.put("page", page);
        // Page size is fixed at 18, and parseSearchResult compares short pages against the same
        // number.
        params1.put("rows", 18);
        // Type picks the API: 0 for video, 1 for story, 2 for e-book. Any other value leaves
        // bundle null.
        switch (params.type) {
        case 0:
            bundle = ApiRequests.VideoApi.VideoIndexSearch.buildBundle(params1);
            break;
        case 1:
            bundle = ApiRequests.StoryApi.StoryIndexSearch.buildBundle(params1);
            break;
        case 2:
            bundle = ApiRequests.EbookApi.EbookSearch.buildBundle(params1);
            break;
        }

        if (reset) {
            resultCountView.setVisibility(View.GONE);
            // The first reset inflates the stub into searchingView, and later resets only make
            // that view visible again, since a ViewStub can be inflated only once.
            if (searchingView != null) {
                if (searchingView.getVisibility() != View.VISIBLE)
                    searchingView.setVisibility(View.VISIBLE);
            } else if (searchingStub != null) {
                searchingView = (LinearLayout) searchingStub.inflate();
            }
        }
        // Nothing is sent or queued when the service is not bound or its messenger is null.
        if (serviceBound){
            if (serviceMessenger != null) {
                try {
                    // Message code 117 carries the request bundle to the service.
                    Message msg = Message.obtain(null, 117);
                    msg.setData(bundle);
                    serviceMessenger.send(msg);
                    Log.d("rk", "mService.send(msg);");
                } catch (RemoteException e) {
                }
            } else {
                Log.d("rk", "mService == null");
            }
        }
    }

    /**
     * Turns a service reply into courseware items and updates the list. key_received_data holds a
     * status string at index 0, which must be "200", and a body at index 1. Items are appended
     * only when the body's code is 1 and it has a videos, stories or ebooks array; every other
     * outcome shows fetch_data_failed. Either way the searching view is hidden and the refresh
     * indicator is stopped.
     */
    private final void parseSearchResult(Bundle bundle) {
        Log.d("rk", "parseSearchResult");
        ArrayList<CoursewareItem> mediaList = new ArrayList<CoursewareItem>();
        boolean searchSuccessful = false;
        if (bundle != null) {
            String[] data = bundle.getStringArray("key_received_data");
            if (data[0].equals("200") && AppUtils.isNotEmpty(data[1])) {
                try {
                    JSONObject json = new JSONObject(data[1]);
                    int code = json.getInt("code");
                    switch (code) {
                    case 0:
                        break;
                    case 1:
                        // The first array key found wins, checked in the order videos, stories,
                        // ebooks. The Video default is used only if one of them is found.
                        CoursewareItem.CoursewareType type = CoursewareItem.CoursewareType.Video;
                        JSONArray jsonArray = null;
                        if (json.has("videos")) {
                            Log.d("rk", "videos");
                            jsonArray = json.getJSONArray("videos");
                            type = CoursewareItem.CoursewareType.Video;
                        } else if (json.has("stories")) {
                            Log.d("rk", "stories");
                            jsonArray = json.getJSONArray("stories");
                            type = CoursewareItem.CoursewareType.Story;
                        } else if (json.has("ebooks")) {
                            Log.d("rk", "ebooks");
                            jsonArray = json.getJSONArray("ebooks");
                            type = CoursewareItem.CoursewareType.Ebook;
                        }
                        if (jsonArray != null) {
                            int count = jsonArray.length();
                            for (int i = 0; i < count; i++) {
                                // Entries for which fromJson returns null are skipped, so a page
                                // can hold fewer items than the array.
                                CoursewareItem item = CoursewareItem.fromJson(jsonArray.getJSONObject(i), type);
                                if (item != null) {
                                    mediaList.add(item);
                                }
                            }
                            // A present array counts as success, even when it is empty.
                            searchSuccessful = true;
                        }
                        break;
                    default:
                    }
                } catch (JSONException e) {
                    Log.e("rk", "can not parse courseware: " + e.getMessage());
                }
            }
        }
        if (searchingView != null && searchingView.getVisibility() != View.GONE)
            searchingView.setVisibility(View.GONE);
        // Shows the total after this page is added: for example, 18 existing plus 7 new displays
        // 25. On failure mediaList is empty, so the current total is shown.
        resultCountView.setText(String.format(resultNumberFormat, results.size() + mediaList.size()));
        resultCountView.setVisibility(View.VISIBLE);
        resultListView.onRefreshComplete();
        if (searchSuccessful) {
            results.addAll(mediaList);
            if (resultAdapter != null) {
                resultAdapter.notifyDataSetChanged();
            }
            // An empty successful page means either no results at all or the end of the list,
            // depending on whether anything is already loaded. In both cases page is not advanced.
            if (mediaList.size() == 0) {
                if (results.size() == 0) {
                    Toast.makeText(getActivity(), R.string.no_search_result, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
                }
            } else {
                // A page with fewer than 18 items gets a last-page notice only when page is past
                // 2, for example 7 items on page 3. page still advances after any non-empty page.
                if (mediaList.size() < 18 && page > 2) {
                    Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
                }
                page ++;
            }
        } else {
            Toast.makeText(getActivity(), R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds the fragment only weakly, so a pending message does not keep a destroyed fragment
     * reachable. Messages that arrive after it is collected are dropped.
     */
    private final static class SearchHandler extends Handler {
        private final WeakReference<SearchResultFragment> activityRef;

        public SearchHandler(SearchResultFragment activity) {
            activityRef = new WeakReference<SearchResultFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SearchResultFragment activity = activityRef.get();
            if (activity != null) {
                Bundle data = msg.getData();
                // Without data the request code stays 0, which matches none of the reply cases.
                int requestCode = 0;
                if (data != null) {
                    requestCode = data.getInt("key_request_code");
                }
                switch (msg.what) {
                case 141:
                    // Restarts from page 1 with the shared keyword and type.
                    activity.search(searchParams, true);
                    break;
                case 118:
                    // Only replies with these three request codes are parsed; any other 118 reply
                    // is ignored.
                    switch (requestCode) {
                    case 1603:
                    case 1500:
                    case 1701:
                        activity.parseSearchResult(data);
                        break;
                    }
                    break;
                default:
                    super.handleMessage(msg);
                }
            }
        }
    }

}
