package com.zalrolin.daram.bean;

import android.os.Parcel;
import android.os.Parcelable;

public final class LocalEpisodeDataCreator implements Parcelable.Creator<LocalEpisodeData> {
    @Override
    public final LocalEpisodeData createFromParcel(Parcel in) {
        final LocalEpisodeData item = new LocalEpisodeData();
        // The base fields are read by readFromParcel, which fixes their order for both reading and
        // writing; LocalEpisodeData.writeToParcel appends rowId and likedAt after them.
        item.readFromParcel(in);
        item.rowId = in.readLong();
        item.likedAt = in.readLong();
        return item;
    }

    @Override
    public final LocalEpisodeData[] newArray(int size) {
        return new LocalEpisodeData[size];
    }
}
