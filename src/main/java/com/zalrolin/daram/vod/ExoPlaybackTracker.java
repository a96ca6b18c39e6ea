/*
 * Tracks ExoPlayer playback of one file id at a time, sending play-begin, stop and 25/50/75
 * percent progress actions to HMDSDK.logPlayInfo and saving the episode position to LocalLibraryDb
 * through a PlayHistory. Call setFileId before playback events arrive, because every callback
 * returns early while fileId is null. While the player is playing, onIsPlayingChanged posts a
 * PlaybackProgressTask on the main-thread handler, and that task calls updateProgress every 500
 * ms. Pausing cancels the task and takes one final reading. reportedProgress, lastPositionMs and
 * durationMs are per-file state, cleared on each file change.
 */
package com.zalrolin.daram.vod;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.zalrolin.daram.HMDSDK;
import com.zalrolin.daram.db.LocalLibraryDb;
import com.zalrolin.daram.play.PlaySessionTracker;

import java.util.Arrays;

/**
 * Mirrors HMDVodPlayListener's play logging and viewing history for ExoPlayer.
 */
public final class ExoPlaybackTracker implements Player.Listener {

    /**
     * Percent marks in ascending order, each logged at most once per file. reportedProgress is
     * indexed in parallel, and updateProgress loops a fixed 3 times, so both arrays must stay
     * three long.
     */
    public static final int[] progressThresholds = {25, 50, 75};

    public final ExoPlayer player;
    /**
     * Bound to the main looper, so progressTask always runs on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public String fileId;
    public long lastPositionMs;
    public long durationMs;
    public final boolean[] reportedProgress = new boolean[3];

    public final PlayHistory history = new PlayHistory();

    public final PlaybackProgressTask progressTask = new PlaybackProgressTask(this);

    public ExoPlaybackTracker(ExoPlayer player) {
        this.player = player;
    }

    /**
     * Returns the current position when it is positive, else the duration when it is positive,
     * else 0. An exception from the player is swallowed, so a failing read falls through to the
     * next source.
     */
    public final long resolvePosition() {
        try {
            long position = player.getCurrentPosition();
            if (position > 0L) {
                return position;
            }
        } catch (Throwable ignored) {
        }
        try {
            long duration = player.getDuration();
            if (duration > 0L) {
                return duration;
            }
        } catch (Throwable ignored) {
        }
        return 0L;
    }

    /**
     * Switching to a different id logs action 0 and saves history for the old file, using
     * currentPositionMs when it is positive and the last polled position otherwise. It then resets
     * per-file state and resolves the episode index again. Passing the current id again does
     * nothing, and passing null ends the current file and leaves the tracker idle.
     */
    public final void setFileId(String id, long currentPositionMs) {
        if (id != null && id.equals(fileId)) {
            return;
        }
        // Stops polling so that no progress tick runs against the old file after the switch.
        handler.removeCallbacks(progressTask);
        if (fileId != null) {
            long endMs = currentPositionMs > 0 ? currentPositionMs : lastPositionMs;
            HMDSDK.logPlayInfo(fileId, 0, endMs);
            history.recordPlayback(endMs);
        }
        fileId = id;
        Arrays.fill(reportedProgress, false);
        lastPositionMs = 0L;
        durationMs = 0L;
        history.recordPlayback(0L);
        history.fileId = id;
        // Recording stays off until the next play begin, so nothing is written for the new file
        // before it starts.
        history.recording = false;
        history.lastReportMs = 0L;
        history.updateEpisodeIndex();
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        if (fileId == null) {
            return;
        }
        if (isPlaying) {
            // Progress marks are re-armed only when PlaySessionTracker does not report this file
            // as active, so resuming the same session does not log 25/50/75 again.
            if (!PlaySessionTracker.INSTANCE.isActiveFile(fileId)) {
                Arrays.fill(reportedProgress, false);
            }
            HMDSDK.logPlayInfo(fileId, 1, lastPositionMs);
            long startMs = lastPositionMs;
            // A non-positive resume point is sent to upsertPlayHistory as -1.
            if (startMs <= 0L) {
                startMs = -1L;
            }
            // History is written only for a file that matched an episode of the current ShortPlay.
            if (history.shortPlay != null && history.episodeIndex > 0) {
                history.recording = true;
                history.lastReportMs = SystemClock.elapsedRealtime();
                LocalLibraryDb db = LocalLibraryDb.getInstance();
                if (db != null) {
                    db.upsertPlayHistory(history.shortPlay, history.episodeIndex, startMs);
                }
            }
            // Removing the task first keeps a single polling chain even if isPlaying turns true
            // twice in a row.
            handler.removeCallbacks(progressTask);
            handler.post(progressTask);
            return;
        }
        // On pause, polling stops and one last reading is taken, so the stored position reflects
        // where playback halted.
        handler.removeCallbacks(progressTask);
        updateProgress(player.getCurrentPosition(), player.getDuration());
        history.recordPlayback(player.getCurrentPosition());
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        if (fileId == null) {
            return;
        }
        if (playbackState == Player.STATE_ENDED) {
            handler.removeCallbacks(progressTask);
            long endMs = resolvePosition();
            // If resolvePosition yields 0, the duration last seen by updateProgress is used
            // instead.
            if (endMs <= 0L) {
                endMs = durationMs;
            }
            HMDSDK.logPlayInfo(fileId, 0, endMs);
            history.recordPlayback(endMs);
        }
    }

    public final void updateProgress(long positionMs, long durationMs) {
        if (fileId == null) {
            return;
        }
        // ExoPlayer reports an unknown duration as a negative value, so negatives are clamped to
        // 0. A zero duration then skips the percent checks below.
        if (positionMs < 0L) {
            positionMs = 0L;
        }
        if (durationMs < 0L) {
            durationMs = 0L;
        }
        lastPositionMs = positionMs;
        this.durationMs = durationMs;
        // Saves the position at most every 2 seconds while recording
        if (history.recording && history.shortPlay != null && history.episodeIndex > 0 && positionMs >= 0L
                && SystemClock.elapsedRealtime() - history.lastReportMs >= 2000L) {
            history.recording = true;
            history.lastReportMs = SystemClock.elapsedRealtime();
            String vid = history.shortPlay.getVid();
            int index = history.episodeIndex;
            LocalLibraryDb db = LocalLibraryDb.getInstance();
            if (db != null) {
                db.updatePlayProgress(vid, index, positionMs);
            }
        }
        PlaySessionTracker.INSTANCE.updatePosition(fileId, positionMs, durationMs);
        if (durationMs <= 0L) {
            return;
        }
        // Integer percent. For example, 30000 ms of 60000 ms gives 50, so a first reading there
        // logs both the 25 and 50 marks in this loop and leaves 75 armed.
        long percent = (100L * positionMs) / durationMs;
        for (int i = 0; i < 3; i++) {
            if (!reportedProgress[i]) {
                int threshold = progressThresholds[i];
                if (percent >= threshold) {
                    reportedProgress[i] = true;
                    // The action code equals the threshold value. -1 would only come from a
                    // threshold outside 25, 50 and 75.
                    int action = 25;
                    if (threshold != 25) {
                        action = 50;
                        if (threshold != 50) {
                            action = 75;
                            if (threshold != 75) {
                                action = -1;
                            }
                        }
                    }
                    HMDSDK.logPlayInfo(fileId, action, positionMs);
                }
            }
        }
    }
}
