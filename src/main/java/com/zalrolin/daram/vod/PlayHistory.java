/*
 * Holds the episode context for a tracked file and writes its play position to LocalLibraryDb. It
 * also resolves which episode of a ShortPlay the file id belongs to.
 */
package com.zalrolin.daram.vod;

import android.os.SystemClock;

import com.zalrolin.daram.bean.EpisodeData;
import com.zalrolin.daram.bean.ShortPlay;
import com.zalrolin.daram.db.LocalLibraryDb;

public final class PlayHistory {

    public String fileId;
    /**
     * 0 means the file is not a known episode, and writes are skipped while it is 0.
     */
    public int episodeIndex;
    public long lastReportMs;
    public ShortPlay shortPlay;
    public boolean recording;

    /**
     * Saves the play position once recording has started for a known episode.
     */
    public final void recordPlayback(long positionMs) {
        // Non-positive positions are never written, so a reset call with 0 stores nothing.
        if (!recording || shortPlay == null || episodeIndex <= 0 || positionMs <= 0L) {
            return;
        }
        recording = true;
        lastReportMs = SystemClock.elapsedRealtime();
        String vid = shortPlay.getVid();
        int index = episodeIndex;
        LocalLibraryDb db = LocalLibraryDb.getInstance();
        if (db != null) {
            db.updatePlayProgress(vid, index, positionMs);
        }
    }

    /**
     * Resolves episodeIndex from fileId by matching {@link ShortPlay#getEpisodes()}.
     */
    public final void updateEpisodeIndex() {
        // Cleared first so that a failed lookup never leaves the previous file's index in place.
        episodeIndex = 0;
        if (shortPlay == null || fileId == null || fileId.isEmpty()) {
            return;
        }
        if (shortPlay.getEpisodes() == null) {
            return;
        }
        for (EpisodeData episode : shortPlay.getEpisodes()) {
            // The first episode with a matching file id and a positive index wins, and later
            // duplicates are ignored.
            if (episode != null && fileId.equals(episode.getFileId()) && episode.getIndex() > 0) {
                episodeIndex = episode.getIndex();
                return;
            }
        }
    }
}
