/*
 * Maps one database row to a lookup entry that displays as its name.
 */
package com.melvera.redkangaroo.family.model;

import android.database.Cursor;

public class LocalEntry {
    public int id;
    public String provinceId;
    public String name;
    public String code;

    @Override
    public String toString() {
        // Because toString returns only the name, any code that renders the object as text shows
        // that name.
        return name;
    }

    /**
     * Expects columns in the order 0 id, 1 provinceId, 2 name, 3 code.
     */
    public static final LocalEntry fromCursor(Cursor cursor) {
        LocalEntry entry = new LocalEntry();
        entry.id = cursor.getInt(0);
        entry.provinceId = cursor.getString(1);
        entry.name = cursor.getString(2);
        entry.code = cursor.getString(3);
        return entry;
    }
}
