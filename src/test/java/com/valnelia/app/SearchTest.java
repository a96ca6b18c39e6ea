package com.valnelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.stream.Collectors;

/** Search, opened from Discover, against the server's catalog (stubs/server/data/catalog.json). */
@RunWith(HostRunner.class)
public class SearchTest {
    @Test
    public void typedQueriesShowTheServersMatchesAndCommittedTermsStayInHistoryUntilCleared() throws Exception {
        MainActivity a = User.launch();
        User.tap(a, "Search dramas");
        EditText field = (EditText) a.getWindow().getDecorView().findFocus();
        // The empty query: suggestions, no history yet.
        assertNotNull(User.find(a, "You Might Like"));
        assertFalse(User.shown(a, false).contains("Search History"));
        // A query: the server's title matches; committed (the keyboard's search) into history.
        field.setText("the");
        results(a, List.of("The Midnight Heir"));
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        field.setText("Love");
        results(a, List.of("Love After Contract"));
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A query without matches in the content language (Corazón en Subasta is Spanish).
        field.setText("Corazón");
        assertNotNull(User.find(a, "Sorry! No results were found."));
        // Emptied, the field shows the committed terms, latest first, until Clear.
        User.tap(a, "Clear search");
        List<String> texts = User.shown(a, false);
        assertEquals(List.of("Love", "the"), texts.subList(texts.indexOf("Clear") + 1, texts.indexOf("You Might Like")));
        User.tap(a, "Clear");
        assertFalse(User.shown(a, false).contains("Search History"));
        assertTrue(User.shown(a, false).contains("You Might Like"));
    }

    /** The result rows shown (their posters' descriptions), once they are the expected ones. */
    static void results(MainActivity a, List<String> expected) throws Exception {
        List<String> titles = HuntContent.INSTANCE.getDramas().stream().map(Drama::getTitle).collect(Collectors.toList());
        AppHost.run(() -> !User.shown(a, false).contains("You Might Like")
                && User.shown(a, true).stream().filter(titles::contains).collect(Collectors.toList()).equals(expected));
        assertEquals(expected, User.shown(a, true).stream().filter(titles::contains).collect(Collectors.toList()));
    }
}
