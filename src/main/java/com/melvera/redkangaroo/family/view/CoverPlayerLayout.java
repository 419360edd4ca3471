/*
 * Player page for template 0 that displays a cover. initPage copies a Courseware.Page into the
 * inherited mPage and fills in the title, tag, category, author and cover image views, which
 * onFinishInflate looks up, so initPage must run after inflation. The media and click callbacks do
 * nothing.
 */
package com.melvera.redkangaroo.family.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.melvera.redkangaroo.family.R;
import com.melvera.redkangaroo.family.model.CoursewareCategory;
import com.melvera.redkangaroo.family.model.Courseware;

public class CoverPlayerLayout extends PlayerLayout {
    private TextView mPageTitle;
    private TextView mPageTag;
    private TextView mCategory;
    private TextView mAuthor;
    public ImageView mCover;

    public CoverPlayerLayout(Context context) {
        super(context);
        // The view and its page are both marked as template 0, in each constructor.
        mTemplate = 0;
        mPage.template = 0;
    }

    public CoverPlayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTemplate = 0;
        mPage.template = 0;
    }


    public CoverPlayerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTemplate = 0;
        mPage.template = 0;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The title, tag and category views are used later without null checks, so the inflated
        // layout must contain them. The author and cover views are optional.
        mPageTitle = (TextView) findViewById(R.id.title);
        mPageTag = (TextView) findViewById(R.id.tag);
        mCategory = (TextView) findViewById(R.id.categroy);
        mAuthor = (TextView) findViewById(R.id.author);
        mCover = (ImageView) findViewById(R.id.cover);
    }

    @Override
    public void initPage(Courseware.Page page) {
        mPage.uuid = page.uuid;
        mPage.title = page.title;
        mPage.tag = page.tag;
        // The lists are appended to, not replaced, so calling initPage twice doubles the
        // categories and images.
        mPage.categories.addAll(page.categories);
        mPage.author = page.author;
        mPage.content = page.content;
        mPage.images.addAll(page.images);

        // A null title or tag leaves the text the view already has.
        if (mPage.title != null) {
            mPageTitle.setText(mPage.title);
        }
        if (mPage.tag != null) {
            mPageTag.setText(mPage.tag);
        }

        StringBuilder categoryStr = new StringBuilder();
        for (CoursewareCategory cate : page.categories) {
            categoryStr.append(cate.name).append(", ");
        }
        String temp = categoryStr.toString();
        // Example: categories A and B build "A, B, ", and cutting at the last comma gives "A, B".
        // With no categories the index is -1 and the text is not changed.
        int index = temp.lastIndexOf(",");
        if (index > 0)
            mCategory.setText(temp.substring(0, index));

        if (mAuthor != null) {
            mAuthor.setText(mPage.author);
        }
        if (mCover != null && mPage.images != null && mPage.images.size() > 0) {
            // Only the first image is shown. A value starting with "http" (https included) is
            // loaded as a URL; anything else is treated as a local path and wrapped in a file URI
            // for Universal Image Loader.
            if (mPage.images.get(0).startsWith("http")) {
                mImageLoader.displayImage(mPage.images.get(0), mCover);
            } else {
                mImageLoader.displayImage(ImageDownloader.Scheme.FILE.wrap(mPage.images.get(0)), mCover);
            }
        }
    }

    @Override
    public void stopMediaPlayer() {
    }

    @Override
    public void onClick(View view) {
    }
}
