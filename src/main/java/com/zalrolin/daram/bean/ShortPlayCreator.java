/*
 * Unmarshals a ShortPlay by creating an empty instance and delegating all reads to its
 * readFromParcel, which therefore fixes the parcel layout.
 */
package com.zalrolin.daram.bean;

import android.os.Parcel;
import android.os.Parcelable;

public final class ShortPlayCreator implements Parcelable.Creator<ShortPlay> {
    @Override
    public final ShortPlay createFromParcel(Parcel in) {
        final ShortPlay item = new ShortPlay();
        item.readFromParcel(in);
        return item;
    }

    @Override
    public final ShortPlay[] newArray(int size) {
        return new ShortPlay[size];
    }
}
