/*
 * An image view that brightens its drawable while it is touched and restores it once the touch
 * moves or ends. It also provides a click listener that opens a preview screen through an implicit
 * intent. The touch handler changes only the drawable's color filter and always passes the event
 * on to ImageView, so click handling is unaffected. Each constructor makes the view clickable so
 * that it receives the whole gesture.
 */
package com.melvera.redkangaroo.family.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * TOUCH时改变图片的亮度
 */
public class RedKangarooImageView extends ImageView {

    /**
     * True while the brightening filter is applied; it keeps repeated down events from applying
     * the filter again.
     */
    private boolean mFilterFlag = false;

    /**
     * A 4x5 color matrix: the identity plus an offset of 28 on red, green and blue, with alpha
     * left as it is.
     */
    private static final float[] BT_SELECTED = new float[]{1, 0, 0, 0, 28, 0, 1, 0, 0, 28, 0, 0, 1, 0, 28, 0, 0, 0, 1, 0};

    /**
     * The identity matrix, so the image is shown unchanged.
     */
    private static final float[] BT_NOT_SELECTED = new float[]{1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0};

    public RedKangarooImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
    }

    public RedKangarooImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public RedKangarooImageView(Context context) {
        super(context);
        setClickable(true);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!mFilterFlag && getDrawable() != null) {
                    getDrawable().setColorFilter(new ColorMatrixColorFilter(BT_SELECTED));
                    invalidate();
                    mFilterFlag = true;
                }
                break;
            // Every other action, including ACTION_MOVE, removes the highlight, so it lasts only
            // until the first move event.
            default:
                if (mFilterFlag) {
                    getDrawable().clearColorFilter();
                    getDrawable().setColorFilter(new ColorMatrixColorFilter(BT_NOT_SELECTED));
                    invalidate();
                    mFilterFlag = false;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 大图预览跳转监听类
     */
    public static final class PreviewClickListener implements View.OnClickListener {

        private final Context mContext;

        private final int mIndex;

        private final String[] mPreviews;

        public PreviewClickListener(Context context, String[] previews, int index) {
            this.mContext = context;
            this.mPreviews = previews;
            this.mIndex = index;
        }

        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The image list and the starting index are sent under these extra keys; which
            // activity opens depends on intent filters for ACTION_VIEW with the default category.
            intent.putExtra("key_preview_images", mPreviews);
            intent.putExtra("key_index", mIndex);
            mContext.startActivity(intent);
        }

    }
}
