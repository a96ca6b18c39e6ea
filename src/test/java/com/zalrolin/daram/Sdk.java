/*
 * Resets the SDK's process-wide singletons, runs HMDSDK.init against the content server, and turns
 * HMDSDK's listener callbacks into values awaited by pumping the main looper. Each call helper
 * creates an Outcome, hands the given HMDSDK call a listener that fills it, and returns it at
 * once. Callers then block in get or error, which go through until so that callbacks posted to the
 * main looper are delivered. An Outcome takes one callback and fails the test on a second.
 */
package com.zalrolin.daram;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrolin.daram.api.ShortPlayApi;
import com.zalrolin.daram.bean.ShortPlay;
import com.zalrolin.daram.bean.UserEpisode;
import com.zalrolin.daram.common.SdkConfig;
import com.zalrolin.daram.db.LocalLibraryDb;
import com.valnelia.app.HostRunner;

import server.ContentServer;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** Test support: the content server, and HMDSDK's callbacks awaited on the main looper. */
final class Sdk {
    /** Started by HostRunner before the first Application, which every test class here runs with. */
    static final ContentServer SERVER = HostRunner.SERVER;

    /** Robolectric makes a new Application for each test, where a device has one per process: the SDK starts over with it. */
    static void freshProcess() {
        // Fails early if HostRunner has not started the server.
        assertNotNull(SERVER);
        // Clears each cached singleton and the content language, so the next init and getInstance
        // calls build them anew.
        ShortPlayApi.instance = null;
        SdkConfig.appContext = null;
        LocalLibraryDb.instance = null;
        HMDSDK.setContentLanguage((String) null);
    }

    /** A fresh process whose app has called HMDSDK.init with its credentials. */
    static void init() {
        freshProcess();
        // get fails the test unless init reports success.
        init("YOUR_APP_SECRET").get();
    }

    /**
     * Returns without waiting, so a test can call get for success or error for a refusal such as a
     * wrong secret.
     */
    static Outcome<Boolean> init(String secret) {
        Outcome<Boolean> o = new Outcome<>();
        // o::set fits the init listener's (ok, error) shape, so the outcome's value is the ok
        // flag.
        HMDSDK.init(RuntimeEnvironment.getApplication(),
                new HMDSDK.Config.Builder().setAppId("YOUR_APP_ID").setAppSecret(secret).build(), o::set);
        return o;
    }

    /** Runs the main looper until the condition holds, for at most 10 seconds. */
    static void until(BooleanSupplier condition) {
        // A wall-clock deadline, since idling the looper does not advance real time.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs every task already posted to the main looper, where callbacks arrive; work on
            // other threads carries on during the short sleep between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Checked after the condition, so a condition met on the last pass still returns.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T> T await(AtomicReference<T> ref) {
        // Null means not yet delivered, so this waits until the timeout if a callback delivers
        // null.
        until(() -> ref.get() != null);
        return ref.get();
    }

    /** One call's outcome: a value or an ErrorInfo, delivered once. */
    static final class Outcome<T> {
        /**
         * volatile and written last in set, so once the polling loop reads true it also sees the
         * value and error written before it.
         */
        private volatile boolean done;
        private T value;
        private HMDSDK.ErrorInfo error;
        /**
         * Filled only by userList's onPageInfo.
         */
        boolean hasMore;
        int count;

        void set(T v, HMDSDK.ErrorInfo e) {
            // A second callback for one call fails the test, which checks that each request
            // answers once.
            if (done) throw new AssertionError("second callback");
            value = v;
            error = e;
            done = true;
        }

        T get() {
            until(() -> done);
            // An error outranks any value, so a call that failed never returns normally here.
            if (error != null) throw new AssertionError("failed: " + error.getErrorCode() + " " + error.getMessage());
            return value;
        }

        HMDSDK.ErrorInfo error() {
            until(() -> done);
            // Fails with the delivered value in the message when the call succeeded.
            assertNotNull("succeeded: " + value, error);
            return error;
        }
    }

    static Outcome<List<ShortPlay>> dramas(Consumer<HMDSDK.DramaListResultListener> call) {
        Outcome<List<ShortPlay>> o = new Outcome<>();
        call.accept(new HMDSDK.DramaListResultListener() {
            @Override public void onFail(HMDSDK.ErrorInfo e) { o.set(null, e); }
            @Override public void onSuccess(List<ShortPlay> list) { o.set(list, null); }
        });
        return o;
    }

    static List<String> vids(Consumer<HMDSDK.DramaListResultListener> call) {
        return vids(dramas(call).get());
    }

    static List<String> vids(List<ShortPlay> dramas) {
        return dramas.stream().map(ShortPlay::getVid).collect(Collectors.toList());
    }

    static Outcome<ShortPlay> drama(String vid) {
        Outcome<ShortPlay> o = new Outcome<>();
        HMDSDK.requestDramaByVid(vid, new HMDSDK.DramaDetailResultListener() {
            @Override public void onFail(HMDSDK.ErrorInfo e) { o.set(null, e); }
            @Override public void onSuccess(ShortPlay item) { o.set(item, null); }
        });
        return o;
    }

    static Outcome<Boolean> action(Consumer<HMDSDK.ActionResultListener> call) {
        Outcome<Boolean> o = new Outcome<>();
        call.accept(new HMDSDK.ActionResultListener() {
            @Override public void onFail(HMDSDK.ErrorInfo e) { o.set(null, e); }
            @Override public void onSuccess() { o.set(true, null); }
        });
        return o;
    }

    static Outcome<List<UserEpisode>> userList(Consumer<HMDSDK.UserEpisodeListResultListener> call) {
        Outcome<List<UserEpisode>> o = new Outcome<>();
        call.accept(new HMDSDK.UserEpisodeListResultListener() {
            @Override public void onFail(HMDSDK.ErrorInfo e) { o.set(null, e); }
            // Only stores the list; the outcome completes in onPageInfo, so a call that answers
            // onSuccess without onPageInfo times out in get.
            @Override public void onSuccess(List<UserEpisode> list) { o.value = list; }
            @Override public void onPageInfo(boolean hasMore, int count) { o.hasMore = hasMore; o.count = count; o.set(o.value, null); }
        });
        return o;
    }
}
