package com.valnelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

@RunWith(HostRunner.class)
public class HistoryTest {
    @Test
    public void historyListsSavesDeletesAndPlays() throws Exception {
        MainActivity activity = User.launch();
        // Two server dramas watched to episodes 2 and 3, the later one first in the list.
        LibraryStore library = new LibraryStore(activity);
        library.markViewed("d1002", 2);
        Thread.sleep(5);
        library.markViewed("d1003", 3);
        User.tab(activity, R.id.tab_profile);
        User.tap(activity, "Watch History");
        List<String> rows = List.of("Shadows of Harbor City", "EP.3 / EP.4", "Love After Contract", "EP.2 / EP.3");
        assertEquals(rows, User.shown(activity, false).stream().filter(rows::contains).toList());
        // The save mark saves the drama to My List.
        User.tap(activity, "Save history item Love After Contract");
        assertTrue(library.contains("d1002"));
        // Edit: select one, delete it from the list and the stored history.
        User.tap(activity, "Delete Watch History");
        User.tap(activity, "Select history item Shadows of Harbor City");
        User.tap(activity, "Delete");
        assertFalse(library.viewed("d1003"));
        assertFalse(User.shown(activity, false).contains("Shadows of Harbor City"));
        User.tap(activity, "Cancel");
        // Play opens the player at that drama and its last watched episode.
        User.tap(activity, "Play");
        PlayerScreens player = User.screen(activity, "player");
        assertEquals("d1002", HuntContent.INSTANCE.getDramas().get(player.getIndex()).getId());
        assertEquals(2, player.getEpisode());
        assertNotNull(User.find(activity, "Player screen"));
    }
}
