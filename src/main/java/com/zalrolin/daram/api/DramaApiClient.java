/*
 * Client for a short-drama content API. init obtains an access token on a pool thread, either
 * reusing a cached token response or calling getAccessToken, and stores the session fields config,
 * appContext, token, uid and paramMd5. Every later call reads those fields. Each call then goes
 * through enqueueRequest: it is refused with code 1000 until init has set a non-empty token, and
 * otherwise runs executeRequest on a thread pool. executeRequest builds the JSON body, signs it
 * into headers, POSTs it, parses the reply with a per-endpoint resolver and posts one ApiResult to
 * the main thread. The static parsers map the shared envelope {code, msg, data:{dataCode, dataMsg,
 * records...}} into ApiResponse or ResponseEnvelope objects.
 */
package com.zalrolin.daram.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalrolin.daram.ErrorMessages;
import com.zalrolin.daram.HMDSDK;
import com.zalrolin.daram.api.requestdatas.ActionRequestData;
import com.zalrolin.daram.api.requestdatas.ContentLanguageRequestData;
import com.zalrolin.daram.api.requestdatas.DramaListRequestData;
import com.zalrolin.daram.api.requestdatas.DramaRefreshItem;
import com.zalrolin.daram.api.requestdatas.DramaRefreshRequestData;
import com.zalrolin.daram.api.requestdatas.EmptyRequestData;
import com.zalrolin.daram.api.requestdatas.LanguageRequestData;
import com.zalrolin.daram.api.requestdatas.PageRequestData;
import com.zalrolin.daram.api.requestdatas.ParamChecksumRequestData;
import com.zalrolin.daram.api.requestdatas.PlaybackEventRequestData;
import com.zalrolin.daram.api.requestdatas.SearchCriteriaRequestData;
import com.zalrolin.daram.bean.CategoryInfo;
import com.zalrolin.daram.bean.LanguageInfo;
import com.zalrolin.daram.bean.ShortPlay;
import com.zalrolin.daram.bean.TagInfo;
import com.zalrolin.daram.bean.UserEpisode;
import com.zalrolin.daram.common.SdkConfig;
import com.zalrolin.daram.util.BodyResult;
import com.zalrolin.daram.util.CommonUtils;
import com.zalrolin.daram.util.HttpClient;
import com.zalrolin.daram.util.HttpException;
import com.zalrolin.daram.util.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instance holds the session state that init writes and every request reads. The executors and
 * main-thread handler are static, so all instances share them.
 */
public final class DramaApiClient implements RequestObserver {
    /**
     * Fixed at construction, and every endpoint path is appended to it, for example baseUrl +
     * "/sdk/app/getTagList".
     */
    public final String baseUrl;
    /**
     * Keeps two inits from overlapping. init sets it with compareAndSet. runInit clears it on
     * every exit through its finally block, and init clears it when the pool rejects the task.
     */
    public final AtomicBoolean initializing = new AtomicBoolean(false);
    /**
     * Null until the first init. enqueueRequest refuses calls while it is null, and
     * addSignedHeaders reads the appId and app secret from it.
     */
    public volatile HMDSDK.Config config = null;
    public volatile Context appContext;
    /**
     * init resets this to empty and only runInit sets a real value. Because of the reset, requests
     * made during a re-init are refused as not inited.
     */
    public volatile String token = "";
    /**
     * The trimmed config uid, or the device id when the config uid is blank. It is sent as the uid
     * header and is part of the list-cache key.
     */
    public volatile String uid;
    /**
     * md5 of uid + appId + appSecret + package name. It keys the token cache and the init call
     * counts, so changing any of the four selects a different cached token.
     */
    public volatile String paramMd5;

    public static final int corePoolSize;
    public static final int maxPoolSize;
    public static final AtomicInteger threadCounter = new AtomicInteger(1);

    /**
     * Bound to the main looper, so every onResult posted through postResult runs on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily by getRequestExecutor. The field is volatile so the double-checked locking
     * there publishes a fully built pool.
     */
    public static volatile ThreadPoolExecutor requestExecutor;

    /**
     * Created lazily in logPlay. It runs one thread over an unbounded queue, so play-log tasks run
     * one at a time in submit order and are never rejected for capacity.
     */
    public static volatile ThreadPoolExecutor logExecutor;


    /**
     * Double-checked lazy creation of the shared request pool. The pool runs core threads first,
     * then queues up to 50 tasks, then adds threads up to maxPoolSize. Beyond that, execute throws
     * RejectedExecutionException, which callers turn into code -1 "SDK busy". Example with 8 CPUs:
     * core 4, max 8, so 4 + 50 + 4 = 58 tasks can be in flight before the next one is rejected.
     */
    public static ExecutorService getRequestExecutor() {
        if (requestExecutor == null) {
            synchronized (DramaApiClient.class) {
                if (requestExecutor == null) {
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(
                            corePoolSize,
                            maxPoolSize,
                            60L, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<>(50),
                            new DramaThreadFactory()
                    );
                    // Idle core threads also exit after 60 seconds, so the pool can shrink to zero
                    // threads when the app makes no calls.
                    executor.allowCoreThreadTimeOut(true);
                    // The field is written only after the pool is fully configured, so a thread
                    // that skips the lock still sees a finished executor.
                    requestExecutor = executor;
                }
            }
        }
        return requestExecutor;
    }

    static {
        int cpuCount = Runtime.getRuntime().availableProcessors();
        // Clamps the core size to the range 2..4, and maxPoolSize doubles it. Examples: 1 CPU
        // gives core 2 / max 4, 3 CPUs give 3 / 6, 16 CPUs give 4 / 8.
        corePoolSize = Math.max(2, Math.min(cpuCount, 4));
        maxPoolSize = corePoolSize * 2;
    }

    public DramaApiClient() {
        // The system property daram.baseUrl points the SDK at another server, such as a local one.
        this.baseUrl = System.getProperty("daram.baseUrl", "https://developer.shortdrama.example/sdk");
    }

    /**
     * Returns at once, and the outcome arrives later through postResult on the main thread.
     * context must be non-null because getApplicationContext is called on it.
     */
    public void init(Context context, HMDSDK.Config config, InitResultHandler resultHandler) {
        // A second init while one is running gets -1 "SDK is initializing" and leaves the running
        // init's state untouched.
        if (!initializing.compareAndSet(false, true)) {
            Logger.log("SDK init isIniting");
            if (resultHandler != null) {
                ApiResult result = new ApiResult();
                result.code = -1;
                result.message = "SDK is initializing";
                postResult(resultHandler, result);
            }
            return;
        }
        // Session fields are reset before the task is queued. Any request enqueued from here until
        // runInit stores a token therefore sees an empty token and gets code 1000.
        this.config = config;
        appContext = context.getApplicationContext();
        // Started before runInit runs, because runInit reads ForegroundTracker's foregroundCount
        // to classify this call.
        ForegroundTracker.start(appContext);
        paramMd5 = null;
        token = "";
        uid = null;
        try {
            // The queued task holds the handler until it runs: nothing else holds the handler
            // HMDSDK passes, so held weakly, a garbage collection dropped the init unanswered.
            getRequestExecutor().execute(() -> runInit(new WeakReference<>(resultHandler), config));
        } catch (RejectedExecutionException e) {
            // The flag is released on rejection so a later init can try again. No session fields
            // are restored, so the client stays in the not-inited state.
            Log.e("HMDLog", "SDK task rejected (queue full): ".concat("init"));
            initializing.set(false);
            if (resultHandler != null) {
                ApiResult result = new ApiResult();
                result.code = -1;
                result.message = "SDK busy, request rejected";
                postResult(resultHandler, result);
            }
        }
    }

    /**
     * Runs on a request-pool thread. It resolves uid and paramMd5, reuses a cached token when it
     * can, and otherwise calls getAccessToken. It posts one result.
     */
    public void runInit(WeakReference<ApiResultCallback> handlerRef, HMDSDK.Config config) {
        try {
            // If the handler is gone, runInit returns without posting anything. The finally block
            // still clears the initializing flag.
            ApiResultCallback resultHandler = handlerRef.get();
            if (resultHandler == null) {
                Logger.log("SDK init callback is null, request cancelled");
                return;
            }
            // A null or whitespace-only uid falls back to the device id. Otherwise the value is
            // trimmed, so " u1 " and "u1" give the same uid and the same paramMd5.
            String uid = config.getUid();
            if (uid == null || uid.trim().isEmpty()) {
                uid = CommonUtils.getDeviceId(appContext);
            } else {
                uid = uid.trim();
            }
            this.uid = uid;
            Logger.log("SDK init uid ="+uid);
            // Missing parts become empty strings and are concatenated without separators. For
            // example, uid "u1", appId "a", secret "s" and package "p" hash the text "u1asp".
            String pkgName = appContext.getPackageName() != null ? appContext.getPackageName() : "";
            String appId = config.getAppId() != null ? config.getAppId() : "";
            String appSecret = config.getAppSecret() != null ? config.getAppSecret() : "";
            paramMd5 = CommonUtils.md5(uid + appId + appSecret + pkgName);
            Logger.log("SDK init paramMd5 ="+paramMd5);
            // The call counts as foreground when ForegroundTracker's foregroundCount is above
            // zero. The resulting counts go to the server as fCount and bCount.
            boolean initInForeground = ForegroundTracker.INSTANCE.foregroundCount > 0;
            // Counted before the cache check, so every init is recorded, including ones that end
            // up reusing a cached token.
            CallCounts initCounts = AccessTokenCache.recordInitCall(appContext, paramMd5, initInForeground);
            Logger.log("SDK init call stats foreground=" + initInForeground
                    + " fg=" + initCounts.foreground + " bg=" + initCounts.background);

            // The cache holds the whole response body stored by saveAccessToken below. It is
            // parsed with the same parseTokenResponse as a fresh reply.
            String cachedJson = AccessTokenCache.loadAccessToken(appContext, paramMd5);
            if (cachedJson != null) {
                ResponseEnvelope cachedResponse = parseTokenResponse(cachedJson);
                String cachedToken = null;
                RequestInfo cachedPayload;
                if (cachedResponse != null && (cachedPayload = cachedResponse.payload) != null) {
                    cachedToken = cachedPayload.token;
                }
                // A cached entry is reused only when its stored code is 200 and its token is
                // non-empty. Any other cached entry is cleared and a fresh token is requested.
                if (cachedResponse != null && cachedResponse.code == 200 && cachedToken != null && !cachedToken.isEmpty()) {
                    this.token = cachedToken;
                    RequestInfo cachedSettings = cachedResponse.payload;
                    boolean enabled = true;
                    long ttl = 0L;
                    if (cachedSettings != null) {
                        enabled = cachedSettings.localCacheEnabled;
                        ttl = cachedSettings.localCacheTtl;
                    }
                    // Replays the list-cache settings that came with the cached token, because no
                    // new server response supplies them on this path.
                    AccessTokenCache.setListCacheConfig(appContext, enabled, ttl);
                    Logger.log("SDK init use local token, skip getAccessToken");
                    ApiResult result = new ApiResult();
                    result.code = 0;
                    result.data = cachedResponse;
                    // Cleared before posting, so a callback that calls init again is not refused
                    // as already initializing.
                    initializing.set(false);
                    postResult(resultHandler, result);
                    return;
                }
                AccessTokenCache.clearAccessToken(appContext);
            }

            // Sends paramMd5 together with the foreground and background init counts recorded
            // above.
            ParamChecksumRequestData paramChecksumRequest = new ParamChecksumRequestData();
            paramChecksumRequest.paramMd5 = paramMd5;
            paramChecksumRequest.fCount = initCounts.foreground;
            paramChecksumRequest.bCount = initCounts.background;
            ApiRequest requestBody = new ApiRequest(DeviceInfo.fromContext(appContext), paramChecksumRequest);
            String jsonBody = requestBody.toJsonString();
            HashMap<String, String> headers = new HashMap<>();
            // The signature covers this exact jsonBody string, so the same string must be what is
            // posted. The token header is empty here because init reset token.
            addSignedHeaders(jsonBody, "/sdk/app/getAccessToken", headers);
            String url = baseUrl + "/sdk/app/getAccessToken";
            String responseStr = HttpClient.postJson(url, jsonBody, headers);

            // A null envelope means the body was empty or not JSON. It falls through to the error
            // branch below as code -3.
            ResponseEnvelope responseEnvelope = parseTokenResponse(responseStr);
            if (responseEnvelope != null && responseEnvelope.code == 200) {
                RequestInfo payload = responseEnvelope.payload;
                if (payload != null && payload.token != null && !payload.token.isEmpty()) {
                    this.token = payload.token;
                    // Only a response with a non-empty token gets here and is persisted.
                    AccessTokenCache.saveAccessToken(appContext, paramMd5, responseStr);
                    AccessTokenCache.setListCacheConfig(appContext, payload.localCacheEnabled, payload.localCacheTtl);
                    ApiResult result = new ApiResult();
                    result.code = 0;
                    result.data = responseEnvelope;
                    initializing.set(false);
                    postResult(resultHandler, result);
                    return;
                }
                // Code 200 with no data object, or one without a token, is reported as -4.
                ApiResult result = ApiResult.of(-4, ErrorMessages.getErrorMessage(-4));
                initializing.set(false);
                postResult(resultHandler, result);
                return;
            }

            // Error code precedence: a non-zero dataCode (held in payload.dataCode) wins, then the
            // top-level code, then -3 when the body was not parseable JSON. For example,
            // {"code":500,"data":{"dataCode":1002}} gives 1002.
            int code = (responseEnvelope != null && responseEnvelope.payload != null && responseEnvelope.payload.dataCode != 0)
                    ? responseEnvelope.payload.dataCode
                    : (responseEnvelope != null ? responseEnvelope.code : -3);
            // Message fallback order: the top-level msg, then payload.dataMsg, then ErrorMessages
            // for the chosen code. An empty string or the literal text "null" counts as missing at
            // each step.
            String msg = responseEnvelope != null ? responseEnvelope.message : null;
            if (msg == null || msg.isEmpty() || msg.equals("null")) {
                if (responseEnvelope != null && responseEnvelope.payload != null) {
                    msg = responseEnvelope.payload.dataMsg;
                }
                if (msg == null || msg.isEmpty() || msg.equals("null")) {
                    msg = ErrorMessages.getErrorMessage(code);
                }
            }
            ApiResult result = ApiResult.of(code, msg);
            initializing.set(false);
            postResult(resultHandler, result);
        } catch (HttpException e) {
            Log.e("HMDLog", "SDK init network error: " + e.getMessage());
            String errorMsg = "HTTP " + e.statusCode + " " + e.statusMessage;
            ApiResultCallback callback = handlerRef.get();
            if (callback != null) {
                ApiResult result = ApiResult.of(-7, errorMsg);
                initializing.set(false);
                postResult(callback, result);
            }
        } catch (IOException e) {
            Log.e("HMDLog", "SDK init io error: " + e.getMessage());
            ApiResultCallback callback = handlerRef.get();
            if (callback != null) {
                String errorMsg = e.getMessage() != null ? e.getMessage() : ErrorMessages.getErrorMessage(-7);
                ApiResult result = ApiResult.of(-7, errorMsg);
                initializing.set(false);
                postResult(callback, result);
            }
        } catch (Throwable t) {
            Log.e("HMDLog", "SDK init exception: " + t.getMessage());
            ApiResultCallback callback = handlerRef.get();
            if (callback != null) {
                String errorMsg = t.getMessage() != null ? t.getMessage() : ErrorMessages.getErrorMessage(-2);
                ApiResult result = ApiResult.of(-2, errorMsg);
                initializing.set(false);
                postResult(callback, result);
            }
        } finally {
            // Runs on every exit, including the early return when the handler was already gone, so
            // a failed or cancelled init never leaves later inits blocked.
            initializing.set(false);
        }
    }

    /**
     * Language list request. It does not use the list cache, and each record becomes a
     * LanguageInfo.
     */
    @Override
    public void getLanguageList(ApiResultCallback callback) {
        // The body is built lazily on the pool thread, so the DeviceInfo read happens off the
        // caller's thread and after the session check.
        Supplier<String> bodyGenerator = () -> {
            EmptyRequestData requestData = new EmptyRequestData();
            ApiRequest requestBody = new ApiRequest(DeviceInfo.fromContext(appContext), requestData);
            return requestBody.toJsonString();
        };
        enqueueRequest(getRequestExecutor(), "/sdk/app/getLanguageList", bodyGenerator, DramaApiClient::parseLanguageList, "getLanguageList", false, callback);
    }

    /**
     * Category list request. Its body sends the configured content languages, and each record
     * becomes a CategoryInfo.
     */
    @Override
    public void getCategory(ApiResultCallback callback) {
        Supplier<String> bodyGenerator = this::buildCategoryBody;
        enqueueRequest(getRequestExecutor(), "/sdk/app/getCategoryList", bodyGenerator, DramaApiClient::parseCategoryList, "getCategory", false, callback);
    }

    /**
     * Tag list request. It has the same body shape as getCategory, and each record becomes a
     * TagInfo.
     */
    @Override
    public void getTagList(ApiResultCallback callback) {
        Supplier<String> bodyGenerator = this::buildTagListBody;
        enqueueRequest(getRequestExecutor(), "/sdk/app/getTagList", bodyGenerator, DramaApiClient::parseTagList, "getTagList", false, callback);
    }

    /**
     * A null callback is dropped silently. Otherwise onResult is always posted, never run inline,
     * even when the caller is already on the main thread.
     */
    public static void postResult(ApiResultCallback callback, ApiResult result) {
        if (callback == null) {
            return; // No callback, skip posting
        }
        mainHandler.post(() -> callback.onResult(result));
    }

    /**
     * Changes the caller's request object: a blank language is replaced with the first configured
     * language, or "en" when none are configured. For example, languages ["ko","en"] with language
     * " " sends "ko".
     */
    public String buildKeywordsBody(LanguageRequestData requestData) {
        String language = requestData.language;
        if (language == null || language.trim().isEmpty()) {
            List<String> languages = SdkConfig.languages;
            requestData.setLanguage((languages != null && !languages.isEmpty()) ? languages.get(0) : "en");
        }
        ApiRequest requestBody = new ApiRequest(DeviceInfo.fromContext(appContext), requestData);
        return requestBody.toJsonString();
    }

    public String buildCategoryBody() {
        List<String> languages = SdkConfig.languages;
        // Joins the configured languages with commas, so ["en","ko"] gives "en,ko", and an empty
        // list gives "en". A null list throws here, which executeRequest reports as a -2
        // body-generation failure.
        String contentLanguages = languages.isEmpty() ? "en" : String.join(",", languages);
        ContentLanguageRequestData requestData = new ContentLanguageRequestData();
        requestData.contentLanguages = contentLanguages;
        ApiRequest requestBody = new ApiRequest(DeviceInfo.fromContext(appContext), requestData);
        return requestBody.toJsonString();
    }

    public String buildTagListBody() {
        List<String> languages = SdkConfig.languages;
        String contentLanguages = languages.isEmpty() ? "en" : String.join(",", languages);
        ContentLanguageRequestData requestData = new ContentLanguageRequestData();
        requestData.contentLanguages = contentLanguages;
        ApiRequest requestBody = new ApiRequest(DeviceInfo.fromContext(appContext), requestData);
        return requestBody.toJsonString();
    }

    /**
     * The values are used exactly as given. fetchLikeList has already replaced non-positive page
     * and size with 1 and 50.
     */
    public String buildLikeBody(int pageIndex, int pageSize) {
        PageRequestData requestData = new PageRequestData();
        requestData.current = pageIndex;
        requestData.size = pageSize;
        ApiRequest requestBody = new ApiRequest(DeviceInfo.fromContext(appContext), requestData);
        return requestBody.toJsonString();
    }

    /**
     * Builds a different JSON shape from the other builders, {"baseInfo":{...},"data":[...]},
     * instead of an ApiRequest. A null list sends an empty array.
     */
    public String buildRefreshBody(List<DramaRefreshItem> dramaList) {
        DramaRefreshRequestData request = new DramaRefreshRequestData();
        request.baseInfo = DeviceInfo.fromContext(appContext);
        request.items = dramaList == null ? new ArrayList<>() : dramaList;
        try {
            JSONObject payload = new JSONObject();
            DeviceInfo baseInfo = request.baseInfo;
            payload.put("baseInfo", baseInfo != null ? baseInfo.toJson() : new JSONObject());
            payload.put("data", request.toJsonArray());
            return payload.toString();
        } catch (Exception e) {
            // On any JSON failure the body becomes "{}". It is still signed and posted like any
            // other body.
            return "{}";
        }
    }

    public String buildFavBody(int pageIndex, int pageSize) {
        PageRequestData requestData = new PageRequestData();
        requestData.current = pageIndex;
        requestData.size = pageSize;
        ApiRequest requestBody = new ApiRequest(DeviceInfo.fromContext(appContext), requestData);
        return requestBody.toJsonString();
    }

    /**
     * pageIndex values of zero or below become 1. pageSize is passed through unchanged, unlike
     * buildSearchBody, which defaults it.
     */
    public String buildDefaultDramasBody(int pageIndex, int pageSize,
                                         List<String> vids,
                                         List<String> categoryIds,
                                         List<String> tagIds,
                                         int sortType,
                                         int dataType) {
        DramaListRequestData requestData = new DramaListRequestData();
        requestData.pageIndex = pageIndex <= 0 ? 1 : pageIndex;
        requestData.count = pageSize;
        requestData.vids = vids;
        requestData.categoryIds = categoryIds;
        requestData.tagIds = tagIds;
        requestData.languageCodes = SdkConfig.languages;
        requestData.sortType = sortType;
        requestData.dataType = dataType;
        ApiRequest requestBody = new ApiRequest(DeviceInfo.fromContext(appContext), requestData);
        return requestBody.toJsonString();
    }

    /**
     * A null vid is sent as an empty string. actionValue is sent as the request's actionStatus.
     */
    public String buildUserActionBody(String vid, int index, int episodeId, int actionType, int actionValue) {
        ActionRequestData requestData = new ActionRequestData();
        requestData.vid = vid != null ? vid : "";
        requestData.index = index;
        requestData.episodeId = episodeId;
        requestData.actionType = actionType;
        requestData.actionStatus = actionValue;
        ApiRequest requestBody = new ApiRequest(DeviceInfo.fromContext(appContext), requestData);
        return requestBody.toJsonString();
    }

    public String buildSearchBody(int pageIndex, int pageSize, String keyword, int sortType, boolean needDescription) {
        DramaListRequestData requestData = new DramaListRequestData();
        requestData.pageIndex = pageIndex <= 0 ? 1 : pageIndex;
        // Search falls back to 20 per page. dataType is 1 unless needDescription asks for drama
        // descriptions, which sends 0.
        requestData.count = pageSize <= 0 ? 20 : pageSize;
        requestData.title = keyword;
        requestData.languageCodes = SdkConfig.languages;
        requestData.sortType = sortType;
        requestData.dataType = !needDescription ? 1 : 0;
        ApiRequest requestBody = new ApiRequest(DeviceInfo.fromContext(appContext), requestData);
        return requestBody.toJsonString();
    }

    /**
     * Changes the caller's request: languageCodes is filled from SdkConfig only when it is null or
     * empty, so explicit codes from the caller are kept.
     */
    public String buildCriteriaBody(SearchCriteriaRequestData requestData) {
        if (requestData.getLanguageCodes() == null || requestData.getLanguageCodes().isEmpty()) {
            requestData.setLanguageCodes(SdkConfig.languages);
        }
        ApiRequest requestBody = new ApiRequest(DeviceInfo.fromContext(appContext), requestData);
        return requestBody.toJsonString();
    }

    /**
     * Defaults are applied before capture. For example, (0, -1) requests page 1 with 50 items, and
     * (3, 20) is sent unchanged.
     */
    public void fetchLikeList(int pageIndex, int pageSize, ApiResultCallback callback) {
        int page = pageIndex <= 0 ? 1 : pageIndex;
        int size = pageSize <= 0 ? 50 : pageSize;
        Supplier<String> bodyGenerator = () -> buildLikeBody(page, size);
        enqueueRequest(getRequestExecutor(), "/sdk/app/getLikeList", bodyGenerator,
                json -> parseRecords(json, UserEpisode::fromRecord), "getUserLikeList", false, callback);
    }

    /**
     * Same defaults as fetchLikeList, applied to the favourites endpoint. Records are mapped
     * through UserEpisode.fromRecord.
     */
    public void fetchFavList(int pageIndex, int pageSize, ApiResultCallback callback) {
        int page = pageIndex <= 0 ? 1 : pageIndex;
        int size = pageSize <= 0 ? 50 : pageSize;
        Supplier<String> bodyGenerator = () -> buildFavBody(page, size);
        enqueueRequest(getRequestExecutor(), "/sdk/app/getFavList", bodyGenerator,
                json -> parseRecords(json, UserEpisode::fromRecord), "getUserCollectList", false, callback);
    }

    /**
     * The only call in this class that passes useListCache true, so repeated identical requests
     * can be answered from ListCache without a network call. methodName only labels the logs and
     * rejection messages.
     */
    public void fetchDefaultDramas(int pageIndex, int pageSize,
                                   List<String> vids,
                                   List<String> categoryIds,
                                   List<String> tagIds,
                                   int sortType,
                                   int dataType,
                                   String methodName,
                                   ApiResultCallback callback) {
        Supplier<String> bodyGenerator = () -> buildDefaultDramasBody(pageIndex, pageSize, vids, categoryIds, tagIds,
                sortType, dataType);
        enqueueRequest(getRequestExecutor(), "/sdk/app/getDefaultDramasList", bodyGenerator,
                DramaApiClient::parseDramaRecords, methodName, true, callback);
    }

    public void sendUserAction(String vid, int index, int episodeId, int actionType, int actionValue, ApiResultCallback callback) {
        Supplier<String> bodyGenerator = () -> buildUserActionBody(vid, index, episodeId, actionType, actionValue);
        // actionType 1, 2 and 3 map to the log names collect, like and played, and anything else
        // to userAction. All of them post to the same path.
        String methodName = actionType == 1 ? "collect" : (actionType == 2 ? "like" : (actionType == 3 ? "played" : "userAction"));
        enqueueRequest(getRequestExecutor(), "/sdk/app/userAction", bodyGenerator, DramaApiClient::parseEmptyResponse,
                methodName, false, callback);
    }

    public void searchDramas(int pageIndex, int pageSize, String keyword, int sortType, boolean needDescription,
                             ApiResultCallback callback) {
        Supplier<String> bodyGenerator = () -> buildSearchBody(pageIndex, pageSize, keyword, sortType, needDescription);
        enqueueRequest(getRequestExecutor(), "/sdk/app/searchDramas", bodyGenerator, DramaApiClient::parseDramaRecords,
                "searchDramaList", false, callback);
    }

    public void searchDramasByCriteria(SearchCriteriaRequestData requestData, ApiResultCallback callback) {
        // A null request becomes a new empty one, which buildCriteriaBody then fills with the
        // configured language codes. It posts to the default-dramas path but never uses the list
        // cache.
        SearchCriteriaRequestData safeRequest = requestData == null ? new SearchCriteriaRequestData() : requestData;
        Supplier<String> bodyGenerator = () -> buildCriteriaBody(safeRequest);
        enqueueRequest(getRequestExecutor(), "/sdk/app/getDefaultDramasList", bodyGenerator, DramaApiClient::parseDramaRecords,
                "searchDramaListByCriteria", false, callback);
    }

    /**
     * Uses parseDramaList, which groups episode records by vid into one ShortPlay per drama,
     * instead of parsing one ShortPlay per record.
     */
    public void refreshDramaList(List<DramaRefreshItem> dramaList, ApiResultCallback callback) {
        Supplier<String> bodyGenerator = () -> buildRefreshBody(dramaList);
        enqueueRequest(getRequestExecutor(), "/sdk/app/refreshPlayFile", bodyGenerator, DramaApiClient::parseDramaList,
                "refreshDramaList", false, callback);
    }

    /**
     * Play logs run on their own single-thread pool, so they never wait behind or take slots from
     * the bounded request pool.
     */
    public void logPlay(PlaybackEventRequestData requestData, ApiResultCallback callback) {
        if (logExecutor == null) {
            synchronized (DramaApiClient.class) {
                if (logExecutor == null) {
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(
                            1,
                            1,
                            60L, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<>(),
                            new PlayLogThreadFactory()
                    );
                    executor.allowCoreThreadTimeOut(true);  // 允许核心线程超时
                    logExecutor = executor;
                }
            }
        }
        // requestData is captured as given, so null is passed straight to ApiRequest.
        Supplier<String> bodyGenerator = () -> {
            ApiRequest requestBody = new ApiRequest(DeviceInfo.fromContext(appContext), requestData);
            return requestBody.toJsonString();
        };
        enqueueRequest(logExecutor, "/sdk/app/log/play", bodyGenerator, DramaApiClient::parseSimpleResponse, "logPlay", false, callback);
    }

    public void fetchSearchKeywords(LanguageRequestData requestData, ApiResultCallback callback) {
        LanguageRequestData safeRequest = requestData == null ? new LanguageRequestData() : requestData;
        Supplier<String> bodyGenerator = () -> buildKeywordsBody(safeRequest);
        enqueueRequest(getRequestExecutor(), "/sdk/app/getPlaceholder", bodyGenerator, DramaApiClient::parseKeywordsResponse,
                "getSearchKeywords", false, callback);
    }

    /**
     * Entry point for every call except init. The session check runs on the caller's thread, and
     * all remaining work, including building the body, happens in executeRequest on the given
     * executor.
     */
    public void enqueueRequest(ExecutorService executor,
                               String path,
                               Supplier<String> bodyGenerator,
                               ApiResolver resolver,
                               String methodName,
                               boolean useListCache,
                               ApiResultCallback callback) {
        // Refused with code 1000 until init has stored config, context and a non-empty token. The
        // result is still delivered asynchronously through postResult.
        if (config == null || appContext == null || token == null || token.isEmpty()) {
            postResult(callback, ApiResult.of(1000, "SDK not inited"));
            return;
        }
        try {
            // The queued task holds the callback until it runs: callers pass wrappers that nothing
            // else holds, so held weakly, a garbage collection dropped the request unanswered.
            executor.execute(() -> executeRequest(new WeakReference<>(callback), bodyGenerator, methodName, useListCache, path, resolver));
        } catch (RejectedExecutionException e) {
            // Only the bounded request pool can reject here. logExecutor's unbounded queue never
            // fills.
            Log.e("HMDLog", "SDK task rejected (queue full): ".concat(methodName));
            ApiResult result = new ApiResult();
            result.code = -1;
            result.message = "SDK busy, request rejected";
            postResult(callback, result);
        }
    }

    /**
     * Runs on a pool thread: it builds the body, tries the list cache, signs and posts, then
     * resolves the response. Each path posts at most one result.
     */
    public void executeRequest(WeakReference<ApiResultCallback> callbackRef,
                               Supplier<String> bodyGenerator,
                               String methodName,
                               boolean useListCache,
                               String path,
                               ApiResolver resolver) {
        // The timing marks stay 0 until their stage is reached. logPerformance on an early failure
        // therefore subtracts from 0 for any stage that never ran.
        long startTime = System.currentTimeMillis();
        String jsonBody;
        long bodyEndTime = 0;
        long networkStartTime = 0;
        long networkEndTime = 0;
        // -1 means the record count is unknown, and logPerformance leaves it out of the log line.
        int recordCount = -1;

        try {
            ApiResultCallback callback = callbackRef.get();
            if (callback == null) {
                Logger.log("SDK callback is null, request cancelled");
                return;
            }

            try {
                // Builder failures are caught here instead of by the outer handlers, so they are
                // reported as -2 "Request body generation failed: ..." rather than as network
                // errors.
                jsonBody = bodyGenerator.get();
                bodyEndTime = System.currentTimeMillis();
            } catch (Exception e) {
                Log.e("HMDLog", "SDK " + methodName + " body generation error: " + e.getMessage());
                ApiResultCallback currentCallback = callbackRef.get();
                if (currentCallback != null) {
                    postResult(currentCallback, ApiResult.of(-2, "Request body generation failed: " + e.getMessage()));
                }
                return;
            }
            String appId = config != null ? config.getAppId() : "";
            // The cache key combines path, uid, appId and the exact body. A different page,
            // filter, language or device detail in the body therefore looks up a different entry.
            String cachedResponse = useListCache ? ListCache.load(appContext, path, uid, appId, jsonBody) : null;
            if (cachedResponse != null) {
                ApiResponse cached = resolver.resolve(cachedResponse);
                // A cached body is used only if it still resolves to code 200 with dataCode 0.
                // Otherwise the request goes to the network and the stale entry is overwritten
                // only if that call succeeds.
                if (cached != null && cached.code == 200) {
                    ResponseData data = cached.data;
                    if (data != null && data.code == 0) {
                        if (data.list != null) {
                            recordCount = data.list.size();
                        }
                        long cacheTime = System.currentTimeMillis();
                        Logger.log("SDK executeRecordsRequest" + methodName + " use local list cache");
                        // The cache time is passed as network start, network end and end, so the
                        // log shows network and parse times of 0 ms for a cache hit.
                        logPerformance(methodName, startTime, bodyEndTime, cacheTime, cacheTime,
                                      cacheTime, recordCount, null);
                        ApiResult result = new ApiResult();
                        result.code = 0;
                        result.data = cached;
                        postResult(callback, result);
                        return;
                    }
                }
            }

            HashMap<String, String> headers = new HashMap<>();
            addSignedHeaders(jsonBody, path, headers);
            String url = baseUrl + path;
            Headers.Builder headersBuilder = new Headers.Builder();
            // OkHttp's Headers.Builder rejects null names and values, so null entries are skipped.
            // For example, the apiSignature header is left out when signing failed, and the uid
            // header is left out while uid is null.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey() != null && header.getValue() != null) {
                    headersBuilder.add(header.getKey(), header.getValue());
                }
            }
            networkStartTime = System.currentTimeMillis();
            Request request = new Request.Builder()
                    .url(url)
                    .headers(headersBuilder.build())
                    .post(RequestBody.create(jsonBody, MediaType.get("application/json; charset=utf-8")))
                    .build();
            // Only the response body string is used. Status failures are expected to arrive as the
            // HttpException handled below.
            BodyResult bodyResult = HttpClient.execute(request);
            networkEndTime = System.currentTimeMillis();
            String responseStr = bodyResult.body;

            // Logged before parsing, so the raw body is visible even when the resolver returns
            // null.
            logResponseBody(methodName, responseStr);
            ApiResponse response = resolver.resolve(responseStr);
            long parseEndTime = System.currentTimeMillis();
            // Success depends only on the top-level code 200. A 200 envelope with a non-zero
            // dataCode is still passed to the caller as code 0 with the response attached. Only
            // the cache write also requires dataCode 0.
            if (response != null && response.code == 200) {
                ResponseData data = response.data;
                if (data != null && data.list != null) {
                    recordCount = data.list.size();
                }
                if (useListCache && response.code == 200
                        && response.data != null
                        && response.data.code == 0) {
                    ListCache.save(appContext, path, uid, appId, jsonBody, responseStr);
                }
                logPerformance(methodName, startTime, bodyEndTime, networkStartTime,
                              networkEndTime, parseEndTime, recordCount, null);
                ApiResult result = new ApiResult();
                result.code = 0;
                result.data = response;
                postResult(callback, result);
                return;
            }
            
            // These defaults remain when the resolver returned null, that is, when the body was
            // empty or not parseable.
            int code = -3;
            String msg = "parse error";
            if (response != null) {
                ResponseData data = response.data;
                // A non-zero dataCode wins over the top-level code, and an empty top-level msg
                // falls back to dataMsg. For example,
                // {"code":401,"msg":"","data":{"dataCode":0,"dataMsg":"x"}} gives code 401 with
                // message "x".
                code = data != null && data.code != 0 ? data.code : response.code;
                msg = response.msg;
                if ((msg == null || msg.isEmpty()) && data != null) {
                    msg = data.msg;
                }
            }
            if (msg == null || msg.isEmpty()) {
                msg = methodName + " failed";
            }
            
            // Code 4000 clears the stored token through AccessTokenCache. The in-memory token
            // field is not changed here.
            if (code == 4000) {
                AccessTokenCache.clearAccessToken(appContext);
            }
            recordCount = -1;
            logPerformance(methodName, startTime, bodyEndTime, networkStartTime,
                          networkEndTime, parseEndTime, -1, msg);
            postResult(callback, ApiResult.of(code, msg));
        } catch (HttpException e) {
            long errorTime = System.currentTimeMillis();
            Log.e("HMDLog", "SDK " + methodName + " network error: " + e.getMessage());
            String errorMsg = "HTTP " + e.statusCode + " " + e.statusMessage;
            logPerformance(methodName, startTime, bodyEndTime, networkStartTime,
                          errorTime, errorTime, recordCount, errorMsg);
            ApiResultCallback callback = callbackRef.get();
            if (callback != null) {
                postResult(callback, ApiResult.of(-7, errorMsg));
            }
        } catch (IOException e) {
            long errorTime = System.currentTimeMillis();
            Log.e("HMDLog", "SDK " + methodName + " io error: " + e.getMessage());
            logPerformance(methodName, startTime, bodyEndTime, networkStartTime,
                          errorTime, errorTime, recordCount, e.getMessage());
            ApiResultCallback callback = callbackRef.get();
            if (callback != null) {
                String errorMsg = ErrorMessages.getErrorMessage(-7);
                if (e instanceof UnknownHostException) {
                    errorMsg += ": unable to resolve host";
                } else if (e instanceof SocketTimeoutException) {
                    errorMsg += ": timeout";
                } else if (e instanceof ConnectException) {
                    errorMsg += ": connection refused";
                } else {
                    errorMsg += ": connection error";
                }
                postResult(callback, ApiResult.of(-7, errorMsg));
            }
        } catch (Throwable t) {
            long errorTime = System.currentTimeMillis();
            Log.e("HMDLog", "SDK " + methodName + " exception: " + t.getMessage());
            logPerformance(methodName, startTime, bodyEndTime, networkStartTime,
                          networkEndTime, errorTime, recordCount, t.getMessage());
            ApiResultCallback callback = callbackRef.get();
            if (callback != null) {
                String errorMsg = t.getMessage();
                if (errorMsg == null) {
                    errorMsg = ErrorMessages.getErrorMessage(-2);
                }
                postResult(callback, ApiResult.of(-2, errorMsg));
            }
        }
    }

    /**
     * Each duration is the difference of two marks. For example, start 1000, bodyEnd 1005,
     * networkStart 1010, networkEnd 1210 and end 1230 log total 230, network 200, parse 20 and
     * bodyGen 5 ms.
     */
    public static void logPerformance(String methodName, long startTime, long bodyEndTime,
                                      long networkStartTime, long networkEndTime, long endTime,
                                      int recordCount, String errorMsg) {
        long totalTime = endTime - startTime;
        long bodyTime = bodyEndTime - startTime;
        long networkTime = networkEndTime - networkStartTime;
        long parseTime = endTime - networkEndTime;
        
        StringBuilder message = new StringBuilder();
        message.append("SDK ").append(methodName).append(" performance: ");
        message.append("[total=").append(totalTime).append("ms] ");
        message.append("[network=").append(networkTime).append("ms] ");
        message.append("[parse=").append(parseTime).append("ms] ");
        message.append("[bodyGen=").append(bodyTime).append("ms]");
        if (recordCount >= 0) {
            message.append(" [records=").append(recordCount).append("]");
        }
        if (errorMsg != null) {
            message.append(" [error=").append(errorMsg).append("]");
        }
        Logger.log(message.toString());
    }

    /**
     * Logs the raw response, splitting it into pieces of at most 3800 characters each. When the
     * body parses as JSON with a data.records array, the record count is added to the first line,
     * and any parse failure just omits it.
     */
    public static void logResponseBody(String methodName, String responseStr) {
        if (responseStr == null) {
            Logger.log("SDK " + methodName + " responseStr = null");
            return;
        }

        int maxParamLength = 3800;
        int totalLength = responseStr.length();
        
        int recordCount = -1;
        try {
            JSONObject jsonResponse = new JSONObject(responseStr);
            if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                JSONObject dataObj = jsonResponse.getJSONObject("data");
                if (dataObj.has("records") && !dataObj.isNull("records")) {
                    JSONArray recordsArray = dataObj.getJSONArray("records");
                    recordCount = recordsArray.length();
                }
            }
        } catch (Exception ignored) {
        }
        
        if (totalLength <= maxParamLength) {
            StringBuilder message = new StringBuilder();
            message.append("SDK ").append(methodName).append(" responseStr");
            if (recordCount >= 0) {
                message.append(" (records=").append(recordCount).append(", length=");
                message.append(totalLength).append(")");
            } else {
                message.append(" (length=").append(totalLength).append(")");
            }
            message.append(" = ").append(responseStr);
            Logger.log(message.toString());
        } else {
            // Ceiling division. For example, 8000 characters give (8000 + 3799) / 3800 = 3
            // segments covering 0–3800, 3800–7600 and 7600–8000.
            int numSegments = (totalLength + maxParamLength - 1) / maxParamLength;
            StringBuilder startMessage = new StringBuilder();
            startMessage.append("SDK ").append(methodName).append(" responseStr (");
            if (recordCount >= 0) {
                startMessage.append("records=").append(recordCount).append(", ");
            }
            startMessage.append("total length=").append(totalLength).append(" chars");
            startMessage.append(", logging in ").append(numSegments).append(" segments):");
            Logger.log(startMessage.toString());
            
            for (int i = 0; i < numSegments; i++) {
                int startIndex = i * maxParamLength;
                int endIndex = Math.min(startIndex + maxParamLength, totalLength);
                String segment = responseStr.substring(startIndex, endIndex);
                StringBuilder segmentMessage = new StringBuilder();
                segmentMessage.append("SDK ").append(methodName).append(" responseStr segment ");
                segmentMessage.append(i + 1).append("/").append(numSegments);
                
                // This branch needs more than 3800 characters, so there are at least two segments
                // and the first always carries the trailing continuation marker.
                if (i == 0) {
                    segmentMessage.append(" [START] → ").append(segment);
                    if (numSegments > 1) {
                        segmentMessage.append(" ...→");
                    }
                } else if (i == numSegments - 1) {
                    segmentMessage.append(" [END] ←... ").append(segment);
                } else {
                    segmentMessage.append(" [MID] ←... ").append(segment).append(" ...→");
                }
                
                Logger.log(segmentMessage.toString());
            }
        }
    }

    /**
     * Fills target with eight headers for one POST, using a fresh timestamp and nonce on each
     * call. config must already be set, because the app secret and appId are read from it.
     */
    public void addSignedHeaders(String body, String requestPath, HashMap<String, String> target) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        // 32-character alphanumeric nonce
        Random random = new SecureRandom();
        StringBuilder nonceBuilder = new StringBuilder();
        // nextInt(62) indexes a 62-character alphabet, so every character of the alphabet can
        // appear in each of the 32 positions.
        for (int i = 0; i < 32; i++) {
            nonceBuilder.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(62)));
        }
        String nonce = nonceBuilder.toString();
        // The app secret is the key passed to CommonUtils.encryptAes with the signed text.
        String appSecret = config.getAppSecret();
        String signature;

        try {
            // Signed text: method, path, timestamp, nonce and body, each followed by a newline
            String toSign = "POST" + "\n"
                    + requestPath + "\n"
                    + timestamp + "\n"
                    + nonce + "\n"
                    + (body == null ? "" : body) + "\n";

            // For a tag-list call the signed text is
            // "POST\n/sdk/app/getTagList\n<timestamp>\n<nonce>\n<body>\n", so a change to any of
            // those five parts changes the signature.
            signature = CommonUtils.encryptAes(toSign, appSecret);
        } catch (Exception e) {
            Log.e("HMDLog", "生成签名失败", e);
            // Signing failure is logged and not thrown. The request still goes out, with a null
            // apiSignature entry in the map.
            signature = null;
        }

        target.put("Content-Type", "application/json;charset=utf-8");
        // During init's getAccessToken call this is the empty string that init set. Later calls
        // carry the token runInit stored.
        target.put("token", token);
        target.put("version", "3.0.4");
        target.put("apiSignature", signature);
        target.put("timestamp", timestamp);
        target.put("nonce", nonce);
        target.put("appId", config.getAppId());
        target.put("uid", uid);
    }

    /**
     * Used by logPlay. It reads only code, msg, dataCode and dataMsg, so data.list stays unset. A
     * missing top-level code becomes -1, which executeRequest does not treat as success.
     */
    public static ApiResponse parseSimpleResponse(String responseStr) {
        if (responseStr == null || responseStr.isEmpty()) {
            return null;
        }
        try {
            JSONObject jsonResponse = new JSONObject(responseStr);
            ApiResponse response = new ApiResponse();
            response.code = jsonResponse.optInt("code", -1);
            response.msg = jsonResponse.optString("msg", "");
            if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                JSONObject dataObj = jsonResponse.getJSONObject("data");
                ResponseData responseData = new ResponseData();
                responseData.code = dataObj.optInt("dataCode", 0);
                responseData.msg = dataObj.optString("dataMsg", "");
                response.data = responseData;
            }
            return response;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Missing fields become 0 or the empty string, so every record yields a LanguageInfo.
     */
    public static ApiResponse parseLanguageList(String responseStr) {
        return parseRecords(responseStr, recordObj -> {
            LanguageInfo info = new LanguageInfo();
            info.setId(recordObj.optInt("id", 0));
            info.setLanguageName(recordObj.optString("languageName", ""));
            info.setLanguageCode(recordObj.optString("languageCode", ""));
            return info;
        });
    }

    public static ApiResponse parseCategoryList(String responseStr) {
        return parseRecords(responseStr, recordObj -> {
            CategoryInfo category = new CategoryInfo();
            category.setCategoryCode(recordObj.optString("categoryCode", ""));
            category.setCategoryNameLanguage(recordObj.optString("categoryNameLanguage", ""));
            return category;
        });
    }

    public static ApiResponse parseTagList(String responseStr) {
        return parseRecords(responseStr, recordObj -> {
            TagInfo tag = new TagInfo();
            tag.setTagCode(recordObj.optString("tagCode", ""));
            tag.setTagNameLanguage(recordObj.optString("tagNameLanguage", ""));
            return tag;
        });
    }

    /**
     * The parser returns null for every record, so the list is always empty. The envelope codes
     * and paging fields are still read for success checks.
     */
    public static ApiResponse parseEmptyResponse(String responseStr) {
        return parseRecords(responseStr, recordObj -> null);
    }

    /**
     * Groups episode records by vid and builds one ShortPlay per drama in first-seen order. For
     * example, records with vids A, B, A give two dramas: A with two episodes and B with one.
     * Entries that are not objects or that have an empty vid are dropped.
     */
    public static ApiResponse parseDramaList(String responseStr) {
        if (responseStr == null || responseStr.isEmpty()) {
            return null;
        }
        try {
            JSONObject jsonResponse = new JSONObject(responseStr);
            ApiResponse response = new ApiResponse();
            response.code = jsonResponse.optInt("code", -1);
            response.msg = jsonResponse.optString("msg", "");
            if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                JSONObject dataObj = jsonResponse.getJSONObject("data");
                ResponseData responseData = new ResponseData();
                responseData.code = dataObj.optInt("dataCode", 0);
                responseData.msg = dataObj.optString("dataMsg", "");
                responseData.total = dataObj.optInt("total", 0);
                responseData.size = dataObj.optInt("size", 0);
                responseData.current = dataObj.optInt("current", 0);
                responseData.pages = dataObj.optInt("pages", 0);

                if (dataObj.has("records") && !dataObj.isNull("records")) {
                    JSONArray recordsArray = dataObj.getJSONArray("records");
                    // Episodes are grouped by vid, keeping the order in which each drama first appears
                    LinkedHashMap<String, List<JSONObject>> groupedRecords = new LinkedHashMap<>();
                    int totalLength = recordsArray.length();
                    for (int i = 0; i < totalLength; i++) {
                        JSONObject recordObj = recordsArray.optJSONObject(i);
                        if (recordObj == null) {
                            continue;
                        }
                        String vid = recordObj.optString("vid", "");
                        if (vid == null || vid.isEmpty()) {
                            continue;
                        }
                        // Appending keeps each drama's episodes in the order the server listed
                        // them.
                        groupedRecords.computeIfAbsent(vid, key -> new ArrayList<>()).add(recordObj);
                    }

                    ArrayList<ShortPlay> shortPlays = new ArrayList<>(groupedRecords.size());
                    for (Map.Entry<String, List<JSONObject>> entry : groupedRecords.entrySet()) {
                        // A group whose ShortPlay cannot be built is skipped rather than failing
                        // the whole response.
                        ShortPlay shortPlay = buildShortPlay(entry.getKey(), entry.getValue());
                        if (shortPlay != null) {
                            shortPlays.add(shortPlay);
                        }
                    }
                    responseData.list = shortPlays;
                } else {
                    responseData.list = new ArrayList<>();
                }
                response.data = responseData;
            }
            // A missing or null data object leaves response.data null. executeRequest then still
            // accepts a top-level code 200.
            return response;
        } catch (Exception e) {
            Log.e("HMDLog", "parseRefreshDramaListResponse error: " + e.getMessage());
            return null;
        }
    }

    /**
     * One ShortPlay per record, unlike parseDramaList, which merges episodes that share a vid.
     */
    public static ApiResponse parseDramaRecords(String responseStr) {
        return parseRecords(responseStr, ShortPlay::fromDramaRecord);
    }

    /**
     * Shared envelope parser. A missing top-level code becomes -1, and absent records give an
     * empty list. Any exception makes the whole parse return null, which executeRequest reports as
     * -3 "parse error". That includes a records element that is not an object or a record parser
     * that throws.
     */
    public static ApiResponse parseRecords(String responseStr, JsonParser parser) {
        if (responseStr == null || responseStr.isEmpty()) {
            return null;
        }
        try {
            JSONObject jsonResponse = new JSONObject(responseStr);
            ApiResponse response = new ApiResponse();
            response.code = jsonResponse.optInt("code", -1);
            response.msg = jsonResponse.optString("msg", "");
            if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                JSONObject dataObj = jsonResponse.getJSONObject("data");
                ResponseData responseData = new ResponseData();
                responseData.code = dataObj.optInt("dataCode", 0);
                responseData.msg = dataObj.optString("dataMsg", "");
                responseData.total = dataObj.optInt("total", 0);
                responseData.size = dataObj.optInt("size", 0);
                responseData.current = dataObj.optInt("current", 0);
                responseData.pages = dataObj.optInt("pages", 0);
                if (dataObj.has("records") && !dataObj.isNull("records")) {
                    JSONArray recordsArray = dataObj.getJSONArray("records");
                    ArrayList<Object> records = new ArrayList<>();
                    for (int i = 0; i < recordsArray.length(); i++) {
                        JSONObject recordObj = recordsArray.getJSONObject(i);
                        Object item = parser.parse(recordObj);
                        // Records the parser maps to null are skipped, so the list size can be
                        // smaller than the records array.
                        if (item != null) {
                            records.add(item);
                        }
                    }
                    responseData.list = records;
                } else {
                    responseData.list = new ArrayList<>();
                }
                response.data = responseData;
            }
            return response;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static ApiResponse parseKeywordsResponse(String responseStr) {
        if (responseStr == null || responseStr.isEmpty()) {
            return null;
        }
        try {
            JSONObject jsonResponse = new JSONObject(responseStr);
            ApiResponse response = new ApiResponse();
            response.code = jsonResponse.optInt("code", -1);
            response.msg = jsonResponse.optString("msg", "");
            if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                JSONObject dataObj = jsonResponse.getJSONObject("data");
                ResponseData responseData = new ResponseData();
                responseData.code = dataObj.optInt("dataCode", 0);
                responseData.msg = dataObj.optString("dataMsg", "");
                responseData.total = dataObj.optInt("total", 0);
                responseData.size = dataObj.optInt("size", 0);
                responseData.current = dataObj.optInt("current", 0);
                responseData.pages = dataObj.optInt("pages", 0);
                // The list always holds exactly one string: the keyword, or the empty string when
                // the server sent none.
                ArrayList<String> list = new ArrayList<>(1);
                list.add(dataObj.optString("keyword", ""));
                responseData.list = list;
                response.data = responseData;
            }
            return response;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The token is carried in payload.token and dataCode in payload.dataCode, and runInit reads them
     * from there. localCacheEnabled defaults to true and localCacheTtl to 0. A non-JSON body
     * returns null, which runInit reports as -3.
     */
    public static ResponseEnvelope parseTokenResponse(String responseStr) {
        if (responseStr == null || responseStr.isEmpty()) {
            return null;
        }
        try {
            JSONObject jsonResponse = new JSONObject(responseStr);
            ResponseEnvelope response = new ResponseEnvelope();
            response.code = jsonResponse.optInt("code", -1);
            response.message = jsonResponse.optString("msg", "");
            if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                JSONObject dataObj = jsonResponse.getJSONObject("data");
                RequestInfo payload = new RequestInfo();
                // A missing token becomes the empty string, which runInit treats as no token.
                payload.token = dataObj.optString("token", "");
                payload.dataCode = dataObj.optInt("dataCode", 0);
                // A missing vodAppId becomes -1. The vodLicenseKey and vodLicenseUrl keys are
                // stored in the payload's title and url fields.
                payload.vodAppId = dataObj.optInt("vodAppId", -1);
                payload.title = dataObj.optString("vodLicenseKey", "");
                payload.url = dataObj.optString("vodLicenseUrl", "");
                // These two values are what runInit passes to AccessTokenCache.setListCacheConfig,
                // both for a fresh token and for a reused cached one.
                payload.localCacheEnabled = dataObj.optBoolean("localCacheEnabled", true);
                payload.localCacheTtl = dataObj.optLong("localCacheTtl", 0L);
                payload.dataMsg = dataObj.optString("dataMsg", "");
                response.payload = payload;
            }
            return response;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Wraps one drama's episode records as {"vid":..., "total":n, "episodes":[...]} and hands it
     * to ShortPlay.fromDramaRecord. total is the number of episodes in this response, not a
     * server-side count.
     */
    public static ShortPlay buildShortPlay(String vid, List<JSONObject> records) {
        if (records == null || records.isEmpty()) {
            return null;
        }
        try {
            JSONArray episodes = new JSONArray();
            for (JSONObject obj : records) {
                episodes.put(obj);
            }
            JSONObject payload = new JSONObject();
            // A null vid is written as the empty string, because JSONObject.put with a null value
            // removes the key instead of storing it.
            payload.put("vid", vid == null ? "" : vid);
            payload.put("total", episodes.length());
            payload.put("episodes", episodes);
            return ShortPlay.fromDramaRecord(payload);
        } catch (Exception e) {
            Log.e("HMDLog", "buildRefreshShortPlay error: " + e.getMessage());
            return null;
        }
    }
}
