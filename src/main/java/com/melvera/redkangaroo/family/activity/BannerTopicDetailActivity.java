/*
 * Shows one community topic: a header with the author, the HTML body in a WebView, an image grid
 * and the favourite state, above a paged list of replies. Each request is built by ApiRequests and
 * passed to sendBundleMessage. Results come back to ActivityHandler, which routes them by message
 * and request code to the handle methods. Those methods parse the JSON, update the shared state
 * (comments, page, noMoreComments, favoriteFlag) and redraw the views. onCreate makes no request
 * itself; loading starts when the handler receives message 141, and onDestroy unbinds with the
 * same name and codes used to bind.
 */
package com.melvera.redkangaroo.family.activity;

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
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.adapter.ThemeActionHelper;
import com.melvera.redkangaroo.family.model.Post;
import com.melvera.redkangaroo.family.model.Reply;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.melvera.redkangaroo.family.util.DateFormatter;
import com.melvera.redkangaroo.family.view.NestedGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerTopicDetailActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Serves as this screen's identity both when the service connection is created and when it is
	 * unbound in onDestroy.
	 */
	public static final String CLASS_NAME = BannerTopicDetailActivity.class.getCanonicalName();
	
	/**
	 * onActivityResult closes the screen when a result with this request code comes back as
	 * RESULT_OK.
	 */
	private static final int REQUEST_DELETE = 0;

	/**
	 * The same array goes to the MessageServiceConnection and to unbindFromMessageService, so
	 * registering and unregistering always use one set; ActivityHandler acts on 172, 118 and 141.
	 */
	private final static int[] REQUEST_CODES = new int[] {
		141,
		117,
		118,
		172
		};
	
	/**
	 * Holds the activity through a WeakReference so queued messages do not keep a destroyed
	 * activity alive; a message that arrives after the activity is gone is dropped. It is created
	 * in onCreate on the main thread, so the handle methods it calls may touch views.
	 */
	private static final class ActivityHandler extends Handler {
		private final WeakReference<BannerTopicDetailActivity> activityRef;

		public ActivityHandler(BannerTopicDetailActivity activity) {
			activityRef = new WeakReference<BannerTopicDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BannerTopicDetailActivity activity = activityRef.get();
			if (activity != null) {
				Bundle data = msg.getData();
				// The request code is read for every message but is only used in the 118 branch.
				int requestCode = data.getInt("key_request_code");
				switch(msg.what) {
				// Reloads the replies starting again from page 1.
				case 172:
					activity.loadComments(true);
					break;
				// Requests 1303 and 1304 share one handler, which switches on the request code
				// again to tell adding from removing.
				case 118:
					// dispatch the received response by its request code
					if (requestCode == 1305) {
						activity.handleCommentsResponse(data);
					} else if (requestCode == 1317) {
						activity.handleTopicResponse(data);
					} else if (requestCode == 1303) {
						activity.handleFavoriteResponse(requestCode, data);
					} else if (requestCode == 1304) {
						activity.handleFavoriteResponse(requestCode, data);
					} else if (requestCode == 1306) {
						activity.handleSendResponse(data);
					}
					break;
				// Event 141 records a read, then reloads the topic header and page 1 of the comments
				// in the same order as the refresh button.
				case 141:
					activity.loadTopic();
					activity.refreshAll();
					activity.loadFirstPage();
					break;
				}
			}
		}
	}

	/**
	 * The same list instance is given to CommentAdapter, so it is only changed in place (clear and
	 * addAll) and the adapter is then notified; replacing it would detach the adapter.
	 */
	private final ArrayList<Reply> comments = new ArrayList<Reply>();

	/**
	 * Taken from the intent; onCreate finishes when it is null or empty, so every request built
	 * later carries a non-empty themeId.
	 */
	String topicId;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	private ServiceConnection connection = new MessageServiceConnection(CLASS_NAME, REQUEST_CODES);
	/**
	 * Created only when topicId is valid; replyMessenger wraps it so the service can post results
	 * back.
	 */
	private ActivityHandler handler;
	
	private LayoutInflater inflater;
	TextView topicNameView;
	WebView  contentView;
	TextView userNameView;
	TextView createTimeView;
	ImageView headPortraitView;
    LinearLayout imageLayout;
    NestedGridView imageGrid;
	private TextView replyCountView;
	
	private LinearLayout loadingLayout;
	private ViewStub loadingStub;
	/**
	 * Mirrors post.isCollected and is updated by successful favourite responses; onClick sends an
	 * add request only when it is exactly 0 and a remove request for any other value.
	 */
	private int favoriteFlag;
    private ImageButton commentButton;
    ImageButton deleteButton;
    private String topicName;
    /**
     * Set from the post in showTopic, so ownerId stays null and topicType stays 0 until the first
     * topic response has been handled.
     */
    String ownerId = null;
    /**
     * Read once in onCreate. It is compared with the uid of the post and of each reply to decide
     * whether a delete button shows; when it is null, equals returns false and the buttons stay
     * hidden.
     */
    private String currentUserId;
	
	private CommentAdapter commentAdapter;
	
	int topicType;
	
	private Button refreshButton;
    private ImageButton favoriteButton;
    private PullToRefreshListView commentList;
    private LinearLayout errorView;
    private ImageButton backButton;
    
    String userToken;
    /**
     * Set to post.images in showTopic and may be null; the image layout is hidden when it is null
     * or empty.
     */
    public ArrayList<String> imageUrls;
	
    /**
     * Number of the next reply page to request. It starts at 1, is reset to 1 by loadFirstPage and
     * loadComments(true), and grows by one for each response that yields at least one parsed
     * reply, e.g. 2 after one full page.
     */
    private int page = 1;
    /**
     * True when the last parsed reply page held fewer than 18 entries, the page size sent in every
     * list request.
     */
    private boolean noMoreComments = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_detail);
		
		Intent intent = getIntent();
		if (intent != null) {
			topicId = intent.getStringExtra("key_topic_id");
			topicName = intent.getStringExtra("key_topic_name");
		}
		if (topicId != null && topicId.length() != 0) {//topicId非空才能继续执行。
			// The handler and messenger are created before binding so results from the service
			// always have a target.
			handler = new ActivityHandler(this);
			replyMessenger = new Messenger(handler);
			bindToMessageService(connection);
			
			TextView textView = (TextView)findViewById(R.id.txt_title);
			textView.setText(topicName);
	      
			inflater  = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			// The topic header is inflated on its own and added to the list as a header view, so
			// it scrolls together with the replies.
			LinearLayout headView = (LinearLayout) inflater.inflate(R.layout.topic_comment_head, null, false);
			topicNameView = (TextView)headView.findViewById(R.id.topic_name);
			contentView   = (WebView) headView.findViewById(R.id.content);
	        userNameView  = (TextView)headView.findViewById(R.id.user_name);
	        createTimeView= (TextView)headView.findViewById(R.id.create_time);
	        headPortraitView  = (ImageView)headView.findViewById(R.id.headportrait);
	        imageLayout = (LinearLayout) headView.findViewById(R.id.imageview);
	        imageGrid  = (NestedGridView) headView.findViewById(R.id.image_grid);
	        
	        replyCountView = (TextView) headView.findViewById(R.id.comment_num);
	        commentButton = (ImageButton) headView.findViewById(R.id.action_comment);
	        commentButton.setOnClickListener(new BannerTopicCommentListener(this));
	        
	        deleteButton = (ImageButton) headView.findViewById(R.id.action_delete);
	        // The user id is read once here; a login during this screen's lifetime does not change
	        // which delete buttons show.
	        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			currentUserId = sharedPrefs.getString("key_default_user_id", null);
			deleteButton.setOnClickListener(new BannerTopicDeleteListener(this));

			loadingStub = (ViewStub) findViewById(R.id.loading_stub);
			
			refreshButton = (Button) findViewById(R.id.action_refresh);
	        refreshButton.setOnClickListener(this);
	        
	        favoriteButton = (ImageButton) findViewById(R.id.action_favorite);
	        favoriteButton.setOnClickListener(this);
	        
	        backButton = (ImageButton) findViewById(R.id.action_back);
	        backButton.setOnClickListener(this);
	        
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	        // Also read here, but onClick and the reply buttons read the token again, so a login
	        // done in LoginDialogActivity counts on the next tap.
	        userToken = preferences.getString("key_user_token", null);
	        
	        loadingStub  = (ViewStub) findViewById(R.id.loading_stub);
	        commentList = (PullToRefreshListView) findViewById(R.id.comment_list);
	        // getLoadingLayoutProxy(false, true) targets only the end (pull-up) loading layout,
	        // the one used for loading more replies.
	        commentList.getLoadingLayoutProxy(false, true).setPullLabel("");
	        commentList.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
	        commentList.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));
			
			commentList.setOnRefreshListener(new BannerTopicRefreshListener(this));
			errorView = (LinearLayout) findViewById(R.id.comment_error_view);
			// The adapter receives the same comments list that handleCommentsResponse fills.
			commentAdapter = new CommentAdapter(this, comments);

			ListView listView = commentList.getRefreshableView();
			// The header is added before setAdapter, which older ListView versions require for
			// header views.
			listView.addHeaderView(headView);
			listView.setDivider(getResources().getDrawable(R.drawable.divider));
			listView.setSelector(R.drawable.transparent_selector);        
	        listView.setAdapter(commentAdapter);
			
			// The task gets the current user's id, or null when there is no current user, along
			// with a fixed label.
			UserInfo3 currentUser = RedKangaroo.getInstance().getCurrentUser();
			if (currentUser != null) {
				new UserActionTask(currentUser.userId, "妈妈社区__banner话题详情").start();
			} else {
				new UserActionTask(null, "妈妈社区_banner话题详情").start();
			}
		} else {
			finish();
		}
	}

	/**
	 * Called only from handleTopicResponse with a non-null post. The reply count set here comes
	 * from post.commentNum; once drawComments handles a successful reply page, it overwrites the
	 * label with comments.size(), the number loaded so far (e.g. 18 after one full page).
	 */
	void showTopic(Post post) {
        replyCountView.setText(String.format(getResources().getString(
                R.string.reply_num), post.commentNum));
        
        // post.uid is dereferenced, so a post without a uid would throw here.
        if (post.uid.equals(currentUserId)) {
    		deleteButton.setVisibility(View.VISIBLE);
    	} else {
    		deleteButton.setVisibility(View.GONE);
    	}

		favoriteFlag = post.isCollected;
		// Only the value 1 shows the filled icon.
		if (post.isCollected == 1) {
			favoriteButton.setImageResource(R.drawable.ic_action_favorite);
		} else {
			favoriteButton.setImageResource(R.drawable.ic_action_unfavorite);
		}
		
		imageLoader.displayImage(post.user.portrait, headPortraitView);
		userNameView.setText(post.user.name);
		topicNameView.setText(post.name);
		contentView.getSettings().setDefaultTextEncodingName("UTF -8");
		String mimeType = "text/html; charset=UTF-8";    
		// loadDataWithBaseURL takes the content as plain text, so it is not read as URL-encoded.
		// The charset is UTF-8.
		contentView.loadDataWithBaseURL(null, post.content, mimeType, "UTF-8", null);
		createTimeView.setText(DateFormatter.formatTime(post.createTime));
		
		imageUrls = post.images;
		// The grid adapter is set even when imageUrls is null; the visibility check below hides
		// the whole layout in that case.
		ThemeActionHelper theme =  new ThemeActionHelper(this,imageUrls);
		imageGrid.setAdapter(theme);
		imageGrid.setOnItemClickListener(new BannerTopicImageClickListener(this));
		
		if (imageUrls != null && imageUrls.size() > 0) {
			imageLayout.setVisibility(View.VISIBLE);
		} else {
			imageLayout.setVisibility(View.GONE);
		}

		ownerId = post.uid;
		topicType = post.utype;
	}
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		switch (requestCode) {
		// Every other request code is ignored.
		case REQUEST_DELETE:
			if (responseCode == RESULT_OK) {
				finish();
			}
			break;
		}
	}
	
	/**
	 * Sends a MotherboxThemeRead request for this topic. The token may be null when nobody is
	 * logged in and goes into the map as null.
	 */
	private final void loadTopic() {
		Log.d("rk", "readTimeCount");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String token = preferences.getString("key_user_token", null);
		
		HashMap<String, Object> headers = new HashMap<String, Object>();
		headers.put("token", token);
		headers.put("themeId", topicId);
		Bundle bundle = ApiRequests.MotherboxApi.MotherboxThemeRead.buildBundle(headers);
		sendBundleMessage(bundle);	
	}
	
	/**
	 * Shows the loading overlay, resets the list to PULL_UP_TO_REFRESH (undoing any earlier
	 * DISABLED) and requests the topic itself with MotherboxThemeGet.
	 */
	private final void refreshAll() {
		showLoading();
		commentList.setMode(Mode.PULL_UP_TO_REFRESH);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String token = preferences.getString("key_user_token", null);
		HashMap<String, Object> headers = new HashMap<String, Object>();
		headers.put("token", token);
		headers.put("themeId", topicId);
		Bundle bundle = ApiRequests.MotherboxApi.MotherboxThemeGet.buildBundle(headers);
		sendBundleMessage(bundle);		
	}
	
	/**
	 * The received array holds a status string at index 0, compared with "200", and the body at
	 * index 1. Body code 0 shows a toast, and code 1 with a "theme" object is parsed into a Post.
	 * Any other outcome, including a parse exception, leaves post null, so the error view appears
	 * instead.
	 */
	private final void handleTopicResponse(Bundle data) {
		Post post = null;
		if (data != null) {
			String[] response = data.getStringArray("key_received_data");
			if (response[0].equals("200")) {
				if (AppUtils.isNotEmpty(response[1])) {
					try {
						JSONObject resultObj = new JSONObject(response[1]);
						int code = resultObj.getInt("code");
						switch (code) {
						case 0:
							Toast.makeText(BannerTopicDetailActivity.this, R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
							break;
						case 1:
							if (resultObj.has("theme")) {
								post = Post.fromJson(resultObj.getJSONObject("theme"));
							}
							break;
						}
					} catch (Exception e) {
						Log.e("rk", "can not parse review comments: " + e.getMessage());
					}
				}
			}
		}
		// The overlay is hidden before branching, so it goes away on success and on failure alike.
		hideLoading();
		if (post != null) {
			showTopic(post);
			// Visibility is only changed when it differs from the target state.
			if (errorView != null && errorView.getVisibility() != View.GONE) {
				errorView.setVisibility(View.GONE);
			}
		} else {
			if (errorView != null && errorView.getVisibility() != View.VISIBLE) {
				errorView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Does the same as loadComments(true) but also re-enables pull-up loading, which drawComments
	 * may have disabled.
	 */
	private final void loadFirstPage() {
		page = 1;
		commentList.setMode(Mode.PULL_UP_TO_REFRESH);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String token = preferences.getString("key_user_token", null);
		HashMap<String, Object> headers = new HashMap<String, Object>();
		headers.put("token", token);
		headers.put("themeId", topicId);
		headers.put("page", page);
		// Page size; handleCommentsResponse compares the returned entry count with the same 18 to
		// set noMoreComments, so the two values must match.
		headers.put("rows", 18);
		Bundle bundle = ApiRequests.MotherboxApi.MotherboxThemeListReplies.buildBundle(true, headers);
		sendBundleMessage(bundle);		
	}
	
	/**
	 * With refresh false the current page is kept, and handleCommentsResponse has already moved it
	 * forward, so each call fetches the next page.
	 */
	private final void loadComments(boolean refresh) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String token = preferences.getString("key_user_token", null);
		HashMap<String, Object> headers = new HashMap<String, Object>();
		if (refresh) {
			page = 1;//重新刷新
		}
		headers.put("token", token);
		headers.put("themeId", topicId);
 		headers.put("page", page);
		headers.put("rows", 18);	
		Bundle bundle = ApiRequests.MotherboxApi.MotherboxThemeListReplies.buildBundle(refresh, headers);
		sendBundleMessage(bundle);		
	}

	/**
	 * key_flag decides replace versus append. oldCount counts the raw JSON entries, including ones
	 * Reply.fromJson returned null for, and sets noMoreComments; count holds only parsed replies
	 * and decides whether page advances. Example: 18 entries with one unparsable gives
	 * noMoreComments false, 17 replies added and page + 1; 5 entries gives noMoreComments true.
	 */
	private final void handleCommentsResponse(Bundle data) {
		ArrayList<Reply> tempComments = new ArrayList<Reply>();
		int code = 0;
        boolean response = false;
        boolean needUpdate = false;
        int oldCount = 0;
		if (data != null) {
			needUpdate = data.getBoolean("key_flag");
			
            String[] info = data.getStringArray("key_received_data");
            if (info[0].equals("200")) {
                if (AppUtils.isNotEmpty(info[1])) {
                    try {
                        JSONObject resultObj = new JSONObject(info[1]);
                        code = resultObj.getInt("code");
                        switch (code) {
                        case 0:
                            Toast.makeText(BannerTopicDetailActivity.this,
                                    R.string.fetch_data_failed, Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            if (resultObj.has("comments")) {
                                JSONArray jsonComments = resultObj.getJSONArray("comments");
                                oldCount = jsonComments.length();
                                for (int i = 0; i < oldCount; i++) {
                                    Reply comment = Reply.fromJson(jsonComments.getJSONObject(i));
                                    if (comment != null) {
                                    	tempComments.add(comment);
                                    }
                                }
                                response = true;
                                noMoreComments = (oldCount < 18);
                            }
                            break;
                        }
                    } catch (Exception e) {
                        Log.e("rk", "can not parse review comments: " + e.getMessage());
                    }
                }
            }
		}
		
		int count = tempComments.size();
        // The list is cleared whenever the flag is set, even if the status was not "200", the code
        // was 0 or parsing failed, so such a refresh leaves the list empty.
        if (needUpdate) {
            comments.clear();
        }
        // A page that yields no parsed reply leaves page unchanged, so the next request asks for
        // the same page.
        if (count > 0) {
            page++;
            comments.addAll(tempComments);
        }
      
        // response is true only for code 1 with a "comments" array, which is what lets
        // drawComments update the mode and the reply count.
        drawComments(response, needUpdate);
	}
	
	 /**
	  * The refresh argument is the success flag from handleCommentsResponse. The "last page" toast
	  * needs noMoreComments and page > 2, i.e. at least two non-empty pages; a single short first
	  * page (5 replies, page becomes 2) gets no toast but still disables pull-up. An empty list
	  * also disables pull-up.
	  */
	 private final void drawComments(boolean refresh, boolean needUpdate) {
	        if (commentAdapter != null) {
				commentAdapter.notifyDataSetChanged();
	        }
	       	       
	        if (refresh) {
	            if (noMoreComments && page > 2) {
	                Toast.makeText(BannerTopicDetailActivity.this, R.string.last_page,
	                        Toast.LENGTH_SHORT).show();
		        	if (commentAdapter != null) {
		        		
						commentAdapter.notifyDataSetChanged();
			        }
	            }
	            
	            if (noMoreComments) {
	            	commentList.setMode(Mode.DISABLED);
	            }
	            if (comments.size() == 0) {
	            	commentList.setMode(Mode.DISABLED);
	            }
	            // Shows the number of replies loaded so far, not a server total.
	            replyCountView.setText(String.format(getResources().getString(
	            		R.string.reply_num), comments.size()));
	        }
	        if (!needUpdate && commentAdapter != null) {
	            commentAdapter.notifyDataSetChanged();
	        }
	}
	 
	/**
	 * The request code picks add (1303) or remove (1304); only body code 1 changes favoriteFlag
	 * and the icon, so any failure keeps the previous state. The button is re-enabled in every
	 * case, including null data, pairing with disableFavoriteButton in onClick. Only JSONException
	 * is caught here.
	 */
	private final void handleFavoriteResponse(int requestCode, Bundle data) {
		Log.d("rk", "parse favorite");
		if (data != null) {
			String[] response = data.getStringArray("key_received_data");
			if (response[0].equals("200")) {
				if (AppUtils.isNotEmpty(response[1])) {
					try {
						JSONObject resultObj = new JSONObject(response[1]);
						int code = resultObj.getInt("code");
						switch (requestCode) {
						case 1303: // add to favorites
							switch (code) {
							case 1:
								favoriteFlag = 1;
								favoriteButton.setImageResource(R.drawable.ic_action_favorite);
								Log.d("rk", "set ic_action_favorite");
								break;
							default:
								break;
							}
							break;
						case 1304: // remove from favorites
							switch (code) {
							case 1:
								favoriteFlag = 0;
								favoriteButton.setImageResource(R.drawable.ic_action_unfavorite);
								Log.d("rk", "set ic_action_unfavorite");
								break;
							default:
								break;
							}
							break;
						}
					} catch (JSONException e) {
						Log.e("rk", "can not parse collection: " + e.getMessage());
					}
				}
			}
		}
		enableFavoriteButton();
		Log.d("rk", "enableFavoriteButton");
	}

    /**
     * A body code of 1 reloads the replies from page 1 so the new comment shows; any other outcome
     * changes nothing.
     */
    private final void handleSendResponse(Bundle data) {
    	boolean refresh = false;
		if (data != null) {
			String[] response = data.getStringArray("key_received_data");
			if (response[0].equals("200")) {
				if (AppUtils.isNotEmpty(response[1])) {
					try {
						JSONObject resultObj = new JSONObject(response[1]);
						int code = resultObj.getInt("code");
						switch (code) {
						case 1:
							refresh = true;
							break;
						default:
							break;
						}
					} catch (Exception e) {
						Log.e("rk", "can not parse send comment: " + e.getMessage());
					}
				}
			}
		}
		if (refresh) {
			loadComments(true);
		}
    }
    
	/**
	 * The ViewStub can be inflated only once, so the inflated layout is kept and later calls just
	 * toggle its visibility; inflating the stub also makes the layout visible.
	 */
	private final void showLoading() {
		if (loadingLayout != null) {
			if (loadingLayout.getVisibility() != View.VISIBLE) {
				loadingLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (loadingStub != null) {
				loadingLayout = (LinearLayout) loadingStub.inflate();
			}
		}
	}

	/**
	 * Does nothing before the first showLoading, since the layout has not been inflated yet.
	 */
	private final void hideLoading() {
		if (loadingLayout != null) {
			if (loadingLayout.getVisibility() != View.GONE) {
				loadingLayout.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindFromMessageService(connection, CLASS_NAME, REQUEST_CODES);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_back:
			finish();
			break;
		case R.id.action_refresh:
			// Reloads the topic first, then page 1 of the replies.
			refreshAll();
			loadFirstPage();
			break;
		case R.id.action_favorite:
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The token is read again so a login made since onCreate is used; with no token the
			// login dialog opens instead.
			userToken = preferences.getString("key_user_token", null);
			if (userToken != null) {
				if (favoriteFlag == 0) {
					addFavorite(topicId);
				} else {
					removeFavorite(topicId);
				}
				// The button stays disabled until handleFavoriteResponse re-enables it, so a
				// second tap cannot send a second request meanwhile; favoriteFlag itself changes
				// only when the response arrives.
				disableFavoriteButton();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setClass(BannerTopicDetailActivity.this, LoginDialogActivity.class);
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * Uses the userToken field rather than a parameter; onClick refreshes that field just before
	 * calling this.
	 */
	public void addFavorite(String topicId) {
		HashMap<String, Object> headers = new HashMap<String, Object>();
		headers.put("token", userToken);
		headers.put("themeId", topicId);
		Bundle bundle = ApiRequests.MotherboxApi.MotherboxCollectsAdd.buildBundle(headers);
		sendBundleMessage(bundle);
	}
	
	public void removeFavorite(String topicId) {
		HashMap<String, Object> headers = new HashMap<String, Object>();
		headers.put("token", userToken);
		headers.put("themeId", topicId);
		Bundle bundle = ApiRequests.MotherboxApi.MotherboxCollectsRemove.buildBundle(headers);
		sendBundleMessage(bundle);
	}
	
	
	/**
	 * Checks the current state first, so repeated calls are no-ops.
	 */
	private final void enableFavoriteButton() {
		if (favoriteButton != null) {
			if (!favoriteButton.isEnabled()) {
				favoriteButton.setEnabled(true);
			}
		}
	}
	
	private final void disableFavoriteButton() {
		if (favoriteButton != null) {
			if (favoriteButton.isEnabled()) {
				favoriteButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * An inner class, so it reads currentUserId, writes userToken and starts activities through
	 * the enclosing activity; items is the activity's comments list. getItemId returns the
	 * position itself.
	 */
	public class CommentAdapter extends BaseAdapter implements View.OnClickListener {

		private final ImageLoader imageLoader = ImageLoader.getInstance();

		private final Context context;
		private final ArrayList<Reply> items;
		
		public CommentAdapter(Context context, ArrayList<Reply> items) {
			this.context = context;
			this.items = items;
			
		}
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row is inflated only when convertView is null, and its
			// child views are cached in a ViewHolder stored as the tag.
			ViewHolder holder = null;
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = View.inflate(context, R.layout.topic_comment_item, null);
				holder = new ViewHolder();
				holder.contentView = (TextView) convertView.findViewById(R.id.content);
				holder.userNameView = (TextView) convertView.findViewById(R.id.user_name);
				holder.createTimeView = (TextView) convertView.findViewById(R.id.create_time);
				holder.headPortraitView  = (ImageView)convertView.findViewById(R.id.headportrait);
				holder.commentButton = (ImageView) convertView.findViewById(R.id.action_comment);
				holder.deleteButton  = (ImageView) convertView.findViewById(R.id.action_delete);
				convertView.setTag(holder);
			}

			Reply answer = items.get(position);
            // A reply whose replyToUid equals its themeId shows only its content; otherwise the
            // content is prefixed with R.string.reply and the replied-to name, taken from
            // replyUser.name or else replyToUname. String concatenation turns the Spanned from
            // Html.fromHtml into plain text, so only the text is kept in that case.
            if (answer.replyToUid.equals(answer.themeId)) {
                holder.contentView.setText(Html.fromHtml(answer.content));
            } else {
                if (answer.replyUser != null && answer.replyUser.name != null) {
                    holder.contentView.setText(context.getString(R.string.reply)
                            + answer.replyUser.name + ":  "
                            + Html.fromHtml(answer.content));
                } else {
                    holder.contentView.setText(context.getString(R.string.reply)
                            + answer.replyToUname + ":  "
                            + Html.fromHtml(answer.content));
                }
            }
            // Falls back to uname when the nested user or its name is missing.
            if (answer.user != null && answer.user.name != null) {
                holder.userNameView.setText(answer.user.name);
            } else {
                holder.userNameView.setText(answer.uname);
            }
            
            holder.createTimeView.setText(DateFormatter.formatTime(answer.replyTime));
            // Both buttons carry their row position as a tag, set again on every bind because rows
            // are recycled; onClick reads it back to find the reply.
            holder.commentButton.setTag(Integer.valueOf(position));
            holder.commentButton.setOnClickListener(this);
            
            // answer.uid is dereferenced; a null currentUserId simply hides the button.
            if (answer.uid.equals(currentUserId)) {
            	holder.deleteButton.setVisibility(View.VISIBLE);
        	} else {
        		holder.deleteButton.setVisibility(View.GONE);
        	}
            
            holder.deleteButton.setTag(Integer.valueOf(position));
            holder.deleteButton.setOnClickListener(this);
            
            // Avatars are skipped for the literal string "null", which the portrait field can hold.
            if (answer.user != null && !answer.user.portrait.equals("null")) {
                imageLoader.displayImage(answer.user.portrait, holder.headPortraitView);
            }

			return convertView;
		}
		
		/**
		 * Caches a row's child views so recycled rows skip findViewById.
		 */
		private final class ViewHolder {
			TextView contentView;
			TextView userNameView;
			TextView createTimeView;
			ImageView headPortraitView;
			ImageView commentButton;
			ImageView deleteButton;
		}
		@Override
		public void onClick(View v) {
			// The tag is unboxed from the Integer set in getView.
			int position = (Integer) v.getTag();;
			Reply answer = items.get(position);
			switch (v.getId()) {
			case R.id.action_comment:
				Log.d("rk", "action comment");
				// The token is read again here, so a login made after onCreate is honoured.
				userToken = PreferenceManager.getDefaultSharedPreferences(BannerTopicDetailActivity.this)
						.getString("key_user_token", null);
				if (userToken != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setClass(context, TopicCommentSendActivity.class);
					// The reply screen gets the topic id, the replied-to user's id and that user's
					// type.
					intent.putExtra("key_topic_id", answer.themeId);
					intent.putExtra("key_reply_to_user_id", answer.uid);
					intent.putExtra("key_reply_to_user_type", answer.utype);
					startActivity(intent);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setClass(BannerTopicDetailActivity.this, LoginDialogActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.action_delete:
				Log.d("rk", "action delete");
				Intent deleteIntent = new Intent(Intent.ACTION_VIEW);
				deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// DeleteActivity receives a fixed type value and the reply's server id.
				deleteIntent.putExtra("key_type", 11);
				deleteIntent.putExtra("key_server_id", answer.id);
				deleteIntent.setClass(BannerTopicDetailActivity.this, DeleteActivity.class);
				startActivity(deleteIntent);
				break;
			}
		}
	}
	
	/**
	 * The background step asks for the next reply page and then waits 500 ms before onPostExecute
	 * runs on the UI thread.
	 */
	class RefreshTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {
			loadComments(false);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			return "";
		}
		@Override
        protected void onPostExecute(String result) {
			finishRefresh(result);
        }
	
		protected void finishRefresh(String result) {
			if(noMoreComments)
			    Toast.makeText(BannerTopicDetailActivity.this, R.string.last_page, Toast.LENGTH_SHORT).show();
			// Ends the pull-to-refresh animation.
			commentList.onRefreshComplete();
			// Pull-up is disabled only once no more pages exist.
			if (noMoreComments)
			    commentList.setMode(Mode.DISABLED);
			super.onPostExecute(result);
		}
	}
	
}
