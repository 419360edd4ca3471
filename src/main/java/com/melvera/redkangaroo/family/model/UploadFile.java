/*
 * Holds the three strings of a multipart file part and writes them to a Parcel in the order name,
 * contentType, path; whatever reads that parcel must take them in the same order.
 */
package com.melvera.redkangaroo.family.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A local file sent with a multipart request: form field name, MIME type and path.
 */
public class UploadFile implements Parcelable {

	public static final Parcelable.Creator CREATOR = new UploadFileCreator();

	public String name;
	public String contentType;
	public String path;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(contentType);
		dest.writeString(path);
	}
}
