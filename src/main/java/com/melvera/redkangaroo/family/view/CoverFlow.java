/*
 * Shows its children as a cover flow: each child is tilted around the Y axis and shifted in depth
 * according to its horizontal distance from the centre of the view. getChildStaticTransformation
 * measures that distance against mCoveflowCenter, which onSizeChanged caches, and
 * transformImageBitmap turns the resulting angle into a Camera matrix. getChildDrawingOrder puts
 * the selected child last, so it is drawn over the neighbours that the negative spacing from
 * parseAttributes makes overlap. onLayout lets Gallery lay out again only in three cases: the
 * bounds changed, there are no children, or setSelection was called. A fling moves by a single key
 * step.
 */
package com.melvera.redkangaroo.family.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

import com.melvera.redkangaroo.family.R;

public class CoverFlow extends Gallery {

    private final Camera mCamera = new Camera();
    /**
     * Largest tilt in degrees; computed angles are clamped to plus or minus this value.
     */
    private int mMaxRotationAngle = 45;
    /**
     * Depth offset added to the fixed +100 camera shift for covers tilted less than the maximum
     * angle; see transformImageBitmap for worked values.
     */
    private int mMaxZoom = -120;
    /**
     * Horizontal centre of the content area in pixels. It is set only in onSizeChanged, so it
     * stays 0 until the first size change.
     */
    private int mCoveflowCenter;
    /**
     * This field and the four below are filled from XML attributes. Inside this class they are
     * only stored and returned by the getters.
     */
    private float imageHeight;
    private float imageWidth;
    private boolean withReflection;
    private float imageReflectionRatio;
    private float reflectionGap;
    /**
     * Set by setSelection and cleared by the next onLayout that is passed on to Gallery.
     */
    private boolean selectionChanged;

    public float getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(float imageHeight) {
        this.imageHeight = imageHeight;
    }

    public float getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(float imageWidth) {
        this.imageWidth = imageWidth;
    }

    public float getReflectionGap() {
        return reflectionGap;
    }

    public void setReflectionGap(float reflectionGap) {
        this.reflectionGap = reflectionGap;
    }

    public boolean isWithReflection() {
        return withReflection;
    }

    public void setWithReflection(boolean withReflection) {
        this.withReflection = withReflection;
    }

    public void setImageReflectionRatio(float imageReflectionRatio) {
        this.imageReflectionRatio = imageReflectionRatio;
    }

    public float getImageReflectionRatio() {
        return imageReflectionRatio;
    }

    /**
     * This constructor does not call parseAttributes, so the attribute fields stay 0 or false and
     * Gallery's own spacing is kept.
     */
    public CoverFlow(Context context) {
        super(context);
        this.setStaticTransformationsEnabled(true);
        this.setChildrenDrawingOrderEnabled(true);
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.galleryStyle);
        this.setChildrenDrawingOrderEnabled(true);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int child) {
        // Offset of the selected item among the children currently attached. It is negative when
        // the selection is not among them, and then the default order is used.
        int selectedOffset = getSelectedItemPosition() - getFirstVisiblePosition();
        if (selectedOffset >= 0) {
            if (child == selectedOffset) {
                // Example with 5 children and the selected child at offset 2: drawing steps 0 to 4
                // return children 0, 1, 4, 3, 2, so the selected child is drawn last.
                return childCount - 1;
            } else if (child >= selectedOffset) {
                // Children after the selected one are drawn in reverse order, the selected one last
                return childCount - 1 - child + selectedOffset;
            }
        }
        return child;
    }

    public int getMaxRotationAngle() {
        return mMaxRotationAngle;
    }

    public void setMaxRotationAngle(int maxRotationAngle) {
        mMaxRotationAngle = maxRotationAngle;
    }

    public int getMaxZoom() {
        return mMaxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        mMaxZoom = maxZoom;
    }

    private int getCenterOfCoverflow() {
        // Example: width 1080 with paddings 40 left and 20 right gives (1080 - 60) / 2 + 40 = 550.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }

    private static int getCenterOfView(View view) {
        return view.getLeft() + view.getWidth() / 2;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        final int childCenter = getCenterOfView(child);
        final int childWidth = child.getWidth();
        int rotationAngle = 0;

        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);

        // A child centred exactly on the view gets no tilt. Every child is cast to ImageView here,
        // so any other kind of child throws.
        if (childCenter == mCoveflowCenter) {
            transformImageBitmap((ImageView) child, t, 0);
        } else {
            // Example: centre 540, child centre 340, width 300 gives (200 / 300) * 45 = 30
            // degrees. A child centred at 900 gives -54, which the clamp below reduces to -45. The
            // int cast truncates toward zero.
            rotationAngle = (int) (((float) (mCoveflowCenter - childCenter) / childWidth) * mMaxRotationAngle);
            if (Math.abs(rotationAngle) > mMaxRotationAngle) {
                rotationAngle = rotationAngle < 0 ? -mMaxRotationAngle : mMaxRotationAngle;
            }
            transformImageBitmap((ImageView) child, t, rotationAngle);
        }

        // Returning true makes Gallery apply the matrix in t when it draws this child.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The centre is cached before Gallery lays out again, so the transforms computed during
        // that pass use the new width.
        mCoveflowCenter = getCenterOfCoverflow();
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void transformImageBitmap(ImageView child, Transformation t, int rotationAngle) {
        // The Camera is shared by all children, so its state is saved here and restored at the
        // end; otherwise one child's rotation would carry over to the next.
        mCamera.save();
        final Matrix imageMatrix = t.getMatrix();
        final int imageHeight = child.getMeasuredHeight();
        final int imageWidth = child.getMeasuredWidth();
        // The absolute angle drives the zoom, so covers at equal distances on the left and right
        // get the same depth.
        final int rotation = Math.abs(rotationAngle);

        mCamera.translate(0.0f, 0.0f, 100.0f);

        // As the angle of the view gets less, zoom in
        if (rotation < mMaxRotationAngle) {
            // Total depth shift: at 0 degrees 100 - 120 = -20, at 20 degrees 100 - 120 + 80 = 60.
            // At 45 degrees no zoom is added and the shift is just 100.
            float zoomAmount = (float) (mMaxZoom + (rotation * 4));
            mCamera.translate(0.0f, 0.0f, zoomAmount);
        }

        mCamera.rotateY(rotationAngle);
        mCamera.getMatrix(imageMatrix);
        // The pre-translate and post-translate move the pivot of the rotation and projection to
        // the child's centre instead of its top-left corner.
        imageMatrix.preTranslate(-(imageWidth / 2.0f), -(imageHeight / 2.0f));
        imageMatrix.postTranslate(imageWidth / 2.0f, imageHeight / 2.0f);
        mCamera.restore();
    }

    @Override
    public void setSelection(int position) {
        // Makes the next onLayout go through to Gallery so the new selection is positioned even if
        // the bounds did not change.
        selectionChanged = true;
        super.setSelection(position);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout is passed to Gallery when the bounds change, no child is shown yet (photos that
        // arrive after the first layout) or a selection was set in code (as after new photos), so
        // shown children are not repositioned on other layout requests with unchanged bounds.
        if (changed || getChildCount() == 0 || selectionChanged) {
            // The flag is cleared before Gallery lays out, so the forced layout happens only once.
            selectionChanged = false;
            super.onLayout(changed, l, t, r, b);
        }
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoverFlow);
        try {
            // The indices 0 to 4 follow the order of the attributes in R.styleable.CoverFlow. The
            // default values are given in pixels.
            imageWidth = a.getDimension(0, 480f);
            imageHeight = a.getDimension(1, 320f);
            withReflection = a.getBoolean(2, false);
            reflectionGap = a.getDimension(3, 0);
            imageReflectionRatio = a.getFloat(4, .2f);
            // Negative spacing makes neighbouring covers overlap by 70dp (140 pixels at xhdpi), less
            // than the 120dp banner covers at every density.
            setSpacing(-(int) (70 * context.getResources().getDisplayMetrics().density));
        } finally {
            // The TypedArray is recycled even if reading an attribute throws.
            a.recycle();
        }
    }

    public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributes(context, attrs);
        this.setStaticTransformationsEnabled(true);
        this.setChildrenDrawingOrderEnabled(true);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // On API 14 and later each child is invalidated while the gallery scrolls, so it is
        // redrawn with a tilt computed from its new position.
        if (Build.VERSION.SDK_INT >= 14) {
            for (int i = 0, len = getChildCount(); i < len; i++) {
                getChildAt(i).invalidate();
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Each fling becomes exactly one key step, whatever its velocity. Moving the finger
        // rightward sends DPAD_LEFT, which selects the previous item.
        onKeyDown(e2.getX() > e1.getX() ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
        return true;
    }
}
