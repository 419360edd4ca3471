/*
 * ExpandableListView that keeps only the most recently expanded group open, collapsing the
 * previous one whenever another group expands. Each constructor installs this view as its own
 * expand listener, so the rule lasts only while no other expand listener replaces it.
 */
package com.melvera.redkangaroo.family.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class RedKangarooExpandableListView extends ExpandableListView implements ExpandableListView.OnGroupExpandListener{
    /**
     * -1 means no group has been expanded yet.
     */
    private int mLastExpandedGroupPosition = -1;

    public RedKangarooExpandableListView(Context context) {
        super(context);
        setOnGroupExpandListener(this);
    }

    public RedKangarooExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnGroupExpandListener(this);
    }

    public RedKangarooExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnGroupExpandListener(this);
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Expanding the same group again does not collapse it. A group the user already collapsed
        // is simply collapsed again, which changes nothing.
        if (groupPosition != mLastExpandedGroupPosition) {
            if (mLastExpandedGroupPosition != -1) {
                collapseGroup(mLastExpandedGroupPosition);
            }
        }
        mLastExpandedGroupPosition = groupPosition;
    }
}
