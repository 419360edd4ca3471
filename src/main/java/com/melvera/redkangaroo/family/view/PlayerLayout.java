/*
 * Abstract base for read-only page players. Subclasses display a Courseware.Page through initPage
 * and implement stopMediaPlayer; the base holds only the template number, a page object and the
 * shared ImageLoader.
 */
package com.melvera.redkangaroo.family.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.melvera.redkangaroo.family.model.Courseware;

abstract public class PlayerLayout extends LinearLayout implements View.OnClickListener {
	public int mTemplate;
	/**
	 * The reference is final but the page's contents are not; subclasses copy the incoming page's
	 * fields into this same object.
	 */
	public final Courseware.Page mPage = new Courseware.Page();
	protected final ImageLoader mImageLoader = ImageLoader.getInstance();
	
	public PlayerLayout(Context context) {
		super(context);
	}

	public PlayerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlayerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public abstract void initPage(Courseware.Page page);
	
	public abstract void stopMediaPlayer(); 
}
