package com.zalrolin.daram;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.media3.common.Player;

import com.valnelia.app.HostRunner;
import com.zalrolin.daram.vod.ExoPlaybackTracker;
import com.zalrolin.daram.vod.LicenceExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** ExoPlaybackTracker's rules: each progress mark once per session, and a session ended once, where it stopped. */
@RunWith(HostRunner.class)
@Config(application = Application.class)
public class PlaybackTrackerTest {
    private static final String FILE = "3877001002013";

    @Test
    public void marksAreLoggedOncePerSessionAndEachSessionEndsOnce() {
        Sdk.init();
        LicenceExoPlayer player = new LicenceExoPlayer(RuntimeEnvironment.getApplication());
        ExoPlaybackTracker tracker = player.tracker;
        tracker.setFileId(FILE, 0);
        tracker.onIsPlayingChanged(true);
        tracker.updateProgress(900, 4000);      // 22%: no mark
        tracker.updateProgress(3100, 4000);     // a seek to 77%: 25, 50 and 75 at once
        tracker.updateProgress(1000, 4000);     // back to 25% and on again: none repeated
        tracker.updateProgress(3500, 4000);
        tracker.onIsPlayingChanged(false);      // pause and resume: the same session, marks kept
        tracker.onIsPlayingChanged(true);
        tracker.updateProgress(3900, 4000);
        tracker.onPlaybackStateChanged(Player.STATE_ENDED);   // ended at the duration
        tracker.onPlaybackStateChanged(Player.STATE_ENDED);   // a second end: nothing more
        tracker.onIsPlayingChanged(true);       // played again: a new session with its own marks
        tracker.updateProgress(1100, 4000);
        player.seekTo(0, 0);                    // the playlist is empty: the player takes it, the session goes on
        player.release();                       // left midway: that session ends where it stopped
        Sdk.until(() -> events().size() == 8);
        assertEquals(List.of("PLAY_START 0 1", "PLAY_PROGRESS_25 3100 1", "PLAY_PROGRESS_50 3100 1", "PLAY_PROGRESS_75 3100 1",
                "PLAY_END 4000 1", "PLAY_START 2", "PLAY_PROGRESS_25 1100 2", "PLAY_END 1100 2"), events());
    }

    /** The server's play events for FILE as "action position n", n numbering the sessions in order. */
    private static List<String> events() {
        Map<Object, Integer> sessions = new LinkedHashMap<>();
        List<String> out = new ArrayList<>();
        for (Map<String, Object> e : Sdk.SERVER.playEvents()) {
            if (!FILE.equals(e.get("fileId"))) continue;
            int n = sessions.computeIfAbsent(e.get("sessionId"), k -> sessions.size() + 1);
            // A session's start gives the position it starts from; a replay's is left out.
            out.add(e.get("action") + (n > 1 && "PLAY_START".equals(e.get("action")) ? "" : " " + e.get("positionMs")) + " " + n);
        }
        return out;
    }
}
