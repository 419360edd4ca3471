/*
 * Switches CoursewareCategoryDetailActivity to the tapped sub-category, resets its paging state
 * and loaded list, marks the tapped row as selected and asks the activity to load coursewares
 * again.
 */
package com.melvera.redkangaroo.family.activity;

import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.model.CoursewareCategory;

class CoursewareCategoryClickListener implements AdapterView.OnItemClickListener {

    private final CoursewareCategoryDetailActivity activity;

    CoursewareCategoryClickListener(CoursewareCategoryDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.subCategoryId = ((CoursewareCategory) activity.categories.get(position)).id;
        // Page, lastPage and the old items are reset before loadCoursewares, so the new category
        // starts from page 1 instead of appending to the previous category's results.
        activity.page = 1;
        activity.lastPage = false;
        activity.coursewares.clear();
        activity.categoryAdapter.selectedPosition = position;
        activity.categoryAdapter.notifyDataSetChanged();
        activity.loadCoursewares();
    }
}
