/*
 * Stand-in for chrisbanes' PhotoView (uk.co.senab.photoview), which no registry serves: an ImageView
 * that shows its whole picture fitted in the view (no pinch zoom).
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

	/**
	 * Unlike the library, this stub has no Context-only or defStyle constructor.
	 */
	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}
}
