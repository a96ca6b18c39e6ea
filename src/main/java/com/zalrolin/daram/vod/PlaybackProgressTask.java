/*
 * Polls ExoPlayer position and duration into ExoPlaybackTracker.updateProgress every 500 ms while
 * playing.
 */
package com.zalrolin.daram.vod;

public final class PlaybackProgressTask implements Runnable {
    public final ExoPlaybackTracker tracker;

    public PlaybackProgressTask(ExoPlaybackTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        // The chain ends by itself once no file is tracked or playback stops, because the task is
        // not reposted.
        if (tracker.fileId == null || tracker.player == null || !tracker.player.isPlaying()) {
            return;
        }
        tracker.updateProgress(tracker.player.getCurrentPosition(), tracker.player.getDuration());
        tracker.handler.postDelayed(this, 500L);
    }
}
