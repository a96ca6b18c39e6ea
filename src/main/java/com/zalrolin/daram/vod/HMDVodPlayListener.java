/*
 * Interprets TXVodPlayer events for one file id at a time. Play begin logs action 1 and starts
 * history recording, progress events log 25/50/75 percent marks and save the position at most
 * every two seconds, and play end logs action 0 with the final position. Every event is then
 * forwarded to the application's listener held in a PlayListenerCallback. LicenceTXVodPlayer calls
 * setFileId when a new source starts, setShortPlay when the series changes, and flushHistory on
 * pause and stop.
 */
package com.zalrolin.daram.vod;

import android.os.Bundle;
import android.os.SystemClock;

import com.zalrolin.daram.HMDSDK;
import com.zalrolin.daram.bean.ShortPlay;
import com.zalrolin.daram.db.LocalLibraryDb;
import com.zalrolin.daram.play.PlaySessionTracker;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXVodPlayer;

import java.util.Arrays;

/**
 * Play listener for the Tencent VOD player.
 * Logs play progress for the tracked fileId and forwards events to the wrapped listener.
 */
final class HMDVodPlayListener implements ITXVodPlayListener {

    private static final int[] PLAY_LOG_PROGRESS_THRESHOLDS = {25, 50, 75};

    private final PlaybackCallback callback;
    private String fileId;
    /**
     * One flag per threshold, sized from the threshold array so the two stay aligned.
     */
    private final boolean[] reportedProgress = new boolean[PLAY_LOG_PROGRESS_THRESHOLDS.length];
    private long lastProgressMs;
    private long durationMs;
    private final PlayHistory history = new PlayHistory();

    public HMDVodPlayListener(PlaybackCallback callback
                        ) {
        this.callback = callback;
    }

    /**
     * Converts the player's seconds to milliseconds, so 12.5 s gives 12500. It falls back to the
     * duration, then to 0, when the position is not positive or a read throws.
     */
    private static long playerPositionMs(TXVodPlayer player) {
        if (player == null) {
            return 0L;
        }
        try {
            float time = player.getCurrentPlaybackTime();
            if (time > 0f) {
                return (long) (time * 1000f);
            }
        } catch (Throwable ignored) {
        }
        try {
            float duration = player.getDuration();
            if (duration > 0f) {
                return (long) (duration * 1000f);
            }
        } catch (Throwable ignored) {
        }
        return 0L;
    }

    /**
     * Ignores every event until a file id has been set, so a source without a recognised id is
     * neither logged nor recorded.
     */
    private void handlePlayLog(TXVodPlayer player, int event, Bundle param) {
        if (fileId == null) {
            return;
        }
        switch (event) {
            case 2004: // play begin
                // Marks are re-armed only when PlaySessionTracker does not see this file as
                // active, so a resumed session does not log them twice.
                if (!PlaySessionTracker.INSTANCE.isActiveFile(fileId)) {
                    Arrays.fill(reportedProgress, false);
                }
                HMDSDK.logPlayInfo(fileId, 1, lastProgressMs);
                long startMs = lastProgressMs;
                // A non-positive resume point is passed to upsertPlayHistory as -1.
                if (startMs <= 0L) {
                    startMs = -1L;
                }
                if (history.shortPlay != null && history.episodeIndex > 0) {
                    history.recording = true;
                    history.lastReportMs = SystemClock.elapsedRealtime();
                    LocalLibraryDb db = LocalLibraryDb.getInstance();
                    if (db != null) {
                        db.upsertPlayHistory(history.shortPlay, history.episodeIndex, startMs);
                    }
                }
                break;
            case 2005: // play progress
                if (param == null) {
                    break;
                }
                // Bundle.getInt returns 0 for a missing key, so an absent duration skips the
                // percent checks below.
                int progressMs = param.getInt("EVT_PLAY_PROGRESS_MS");
                int durationMsValue = param.getInt("EVT_PLAY_DURATION_MS");
                // The stored values feed the play-begin start point, the play-end fallback and the
                // stop position used in setFileId.
                lastProgressMs = progressMs;
                durationMs = durationMsValue;
                // Saves the position at most every 2 seconds while recording
                if (history.recording && history.shortPlay != null && history.episodeIndex > 0 && progressMs >= 0L
                        && SystemClock.elapsedRealtime() - history.lastReportMs >= 2000L) {
                    history.recording = true;
                    history.lastReportMs = SystemClock.elapsedRealtime();
                    String vid = history.shortPlay.getVid();
                    int index = history.episodeIndex;
                    LocalLibraryDb db = LocalLibraryDb.getInstance();
                    if (db != null) {
                        db.updatePlayProgress(vid, index, progressMs);
                    }
                }
                PlaySessionTracker.INSTANCE.updatePosition(fileId, progressMs, durationMsValue);
                if (durationMsValue > 0) {
                    // The value is widened to long before multiplying, so large millisecond values
                    // cannot overflow an int. For example, 45000 of 60000 ms gives 75, which logs
                    // any unreported 25, 50 and 75 marks in one event.
                    long percent = (long) progressMs * 100L / durationMsValue;
                    for (int i = 0; i < PLAY_LOG_PROGRESS_THRESHOLDS.length; i++) {
                        if (!reportedProgress[i] && percent >= PLAY_LOG_PROGRESS_THRESHOLDS[i]) {
                            reportedProgress[i] = true;
                            HMDSDK.logPlayInfo(fileId, progressAction(PLAY_LOG_PROGRESS_THRESHOLDS[i]), progressMs);
                        }
                    }
                }
                break;
            case 2006: // play end
                // The end position prefers the player's own reading and falls back to the last
                // reported duration when that reading is 0.
                long endMs = playerPositionMs(player);
                if (endMs <= 0) {
                    endMs = durationMs;
                }
                HMDSDK.logPlayInfo(fileId, 0, endMs);
                history.recordPlayback(endMs);
                break;
            default:
                break;
        }
    }

    /**
     * Maps a threshold to the action code sent to logPlayInfo. The code equals the threshold, and
     * -1 is returned for any other value.
     */
    private static int progressAction(int threshold) {
        switch (threshold) {
            case 25:
                return 25;
            case 50:
                return 50;
            case 75:
                return 75;
            default:
                return -1;
        }
    }

    private void resetEpisodeState() {
        Arrays.fill(reportedProgress, false);
        lastProgressMs = 0L;
        durationMs = 0L;
    }

    /**
     * Saves the given position, or the last progress position when it is not positive. PlayHistory
     * ignores the call unless recording has started for a known episode.
     */
    public void flushHistory(long positionMs) {
        history.recordPlayback(positionMs > 0 ? positionMs : lastProgressMs);
    }

    @Override
    public void onPlayEvent(TXVodPlayer player, int event, Bundle param) {
        // Logging runs before forwarding, so the wrapped listener sees each event after tracking
        // state has been updated.
        handlePlayLog(player, event, param);
        // The cast relies on callback being a PlayListenerCallback, as LicenceTXVodPlayer
        // constructs it.
        if (callback != null) {
            ((PlayListenerCallback) callback).listener.onPlayEvent(player, event, param);
        }
    }

    @Override
    public void onNetStatus(TXVodPlayer player, Bundle status) {
        if (callback != null) {
            ((PlayListenerCallback) callback).listener.onNetStatus(player, status);
        }
    }

    /**
     * Passing the same id does nothing. Otherwise the outgoing file gets a stop log and a history
     * save, counters reset, and the episode index is resolved again against the current ShortPlay.
     * A null id leaves the listener inactive until the next call.
     */
    public void setFileId(String newFileId, long currentPositionMs) {
        if (newFileId != null && newFileId.equals(fileId)) {
            return;
        }
        // Log stop for the previous episode using current elapsed position
        if (fileId != null) {
            long endMs = currentPositionMs > 0 ? currentPositionMs : lastProgressMs;
            HMDSDK.logPlayInfo(fileId, 0, endMs);
            history.recordPlayback(endMs);
        }
        this.fileId = newFileId;
        resetEpisodeState();
        history.recordPlayback(0L);
        history.fileId = newFileId;
        // Recording restarts only at the next play-begin event for the new file.
        history.recording = false;
        history.lastReportMs = 0L;
        history.updateEpisodeIndex();
    }

    /**
     * The episode index is resolved again because the current file id may map to a different
     * episode in the new series.
     */
    public void setShortPlay(ShortPlay shortPlay) {
        history.shortPlay = shortPlay;
        history.updateEpisodeIndex();
    }

}
