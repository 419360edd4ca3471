/*
 * Serves a ViewPager from two parallel lists: page i adds views[i] to the container, loads
 * images[i] into it, and removes it again when the pager drops the page. The page count comes from
 * views, so images must hold at least as many entries. Each view is reused whenever its page comes
 * back, so it must be removed before it is added again; a view that still has a parent cannot be
 * added.
 */
package com.melvera.redkangaroo.family.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Pages of pre-made image views, each loaded from the entry of images at the same index: an http
 * URL, or an absolute file path read as a file URI. The folder the images come from is kept for
 * callers that name it; it may be null.
 */
public class ImagePagerAdapter2 extends PagerAdapter {
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    final String folder;
    private final ArrayList<ImageView> views;
    private final ArrayList<String> images;

    public ImagePagerAdapter2(String folder, ArrayList<ImageView> views, ArrayList<String> images) {
        this.folder = folder;
        this.views = views;
        this.images = images;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = views.get(position);
        container.addView(view);
        String image = images.get(position);
        imageLoader.displayImage(image.startsWith("/") ? "file://" + image : image, view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return views.size();
    }
}
