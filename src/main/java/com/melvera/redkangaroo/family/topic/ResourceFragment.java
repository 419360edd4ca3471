/*
 * Shows two tabs, a grid of video categories and a paged pull-to-refresh grid of audio stories,
 * switched by a radio group that drives a ViewFlipper. Requests go out as bundles through
 * sendBundleMessage to a bound message service. Replies come back to RequestHandler, which routes
 * them by message code and request code to the matching response handler. When message 141
 * arrives, video categories and promotions are requested, and a promotions reply can open a
 * promotion dialog. Separately, an AsyncTask reads a cached activity record from default shared
 * preferences to set the activity button's visibility and, at most once per sync interval, open an
 * activity dialog.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.melvera.redkangaroo.family.ApiRequests;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RuntimeSettings;
import com.melvera.redkangaroo.family.activity.ActivityDetailActivity;
import com.melvera.redkangaroo.family.activity.ActivityDialogActivity;
import com.melvera.redkangaroo.family.activity.PromotionDialogActivity;
import com.melvera.redkangaroo.family.activity.VideoCategoryDetailActivity;
import com.melvera.redkangaroo.family.adapter.AudioStoryAdapter;
import com.melvera.redkangaroo.family.adapter.BookCategoryAdapter;
import com.melvera.redkangaroo.family.model.AwardActivity;
import com.melvera.redkangaroo.family.model.BookCategoryItem;
import com.melvera.redkangaroo.family.model.MagazineArticle;
import com.melvera.redkangaroo.family.model.Recommendation;
import com.melvera.redkangaroo.family.util.AppUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceFragment extends BaseTopicFragment implements View.OnClickListener,
	AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, PullToRefreshBase.OnRefreshListener<GridView> {

	/**
	 * Passed, together with serviceMessages, both to the service connection and to
	 * unbindMessageService, so binding and unbinding use the same values.
	 */
	public static final String className = ResourceFragment.class.getCanonicalName();
	
	public static final ResourceFragment newInstance() {

		ResourceFragment f = new ResourceFragment();
		return f;
	}

	public ResourceFragment() {
		super();
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
	
    private RadioGroup categoryGroup;
    private Button activityButton;
	private ActivityInfoTask loadTask;
	private RequestHandler handler;
	
	/**
	 * Written by ActivityInfoTask on its background thread and read in onPostExecute on the main
	 * thread; it stays null when no record is cached or parsing fails.
	 */
	AwardActivity activityInfo = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null){

		} else if(savedInstanceState != null) {

		}

		// The reply messenger wraps the handler, so both must exist before the service is bound;
		// replies from the service then arrive in handleMessage.
		handler = new RequestHandler(this);
    	replyMessenger = new Messenger(handler);
		
		bindMessageService(getActivity(), serviceConnection);
	}

	/**
	 * Registered with the service connection and passed again on unbind; handleMessage acts on 141
	 * and 118, while 117 falls into its default branch.
	 */
	private final int[] serviceMessages = new int[] {
		141,
		117,
		118
	};
	private ServiceConnection serviceConnection = new BaseTopicFragment.MessageServiceConnection(className, serviceMessages);
	
	/**
	 * Holds the fragment only weakly so a queued message does not keep a destroyed fragment alive;
	 * messages arriving after it is collected are dropped.
	 */
	private static final class RequestHandler extends Handler {

		private final WeakReference<ResourceFragment> outerRef;
		public RequestHandler(ResourceFragment owner) {
			outerRef = new WeakReference<ResourceFragment>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			ResourceFragment outer = outerRef.get();
			if(outer != null) {
				Bundle bundle = msg.getData();
				// A reply without this key yields 0 from getInt, which matches no branch below, so
				// it is ignored.
				int reqCode = bundle.getInt("key_request_code");
				switch(msg.what) {
				default:
					break;
					
				// 118: response data; request codes 1600 video categories, 1501 audio stories, 3000 promotions
				case 118:
					if(reqCode == 1600) {
						outer.handleVideoCategoriesResponse(bundle);
					} else if(reqCode == 1501) {
						outer.handleAudioStoriesResponse(bundle);
					} else if(reqCode == 3000) {
						outer.handlePromotionsResponse(bundle);
					}
					break;

				// 141: starts the initial queries
				case 141:
					outer.requestVideoCategories();
					outer.requestPromotions();
					break;
				}
			}
		}
	}
	
	/**
	 * Asks for page 1 with 18 rows; the reply is handled when a 118 message with request code 3000
	 * arrives.
	 */
	private final void requestPromotions() {
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("page", 1);
		params.put("rows", 18);
		sendBundleMessage(ApiRequests.PromotionApi.PromotionList.buildBundle(params));
	}
	
	/**
	 * The received data is a status string followed by a body; only a "200" status with a
	 * non-empty body is parsed. Response code 1 with a "promotions" key counts as having
	 * promotions even when the array is empty.
	 */
	private final void handlePromotionsResponse(Bundle bundle) {
		
		boolean hasPromo = false;
		Recommendation sel = null;
		if(bundle != null) {

			String[] ret = bundle.getStringArray("key_received_data");
			if(ret[0].equals("200")) {

				if(AppUtils.isNotEmpty(ret[1])) {

					try {
						JSONObject obj = new JSONObject(ret[1]);
						switch(obj.getInt("code")) {
						default:
						case 0:
							hasPromo = false;
							break;
							
						case 1:
							if(obj.has("promotions")) {
								JSONArray arr = obj.getJSONArray("promotions");
								if(arr != null) {
									int len = arr.length();
									for(int i = 0; i < len; ++i) {
										final JSONObject o = arr.getJSONObject(i);
										Recommendation r = Recommendation.fromJsonCopy(o);
										if(r != null) {
											// Each parsed entry overwrites sel, so the last entry
											// that parses is shown: with A, B and an unparsable C,
											// B is used.
											sel = r;
										}
									}
								}
								
								hasPromo = true;


							} else {
								hasPromo = false;
							}
						}
					} catch(JSONException e) {
						Log.e("rk", "can not parse class detail: " + e.getMessage());
					}
				}
			}
		}
		
		// Both checks are needed because code 1 with an empty promotions array sets hasPromo but
		// leaves sel null, and then no dialog opens.
		if(hasPromo && sel != null) {
	      	final Intent dialog = new Intent(Intent.ACTION_VIEW);
	      	dialog.addCategory(Intent.CATEGORY_DEFAULT);
	      	dialog.setClass(getActivity(), PromotionDialogActivity.class);
		    
	    	final Bundle b = new Bundle();
	    	b.putString("detailurl", sel.reason);
	    	b.putString("imageurl", sel.cover);
	    	dialog.putExtras(b);
	    	
	  		startActivity(dialog);
		}
	}
	
    private LinearLayout videoLoadingView;
    private ViewStub videoLoadingStub;
    private LinearLayout videoErrorView;
    private Button videoRefreshButton;
    private GridView videoGrid;
    private BookCategoryAdapter videoAdapter;
    /**
     * The adapter is built on this same list, so appending here and calling notifyDataSetChanged
     * is enough to update the grid.
     */
    final private ArrayList<BookCategoryItem> videoCategories = new ArrayList<BookCategoryItem>();
    /**
     * Set once a request is sent; onCheckedChanged checks it so that returning to the video tab
     * does not request again.
     */
    private boolean videoRequested = false;
    
    /**
     * On the first call the loading view does not exist yet, so the stub is inflated to create it,
     * already visible; later calls reuse it. The stored token is sent as is, including null when
     * none is saved.
     */
    private final void requestVideoCategories() {
    	final Context ctx = this.getActivity();
		if(videoLoadingView != null) {
			if(videoLoadingView.getVisibility() != View.VISIBLE) {
				videoLoadingView.setVisibility(View.VISIBLE);
			}
		} else {
			if(videoLoadingStub != null) {
				videoLoadingView = (LinearLayout)videoLoadingStub.inflate();
			}
		}
		if(videoErrorView != null) {
			if(videoErrorView.getVisibility() != View.GONE) {
				videoErrorView.setVisibility(View.GONE);
			}
		}

		final String token = PreferenceManager.getDefaultSharedPreferences(ctx).getString(
				"key_user_token", null);

  		HashMap<String, Object> params = new HashMap<String, Object>();
  		params.put("token", token);
  		sendBundleMessage(ApiRequests.VideoApi.ResVideoCategoryListAlt.buildBundle(params));
  		videoRequested = true;
    }
    
    /**
     * A reply counts as ok only for status "200", response code 1 and a "resvideocategories" key;
     * an empty array is still ok but adds nothing. Entries for which fromJson returns null are
     * skipped. The loading view is hidden for every outcome.
     */
    private final void handleVideoCategoriesResponse(Bundle bundle) {
		boolean ok = false;

		final ArrayList<BookCategoryItem> books = new ArrayList<BookCategoryItem>();
		if(bundle != null) {
			
			String[] ret = bundle.getStringArray("key_received_data");
			if(ret[0].equals("200")) {

				if(AppUtils.isNotEmpty(ret[1])) {

					try {
						JSONObject obj = new JSONObject(ret[1]);
						switch(obj.getInt("code")) {
						default:
						case 0:
							break;
							
						case 1:
							if(obj.has("resvideocategories")) {
								JSONArray arr = obj.getJSONArray("resvideocategories");
								int len = arr.length();
								for(int i = 0; i < len; ++i) {
									final JSONObject o = arr.getJSONObject(i);
									BookCategoryItem b = BookCategoryItem.fromJson(o);
									if(b != null) {
										books.add(b);
									}
								}

								ok = true;
							}
						}
					} catch(JSONException e) {
						Log.e("rk", "can not parse book category: " + e.getMessage());
					}
				}
			}
		}
		
		if(videoLoadingView != null) {
			if(videoLoadingView.getVisibility() != View.GONE) {
				videoLoadingView.setVisibility(View.GONE);
			}
		}
		
		// New items are appended rather than replacing the list, so each successful reply grows
		// it.
		if(ok && books.size() > 0) {
			videoCategories.addAll(books);
			if(videoAdapter != null) {
				videoAdapter.notifyDataSetChanged();
			}
		}
		
		// The error view depends on the accumulated list, not on this reply, so a failed retry
		// after an earlier success leaves the old grid showing without an error.
		if(videoCategories.size() > 0) {
			if(videoErrorView != null) {
				if(videoErrorView.getVisibility() != View.GONE) {
					videoErrorView.setVisibility(View.GONE);
				}
			}
		} else {
			if(videoErrorView != null) {
				if(videoErrorView.getVisibility() != View.VISIBLE) {
					videoErrorView.setVisibility(View.VISIBLE);
				}
			}
		}
    }
    
    private boolean audioRequested = false;
    private PullToRefreshGridView audioGrid;
    private AudioStoryAdapter audioAdapter;
    /**
     * The next page to request, starting at 1; it advances only after a reply that adds at least
     * one playable story.
     */
    private int audioPage = 1;
    private boolean audioLastPage = false;
    
	private LinearLayout audioLoadingView;
    private ViewStub audioLoadingStub;
	private LinearLayout audioErrorView;
    private Button audioRefreshButton;
    
    final ArrayList<MagazineArticle> audioStories = new ArrayList<MagazineArticle>();
    
    /**
     * With reset, the paging state and the list are cleared first. Loading and error views are
     * touched only for page 1, and later pages rely on the pull-to-refresh indicator. Each request
     * asks for page audioPage with 18 rows.
     */
    private final void loadAudioStories(boolean reset) {
		final Context ctx = this.getActivity();
    	
    	if(reset) {
    		audioRequested = false;
    		audioPage = 1;
    		audioLastPage = false;
    		audioStories.clear();
    		if(audioAdapter != null) {
    			audioAdapter.notifyDataSetChanged();
    		}
    	}
    	
    	if(audioPage == 1) {
    		if(audioLoadingView != null) {
    			if(audioLoadingView.getVisibility() != View.VISIBLE) {
    				audioLoadingView.setVisibility(View.VISIBLE);
    			}
    		} else {
    			if(audioLoadingStub != null) {
    				audioLoadingView = (LinearLayout)audioLoadingStub.inflate();
    			}
    		}
    		
    		if(audioErrorView != null) {
    			if(audioErrorView.getVisibility() != View.GONE) {
    				audioErrorView.setVisibility(View.GONE);
    			}
    		}
    	}

		final String token = PreferenceManager.getDefaultSharedPreferences(ctx).getString(
				"key_user_token", null);

  		HashMap<String, Object> params = new HashMap<String, Object>();
  		params.put("token", token);
  		params.put("page", audioPage);
  		params.put("rows", 18);
  		sendBundleMessage(ApiRequests.StoryApi.StoryListGood.buildBundle(params));
    }

    /**
     * Only stories with at least one audio URL are kept. A missing "stories" key marks the last
     * page without ok, and only then, or on other failures, is the error view shown. An ok reply
     * with no playable stories leaves the page number unchanged.
     */
    private final void handleAudioStoriesResponse(Bundle bundle) {
		boolean ok = false;

		final ArrayList<MagazineArticle> books = new ArrayList<MagazineArticle>();
		if(bundle != null) {
			
			String[] ret = bundle.getStringArray("key_received_data");
			if(ret[0].equals("200")) {

				if(AppUtils.isNotEmpty(ret[1])) {

					try {
						JSONObject obj = new JSONObject(ret[1]);
						switch(obj.getInt("code")) {
						default:
						case 0:
							break;
							
						case 1:
							if(obj.has("stories")) {
								JSONArray arr = obj.getJSONArray("stories");
								int len = arr.length();
								for(int i = 0; i < len; ++i) {
									final JSONObject o = arr.getJSONObject(i);
									MagazineArticle b = MagazineArticle.fromJson(o);
									if(b != null && b.audioUrls != null && b.audioUrls.size() > 0) {
										books.add(b);
		    							Log.d("rk", "json.getString audio mid="+ b.articleId);
		    							Log.d("rk", "json.getString audio url="+ b.audioUrls.get(0));
		    							Log.d("rk", "json.getString audio title="+ b.title);
									}

								}

								// Uses the raw length before filtering: 18 entries with 5 lacking
								// audio add 13 and leave more pages to fetch, while 10 entries
								// mark the last page.
								audioLastPage = (len < 18);
								ok = true;
								
							} else {
								audioLastPage = true;
							}
						}
					} catch(JSONException e) {
						Log.e("rk", "can not parse stroies: " + e.getMessage());
					}
				}
			}
		}
		
		if(audioLoadingView != null) {
			if(audioLoadingView.getVisibility() != View.GONE) {
				audioLoadingView.setVisibility(View.GONE);
			}
		}
		
		// Called for every outcome so the pull indicator stops even when the reply failed.
		audioGrid.onRefreshComplete();
		
		if(ok) {
			if(books.size() > 0) {
				audioPage += 1;
				audioStories.addAll(books);
				if(audioAdapter != null) {
					audioAdapter.notifyDataSetChanged();
				}

				// audioPage was already advanced, so a short first page (page becomes 2) shows no
				// toast, and a short second page (page becomes 3) does.
				if(audioLastPage && audioPage > 2) {
					Toast.makeText(this.getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
				}
			}
			
		} else {
			if(audioErrorView != null) {
				if(audioErrorView.getVisibility() != View.VISIBLE) {
					audioErrorView.setVisibility(View.VISIBLE);
				}
			}
		}
    }

    private ViewFlipper viewFlipper;
    
    @Override
    public View createView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.e("rk", "CoursewareFragment -> initContentView");
        
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.visual_resource, container, false/*attachToRoot*/);

        categoryGroup = (RadioGroup) view.findViewById(R.id.rg_option);
        // The group is checked before the listener is attached, so this does not fire
        // onCheckedChanged; the first video request comes from message 141 instead.
        categoryGroup.check(R.id.rb_video_recourse);
        categoryGroup.setOnCheckedChangeListener(this);

        viewFlipper = (ViewFlipper) view.findViewById(R.id.view_flipper);

        activityButton = (Button) view.findViewById(R.id.btn_activity);
        activityButton.setOnClickListener(this);
        
        videoGrid = (GridView) view.findViewById(R.id.gv_video_category);
        videoAdapter = new BookCategoryAdapter(getActivity(), videoCategories);
        videoGrid.setAdapter(videoAdapter);
        videoGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));
        videoGrid.setOnItemClickListener(this);

        videoLoadingStub = (ViewStub) view.findViewById(R.id.video_loading_stub);
        videoErrorView = (LinearLayout) view.findViewById(R.id.video_error_view);
        videoRefreshButton = (Button) view.findViewById(R.id.action_video_refresh);
        
        videoRefreshButton.setOnClickListener(this);

        audioGrid = (PullToRefreshGridView) view.findViewById(R.id.gv_audio_gridview);
        audioLoadingStub = (ViewStub) view.findViewById(R.id.audio_loading_stub);
        audioErrorView = (LinearLayout) view.findViewById(R.id.audio_error_view);
        audioRefreshButton = (Button) view.findViewById(R.id.action_audio_refresh);
        
        audioRefreshButton.setOnClickListener(this);
        
        // The adapter shares audioStories with the response handler and with
        // StoryItemClickListener, so positions in the grid index that list directly.
        audioAdapter = new AudioStoryAdapter(this.getActivity(), audioStories);
        
        audioGrid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, false));
        audioGrid.setOnRefreshListener(this);

        // The adapter and the item clicks go on the inner GridView of the pull-to-refresh wrapper;
        // taps on stories go to StoryItemClickListener, not to this fragment's onItemClick.
        final GridView gridview = audioGrid.getRefreshableView();
        gridview.setAdapter(audioAdapter);
        gridview.setOnItemClickListener(new StoryItemClickListener(this));
        
		// Any earlier task still running is cancelled each time the view is created, before a new
		// one reads the cached activity.
		if (loadTask != null && !loadTask.isCancelled()) {
			loadTask.cancel(true);
		}
		loadTask = new ActivityInfoTask(this.getActivity());
		loadTask.execute();

        return view;
    }
    
    @Override
	public void onDestroy(){
    	super.onDestroy();
    	
		// Unbinds with the same name and message codes used at bind time. Cancelling an unfinished
		// task means onPostExecute does not run, so it will not touch the views or start a dialog.
		unbindMessageService(getActivity(), serviceConnection, className, serviceMessages);

		if (loadTask != null && !loadTask.isCancelled()) {
			loadTask.cancel(true);
		}
	}

	@Override
	public void onClick(View arg0) {
        switch (arg0.getId()) {
        case R.id.action_video_refresh:
        	requestVideoCategories();
        	break;
        case R.id.action_audio_refresh:
        	// Passing false keeps the paging state, so a retry after a failed page asks for the
        	// same audioPage again.
        	loadAudioStories(false);
        	break;

        case R.id.btn_activity:
        	final Intent activity = new Intent(Intent.ACTION_VIEW);
        	activity.addCategory(Intent.CATEGORY_DEFAULT);
        	activity.setClass(this.getActivity(), ActivityDetailActivity.class);
    		startActivity(activity);
        	break;
        }

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
        case R.id.rb_video_recourse:
        	viewFlipper.setDisplayedChild(0);
        	if(!videoRequested) {
        		requestVideoCategories();
        		videoRequested = true;
        	}
            break;
        case R.id.rb_audio_recourse:
        	viewFlipper.setDisplayedChild(1);
        	if(!audioRequested) {
        		loadAudioStories(false);
        		audioRequested = true;
        	}

			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch(parent.getId()) {
		default:
			break;
			
		case R.id.gv_video_category:

			// The position indexes videoCategories directly because the video adapter is built on
			// that list.
			final BookCategoryItem item = videoCategories.get(position);
			final Intent video = new Intent(Intent.ACTION_VIEW);
			video.addCategory(Intent.CATEGORY_DEFAULT);
			video.setClass(getActivity(), VideoCategoryDetailActivity.class);
			video.putExtra("key_video_category_id", item.id);
			video.putExtra("key_video_category_name", item.name);
			startActivity(video);
			break;
			

		}
		
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<GridView> arg0) {
		switch(arg0.getId()) {
		default:
			
			break;
			
		case R.id.gv_video_category:
			requestVideoCategories();

			break;
			
		case R.id.gv_audio_gridview:
			if(!audioLastPage) {
				loadAudioStories(false);
			} else {
				Toast.makeText(this.getActivity(), R.string.last_page, Toast.LENGTH_SHORT).show();
				// No request is sent in this case, so nothing else would end the refresh; it is
				// stopped here so the indicator does not keep spinning.
				audioGrid.onRefreshComplete();
			}

			break;
		}
		
	}

	/**
	 * Parses the cached "key_activity" JSON off the main thread into activityInfo and always
	 * returns true. onPostExecute shows the activity button only for status 1 and opens the dialog
	 * for any non-zero status.
	 */
	private class ActivityInfoTask extends AsyncTask<Void, Void, Boolean> {

		private final SharedPreferences preferences;
		Context context;
		
		public ActivityInfoTask(Context ctx) {
			this.context = ctx;
			this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {

			String actStr = preferences.getString("key_activity", null);
			if(actStr != null) {
				try {
					JSONObject obj = new JSONObject(actStr);
					activityInfo = AwardActivity.fromJson(obj);
				} catch(JSONException e) {
					Log.e("rk", "can not get hot keywords: " + e.getMessage());
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			if(activityInfo != null && activityInfo.status == 1) {
				activityButton.setVisibility(View.VISIBLE);
			} else {
				activityButton.setVisibility(View.GONE);
			}

	    	if(activityInfo != null && activityInfo.status != 0) {
	    		if(activityInfo != null && activityInfo.status != 0) {

	    			// With the default of 0 the first check passes once the current time exceeds
	    			// the interval. The show time is saved before the dialog starts, so the dialog
	    			// opens once within each interval however often the view is recreated.
	    			final long showTime = preferences.getLong("key_activity_show_time", 0);
	    			final long now = AppUtils.currentTime();
	    			if(now - showTime > RuntimeSettings.syncIntervalMs) {
	    				final SharedPreferences.Editor editor = preferences.edit();
	    				editor.putLong("key_activity_show_time", now);
	    				editor.commit();
	    				
	    		    	final Intent dialog = new Intent(Intent.ACTION_VIEW);
	    		    	dialog.addCategory(Intent.CATEGORY_DEFAULT);
	    		    	dialog.setClass(context, ActivityDialogActivity.class);
	    			    
	    		    	final Bundle b = new Bundle();
	    		    	b.putInt("type", activityInfo.status);
	    		    	// Status 1 sends the activity image, status 2 sends the result image, and
	    		    	// any other non-zero status sends no image; the result URL is sent in
	    		    	// every case.
	    		    	if(activityInfo.status == 1) {
	    		    		b.putString("imageurl", activityInfo.activityAppImage);
	    		    	} else if(activityInfo.status == 2) {
	    		    		b.putString("imageurl", activityInfo.resultAppImage);
	    		    	}
	    		    	b.putString("resulturl", activityInfo.resultUrl);
	    		    	dialog.putExtras(b);
	    				
	    		  		startActivity(dialog);

	    			}
	    		}
	    	}

		}
	}


}
