/*
 * Extends ShortPlay with a database row id and last-play and collect timestamps. It builds
 * instances from three kinds of stored rows: collections, play history and liked episodes. Each
 * row factory fills a LocalEpisodeData when the row has one and passes everything to create, which
 * normalizes nulls and negative counts. The episode list holds at most one entry, which
 * getLocalEpisode reads back. writeToParcel appends three longs after the ShortPlay fields, so
 * they must be read after the parent's data.
 */
package com.zalrolin.daram.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LocalShortPlay extends ShortPlay {
    public long rowId;
    public long lastPlayAt;
    public long collectedAt;

    public long getCollectedAt() {
        return this.collectedAt;
    }

    public long getLastPlayAt() {
        return this.lastPlayAt;
    }

    /**
     * Returns the first episode only when it is a LocalEpisodeData; an empty list or a plain
     * EpisodeData entry gives null.
     */
    public LocalEpisodeData getLocalEpisode() {
        if (this.getEpisodes().isEmpty()) {
            return null;
        }
        EpisodeData episodeData = this.getEpisodes().get(0);
        if (episodeData instanceof LocalEpisodeData) {
            return (LocalEpisodeData) episodeData;
        }
        return null;
    }

    public long getRowId() {
        return this.rowId;
    }

    /**
     * Null strings become empty, and negative total and currentEpisodeIndex are raised to 0 (total
     * -3 becomes 0). Null category or tag lists become empty lists through the setters. The
     * episode list is rebuilt, so it holds only the given episode, or nothing when that argument
     * is null.
     */
    public static LocalShortPlay create(long rowId, String vid, String title, String desc, String coverImage, String language, String dubbingLanguage, int total, boolean collected, int currentEpisodeIndex, long lastPlayAt, long collectedAt, List categories, List tags, LocalEpisodeData localEpisodeData) {
        LocalShortPlay localShortPlay = new LocalShortPlay();
        if (vid == null) {
            vid = "";
        }
        localShortPlay.vid = vid;
        if (title == null) {
            title = "";
        }
        localShortPlay.title = title;
        if (desc == null) {
            desc = "";
        }
        localShortPlay.desc = desc;
        if (coverImage == null) {
            coverImage = "";
        }
        localShortPlay.coverImage = coverImage;
        if (language == null) {
            language = "";
        }
        localShortPlay.language = language;
        if (dubbingLanguage == null) {
            dubbingLanguage = "";
        }
        localShortPlay.dubbingLanguage = dubbingLanguage;
        localShortPlay.total = Math.max(0, total);
        localShortPlay.collected = collected;
        localShortPlay.currentEpisodeIndex = Math.max(0, currentEpisodeIndex);
        localShortPlay.setCategories(categories);
        localShortPlay.setTags(tags);
        localShortPlay.episodes = new ArrayList();
        if (localEpisodeData != null) {
            localShortPlay.episodes.add(localEpisodeData);
        }
        localShortPlay.rowId = rowId;
        localShortPlay.lastPlayAt = lastPlayAt;
        localShortPlay.collectedAt = collectedAt;
        return localShortPlay;
    }

    public static LocalShortPlay fromCollectRow(long rowId, String vid, String title, String desc, String coverImage, String language, String dubbingLanguage, int total, long lastPlayAt, long collectedAt, List<CategoryInfo> categories, List<TagInfo> tags) {
        // Collect rows are always marked collected, start at episode index 0 and carry no episode.
        return create(rowId, vid, title, desc, coverImage, language, dubbingLanguage, total, true, 0, lastPlayAt, collectedAt, categories, tags, null);
    }

    public static LocalShortPlay fromHistoryRow(long rowId, String vid, String title, String desc, String coverImage, String language, String dubbingLanguage, int total, int episodeIndex, String episodeCoverImage, long playDurationPosi, boolean collected, long lastPlayAt, long collectedAt, List<CategoryInfo> categories, List<TagInfo> tags) {
        LocalEpisodeData localEpisodeData;
        // Only a positive episode number means the history row recorded an episode; 0 or below
        // leaves the play with no episode.
        if (episodeIndex > 0) {
            localEpisodeData = new LocalEpisodeData();
            localEpisodeData.index = episodeIndex;
            if (episodeCoverImage == null) {
                episodeCoverImage = "";
            }
            localEpisodeData.coverImage = episodeCoverImage;
            // The long position is converted into the episode's float field.
            localEpisodeData.playDurationPosi = playDurationPosi;
            localEpisodeData.isLiked = false;
            localEpisodeData.rowId = 0L;
            localEpisodeData.likedAt = 0L;
        } else {
            localEpisodeData = null;
        }
        // Stored episode numbers count from 1, while currentEpisodeIndex counts from 0: episode 5
        // gives index 4, and no episode gives 0.
        int currentEpisodeIndex = episodeIndex > 0 ? episodeIndex - 1 : 0;
        return create(rowId, vid, title, desc, coverImage, language, dubbingLanguage, total, collected, currentEpisodeIndex, lastPlayAt, collectedAt, categories, tags, localEpisodeData);
    }

    public static LocalShortPlay fromLikeRow(long rowId, String vid, String title, String desc, String coverImage, String language, String dubbingLanguage, int total, int episodeIndex, String episodeCoverImage, long playDurationPosi, long likedAt, List<CategoryInfo> categories, List<TagInfo> tags) {
        LocalEpisodeData localEpisodeData = new LocalEpisodeData();
        // Unlike history rows, the episode is always built here, even when episodeIndex is 0 or
        // negative.
        localEpisodeData.index = episodeIndex;
        localEpisodeData.coverImage = episodeCoverImage != null ? episodeCoverImage : "";
        localEpisodeData.playDurationPosi = playDurationPosi;
        localEpisodeData.isLiked = true;
        // The episode reuses the like row's id. The play itself is marked not collected, with zero
        // timestamps, because like rows supply none of those.
        localEpisodeData.rowId = rowId;
        localEpisodeData.likedAt = likedAt;
        return create(rowId, vid, title, desc, coverImage, language, dubbingLanguage, total, false, 0, 0L, 0L, categories, tags, localEpisodeData);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("LocalShortPlay{");
        stringBuilder.append("rowId=").append(this.rowId);
        stringBuilder.append(", vid='").append(getVid()).append('\'');
        stringBuilder.append(", title='").append(getTitle()).append('\'');
        stringBuilder.append(", currentEpisodeIndex=").append(getCurrentEpisodeIndex());
        stringBuilder.append(", total=").append(getTotal());
        stringBuilder.append(", collected=").append(this.isCollected());
        stringBuilder.append(", lastPlayAt=").append(this.lastPlayAt);
        stringBuilder.append(", collectedAt=").append(this.collectedAt);
        stringBuilder.append(", episodes=").append(this.getEpisodes().size());
        stringBuilder.append('}');
        return stringBuilder.toString();
    }

    /**
     * After the ShortPlay data, the order is rowId, lastPlayAt, collectedAt.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeLong(rowId);
        parcel.writeLong(lastPlayAt);
        parcel.writeLong(collectedAt);
    }

    public static final Parcelable.Creator<LocalShortPlay> CREATOR = new LocalShortPlayCreator();
}
