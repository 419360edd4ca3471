/*
 * Opens EbookDetailActivity for the e-book tapped in AllEBookActivity. It passes the book's id,
 * title and orientation as string extras in a Bundle.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.model.Course;

class EBookClickListener implements AdapterView.OnItemClickListener {
	final AllEBookActivity activity;

	EBookClickListener(AllEBookActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Course book = activity.books.get(position);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Logs the title only; this line has no effect on the launch.
		Log.d("rk", "e book =" + book.title);
		intent.setClass(activity, EbookDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("id", book.id);
		bundle.putString("name", book.title);
		// The orientation is passed through with no check, and a null value is stored as null.
		bundle.putString("orientation", book.orientation);
		intent.putExtras(bundle);
		activity.startActivity(intent);

	}
}
