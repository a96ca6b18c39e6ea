/*
 * Holds one tag's code and localized name and can be written to a Parcel, so it can travel inside
 * ShortPlay's tags list. Only getTagNameLanguage turns null into an empty string; getTagCode
 * returns the field as it is.
 */
package com.zalrolin.daram.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class TagInfo implements Parcelable {
    public String tagCode = "";

    public TagInfo() {
    }

    public String tagNameLanguage = "";

    public String getTagCode() {
        return tagCode;
    }


    public String getTagNameLanguage() {
        return this.tagNameLanguage != null ? this.tagNameLanguage : "";
    }

    public void setTagCode(String tagCode) {
        this.tagCode = tagCode;
    }

    public void setTagNameLanguage(String tagNameLanguage) {
        this.tagNameLanguage = tagNameLanguage;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the code, then the name; whatever reads this parcel must follow the same order.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(tagCode);
        parcel.writeString(tagNameLanguage);
    }

    public static final Parcelable.Creator<TagInfo> CREATOR = new TagInfoCreator();
}
