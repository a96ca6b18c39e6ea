/*
 * Extends TXVodPlayer so that any listener set on it is wrapped in an HMDVodPlayListener that logs
 * play events and saves viewing history. The file id comes from the playback URL or from
 * TXPlayInfoParams at start. The current position is read before each switch, so the previous file
 * is closed at the point it reached. pause, stopPlay and release flush or end history before
 * delegating to the base player.
 */
package com.zalrolin.daram.vod;

import android.content.Context;

import com.zalrolin.daram.bean.ShortPlay;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXPlayInfoParams;
import com.tencent.rtmp.TXVodPlayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenceTXVodPlayer extends TXVodPlayer {

    /**
     * Group 1 captures the digit run that follows eight hex characters in that path segment. A URL
     * without a match leaves fileId null.
     */
    public static final Pattern FILE_ID_PATTERN =
            Pattern.compile("/YOUR_VOD_BUCKET_ID/[A-Fa-f0-9]{8}(\\d+)/");

    public HMDVodPlayListener playListener;
    public String fileId;
    public ShortPlay shortPlay;


    public LicenceTXVodPlayer(Context context) {
        super(context);
    }

    /**
     * Same fallback order as HMDVodPlayListener.playerPositionMs: the position in ms, then the
     * duration in ms, then 0.
     */
    public final long currentPositionMs() {
        try {
            float time = getCurrentPlaybackTime();
            if (time > 0f) {
                return (long) (time * 1000f);
            }
        } catch (Throwable ignored) {
        }
        try {
            float duration = getDuration();
            if (duration > 0f) {
                return (long) (duration * 1000f);
            }
        } catch (Throwable ignored) {
        }
        return 0L;
    }

    @Override
    public void pause() {
        if (playListener != null) {
            playListener.flushHistory(currentPositionMs());
        }
        super.pause();
    }

    public void release() {
        // Read before stopping, so the final stop log uses the position playback reached.
        long positionMs = currentPositionMs();
        try {
            if (playListener != null) {
                // Passing null logs the stop for the current file and leaves the listener idle
                // before it is detached below.
                playListener.setFileId(null, positionMs);
            }
        } catch (Throwable ignored) {
        }
        stopPlay(true);
        setVodListener(null);  //停止播放的时候需要将伴随这个播放器的监听器解绑
        setPlayerView(null);
        fileId = null;
    }

    public void setShortPlay(ShortPlay shortPlay) {
        this.shortPlay = shortPlay;
        if (playListener != null) {
            playListener.setShortPlay(shortPlay);
        }
    }

    @Override
    public void setVodListener(ITXVodPlayListener listener) {
        // A null listener detaches tracking entirely.
        if (listener == null) {
            playListener = null;
            super.setVodListener(null);
            return;
        }
        // Each call builds a fresh tracker, so per-file progress flags start over. The current
        // series and file id are copied in so logging continues for a source already playing.
        playListener = new HMDVodPlayListener(new PlayListenerCallback(listener));
        playListener.setShortPlay(shortPlay);
        long positionMs = currentPositionMs();
        if (fileId != null) {
            playListener.setFileId(fileId, positionMs);
        }
        super.setVodListener(playListener);
    }

    @Override
    public int startVodPlay(String url) {
        // Captured before fileId is overwritten, so the outgoing file's stop is logged at its last
        // position.
        long positionMs = currentPositionMs();
        fileId = null;
        if (url != null) {
            Matcher matcher = FILE_ID_PATTERN.matcher(url);
            if (matcher.find()) {
                fileId = matcher.group(1);
            }
        }
        // A URL without a recognised id still clears the listener's file, so its events are not
        // attributed to the previous file.
        if (fileId == null && playListener != null) {
            playListener.setFileId(null, positionMs);
        } else {
            if (fileId != null && playListener != null) {
                playListener.setFileId(fileId, positionMs);
            }
        }
        return super.startVodPlay(url);
    }

    @Override
    public int stopPlay(boolean clearLastImage) {
        if (playListener != null) {
            playListener.flushHistory(currentPositionMs());
        }
        return super.stopPlay(clearLastImage);
    }

    @Override
    public void startVodPlay(TXPlayInfoParams txPlayInfoParams) {
        long positionMs = currentPositionMs();
        // The id is taken directly from the params rather than parsed from a URL.
        fileId = txPlayInfoParams != null ? txPlayInfoParams.getFileId() : null;
        if (playListener != null && fileId != null) {
            playListener.setFileId(fileId, positionMs);
        }
        super.startVodPlay(txPlayInfoParams);
    }

}
