/*
 * Exposes the SDK's public entry points as static methods, together with the listener, error and
 * configuration types those methods take. init checks the context and Config, stores the context
 * on the ShortPlayApi singleton and the application context in SdkConfig, then hands off to the
 * singleton's requester, which reports back through an InitResultHandler wrapping the caller's
 * InitListener. Most other methods forward to that same singleton for catalogue, search and
 * user-action requests, to LocalLibraryDb for the on-device history, like and collect lists, or to
 * PlaySessionTracker for playback sessions. The singleton's context and initData and the language
 * list in SdkConfig are shared state that these calls read and change.
 */
package com.zalrolin.daram;

import android.content.Context;
import android.util.Log;

import com.zalrolin.daram.api.InitResultHandler;
import com.zalrolin.daram.api.ShortPlayApi;
import com.zalrolin.daram.api.requestdatas.DramaRefreshBuilder;
import com.zalrolin.daram.api.requestdatas.DramaRefreshItem;
import com.zalrolin.daram.api.requestdatas.SearchCriteriaRequestData;
import com.zalrolin.daram.bean.CategoryInfo;
import com.zalrolin.daram.bean.LanguageInfo;
import com.zalrolin.daram.bean.LocalShortPlay;
import com.zalrolin.daram.bean.ShortPlay;
import com.zalrolin.daram.bean.TagInfo;
import com.zalrolin.daram.bean.UserEpisode;
import com.zalrolin.daram.common.SdkConfig;
import com.zalrolin.daram.db.LocalLibraryDb;
import com.zalrolin.daram.play.PlayEvent;
import com.zalrolin.daram.play.PlaySessionTracker;
import com.zalrolin.daram.util.Logger;
import com.zalrolin.daram.vod.HMDVodBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HMDSDK {
    /**
     * Checks run in order and the first failure returns at once: a null context gives code -5, a
     * null config gives -6, and a blank appId or appSecret gives -8. Each of these early returns
     * calls initListener directly, so it has to be non-null.
     */
    public static void init(Context context, Config config, InitListener initListener) {
        if (context == null) {
            initListener.onInitFinished(false, new ErrorInfo(-5, ErrorMessages.getErrorMessage(-5)));
            return;
        }
        if (config == null) {
            initListener.onInitFinished(false, new ErrorInfo(-6, ErrorMessages.getErrorMessage(-6)));
            return;
        }
        // 校验appId/appSecret非空
        if (!config.isValid()) {
            initListener.onInitFinished(false, new ErrorInfo(-8, ErrorMessages.getErrorMessage(-8)));
            return;
        }

        ShortPlayApi instance = ShortPlayApi.getInstance();
        // Only the first context is kept on the singleton; a later init with another context only
        // logs a line and leaves the old one in place until destroy clears it.
        if (instance.context == null) {
            instance.context = context;
        } else {
            Logger.log("applicationContext is already set");
        }

        // 初始化 appContext（使用 application 上下文）
        if (SdkConfig.appContext == null) {
            // The application context is stored rather than the caller's context, so a short-lived
            // Activity is not held in a static field; like the singleton's context, it is set only
            // once.
            SdkConfig.appContext = context.getApplicationContext();
        }

        // 设置调试模式
        SdkConfig.setDebugMode(config.isDebug());

        // The singleton and the caller's listener are both handed to InitResultHandler, which is
        // where the requester's outcome reaches initListener.
        instance.requester.init(context, config, new InitResultHandler(instance, initListener));
    }

    /**
     * The catalogue and search methods below only forward to the ShortPlayApi singleton; building
     * the request and delivering the callback happen there.
     */
    public static void requestCategoryList(CategoryListResultListener listener) {
        ShortPlayApi.getInstance().requestCategoryList(listener);
    }

    public static void requestSearchKeyword(SearchKeywordListener listener) {
        ShortPlayApi.getInstance().requestSearchKeywords(listener);
    }

    public static void requestTagList(TagListResultListener listener) {
        ShortPlayApi.getInstance().requestTagList(listener);
    }

    public static void requestLanguageList(LanguageListResultListener listener) {
        ShortPlayApi.getInstance().requestLanguageList(listener);
    }

    public static void requestDramaList(int page, int limit, DramaListResultListener listener) {
        // needDescription is fixed to false here; descriptions can only be requested through the
        // deprecated four-argument overload.
        ShortPlayApi.getInstance().requestDramaList(page, limit, false, listener);
    }

    @Deprecated
    public static void requestDramaList(int page, int limit, boolean needDescription, DramaListResultListener listener) {
        ShortPlayApi.getInstance().requestDramaList(page, limit, needDescription, listener);
    }

    public static void requestDramaListByVids(int page, int limit, List<String> vids, DramaListResultListener listener) {
        ShortPlayApi.getInstance().requestDramaListByVids(page, limit, vids, listener);
    }

    @Deprecated
    public static void requestDramaList(DramaListResultListener listener) {
        // Passes 0 for both page and limit; how those zeros are treated is decided inside
        // ShortPlayApi.
        ShortPlayApi.getInstance().requestDramaList(0, 0, false, listener);
    }

    public static void requestPopularDramaList(int page, int limit, boolean needDescription, DramaListResultListener listener) {
        ShortPlayApi.getInstance().requestPopularDramaList(page, limit, needDescription, listener);
    }

    public static void requestNewDramaList(int page, int limit, boolean needDescription, DramaListResultListener listener) {
        ShortPlayApi.getInstance().requestNewDramaList(page, limit, needDescription, listener);
    }

    public static void requestMostStarredDramaList(int page, int limit, boolean needDescription, DramaListResultListener listener) {
        ShortPlayApi.getInstance().requestMostStarredDramaList(page, limit, needDescription, listener);
    }

    public static void searchDramaList(String keyword, boolean needDescription, DramaListResultListener listener) {
        // The three keyword-search overloads differ only in their defaults: this one passes page
        // 0, limit 0 and sortType 0.
        ShortPlayApi.getInstance().requestDramaListByKeyword(0, 0, keyword, 0, needDescription, listener);
    }

    public static void searchDramaList(String keyword, int sortType, boolean needDescription, DramaListResultListener listener) {
        ShortPlayApi.getInstance().requestDramaListByKeyword(0, 0, keyword, sortType, needDescription, listener);
    }

    public static void searchDramaList(int page, int limit, String keyword, int sortType, boolean needDescription, DramaListResultListener listener) {
        ShortPlayApi.getInstance().requestDramaListByKeyword(page, limit, keyword, sortType, needDescription, listener);
    }

    public static void searchDramaListByCriteria(SearchCriteriaRequestData criteria, DramaListResultListener listener) {
        ShortPlayApi.getInstance().requestDramaListByCriteria(criteria, listener);
    }

    @Deprecated
    public static void requestDramaListLite(DramaListResultListener listener) {
        ShortPlayApi.getInstance().requestDramaListLite(0, 0, listener);
    }

    public static void requestDramaListLite(int page, int limit, DramaListResultListener listener) {
        ShortPlayApi.getInstance().requestDramaListLite(page, limit, listener);
    }

    public static void refreshDramaList(List<String> vids, DramaListResultListener listener) {
        // A null or empty list is rejected locally with code -9 and a specific message instead of
        // the generic ErrorMessages text, so no request is sent; otherwise every vid is added to a
        // DramaRefreshBuilder to form the query.
        if (vids == null || vids.isEmpty()) {
            listener.onFail(new ErrorInfo(-9, "vids list is empty"));
            return;
        }
        ShortPlayApi.getInstance().requestDramaListByQuery(new DramaRefreshBuilder().addAll(vids).build(), listener);
    }

    public static void refreshDramaList(Map<String, List<Integer>> vidsMap, DramaListResultListener listener) {
        // Each map entry pairs a vid with its episode numbers, and DramaRefreshItem.fromMap turns
        // the map into the query; a null or empty map fails with -9 before anything is sent.
        if (vidsMap == null || vidsMap.isEmpty()) {
            listener.onFail(new ErrorInfo(-9, "map is empty"));
            return;
        }
        ShortPlayApi.getInstance().requestDramaListByQuery(DramaRefreshItem.fromMap(vidsMap), listener);
    }

    public static void refreshDramaList(String vid, List<Integer> episodes, DramaListResultListener listener) {
        // Only the vid is checked; episodes goes to the builder unchanged, even when it is null or
        // empty.
        if (vid == null || vid.isEmpty()) {
            listener.onFail(new ErrorInfo(-9, "vid is empty"));
            return;
        }
        ShortPlayApi.getInstance().requestDramaListByQuery(new DramaRefreshBuilder().add(vid, episodes).build(), listener);
    }

    public static List<String> getContentLanguage() {
        // Returns the list object held in SdkConfig.languages itself, and setContentLanguage(List)
        // changes that object in place, so a list obtained here shows later changes.
        return SdkConfig.languages;
    }

    public static void requestDramaListByTagCodes(int page, int limit, List<String> tagCodes, boolean needDescription, DramaListResultListener listener) {
        ShortPlayApi.getInstance().requestDramaListByTagCodes(page, limit, tagCodes, needDescription, listener);
    }

    public static void requestDramaListByCategoryCodes(int page, int limit, List<String> categoryCodes, boolean needDescription, DramaListResultListener listener) {
        ShortPlayApi.getInstance().requestDramaListByCategoryCodes(page, limit, categoryCodes, needDescription, listener);
    }

    public static void requestDramaByVid(String vid, DramaDetailResultListener listener) {
        ShortPlayApi.getInstance().requestDramaByVid(vid, listener);
    }

    public static void setContentLanguage(String language) {
        SdkConfig.setLanguage(language);
    }

    /**
     * 设置内容语言列表,支持多语言设置
     * <p>
     * 列表为 null 或为空时使用 "en"
     *
     * @param languages 内容语言列表
     */
    public static void setContentLanguage(List<String> languages) {
        // The shared list is cleared and refilled instead of replaced, so it has to be mutable;
        // for example, passing ["es", "pt"] leaves exactly those two entries.
        List<String> contentLanguages = SdkConfig.languages;
        contentLanguages.clear();
        if (languages != null && !languages.isEmpty()) {
            contentLanguages.addAll(languages);
            return;
        }
        contentLanguages.add("en");
    }

    public static void initLicenceVod(HMDSDK.LicenceLiveBaseListener listener) {
        ShortPlayApi instance = ShortPlayApi.getInstance();
        // Passes whatever context and initData the singleton holds at the moment of the call;
        // after destroy, both are null.
        HMDVodBase.initLicenceVod(listener, instance.context, instance.initData);
    }

    @Deprecated
    public static void setCollect(String vid, boolean collected, ActionResultListener listener) {
        Logger.log("HMDSDK.setCollect called: vid=" + vid + ", colleted=" + collected + ", actionType=1(收藏)");
        // Action type 1 is collect, with value 1 to collect and 0 to uncollect, and the episode is
        // sent as -1 for this action.
        ShortPlayApi.getInstance().sendUserActionByVid(vid, -1, 1, collected ? 1 : 0, listener);
    }

    public static void setCollect(ShortPlay shortPlay, boolean collected, ActionResultListener listener) {
        Logger.log("HMDSDK.setCollect called: vid=" + shortPlay.getVid() + ", colleted=" + collected + ", actionType=1(收藏)");
        // Sends the same codes as the vid overload but hands the whole ShortPlay to
        // sendUserAction; shortPlay must be non-null because its vid is read for the log line
        // first.
        ShortPlayApi.getInstance().sendUserAction(shortPlay, -1, 1, collected ? 1 : 0, listener);
    }

    @Deprecated
    public static void setLike(String vid, int episode, boolean like, ActionResultListener listener) {
        Logger.log("HMDSDK.setLike called: vid=" + vid + ", index=" + episode + ", liked=" + like + ", actionType=2(点赞)");
        // Action type 2 is like, with value 1 for like and 0 for unlike, and the episode index is
        // passed through.
        ShortPlayApi.getInstance().sendUserActionByVid(vid, episode, 2, like ? 1 : 0, listener);
    }

    public static void setLike(ShortPlay shortPlay, int episode, boolean like, ActionResultListener listener) {
        Logger.log("HMDSDK.setLike called: vid=" + shortPlay.getVid() + ", index=" + episode + ", liked=" + like + ", actionType=2(点赞)");
        ShortPlayApi.getInstance().sendUserAction(shortPlay, episode, 2, like ? 1 : 0, listener);
    }

    @Deprecated
    public static void setPlayed(String vid, int episode, ActionResultListener listener) {
        Logger.log("HMDSDK.setPlayed called: vid=" + vid + ", index=" + episode + ", actionType=3(播放)");
        // Action type 3 is play; its value is fixed at 1, so this call cannot clear a play.
        ShortPlayApi.getInstance().sendUserActionByVid(vid, episode, 3, 1, listener);
    }

    public static void setPlayed(ShortPlay shortPlay, int episode, ActionResultListener listener) {
        Logger.log("HMDSDK.setPlayed called: vid=" + shortPlay.getVid() + ", index=" + episode + ", actionType=3(播放)");
        ShortPlayApi.getInstance().sendUserAction(shortPlay, episode, 3, 1, listener);
    }

    /**
     * 获取用户收藏列表
     *
     * @param listener 结果回调
     */
    public static void requestUserCollectList(UserEpisodeListResultListener listener) {
        // In requestUserEpisodeList, true selects the collect list and false the like list; this
        // overload passes 0 for page and size.
        ShortPlayApi.getInstance().requestUserEpisodeList(true, 0, 0, listener);
    }

    /**
     * 获取用户收藏列表
     *
     * @param page     页码
     * @param pageSize 每页数量
     * @param listener 结果回调
     */
    public static void requestUserCollectList(int page, int pageSize, UserEpisodeListResultListener listener) {
        ShortPlayApi.getInstance().requestUserEpisodeList(true, page, pageSize, listener);
    }

    /**
     * 获取用户点赞列表
     *
     * @param listener 结果回调
     */
    public static void requestUserLikeList(UserEpisodeListResultListener listener) {
        ShortPlayApi.getInstance().requestUserEpisodeList(false, 0, 0, listener);
    }

    /**
     * 获取用户点赞列表
     *
     * @param page     页码
     * @param size     每页数量
     * @param listener 结果回调
     */
    public static void requestUserLikeList(int page, int size, UserEpisodeListResultListener listener) {
        ShortPlayApi.getInstance().requestUserEpisodeList(false, page, size, listener);
    }

    /**
     * 清空本地播放历史
     */
    public static void clearLocalPlayHistory(ActionResultListener listener) {
        // withInstance passes a LocalLibraryDb instance and a callback to the lambda, which starts
        // the operation on the worker with that callback; results reach listener.
        LocalLibraryDb.withInstance(listener, LocalLibraryDb::clearPlayHistoryOnWorker);
    }

    /**
     * 删除本地播放历史
     */
    public static void deleteLocalPlayHistory(List<LocalShortPlay> shortPlayList, ActionResultListener listener) {
        // Works like the clear above, except that the entries to remove are passed together with
        // the callback.
        LocalLibraryDb.withInstance(listener, (dao, callback) -> dao.deletePlayHistoryOnWorker(callback, shortPlayList));
    }

    /**
     * 获取本地播放历史
     */
    public static void getLocalPlayHistory(int page, int size, LocalListResultListener listener) {
        // Reads go through static helpers that take page and size directly, instead of the
        // withInstance pattern that writes use.
        LocalLibraryDb.getHistory(page, size, listener);
    }

    /**
     * 获取本地点赞列表
     */
    public static void getLocalLikeList(int page, int size, LocalListResultListener listener) {
        LocalLibraryDb.getLikes(page, size, listener);
    }

    /**
     * 删除本地点赞列表
     */
    public static void deleteLocalLike(List<LocalShortPlay> shortPlayList, ActionResultListener listener) {
        LocalLibraryDb.withInstance(listener, (dao, callback) -> dao.deleteLikesOnWorker(callback, shortPlayList));
    }

    public static void getLocalCollectList(int page, int size, LocalListResultListener listener) {
        LocalLibraryDb.getCollects(page, size, listener);
    }

    public static void deleteLocalCollect(List<LocalShortPlay> shortPlayList, ActionResultListener listener) {
        LocalLibraryDb.withInstance(listener, (dao, callback) -> dao.deleteCollectsOnWorker(callback, shortPlayList));
    }

    /**
     * 获取点播服务 appId
     *
     * @return 点播 appId，如果未初始化则返回 -1
     */
    public static int getVodAppId() {
        ShortPlayApi instance = ShortPlayApi.getInstance();
        // destroy sets initData to null, so after destroy this also returns -1.
        return instance.initData != null ? instance.initData.vodAppId : -1;
    }

    /**
     * 记录播放事件信息
     *
     * @param fileId     视频文件 ID
     * @param action     事件类型
     * @param positionMs 播放进度（毫秒）
     */
    public static void logPlayInfo(String fileId, int action, long positionMs) {
        Logger.log("HMDSDK.logPlayInfo called: fileId=" + fileId + ", action=" + action + ", positionMs=" + positionMs);
        // Any Throwable from the tracker is caught and logged, so a failure in playback logging
        // never reaches the caller's player code.
        try {
            PlaySessionTracker tracker = PlaySessionTracker.INSTANCE;
            tracker.logAction(fileId, action, positionMs);
        } catch (Throwable throwable) {
            Log.e("HMDLog", "logPlayInfo failed: " + throwable.getMessage());
        }
    }

    /**
     * 结束当前活动的 session
     */
    public static void onStop() {
        // Events from endSession are collected in a local list while the tracker lock is held and
        // enqueued only after the lock is released. With no active session the method returns
        // early, so nothing is ended or enqueued.
        PlaySessionTracker tracker = PlaySessionTracker.INSTANCE;
        long stopTime = System.currentTimeMillis();
        ArrayList<PlayEvent> events = new ArrayList<>(1);

        if (stopTime <= 0) {
            stopTime = System.currentTimeMillis();
        }

        try {
            // The active-session check and endSession happen under a single hold of tracker.lock,
            // so other code that takes the same lock cannot change the session between the two
            // steps.
            synchronized (tracker.lock) {
                if (!tracker.hasActiveSession()) {
                    return;
                }
                // Ends the session at the tracker's last recorded position with reason "app_stop",
                // giving endSession the events list, whose contents are enqueued below.
                tracker.endSession(tracker.positionMs, "app_stop", stopTime, events);
            }
        } catch (Throwable t) {
            String message = "endActiveSession failed: " + t.getMessage();
            Log.e("HMDLog", message);
        }

        for (PlayEvent event : events) {
            tracker.enqueue(event);
        }
    }

    public static void onDestroy() {
        PlaySessionTracker tracker = PlaySessionTracker.INSTANCE;
        // Calls reset directly instead of endSession, so no "app_stop" event is built here, unlike
        // in onStop.
        tracker.reset();
    }

    /**
     * 销毁 SDK 实例，清理上下文与初始化数据
     */
    public static void destroy() {
        // Clears the tracker and the singleton's context and initData; because the context is null
        // again, a later init stores its new context. SdkConfig.appContext and the language list
        // are left unchanged.
        PlaySessionTracker.INSTANCE.reset();

        ShortPlayApi instance = ShortPlayApi.getInstance();
        instance.context = null;
        instance.initData = null;

        Logger.log("SDK destroyed, thread pool shutdown");
    }

    public interface LicenceLiveBaseListener {
        void onLicenceLoaded(int result, String reason);
    }

    public interface CategoryListResultListener {
        void onFail(ErrorInfo errorInfo);

        void onSuccess(List<CategoryInfo> categoryList);
    }

    public interface TagListResultListener {
        void onFail(ErrorInfo errorInfo);

        void onSuccess(List<TagInfo> tagList);
    }

    public interface SearchKeywordListener {
        void onFail(ErrorInfo errorInfo);

        void onSuccess(String keywords);
    }

    public interface LanguageListResultListener {
        void onFail(ErrorInfo errorInfo);

        void onSuccess(List<LanguageInfo> languageList);
    }

    public interface LocalListResultListener {
        void onFail(ErrorInfo errorInfo);

        void onSuccess(List<LocalShortPlay> dramaList);

        /**
         * The empty default lets implementers ignore paging details such as whether more items
         * follow.
         */
        default void onPageInfo(boolean hasMore, int count) {

        }
    }

    public interface DramaListResultListener {
        void onFail(ErrorInfo errorInfo);

        void onSuccess(List<ShortPlay> dramaList);
    }

    /**
     * Immutable error value passed to onFail and InitListener; both constructors go through the
     * three-argument one, so a null message is stored as "" and getMessage never returns null, and
     * detailCode is -1 unless given.
     */
    public static final class ErrorInfo {
        private final int errorCode;
        private final String message;
        private final int detailCode;

        public ErrorInfo(int errorCode, String message) {
            this(errorCode, message, -1);
        }

        public ErrorInfo(int errorCode, String msg, int detailCode) {
            this.errorCode = errorCode;
            if (msg == null) {
                msg = "";
            }
            this.message = msg;
            this.detailCode = detailCode;
        }

        public int getDetailCode() {
            return detailCode;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getMessage() {
            return message;
        }
    }

    public interface DramaDetailResultListener {
        void onFail(ErrorInfo errorInfo);

        void onSuccess(ShortPlay item);
    }

    public interface InitListener {
        void onInitFinished(boolean isSuccess, ErrorInfo errorInfo);
    }

    public interface ActionResultListener {
        void onFail(ErrorInfo errorInfo);

        void onSuccess();
    }

    public interface UserEpisodeListResultListener {
        void onFail(ErrorInfo errorInfo);

        void onSuccess(List<UserEpisode> dramaList);

        default void onPageInfo(boolean hasMore, int count) {
        }
    }

    /**
     * SDK 配置类
     * <p>
     * 包含应用配置信息：appId、appSecret、UID（用户 ID，可选）
     */
    public static final class Config {
        private final String appId;
        private final String appSecret;
        private final String uid;
        private final boolean debug;

        private Config(Builder builder) {
            this.appId = builder.appId;
            this.appSecret = builder.appSecret;
            this.uid = builder.uid;
            this.debug = builder.debug;
        }

        public String getAppId() {
            return appId;
        }

        public String getAppSecret() {
            return appSecret;
        }

        public String getUid() {
            return uid;
        }

        public boolean isDebug() {
            return debug;
        }

        /**
         * 校验配置是否有效
         *
         * @return 是否有效
         */
        public boolean isValid() {
            // trim() makes values of only whitespace count as empty, so an appId of "  " fails;
            // uid and debug are not checked, and this check runs only when init calls it.
            return appId != null && !appId.trim().isEmpty()
                    && appSecret != null && !appSecret.trim().isEmpty();
        }

        /**
         * Config 构建器
         */
        public static final class Builder {
            /**
             * Each setter returns this so calls can be chained; appId, appSecret and uid start as
             * null and debug as false, so a Builder without appId or appSecret builds a Config
             * that fails isValid.
             */
            private String appId;
            private String appSecret;
            private String uid;
            private boolean debug = false;

            public Builder setAppId(String appId) {
                this.appId = appId;
                return this;
            }

            public Builder setAppSecret(String appSecret) {
                this.appSecret = appSecret;
                return this;
            }

            public Builder setUid(String uid) {
                this.uid = uid;
                return this;
            }

            /**
             * 设置是否为调试模式
             *
             * @param debug 是否为调试模式，默认为 false
             * @return Builder 实例
             */
            public Builder setDebug(boolean debug) {
                this.debug = debug;
                return this;
            }

            public Config build() {
                // The Config constructor copies the Builder's current values into final fields, so
                // setter calls made after build do not change a Config that was already built.
                return new Config(this);
            }
        }
    }


}
