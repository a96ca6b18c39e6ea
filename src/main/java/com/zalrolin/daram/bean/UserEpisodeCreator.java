/*
 * Unmarshals a UserEpisode in exactly the order UserEpisode.writeToParcel writes it: vid, title,
 * index, total, coverImage, then categories and tags as typed lists.
 */
package com.zalrolin.daram.bean;

import android.os.Parcel;
import android.os.Parcelable;

public final class UserEpisodeCreator implements Parcelable.Creator<UserEpisode> {
    @Override
    public final UserEpisode createFromParcel(Parcel parcel) {
        final UserEpisode episode = new UserEpisode();
        episode.vid = parcel.readString();
        episode.title = parcel.readString();
        episode.index = parcel.readInt();
        episode.total = parcel.readInt();
        episode.coverImage = parcel.readString();
        // A null list written by the sender comes back as null here; getCategories and getTags
        // later replace it with an empty list.
        episode.categories = parcel.createTypedArrayList(CategoryInfo.CREATOR);
        episode.tags = parcel.createTypedArrayList(TagInfo.CREATOR);
        return episode;
    }

    @Override
    public final UserEpisode[] newArray(int size) {
        return new UserEpisode[size];
    }
}
