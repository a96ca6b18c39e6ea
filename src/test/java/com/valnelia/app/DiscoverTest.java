package com.valnelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

/** Discover's lists, carousel and continue strip from the server's catalog (stubs/server/data/catalog.json). */
@RunWith(HostRunner.class)
public class DiscoverTest {
    static final String HEIR = "The Midnight Heir", LOVE = "Love After Contract", SHADOWS = "Shadows of Harbor City", KITCHEN = "Second Chance Kitchen";

    @Test
    public void tabsShowTheServersListsPagedToTheEndAndDramasOpenThePlayer() throws Exception {
        new LibraryStore(RuntimeEnvironment.getApplication()).markViewed("d1002", 2);
        MainActivity a = User.launch();
        // Hot: most episode likes first; the carousel features the same first five, and opens one.
        cards(a, List.of(SHADOWS, HEIR, LOVE, KITCHEN));
        assertEquals(List.of("Featured 1 of 4: " + SHADOWS, "Featured 2 of 4: " + HEIR, "Featured 3 of 4: " + LOVE, "Featured 4 of 4: " + KITCHEN),
                User.shown(a, true).stream().filter(d -> d.matches("Featured \\d+ of \\d+: .*")).collect(Collectors.toList()));
        opens(a, "Featured: " + SHADOWS, "d1003", 1);
        // The continue strip resumes the drama watched last at its episode.
        opens(a, "Continue", "d1002", 2);
        User.tap(a, "New");
        cards(a, List.of(SHADOWS, HEIR, LOVE, KITCHEN));
        // All: the catalog's order; Load more asks for page 2, which is empty: paging ends.
        User.tap(a, "All");
        cards(a, List.of(HEIR, LOVE, SHADOWS, KITCHEN));
        User.tap(a, "Load more");
        AppHost.run(() -> !User.shown(a, false).contains("Load more"));
        assertFalse(User.shown(a, false).contains("Load more"));
        cards(a, List.of(HEIR, LOVE, SHADOWS, KITCHEN));
        // Categories: the server's chips; a chip lists its dramas, and a card opens the player.
        User.tap(a, "Categories");
        User.tap(a, "Thriller");
        cards(a, List.of(SHADOWS));
        opens(a, SHADOWS, "d1003", 1);
    }

    /** The drama cards shown (their posters' descriptions), once they are the expected ones. */
    static void cards(MainActivity a, List<String> expected) throws Exception {
        List<String> titles = List.of(HEIR, LOVE, SHADOWS, KITCHEN);
        AppHost.run(() -> User.shown(a, true).stream().filter(titles::contains).collect(Collectors.toList()).equals(expected));
        assertEquals(expected, User.shown(a, true).stream().filter(titles::contains).collect(Collectors.toList()));
    }

    /** Tapping the text opens the player route over home at the drama and episode; back returns. */
    static void opens(MainActivity a, String text, String vid, int episode) throws Exception {
        User.tap(a, text);
        PlayerScreens player = User.screen(a, "player");
        assertFalse(a.findViewById(R.id.home_shell).isShown());
        assertEquals(vid + " EP." + episode, HuntContent.INSTANCE.getDramas().get(player.getIndex()).getId() + " EP." + player.getEpisode());
        a.getOnBackPressedDispatcher().onBackPressed();
        User.idle(500);
    }
}
