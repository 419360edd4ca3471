/*
 * Opens the detail screen for the e-book tapped in the fragment's grid, passing its id, title and
 * orientation as intent extras.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.activity.EbookDetailActivity;
import com.melvera.redkangaroo.family.model.Course;

class BookClickListener implements AdapterView.OnItemClickListener {

    final EbookFragment fragment;

    BookClickListener(EbookFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The position indexes fragment.books directly, since the grid has no header row; the
        // adapter is built on that same list.
        Course book = fragment.books.get(position);

        Intent bookIntent = new Intent(Intent.ACTION_VIEW);
        Log.d("rk", "e book =" + book.title);
        bookIntent.setClass(fragment.getActivity(), EbookDetailActivity.class);

        // These three keys are the only data the detail screen receives from here.
        Bundle bookBundle = new Bundle();
        bookBundle.putString("id", book.id);
        bookBundle.putString("name", book.title);
        bookBundle.putString("orientation",book.orientation);
        bookIntent.putExtras(bookBundle);

        fragment.startActivity(bookIntent);
    }
}
