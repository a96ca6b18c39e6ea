/*
 * Unmarshals an EpisodeData by creating an empty instance and letting its readFromParcel fill
 * every field, so EpisodeData alone fixes the parcel layout.
 */
package com.zalrolin.daram.bean;

import android.os.Parcel;
import android.os.Parcelable;

public final class EpisodeDataCreator implements Parcelable.Creator<EpisodeData> {
    @Override
    public final EpisodeData createFromParcel(Parcel in) {
        final EpisodeData item = new EpisodeData();
        item.readFromParcel(in);
        return item;
    }

    @Override
    public final EpisodeData[] newArray(int size) {
        return new EpisodeData[size];
    }
}
