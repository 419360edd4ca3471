package com.melvera.redkangaroo.family.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds UploadFile objects from a Parcel by reading three strings in a fixed order. The writer
 * has to write name, contentType and path in that same order.
 */
final class UploadFileCreator implements Parcelable.Creator {
    UploadFileCreator() {
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return createFile(parcel);
    }

    @Override
    public Object[] newArray(int i) {
        return createFileArray(i);
    }

    /**
     * If the reads are reordered, the values land in the wrong fields without any error, so this
     * order must match the write side.
     */
    public UploadFile createFile(Parcel parcel) {
        UploadFile file = new UploadFile();
        file.name = parcel.readString();
        file.contentType = parcel.readString();
        file.path = parcel.readString();
        return file;
    }

    /**
     * Returns an array of nulls of the requested size, which is what Parcelable.Creator expects
     * from newArray.
     */
    public UploadFile[] createFileArray(int size) {
        return new UploadFile[size];
    }
}
