/*
 * Supplies a Gallery with a strip of photo thumbnails that appears to loop without end. Each
 * thumbnail is an ImageView sized from two dimension resources and filled asynchronously by the
 * shared image loader. The count is inflated to Integer.MAX_VALUE, and getView folds each position
 * back onto the photo list with a modulo. Decoded bitmaps pass through the pre-processor set in
 * displayOptions before they are shown. createReflection builds a copy of a bitmap with a faded
 * mirror strip below it, and reflectionRatio sets the strip's height.
 */
package com.melvera.redkangaroo.family.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.model.Photo;

import java.util.ArrayList;

public class BannerAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Photo> items;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private final com.nostra13.universalimageloader.core.process.BitmapProcessor loadingListener = new ReflectionLoadingListener(this);
    /**
     * Built once and shared by every row: shows default_icon while loading and for an empty URI,
     * caches in memory and on disk, and decodes as RGB_565 with an integer sample size to save
     * memory.
     */
    private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.default_icon).showImageForEmptyUri(R.drawable.default_icon).cacheInMemory(true).cacheOnDisc(true)
            .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(
                    com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT).preProcessor(loadingListener).build();
    private final int bannerWidth;
    private final int bannerHeight;
    /**
     * Fraction of the source height used for the mirror strip. createReflection needs it below 1,
     * because at 1 the cropped height becomes zero and Bitmap.createBitmap rejects it.
     */
    float reflectionRatio = 0.1f;

    public BannerAdapter(Context context, ArrayList<Photo> items) {
        this.context = context;
        this.items = items;
        bannerWidth = (int) context.getResources().getDimension(R.dimen.banner_icon_width);
        bannerHeight = (int) context.getResources().getDimension(R.dimen.banner_icon_height);
    }

    public void setReflectionRatio(float reflectionRatio) {
        this.reflectionRatio = reflectionRatio;
    }

    // Effectively endless so the banners can be scrolled in a loop
    @Override
    public synchronized int getCount() {
        // An empty list must report 0, because getView divides by items.size() and would throw
        // ArithmeticException on zero.
        if (items.size() == 0) {
            return 0;
        }
        return Integer.MAX_VALUE;
    }

    public Bitmap getBitmapAt(int position) {
        return null;
    }

    @Override
    public Object getItem(int position) {
        return getBitmapAt(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        BannerHolder holder;
        if (convertView == null) {
            holder = new BannerHolder();
            convertView = new ImageView(context);
            holder.thumb = (ImageView) convertView;
            holder.thumb.setLayoutParams(new Gallery.LayoutParams(bannerWidth, bannerHeight));
            convertView.setTag(holder);
        } else {
            holder = (BannerHolder) convertView.getTag();
        }
        holder.thumb.setScaleType(ImageView.ScaleType.FIT_XY);

        // Wraps the huge adapter position onto the real list: with 3 photos, position 7 shows
        // photo 1 (7 % 3).
        int ix = position % items.size();
        Photo p = items.get(ix);
        imageLoader.displayImage(p.path, holder.thumb, displayOptions);

        return convertView;
    }

    private static final class BannerHolder {
        ImageView thumb;

    }

    public Bitmap createReflection(Bitmap resource) {
        int width = resource.getWidth();
        int height = resource.getHeight();
        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);

        // Crops from row height*ratio down to the bottom and flips it. With height 200 and ratio
        // 0.1 this takes rows 20..199, and only the first 20 flipped rows fit below the original.
        // Those rows are source rows 199 down to 180, a mirror of the bottom edge. Each (int) cast
        // truncates, so 205*0.1 gives 20.
        Bitmap reflectionImg = Bitmap.createBitmap(resource, 0,
                (int) (height * reflectionRatio), width, (int) (height - height
                        * reflectionRatio), matrix, false);

        Bitmap bitmapWithReflection = Bitmap.createBitmap(width,
                (int) (height + height * reflectionRatio), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmapWithReflection);
        canvas.drawBitmap(resource, 0, 0, null);
        Paint paint = new Paint();
        paint.setColor(android.R.color.transparent);

        canvas.drawBitmap(reflectionImg, 0, height, null);

        Paint shaderPaint = new Paint();
        LinearGradient shader = new LinearGradient(0, resource.getHeight(),
                0, bitmapWithReflection.getHeight(), 0x70ffffff,
                0x00ffffff, Shader.TileMode.CLAMP);

        shaderPaint.setShader(shader);

        // DST_IN keeps the pixels already drawn and scales their alpha by the gradient, which runs
        // from 0x70 at the seam to 0x00 at the bottom. The reflection fades out without gaining
        // colour, and the original above y = height is left untouched.
        shaderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, height, width,
                bitmapWithReflection.getHeight(), shaderPaint);
        return bitmapWithReflection;
    }
}
