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
        return first(() -> activity.getWindow().getDecorView(), text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION, View::isShown);
    }

    /** The first view under root (when there is one) holding the text that keep accepts, once one does (null after 60 s). */
    private static View first(java.util.function.Supplier<View> root, String text, int flags, java.util.function.Predicate<View> keep) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        AppHost.run(() -> {
            found.clear();
            View under = root.get();
            if (under != null) under.findViewsWithText(found, text, flags);
            found.removeIf(keep.negate());
            return !found.isEmpty();
        });
        return found.isEmpty() ? null : found.get(0);
    }

    /** Taps the first shown view holding the text, or its clickable parent, then lets the app run for a moment. */
    static void tap(MainActivity activity, String text) throws Exception {
        click(find(activity, text), "nothing shows " + text);
    }

    /** Clicks the view, or its clickable parent, then lets the app run for a moment. */
    private static void click(View view, String missing) throws Exception {
        if (view == null) throw new AssertionError(missing);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle(500);
    }

    static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        AppHost.run(() -> System.currentTimeMillis() > end);
    }

    /** The screen MainActivity keeps under the name (its lazy property, e.g. "shorts", "player"), made if not yet. */
    @SuppressWarnings("unchecked")
    static <T> T screen(MainActivity activity, String name) throws Exception {
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField(name + "$delegate");
        field.setAccessible(true);
        return (T) ((kotlin.Lazy<?>) field.get(activity)).getValue();
    }

    /** Touches the view at (x, y), fractions of its size, through the window and holds it for holdMs of the app's clock (a tap when 0), running whileHeld (if any) before lifting, then lets the app's clock run 400 ms (past the double-tap wait). */
    static void press(MainActivity activity, View view, float x, float y, long holdMs, Runnable whileHeld) throws Exception {
        float[] at = at(view, x, y);
        long down = android.os.SystemClock.uptimeMillis();
        touch(activity, down, down, android.view.MotionEvent.ACTION_DOWN, at);
        clock(holdMs);
        if (whileHeld != null) whileHeld.run();
        touch(activity, down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, at);
        clock(400);
    }

    /** Two quick taps on the view at (x, y), fractions of its size, then lets the app's clock run 400 ms. */
    static void doubleTap(MainActivity activity, View view, float x, float y) throws Exception {
        float[] at = at(view, x, y);
        long down = android.os.SystemClock.uptimeMillis();
        touch(activity, down, down, android.view.MotionEvent.ACTION_DOWN, at);
        touch(activity, down, down + 50, android.view.MotionEvent.ACTION_UP, at);
        touch(activity, down + 150, down + 150, android.view.MotionEvent.ACTION_DOWN, at);
        touch(activity, down + 150, down + 200, android.view.MotionEvent.ACTION_UP, at);
        clock(400);
    }

    /** Lets the app's clock (the main looper's) run ms in 50 ms steps, the background threads (player, network) running between them. */
    static void clock(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The value a read-out such as OnlinePlayback.status() gives for the key ("position" in "... position=1200 ..."). */
    static String value(String status, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^| )" + key + "=(\\S*)").matcher(status);
        if (!m.find()) throw new AssertionError("no " + key + " in " + status);
        return m.group(1);
    }

    private static float[] at(View view, float x, float y) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new float[] {location[0] + view.getWidth() * x, location[1] + view.getHeight() * y};
    }

    private static void touch(MainActivity activity, long down, long time, int action, float[] at) {
        android.view.MotionEvent event = android.view.MotionEvent.obtain(down, time, action, at[0], at[1], 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The first view holding the text that shows on the screen (not a page bound off screen), once one does (null after 60 s). */
    static View onScreen(MainActivity activity, String text) throws Exception {
        return first(() -> activity.getWindow().getDecorView(), text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION,
                view -> view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect()));
    }

    /** Brings up the player's controls when they have hidden (2 s of the app's clock after they last showed), as a user does: a tap on the picture. */
    static void showControls(MainActivity activity, PlayerScreens player) throws Exception {
        if ("false".equals(value(player.playbackStatus(), "chrome"))) press(activity, onScreen(activity, "Toggle player controls"), 0.5f, 0.3f, 0, null);
    }

    /** Pauses the player as a user does: a tap on the picture pauses while the controls show; when they have hidden (before or during the tap) it only brings them up, and a second tap pauses. */
    static void pause(MainActivity activity, PlayerScreens player) throws Exception {
        View picture = onScreen(activity, "Toggle player controls");
        press(activity, picture, 0.5f, 0.3f, 0, null);
        if ("false".equals(value(player.playbackStatus(), "paused"))) press(activity, picture, 0.5f, 0.3f, 0, null);
    }

    /** What shows, in layout order: the shown views' content descriptions, or else the shown text views' texts. */
    static java.util.List<String> shown(MainActivity activity, boolean descriptions) {
        java.util.List<String> out = new ArrayList<>();
        shown(activity.getWindow().getDecorView(), descriptions, out);
        return out;
    }

    private static void shown(View view, boolean descriptions, java.util.List<String> out) {
        if (!view.isShown()) return;
        CharSequence value = descriptions ? view.getContentDescription()
                : view instanceof android.widget.TextView ? ((android.widget.TextView) view).getText() : null;
        if (value != null) out.add(value.toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), descriptions, out);
    }

    /** Taps the bottom navigation's item (R.id.tab_discover, tab_shorts, tab_library or tab_profile), then lets the app run for a moment. */
    static void tab(MainActivity activity, int item) throws Exception {
        activity.findViewById(item).performClick();
        idle(500);
    }

    /** Presses back as the system does, then lets the app run for a moment. */
    static void back(MainActivity activity) throws Exception {
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle(500);
    }

    /** Taps the first shown view holding the text in the sheet or dialog shown last (or its clickable parent), then lets the app run for a moment. */
    static void tapInSheet(String text) throws Exception {
        click(first(() -> {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        }, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION, View::isShown), "no sheet shows " + text);
    }

    /** Taps the first shown text view whose whole text is the text (a drama's card by its title, not a view only describing it), or its clickable parent, then lets the app run for a moment. */
    static void tapText(MainActivity activity, String text) throws Exception {
        click(first(() -> activity.getWindow().getDecorView(), text, View.FIND_VIEWS_WITH_TEXT,
                view -> view.isShown() && view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())),
                "no text view shows " + text);
    }
}
