package com.valnelia.app;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's audio output, given to the start and the tests through robolectric.properties
 * (never by the app): it plays the samples it is given at their rate as the device's clock runs,
 * as a device's does, so a player's position keeps time with the app's clock. Robolectric's own
 * counts every sample as played once written, and a 4 s episode then played out in a few of the
 * app's steps, however long a tap or a wait took.
 */
@Implements(AudioTrack.class)
public class DeviceAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long played;
    private long since = -1;

    /** The frames played: those written, at most as many as the clock has let play since play(). */
    @Implementation
    @Override
    protected synchronized int getPlaybackHeadPosition() {
        if (since >= 0) {
            long now = SystemClock.uptimeMillis();
            played = Math.min(super.getPlaybackHeadPosition(), played + (now - since) * track.getSampleRate() / 1000);
            since = now;
        }
        return (int) played;
    }

    @Implementation
    @Override
    protected synchronized void play() {
        super.play();
        if (since < 0) since = SystemClock.uptimeMillis();
    }

    @Implementation
    protected synchronized void pause() {
        getPlaybackHeadPosition();
        since = -1;
        Shadow.directlyOn(track, AudioTrack.class, "pause");
    }

    @Implementation
    @Override
    protected synchronized void flush() {
        super.flush();
        played = 0;
    }
}
