package com.melvera.redkangaroo.family.model;

import android.database.Cursor;

public class LocalEntry {
    public int id;
    public String key;
    public String label;
    public String extra;

    @Override
    public String toString() {
        return label;
    }

    /**
     * Expects columns in the order 0 id, 1 key, 2 label, 3 extra.
     */
    public static final LocalEntry fromCursor(Cursor cursor) {
        LocalEntry entry = new LocalEntry();
        entry.id = cursor.getInt(0);
        entry.key = cursor.getString(1);
        entry.label = cursor.getString(2);
        entry.extra = cursor.getString(3);
        return entry;
    }
}
