package com.valnelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
public class PlayerTest {
    @Test
    public void playerPlaysEpisodesFromTheServerAndItsControlsChangeWhatPlays() throws Exception {
        Device.install();
        MainActivity activity = User.launch();
        User.tapText(activity, "Second Chance Kitchen");
        PlayerScreens player = User.screen(activity, "player");
        // Episode 1 plays from the server's stream: its 320x568 clip's frames and the position advancing.
        AppHost.run(() -> position(player) > 0 && player.playbackStatus().contains("playing=true"));
        assertTrue(player.playbackStatus(), player.playbackStatus().contains("vid=d1004 episode=1 "));
        assertEquals("568", User.value(player.playbackStatus(), "videoHeight"));
        assertEquals("1", User.value(player.playbackStatus(), "frames"));
        // The pager moves on to episode 2, which plays.
        ViewPager2 pager = (ViewPager2) User.find(activity, "Episode pages");
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getHeight() * 0.6f);
        pager.endFakeDrag();
        AppHost.run(() -> player.playbackStatus().contains("episode=2 playing=true"));
        // A tap on shown controls pauses, and they stay; the speed and quality sheets change the player's.
        User.pause(activity, player);
        assertEquals("true true", User.value(player.playbackStatus(), "paused") + " " + User.value(player.playbackStatus(), "chrome"));
        User.tap(activity, "Speed");
        User.tapInSheet("1.5x");
        assertEquals("1.5", User.value(player.playbackStatus(), "speed"));
        User.tap(activity, "Quality");
        User.tapInSheet("568p");
        assertEquals("568p", User.value(player.playbackStatus(), "quality"));
        // Left and opened again, the drama resumes at that episode and position.
        long left = position(player);
        User.back(activity);
        User.tapText(activity, "Second Chance Kitchen");
        AppHost.run(() -> player.playbackStatus().contains("playing=true"));
        assertTrue(player.playbackStatus(), player.playbackStatus().contains("vid=d1004 episode=2 "));
        assertTrue(player.playbackStatus(), position(player) >= left);
        // At the end of episode 2, autoplay goes on to episode 3.
        AppHost.run(() -> player.playbackStatus().contains("episode=3 playing=true"));
        assertEquals(3, player.getEpisode());
        // The synopsis sheet's episodes tab opens episode 1. The title tapped is the current page's:
        // the pager keeps its neighbours' pages, titles included, laid out off screen.
        User.showControls(activity, player);
        User.press(activity, User.onScreen(activity, "Second Chance Kitchen"), 0.5f, 0.5f, 0, null);
        User.tapInSheet("Episodes");
        User.tapInSheet("Episode 1");
        AppHost.run(() -> player.playbackStatus().contains("episode=1 playing=true"));
        assertEquals(1, player.getEpisode());
    }

    @Test
    @Config(qualifiers = "w240dp-h780dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTrimmedSynopsisShowsWholeWhenTappedAndItsLessLetsTheControlsHide() throws Exception {
        Device.install();
        MainActivity activity = User.launch();
        User.tapText(activity, "Second Chance Kitchen");
        PlayerScreens player = User.screen(activity, "player");
        AppHost.run(() -> player.playbackStatus().contains("playing=true"));
        User.pause(activity, player);
        TextView summary = (TextView) User.onScreen(activity, "Expand synopsis");
        assertTrue(summary.getText().toString(), summary.getText().toString().endsWith("More"));
        summary.performClick();
        assertEquals("A fired chef rebuilds her family's diner one dish at a time.", summary.getText().toString());
        // Playing on, the controls stay while the synopsis is whole, and hide 2 s after Less.
        User.onScreen(activity, "Resume playback").performClick();
        User.onScreen(activity, "Less").performClick();
        User.clock(2100);
        assertEquals("false", User.value(player.playbackStatus(), "chrome"));
        assertTrue(summary.getText().toString().endsWith("More"));
    }

    private static long position(PlayerScreens player) {
        return Long.parseLong(User.value(player.playbackStatus(), "position"));
    }
}
