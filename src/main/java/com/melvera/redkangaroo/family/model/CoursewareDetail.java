/*
 * Holds a summary row of a courseware, including the count that Courseware.getDetailCount exposes,
 * built either from explicit values or from a cursor.
 */
package com.melvera.redkangaroo.family.model;

import android.database.Cursor;

public class CoursewareDetail {
	
	public int id;
	public String name;
	public int type;
	public String cover;
	public String tag;
	public int share;
	public long createTime;
	public String teacherName;
	public String teacherId;
	public int count;
	public long syncTime;
	public int status;
	public long size;
	
	public CoursewareDetail() {
		this.id = 0;
	}
	
	/**
	 * Copies each argument into the field of the same name, with no checks or defaults.
	 */
	public CoursewareDetail(int id, String name, int type, String cover, String tag, int share, long createTime, String teacherName, String teacherId, 
		int count, long syncTime, int status, long size) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.cover = cover;
		this.tag = tag;
		this.share = share;
		this.createTime = createTime;
		this.teacherName = teacherName;
		this.teacherId = teacherId;
		this.count = count;
		this.syncTime = syncTime;
		this.status = status;
		this.size = size;
	}
	
	/**
	 * Reads columns 0 to 12 by position, in the same order as the full constructor's parameters,
	 * so the query's column order must match.
	 */
	public static CoursewareDetail fromCursor(Cursor cursor) {
		CoursewareDetail detail = new CoursewareDetail();
		detail.id = cursor.getInt(0);
		detail.name = cursor.getString(1);
		detail.type = cursor.getInt(2);
		detail.cover = cursor.getString(3);
		detail.tag = cursor.getString(4);
		detail.share = cursor.getInt(5);
		detail.createTime = cursor.getLong(6);
		detail.teacherName = cursor.getString(7);
		detail.teacherId = cursor.getString(8);
		detail.count = cursor.getInt(9);
		detail.syncTime = cursor.getLong(10);
		detail.status = cursor.getInt(11);
		detail.size = cursor.getLong(12);
		return detail;
	}
}
