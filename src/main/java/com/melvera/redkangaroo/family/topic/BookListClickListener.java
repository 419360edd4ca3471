/*
 * Opens the detail screen for a tapped row of the reading list. The row position indexes the
 * owning fragment's favoriteBooks, and that book's id goes to BookDetailActivity under
 * key_book_id.
 */
package com.melvera.redkangaroo.family.topic;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.melvera.redkangaroo.family.activity.BookDetailActivity;
import com.melvera.redkangaroo.family.model.BookInfo;

class BookListClickListener implements AdapterView.OnItemClickListener{
    final ReadingFragment owner;

    BookListClickListener(ReadingFragment fragment){
        owner = fragment;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Position is used as the list index with no header offset, so favoriteBooks must line up
        // one to one with the adapter's rows.
        BookInfo bookInfo = owner.favoriteBooks.get(position);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setClass(owner.getActivity(), BookDetailActivity.class);
        intent.putExtra("key_book_id", bookInfo.id);
        owner.startActivity(intent);
    }

}
