/*
 * Pages a ViewPager through ImageViews built by the caller, loading into each the thumbnail of the
 * CoursewarePage at the same index. The two lists must line up by position: getCount uses
 * imageViews, while instantiateItem reads banners, so a banners list shorter than imageViews
 * throws IndexOutOfBoundsException. Views are attached when a page is instantiated and detached
 * when it is destroyed, but never created here.
 */
package com.melvera.redkangaroo.family.adapter;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.melvera.redkangaroo.family.model.CoursewarePage;

import java.util.ArrayList;

public class EbookPagerAdapter extends PagerAdapter {
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Images go only to the disk cache, are decoded as RGB_565 (2 bytes per pixel instead of 4)
     * and are downsampled by whole-number factors to fit the view, which keeps memory low across
     * many pages.
     */
    private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
    private ArrayList<ImageView> imageViews;
    private final ArrayList<CoursewarePage> banners;


    public EbookPagerAdapter(String title, ArrayList<ImageView> imageViews, ArrayList<CoursewarePage> banners) {
        this.imageViews = imageViews;
        this.banners = banners;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager drop and re-instantiate every page after
        // notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same ImageView instance is added each time its position is instantiated. It must
        // already have been detached by destroyItem, because a view with a parent cannot be added
        // again.
        container.addView(imageViews.get(position), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setPadding(1, 0, 1, 0);
        String image = banners.get(position).thumbnail;
        Log.d("rk","image="+image);
        imageLoader.displayImage(image, imageViews.get(position), displayOptions);
        // The view itself is returned as the page key, which is what the identity check in
        // isViewFromObject expects.
        return imageViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((View) object);
    }

    @Override
    public int getCount() {
        return imageViews.size();
    }
}
