/*
 * Parses an organization from server JSON at two depths. fromJson reads the basic fields.
 * fromJsonDetail reads the same fields plus optional lists of children and teachers, handing each
 * entry to ChildInfo or UserInfo3. Both return null when any basic field is missing.
 */
package com.melvera.redkangaroo.family.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Organization {

	//{
	//   id : 1,
	//   name : 组织机构名称,
	//   verified : 1,
	//   cover : 封面url,
	//   qrCode : 二维码图片,
	//   address : 组织机构地址,
	//   contact : 联系方式,
	//   introduction : 简介,
	//   createDate : 1234567
	//}
	public String id;
	public String name;
	/**
	 * Stored as text; getString turns a numeric value such as 1 into "1".
	 */
	public String verified;
	public String cover;
	public String qrCode;
	public String address;
	public String contact;
	public String introduction;
	public long createDate;
	/**
	 * Null after fromJson. After fromJsonDetail it is null only when the key is absent; otherwise
	 * it is a list, possibly empty.
	 */
	public ArrayList<ChildInfo> children;
	public ArrayList<UserInfo3> teachers;

	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * 解析机构基本信息
	 * 
	 * @param json
	 * @return
	 */
	public static final Organization fromJson(JSONObject json) {
		// All nine basic keys are required; children and teachers remain null.
		Organization organization = new Organization();

		try {
			organization.id = json.getString("id");
			organization.name = json.getString("name");
			organization.verified = json.getString("verified");
			organization.cover = json.getString("cover");
			organization.qrCode = json.getString("qrCode");
			organization.address = json.getString("address");
			organization.contact = json.getString("contact");
			organization.introduction = json.getString("introduction");
			organization.createDate = json.getLong("createDate");
		} catch (JSONException e) {
			Log.e("rk", "can not parser class: " + e.getMessage());
			organization = null;
		}

		return organization;
	}

	/**
	 * 解析机构详细信息
	 * 
	 * @param json
	 * @return
	 */
	public static final Organization fromJsonDetail(JSONObject json) {
		Organization organization = new Organization();

		try {
			organization.id = json.getString("id");
			organization.name = json.getString("name");
			organization.verified = json.getString("verified");
			organization.cover = json.getString("cover");
			organization.qrCode = json.getString("qrCode");
			organization.address = json.getString("address");
			organization.contact = json.getString("contact");
			organization.introduction = json.getString("introduction");
			organization.createDate = json.getLong("createDate");

			// 孩子
			if (json.has("children")) {
				organization.children = new ArrayList<ChildInfo>();
				JSONArray childArray = json.getJSONArray("children");
				int length = childArray.length();
				for (int i = 0; i < length; i++) {
					ChildInfo classInfo = ChildInfo.fromJson(childArray.getJSONObject(i));
					if (classInfo != null) {
						organization.children.add(classInfo);
					}
				}
			}
			// 老师
			if (json.has("teachers")) {
				organization.teachers = new ArrayList<UserInfo3>();
				JSONArray childArray = json.getJSONArray("teachers");
				int length = childArray.length();
				for (int i = 0; i < length; i++) {
					// Teachers are parsed in their brief form, with the same skip-on-null rule as
					// children.
					UserInfo3 teacher = UserInfo3.fromBriefJson(childArray.getJSONObject(i));
					if (teacher != null) {
						organization.teachers.add(teacher);
					}
				}
			}
		} catch (JSONException e) {
			Log.e("rk", "can not parser class detail: " + e.getMessage());
			organization = null;
		}

		return organization;
	}
}
