package com.valnelia.app;

import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;

import java.util.ArrayList;

/** Test support: the app started as a user starts it, and views found and tapped by their text. */
final class User {
    /** Launches MainActivity and waits until the launch screen is gone and the catalogue has loaded. */
    static MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = activity.findViewById(R.id.root);
        AppHost.run(() -> root.getChildCount() == 2 && !HuntContent.INSTANCE.getDramas().isEmpty());
        return activity;
    }

    /** The first shown view holding the text, once one shows (null after 60 s). */
    static View find(MainActivity activity, String text) throws Exception {
        View root = activity.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        AppHost.run(() -> {
            found.clear();
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            found.removeIf(view -> !view.isShown());
            return !found.isEmpty();
        });
        return found.isEmpty() ? null : found.get(0);
    }

    /** Taps the first shown view holding the text, or its clickable parent, then lets the app run for a moment. */
    static void tap(MainActivity activity, String text) throws Exception {
        View view = find(activity, text);
        if (view == null) throw new AssertionError("nothing shows " + text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle(500);
    }

    static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        AppHost.run(() -> System.currentTimeMillis() > end);
    }
}
