/*
 * Creates and maintains a local SQLite database with two tables: one row per drama for collection
 * state and last playback, and one row per liked episode. onCreate builds both tables and three
 * indexes with IF NOT EXISTS, so running it again on an existing schema changes nothing. A
 * downgrade drops both tables and calls onCreate, which loses all stored rows; an upgrade makes no
 * schema change.
 */
package com.zalrolin.daram.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalrolin.daram.util.Logger;

/**
 * 本地短剧库 SQLite 帮助类。
 *
 * <p>当前 schema：</p>
 * <ul>
 *   <li>{@code drama_library} —— 本地按剧收藏 / 最后播放表（无 user_id）</li>
 *   <li>{@code episode_likes} —— 剧内按集点赞表</li>
 * </ul>
 */
public final class DramaLibraryDbHelper extends SQLiteOpenHelper {

    /**
     * The application context is passed so the helper does not hold a reference to a shorter-lived
     * context such as an Activity; the database file name is fixed and the schema version is 1.
     */
    public DramaLibraryDbHelper(Context context) {
        super(context.getApplicationContext(), "hmd_local_library.db", null, 1);
    }

    // ==================== 版本治理 ====================

    /**
     * 升级路径：缺少迁移路径时只记录错误。
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an old version below 1 is logged; no tables are altered on upgrade.
        if (oldVersion < 1) {
            Log.e("HMDLog", "missing local-db migration " + oldVersion + " -> 1");
        }
    }

    /**
     * 降级策略：DROP 全表 + 重建。
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.warn("local db downgrade " + oldVersion + " -> " + newVersion + ", rebuild tables");
        // Both tables are dropped before onCreate runs, so the rebuilt database starts empty.
        db.execSQL("DROP TABLE IF EXISTS episode_likes");
        db.execSQL("DROP TABLE IF EXISTS drama_library");
        onCreate(db);
    }

    /**
     * The vid column is UNIQUE in drama_library, so each drama has at most one row holding both
     * collection and last-play state. In episode_likes the pair (vid, episode_index) is UNIQUE, so
     * one drama can have many liked episodes but each episode at most once. Both tables carry the
     * drama's JSON snapshot of categories and tags. episode_index defaults to 1 in drama_library
     * but is required in episode_likes.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // ===== drama_library：按剧收藏 / 最后播放 =====
        db.execSQL("CREATE TABLE IF NOT EXISTS drama_library"
                + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "vid TEXT NOT NULL UNIQUE,"
                + "language TEXT,"
                + "dubbing_language TEXT,"
                + "total_episodes INTEGER DEFAULT 0,"
                + "cover_url TEXT,"
                + "title TEXT,"
                + "description TEXT,"
                + "episode_index INTEGER DEFAULT 1"
                + ","
                + "episode_cover_url TEXT,"
                + "is_collected INTEGER DEFAULT 0"
                + ","
                + "progress_ms INTEGER DEFAULT 0,"
                + "last_play_at INTEGER DEFAULT 0,"
                + "collected_at INTEGER DEFAULT 0,"
                // 剧的分类 / 标签 JSON 快照
                + "categories_json TEXT,"
                + "tags_json TEXT"
        + ")");

        // ===== episode_likes：剧内按集点赞 =====
        db.execSQL("CREATE TABLE IF NOT EXISTS episode_likes" + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "vid TEXT NOT NULL,"
                + "language TEXT,"
                + "dubbing_language TEXT,"
                + "total_episodes INTEGER DEFAULT 0,"
                + "cover_url TEXT,"
                + "title TEXT,"
                + "description TEXT,"
                + "episode_index INTEGER NOT NULL,"
                + "episode_cover_url TEXT,"
                + "progress_ms INTEGER DEFAULT 0,"
                + "liked_at INTEGER DEFAULT 0,"
                + "categories_json TEXT,"
                + "tags_json TEXT,"
                + "UNIQUE(vid,episode_index)"
        + ")");

        // ===== 索引 =====
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_drama_last_play "
                + "ON " + "drama_library" + "(last_play_at DESC)");
        // Indexing is_collected first, then collected_at descending, suits lookups that filter
        // collected dramas and order them by collection time.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_drama_collected "
                + "ON " + "drama_library" + "(is_collected,collected_at DESC)");
        // Orders likes newest first by liked_at.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_like_time "
                + "ON " + "episode_likes" + "(liked_at DESC)");
    }
}
