/*
 * Rebuilds a TagInfo from a Parcel by reading tagCode and then tagNameLanguage as strings; the
 * writer must emit the same two strings in this order.
 */
package com.zalrolin.daram.bean;

import android.os.Parcel;
import android.os.Parcelable;

public final class TagInfoCreator implements Parcelable.Creator<TagInfo> {
    @Override
    public final TagInfo createFromParcel(Parcel parcel) {
        final TagInfo info = new TagInfo();
        info.tagCode = parcel.readString();
        info.tagNameLanguage = parcel.readString();
        return info;
    }

    @Override
    public final TagInfo[] newArray(int size) {
        return new TagInfo[size];
    }
}
