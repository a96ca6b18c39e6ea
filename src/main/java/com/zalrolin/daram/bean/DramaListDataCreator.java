/*
 * Rebuilds a DramaListData from a Parcel by reading total, pageNum and pageSize as ints, then
 * shortPlayList as a typed list through ShortPlay.CREATOR; the writer must use this same order.
 */
package com.zalrolin.daram.bean;

import android.os.Parcel;
import android.os.Parcelable;

public final class DramaListDataCreator implements Parcelable.Creator<DramaListData> {
    @Override
    public final DramaListData createFromParcel(Parcel parcel) {
        final DramaListData data = new DramaListData();
        data.total = parcel.readInt();
        data.pageNum = parcel.readInt();
        data.pageSize = parcel.readInt();
        data.shortPlayList = parcel.createTypedArrayList(ShortPlay.CREATOR);
        return data;
    }

    @Override
    public final DramaListData[] newArray(int size) {
        return new DramaListData[size];
    }
}
