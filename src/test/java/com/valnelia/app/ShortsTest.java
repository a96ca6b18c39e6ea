package com.valnelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class ShortsTest {
    @Test
    public void shortsFeedPlaysTheCataloguePreviewsWithTheirGestures() throws Exception {
        Device.install();
        MainActivity activity = User.launch();
        // The first drama was last watched at episode 2: its preview is that episode.
        new LibraryStore(activity).markViewed("d1003", 2);
        User.tab(activity, R.id.tab_shorts);
        ShortsScreens shorts = User.screen(activity, "shorts");
        ViewPager2 pager = (ViewPager2) User.find(activity, "Shorts pages");
        assertEquals(HuntContent.INSTANCE.getDramas().size(), pager.getAdapter().getItemCount());
        assertEquals("Shadows of Harbor City", HuntContent.INSTANCE.getDramas().get(0).getTitle());
        AppHost.run(() -> shorts.playbackStatus().contains("playing=true") && position(shorts) > 0);
        assertTrue(shorts.playbackStatus(), shorts.playbackStatus().contains("vid=d1003 episode=2 "));
        // Held, the preview plays at 2x; let go, at 1x.
        View surface = User.onScreen(activity, "Pause or resume preview");
        User.press(activity, surface, 0.5f, 0.3f, 700, () -> assertEquals("2.0", User.value(shorts.playbackStatus(), "speed")));
        assertEquals("1.0", User.value(shorts.playbackStatus(), "speed"));
        // A tap pauses: the position stays.
        User.press(activity, surface, 0.5f, 0.3f, 0, null);
        long paused = position(shorts);
        assertTrue(shorts.playbackStatus(), shorts.playbackStatus().contains("playing=false active=true paused=true"));
        User.clock(500);
        assertEquals(paused, position(shorts));
        // A double tap likes the episode: the count goes up by one.
        long likes = Long.parseLong(User.value(shorts.playbackStatus(), "displayLike"));
        User.doubleTap(activity, surface, 0.5f, 0.3f);
        assertEquals("true", User.value(shorts.playbackStatus(), "liked"));
        assertEquals(likes + 1, Long.parseLong(User.value(shorts.playbackStatus(), "displayLike")));
        // The scrubber seeks: a quarter of the 4 s episode is 1 s; a tap plays on from there.
        User.press(activity, User.onScreen(activity, "Preview position"), 0.25f, 0.5f, 0, null);
        AppHost.run(() -> Math.abs(position(shorts) - 1000) < 50);
        assertEquals(1000, position(shorts), 50);
        User.press(activity, surface, 0.5f, 0.3f, 0, null);
        AppHost.run(() -> position(shorts) > 1050);
        assertTrue(shorts.playbackStatus(), shorts.playbackStatus().contains("playing=true"));
        // Watch Full opens the player at this drama and episode, which plays there.
        User.tap(activity, "Watch Full");
        PlayerScreens player = User.screen(activity, "player");
        AppHost.run(() -> player.playbackStatus().contains("playing=true"));
        assertTrue(player.playbackStatus(), player.playbackStatus().contains("vid=d1003 episode=2 "));
        assertEquals("false", User.value(shorts.playbackStatus(), "playing"));
    }

    private static long position(ShortsScreens shorts) {
        return Long.parseLong(User.value(shorts.playbackStatus(), "position"));
    }
}
