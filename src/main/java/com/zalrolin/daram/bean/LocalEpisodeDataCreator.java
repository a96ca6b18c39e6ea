package com.zalrolin.daram.bean;

import android.os.Parcel;
import android.os.Parcelable;

public final class LocalEpisodeDataCreator implements Parcelable.Creator<LocalEpisodeData> {
    @Override
    public final LocalEpisodeData createFromParcel(Parcel in) {
        final LocalEpisodeData item = new LocalEpisodeData();
        // Field reading is left to LocalEpisodeData.readFromParcel, which fixes the order for both
        // reading and writing.
        item.readFromParcel(in);
        return item;
    }

    @Override
    public final LocalEpisodeData[] newArray(int size) {
        return new LocalEpisodeData[size];
    }
}
