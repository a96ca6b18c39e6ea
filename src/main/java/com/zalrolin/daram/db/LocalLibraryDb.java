/*
 * Stores a viewing library in SQLite: watch history and favourites share one row per vid in
 * drama_library, and per-episode likes go in episode_likes. Writes from the player (history,
 * favourite, progress, like) are sent to one daemon worker thread. Page reads and batch deletes
 * are also sent to that thread through postToWorker. Every database access also holds lock, so
 * direct calls from other threads cannot interleave with worker tasks. Paged reads run on the
 * worker and deliver list, hasMore and total through mainHandler on the main thread. Static entry
 * points resolve the lazily built singleton, which stays null until SdkConfig.appContext is set.
 */
package com.zalrolin.daram.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalrolin.daram.HMDSDK;
import com.zalrolin.daram.bean.EpisodeData;
import com.zalrolin.daram.bean.LocalShortPlay;
import com.zalrolin.daram.bean.ShortPlay;
import com.zalrolin.daram.common.SdkConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 本地库数据存储：播放历史与收藏统一放在单表 `drama_library`，单集点赞存放在 `episode_likes`。
 */
public final class LocalLibraryDb {

    /**
     * Builds the singleton on first use with double-checked locking on the volatile instance
     * field. It returns null, and creates nothing, while SdkConfig.appContext is null, so every
     * static entry point must handle a null result.
     */
    @Nullable
    public static LocalLibraryDb getInstance() {
        // The context is read before locking, so a call made before the SDK sets it does not leave
        // a half-built instance behind.
        Context context = SdkConfig.appContext;
        if (context == null) {
            return null;
        }
        // Reading the volatile field into a local skips the synchronized block once the instance
        // exists; the second read inside the block stops two threads from each creating one.
        LocalLibraryDb local = instance;
        if (local == null) {
            synchronized (LocalLibraryDb.class) {
                local = instance;
                if (local == null) {
                    local = new LocalLibraryDb(context);
                    instance = local;
                }
            }
        }
        return instance;
    }

    /**
     * Opens the database for every query and write; each use goes through getWritableDatabase
     * inside the lock.
     */
    public final DramaLibraryDbHelper dbHelper;

    /**
     * 串行执行 SQLite 读写任务的单线程 Executor。
     */
    public final ExecutorService executor;

    /**
     * Set by the executor's thread factory and compared with Thread.currentThread() to tell
     * whether a call already runs on the DB thread. Volatile so callers on other threads see the
     * value once the thread exists; it stays null until the first task is submitted.
     */
    @Nullable
    public volatile Thread workerThread;
    /**
     * Guards every database access, both worker tasks and direct calls such as countRows or
     * deletePlayHistory, so reads and writes never overlap.
     */
    public final Object lock = new Object();
    /**
     * Volatile so the double-checked read in getInstance sees a fully built object.
     */
    public static volatile LocalLibraryDb instance;
    /**
     * Bound to the main looper when the class loads; page results and not-initialized failures are
     * posted through it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Creates the helper and the single-thread executor but opens no database; the first query
     * opens it.
     */
    public LocalLibraryDb(@NonNull Context context) {
        this.dbHelper = new DramaLibraryDbHelper(context);
        // The factory runs when the executor needs a thread, which is normally once, on the first
        // submitted task. It stores that thread in workerThread, and making the thread a daemon
        // keeps it from holding the process alive.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "hmd-local-db");
            t.setDaemon(true);
            workerThread = t;
            return t;
        });
    }

    /**
     * One row per vid holds both roles: last_play_at > 0 marks history and is_collected = 1 marks
     * a favourite, so a row leaves the table only when neither role applies.
     */
    private static final String TABLE = "drama_library";        // 单表：历史 + 收藏
    /**
     * Literal value written to and compared with is_collected; uncollected rows hold 0.
     */
    private static final int FLAG_COLLECTED = 1;

    /**
     * LocalLibraryDb::loadHistory is an unbound method reference, so queryWithInstance supplies
     * the singleton as the receiver.
     */
    public static void getHistory(int pageNum, int pageSize, @NonNull HMDSDK.LocalListResultListener listener) {
        queryWithInstance(pageNum, pageSize, listener, LocalLibraryDb::loadHistory);
    }

    // 分页拉取本地历史：
    // 1) 历史与收藏统一查询 drama_library；
    // 2) 历史表查询条件为 last_play_at > 0；
    // 3) 单次仅返回一页数据并携带 hasMore。
    public final void loadHistory(int pageNum, int pageSize, @NonNull PageResultCallback callback) {
        // The page source reads rows with the history reader, and the count uses the same filter,
        // so total and hasMore refer to exactly the rows this query can return.
        queryPage((num, size) -> queryDramaList("last_play_at>0", "last_play_at DESC", num, size, true),
                pageNum, pageSize,
                () -> countRows(TABLE, "last_play_at>0"),
                callback);
    }

    /**
     * Same path as getHistory, but pages through favourites instead.
     */
    public static void getCollects(int pageNum, int pageSize, @NonNull HMDSDK.LocalListResultListener listener) {
        queryWithInstance(pageNum, pageSize, listener, LocalLibraryDb::loadCollects);
    }

    // 分页拉取本地收藏：
    // 1) 收藏表查询条件为 is_collected = 1；
    // 2) 按收藏时间降序；
    // 3) 单次仅返回一页数据并携带 hasMore。
    public final void loadCollects(int pageNum, int pageSize, @NonNull PageResultCallback callback) {
        // Passing false makes queryDramaList read each row with readCollectRow, which skips the
        // episode and progress columns.
        queryPage((num, size) -> queryDramaList("is_collected=" + FLAG_COLLECTED, "collected_at DESC", num, size, false),
                pageNum, pageSize,
                () -> countRows(TABLE, "is_collected=" + FLAG_COLLECTED),
                callback);
    }

    /**
     * Shared by history, favourites and likes: clamps the paging input and sends the read to the
     * worker; the result arrives later through callback on the main thread.
     */
    public final void queryPage(
            @NonNull PageSource pageSource,
            int pageNum, int pageSize,
            @NonNull CountProvider countProvider,
            @NonNull PageResultCallback callback) {
        // Page numbers start at 1, so 0 or a negative value becomes the first page; a size of 0 or
        // less becomes 50.
        int safePage = Math.max(1, pageNum);
        int safeSize = pageSize <= 0 ? 50 : pageSize;
        // If this call is already on the worker, postToWorker runs fetchPage inline instead of
        // queueing it.
        postToWorker(() -> fetchPage(pageSource, safePage, safeSize, countProvider, callback));
    }

    // 在工作线程读取一页数据与总数，再切到主线程回调
    public static void fetchPage(
            @NonNull PageSource pageSource,
            int pageNum, int pageSize,
            @NonNull CountProvider countProvider,
            @NonNull PageResultCallback callback) {
        // The page and the count are two separate locked queries, so a write between them can make
        // total differ from what the page showed.
        List<LocalShortPlay> list = pageSource.fetch(pageNum, pageSize);
        // countRows returns 0 on failure, which makes hasMore false instead of letting the error
        // escape.
        int total = countProvider.count();
        List<LocalShortPlay> safeList = list != null ? list : new ArrayList<>();
        // The long casts prevent int overflow. Page 2 of size 50 with total 120 gives 100 < 120,
        // so hasMore is true; page 3 gives 150 < 120, so it is false.
        boolean hasMore = ((long) pageNum * (long) pageSize) < (long) total;
        // The list and total are computed on the worker, and only the callback runs on the main
        // thread.
        mainHandler.post(() -> callback.onResult(safeList, hasMore, total));
    }

    // 删除历史不删整行：
    // 1) is_collected=1 -> 清零 last_play_at 与进度，保留收藏；
    // 2) is_collected=0 -> 整行删除。
    public final void deletePlayHistory(@Nullable ActionCallback callback, @NonNull List<String> vids) {
        // Stays null on success; with an empty vids list no database work happens and the callback
        // reports success.
        String errorMessage = null;
        if (!vids.isEmpty()) {
            try {
                // The lock is held for the whole transaction, so queries on other threads cannot
                // see a partly processed batch.
                synchronized (lock) {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // Every chunk runs in one transaction: an exception before
                    // setTransactionSuccessful rolls back all chunks, not only the failing one.
                    db.beginTransaction();
                    try {
                        // Caps the number of bound "?" parameters per statement, so a long vid
                        // list stays under SQLite's limit on host parameters.
                        final int DB_PLACEHOLDER_LIMIT = 200;
                        // With 450 vids the chunks are [0,200), [200,400) and [400,450); endIdx
                        // clamps the last chunk to the list size.
                        for (int i = 0; i < vids.size(); i += DB_PLACEHOLDER_LIMIT) {
                            int endIdx = Math.min(i + DB_PLACEHOLDER_LIMIT, vids.size());
                            // subList is a view of vids, which is read here on the same thread and
                            // not changed during the loop.
                            List<String> sub = vids.subList(i, endIdx);
                            StringBuilder placeholderBuilder = new StringBuilder(sub.size() * 2);
                            for (int j = 0; j < sub.size(); j++) {
                                if (j > 0) {
                                    placeholderBuilder.append(',');
                                }
                                placeholderBuilder.append('?');
                            }
                            String placeholders = placeholderBuilder.toString();
                            // Only "?" markers are joined into the SQL text; the vid values are
                            // bound through args, one per marker in the same order.
                            String whereVid = "vid IN (" + placeholders + ")";
                            // The args array length equals the placeholder count, which SQLite
                            // requires for the bind to succeed.
                            String[] args = sub.toArray(new String[0]);

                            // 收藏过：清空最近播放
                            ContentValues keepCollection = new ContentValues();
                            // Clearing last_play_at to 0 is what drops the row from the
                            // last_play_at>0 history query, while the favourite columns stay as
                            // they were.
                            keepCollection.put("last_play_at", 0L);
                            keepCollection.put("progress_ms", 0L);
                            // The same args serve both statements because both have the same vid
                            // IN (...) clause after a fixed condition with no parameters.
                            db.update(TABLE, keepCollection, "is_collected=" + FLAG_COLLECTED + " AND " + whereVid, args);

                            // 没收藏过：整行删除
                            db.delete(TABLE, "is_collected=0 AND " + whereVid, args);
                        }
                        // Reached only if every chunk's update and delete completed without an
                        // exception.
                        db.setTransactionSuccessful();
                    } finally {
                        // Commits when the transaction was marked successful and rolls back
                        // otherwise; it runs in the finally block so the transaction is always
                        // closed, even on an exception.
                        db.endTransaction();
                    }
                }
            } catch (Exception e) {
                Log.e("HMDLog", "HMDLocalLibrary deletePlayHistory failed: " + e.getMessage());
                // Exceptions with a null message fall back to the class's simple name, so the
                // failure callback always gets a non-null text.
                errorMessage = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            }
        }
        // The callback runs on whatever thread called this method, after the lock has been
        // released.
        if (callback != null) {
            if (errorMessage == null) {
                ((MainThreadResultCallback) callback).notifySuccess();
            } else {
                ((MainThreadResultCallback) callback).notifyFail(errorMessage);
            }
        }
    }

    // 清理历史会整表操作：
    // 1) 先删除 is_collected=0 的历史纯记录；
    // 2) 再将 is_collected=1 的记录清零最近播放时间与进度。
    public final void clearPlayHistory(@Nullable ActionCallback callback) {
        // Unlike the batch variant, this touches every row, so there is no empty-input shortcut.
        String errorMessage = null;
        try {
            synchronized (lock) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    // The filter is is_collected=0, with no check on last_play_at, so
                    // favourite-only rows are never deleted here.
                    db.delete(TABLE, "is_collected=0", null);
                    ContentValues keepCollection = new ContentValues();
                    keepCollection.put("last_play_at", 0L);
                    keepCollection.put("progress_ms", 0L);
                    // After the delete, only collected rows remain that could hold history, and
                    // this zeroes their play time and progress in the same transaction.
                    db.update(TABLE, keepCollection, "is_collected=" + FLAG_COLLECTED, null);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (Exception e) {
            Log.e("HMDLog", "HMDLocalLibrary clearPlayHistory failed: " + e.getMessage());
            errorMessage = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        }
        if (callback != null) {
            if (errorMessage == null) {
                ((MainThreadResultCallback) callback).notifySuccess();
            } else {
                ((MainThreadResultCallback) callback).notifyFail(errorMessage);
            }
        }
    }

    /**
     * Likes are counted over the whole episode_likes table, so total counts episodes, not dramas.
     */
    public static void getLikes(int pageNum, int pageSize, @NonNull HMDSDK.LocalListResultListener listener) {
        queryWithInstance(pageNum, pageSize, listener, LocalLibraryDb::loadLikes);
    }

    /**
     * 删除收藏：
     * 1) 历史仍在：只清空收藏标记与收藏时间，保留历史；
     * 2) 历史不在：整行删除。
     */
    public final void deleteCollects(@Nullable ActionCallback callback, @NonNull List<String> vids) {
        // Mirrors deletePlayHistory with the roles swapped: the row is kept when history remains
        // and deleted otherwise, and an empty list reports success without touching the database.
        String errorMessage = null;
        if (!vids.isEmpty()) {
            try {
                synchronized (lock) {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.beginTransaction();
                    try {
                        // Same chunking as deletePlayHistory, for the same limit on bound
                        // parameters.
                        final int DB_PLACEHOLDER_LIMIT = 200;
                        for (int i = 0; i < vids.size(); i += DB_PLACEHOLDER_LIMIT) {
                            int endIdx = Math.min(i + DB_PLACEHOLDER_LIMIT, vids.size());
                            List<String> sub = vids.subList(i, endIdx);
                            StringBuilder placeholderBuilder = new StringBuilder(sub.size() * 2);
                            for (int j = 0; j < sub.size(); j++) {
                                if (j > 0) {
                                    placeholderBuilder.append(',');
                                }
                                placeholderBuilder.append('?');
                            }
                            String placeholders = placeholderBuilder.toString();
                            String whereVid = "vid IN (" + placeholders + ")";
                            String[] args = sub.toArray(new String[0]);

                            // 历史仍在：清空收藏标记，保留历史
                            ContentValues keepHistory = new ContentValues();
                            keepHistory.put("is_collected", 0);
                            keepHistory.put("collected_at", 0L);
                            // The filter tests only last_play_at and vid, so a matched row that
                            // was not collected is rewritten with the same zero values.
                            db.update(TABLE, keepHistory, "last_play_at>0 AND " + whereVid, args);

                            // 历史不在：整行删除
                            db.delete(TABLE, "last_play_at<=0 AND " + whereVid, args);
                        }
                        // Both the update and the delete in every chunk must finish before the
                        // batch commits.
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            } catch (Exception e) {
                Log.e("HMDLog", "HMDLocalLibrary deleteCollects failed: " + e.getMessage());
                errorMessage = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            }
        }
        if (callback != null) {
            if (errorMessage == null) {
                ((MainThreadResultCallback) callback).notifySuccess();
            } else {
                ((MainThreadResultCallback) callback).notifyFail(errorMessage);
            }
        }
    }

    /**
     * Records a play: it re-posts itself to the worker when called from another thread, then reads
     * the existing row and updates or inserts it, keeping that row's favourite state.
     */
    public final void upsertPlayHistory(@Nullable ShortPlay dramaInfo, int episodeIndex, long validDuration) {
        // After the re-post the call arrives on the worker, so this check passes and the body runs
        // there, serialized with the other DB tasks.
        if (Thread.currentThread() != workerThread) {
            postToWorker(() -> upsertPlayHistory(dramaInfo, episodeIndex, validDuration));
            return;
        }
        // Runs on the worker, after the re-post, so a null drama or an empty vid is silently
        // dropped without a callback.
        if (dramaInfo == null || TextUtils.isEmpty(dramaInfo.getVid())) {
            return;
        }
        // Stored and queried vids are trimmed, so " a1 " and "a1" map to the same row.
        String vid = dramaInfo.getVid().trim();
        // Episode indexes start at 1; 0 or a negative value is stored as 1.
        int targetEpisodeIndex = Math.max(1, episodeIndex);
        try {
            // The read and the write that follows stay under one lock hold, so no locked access
            // can change the row between them.
            synchronized (lock) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                boolean exists = false;
                int existingCollectedFlag = 0;
                long existingProgress = 0L;
                String existingCover = null;

                // Only three columns are needed: the favourite flag to keep, the progress for the
                // negative-duration case, and the cover used when none is given.
                Cursor cursor = db.query(
                        TABLE,
                        new String[]{"is_collected", "progress_ms", "episode_cover_url"},
                        "vid=?",
                        new String[]{vid},
                        null,
                        null,
                        null
                );
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            exists = true;
                            existingCollectedFlag = cursor.getInt(0);
                            existingProgress = cursor.getLong(1);
                            existingCover = cursor.getString(2);
                        }
                    } finally {
                        cursor.close();
                    }
                }

                // A negative validDuration means "keep current progress": with -1 and a stored
                // 30000 the row keeps 30000, and a new row gets 0. Any value of 0 or more replaces
                // it.
                long progressToUse = validDuration < 0
                        ? (exists ? existingProgress : 0L)
                        : Math.max(0L, validDuration);

                // A missing episode cover must not blank out one saved earlier, so the stored URL
                // is kept when the lookup returns empty.
                String cover = DramaJsonUtil.getEpisodeCover(dramaInfo, targetEpisodeIndex);
                if (TextUtils.isEmpty(cover) && !TextUtils.isEmpty(existingCover)) {
                    cover = existingCover;
                }

                // 只更新/插入这一行
                ContentValues cv = toContentValues(
                        dramaInfo, vid, targetEpisodeIndex, cover, progressToUse
                );
                // Setting last_play_at to now puts the row into history, or moves it to the top,
                // because history is ordered by this column descending.
                cv.put("last_play_at", System.currentTimeMillis());
                // 确保不会意外覆盖收藏字段
                cv.put("is_collected", existingCollectedFlag);

                if (exists) {
                    db.update(TABLE, cv, "vid=?", new String[]{vid});
                } else {
                    // New rows start with collected_at 0, matching is_collected 0 taken from the
                    // defaults above.
                    cv.put("collected_at", 0L);
                    db.insert(TABLE, null, cv);
                }
            }
        } catch (Exception e) {
            Log.e("HMDLog", "HMDLocalLibrary upsertPlayHistory failed: " + e.getMessage());
        }
    }

    // 组装 drama_library 一行的公共字段
    public static ContentValues toContentValues(@NonNull ShortPlay dramaInfo, String vid, int episodeIndex,
                                                @Nullable String episodeCoverUrl, long progressMs) {
        // Shared by upsertPlayHistory and setCollected. Null strings become "" and total is
        // clamped to at least 0, so stored text columns never hold NULL from these fields.
        ContentValues cv = new ContentValues();
        cv.put("vid", vid);
        String language = dramaInfo.getLanguage();
        cv.put("language", language == null ? "" : language);
        String dubbingLanguage = dramaInfo.getDubbingLanguage();
        cv.put("dubbing_language", dubbingLanguage == null ? "" : dubbingLanguage);
        // A negative episode total from the drama is stored as 0.
        cv.put("total_episodes", Math.max(0, dramaInfo.getTotal()));
        String coverImage = dramaInfo.getCoverImage();
        cv.put("cover_url", coverImage == null ? "" : coverImage);
        String title = dramaInfo.getTitle();
        cv.put("title", title == null ? "" : title);
        String desc = dramaInfo.getDesc();
        cv.put("description", desc == null ? "" : desc);
        cv.put("episode_index", episodeIndex);
        cv.put("episode_cover_url", episodeCoverUrl == null ? "" : episodeCoverUrl);
        cv.put("progress_ms", progressMs);
        cv.put("categories_json", DramaJsonUtil.categoriesToJson(dramaInfo));
        cv.put("tags_json", DramaJsonUtil.tagsToJson(dramaInfo));
        return cv;
    }

    /**
     * Marks or unmarks a favourite on the worker thread. Unmarking keeps the row only if it still
     * has history; marking keeps the stored play time and progress.
     */
    public final void setCollected(@Nullable ShortPlay dramaInfo, boolean isCollected) {
        // Same re-post pattern as upsertPlayHistory: the body runs only on the worker thread.
        if (Thread.currentThread() != workerThread) {
            postToWorker(() -> setCollected(dramaInfo, isCollected));
            return;
        }
        if (dramaInfo == null || TextUtils.isEmpty(dramaInfo.getVid())) {
            return;
        }
        String vid = dramaInfo.getVid().trim();
        try {
            synchronized (lock) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                boolean exists = false;
                long lastPlayAt = 0L;
                // Starts from the drama's current episode, clamped to at least 1; the stored
                // episode may replace it below.
                int episodeIndex = Math.max(1, dramaInfo.getCurrentEpisodeIndex());
                long progressMs = 0L;
                String existingCover = null;
                Cursor cursor = db.query(
                        TABLE,
                        new String[]{"last_play_at", "episode_index", "progress_ms", "episode_cover_url"},
                        "vid=?",
                        new String[]{vid},
                        null,
                        null,
                        null
                );
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            exists = true;
                            lastPlayAt = cursor.getLong(0);
                            int oldEpisode = cursor.getInt(1);
                            // When the drama reports no current episode, a stored episode is kept:
                            // current 0 with a stored 7 gives 7, and current 0 with no row gives
                            // 1.
                            if (dramaInfo.getCurrentEpisodeIndex() <= 0 && oldEpisode > 0) {
                                episodeIndex = oldEpisode;
                            }
                            progressMs = Math.max(0L, cursor.getLong(2));
                            existingCover = cursor.getString(3);
                        }
                    } finally {
                        cursor.close();
                    }
                }

                // Unmarking a vid that has no row does nothing; returning inside synchronized
                // still releases the lock.
                if (!isCollected) {
                    if (!exists) {
                        return;
                    }
                    // A row that still has history keeps it and loses only its favourite fields.
                    if (lastPlayAt > 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("is_collected", 0);
                        cv.put("collected_at", 0L);
                        db.update(TABLE, cv, "vid=?", new String[]{vid});
                    } else {
                        // With no history left, the row would match neither the history nor the
                        // favourites query, so it is removed.
                        db.delete(TABLE, "vid=?", new String[]{vid});
                    }
                    return;
                }

                // Looks up the cover for the episode chosen above, so a stored episode also
                // selects its matching cover.
                String cover = DramaJsonUtil.getEpisodeCover(dramaInfo, episodeIndex);
                if (TextUtils.isEmpty(cover) && !TextUtils.isEmpty(existingCover)) {
                    cover = existingCover;
                }
                ContentValues cv = toContentValues(
                        dramaInfo, vid, episodeIndex, cover, progressMs
                );
                cv.put("is_collected", FLAG_COLLECTED);
                cv.put("collected_at", System.currentTimeMillis());
                // Writing back the value read above keeps a row's place in history; a new row gets
                // 0 and shows only under favourites.
                cv.put("last_play_at", lastPlayAt);

                // This update rewrites metadata, episode and cover, and collected_at becomes now,
                // moving the drama to the top of favourites.
                if (exists) {
                    db.update(TABLE, cv, "vid=?", new String[]{vid});
                } else {
                    db.insert(TABLE, null, cv);
                }
            }
        } catch (Exception e) {
            Log.e("HMDLog", "HMDLocalLibrary setCollected failed: " + e.getMessage());
        }
    }

    /**
     * 播放进度更新统一走 DB 工作线程；只更新已存在的行，不插入。
     */
    public final void updatePlayProgress(@Nullable String vid, int episodeIndex, long ms) {
        // Called often during playback: each call is queued on the worker, so progress writes are
        // applied in the order they were submitted.
        if (Thread.currentThread() != workerThread) {
            postToWorker(() -> updatePlayProgress(vid, episodeIndex, ms));
            return;
        }
        // Negative positions are ignored, while 0 is stored.
        if (TextUtils.isEmpty(vid) || ms < 0) {
            return;
        }
        // A vid made only of whitespace is empty after trimming and is rejected too.
        String trimmedVid = vid.trim();
        if (trimmedVid.isEmpty()) {
            return;
        }
        try {
            synchronized (lock) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("episode_index", Math.max(1, episodeIndex));
                values.put("progress_ms", ms);
                // This also moves the row to the top of history; a row that held only a favourite
                // (last_play_at 0) starts to match last_play_at>0 and shows in history.
                values.put("last_play_at", System.currentTimeMillis());
                // An update on a vid that has no row changes nothing, so progress alone never
                // creates a history entry.
                db.update(TABLE, values, "vid=?", new String[]{trimmedVid});
            }
        } catch (Exception e) {
            Log.e("HMDLog", "HMDLocalLibrary updatePlayProgress failed: " + e.getMessage());
        }
    }

    /**
     * Collects vids on the calling thread into a new list, then runs the transactional delete on
     * the worker; the caller's list is not read after this method returns.
     */
    public final void deletePlayHistoryOnWorker(@Nullable ActionCallback callback, @Nullable List<LocalShortPlay> list) {
        List<String> vids = new ArrayList<>();
        if (list != null) {
            for (LocalShortPlay item : list) {
                // Null items, null vids and blank vids are skipped, and the rest are trimmed to
                // match stored keys.
                if (item != null && item.getVid() != null && !item.getVid().trim().isEmpty()) {
                    vids.add(item.getVid().trim());
                }
            }
        }
        // An empty result still posts the task, so the callback fires with success.
        postToWorker(() -> deletePlayHistory(callback, vids));
    }

    /**
     * Same pre-filtering as deletePlayHistoryOnWorker, ending in deleteCollects.
     */
    public final void deleteCollectsOnWorker(@Nullable ActionCallback callback, @Nullable List<LocalShortPlay> list) {
        List<String> vids = new ArrayList<>();
        if (list != null) {
            for (LocalShortPlay item : list) {
                if (item != null && item.getVid() != null && !item.getVid().trim().isEmpty()) {
                    vids.add(item.getVid().trim());
                }
            }
        }
        postToWorker(() -> deleteCollects(callback, vids));
    }

    /**
     * The list is passed unfiltered; deleteLikes skips items without a vid or a positive
     * first-episode index.
     */
    public final void deleteLikesOnWorker(@Nullable ActionCallback callback, @Nullable List<LocalShortPlay> list) {
        postToWorker(() -> deleteLikes(callback, list));
    }

    /**
     * Runs the whole-table history clear on the worker.
     */
    public final void clearPlayHistoryOnWorker(@Nullable ActionCallback callback) {
        postToWorker(() -> clearPlayHistory(callback));
    }

    /**
     * this::queryLikes is the page source and the count has no filter, so total is every liked
     * episode.
     */
    public final void loadLikes(int pageNum, int pageSize, @NonNull PageResultCallback callback) {
        queryPage(this::queryLikes, pageNum, pageSize,
                () -> countRows("episode_likes", null), callback);
    }

    /**
     * Reads one page of liked episodes, newest like first; on error it returns the rows read so
     * far, which can be an empty list.
     */
    public final List<LocalShortPlay> queryLikes(int pageNum, int pageSize) {
        int safePage = pageNum <= 0 ? 1 : pageNum;
        int safeSize = pageSize <= 0 ? 50 : pageSize;
        // Page 3 of size 20 gives offset 40, which becomes the limit string "40,20".
        long offset = (long) (safePage - 1) * safeSize;
        // Offsets beyond the int range give an empty page instead of a query.
        if (offset > Integer.MAX_VALUE) return new ArrayList<>();
        long limit = safeSize;

        List<LocalShortPlay> list = new ArrayList<>();
        try {
            synchronized (lock) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // A null projection reads every column; readLikeRow then finds each column by
                // name.
                Cursor c = db.query(
                        "episode_likes",
                        null,
                        null,
                        null,
                        null,
                        null,
                        "liked_at DESC",
                        offset + "," + limit
                );
                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            list.add(readLikeRow(c));
                        }
                    } finally {
                        c.close();
                    }
                }
            }
        } catch (Exception e) {
            // An exception from readLikeRow, such as a missing column, lands here, so the page may
            // be cut short instead of failing.
            Log.e("HMDLog", "HMDLocalLibrary queryLikes failed: " + e.getMessage());
        }
        return list;
    }

    // 点赞页单行读取器
    public static LocalShortPlay readLikeRow(@NonNull Cursor c) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, which the
        // caller's catch turns into a shorter page.
        long id = c.getLong(c.getColumnIndexOrThrow("id"));
        String vid = c.getString(c.getColumnIndexOrThrow("vid"));
        String title = c.getString(c.getColumnIndexOrThrow("title"));
        String description = c.getString(c.getColumnIndexOrThrow("description"));
        String coverUrl = c.getString(c.getColumnIndexOrThrow("cover_url"));
        String language = c.getString(c.getColumnIndexOrThrow("language"));
        String dubbingLanguage = c.getString(c.getColumnIndexOrThrow("dubbing_language"));
        int totalEpisodes = c.getInt(c.getColumnIndexOrThrow("total_episodes"));
        int episodeIndex = c.getInt(c.getColumnIndexOrThrow("episode_index"));
        String episodeCoverUrl = c.getString(c.getColumnIndexOrThrow("episode_cover_url"));
        long progressMs = c.getLong(c.getColumnIndexOrThrow("progress_ms"));
        long likedAtMs = c.getLong(c.getColumnIndexOrThrow("liked_at"));
        String categoriesJson = c.getString(c.getColumnIndexOrThrow("categories_json"));
        String tagsJson = c.getString(c.getColumnIndexOrThrow("tags_json"));
        // The category and tag columns hold JSON text and are parsed here; the stored vid is
        // returned as it is.
        return LocalShortPlay.fromLikeRow(id, vid, title, description, coverUrl, language, dubbingLanguage,
                totalEpisodes, episodeIndex, episodeCoverUrl, progressMs, likedAtMs,
                DramaJsonUtil.parseCategories(categoriesJson),
                DramaJsonUtil.parseTags(tagsJson));
    }

    /**
     * Likes are per episode: liking inserts or replaces the episode's row with fresh metadata and
     * liked_at, and unliking deletes by vid and episode index.
     */
    public final void setLike(@Nullable ShortPlay dramaInfo, int episodeIndex, boolean isLiked, long progressMs) {
        if (Thread.currentThread() != workerThread) {
            postToWorker(() -> setLike(dramaInfo, episodeIndex, isLiked, progressMs));
            return;
        }
        // Here an episode index of 0 or less is rejected rather than clamped to 1, unlike history
        // writes.
        if (dramaInfo == null || TextUtils.isEmpty(dramaInfo.getVid()) || episodeIndex <= 0) {
            return;
        }
        String vid = dramaInfo.getVid().trim();
        try {
            synchronized (lock) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // The current drama metadata is snapshotted into the like row, so the likes list
                // can show it without reading drama_library.
                if (isLiked) {
                    ContentValues cv = new ContentValues();
                    cv.put("vid", vid);
                    cv.put("language", dramaInfo.getLanguage() != null ? dramaInfo.getLanguage() : "");
                    cv.put("dubbing_language", dramaInfo.getDubbingLanguage() != null ? dramaInfo.getDubbingLanguage() : "");
                    cv.put("total_episodes", Math.max(0, dramaInfo.getTotal()));
                    cv.put("cover_url", dramaInfo.getCoverImage() != null ? dramaInfo.getCoverImage() : "");
                    cv.put("title", dramaInfo.getTitle() != null ? dramaInfo.getTitle() : "");
                    cv.put("description", dramaInfo.getDesc() != null ? dramaInfo.getDesc() : "");
                    cv.put("episode_index", episodeIndex);
                    // Unlike history writes, the episode cover is not replaced with a stored value
                    // or turned into "" here.
                    cv.put("episode_cover_url", DramaJsonUtil.getEpisodeCover(dramaInfo, episodeIndex));
                    cv.put("progress_ms", Math.max(0L, progressMs));
                    cv.put("liked_at", System.currentTimeMillis());
                    cv.put("categories_json", DramaJsonUtil.categoriesToJson(dramaInfo));
                    cv.put("tags_json", DramaJsonUtil.tagsToJson(dramaInfo));
                    // CONFLICT_REPLACE deletes any row that clashes on a unique constraint and
                    // inserts this one, so liking again refreshes liked_at instead of failing.
                    db.insertWithOnConflict("episode_likes", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                } else {
                    // The index is bound as text, and SQLite's type affinity lets it match an
                    // integer column.
                    db.delete("episode_likes", "vid=? AND episode_index=?",
                            new String[]{vid, String.valueOf(episodeIndex)});
                }
            }
        } catch (Exception e) {
            Log.e("HMDLog", "HMDLocalLibrary setLike failed: " + e.getMessage());
        }
    }

    /**
     * Deletes liked episodes in one transaction; a null or empty list skips the database and
     * reports success.
     */
    public final void deleteLikes(@Nullable ActionCallback callback, @Nullable List<LocalShortPlay> list) {
        String errorMessage = null;
        if (list != null && !list.isEmpty()) {
            try {
                synchronized (lock) {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.beginTransaction();
                    try {
                        for (LocalShortPlay item : list) {
                            // The episode to remove is the item's first episode entry; an item
                            // with no episodes, or a null first entry, gets 0.
                            int ep = item != null && item.getEpisodes() != null && !item.getEpisodes().isEmpty()
                                    && item.getEpisodes().get(0) != null
                                    ? item.getEpisodes().get(0).getIndex()
                                    : 0;
                            // Items without a vid or with an index of 0 or less are skipped
                            // without failing the batch.
                            if (item != null && !TextUtils.isEmpty(item.getVid()) && ep > 0) {
                                db.delete("episode_likes",
                                        "vid=? AND episode_index=?",
                                        new String[]{item.getVid().trim(), String.valueOf(ep)});
                            }
                        }
                        // Marked successful even when every item was skipped, so an all-invalid
                        // list commits nothing and reports success.
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            } catch (Exception e) {
                Log.e("HMDLog", "HMDLocalLibrary deleteLikes failed: " + e.getMessage());
                errorMessage = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            }
        }
        if (callback != null) {
            if (errorMessage == null) {
                ((MainThreadResultCallback) callback).notifySuccess();
            } else {
                ((MainThreadResultCallback) callback).notifyFail(errorMessage);
            }
        }
    }

    /**
     * Returns the row count for the optional filter; null counts the whole table. Errors and a
     * missing row both give 0.
     */
    public final int countRows(String table, @Nullable String where) {
        try {
            synchronized (lock) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // The COUNT(*) projection makes SQLite return one row with the count in column 0.
                Cursor c = db.query(table, new String[]{"COUNT(*)"}, where, null, null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            // Returning inside try still runs the finally, so the cursor is closed
                            // before the lock is released.
                            return c.getInt(0);
                        }
                    } finally {
                        c.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("HMDLog", "HMDLocalLibrary count failed: " + e.getMessage());
        }
        // Reached on an exception or when the cursor is null or empty.
        return 0;
    }

    // 查询 drama_library 分页数据(含收藏/历史)：
    // 1) where 控制查询语义(收藏/历史/其他过滤)；
    // 2) orderBy 控制排序语义(历史按 last_play_at，收藏按 collected_at)；
    // 3) offset/limit 由 LIMIT 语法下发，避免一次性拉全表；
    // 4) asHistory=true 读取历史页语义字段，asHistory=false 读取收藏页语义字段。
    @NonNull
    public final ArrayList<LocalShortPlay> queryDramaList(@Nullable String where, @Nullable String orderBy, int pageNum,
                                                          int pageSize, boolean asHistory) {
        // Repeats queryPage's clamping because queryDramaList can also be called directly.
        int safePage = pageNum <= 0 ? 1 : pageNum;
        int safeSize = pageSize <= 0 ? 50 : pageSize;
        // Page 1 gives offset 0; page 2 of size 50 gives offset 50 and the limit string "50,50".
        long offset = (long) (safePage - 1) * safeSize;
        // Offsets beyond the int range give an empty page instead of sending a huge LIMIT.
        if (offset > Integer.MAX_VALUE) return new ArrayList<>();
        long limit = safeSize;
        ArrayList<LocalShortPlay> list = new ArrayList<>();
        try {
            synchronized (lock) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // where and orderBy are inserted into the SQL as given with no bind arguments, so
                // callers pass fixed clauses.
                Cursor c = db.query(TABLE, null, where, null, null, null, orderBy, offset + "," + limit);
                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            // The boolean picks the row reader; a row missing a column throws here
                            // and the page ends at the rows read so far.
                            list.add(asHistory ? readHistoryRow(c) : readCollectRow(c));
                        }
                    } finally {
                        c.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("HMDLog", "HMDLocalLibrary queryDramaList failed: " + e.getMessage());
        }
        return list;
    }

    // 历史页单行读取器：
    // 1) 统一读取短剧主字段、categories/tags、给历史专用字段(progress/last_play_at/collected_at)；
    // 2) 同时还原 total/episodeIndex/episodeCoverUrl 供 LocalShortPlay 构造时按历史口径处理。
    public static LocalShortPlay readHistoryRow(@NonNull Cursor c) {
        // Reads every column fromHistoryRow needs, including is_collected and collected_at, so a
        // history entry also shows whether it is a favourite.
        String vid = c.getString(c.getColumnIndexOrThrow("vid"));
        long id = c.getLong(c.getColumnIndexOrThrow("id"));
        String title = c.getString(c.getColumnIndexOrThrow("title"));
        String description = c.getString(c.getColumnIndexOrThrow("description"));
        String coverUrl = c.getString(c.getColumnIndexOrThrow("cover_url"));
        String language = c.getString(c.getColumnIndexOrThrow("language"));
        String dubbingLanguage = c.getString(c.getColumnIndexOrThrow("dubbing_language"));
        int totalEpisodes = c.getInt(c.getColumnIndexOrThrow("total_episodes"));
        int episodeIndex = c.getInt(c.getColumnIndexOrThrow("episode_index"));
        String episodeCoverUrl = c.getString(c.getColumnIndexOrThrow("episode_cover_url"));
        long progressMs = c.getLong(c.getColumnIndexOrThrow("progress_ms"));
        // Only the exact flag value counts as collected; any other stored number reads as false.
        boolean isCollected = c.getInt(c.getColumnIndexOrThrow("is_collected")) == FLAG_COLLECTED;
        long lastPlayAt = c.getLong(c.getColumnIndexOrThrow("last_play_at"));
        long collectedAt = c.getLong(c.getColumnIndexOrThrow("collected_at"));
        String categoriesJson = c.getString(c.getColumnIndexOrThrow("categories_json"));
        String tagsJson = c.getString(c.getColumnIndexOrThrow("tags_json"));

        // The category and tag JSON strings are parsed here before building the item.
        return LocalShortPlay.fromHistoryRow(
                id, vid, title, description, coverUrl, language, dubbingLanguage, totalEpisodes,
                episodeIndex, episodeCoverUrl, progressMs, isCollected, lastPlayAt, collectedAt,
                DramaJsonUtil.parseCategories(categoriesJson),
                DramaJsonUtil.parseTags(tagsJson)
        );
    }

    // 收藏页单行读取器：
    // 统一读取短剧元数据 + last_play_at + collected_at + categories/tags。
    public static LocalShortPlay readCollectRow(@NonNull Cursor c) {
        // Reads no episode, cover-of-episode or progress columns, so favourites carry only
        // drama-level data plus both timestamps.
        String vid = c.getString(c.getColumnIndexOrThrow("vid"));
        long id = c.getLong(c.getColumnIndexOrThrow("id"));
        String title = c.getString(c.getColumnIndexOrThrow("title"));
        String description = c.getString(c.getColumnIndexOrThrow("description"));
        String coverUrl = c.getString(c.getColumnIndexOrThrow("cover_url"));
        String language = c.getString(c.getColumnIndexOrThrow("language"));
        String dubbingLanguage = c.getString(c.getColumnIndexOrThrow("dubbing_language"));
        int totalEpisodes = c.getInt(c.getColumnIndexOrThrow("total_episodes"));
        long lastPlayAt = c.getLong(c.getColumnIndexOrThrow("last_play_at"));
        long collectedAt = c.getLong(c.getColumnIndexOrThrow("collected_at"));
        String categoriesJson = c.getString(c.getColumnIndexOrThrow("categories_json"));
        String tagsJson = c.getString(c.getColumnIndexOrThrow("tags_json"));

        // last_play_at is passed along, so a favourites item can show whether the drama was also
        // watched.
        return LocalShortPlay.fromCollectRow(
                id, vid, title, description, coverUrl, language, dubbingLanguage, totalEpisodes,
                lastPlayAt, collectedAt,
                DramaJsonUtil.parseCategories(categoriesJson),
                DramaJsonUtil.parseTags(tagsJson)
        );
    }

    /**
     * Bridges the public listener API to the paged loaders. Without an instance it posts the
     * not-initialized failure to the main thread; otherwise the loader's result is forwarded
     * through the listener.
     */
    public static void queryWithInstance(int pageNum, int pageSize,
                                         @Nullable HMDSDK.LocalListResultListener listener, @NonNull PageLoader loader) {
        // A null instance means SdkConfig.appContext was not yet set.
        LocalLibraryDb db = getInstance();
        if (db == null) {
            mainHandler.post(() -> notifyNotInitialized(listener));
            return;
        }
        // The callback runs on the main thread because fetchPage posts it through mainHandler;
        // onSuccess always comes before onPageInfo.
        loader.loadPage(db, pageNum, pageSize, (list, hasMore, total) -> {
            listener.onSuccess(list);
            // 页信息随数据回调一起下发
            listener.onPageInfo(hasMore, total);
        });
    }

    /**
     * Action counterpart of queryWithInstance: a null listener is simply skipped when the instance
     * is missing, and otherwise the listener is wrapped in MainThreadResultCallback before the
     * loader runs.
     */
    public static void withInstance(@Nullable HMDSDK.ActionResultListener listener, @NonNull DataLoader loader) {
        LocalLibraryDb db = getInstance();
        if (db == null) {
            if (listener != null) mainHandler.post(() -> notifyNotInitialized(listener));
            return;
        }
        // The loader gets the instance and the wrapped callback and decides which operation to
        // start.
        loader.load(db, new MainThreadResultCallback(listener));
    }

    /**
     * Both overloads build the same error, with code 1000 and the message "SDK not initialized",
     * for their own listener type.
     */
    public static void notifyNotInitialized(@NonNull HMDSDK.ActionResultListener listener) {
        listener.onFail(new HMDSDK.ErrorInfo(1000, "SDK not initialized"));
    }

    /**
     * List-listener variant, used by queryWithInstance.
     */
    public static void notifyNotInitialized(@NonNull HMDSDK.LocalListResultListener listener) {
        listener.onFail(new HMDSDK.ErrorInfo(1000, "SDK not initialized"));
    }

    /**
     * Every DB task goes through here, so all queued work runs one at a time, in submission order.
     */
    public final void postToWorker(@NonNull Runnable task) {
        // 已在 DB 工作线程时直接执行，否则投递到单线程 Executor 串行执行。
        if (Thread.currentThread() == workerThread) {
            // Running inline keeps a nested task from waiting behind the tasks queued after the
            // current one; exceptions here reach the outer task's runSafely.
            task.run();
            return;
        }
        // Each queued task is wrapped in runSafely, so one failing task does not stop the worker
        // from running later ones.
        executor.execute(() -> runSafely(task));
    }

    /**
     * Catches Exception but not Error, so a failing task is logged and the worker goes on to the
     * next one.
     */
    public static void runSafely(@NonNull Runnable task) {
        try {
            // The task runs on the current thread; any exception it throws is caught and only its
            // message is logged.
            task.run();
        } catch (Exception e) {
            Log.e("HMDLog", "HMDLocalLibrary db task failed: " + e.getMessage());
        }
    }

}
