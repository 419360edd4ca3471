/*
 * Feeds a ViewPager of banner images and turns a tap on a banner into an activity launch chosen by
 * the banner's type. Two parallel lists share each index: views holds the page ImageViews, and
 * banners holds the image URL and click target for the same position. instantiateItem attaches the
 * page, stores its index in the view tag and registers this adapter as the click listener. onClick
 * reads the tag back to pick the banner.
 */
package com.melvera.redkangaroo.family.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.activity.BannerStoryPreviewActivity;
import com.melvera.redkangaroo.family.activity.BannerTopicDetailActivity;
import com.melvera.redkangaroo.family.activity.EbookDetailActivity;
import com.melvera.redkangaroo.family.activity.VideoPlayer;
import com.melvera.redkangaroo.family.activity.WebViewActivity;
import com.melvera.redkangaroo.family.model.CoursewareItem2;

import java.util.ArrayList;

public class BannerPagerAdapter extends PagerAdapter implements View.OnClickListener {

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private Context context;
	private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(
					com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT).build();
	private ArrayList<ImageView> views;
	private final ArrayList<CoursewareItem2> banners;

	public BannerPagerAdapter(Context context, ArrayList<ImageView> list,
			ArrayList<CoursewareItem2> banners) {
		this.context = context;
		this.views = list;
		this.banners = banners;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Reuses the pre-built ImageView for this index, so banners must hold at least
		// views.size() entries or get(position) throws.
		final ImageView view = views.get(position);
		container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.setTag(position);
		view.setOnClickListener(this);
		String imageUrl = banners.get(position).image;
		Log.d("rk", "image=" + imageUrl);
		imageLoader.displayImage(imageUrl, view, displayOptions);
		return views.get(position);
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager discard and re-instantiate every page on
		// notifyDataSetChanged, which also starts each image load again.
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((ImageView) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	@Override
	public void onClick(View v) {
		// Reads back the index stored in the tag by instantiateItem.
		int position = (Integer) v.getTag();
		CoursewareItem2 item = banners.get(position);
		// Each case sets the target class explicitly, so the ACTION_VIEW action does not decide
		// which activity opens. Types 0 and 5 both open the web view with the same name, url and
		// orientation extras. Type 1 plays item.detail as a video/mp4 URI, type 2 opens an ebook
		// by id, and types 3 and 4 pass key_ extras to story preview and topic detail. Any other
		// type does nothing.
		switch (item.type) {
		case 0:
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setClass(context, WebViewActivity.class);
			Bundle b = new Bundle();
			b.putString("name", item.title);
			b.putString("url", item.detail);
			b.putString("orientation", item.orientation);
			i.putExtras(b);
			context.startActivity(i);
			break;
		case 1:
			i = new Intent(Intent.ACTION_VIEW);
			i.setClass(context, VideoPlayer.class);
			b = new Bundle();
			b.putString("uri", item.detail);
			b.putString("id", item.id);
			b.putString("name", item.title);
			i.putExtras(b);
			i.setDataAndType(Uri.parse(item.detail), "video/mp4");
			context.startActivity(i);
			break;
		case 2:
			i = new Intent(Intent.ACTION_VIEW);
			i.setClass(context, EbookDetailActivity.class);
			b = new Bundle();
			b.putString("id", item.id);
			b.putString("name", item.title);
			b.putString("orientation", item.orientation);
			i.putExtras(b);
			context.startActivity(i);
			break;
		case 3:
			i = new Intent(Intent.ACTION_VIEW);
	        i.addCategory(Intent.CATEGORY_DEFAULT);
	        i.setClass(context, BannerStoryPreviewActivity.class);
	        i.putExtra("key_title", item.title);
	        i.putExtra("key_audio_id", item.id);
	        context.startActivity(i);
			break;
		case 4:
			i = new Intent(Intent.ACTION_VIEW);
	        i.addCategory(Intent.CATEGORY_DEFAULT);
	        i.setClass(context, BannerTopicDetailActivity.class);
	        i.putExtra("key_topic_id", item.id);
	        i.putExtra("key_topic_name", item.title);
	        context.startActivity(i);
			break;
		case 5:
			i = new Intent(Intent.ACTION_VIEW);
			i.setClass(context, WebViewActivity.class);
			b = new Bundle();
			b.putString("name", item.title);
			b.putString("url", item.detail);
			b.putString("orientation", item.orientation);
			i.putExtras(b);
			context.startActivity(i);
			break;
		}
	}
}
