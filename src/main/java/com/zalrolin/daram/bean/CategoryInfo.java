/*
 * Holds one category's code and localized name and can be written to a Parcel, so it can travel
 * inside a ShortPlay's categories list. The getters turn a null field into an empty string, while
 * the setters and writeToParcel pass the stored values through unchanged.
 */
package com.zalrolin.daram.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class CategoryInfo implements Parcelable {
    public String categoryCode = "";

    public CategoryInfo() {
    }

    public String categoryNameLanguage = "";

    public String getCategoryCode() {
        return this.categoryCode != null ? this.categoryCode : "";
    }

    public String getCategoryNameLanguage() {
        return this.categoryNameLanguage != null ? this.categoryNameLanguage : "";
    }

    public void setCategoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
    }

    public void setCategoryNameLanguage(String categoryNameLanguage) {
        this.categoryNameLanguage = categoryNameLanguage;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the code, then the name; whatever reads this parcel must take the two strings in this
     * same order.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(categoryCode);
        parcel.writeString(categoryNameLanguage);
    }

    public static final Parcelable.Creator<CategoryInfo> CREATOR = new CategoryInfoCreator();
}
