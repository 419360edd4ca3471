/*
 * Builds a button whose background is a StateListDrawable assembled from styled attributes. Each
 * constructor runs the init step, which reads the corner radius and two colors, builds the
 * pressed, focused, selected and default drawables, records the starting text and installs the
 * background. The radius field must be set before the drawable builders run, because each of them
 * reads it through a().
 */
package com.dd.processbutton;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.melvera.redkangaroo.family.R;

/**
 * 该类主要处理按钮的颜色增加
 *
 */
public class FlatButton extends Button {
	/**
	 * Corner radius in pixels; it stays 0 when no attributes are given.
	 */
	private float c;
	private StateListDrawable a_4;
	private CharSequence b;
	
	public FlatButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		a(context, attrs);
	}

	public FlatButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		a(context, attrs);
	}

	public FlatButton(Context context) {
		super(context);
		a(context, null);
	}
	
	/**
	 * 初始化各状态背景并记录初始文字
	 */
	private void a(Context context, AttributeSet attrs) {
		// Created before the attributes are read so states can be added to it; with null attrs it
		// stays empty but still becomes the background.
		a_4 = new StateListDrawable();
		if (attrs != null) {
			b(context, attrs);
		}
		// Captured after inflation so subclasses can put this text back later.
		b = getText().toString();
		a(a_4);
	}
	
	/**
	 * 读取自定义属性，生成按下、获得焦点、选中和普通状态的背景
	 */
	private void b(Context context, AttributeSet attrs) {
		final TypedArray attr = a(context, attrs, R.styleable.FlatButton);
		if (attr != null) {
			try {
				// Index 2 of the styleable holds the radius; the default comes from a dimension
				// resource.
				c = attr.getDimension(2, b(R.dimen.corner_radius));
				// Each state gets its own drawable, and StateListDrawable uses the first entry
				// that matches, so the empty catch-all set must be added last.
				a_4.addState(new int[]{android.R.attr.state_pressed}, b(attr));
				a_4.addState(new int[]{android.R.attr.state_focused}, b(attr));
				a_4.addState(new int[]{android.R.attr.state_selected}, b(attr));
				a_4.addState(new int[]{}, a(attr));
			} finally {
				// Returns the typed array even if a lookup throws.
				attr.recycle();
			}
		}
	}
	
	/**
	 * 普通状态背景
	 */
	private LayerDrawable a(TypedArray attr) {
		// mutate() keeps the color and radius changes from reaching other users of the same
		// resource drawable.
		LayerDrawable drawable = (LayerDrawable) a(R.drawable.rect_normal).mutate();
		// Layer 0 takes the pressed color (index 0) and layer 1 the normal color (index 1).
		GradientDrawable shadow = (GradientDrawable) drawable.getDrawable(0).mutate();
		shadow.setCornerRadius(a());
		int color1 = attr.getColor(0, c(R.color.blue_pressed));
		shadow.setColor(color1);
		GradientDrawable normal = (GradientDrawable) drawable.getDrawable(1).mutate();
		normal.setCornerRadius(a());
		int color2 = attr.getColor(1, c(R.color.blue_normal));
		normal.setColor(color2);
		return drawable;
	}
	
	/**
	 * 按下状态背景
	 */
	private Drawable b(TypedArray attr) {
		GradientDrawable drawable = (GradientDrawable) a(R.drawable.rect_pressed).mutate();
		drawable.setCornerRadius(a());
		int color = attr.getColor(0, c(R.color.blue_pressed));
		drawable.setColor(color);
		return drawable;
	}
	
	protected Drawable a(int id) {
		return getResources().getDrawable(id);
	}
	
	protected float b(int id) {
		return getResources().getDimension(id);
	}
	
	protected int c(int id) {
		return getResources().getColor(id);
	}
	
	protected TypedArray a(Context context, AttributeSet attrs, int[] styleable) {
		return context.obtainStyledAttributes(attrs, styleable, 0, 0);
	}

	/**
	 * 圆角半径
	 */
	public float a() {
		return c;
	}

	/**
	 * 普通状态下的背景
	 */
	public StateListDrawable b() {
		return a_4;
	}

	/**
	 * 初始文字
	 */
	public CharSequence c() {
		return b;
	}
	
	/**
	 * 设置背景并保留原有内边距
	 */
	@SuppressLint("NewApi")
	public void a(Drawable drawable) {
		// setBackground can replace the view's padding with the drawable's own padding, so all
		// four values are saved and put back.
		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		int paddingRight = getPaddingRight();
		int paddingBottom = getPaddingBottom();
		// setBackground exists only from API 16 on; older versions use the deprecated setter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(drawable);
		} else {
			setBackgroundDrawable(drawable);
		}
		setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

}
