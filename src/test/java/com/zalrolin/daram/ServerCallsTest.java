/*
 * Runs HMDSDK's server-backed calls against the content server started by HostRunner and checks
 * the answers against its catalog: init and token handling, ranked, paged, filtered and searched
 * lists, content language, drama details and refresh, likes and collects with their local mirror,
 * play logging and the request queue. Most tests begin with Sdk.init, which resets the process and
 * authorises with the stub credentials, and await each call through Sdk's Outcome helpers. The
 * private helpers at the end flatten results into strings so each check compares one value.
 */
package com.zalrolin.daram;

import static com.zalrolin.daram.Sdk.action;
import static com.zalrolin.daram.Sdk.drama;
import static com.zalrolin.daram.Sdk.dramas;
import static com.zalrolin.daram.Sdk.userList;
import static com.zalrolin.daram.Sdk.vids;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalrolin.daram.api.AccessTokenCache;
import com.zalrolin.daram.api.DramaApiClient;
import com.zalrolin.daram.api.ShortPlayApi;
import com.zalrolin.daram.api.requestdatas.SearchCriteriaRequestData;
import com.zalrolin.daram.bean.CategoryInfo;
import com.zalrolin.daram.bean.EpisodeData;
import com.zalrolin.daram.bean.LanguageInfo;
import com.zalrolin.daram.bean.LocalShortPlay;
import com.zalrolin.daram.bean.ShortPlay;
import com.zalrolin.daram.bean.TagInfo;
import com.zalrolin.daram.bean.UserEpisode;

import com.valnelia.app.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** HMDSDK's server-backed calls against the content server, with the catalog of stubs/server/data. */
@RunWith(HostRunner.class)
@Config(application = Application.class)
public class ServerCallsTest {
    @Test
    public void initAuthorisesLaterCallsAndAWrongSecretIsRefused() {
        Sdk.freshProcess();
        // Before any init there is no VOD app id, reported as -1.
        assertEquals(-1, HMDSDK.getVodAppId());
        assertTrue(Sdk.init("YOUR_APP_SECRET").get());
        // After init the app id is the one in the server's answer.
        assertEquals(1500012345, HMDSDK.getVodAppId());
        // One drama per page shows the first catalog entry, d1001.
        assertEquals(List.of("d1001"), vids(l -> HMDSDK.requestDramaList(1, 1, l)));

        AtomicReference<String> licence = new AtomicReference<>();
        HMDSDK.initLicenceVod((code, reason) -> licence.set(code + " " + reason));
        // Even after a successful init the licence call answers -1 here, with the reason shown.
        assertEquals("-1 licence refused: Tencent player SDK is not available", Sdk.await(licence));

        HMDSDK.ErrorInfo refused = Sdk.init("WRONG_SECRET").error();
        // A wrong secret is refused with 1001 and the server's message.
        assertEquals(1001, refused.getErrorCode());
        assertEquals("bad app credentials", refused.getMessage());
        // The refused init took the earlier token away.
        assertEquals(1000, dramas(l -> HMDSDK.requestDramaList(1, 1, l)).error().getErrorCode());
    }

    @Test
    public void anAnswerWithoutATokenFailsInit() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // An answer with code 200 but nothing in data, so there is no token.
            byte[] body = "{\"code\":200,\"data\":{}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The SDK's base URL comes from this property; finally restores it so later tests reach
        // the content server again.
        String baseUrl = System.getProperty("daram.baseUrl");
        System.setProperty("daram.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/sdk");
        try {
            // Reset after the property changes so the next init starts over against the redirected
            // URL.
            Sdk.freshProcess();
            // A successful answer without a token makes init fail with -4.
            assertEquals(-4, Sdk.init("YOUR_APP_SECRET").error().getErrorCode());
        } finally {
            System.setProperty("daram.baseUrl", baseUrl);
            server.stop(0);
        }
    }

    @Test
    public void aStoredTokenTheServerRefusesIsDroppedAndTheNextInitGetsANewOne() {
        Sdk.init();
        Application app = RuntimeEnvironment.getApplication();
        // The cache key the requester uses, so the token saved below replaces the one the first
        // init stored.
        String key = ShortPlayApi.getInstance().requester.paramMd5;
        // Today's stored token, which the server no longer honours.
        AccessTokenCache.saveAccessToken(app, key, "{\"code\":200,\"data\":{\"token\":\"revoked\"}}");
        // This init succeeds with the stored token even though the server no longer honours it.
        assertTrue(Sdk.init("YOUR_APP_SECRET").get());
        // The server refuses the token with 4000, and the check below shows the SDK dropped it
        // from the cache.
        assertEquals(4000, dramas(l -> HMDSDK.requestDramaList(1, 1, l)).error().getErrorCode());
        assertNull(AccessTokenCache.loadAccessToken(app, key));
        // With the cache empty, init asks the server again and later calls succeed.
        assertTrue(Sdk.init("YOUR_APP_SECRET").get());
        assertEquals(List.of("d1001"), vids(l -> HMDSDK.requestDramaList(1, 1, l)));
    }

    @Test
    public void rankedListsFollowPlaysAndLikesNewnessAndCollects() {
        Sdk.init();
        // Both languages, so the ranked lists mix the English dramas with the two Spanish ones
        // that the single-language check further down lists.
        HMDSDK.setContentLanguage(List.of("en", "es"));
        assertEquals(List.of("d1003", "d1001", "d2001", "d2002", "d1002", "d1004"),
                vids(l -> HMDSDK.requestPopularDramaList(1, 10, false, l)));
        assertEquals(List.of("d2002", "d1003", "d2001", "d1001", "d1002", "d1004"),
                vids(l -> HMDSDK.requestNewDramaList(1, 10, false, l)));
        // Page size 2 keeps the top two; unlike the plain list below, this result carries a full
        // description.
        List<ShortPlay> starred = dramas(l -> HMDSDK.requestMostStarredDramaList(1, 2, true, l)).get();
        assertEquals(List.of("d1002", "d2002"), vids(starred));
        assertEquals("A fake engagement turns real when the contract runs out.", starred.get(0).getDesc());
    }

    @Test
    public void dramaListsPageToTheEnd() {
        Sdk.init();
        List<ShortPlay> first = dramas(l -> HMDSDK.requestDramaList(1, 3, l)).get();
        assertEquals(List.of("d1001", "d1002", "d1003"), vids(first));
        // The plain list gives an empty description rather than null.
        assertEquals("", first.get(0).getDesc());
        assertEquals(List.of("d1004"), vids(l -> HMDSDK.requestDramaList(2, 3, l)));
        // Page 3 of size 3 over four dramas is past the end and succeeds with an empty list rather
        // than failing.
        assertEquals(List.of(), vids(l -> HMDSDK.requestDramaList(3, 3, l)));
        // The lite variant pages the same way.
        assertEquals(List.of("d1004"), vids(l -> HMDSDK.requestDramaListLite(2, 3, l)));
    }

    @Test
    public void listsByVidsTagsAndCategoriesKeepTheAskedOrder() {
        Sdk.init();
        // Results follow the order of the vids asked for, d1004 before d1001, not the catalog
        // order.
        assertEquals(List.of("d1004", "d1001"), vids(l -> HMDSDK.requestDramaListByVids(1, 10, List.of("d1004", "d1001"), l)));
        // Here too the result order differs from the catalog order, d1004 coming before d1003.
        assertEquals(List.of("d1001", "d1004", "d1003"),
                vids(l -> HMDSDK.requestDramaListByTagCodes(1, 10, List.of("identity_en", "revenge_en"), false, l)));
        assertEquals(List.of("d1003", "d1001", "d1004"),
                vids(l -> HMDSDK.requestDramaListByCategoryCodes(1, 10, List.of("thriller_en", "family_en"), false, l)));
    }

    @Test
    public void searchFindsByTitleAndByCriteria() {
        Sdk.init();
        // A title search for "e" with page size 2 returns the first two matches.
        assertEquals(List.of("d1002", "d1001"), vids(l -> HMDSDK.searchDramaList(1, 2, "e", 3, false, l)));
        SearchCriteriaRequestData criteria = new SearchCriteriaRequestData();
        // Category and tag together narrow the result to the one drama with both.
        criteria.setCategoryIds(List.of("family_en"));
        criteria.setTagIds(List.of("revenge_en"));
        assertEquals(List.of("d1004"), vids(l -> HMDSDK.searchDramaListByCriteria(criteria, l)));
    }

    @Test
    public void contentLanguageChangesWhatListsReturn() {
        Sdk.init();
        // freshProcess cleared the content language, so the defaults give the English keyword.
        assertEquals(List.of("en English", "es Español"), languages());
        assertEquals("Shadows of Harbor City", keyword());
        // The single-string setter yields a one-element language list.
        HMDSDK.setContentLanguage("es");
        assertEquals(List.of("es"), HMDSDK.getContentLanguage());
        assertEquals(List.of("d2001", "d2002"), vids(l -> HMDSDK.requestDramaList(1, 10, l)));
        assertEquals("Corazón en Subasta", keyword());
        // Categories follow the language too, listing only the Spanish codes.
        assertEquals(List.of("romance_es Romance", "drama_es Drama"), categories());
        HMDSDK.setContentLanguage(List.of("en", "es"));
        assertEquals(List.of("en", "es"), HMDSDK.getContentLanguage());
        // With both languages set, tags come from both: three English ones, then two Spanish ones.
        assertEquals(List.of("ceo_en Billionaire", "revenge_en Revenge", "identity_en Hidden Identity", "venganza_es Venganza",
                "amor_es Amor Prohibido"), tags());
    }

    @Test
    public void dramaByVidHasItsEpisodes() {
        Sdk.init();
        ShortPlay heir = drama("d1001").get();
        assertEquals("The Midnight Heir", heir.getTitle());
        assertEquals(5, heir.getEpisodes().size());
        EpisodeData second = heir.getDramaEpisodeByNumber(2);
        // Episode 2's file id, episode id and like count as held in the catalog.
        assertEquals(List.of("3877001001012", 100102, 95L), List.of(second.getFileId(), second.getId(), second.getTotalLikeCount()));
        // A blank vid fails with -10, an unknown vid with -4.
        assertEquals(-10, drama(" ").error().getErrorCode());
        assertEquals(-4, drama("d9999").error().getErrorCode());
    }

    @Test
    public void refreshReturnsTheAskedEpisodesInEachForm() {
        Sdk.init();
        // The three refresh forms: plain vids return every episode, three each here; a map picks
        // episodes per drama and returns them in episode order, so [3, 1] gives [1, 3]; a single
        // vid with a list picks from that drama.
        assertEquals(List.of("d1004[1, 2, 3]", "d1002[1, 2, 3]"), refreshed(l -> HMDSDK.refreshDramaList(List.of("d1004", "d1002"), l)));
        assertEquals(List.of("d1001[1, 3]"), refreshed(l -> HMDSDK.refreshDramaList(Map.of("d1001", List.of(3, 1)), l)));
        assertEquals(List.of("d2002[2]"), refreshed(l -> HMDSDK.refreshDramaList("d2002", List.of(2), l)));
        // An empty vid list is refused with -9.
        assertEquals(-9, dramas(l -> HMDSDK.refreshDramaList(List.of(), l)).error().getErrorCode());
    }

    @Test
    public void likesAndCollectsChangeTheServerAndTheLocalLibrary() {
        Sdk.init();
        ShortPlay contract = drama("d1002").get();
        // Collects the drama, likes episodes 2 and 3, and marks episode 3 played.
        assertTrue(action(l -> HMDSDK.setCollect(contract, true, l)).get());
        assertTrue(action(l -> HMDSDK.setLike(contract, 2, true, l)).get());
        assertTrue(action(l -> HMDSDK.setLike(contract, 3, true, l)).get());
        assertTrue(action(l -> HMDSDK.setPlayed(contract, 3, l)).get());

        ShortPlay now = drama("d1002").get();
        // Collect count and episode 2's like count each rose by one, from 540 and 22, the values
        // the undo below returns to.
        assertEquals(List.of(true, 541, true, 23L), List.of(now.isCollected(), now.getTotalCollectCount(),
                now.getDramaEpisodeByNumber(2).isLiked(), now.getDramaEpisodeByNumber(2).getTotalLikeCount()));
        // Page size 1 over two likes: the newest, episode 3, comes first, with hasMore true and a
        // count of 2.
        Sdk.Outcome<List<UserEpisode>> newest = userList(l -> HMDSDK.requestUserLikeList(1, 1, l));
        assertEquals(List.of("d1002 3"), episodes(newest.get()));
        assertEquals(List.of(true, 2), List.of(newest.hasMore, newest.count));
        Sdk.Outcome<List<UserEpisode>> last = userList(l -> HMDSDK.requestUserLikeList(2, 1, l));
        assertEquals(List.of("d1002 2"), episodes(last.get()));
        assertFalse(last.hasMore);
        // The collect shows with episode index -1, as expected here.
        assertEquals(List.of("d1002 -1"), episodes(userList(HMDSDK::requestUserCollectList).get()));
        // The SDK mirrors server likes and collects into the local library; local sorts its
        // output, so the order of rows does not matter.
        assertEquals(List.of("d1002 2", "d1002 3"), local(1));
        assertEquals(List.of("d1002"), local(2));

        // Undoing each change empties the server lists and the local library alike.
        assertTrue(action(l -> HMDSDK.setCollect(contract, false, l)).get());
        assertTrue(action(l -> HMDSDK.setLike(contract, 2, false, l)).get());
        assertTrue(action(l -> HMDSDK.setLike(contract, 3, false, l)).get());
        assertEquals(List.of(), userList(HMDSDK::requestUserLikeList).get());
        assertEquals(List.of(), userList(HMDSDK::requestUserCollectList).get());
        assertEquals(List.of(), local(1));
        assertEquals(List.of(), local(2));
        ShortPlay after = drama("d1002").get();
        assertEquals(List.of(false, 540, false, 22L), List.of(after.isCollected(), after.getTotalCollectCount(),
                after.getDramaEpisodeByNumber(2).isLiked(), after.getDramaEpisodeByNumber(2).getTotalLikeCount()));
    }

    @Test
    public void playLogReachesTheServerAsOneSessionFromStartToEnd() {
        Sdk.init();
        String fileId = "3877001004013";
        // A call with 1 at position 0 opens the session as PLAY_START; 50 later becomes
        // PLAY_PROGRESS_50.
        HMDSDK.logPlayInfo(fileId, 1, 0);
        HMDSDK.logPlayInfo(fileId, 1, 0);           // a repeated start: dropped
        HMDSDK.logPlayInfo(fileId, 50, 60_000);
        HMDSDK.logPlayInfo(fileId, 25, 70_000);     // progress going back: dropped
        // onStop ends the open session at the last accepted position, 60000, not the dropped
        // 70000.
        HMDSDK.onStop();
        // Events reach the server asynchronously, so wait until the end has arrived.
        Sdk.until(() -> played(fileId).stream().anyMatch(e -> e.startsWith("PLAY_END")));
        List<String> events = played(fileId);
        assertEquals(List.of("PLAY_START 0", "PLAY_PROGRESS_50 60000", "PLAY_END 60000"),
                events.stream().map(e -> e.substring(0, e.lastIndexOf(' '))).collect(toList()));
        // All three events share one session id.
        assertEquals(1, events.stream().map(e -> e.substring(e.lastIndexOf(' '))).distinct().count());
    }

    @Test
    public void aRequestWaitingForAThreadIsAnsweredThoughTheHeapIsCollectedMeanwhile() throws Exception {
        Sdk.init();
        // Every request thread busy: the list request waits in the queue while the heap is collected.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) DramaApiClient.getRequestExecutor();
        // One blocking task per core thread; busy counts each one in once it runs.
        CountDownLatch busy = new CountDownLatch(pool.getCorePoolSize()), release = new CountDownLatch(1);
        for (int i = 0; i < pool.getCorePoolSize(); i++) {
            pool.execute(() -> {
                busy.countDown();
                try { release.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            });
        }
        // Every core thread is now held until release opens.
        busy.await();
        Sdk.Outcome<List<ShortPlay>> list = dramas(l -> HMDSDK.requestDramaList(1, 1, l));
        // Collects the heap while the request waits, so its answer must not depend on anything
        // only weakly held.
        System.gc();
        // Frees the core threads so the waiting request can run.
        release.countDown();
        assertEquals(List.of("d1001"), vids(list.get()));
    }

    /** The play events the server holds for a file, as "action position session". */
    private static List<String> played(String fileId) {
        // Each event as "action position session", e.g. "PLAY_START 0" followed by the session id.
        return Sdk.SERVER.playEvents().stream().filter(e -> fileId.equals(e.get("fileId")))
                .map(e -> e.get("action") + " " + e.get("positionMs") + " " + e.get("sessionId")).collect(toList());
    }

    private static List<String> refreshed(Consumer<HMDSDK.DramaListResultListener> call) {
        // Each drama as its vid followed by its episode indexes, e.g. d1001[1, 3].
        return dramas(call).get().stream()
                .map(p -> p.getVid() + p.getEpisodes().stream().map(EpisodeData::getIndex).collect(toList())).collect(toList());
    }

    private static List<String> episodes(List<UserEpisode> list) {
        return list.stream().map(e -> e.getVid() + " " + e.getIndex()).collect(toList());
    }

    /** The local likes (1) as "vid episode" or collects (2) as vids, sorted. */
    private static List<String> local(int which) {
        // Reuses LocalLibraryTest.page, where 1 picks likes and 2 picks collects.
        return LocalLibraryTest.page(1, 10, which, null).stream()
                .map((LocalShortPlay p) -> which == 1 ? p.getVid() + " " + p.getLocalEpisode().getIndex() : p.getVid())
                .sorted().collect(toList());
    }

    private static String keyword() {
        Sdk.Outcome<String> o = new Sdk.Outcome<>();
        // The search keyword for the current content language, awaited through an Outcome.
        HMDSDK.requestSearchKeyword(new HMDSDK.SearchKeywordListener() {
            @Override public void onFail(HMDSDK.ErrorInfo e) { o.set(null, e); }
            @Override public void onSuccess(String keyword) { o.set(keyword, null); }
        });
        return o.get();
    }

    private static List<String> languages() {
        Sdk.Outcome<List<String>> o = new Sdk.Outcome<>();
        HMDSDK.requestLanguageList(new HMDSDK.LanguageListResultListener() {
            @Override public void onFail(HMDSDK.ErrorInfo e) { o.set(null, e); }
            @Override public void onSuccess(List<LanguageInfo> list) {
                // Each language as "code name", e.g. "en English".
                o.set(list.stream().map(i -> i.getLanguageCode() + " " + i.getLanguageName()).collect(toList()), null);
            }
        });
        return o.get();
    }

    private static List<String> categories() {
        Sdk.Outcome<List<String>> o = new Sdk.Outcome<>();
        HMDSDK.requestCategoryList(new HMDSDK.CategoryListResultListener() {
            @Override public void onFail(HMDSDK.ErrorInfo e) { o.set(null, e); }
            @Override public void onSuccess(List<CategoryInfo> list) {
                // Each category as "code name", e.g. "romance_es Romance".
                o.set(list.stream().map(i -> i.getCategoryCode() + " " + i.getCategoryNameLanguage()).collect(toList()), null);
            }
        });
        return o.get();
    }

    private static List<String> tags() {
        Sdk.Outcome<List<String>> o = new Sdk.Outcome<>();
        HMDSDK.requestTagList(new HMDSDK.TagListResultListener() {
            @Override public void onFail(HMDSDK.ErrorInfo e) { o.set(null, e); }
            @Override public void onSuccess(List<TagInfo> list) {
                // Each tag as "code name", e.g. "ceo_en Billionaire".
                o.set(list.stream().map(i -> i.getTagCode() + " " + i.getTagNameLanguage()).collect(toList()), null);
            }
        });
        return o.get();
    }
}
