/*
 * Walks the Settings pages reached from the profile tab: the language line, the two legal pages
 * and the URLs their WebViews load, the cache size and its clearing, and the feedback form's
 * validation and notice. findText looks for an exact text in the dialog shown last, tapIn clicks
 * that view and lets the app run, and find searches the view tree depth first for the first shown
 * view of a type.
 */
package com.valnelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(HostRunner.class)
public class SettingsTest {
    @Test
    public void settingsPagesClearCacheAndFeedbackForm() throws Exception {
        MainActivity activity = User.launch();
        User.tab(activity, R.id.tab_profile);
        User.tap(activity, "Settings");
        assertNotNull(User.find(activity, "Follow device language · English"));
        // Terms and privacy load their documents.
        String[][] legal = {{"User Agreement", LegalDocuments.TERMS_URL}, {"Privacy Policy", LegalDocuments.PRIVACY_URL}};
        for (String[] page : legal) {
            User.tap(activity, page[0]);
            WebView web = find(activity.getWindow().getDecorView(), WebView.class);
            // Robolectric's WebView shadow records the URL given to it, which is compared with the
            // app's constant.
            assertEquals(page[1], shadowOf(web).getLastLoadedUrl());
            User.back(activity);
        }
        // Clear the cache: the size shown counts the cache folder; confirming empties it.
        File file = new File(activity.getCacheDir(), "h9-cache.bin");
        // 3 << 20 is 3 × 1,048,576 = 3,145,728 zero bytes, which is 3.00 MB when a megabyte is
        // 2^20 bytes.
        Files.write(file.toPath(), new byte[3 << 20]);
        // Settings is left and opened again so the size line is read after the file exists.
        User.back(activity);
        User.tap(activity, "Settings");
        TextView size = (TextView) User.find(activity, " MB");
        // The number before the first space is parsed, e.g. "3.00 MB" gives 3.0; >= allows other
        // files already in the cache folder.
        assertTrue(size.getText().toString(), Double.parseDouble(size.getText().toString().split(" ")[0]) >= 3);
        User.tap(activity, "Clear the cache");
        tapIn(ShadowDialog.getLatestDialog(), "Clear");
        assertFalse(file.exists());
        // The same TextView is read after clearing, so its label must update in place.
        assertEquals("0.00 MB", size.getText().toString());
        assertNotNull(findText(ShadowDialog.getLatestDialog(), "Cache cleared."));
        tapIn(ShadowDialog.getLatestDialog(), "OK");
        User.back(activity);
        // Feedback: a blank description is refused; a described problem gets the notice.
        User.tap(activity, "Feedback");
        User.tap(activity, "Submit");
        EditText description = find(activity.getWindow().getDecorView(), EditText.class);
        // The error is the one set on the field by the refused blank submit.
        assertEquals("Please describe your problem", description.getError().toString());
        description.setText("Episode 2 stops loading");
        User.tap(activity, "Submit");
        assertNotNull(findText(ShadowDialog.getLatestDialog(), "This is a UI preview. No feedback was sent."));
    }

    /** The shown view in the dialog whose text is exactly the text. */
    private static View findText(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // A dismissed dialog gives an empty list, so the result is null rather than a view from a
        // closed window.
        if (dialog.isShowing()) dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // FIND_VIEWS_WITH_TEXT matches text containing the query in any case, e.g. "Clear" also
        // finds "Clear the cache"; only exact matches stay.
        found.removeIf(view -> !text.equals(((TextView) view).getText().toString()));
        return found.isEmpty() ? null : found.get(0);
    }

    private static void tapIn(Dialog dialog, String text) throws Exception {
        // With no exact match, findText returns null and this call fails with a
        // NullPointerException; the 500 ms idle lets the click's effects run.
        findText(dialog, text).performClick();
        User.idle(500);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // The view itself is tested before its children, and hidden views are skipped, so the
        // match is the first shown one in layout order.
        if (type.isInstance(view) && view.isShown()) return (T) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
