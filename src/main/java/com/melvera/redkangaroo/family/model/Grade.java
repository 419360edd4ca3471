package com.melvera.redkangaroo.family.model;

import android.database.Cursor;

public class Grade {

	public int id;
	public String name;
	public String code;
	public String title;
	public String remark;
	
	@Override
	public String toString() {
		return this.title;
	}

	/**
	 * 从cursor中读取Grade对象
	 * @param cursor
	 * @return
	 */
	public static final Grade fromCursor(Cursor cursor) {
		// Columns are read by position 0 to 4 (id, name, code, title, remark), so the query's
		// column order must match this exactly.
		Grade grade = new Grade();
		grade.id = cursor.getInt(0);
		grade.name = cursor.getString(1);
		grade.code = cursor.getString(2);
		grade.title = cursor.getString(3);
		grade.remark = cursor.getString(4);
		return grade;
	}
}
