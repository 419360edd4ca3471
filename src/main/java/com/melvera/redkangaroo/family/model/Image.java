/*
 * Holds one media-store picture's id, thumbnail and full URIs, orientation and picked flag, and
 * flattens them into a Parcel so image lists can cross screens. The package-private Parcel
 * constructor must read the five fields in exactly the order writeToParcel writes them, or every
 * later field is misread.
 */
package com.melvera.redkangaroo.family.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture from the media store, as the image picker lists it.
 */
public class Image implements Parcelable {

	public static final Parcelable.Creator CREATOR = new ImageCreator();

	public int id;
	public Uri thumbUri;
	public Uri uri;
	/**
	 * Kept as read from the media store; nothing here applies it.
	 */
	public int orientation;
	/** 1 when picked, else 0 */
	public int selected;

	public Image(int id, Uri thumbUri, Uri uri, int orientation) {
		this.id = id;
		this.thumbUri = thumbUri;
		this.uri = uri;
		this.orientation = orientation;
	}

	Image(Parcel parcel) {
		id = parcel.readInt();
		// Uri's class loader lets readParcelable find the Uri creator.
		thumbUri = parcel.readParcelable(Uri.class.getClassLoader());
		uri = parcel.readParcelable(Uri.class.getClassLoader());
		orientation = parcel.readInt();
		selected = parcel.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order: id, thumbUri, uri, orientation, selected, the same order the Parcel constructor
		// reads them back.
		dest.writeInt(id);
		dest.writeParcelable(thumbUri, flags);
		dest.writeParcelable(uri, flags);
		dest.writeInt(orientation);
		dest.writeInt(selected);
	}
}
