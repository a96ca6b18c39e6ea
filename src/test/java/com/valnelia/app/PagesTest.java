/*
 * Opens routes through MainActivity's private open method and checks each page or dialog: rankings
 * and actor pages list the server's dramas, guides and previews act and then close, and dialogs
 * sit over the home shell. The second test checks that a fixed list of member, store, account and
 * download routes leave the route surface empty, and that Settings and Profile offer none of their
 * entries. Helpers read the playing drama from the player screen's index and tap the visible view
 * whose whole text matches.
 */
package com.valnelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(HostRunner.class)
public class PagesTest {
    @Test
    public void otherPagesAndDialogsOpenAndAct() throws Exception {
        MainActivity activity = User.launch();
        ViewGroup routes = activity.findViewById(R.id.route_surface);
        // Catalogue titles in server order, used to check the lists and to pick the first drama.
        List<String> titles = new ArrayList<>();
        HuntContent.INSTANCE.getDramas().forEach(drama -> titles.add(drama.getTitle()));
        // Rankings list the server's dramas in order; a row opens the player there.
        open(activity, "rankings");
        List<String> shown = User.shown(activity, false);
        // Only text after the first "1" is compared, and the filter keeps drama titles in their
        // shown order, so the rows must match the catalogue order exactly.
        assertEquals(titles, shown.subList(shown.indexOf("1") + 1, shown.size()).stream().filter(titles::contains).toList());
        User.tap(activity, "Second Chance Kitchen");
        assertEquals("Second Chance Kitchen", playing(activity).getTitle());
        // Two backs: the first leaves the player, the second the rankings route.
        User.back(activity);
        User.back(activity);
        open(activity, "actor");
        assertTrue(User.shown(activity, false).containsAll(titles));
        User.back(activity);
        // The legacy guide keeps the chosen preference and closes.
        open(activity, "legacy-guide");
        User.tap(activity, "More Romance");
        assertEquals("More Romance", activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("legacyPreference", null));
        // Zero children on the route surface means the guide closed itself after the choice.
        assertEquals(0, routes.getChildCount());
        // The notification previews show the first drama; Watch Now plays it.
        open(activity, "notification-large");
        User.tap(activity, "Close notification");
        assertEquals(0, routes.getChildCount());
        open(activity, "notification-preview");
        assertNotNull(User.find(activity, titles.get(0)));
        User.tap(activity, "Watch Now");
        assertEquals(titles.get(0), playing(activity).getTitle());
        User.back(activity);
        User.back(activity);
        // A history entry is stored first, yet the history-empty route must still show its empty
        // message.
        new LibraryStore(activity).markViewed("d1002", 2);
        open(activity, "history-empty");
        assertNotNull(User.find(activity, "No watch history"));
        User.back(activity);
        // Dialogs draw over their underlay with the home shell below; each control acts and closes.
        open(activity, "follow-guide");
        // The underlay sits inside the route surface, while the home shell below still counts as
        // shown.
        assertNotNull(routes.findViewById(R.id.route_home_underlay));
        assertTrue(activity.findViewById(R.id.home_shell).isShown());
        // Exact matching clicks only the visible view whose whole text is the label, not views
        // that merely contain it.
        tapExact(activity, "Add to My List");
        assertTrue(new LibraryStore(activity).contains(playing(activity).getId()));
        assertEquals(0, routes.getChildCount());
        open(activity, "rate-preview");
        User.tap(activity, "Rate 5 stars");
        tapExact(activity, "Submit");
        assertEquals(0, routes.getChildCount());
        open(activity, "share-preview");
        User.tap(activity, "Copy link");
        assertEquals(0, routes.getChildCount());
        // Each pair is a route and the heading its card shows; OK must close it.
        String[][] cards = {{"age-approval", "Parental Approval Required"}, {"age-limit", "Age Restricted"}};
        for (String[] card : cards) {
            open(activity, card[0]);
            assertNotNull(User.find(activity, card[1]));
            tapExact(activity, "OK");
            assertEquals(0, routes.getChildCount());
        }
    }

    @Test
    public void gatedRoutesNeverOpen() throws Exception {
        MainActivity activity = User.launch();
        ViewGroup routes = activity.findViewById(R.id.route_surface);
        // Twenty-one routes; each must leave the route surface empty, and the route name labels a
        // failing assertion.
        String[] gated = {"member", "store", "wallet", "rewards", "topup-history", "unlock-history", "bonus-history", "seasonal-promotion",
            "login", "email", "reset", "account", "account-preview", "edit-profile", "bind-email", "login-warning",
            "downloads", "download-guide", "download-center", "download-complete", "download-select"};
        for (String route : gated) {
            open(activity, route);
            assertEquals(route, 0, routes.getChildCount());
        }
        // Nor do the screens offer them.
        User.tab(activity, R.id.tab_profile);
        User.tap(activity, "Settings");
        List<String> shown = User.shown(activity, false);
        for (String entry : new String[] {"Sign in", "Earn Rewards", "TOP UP", "Account Management"}) assertTrue(entry, !shown.contains(entry));
        User.back(activity);
        // The same entries are checked again after back, on the Profile tab.
        shown = User.shown(activity, false);
        for (String entry : new String[] {"Sign in", "Earn Rewards", "TOP UP", "Account Management"}) assertTrue(entry, !shown.contains(entry));
    }

    /** Opens a route as the app's screens do, through MainActivity's open (refused when ProductFeatures blocks it). */
    private static void open(MainActivity activity, String route) throws Exception {
        // open is private, so it is called by reflection; setAccessible lifts the access check for
        // this Method object only.
        Method open = MainActivity.class.getDeclaredMethod("open", String.class);
        open.setAccessible(true);
        // Any exception thrown inside open reaches the test wrapped in an
        // InvocationTargetException.
        open.invoke(activity, route);
        User.idle(500);
    }

    /**
     * Looks up the drama by the player's index in HuntContent's current list, so it matches only
     * while that list is unchanged.
     */
    private static Drama playing(MainActivity activity) throws Exception {
        PlayerScreens player = User.screen(activity, "player");
        return HuntContent.INSTANCE.getDramas().get(player.getIndex());
    }

    private static void tapExact(MainActivity activity, String text) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText also returns case-insensitive partial matches, so only shown views
        // whose text equals the target are kept; the cast expects each match to be a TextView.
        found.removeIf(view -> !view.isShown() || !text.equals(((TextView) view).getText().toString()));
        // The last match in traversal order is used, then the walk climbs from the label to its
        // nearest clickable ancestor, which gets the click.
        View view = found.get(found.size() - 1);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        User.idle(500);
    }
}
