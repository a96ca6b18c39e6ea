/*
 * Exercises HMDSDK's local library of play history, likes and collects, and the checks that refuse
 * init and library calls before the SDK is ready. setUp starts every test from a fresh SDK
 * process; tests that need the library call init, which authorises against the content server and
 * then takes the LocalLibraryDb singleton so rows can be written straight into the database. Reads
 * go back through HMDSDK's paged list calls via page, whose callbacks are awaited on the main
 * looper, and changes go through run, which fails the test unless the listener reports success.
 */
package com.zalrolin.daram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zalrolin.daram.Sdk.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Parcel;

import com.zalrolin.daram.bean.LocalEpisodeData;
import com.zalrolin.daram.bean.LocalShortPlay;
import com.zalrolin.daram.bean.ShortPlay;
import com.zalrolin.daram.db.LocalLibraryDb;

import org.junit.Before;
import com.valnelia.app.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The local library that HMDSDK offers without the network, and the checks before init's request. */
@RunWith(HostRunner.class)
@Config(application = Application.class)
public class LocalLibraryTest {
    /**
     * Set only by init, so tests that never call init must not touch it.
     */
    private LocalLibraryDb db;

    @Before
    public void setUp() {
        // Drops the singletons left by the previous test so each test begins with an uninitialised
        // SDK.
        Sdk.freshProcess();
    }

    /** The library of an app whose HMDSDK.init has succeeded against the content server. */
    private void init() {
        Sdk.init();
        // Taken after Sdk.init, because freshProcess cleared the singleton and init must run
        // first.
        db = LocalLibraryDb.getInstance();
    }

    /**
     * A minimal drama with five episodes and a title built from the vid, so "v2" gives "Title v2".
     */
    static ShortPlay drama(String vid) {
        ShortPlay drama = new ShortPlay();
        drama.vid = vid;
        drama.title = "Title " + vid;
        drama.total = 5;
        return drama;
    }

    /**
     * Fetches one page of a local list: which picks play history (0), likes (1) or collects (any
     * other value). onFail fails the test at once; onPageInfo stores the count only when total is
     * non-null. The call blocks on the main looper until onSuccess has stored a list, so a list
     * delivered as null would time out.
     */
    static List<LocalShortPlay> page(int page, int size, int which, AtomicReference<Integer> total) {
        AtomicReference<List<LocalShortPlay>> result = new AtomicReference<>();
        HMDSDK.LocalListResultListener listener = new HMDSDK.LocalListResultListener() {
            @Override public void onFail(HMDSDK.ErrorInfo errorInfo) { throw new AssertionError(errorInfo.getMessage()); }
            @Override public void onSuccess(List<LocalShortPlay> list) { result.set(list); }
            @Override public void onPageInfo(boolean hasMore, int count) { if (total != null) total.set(count); }
        };
        if (which == 0) HMDSDK.getLocalPlayHistory(page, size, listener);
        else if (which == 1) HMDSDK.getLocalLikeList(page, size, listener);
        else HMDSDK.getLocalCollectList(page, size, listener);
        return await(result);
    }

    /**
     * Outcome.get fails the test on onFail or on a second callback, and assertTrue fails it if the
     * action reports anything but success.
     */
    static void run(java.util.function.Consumer<HMDSDK.ActionResultListener> action) {
        assertTrue(Sdk.action(action).get());
    }

    @Test
    public void playHistoryIsRecordedPagedDeletedAndCleared() {
        init();
        // Starting from an empty history makes the totals below count only the three rows added
        // here.
        run(HMDSDK::clearLocalPlayHistory);
        for (int i = 1; i <= 3; i++) {
            // Drama vi gets episode i at i seconds, so v2 sits at episode 2 and 2000 ms, as
            // checked below.
            db.upsertPlayHistory(drama("v" + i), i, 1000L * i);
        }
        // v1 is also collected, to show later that clearing the history keeps collects.
        db.setCollected(drama("v1"), true);
        AtomicReference<Integer> total = new AtomicReference<>();
        // Page 1 of size 2 over three rows holds two items with a total of 3, which leaves one
        // item for page 2.
        List<LocalShortPlay> first = page(1, 2, 0, total);
        assertEquals(3, (int) total.get());
        assertEquals(2, first.size());
        assertEquals(1, page(2, 2, 0, null).size());

        LocalShortPlay v2 = page(1, 10, 0, null).stream().filter(i -> i.getVid().equals("v2")).findFirst().get();
        assertEquals(2, v2.getLocalEpisode().getIndex());
        // A delta of 0 demands the stored position exactly.
        assertEquals(2000, v2.getLocalEpisode().playDurationPosi, 0);
        // Deleting one of the three rows leaves two.
        run(l -> HMDSDK.deleteLocalPlayHistory(Collections.singletonList(v2), l));
        assertEquals(2, page(1, 10, 0, null).size());

        // Clearing drops every history row, but a collected drama stays collected.
        run(HMDSDK::clearLocalPlayHistory);
        assertTrue(page(1, 10, 0, null).isEmpty());
        List<LocalShortPlay> collects = page(1, 10, 2, null);
        assertEquals(1, collects.size());
        assertEquals("v1", collects.get(0).getVid());
    }

    @Test
    public void likesAndCollectsAreListedAndDeleted() {
        init();
        // Two likes on different dramas and a collect on a third, so the collect must not show up
        // among the likes.
        db.setLike(drama("a"), 2, true, 500);
        db.setLike(drama("b"), 1, true, 0);
        db.setCollected(drama("c"), true);
        List<LocalShortPlay> likes = page(1, 10, 1, null);
        assertEquals(2, likes.size());
        // Passed on in a parcel, a like keeps its episode's row and like time.
        Parcel parcel = Parcel.obtain();
        likes.get(0).writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first written byte.
        parcel.setDataPosition(0);
        LocalEpisodeData sent = likes.get(0).getLocalEpisode(), received = LocalShortPlay.CREATOR.createFromParcel(parcel).getLocalEpisode();
        // Both values must be set, or equal zeros on each side would pass the comparison below.
        assertTrue(sent.getRowId() > 0 && sent.getLikedAt() > 0);
        assertEquals(sent.getRowId() + " " + sent.getLikedAt(), received.getRowId() + " " + received.getLikedAt());
        // A separate list holding only the first like, while likes itself is still read in the
        // check below.
        run(l -> HMDSDK.deleteLocalLike(new ArrayList<>(likes.subList(0, 1)), l));
        List<LocalShortPlay> left = page(1, 10, 1, null);
        assertEquals(1, left.size());
        // The like left is the other drama, not the deleted one.
        assertFalse(left.get(0).getVid().equals(likes.get(0).getVid()));

        List<LocalShortPlay> collects = page(1, 10, 2, null);
        assertEquals("c", collects.get(0).getVid());
        run(l -> HMDSDK.deleteLocalCollect(collects, l));
        assertTrue(page(1, 10, 2, null).isEmpty());
    }

    @Test
    public void initRefusesMissingContextConfigOrCredentials() {
        List<Integer> codes = new ArrayList<>();
        // Records 0 for success or the error code, in call order.
        HMDSDK.InitListener listener = (ok, error) -> codes.add(ok ? 0 : error.getErrorCode());
        HMDSDK.Config valid = new HMDSDK.Config.Builder().setAppId("id").setAppSecret("secret").build();
        // A null context, then a null config, then a config without a secret must give -5, -6 and
        // -8 in that order.
        HMDSDK.init(null, valid, listener);
        HMDSDK.init(RuntimeEnvironment.getApplication(), null, listener);
        HMDSDK.init(RuntimeEnvironment.getApplication(), new HMDSDK.Config.Builder().setAppId("id").build(), listener);
        assertEquals(List.of(-5, -6, -8), codes);
    }

    @Test
    public void licenceIsRefusedBeforeInit() {
        AtomicReference<Integer> result = new AtomicReference<>();
        // result is read without pumping the looper, so the refusal must reach the callback before
        // initLicenceVod returns.
        HMDSDK.initLicenceVod((code, reason) -> result.set(code));
        assertEquals(-1, (int) result.get());
    }

    @Test
    public void aLibraryChangeBeforeInitIsRefusedToItsListenerAndNeedsNone() {
        // Before init the listener gets error 1000.
        assertEquals(1000, Sdk.action(l -> HMDSDK.deleteLocalLike(new ArrayList<>(), l)).error().getErrorCode());
        // A null listener must be accepted too; idling the main looper runs anything the call
        // posted, so a failure while answering no listener surfaces here.
        HMDSDK.deleteLocalLike(new ArrayList<>(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
