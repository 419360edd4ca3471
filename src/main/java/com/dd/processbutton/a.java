/*
 * Parcelable creator for ProcessButton.SavedState. createFromParcel rebuilds one state from the
 * parcel, and newArray allocates an empty array of the requested size.
 */
package com.dd.processbutton;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 从Parcel恢复ProcessButton的进度
 */
class a implements Parcelable.Creator<ProcessButton.SavedState> {

	@Override
	public ProcessButton.SavedState createFromParcel(Parcel in) {
		return new ProcessButton.SavedState(in);
	}

	@Override
	public ProcessButton.SavedState[] newArray(int size) {
		return new ProcessButton.SavedState[size];
	}
}
