/*
 * Parcelable creator that rebuilds Image objects from a Parcel through the Image(Parcel)
 * constructor and allocates Image arrays. The untyped interface methods delegate to the typed
 * helpers.
 */
package com.melvera.redkangaroo.family.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ImageCreator
implements Parcelable.Creator
{

    ImageCreator()
    {
    }

    public Image createImage(Parcel parcel)
    {
        return new Image(parcel);
    }

    public Image[] createImageArray(int i)
    {
        return new Image[i];
    }

    @Override
    public Object createFromParcel(Parcel parcel)
    {
        return createImage(parcel);
    }

    @Override
    public Object[] newArray(int i)
    {
        return createImageArray(i);
    }
}
