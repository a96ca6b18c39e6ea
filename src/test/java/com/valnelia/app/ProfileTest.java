/*
 * Checks the profile tab: the visitor ID stored in the app's preferences must match the label and
 * the clipboard after Copy, and each of three rows must open a page showing its marker text, with
 * back returning to the tab.
 */
package com.valnelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class ProfileTest {
    @Test
    public void visitorIdIsShownAndCopiedAndRowsOpenTheirPages() throws Exception {
        MainActivity activity = User.launch();
        User.tab(activity, R.id.tab_profile);
        // The nine-digit visitor ID kept on the device, shown and copied as shown.
        String id = activity.getSharedPreferences("guest-profile", Context.MODE_PRIVATE).getString("visitor-id", null);
        // User.find matches any shown view whose text contains "ID ", so the label must hold
        // exactly "ID " followed by the stored value; a missing ID would make the expected text
        // "ID null".
        assertEquals("ID " + id, ((TextView) User.find(activity, "ID ")).getText().toString());
        User.tap(activity, "Copy visitor ID");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Only the text of the latest toast that Robolectric recorded is checked.
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        // Each row opens its page over the tab, and back returns to the tab.
        String[][] rows = {{"Watch History", "No watch history"}, {"Feedback", "How can we help you?"}, {"Settings", "Clear the cache"}};
        for (String[] row : rows) {
            User.tap(activity, row[0]);
            // User.find returns null after waiting 60 s, so a failure names the row whose page did
            // not show.
            assertNotNull(row[0], User.find(activity, row[1]));
            User.back(activity);
            assertNotNull(User.find(activity, "Copy visitor ID"));
        }
    }
}
