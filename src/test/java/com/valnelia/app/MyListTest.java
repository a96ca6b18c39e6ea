package com.valnelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrolin.daram.HMDSDK;
import com.zalrolin.daram.bean.UserEpisode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** My List's tabs from the user's saves and likes (kept by the server) and watch history, and its edit mode. */
@RunWith(HostRunner.class)
public class MyListTest {
    static final String HEIR = "The Midnight Heir", LOVE = "Love After Contract", KITCHEN = "Second Chance Kitchen";

    @Test
    public void tabsListSavedLikedAndWatchedDramasAndEditModeDeletesOnTheServer() throws Exception {
        new LibraryStore(RuntimeEnvironment.getApplication()).markViewed("d1004", 2);
        MainActivity a = User.launch();
        AppHost.run(() -> !EngagementStore.INSTANCE.getRefreshing());
        // Saved and liked in the player: Love After Contract both (paused first, as its controls
        // hide 2 s of the app's clock after showing while it plays), The Midnight Heir liked only.
        User.tap(a, "New");
        User.tap(a, LOVE);
        User.pause(a, User.screen(a, "player"));
        User.tap(a, "Save to My List");
        User.tap(a, "Like");
        a.getOnBackPressedDispatcher().onBackPressed();
        User.tap(a, HEIR);
        User.tap(a, "Like");
        a.getOnBackPressedDispatcher().onBackPressed();
        AppHost.run(() -> EngagementStore.INSTANCE.status().startsWith("pending=0"));
        assertEquals(List.of("d1002:-1"), server(true));
        assertEquals(List.of("d1001:1", "d1002:1"), server(false));

        a.findViewById(R.id.tab_library).performClick();
        cards(a, List.of(LOVE));
        User.tap(a, "Liked tab");
        cards(a, List.of(HEIR, LOVE));
        User.tap(a, "Watched tab");
        cards(a, List.of(KITCHEN));
        assertTrue(User.shown(a, false).contains("EP.2 / EP.3"));

        // Edit mode: the delete row replaces the bottom navigation; a selected drama is deleted.
        User.tap(a, "Liked tab");
        User.tap(a, "Delete My List");
        assertFalse(a.findViewById(R.id.bottom_navigation).isShown());
        User.tap(a, HEIR);
        User.tap(a, "Delete");
        cards(a, List.of(LOVE));
        AppHost.run(() -> EngagementStore.INSTANCE.status().startsWith("pending=0"));
        assertEquals(List.of("d1002:1"), server(false));
        // Back leaves edit mode first.
        a.getOnBackPressedDispatcher().onBackPressed();
        User.idle(500);
        assertTrue(a.findViewById(R.id.bottom_navigation).isShown());
        assertTrue(User.shown(a, true).contains("Delete My List"));
    }

    /** The drama cards shown (their posters' descriptions), once they are the expected ones. */
    static void cards(MainActivity a, List<String> expected) throws Exception {
        List<String> titles = List.of(HEIR, LOVE, KITCHEN, "Shadows of Harbor City");
        AppHost.run(() -> User.shown(a, true).stream().filter(titles::contains).collect(Collectors.toList()).equals(expected));
        assertEquals(expected, User.shown(a, true).stream().filter(titles::contains).collect(Collectors.toList()));
    }

    /** The server's collect (or like) list for this user: "vid:episode", sorted. */
    static List<String> server(boolean collects) throws Exception {
        List<String> out = new ArrayList<>();
        boolean[] done = {false};
        HMDSDK.UserEpisodeListResultListener listener = new HMDSDK.UserEpisodeListResultListener() {
            @Override public void onFail(HMDSDK.ErrorInfo e) { out.add("failed " + e.getErrorCode()); done[0] = true; }
            @Override public void onSuccess(List<UserEpisode> list) { list.forEach(e -> out.add(e.vid + ":" + e.index)); }
            @Override public void onPageInfo(boolean more, int total) { done[0] = true; }
        };
        if (collects) HMDSDK.requestUserCollectList(1, 50, listener); else HMDSDK.requestUserLikeList(1, 50, listener);
        AppHost.run(() -> done[0]);
        out.sort(null);
        return out;
    }
}
