/*
 * Builds MainActivity from scratch, waits until the launch screen is gone and the server's
 * catalogue has loaded, then checks that the home shell shows and that a known drama title appears
 * in a visible view.
 */
package com.valnelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;

@RunWith(HostRunner.class)
public class LaunchTest {
    @Test
    public void launchReachesHomeShellWithCatalogueFromServer() throws Exception {
        // setup() drives create, start and resume and makes the activity visible, so the launch
        // screen is already attached here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = activity.findViewById(R.id.root);
        // The launch screen covers the home shell and the route surface until it completes.
        assertEquals(3, root.getChildCount());
        // Waits on both the view count and the catalogue, so neither is checked before it is
        // ready.
        AppHost.run(() -> root.getChildCount() == 2 && !HuntContent.INSTANCE.getDramas().isEmpty());
        assertTrue(activity.findViewById(R.id.home_shell).isShown());
        // The English dramas of stubs/server/data/catalog.json, shown in Discover's Hot list.
        assertEquals(4, HuntContent.INSTANCE.getDramas().size());
        ArrayList<View> found = new ArrayList<>();
        // found is not cleared between polls, so matches can accumulate; one is enough, and get(0)
        // below is the earliest found.
        AppHost.run(() -> {
            root.findViewsWithText(found, "Second Chance Kitchen", View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        assertTrue(found.get(0).isShown());
    }
}
