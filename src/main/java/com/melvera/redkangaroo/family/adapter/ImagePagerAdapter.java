/*
 * Builds a fresh ImageView for each page the ViewPager asks for, adds it to the container and
 * starts loading the Image's URI into it. The view itself is the page key, so destroyItem removes
 * exactly that view and isViewFromObject compares by identity.
 */
package com.melvera.redkangaroo.family.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.model.Image;

import java.util.ArrayList;

/**
 * One page per chosen picture, loaded from its local file URI; a null list gives no pages.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final ArrayList<Image> images;

    public ImagePagerAdapter(ArrayList<Image> images) {
        this.images = images;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = new ImageView(container.getContext());
        // FIT_CENTER scales the whole picture into the page without cropping.
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(view);
        imageLoader.displayImage(images.get(position).uri.toString(), view);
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
        // With a null list the pager never calls instantiateItem, so images.get is never reached.
        return images == null ? 0 : images.size();
    }
}
