/*
 * Holds one reading-history record built from a database cursor in one of two column layouts.
 * fromCursor reads a plain history row that starts with the id. fromCursorWithBook reads a row
 * with no id column, also fills a BookInfo, and reuses the isbn as the book id.
 */
package com.melvera.redkangaroo.family.model;

import android.database.Cursor;

public class ReadingHistory {
    public int id;
    public int type;
    public long readingTime;
    public String isbn;
    public int startPage;
    public BookInfo book;

    /**
     * Reads columns 0 to 4 as id, type, readingTime, isbn and startPage, and leaves book null.
     */
    public static final ReadingHistory fromCursor(Cursor cursor) {
        ReadingHistory reading = new ReadingHistory();
        reading.id = cursor.getInt(0);
        reading.type = cursor.getInt(1);
        reading.readingTime = cursor.getLong(2);
        reading.isbn = cursor.getString(3);
        reading.startPage = cursor.getInt(4);
        return reading;
    }

    /**
     * Reads columns 0 to 3 as type, readingTime, isbn and startPage, and columns 4 to 11 as the
     * book fields; id stays 0.
     */
    public static final ReadingHistory fromCursorWithBook(Cursor cursor) {
        ReadingHistory reading = new ReadingHistory();
        reading.type = cursor.getInt(0);
        reading.readingTime = cursor.getLong(1);
        reading.isbn = cursor.getString(2);
        reading.startPage = cursor.getInt(3);

        reading.book = new BookInfo();
        reading.book.name = cursor.getString(4);
        reading.book.id = reading.isbn;
        reading.book.author = cursor.getString(5);
        reading.book.bookCid = cursor.getString(6);
        reading.book.category = cursor.getString(7);
        // The price is narrowed from double to float, so it can lose precision.
        reading.book.price = (float)cursor.getDouble(8);
        reading.book.cover = cursor.getString(9);
        reading.book.downloadUrl = cursor.getString(10);
        reading.book.publishTime = cursor.getLong(11);
        return reading;
    }

    public ReadingHistory() {

    }

    @Override
    public String toString() {
        return "ReadingHistory [mId=" + id + ", mType=" + type
                + ", mReadingTime=" + readingTime + ", mIsbn=" + isbn
                + ", mStartPage=" + startPage+", mBook="+book + "]";
    }
}
