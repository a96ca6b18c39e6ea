package com.zalrolin.daram.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 本地数据库专用的 Episode 实体类
 * <p>
 * 场景区分：
 * 1. 服务器数据 -> JSON -> EpisodeData
 * 2. 数据库实体 -> LocalShortPlay -> LocalEpisodeData (本类)
 * <p>
 * 拥有 rowId, likedAt 等数据库联动字段
 */
public class LocalEpisodeData extends EpisodeData {
    public long rowId;      // 数据库行 ID
    public long likedAt;    // 点赞时间戳
    
    // 注意：
    // EpisodeData 已经包含了 index 字段，即集数
    // 如果需要剧ID，请使用 LocalShortPlay.getVid()

    public long getLikedAt() {
        return likedAt;
    }

    public long getRowId() {
        return rowId;
    }

    /**
     * Prints only the local-row view: row id, episode index, like time, play position and liked
     * flag.
     */
    @Override
    public String toString() {
        return "LocalEpisodeData{" +
                "rowId=" + rowId +
                ", index=" + getIndex() +
                ", likedAt=" + likedAt +
                ", playDurationPosi=" + getPlayDurationPosi() +
                ", liked=" + isLiked() +
                '}';
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(rowId);
        dest.writeLong(likedAt);
    }

    /**
     * Declared here so that a reflective CREATOR lookup on this class finds this creator rather
     * than the inherited EpisodeData one.
     */
    public static final Parcelable.Creator<LocalEpisodeData> CREATOR = new LocalEpisodeDataCreator();
}
