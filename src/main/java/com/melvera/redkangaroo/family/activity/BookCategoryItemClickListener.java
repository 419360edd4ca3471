/*
 * Opens BookDetailActivity for the book tapped in BookCategoryDetailActivity, passing only its id
 * under key_book_id.
 */
package com.melvera.redkangaroo.family.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.model.BookInfo;

class BookCategoryItemClickListener implements AdapterView.OnItemClickListener {
	final BookCategoryDetailActivity activity;

	BookCategoryItemClickListener(BookCategoryDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position indexes activity.books directly, which assumes one book per row in
		// the same order.
		BookInfo book = activity.books.get(position);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setClass(activity, BookDetailActivity.class);
		intent.putExtra("key_book_id", book.id);
		activity.startActivity(intent);
	}
}
