/*
 * Keeps the page views for the pager's whole life, so a page that scrolls back in reuses its
 * ImageView and starts a fresh load of the same URL into it. destroyItem must remove the view from
 * the container, because a view that still has a parent cannot be added again. The page count
 * follows views only.
 */
package com.melvera.redkangaroo.family.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * One page per topic image: page i adds views[i] and loads images[i] (an http URL) into it. Both
 * lists have the same length.
 */
public class ImagePreviewAdapter extends PagerAdapter {
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final ArrayList<ImageView> views;
    private final ArrayList<String> images;

    public ImagePreviewAdapter(ArrayList<ImageView> views, ArrayList<String> images) {
        this.views = views;
        this.images = images;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = views.get(position);
        container.addView(view);
        // The URL is passed as given, with no file-path rewriting.
        imageLoader.displayImage(images.get(position), view);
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
