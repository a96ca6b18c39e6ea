/*
 * Carries one page of a drama listing: the total count, the page number, the page size and the
 * ShortPlay items of that page, and can be written to a Parcel. getCode always reports 200 and
 * getMessage always reports an empty string, since neither value is stored. Both the list getter
 * and the list setter replace a null list with a fresh empty one, so callers of getShortPlayList
 * never receive null.
 */
package com.zalrolin.daram.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DramaListData implements Parcelable {
    public int total;
    public int pageNum;
    public int pageSize;
    public List shortPlayList = new ArrayList();

    public String getMessage() {
        return "";
    }

    public int getCode() {
        return 200;
    }

    public DramaListData() {
    }

    public int getPageNum() {
        return pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Restores an empty list when the public field was set to null directly.
     */
    public List<ShortPlay> getShortPlayList() {
        if (shortPlayList == null) {
            shortPlayList = new ArrayList();
        }
        return shortPlayList;
    }

    public int getTotal() {
        return total;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setShortPlayList(List<ShortPlay> shortPlayList) {
        if (shortPlayList == null) {
            shortPlayList = new ArrayList();
        }
        this.shortPlayList = shortPlayList;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(total);
        parcel.writeInt(pageNum);
        parcel.writeInt(pageSize);
        parcel.writeTypedList(shortPlayList);
    }

    public static final Parcelable.Creator<DramaListData> CREATOR = new DramaListDataCreator();
}
