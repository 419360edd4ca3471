package com.melvera.redkangaroo.family.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.activity.CreateTopicActivity;
import com.melvera.redkangaroo.family.activity.LoginDialogActivity;
import com.melvera.redkangaroo.family.activity.TopicCommentSendActivity;
import com.melvera.redkangaroo.family.activity.UnReadCommentsActivity;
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.readystatesoftware.viewbadger.BadgeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTopicFragment extends BaseTopicFragment implements OnClickListener {

    public static final String TAG = MyTopicFragment.class.getCanonicalName();

    private PullToRefreshListView topicList;
    private TopicAdapter adapter;
    private ViewStub loadingStub;
    private LinearLayout emptyView;
    private LinearLayout errorView;
    private Button refreshButton;


    private ImageButton createTopicButton;
    private ImageButton unreadCommentButton;
    private BadgeView unreadBadge;

    private LinearLayout loadingView;

    boolean pullDown = false;

    private LinearLayout notLoginView;
    private Button loginButton;

    private final int[] requestCodes = {
            141,
            117,
            118,
            172,
    };

    private SharedPreferences preferences;
    private ResultHandler handler;
    private ServiceConnection mConnection = new MessageServiceConnection(TAG, requestCodes);

    private int pageNumber = 1;
    private boolean lastPage = false;
    final ArrayList<Post> topics = new ArrayList<Post>();

    String token;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new ResultHandler(this);
        replyMessenger = new Messenger(handler);
        bindMessageService(getActivity(), mConnection);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        token = preferences.getString("key_user_token", null);

        UserInfo3 loginUser = RedKangaroo.getInstance().getCurrentUser();
        if (loginUser != null) {
            new UserActionTask(loginUser.userId, "\u5988\u5988\u793e\u533a_\u6211\u7684").start();
        } else {
            new UserActionTask(null, "\u5988\u5988\u793e\u533a_\u6211\u7684").start();
        }
    }


	@Override
	public void onResume() {
		super.onResume();
		requestUnreadCount();

        if (preferences.getString("key_user_token", null) == null) {
            notLoginView.setVisibility(View.VISIBLE);
        } else {
            notLoginView.setVisibility(View.GONE);
        }
	}

	@Override
    public View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final RelativeLayout view = (RelativeLayout) View.inflate(getActivity(), R.layout.my_topic, null);

        notLoginView = (LinearLayout) view.findViewById(R.id.not_login_view);
        loginButton = (Button) view.findViewById(R.id.action_login);
        loginButton.setOnClickListener(new LoginClickListener(this));


        createTopicButton = (ImageButton) view.findViewById(R.id.action_create_topic);
        unreadCommentButton = (ImageButton) view.findViewById(R.id.action_unread_comment);
        unreadCommentButton.setOnClickListener(this);
        createTopicButton.setOnClickListener(this);

    	unreadBadge = new BadgeView(getActivity(), unreadCommentButton);
		unreadBadge.setBadgePosition(2);
		unreadBadge.setBadgeBackgroundColor(Color.parseColor("#FFFF192D"));
		unreadBadge.setTextSize(10);
		
        topicList = (PullToRefreshListView) view.findViewById(R.id.topic_list);
        topicList.setOnRefreshListener(new PullRefreshListener(this));
        loadingStub = (ViewStub) view.findViewById(R.id.loading_stub);
        errorView = (LinearLayout) view.findViewById(R.id.error_view);
        emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
        refreshButton = (Button) view.findViewById(R.id.action_refresh);
        refreshButton.setOnClickListener(this);
        adapter = new TopicAdapter(getActivity(), topics);
        final ListView mListView = topicList.getRefreshableView();
        mListView.setDivider(getResources().getDrawable(R.drawable.divider));
        mListView.setSelector(R.drawable.transparent_selector);
        mListView.setAdapter(adapter);

        topicList.setMode(PullToRefreshBase.Mode.BOTH);

        topicList.getLoadingLayoutProxy(true, false).setPullLabel("");
        topicList.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.down_loading));
        topicList.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.down_release_to_load));

        topicList.getLoadingLayoutProxy(false, true).setPullLabel("");
        topicList.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.up_loading));
        topicList.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.up_release_to_load));
        topicList.setOnItemClickListener(new TopicItemClickListener(this));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindMessageService(getActivity(), mConnection, TAG, requestCodes);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.action_refresh:
                topics.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadMyTopics2();
                break;

            case R.id.action_unread_comment:
	            Intent unredIntent = new Intent(Intent.ACTION_VIEW); 
	            unredIntent.setClass(getActivity(), UnReadCommentsActivity.class);
	            startActivity(unredIntent);
	            
	            unreadCommentButton.setVisibility(View.GONE);
	            unreadBadge.hide();
	            break;
	            
            case R.id.action_create_topic:
	            Intent createTopicIntent = new Intent(Intent.ACTION_VIEW); 
	            createTopicIntent.setClass(getActivity(), CreateTopicActivity.class);
	            startActivity(createTopicIntent);
	            break;

        }
    }

    private final void requestUnreadCount() {
        final HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("token", token);

        final Bundle args = MotherboxApi.MotherboxCommentsUnreadNum.buildBundle(data);
        sendBundleMessage(args);
    }

    private final void handleUnreadCount(final Bundle data) {
        boolean success = false;
        if (data != null) {
            final String[] resultData = data.getStringArray("key_received_data");
            if (resultData[0].equals("200") && AppUtils.isNotEmpty(resultData[1])) {
                try {
                    final JSONObject root = new JSONObject(resultData[1]);
                    switch (root.getInt("code")) {
                        case 1: // 成功
                            final int unreadCount = root.getInt("num");
                            if (unreadCount>0){
                            	unreadCommentButton.setVisibility(View.VISIBLE);
                            	unreadBadge.setText(String.valueOf(unreadCount));
                            	unreadBadge.show();
                            }else{
                            	unreadCommentButton.setVisibility(View.GONE);
                            	unreadBadge.hide();
                            }
                            success = true;
                            break;

                        default:
                            success = false;
                            break;
                    }
                } catch (final Exception e) {
                    Log.e("rk", "can not parse send comment: " + e.getMessage());
                }
            } else {
            	success = false;
            }
        } else {
        	success = false;
        }

        if (success) {
            loadMyTopicsPage(true);
        }
    }

    private final void loadMyTopics2() {
        Log.d("rk", "my loadMyTopics()");

        showLoading();

        lastPage = false;
        pageNumber = 1;

        token = preferences.getString("key_user_token", null);

        final HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("token", token);
        data.put("type", 0);   // my topics
        data.put("page", pageNumber);
        data.put("rows", 8);

        final Bundle args = MotherboxApi.MotherboxThemeListM.buildBundle(true, data);
        sendBundleMessage(args);
    }


    private final void loadMyTopicsPage(final boolean autoLoad) {
        Log.d("rk", "my loadMyTopics(autoLoad)" + autoLoad);

        if (autoLoad) {
            lastPage = false;
            pageNumber = 1;
        }

        token = preferences.getString("key_user_token", null);

        final HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("type", 0);   // my topics
        data.put("token", token);
        data.put("page", pageNumber);
        data.put("rows", 8);

        final Bundle args = MotherboxApi.MotherboxThemeListM.buildBundle(autoLoad, data);
        sendBundleMessage(args);
    }


    private final void handleTopics(final Bundle data) {
        Log.d("rk", "my parseTopics");
        final ArrayList<Post> pageData = new ArrayList<Post>();
        boolean success = true;
        boolean autoLoad = false;

        if (data != null) {
            autoLoad = data.getBoolean("key_flag");

            final String[] resultData = data.getStringArray("key_received_data");
            if (resultData[0].equals("200") && AppUtils.isNotEmpty(resultData[1])) {
                try {
                    final JSONObject root = new JSONObject(resultData[1]);
                    switch (root.getInt("code")) {
                        case 1: // 成功
                            if (root.has("themes")) {
                                final JSONArray data2 = root.getJSONArray("themes");
                                
                                final int length = data2.length();
                                for (int i = 0; i < length; i++) {
                                    final JSONObject item = data2.getJSONObject(i);
                                    final Post pitem = Post.fromJson(item);
                                    if (pitem != null) {
                                        pageData.add(pitem);
                                    }
                                }
                                
                                lastPage = length < 8;

                            } else {
                                success = false;
                            }
                            break;

                        default:
                            success = false;
                            break;
                    }
                } catch (final Exception e) {
                    Log.e("rk", "can not parse themes: " + e.getMessage());
                    success = false;
                }
            } else {
                success = false;
            }

        } else {
            success = false;
        }

        hideLoading();

        if (success) {
            Log.d("rk", "my parseTopics mTopicCounter=" + pageNumber);
            if (lastPage && pageNumber >= 2) {
                Toast.makeText(getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
            }

            if (autoLoad) {
                topics.clear();
            }

            pageNumber++;
            Log.d("rk", "my parseTopics  mTopicCounter++;");
            topics.addAll(pageData);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        if (topics.size()==0){
	        if (success) {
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
        }else{
            if (emptyView != null && emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
            if (errorView != null && errorView.getVisibility() != View.GONE) {
                errorView.setVisibility(View.GONE);
            }
        }
    }

    private final void handleCommentSent(final Bundle data) {
        boolean success = false;
        if (data != null) {
            final String[] resultData = data.getStringArray("key_received_data");
            if (resultData[0].equals("200") && AppUtils.isNotEmpty(resultData[1])) {
                try {
                    final JSONObject root = new JSONObject(resultData[1]);
                    switch (root.getInt("code")) {
                        case 1: // 成功
                            success = true;
                            break;

                        default:
                            success = false;
                            break;
                    }
                } catch (final Exception e) {
                    Log.e("rk", "can not parse send comment: " + e.getMessage());
                }
            } else {
                success = false;
            }
        } else {
            success = false;
        }

        if (success) {
            loadMyTopicsPage(true);
        }
    }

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

    public void addFavorite(final String tid) {
        final HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("token", token);
        data.put("themeId", tid);

        final Bundle args = MotherboxApi.MotherboxCollectsAdd.buildBundle(data);
        sendBundleMessage(args);
    }

    public void cancelFavorite(final String tid) {
        final HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("token", token);
        data.put("themeId", tid);

        final Bundle args = MotherboxApi.MotherboxCollectsRemove.buildBundle(data);
        sendBundleMessage(args);
    }

    private final void handleLoginResult(final Bundle data) {
        boolean success = false;
        if (data != null) {
            final String[] resultData = data.getStringArray("key_received_data");
            if (resultData[0].equals("200")
                    && AppUtils.isNotEmpty(resultData[1])) {
                try {
                    final JSONObject root = new JSONObject(resultData[1]);
                    switch (root.getInt("code")) {
                        case 1: // 成功
                            final UserInfo3 loginUser =
                                    UserInfo3.fromLoginJson(root);
                            if (loginUser != null) {
                                success = true;

                                final Activity activity = getActivity();

                                // 写入用户的个人信息
                                final SharedPreferences preferences =
                                        PreferenceManager.getDefaultSharedPreferences(activity);
                                final Editor editor = preferences.edit();
                                editor.putString("key_default_user_id", loginUser.userId);
                                editor.putString("key_user_token", loginUser.token);
                                editor.commit();

                            } else {
                                success = false;
                            }
                            break;

                        default:
                            success = false;
                            break;
                    }
                } catch (final JSONException e) {

                }
            } else {
                success = false;
            }

        } else {
            success = false;
        }

        if (success) {
            loadMyTopics2();
            requestUnreadCount();
        }
    }

    private final void handleRegisterResult(final Bundle data) {
        boolean success = false;
        if (data != null) {
            final String[] resultData = data.getStringArray("key_received_data");
            if (resultData[0].equals("200")
                    && AppUtils.isNotEmpty(resultData[1])) {
                try {
                    final JSONObject root = new JSONObject(resultData[1]);
                    switch (root.getInt("code")) {
                        case 1: // 成功
                            final UserInfo3 loginUser =
                                    UserInfo3.fromLoginJson(root);
                            if (loginUser != null) {
                                success = true;

                                final Activity activity = getActivity();

                                // 写入用户的个人信息
                                final SharedPreferences preferences =
                                        PreferenceManager.getDefaultSharedPreferences(activity);
                                final Editor editor = preferences.edit();
                                editor.putString("key_default_user_id", loginUser.userId);
                                editor.putString("key_user_token", loginUser.token);
                                editor.commit();

                            } else {
                                success = false;
                            }
                            break;

                        default:
                            success = false;
                            break;
                    }
                } catch (final JSONException e) {

                }
            } else {
                success = false;
            }

            if (success) {
                loadMyTopics2();
                requestUnreadCount();
            }
        }
    }

    private final void handleBindResult(final Bundle data) {
        boolean success = false;
        if (data != null) {
            final String[] resultData = data.getStringArray("key_received_data");
            if (resultData[0].equals("200")
                    && AppUtils.isNotEmpty(resultData[1])) {
                try {
                    final JSONObject root = new JSONObject(resultData[1]);
                    switch (root.getInt("code")) {
                        case 1: // 成功
                            final UserInfo3 loginUser =
                                    UserInfo3.fromLoginJson(root);
                            if (loginUser != null) {
                                success = true;

                                final Activity activity = getActivity();

                                // 写入用户的个人信息
                                final SharedPreferences preferences =
                                        PreferenceManager.getDefaultSharedPreferences(activity);
                                final Editor editor = preferences.edit();
                                editor.putString("key_default_user_id", loginUser.userId);
                                editor.putString("key_user_token", loginUser.token);
                                editor.commit();

                            } else {
                                success = false;
                            }
                            break;

                        default:
                            success = false;
                            break;
                    }
                } catch (final JSONException e) {

                }
            } else {
                success = false;
            }

        } else {
            success = false;
        }

        if (success) {
            loadMyTopics2();
            requestUnreadCount();
        }
    }

    private static final class ResultHandler extends Handler {

        private final WeakReference<MyTopicFragment> activity;

        public ResultHandler(final MyTopicFragment activity) {
            this.activity = new WeakReference<MyTopicFragment>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            final MyTopicFragment activity = this.activity.get();

            if (activity == null) {
                return;
            }

            final Bundle data = msg.getData();

            final int requestCode = data.getInt("key_request_code");

            switch (msg.what) {
                case 141:
                    activity.loadMyTopics2();
                    activity.requestUnreadCount();
                    break;

                case 172:
                	activity.loadMyTopicsPage(true);
                    break;
                    
                case 118:
                    if (requestCode == 1314) {
                        activity.handleTopics(data);
                    } else if (requestCode == 1306) { //发评论
                        activity.handleCommentSent(data);
                    } else if (requestCode == 1310) {
                        activity.handleUnreadCount(data);
                    } else if (requestCode == 104) {
                        activity.handleLoginResult(data);
                    } else if (requestCode == 101) {
                        activity.handleRegisterResult(data);
                    } else if (requestCode == 100) {
                        activity.handleBindResult(data);
                    }
                    break;
            }
        }
    }


    class RefreshTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(final Void... param) {
            return loadInBackground(param);
        }

        @Override
        protected void onPostExecute(final String result) {
            finishRefresh(result);
        }

        protected String loadInBackground(final Void... param) {
            loadMyTopicsPage(pullDown);
            try {
                Thread.sleep(500);
            } catch (final InterruptedException e) {

            }
            return "";
        }

        protected void finishRefresh(final String result) {
            topicList.onRefreshComplete();
            super.onPostExecute(result);
        }

    }


    public class TopicAdapter extends BaseAdapter implements OnClickListener {

    	private ThemeActionHelper replyAdapter;

        private final ImageLoader imageLoader;
        private final Context context;
        private final ArrayList<Post> topics;

        public TopicAdapter(final Context context, final ArrayList<Post> topics) {
            imageLoader = ImageLoader.getInstance();
            this.context = context;
            this.topics = topics;
        }

        @Override
        public int getCount() {
            return topics.size();
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = View.inflate(context, R.layout.topic_theme_item, null);

                holder = new ViewHolder();
                holder.topicName = (TextView) convertView.findViewById(R.id.topic_name);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.userName = (TextView) convertView.findViewById(R.id.user_name);
                holder.createTime = (TextView) convertView.findViewById(R.id.create_time);
                holder.headPortrait = (ImageView) convertView.findViewById(R.id.headportrait);
                holder.commentNum = (TextView) convertView.findViewById(R.id.comment_num);
                holder.favoriteButton = (ImageView) convertView.findViewById(R.id.action_favorite);
                holder.commentButton = (ImageView) convertView.findViewById(R.id.action_comment);

                holder.imageContainer = (LinearLayout) convertView.findViewById(R.id.imageview);
                holder.imageGrid = (NestedGridView) convertView.findViewById(R.id.image_grid);
                convertView.setTag(holder);
            }

            final Post pitem = topics.get(position);

            if (pitem.description!=null && !pitem.description.equals("null")){
                holder.content.setText(Html.fromHtml(pitem.description));
            } else {
                holder.content.setText("");
            }
            
            holder.userName.setText(pitem.user.name);


            holder.topicName.setText(pitem.name);
            holder.createTime.setText(DateFormatter.formatTime(pitem.createTime));
            holder.commentNum.setText(String.valueOf(pitem.commentNum));

            if (pitem.isCollected==1) {
                holder.favoriteButton.setImageResource(R.drawable.ic_action_favorite);
            } else {
                holder.favoriteButton.setImageResource(R.drawable.ic_action_unfavorite);
            }
            holder.favoriteButton.setTag(position);
            holder.favoriteButton.setOnClickListener(this);
            
            holder.commentButton.setTag(position);
            holder.commentButton.setOnClickListener(this);

            if (pitem.user != null && !pitem.user.portrait.equals("null")) {
                imageLoader.displayImage(pitem.user.portrait, holder.headPortrait);
            } else {
                holder.headPortrait.setImageResource(R.drawable.default_icon);
            }

            holder.imageContainer.setVisibility(View.GONE);

            return convertView;
        }

        @Override
        public void onClick(final View view) {
            final int position = (Integer) view.getTag();
            final Post pitem = topics.get(position);
            
            switch ( view.getId()){
	            case R.id.action_favorite:
	
	            	// Check login status
	            	final SharedPreferences preferences = 
	            			PreferenceManager.getDefaultSharedPreferences(context);
	            	token = preferences.getString("key_user_token", null);
	
	                if (token == null) {
	                    Intent loginDialogIntent = new Intent(Intent.ACTION_VIEW); 
			            loginDialogIntent.addCategory(Intent.CATEGORY_DEFAULT); 
			            loginDialogIntent.setClass(context, LoginDialogActivity.class);
			            startActivity(loginDialogIntent);
	                    break;
	                }
	                
	                if (pitem.isCollected==1) {
	                	cancelFavorite(pitem.id);
	                } else {
	                	addFavorite(pitem.id);
	                }
	                break;
	                
	            case R.id.action_comment:

                        // Check login status
                        final SharedPreferences pref =
                                PreferenceManager.getDefaultSharedPreferences(context);
                        token = pref.getString("key_user_token", null);

                        if (token == null) {
                            Intent loginDialogIntent2 = new Intent(Intent.ACTION_VIEW);
                            loginDialogIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                            loginDialogIntent2.setClass(context, LoginDialogActivity.class);
                            startActivity(loginDialogIntent2);
                            break;
                        }

	            	Log.d("rk", "action comment");
		            Intent intent = new Intent(Intent.ACTION_VIEW); 
		            intent.addCategory(Intent.CATEGORY_DEFAULT); 
		            intent.setClass(context, TopicCommentSendActivity.class);
		            intent.putExtra("key_topic_id", pitem.id);
		            intent.putExtra("key_reply_to_user_id", pitem.uid);
		            intent.putExtra("key_reply_to_user_type", pitem.utype);
		            startActivity(intent);
	                break;
            }
        }

        private final class ViewHolder {

            TextView topicName;
            TextView content;
            TextView userName;
            TextView createTime;
            ImageView headPortrait;
            TextView commentNum;
            ImageView favoriteButton;
            ImageView commentButton;
            
            LinearLayout imageContainer;
            NestedGridView imageGrid;
        }

    }


}
