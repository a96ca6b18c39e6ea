/*
 * Plays drama d1004 from episode 1 into episode 2, leaves the player, and then checks three
 * records of that play. These are the play events the stub server received, grouped by file id;
 * the SDK's local play history; and the continue-watching and Watched rows built from it. events
 * reads HostRunner.SERVER's events for one file and formats each one as "action position session".
 */
package com.valnelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zalrolin.daram.HMDSDK;
import com.zalrolin.daram.bean.LocalShortPlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class TrackingTest {
    @Test
    public void playingSendsEachPlayEventOnceAndRecordsTheHistoryMyListShows() throws Exception {
        Device.install();
        MainActivity activity = User.launch();
        User.tapText(activity, "Second Chance Kitchen");
        PlayerScreens player = User.screen(activity, "player");
        // Episode 1 plays to its end and autoplay goes on to episode 2, which is left midway.
        AppHost.run(() -> player.playbackStatus().contains("vid=d1004 episode=2 playing=true"));
        User.back(activity);
        // Events arrive asynchronously, so the test waits for the second file's START and END, the
        // END being sent when the player is left, before it reads either list.
        AppHost.run(() -> events("3877001004012").size() == 2);
        List<String> first = events("3877001004011"), second = events("3877001004012");
        // Field 0 of each formatted event is the action, so episode 1 must report start, three
        // quarter marks and end, in that order.
        assertEquals(List.of("PLAY_START", "PLAY_PROGRESS_25", "PLAY_PROGRESS_50", "PLAY_PROGRESS_75", "PLAY_END"),
                first.stream().map(e -> e.split(" ")[0]).collect(Collectors.toList()));
        assertEquals(List.of("PLAY_START", "PLAY_END"), second.stream().map(e -> e.split(" ")[0]).collect(Collectors.toList()));
        // One session per episode, ended where it stopped: episode 1 at its 4 s end.
        assertEquals(1, first.stream().map(e -> e.split(" ")[2]).distinct().count());
        // The fifth event is PLAY_END; its position must be at least 3900 ms, within 100 ms of the
        // 4 s episode's end.
        assertTrue(first.get(4), Long.parseLong(first.get(4).split(" ")[1]) >= 3900);
        assertNotEquals(first.get(0).split(" ")[2], second.get(0).split(" ")[2]);
        // The local play history holds the drama at episode 2 ...
        AtomicReference<List<LocalShortPlay>> history = new AtomicReference<>();
        // The listener's list is handed out through the AtomicReference, and AppHost.run waits
        // until it is set.
        HMDSDK.getLocalPlayHistory(1, 10, new HMDSDK.LocalListResultListener() {
            @Override public void onFail(HMDSDK.ErrorInfo e) { throw new AssertionError(e.getMessage()); }
            @Override public void onSuccess(List<LocalShortPlay> list) { history.set(list); }
            @Override public void onPageInfo(boolean more, int total) { }
        });
        AppHost.run(() -> history.get() != null);
        // Each entry is formatted as "vid index", so the history must hold exactly one drama,
        // d1004, at episode 2.
        assertEquals(List.of("d1004 2"), history.get().stream().map(p -> p.getVid() + " " + p.getLocalEpisode().getIndex()).collect(Collectors.toList()));
        // ... which Discover's continue-watching strip and My List's Watched show.
        List<String> shown = User.shown(activity, false);
        // indexOfSubList requires the three texts to be adjacent in layout order, so the title,
        // its episode line and Continue must form one row.
        assertTrue(shown.toString(), Collections.indexOfSubList(shown, List.of("Second Chance Kitchen", "EP.2 / EP.3", "Continue")) >= 0);
        User.tab(activity, R.id.tab_library);
        User.tap(activity, "Watched");
        shown = User.shown(activity, false);
        assertTrue(shown.toString(), Collections.indexOfSubList(shown, List.of("Second Chance Kitchen", "EP.2 / EP.3")) >= 0);
    }

    /** The server's play events for the file, as "action position session", in arrival order. */
    private static List<String> events(String fileId) {
        // A key missing from an event map appears as "null" in the formatted string.
        return HostRunner.SERVER.playEvents().stream().filter(e -> fileId.equals(e.get("fileId")))
                .map((Map<String, Object> e) -> e.get("action") + " " + e.get("positionMs") + " " + e.get("sessionId"))
                .collect(Collectors.toList());
    }
}
