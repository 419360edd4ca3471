/*
 * Home screen: a list of featured categories under a banner carousel header. createView starts
 * HomeDataTask, which reads cached home JSON off the UI thread, fills the banners and featured
 * lists, then on the UI thread attaches adapters and the header. AutoScrollHandler reads
 * bannerPager, banners and scrollForward to move the carousel, started in onResume and stopped in
 * onPause; FeaturedItemClickListener reads featured to route taps.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.RedKangaroo;
import com.melvera.redkangaroo.family.model.CoursewareCategory2;
import com.melvera.redkangaroo.family.model.CoursewareItem2;
import com.melvera.redkangaroo.family.model.UserInfo3;
import com.melvera.redkangaroo.family.net.UserActionTask;
import com.melvera.redkangaroo.family.adapter.BannerPagerAdapter;
import com.melvera.redkangaroo.family.adapter.FeatureListAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页
 */
public class FeaturedFragment extends BaseTopicFragment {
    /**
     * Package-private because AutoScrollHandler reads and moves it directly.
     */
    ViewPager bannerPager;
    private CirclePageIndicator bannerIndicator;
    private BannerPagerAdapter bannerAdapter;
    private RelativeLayout bannerHeader;
    private FeatureListAdapter featureAdapter;
    private ListView featureList;
    private HomeDataTask loadTask;
    /**
     * Direction of the carousel bounce; flipped by AutoScrollHandler at the first and last banner.
     */
    boolean scrollForward = true;
    /**
     * Both lists are replaced by HomeDataTask and read by the adapters and click listener, so they
     * keep their identity and only their contents change.
     */
    ArrayList<CoursewareItem2> banners = new ArrayList<CoursewareItem2>();
    ArrayList<CoursewareCategory2> featured = new ArrayList<CoursewareCategory2>();


    /**
     * Created with the fragment, before any view exists; the handler skips moving the pager while
     * bannerPager is null.
     */
    private Handler autoScrollHandler = new AutoScrollHandler(this);

    public static final FeaturedFragment newInstance() {
        FeaturedFragment fragment = new FeaturedFragment();
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
        } else if (savedInstanceState != null) {
        } else {
        }



        // Reports the visit with the signed-in user's id, or with null when no user is signed in.
        UserInfo3 currentuser = RedKangaroo.getInstance().getCurrentUser();
        if(currentuser!=null) {
            UserActionTask t = new UserActionTask(currentuser.userId, "首页");
            t.start();
        } else {
            UserActionTask t = new UserActionTask(null, "首页");
            t.start();
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View featuredLayout = View.inflate(getActivity(), R.layout.featured_layout, null);
        featureList = (ListView) featuredLayout.findViewById(R.id.feature_list);

        ///初始化顶部轮播
        LayoutInflater bannerInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The banner header is inflated on its own and added to the list as a header only after
        // data has loaded.
        bannerHeader = (RelativeLayout) bannerInflater.inflate(R.layout.featured_page_head, null, false);
        bannerPager = (ViewPager) bannerHeader.findViewById(R.id.banner_view_pager);
        bannerIndicator = (CirclePageIndicator) bannerHeader.findViewById(R.id.banner_view_indicator);

        // A new view cancels any task left from an earlier view before starting one bound to the
        // new views.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }

        loadTask = new HomeDataTask(getActivity());
        loadTask.execute();


        return featuredLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts the carousel loop; the handler reposts 113 itself, so one message here is enough.
        autoScrollHandler.sendEmptyMessageDelayed(113, 6000);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removing 113 is what stops the loop; without it the self-reposting message would keep
        // running while paused.
        autoScrollHandler.removeMessages(113);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("rk", "FeaturedFragment -> onActivityResult: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 获得主页的数据
     * 1、轮播
     * 2、推荐
     */
    final class HomeDataTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Exposes the outer fragment so FeaturedItemClickListener can reach the featured list
         * through the task.
         */
        final FeaturedFragment fragment = FeaturedFragment.this;

        private final SharedPreferences preferences;

        Context context;

        public HomeDataTask(Context context) {
            this.context = context;
            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean success = true;
            ArrayList<CoursewareItem2> banners = new ArrayList<CoursewareItem2>();
            ArrayList<CoursewareCategory2> featured = new ArrayList<CoursewareCategory2>();

            // Reads only the cached home JSON from preferences; with nothing cached both lists
            // stay as they were.
            String home = preferences.getString("key_home", null);
            if (home != null) {
                try {
                    JSONObject homeJson = new JSONObject(home);
                    if (homeJson.has("banner")) {
                        JSONArray bannerJson = homeJson.getJSONArray("banner");
                        int size = bannerJson.length();
                        for (int index = 0; index < size; index++) {
                            final CoursewareItem2 courseware = CoursewareItem2.fromJson(bannerJson.getJSONObject(index));
                            if (courseware != null) {
                                banners.add(courseware);
                            }
                        }
                    }
                    ///寻找推荐的数据
                    if (homeJson.has("featured")) {
                        JSONArray featuredJson = homeJson.getJSONArray("featured");
                        int size = featuredJson.length();
                        for (int index = 0; index < size; index++) {
                            final CoursewareCategory2 category = CoursewareCategory2.fromJson(featuredJson.getJSONObject(index));
                            if (category != null) {
                                featured.add(category);
                            }
                        }
                    }
                } catch (JSONException exception) {
                    Log.e("rk", "can not get hot keywords: " + exception.getMessage());
                }
            }

            // Lists are replaced only when the new data is non-empty, so a missing key or a parse
            // error keeps the previous contents.
            if (banners.size() > 0) {
                FeaturedFragment.this.banners.clear();
                FeaturedFragment.this.banners.addAll(banners);
            }
            if (featured.size() > 0) {
                FeaturedFragment.this.featured.clear();
                FeaturedFragment.this.featured.addAll(featured);
            }
            // Always true here; a failed parse shows up as unchanged lists, not as a false result.
            return success;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            boolean success = aBoolean;
            if (success) {
                ///初始化轮播
                ArrayList<ImageView> bannerViews = new ArrayList<ImageView>();
                // One placeholder image per banner, with the default icon; the adapter receives
                // both the views and the banner data.
                int size = banners == null ? 0 : banners.size();

                for (int index = 0; index < size; index++) {
                    ImageView imageView = new ImageView(context);
                    imageView.setImageResource(R.drawable.default_icon);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    bannerViews.add(imageView);
                }

                bannerAdapter = new BannerPagerAdapter(context, bannerViews, banners);
                bannerPager.setAdapter(bannerAdapter);
                bannerIndicator.setViewPager(bannerPager);

                featureAdapter = new FeatureListAdapter(context,featured);
                // The header goes in before setAdapter, as older ListView versions require; it
                // takes list position 0, which FeaturedItemClickListener accounts for.
                featureList.addHeaderView(bannerHeader);
                featureList.setAdapter(featureAdapter);
                featureList.setOnItemClickListener(new FeaturedItemClickListener(this));
            }
        }
    }
}
