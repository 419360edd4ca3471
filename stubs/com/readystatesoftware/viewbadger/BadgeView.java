/*
 * Stand-in for Jeff Gilfelt's android-viewbadger BadgeView (com.readystatesoftware.viewbadger), which
 * no registry serves: a small round label, its text or a dot when it has none, shown on a corner of
 * its target view; hidden until show().
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	private final GradientDrawable background = new GradientDrawable();
	/**
	 * The badge sits flush in the target's corner here, where the library's badge keeps a small
	 * default margin from the edges.
	 */
	private final FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);

	/** Puts the target and this badge, hidden, together in a frame where the target stood. */
	public BadgeView(Context context, View target) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		int padding = (int) (4 * density);
		setPadding(padding, 0, padding, 0);
		setMinWidth((int) (8 * density));
		setMinHeight((int) (8 * density));
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		background.setCornerRadius(10 * density);
		background.setColor(Color.RED);
		setBackground(background);
		setVisibility(View.GONE);
		if (target.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) target.getParent();
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout frame = new FrameLayout(context);
			parent.addView(frame, index, params);
			frame.addView(target, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			frame.addView(this, badgeParams);
		}
	}

	public void setBadgePosition(int position) {
		switch (position) {
			case POSITION_TOP_LEFT:
				badgeParams.gravity = Gravity.TOP | Gravity.LEFT;
				break;
			case POSITION_BOTTOM_LEFT:
				badgeParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
				break;
			case POSITION_BOTTOM_RIGHT:
				badgeParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				break;
			case POSITION_CENTER:
				badgeParams.gravity = Gravity.CENTER;
				break;
			default:
				badgeParams.gravity = Gravity.TOP | Gravity.RIGHT;
		}
		setLayoutParams(badgeParams);
	}

	public void setBadgeBackgroundColor(int color) {
		background.setColor(color);
		invalidate();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
