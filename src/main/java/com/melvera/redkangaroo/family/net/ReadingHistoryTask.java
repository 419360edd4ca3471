/*
 * Keeps one reading-history row per book id on a background thread. It looks up a row by
 * rh_book_id, then either updates that row's read time and start page or inserts a new row when
 * none exists. A null or empty book id makes run() do nothing.
 */
package com.melvera.redkangaroo.family.net;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melvera.redkangaroo.family.db.FamilyContract;
import com.melvera.redkangaroo.family.util.AppUtils;

public class ReadingHistoryTask extends Thread {
	private final Context context;
	private final String bookId;
	private final int startPage;
	public ReadingHistoryTask(Context context, String bookId, int startPage) {
		this.context = context;
		this.bookId = bookId;
		this.startPage = startPage;
	}
	@Override
	public void run() {
		super.run();
		ContentResolver resolver = context.getContentResolver();
		
		if(bookId != null && bookId.length() > 0){
			int id = -1;
			boolean hasRecord = false;
			Cursor cursor = resolver.query(FamilyContract.ReadingHistory.CONTENT_URI, 
					FamilyContract.ReadingHistory.ID_PROJECTION, 
					"rh_book_id=?", 
					new String[]{bookId}, null);
			if(cursor != null) {
				// Only the first matching row is read, so if several rows share a book id, just
				// that one is updated.
				if(cursor.moveToNext()) {
                    hasRecord = true;
                    id = cursor.getInt(0);
                }
                cursor.close();
			}
			
			long nowTime = AppUtils.currentTime();
			// A null cursor leaves hasRecord false, so the book is inserted as a new row rather
			// than skipped. Both branches stamp the same nowTime taken after the lookup.
			if(hasRecord) {
				ContentValues values = new ContentValues();
                values.put("rh_read_time", nowTime);
                values.put("rh_start_page", startPage);
                resolver.update(FamilyContract.ReadingHistory.CONTENT_URI, values, "_id=?", new String[]{String.valueOf(id)});
			} else {
				ContentValues values = new ContentValues();
                values.put("rh_read_time", nowTime);
                values.put("rh_book_id", bookId);
                values.put("rh_start_page", startPage);
                resolver.insert(FamilyContract.ReadingHistory.CONTENT_URI, values);
			}
		}
	}
}
