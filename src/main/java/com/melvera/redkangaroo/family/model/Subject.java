package com.melvera.redkangaroo.family.model;

import android.database.Cursor;

public class Subject {
	
	public int id;	
	public String code;
	public String name;
	public String title;
	public String remark;
	
	@Override
	public String toString() {
		return this.title;
	}

	/**
	 * 从Cursor中读取Subject对象
	 * @param cursor
	 * @return
	 */
	public static final Subject fromCursor(Cursor cursor) {
		// Columns are read by position in the order id, code, name, title, remark, which differs
		// from Grade's order.
		Subject item = new Subject();
		item.id = cursor.getInt(0);
		item.code = cursor.getString(1);
		item.name = cursor.getString(2);
		item.title = cursor.getString(3);
		item.remark = cursor.getString(4);
		return item;
	}
}
