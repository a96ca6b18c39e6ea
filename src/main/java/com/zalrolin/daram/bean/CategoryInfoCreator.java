/*
 * Rebuilds a CategoryInfo from a Parcel by reading categoryCode and then categoryNameLanguage as
 * strings, so the writing side must emit them in that order.
 */
package com.zalrolin.daram.bean;

import android.os.Parcel;
import android.os.Parcelable;

public final class CategoryInfoCreator implements Parcelable.Creator<CategoryInfo> {
    @Override
    public final CategoryInfo createFromParcel(Parcel parcel) {
        final CategoryInfo info = new CategoryInfo();
        info.categoryCode = parcel.readString();
        info.categoryNameLanguage = parcel.readString();
        return info;
    }

    @Override
    public final CategoryInfo[] newArray(int size) {
        return new CategoryInfo[size];
    }
}
