/*
 * Rebuilds a LocalShortPlay from a Parcel: readFromParcel restores the base fields first, then
 * rowId, lastPlayAt and collectedAt follow as longs, the order the writer must append them in.
 */
package com.zalrolin.daram.bean;

import android.os.Parcel;
import android.os.Parcelable;

public final class LocalShortPlayCreator implements Parcelable.Creator<LocalShortPlay> {
    @Override
    public final LocalShortPlay createFromParcel(Parcel in) {
        final LocalShortPlay item = new LocalShortPlay();
        item.readFromParcel(in);
        item.rowId = in.readLong();
        item.lastPlayAt = in.readLong();
        item.collectedAt = in.readLong();
        return item;
    }

    @Override
    public final LocalShortPlay[] newArray(int size) {
        return new LocalShortPlay[size];
    }
}
