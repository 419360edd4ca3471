package com.melvera.redkangaroo.family.model;

import android.database.Cursor;

public class Subject {
	
	public int id;	
	public String districtId;
	public String cityId;
	public String name;
	public String extra;
	
	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * 从Cursor中读取Subject对象
	 * @param cursor
	 * @return
	 */
	public static final Subject fromCursor(Cursor cursor) {
		// Columns are read by position in the order id, districtId, cityId, name, extra (the
		// district projection's order).
		Subject item = new Subject();
		item.id = cursor.getInt(0);
		item.districtId = cursor.getString(1);
		item.cityId = cursor.getString(2);
		item.name = cursor.getString(3);
		item.extra = cursor.getString(4);
		return item;
	}
}
