package com.melvera.redkangaroo.family.model;

import android.database.Cursor;

public class Grade {

	public int id;
	public String cityId;
	public String provinceId;
	public String name;
	public String extra;
	
	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * 从cursor中读取Grade对象
	 * @param cursor
	 * @return
	 */
	public static final Grade fromCursor(Cursor cursor) {
		// Columns are read by position 0 to 4 (id, cityId, provinceId, name, extra), so the query's
		// column order must match this exactly.
		Grade grade = new Grade();
		grade.id = cursor.getInt(0);
		grade.cityId = cursor.getString(1);
		grade.provinceId = cursor.getString(2);
		grade.name = cursor.getString(3);
		grade.extra = cursor.getString(4);
		return grade;
	}
}
