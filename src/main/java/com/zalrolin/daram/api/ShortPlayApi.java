/*
 * Exposes the SDK's content queries and user actions as listener-based calls over one shared
 * DramaApiClient. Each public query passes a lambda that starts the network call into one of four
 * execute helpers. Each helper first checks that a context and init data are present, then gives
 * the request a callback that sends the raw ApiResult through handleResult and on to a deliver
 * step that shapes the success value. Until both context and initData are set, each query fails at
 * once with an error. Play log reporting bypasses the helpers and reports only a boolean.
 */
package com.zalrolin.daram.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalrolin.daram.HMDSDK;
import com.zalrolin.daram.api.requestdatas.LanguageRequestData;
import com.zalrolin.daram.api.requestdatas.PlaybackEventRequestData;
import com.zalrolin.daram.api.requestdatas.SearchCriteriaRequestData;
import com.zalrolin.daram.bean.EpisodeData;
import com.zalrolin.daram.bean.PageInfo;
import com.zalrolin.daram.bean.ShortPlay;
import com.zalrolin.daram.db.LocalLibraryDb;

import java.util.List;

public final class ShortPlayApi {
    /**
     * Lazily created singleton. It is volatile so that the double-checked lock in getInstance
     * publishes a fully built object.
     */
    public volatile static ShortPlayApi instance = null;
    /**
     * Filled from the init response by InitResultHandler. While it is null, every execute helper
     * rejects its request with code 1000.
     */
    public volatile RequestInfo initData;
    /**
     * A null context makes every execute helper fail with -5 before anything is sent.
     */
    public Context context;
    public final DramaApiClient requester;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Object lock = new Object();

    public ShortPlayApi() {
        this.requester = new DramaApiClient();
    }

    public static ShortPlayApi getInstance() {
        // The unlocked check skips synchronization once the instance exists. The second check
        // inside the lock stops two threads that both passed the first check from each building an
        // instance.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ShortPlayApi();
                }
            }
        }
        return instance;
    }

    /**
     * Starts a request whose success value is the whole response list. The context check runs
     * before the init check, so a missing context reports -5 even when init data is missing too.
     */
    public void executeRequest(java.util.function.Consumer<ApiResultCallback> requestStarter, java.util.function.Consumer<List> onSuccess, java.util.function.Consumer<HMDSDK.ErrorInfo> onError) {
        if (context == null) {
            onError.accept(new HMDSDK.ErrorInfo(-5, com.zalrolin.daram.ErrorMessages.getErrorMessage(-5)));
            return;
        }
        // Uses code 1000 with a fixed message instead of the shared message table that the -5 case
        // uses.
        if (initData == null) {
            onError.accept(new HMDSDK.ErrorInfo(1000, "SDK not initialized"));
            return;
        }
        // The starter receives an ApiResultCallback that routes the raw result through handleResult.
        // A null list arrives as an empty list.
        requestStarter.accept(callback -> handleResult(d -> deliverList(onSuccess, d), onError, callback));
    }

    /**
     * Works like executeRequest, but the success callback also gets a PageInfo built from the
     * response's paging fields.
     */
    public void executeWithPage(java.util.function.Consumer<ApiResultCallback> requestStarter, java.util.function.BiConsumer<List, PageInfo> onSuccess, java.util.function.Consumer<HMDSDK.ErrorInfo> onError) {
        if (context == null) {
            onError.accept(new HMDSDK.ErrorInfo(-5, com.zalrolin.daram.ErrorMessages.getErrorMessage(-5)));
            return;
        }
        if (initData == null) {
            onError.accept(new HMDSDK.ErrorInfo(1000, "SDK not initialized"));
            return;
        }
        requestStarter.accept(callback -> handleResult(d -> deliverListWithPage(onSuccess, d), onError, callback));
    }

    /**
     * Delivers only the first list element, cast unchecked to T. An empty or missing list goes to
     * onError as -4 instead of to onSuccess.
     */
    public <T> void executeWithCallbacks(java.util.function.Consumer<ApiResultCallback> requestStarter, java.util.function.Consumer<T> onSuccess, java.util.function.Consumer<HMDSDK.ErrorInfo> onError) {
        if (context == null) {
            onError.accept(new HMDSDK.ErrorInfo(-5, com.zalrolin.daram.ErrorMessages.getErrorMessage(-5)));
            return;
        }
        if (initData == null) {
            onError.accept(new HMDSDK.ErrorInfo(1000, "SDK not initialized"));
            return;
        }
        requestStarter.accept(callback -> handleResult(d -> deliverFirstItem(onError, onSuccess, d), onError, callback));
    }

    /**
     * For requests whose payload is not needed: any response that passes handleResult runs
     * onSuccess with no value.
     */
    public void executeAction(java.util.function.Consumer<ApiResultCallback> requestStarter, Runnable onSuccess, java.util.function.Consumer<HMDSDK.ErrorInfo> onError) {
        if (context == null) {
            onError.accept(new HMDSDK.ErrorInfo(-5, com.zalrolin.daram.ErrorMessages.getErrorMessage(-5)));
            return;
        }
        if (initData == null) {
            onError.accept(new HMDSDK.ErrorInfo(1000, "SDK not initialized"));
            return;
        }
        requestStarter.accept(callback -> handleResult(d -> onSuccess.run(), onError, callback));
    }

    /**
     * Unified callback result handler.
     * @param onSuccess Success callback (receives ResponseData)
     * @param onError Error callback
     * @param requestResult Raw ApiResult
     */
    public static void handleResult(java.util.function.Consumer<com.zalrolin.daram.api.ResponseData> onSuccess, java.util.function.Consumer<HMDSDK.ErrorInfo> onError, ApiResult requestResult) {
        // Two status levels are checked in order, first the transport code on ApiResult and then
        // the business code in ResponseData. Example: a result with code 0 whose data has code 5
        // and msg "x" reports ErrorInfo(5, "x").
        try {
            if (requestResult.code != 0) {
                onError.accept(new HMDSDK.ErrorInfo(requestResult.code, requestResult.message));
                return;
            }

            // The cast expects the client to have stored an ApiResponse in data. Any other type
            // throws ClassCastException, which the catch below turns into -2.
            com.zalrolin.daram.api.ApiResponse resp = (com.zalrolin.daram.api.ApiResponse) requestResult.data;
            com.zalrolin.daram.api.ResponseData data = resp != null ? resp.data : null;
            // A missing response or a missing data block counts as an empty reply, code -4.
            if (data == null) {
                onError.accept(new HMDSDK.ErrorInfo(-4, com.zalrolin.daram.ErrorMessages.getErrorMessage(-4)));
                return;
            }

            // Only the inner data code decides success here. The outer resp.code is not read,
            // whereas reportPlayLog also requires it to be 200.
            if (data.code == 0) {
                onSuccess.accept(data);
            } else {
                onError.accept(new HMDSDK.ErrorInfo(data.code, data.msg));
            }
        } catch (Throwable t) {
            // Catches anything thrown inside the try, including from the success callbacks run
            // there, and reports it as -2 with the throwable's message.
            onError.accept(new HMDSDK.ErrorInfo(-2, t.getMessage()));
        }
    }

    /**
     * The raw list is assigned to List<T> without a check, so a wrong T only fails when the
     * listener uses the element.
     */
    public static <T> void deliverFirstItem(java.util.function.Consumer<HMDSDK.ErrorInfo> onError, java.util.function.Consumer<T> onSuccess, ResponseData d) {
        java.util.List<T> list = d.list != null ? d.list : new java.util.ArrayList<>();
        if (list.isEmpty()) {
            onError.accept(new HMDSDK.ErrorInfo(-4, com.zalrolin.daram.ErrorMessages.getErrorMessage(-4)));
            return;
        }
        onSuccess.accept(list.get(0));
    }

    /**
     * A null list becomes a new empty list, so listeners never receive null.
     */
    public static void deliverList(java.util.function.Consumer<List> onSuccess, com.zalrolin.daram.api.ResponseData d) {
        java.util.List list = d.list != null ? d.list : new java.util.ArrayList<>();
        onSuccess.accept(list);
    }

    /**
     * Example: total 23, size 10, current 2 and pages 3 become PageInfo(23, 10, 2, 3), passed
     * along with the list.
     */
    public static void deliverListWithPage(java.util.function.BiConsumer<List, PageInfo> onSuccess, com.zalrolin.daram.api.ResponseData d) {
        java.util.List list = d.list != null ? d.list : new java.util.ArrayList<>();
        // pages is an int in ResponseData and is handed to PageInfo as is.
        PageInfo pageInfo = new PageInfo(d.total, d.size, d.current, d.pages);
        onSuccess.accept(list, pageInfo);
    }

    // ===================== SDK capability wrapping =====================
    /** Query category list. */
    public void requestCategoryList(final HMDSDK.CategoryListResultListener listener) {
        // The dictionary queries pass the listener's success and fail methods straight through, so
        // results arrive as the raw response list.
        executeRequest(cb -> requester.getCategory(cb), listener::onSuccess, listener::onFail);
    }

    /** Query tag list. */
    public void requestTagList(final HMDSDK.TagListResultListener listener) {
        executeRequest(cb -> requester.getTagList(cb), listener::onSuccess, listener::onFail);
    }

    /** Query language list. */
    public void requestLanguageList(final HMDSDK.LanguageListResultListener listener) {
        executeRequest(cb -> requester.getLanguageList(cb), listener::onSuccess, listener::onFail);
    }

    /** Like / collect action by vid; no local update and no episode id lookup. */
    public void sendUserActionByVid(String vid, int episodeIndex, int actionType, int status, final HMDSDK.ActionResultListener listener) {
        // The episode id is always -1 here, and the local library is never touched.
        executeAction(
                cb -> requester.sendUserAction(vid, episodeIndex, -1, actionType, status, cb),
                listener::onSuccess,
                err -> listener.onFail(err)
        );
    }

    /** Like / collect action. Updates the local library first, then reports to the server. */
    public void sendUserAction(ShortPlay shortPlay, int episodeIndex, int actionType, int status, final HMDSDK.ActionResultListener listener) {
        // The local library is written before the request is sent and is left as written whatever
        // the server replies.
        LocalLibraryDb db = LocalLibraryDb.getInstance();
        // actionType 1 maps status 1 to collected and any other status to not collected, and
        // actionType 2 does the same for liked. Other action types skip the local update.
        if (db != null && actionType == 1) { // collection
            boolean collected = status == 1;
            db.setCollected(shortPlay, collected);
        } else if (db != null && actionType == 2) { // like
            boolean liked = status == 1;
            // -1 marks an unknown position. It ends as 0 unless a liked episode has a positive
            // play position. Example: liking episode 3 with position 42000 stores 42000, and
            // unliking stores 0.
            long position = -1L;
            if (liked) {
                EpisodeData episode = shortPlay.getDramaEpisodeByNumber(episodeIndex);
                if (episode != null && episode.getPlayDurationPosi() > 0) {
                    position = (long) episode.getPlayDurationPosi();
                }
            } else {
                position = 0L;
            }
            // Clamps the -1 marker so the library never receives a negative position.
            if (position < 0) position = 0L;
            db.setLike(shortPlay, episodeIndex, liked, position);
        }
        int episodeId = -1;
        // The episode id comes from the first episode whose getIndex equals episodeIndex. No
        // match, or an index of 0 or below, sends -1.
        if (episodeIndex > 0) { // only look up when index valid
            java.util.List<com.zalrolin.daram.bean.EpisodeData> eps = shortPlay.getEpisodes();
            if (eps != null && !eps.isEmpty()) {
                for (com.zalrolin.daram.bean.EpisodeData e : eps) {
                    if (e != null && e.getIndex() == episodeIndex) {
                        episodeId = e.getId();
                        break;
                    }
                }
            }
        }
        final int finalEpisodeId = episodeId; // closure variable
        executeAction(
                cb -> requester.sendUserAction(shortPlay.getVid(), episodeIndex, finalEpisodeId, actionType, status, cb),
                () -> listener.onSuccess(),
                err -> listener.onFail(err)
        );
    }

    /** Query short play list (default). */
    public void requestDramaList(int pageNo, int pageSize, boolean needDescription, final HMDSDK.DramaListResultListener listener) {
        // A true needDescription is sent as 0 and false as 1. The same mapping is
        // used by every list query that takes the flag.
        executeRequest(
                cb -> requester.fetchDefaultDramas(
                        pageNo, pageSize,
                        null, null, null,
                        0, needDescription ? 0 : 1,
                        "requestDramaList", cb
                ),
                listener::onSuccess, listener::onFail
        );
    }

    /** Query short plays lite. */
    public void requestDramaListLite(int pageNo, int pageSize, final HMDSDK.DramaListResultListener listener) {
        // Always sends 1 as the description flag, the value the other list queries send when
        // needDescription is false, and uses type 0 like requestDramaList.
        executeRequest(
                cb -> requester.fetchDefaultDramas(pageNo, pageSize, null, null, null, 0, 1, "requestDramaListLite", cb),
                listener::onSuccess, listener::onFail
        );
    }

    /** Query short plays by vid list. */
    public void requestDramaListByVids(int pageNo, int pageSize, java.util.List<String> vids, final HMDSDK.DramaListResultListener listener) {
        // Sends the vids with type 1 and flag 0, the value the other list queries send when
        // descriptions are wanted.
        executeRequest(
                cb -> requester.fetchDefaultDramas(pageNo, pageSize, vids, null, null, 1, 0, "requestDramaListByVids", cb),
                listener::onSuccess, listener::onFail
        );
    }

    /** Query short plays by category codes. */
    public void requestDramaListByCategoryCodes(int pageNo, int pageSize, java.util.List<String> codes, boolean needDescription, final HMDSDK.DramaListResultListener listener) {
        // Type 1 with the codes in the category slot. The tag query below uses the same type with
        // the codes in the next slot.
        executeRequest(
                cb -> requester.fetchDefaultDramas(
                        pageNo, pageSize,
                        null,
                        codes,
                        null,
                        1,
                        needDescription ? 0 : 1,
                        "requestDramaListByCategoryCodes",
                        cb
                ),
                listener::onSuccess, listener::onFail
        );
    }

    /** Query short plays by tag codes. */
    public void requestDramaListByTagCodes(int pageNo, int pageSize, java.util.List<String> codes, boolean needDescription, final HMDSDK.DramaListResultListener listener) {
        executeRequest(
                cb -> requester.fetchDefaultDramas(
                        pageNo, pageSize,
                        null,
                        null,
                        codes,
                        1,
                        needDescription ? 0 : 1,
                        "requestDramaListByTagCodes",
                        cb
                ),
                listener::onSuccess, listener::onFail
        );
    }

    /** Query popular shows. */
    public void requestPopularDramaList(int pageNo, int pageSize, boolean needDescription, final HMDSDK.DramaListResultListener listener) {
        // The popular, newest and most-starred queries differ only in the type value sent: 2, 4
        // and 3 respectively.
        executeRequest(
                cb -> requester.fetchDefaultDramas(
                        pageNo, pageSize,
                        null,
                        null,
                        null,
                        2,
                        needDescription ? 0 : 1,
                        "requestPopularDramaList",
                        cb
                ),
                listener::onSuccess, listener::onFail
        );
    }

    /** Query newest shows. */
    public void requestNewDramaList(int pageNo, int pageSize, boolean needDescription, final HMDSDK.DramaListResultListener listener) {
        executeRequest(
                cb -> requester.fetchDefaultDramas(
                        pageNo, pageSize,
                        null,
                        null,
                        null,
                        4,
                        needDescription ? 0 : 1,
                        "requestNewDramaList",
                        cb
                ),
                listener::onSuccess, listener::onFail
        );
    }

    /** Query most collected shows. */
    public void requestMostStarredDramaList(int pageNo, int pageSize, boolean needDescription, final HMDSDK.DramaListResultListener listener) {
        executeRequest(
                cb -> requester.fetchDefaultDramas(
                        pageNo, pageSize,
                        null,
                        null,
                        null,
                        3,
                        needDescription ? 0 : 1,
                        "requestMostStarredDramaList",
                        cb
                ),
                listener::onSuccess, listener::onFail
        );
    }

    /** Search short plays. */
    public void requestDramaListByKeyword(int pageNo, int pageSize, String keyword, int sortType, boolean needDescription, final HMDSDK.DramaListResultListener listener) {
        // needDescription is passed on as a boolean, unlike the fetchDefaultDramas queries that
        // turn it into 0 or 1.
        executeRequest(
                cb -> requester.searchDramas(pageNo, pageSize, keyword, sortType, needDescription, cb),
                listener::onSuccess, listener::onFail
        );
    }

    /** Search short plays by criteria. */
    public void requestDramaListByCriteria(SearchCriteriaRequestData requestData, final HMDSDK.DramaListResultListener listener) {
        executeRequest(
                cb -> requester.searchDramasByCriteria(requestData, cb),
                listener::onSuccess, listener::onFail
        );
    }

    /** Query single short play by vid. */
    public void requestDramaByVid(String vid, final HMDSDK.DramaDetailResultListener listener) {
        // Checked before the shared helper, so a blank vid fails with -10 without a network call,
        // even before the init check.
        if (vid == null || vid.trim().isEmpty()) {
            listener.onFail(new HMDSDK.ErrorInfo(-10, "vid cannot be null or empty"));
            return;
        }
        java.util.List<String> vids = new java.util.ArrayList<>();
        vids.add(vid);
        // Asks for page 1 of size 1 filtered to this one vid and hands the first item to the
        // listener. An empty result is -4.
        executeWithCallbacks(
                cb -> requester.fetchDefaultDramas(1, 1, vids, null, null, 1, 0, "requestDramaByVid", cb),
                listener::onSuccess, listener::onFail
        );
    }

    /** Refresh dramas by id list. */
    public void requestDramaListByQuery(java.util.List<com.zalrolin.daram.api.requestdatas.DramaRefreshItem> ids, final HMDSDK.DramaListResultListener listener) {
        executeRequest(
                cb -> requester.refreshDramaList(ids, cb),
                listener::onSuccess, listener::onFail
        );
    }

    /** Report playback event. */
    public void reportPlayLog(PlaybackEventRequestData req, ResultCallback callback) {
        // Unlike the execute helpers, this reports no error object. It logs the missing state and
        // passes false, and the callback may be null.
        if (context == null || initData == null) {
            com.zalrolin.daram.util.Logger.warn(
                    "reportPlayLog ignored: SDK not inited "
                            + "(applicationContext=" + (context != null)
                            + ", initData=" + (initData != null) + ")");
            if (callback != null)
                callback.onResult(false);
            return;
        }
        // Success needs three levels to pass: transport code 0, ApiResponse code 200 and
        // ResponseData code 0. Any other case is logged and reported as false.
        requester.logPlay(req, result -> {
            boolean success = false;
            try {
                if (result != null && result.code == 0) {
                    com.zalrolin.daram.api.ApiResponse resp = (com.zalrolin.daram.api.ApiResponse) result.data;
                    if (resp != null && resp.code == 200) {
                        com.zalrolin.daram.api.ResponseData data = resp.data;
                        success = (data != null && data.code == 0);
                        if (success) {
                            com.zalrolin.daram.util.Logger.info("reportPlayLog success: action=" + req.action + " fileId=" + req.fileId);
                        } else {
                            com.zalrolin.daram.util.Logger.warn("reportPlayLog dataCode != 0: " + (data != null ? data.code : "data null") + " dataMsg=" + (data != null ? data.msg : ""));
                        }
                    } else {
                        com.zalrolin.daram.util.Logger.warn("reportPlayLog resp code != 200: " + (resp != null ? resp.code : "apiResp null"));
                    }
                } else {
                    com.zalrolin.daram.util.Logger.warn("reportPlayLog request failed: " + (result != null ? result.message : "result null"));
                }
            } catch (Throwable t) {
                Log.e("HMDLog", "reportPlayLog callback exception: " + t.getMessage());
            }
            // Sits outside the try, so the callback is called once per logPlay reply whatever
            // happened above.
            if (callback != null)
                callback.onResult(success);
        });
    }

    /** Query user like/favorite episode list (paged). */
    public void requestUserEpisodeList(boolean isFavorite, int startPageNo, int pageSize, final HMDSDK.UserEpisodeListResultListener listener) {
        // Non-positive page numbers become 1 and non-positive sizes become 50. Example:
        // startPageNo 0 and pageSize -5 request page 1 with 50 items.
        final int finalStart = startPageNo <= 0 ? 1 : startPageNo;
        final int finalSize = pageSize <= 0 ? 50 : pageSize;
        executeWithPage(
                cb -> {
                    DramaApiClient r = this.requester;
                    // A true isFavorite fetches the favorite list, and false fetches the like
                    // list.
                    if (isFavorite) {
                        r.fetchFavList(finalStart, finalSize, cb);
                    } else {
                        r.fetchLikeList(finalStart, finalSize, cb);
                    }
                },
                (dramaList, pageInfo) -> {
                    // The list goes to onSuccess before the paging info goes to onPageInfo. Only
                    // hasNextPage and total are passed on.
                    listener.onSuccess(dramaList);
                    listener.onPageInfo(pageInfo.hasNextPage(), pageInfo.getTotal());
                },
                listener::onFail
        );
    }

    /** Query search keywords. */
    public void requestSearchKeywords(final HMDSDK.SearchKeywordListener listener) {
        // Sends a freshly constructed LanguageRequestData. Only the first element of the reply
        // list reaches the listener, and an empty reply is -4.
        LanguageRequestData req = new LanguageRequestData();
        executeWithCallbacks(cb -> requester.fetchSearchKeywords(req, cb), listener::onSuccess, listener::onFail);
    }
}
