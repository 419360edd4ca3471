/*
 * Routes a tap on a featured list row to the screen for that category's type. Position 0 is the
 * banner header, so row n maps to featured[n-1]. Type 0 opens a web page with detail as its URL;
 * type 1 opens a video category with detail as its id; types 2 to 5 open the full e-book, story,
 * community and HTML5 game lists with no extras. Any other type is ignored.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.activity.AllEBookActivity;
import com.melvera.redkangaroo.family.activity.AllH5GameActivity;
import com.melvera.redkangaroo.family.activity.AllStoryActivity;
import com.melvera.redkangaroo.family.activity.CommunityActivity;
import com.melvera.redkangaroo.family.activity.VideoCategoryDetailActivity;
import com.melvera.redkangaroo.family.activity.WebViewActivity;
import com.melvera.redkangaroo.family.model.CoursewareCategory2;

class FeaturedItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * The task supplies both the context used to start screens and, through its fragment field,
     * the featured list.
     */
    final FeaturedFragment.HomeDataTask task;

    FeaturedItemClickListener(FeaturedFragment.HomeDataTask task) {
        this.task = task;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        Log.d("rk", "mFeaListView onItemClick");

        // Taps on the banner header (position 0) are ignored.
        if (index < 1) return;
        CoursewareCategory2 category = task.fragment.featured.get(index-1); ///注意减去 1 ,因为包含了轮播的header
        Log.d("rk", "mFeaListView mType" + category.type);
        switch(category.type){
            case 0:
                // Type 0 treats detail as a URL and title as the page name.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(task.context, WebViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("name", category.title);
                bundle.putString("url", category.detail);
                intent.putExtras(bundle);
                task.context.startActivity(intent);
                break;
            case 1:
                // Type 1 treats detail as the video category id rather than a URL.
                Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                videoIntent.setClass(task.context, VideoCategoryDetailActivity.class);
                Log.d("rk", "mFeaListView mType" + category.type +"  " + category.detail +" " + category.title);
                videoIntent.addCategory(Intent.CATEGORY_DEFAULT);
                videoIntent.putExtra("key_video_category_id", category.detail);
                videoIntent.putExtra("key_video_category_name", category.title);
                task.context.startActivity(videoIntent);
                break;
            case 2:
                // Types 2 to 5 open list screens that need no extras from the tapped category.
                Intent bookIntent = new Intent(Intent.ACTION_VIEW);
                bookIntent.setClass(task.context, AllEBookActivity.class);
                bookIntent.addCategory(Intent.CATEGORY_DEFAULT);
                task.context.startActivity(bookIntent);
                break;
            case 3:
                Intent storyIntent = new Intent(Intent.ACTION_VIEW);
                storyIntent.setClass(task.context, AllStoryActivity.class);
                storyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                task.context.startActivity(storyIntent);
                break;
            case 4:
                Intent communityIntent = new Intent(Intent.ACTION_VIEW);
                communityIntent.setClass(task.context, CommunityActivity.class);
                communityIntent.addCategory(Intent.CATEGORY_DEFAULT);
                task.context.startActivity(communityIntent);
                break;
            case 5:
                Intent html5Intent = new Intent(Intent.ACTION_VIEW);
                html5Intent.setClass(task.context, AllH5GameActivity.class);
                html5Intent.addCategory(Intent.CATEGORY_DEFAULT);
                task.context.startActivity(html5Intent);
                break;
        }
    }
}
