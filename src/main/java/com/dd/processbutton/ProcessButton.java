/*
 * Extends the colored button with a progress value between a minimum of 0 and a maximum of 100.
 * That value picks one of four looks: the inflated text with the state background, a progress
 * text, a complete text and drawable, or an error text and drawable. Setting progress through d()
 * swaps the text and background and then invalidates; onDraw asks the subclass to draw the bar
 * only while the value lies strictly between the bounds. Only the progress value is saved with the
 * view state, and it is reapplied on restore.
 */
package com.dd.processbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.melvera.redkangaroo.family.R;

/**
 * 该类处理不同状态的文字
 *
 */
public abstract class ProcessButton extends FlatButton {
	/**
	 * Current progress, compared against c (the minimum) and b (the maximum).
	 */
	private int a_5;
	private int b;
	private int c;
	private GradientDrawable d;
	private GradientDrawable e;
	private GradientDrawable f;
	private CharSequence g;
	private CharSequence h;
	private CharSequence i;
	
	public ProcessButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The superclass constructor has already run its own init, so a() here returns the corner
		// radius read there.
		a(context, attrs);
	}

	public ProcessButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		a(context, attrs);
	}

	public ProcessButton(Context context) {
		super(context);
		a(context, null);
	}
	
	/**
	 * 初始化进度范围以及进度、完成、错误三种背景
	 */
	private void a(Context context, AttributeSet attrs) {
		c = 0;
		b = 100;
		// Each drawable is mutated so that setting its color does not change the shared resource
		// drawable.
		d = (GradientDrawable) a(R.drawable.rect_progress).mutate();
		d.setCornerRadius(a());
		e = (GradientDrawable) a(R.drawable.rect_complete).mutate();
		e.setCornerRadius(a());
		f = (GradientDrawable) a(R.drawable.rect_error).mutate();
		f.setCornerRadius(a());
		if (attrs != null) {
			b(context, attrs);
		}
	}
	
	/**
	 * 读取各状态的文字和颜色
	 */
	private void b(Context context, AttributeSet attrs) {
		final TypedArray attr = a(context, attrs, R.styleable.ProcessButton);
		if (attr != null) {
			try {
				// Texts at indices 0 to 2 may be null; in that case the state methods leave the
				// current text unchanged.
				g = attr.getString(0);
				h = attr.getString(1);
				i = attr.getString(2);

				int color1 = attr.getColor(3, c(R.color.purple_progress));
				d.setColor(color1);
				
				int color2 = attr.getColor(4, c(R.color.green_complete));
				e.setColor(color2);
				
				int color3 = attr.getColor(5, c(R.color.red_error));
				f.setColor(color3);
			} finally {
				attr.recycle();
			}
		}
	}
	
	/**
	 * 设置进度：等于最小值为普通状态，等于最大值为完成，小于最小值为错误，其余为进行中
	 */
	public void d(int progress) {
		this.a_5 = progress;
		// The equality checks come first, so with the defaults 0 → normal, 100 → complete, -5 →
		// error, and both 50 and 150 → progress.
		if (this.a_5 == c) {
			g();
		} else if (this.a_5 == b) {
			f();
		} else if (this.a_5 < c) {
			d();
		} else {
			e();
		}
		invalidate();
	}
	
	/**
	 * 错误状态
	 */
	protected void d() {
		if (p() != null) {
			setText(p());
		}
		a((Drawable) o());
	}
	
	/**
	 * 进行中状态
	 */
	protected void e() {
		if (m() != null) {
			setText(m());
		}
		// The progress state keeps the inflated state background; drawing the bar is left to
		// a(Canvas).
		a(b());
	}
	
	/**
	 * 完成状态
	 */
	protected void f() {
		if (n() != null) {
			setText(n());
		}
		a((Drawable) l());
	}
	
	/**
	 * 普通状态
	 */
	protected void g() {
		if (c() != null) {
			setText(c());
		}
		a(b());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Only values strictly inside (c, b) draw the bar, and it is painted before super.onDraw
		// so the text stays on top.
		if (a_5 > c) {
			if (a_5 < b) {
				a(canvas);
			}
		}
		super.onDraw(canvas);
	}
	
	/**
	 * 绘制进度
	 */
	public abstract void a(Canvas canvas);

	public int h() {
		return a_5;
	}

	public int i() {
		return b;
	}

	public int j() {
		return c;
	}

	public GradientDrawable k() {
		return d;
	}

	public GradientDrawable l() {
		return e;
	}

	public CharSequence m() {
		return g;
	}

	public CharSequence n() {
		return h;
	}
	
	public void a(GradientDrawable progressDrawable) {
		this.d = progressDrawable;
	}
	
	public void b(GradientDrawable completeDrawable) {
		this.e = completeDrawable;
	}

	public void a(CharSequence progressText) {
		this.g = progressText;
	}

	public void b(CharSequence completeText) {
		this.h = completeText;
	}

	public GradientDrawable o() {
		return f;
	}

	public void c(GradientDrawable errorDrawable) {
		this.f = errorDrawable;
	}

	public CharSequence p() {
		return i;
	}

	public void c(CharSequence errorText) {
		this.i = errorText;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState savedState = new SavedState(superState);
		// Only the progress value is stored; texts, colors and bounds come back through inflation.
		savedState.a = a_5;
		return savedState;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// State of any other type goes straight to the superclass.
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		
		SavedState ss = (SavedState) state;
		a_5 = ss.a;
		// The superclass state is restored first so that d() can then reapply the text and
		// background that match the saved progress.
		super.onRestoreInstanceState(ss.getSuperState());
		d(a_5);
	}
	
	public static class SavedState extends View.BaseSavedState {
		private int a;

		public SavedState(Parcelable superState) {
			super(superState);	
		}

		SavedState(Parcel in) {
			super(in);
			// The read order must match writeToParcel: superclass data first, then the int.
			a = in.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(a);
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR
			= new a();
	}
	
}
