/*
 * Caches response bodies of one list endpoint as files in the app cache directory, keyed by path,
 * uid, appId and the request's data object. Each file holds the write time in milliseconds on its
 * first line and the body after it; load accepts it only while younger than
 * AccessTokenCache.getListCacheTtl. save writes a .tmp file, renames it over the target, then runs
 * a throttled sweep of expired and leftover files, all under the class lock.
 */
package com.zalrolin.daram.api;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import com.zalrolin.daram.util.CommonUtils;
import com.zalrolin.daram.util.Logger;

/**
 * 列表接口本地缓存（仅缓存 /sdk/app/getDefaultDramasList）。
 * <ul>
 *   <li>Key：接口路径 + uid + appId + params.data。</li>
 *   <li>带标题搜索（title 非空）不走缓存。</li>
 *   <li>命中条件：缓存文件存在且未超过列表缓存 TTL（默认 2 小时）。</li>
 *   <li>任一不满足即视为 miss，走常规请求。</li>
 *   <li>写入成功后节流清理该目录下已过期的文件。</li>
 * </ul>
 */
public abstract class ListCache {

    public static final Object lock = new Object();

    /**
     * Cap of 16 MiB: larger files are deleted on load and larger bodies are not saved.
     */
    private static final int MAX_CACHE_BYTES = 16 * 1024 * 1024;
    /** 上次清理时间，用于清理节流。 */
    public static long lastCleanupTime;
    /** 清理节流间隔：10 分钟。 */
    private static final long CLEANUP_INTERVAL_MS = 10 * 60 * 1000L;

    /** 按是否有 title 及业务开关判断是否可缓存。 */
    public static boolean isCacheEnabled(Context context, String url, String jsonStr) {
        if (context == null) return false;
        if (!"/sdk/app/getDefaultDramasList".equals(url)) return false;
        boolean hasTitle = false;
        try {
            if (jsonStr != null && !jsonStr.isEmpty()) {
                JSONObject params = new JSONObject(jsonStr);
                JSONObject data = params.optJSONObject("data");
                if (data != null) {
                    String title = data.optString("title", "");
                    // A whitespace-only title counts as absent, so data {"title":"  "} still
                    // allows caching while any non-blank title disables it.
                    if (title != null && !title.trim().isEmpty()) {
                        hasTitle = true;
                    }
                }
            }
        } catch (Throwable ignore) {
            // 解析失败按无标题处理
        }
        if (hasTitle) return false;
        // 业务开关，默认开启
        synchronized (AccessTokenCache.LOCK) {
            android.content.SharedPreferences sp = context.getApplicationContext()
                    .getSharedPreferences("hmd_req_cache", Context.MODE_PRIVATE);
            return sp.getBoolean(AccessTokenCache.KEY_LIST_CACHE_ENABLED, true);
        }
    }

    // ---------- 核心：存取 ----------

    /**
     * 读取本地缓存（有效期内），miss 返回 null。
     */
    public static String load(Context context, String path, String uid, String appId, String jsonStr) {
        if (!isCacheEnabled(context, path, jsonStr)) {
            Logger.info("SDK canUse cache" + path + " false");
            return null;
        }
        Logger.info("SDK canUse cache" + path + " true");

        synchronized (lock) {
            try {
                File cacheFile = cacheFile(context, path, uid, appId, jsonStr);
                if (cacheFile == null || !cacheFile.isFile()) return null;
                // A file that is empty or over the cap is deleted and counts as a miss.
                if (cacheFile.length() <= 0 || cacheFile.length() > MAX_CACHE_BYTES) {
                    deleteQuietly(cacheFile);
                    return null;
                }

                String content = readFile(cacheFile);
                int firstLineEnd = content.indexOf('\n');
                // -1 (no newline) or 0 (empty timestamp line) means the file is not in the save
                // format, so it is deleted.
                if (firstLineEnd <= 0) {
                    deleteQuietly(cacheFile);
                    return null;
                }
                // A non-numeric first line throws here and the catch reports a miss, leaving the
                // file for cleanExpired to delete.
                long cacheTime = Long.parseLong(content.substring(0, firstLineEnd).trim());
                long now = System.currentTimeMillis();
                long ttl = AccessTokenCache.getListCacheTtl(context);
                // Written at T with the default TTL, a read at T + 7199999 hits, while at T +
                // 7200000 it misses and the file is deleted.
                if (cacheTime <= 0 || now < cacheTime || now - cacheTime >= ttl) {
                    deleteQuietly(cacheFile);
                    return null;
                }

                String body = content.substring(firstLineEnd + 1);
                return body.isEmpty() ? null : body;
            } catch (Throwable e) {
                Logger.warn("load list cache failed: " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * 缓存响应（磁盘落盘，首行为写入时间）。内容为空或超过大小上限时跳过不写。
     * 落盘失败仅记录日志。
     */
    public static void save(Context context, String path, String uid, String appId, String jsonStr, String bodyData) {
        if (!isCacheEnabled(context, path, jsonStr)) return;
        if (bodyData == null || bodyData.isEmpty()) return;
        // The limit applies to the UTF-8 bytes of the body alone; the timestamp line is added on
        // top.
        if (bodyData.getBytes(StandardCharsets.UTF_8).length > MAX_CACHE_BYTES) return;

        synchronized (lock) {
            File tmp = null;
            try {
                File cacheDir = context.getCacheDir();
                File dir = cacheDir == null ? null : new File(cacheDir, "hmd_list_cache");
                if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) return;

                File target = cacheFile(context, path, uid, appId, jsonStr);
                if (target == null) return;

                // Writing goes to the target name plus .tmp first, so a failure while writing
                // leaves any existing target untouched.
                tmp = new File(dir, target.getName() + ".tmp");
                String payload = System.currentTimeMillis() + "\n" + bodyData;
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(payload.getBytes(StandardCharsets.UTF_8));
                }
                // If the old file can't be removed, the new data is dropped and the old entry
                // stays in place.
                if (target.exists() && !target.delete()) {
                    deleteQuietly(tmp);
                    return;
                }
                if (!tmp.renameTo(target)) {
                    deleteQuietly(tmp);
                    return;
                }
                // 写入成功后清理同目录已过期的列表缓存
                cleanExpired(dir, AccessTokenCache.getListCacheTtl(context));
            } catch (Throwable t) {
                // On any failure the temporary file is removed; tmp is still null when the failure
                // came before it was named, which deleteQuietly tolerates.
                deleteQuietly(tmp);
                Logger.warn("save list cache failed: " + t.getMessage());
            }
        }
    }

    public static String readFile(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream((int) Math.min(file.length(), MAX_CACHE_BYTES))) {
            byte[] buffer = new byte[8192];
            int written = 0;
            int read;
            while ((read = input.read(buffer)) > 0) {
                written += read;
                // The cap is enforced on the bytes actually read, not only on length(); going over
                // throws, which load reports as a miss.
                if (written > MAX_CACHE_BYTES) {
                    throw new IllegalStateException("list cache too large");
                }
                output.write(buffer, 0, read);
            }
            // Decodes the whole byte array at once, so multi-byte UTF-8 characters split across
            // 8192-byte reads stay intact.
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** 文件名：路径（'/' 换成 '_'）+ "_" + md5(路径、uid、appId、params.data；无 data 时用原参数串)。 */
    public static File cacheFile(Context context, String path, String uid, String appId, String jsonStr) {
        // Example: path "/sdk/app/getDefaultDramasList" gives a file named
        // "_sdk_app_getDefaultDramasList_<md5>".
        File cacheDir = context.getCacheDir();
        File dir = cacheDir == null ? null : new File(cacheDir, "hmd_list_cache");
        if (dir == null) return null;
        // Needs non-null context and path; load and save reach here only after isCacheEnabled has
        // checked both.
        String normalized = jsonStr == null ? "" : jsonStr;
        try {
            // When the params parse and contain a data object, only its JSON text is hashed, so
            // fields outside data do not change the file name; otherwise the raw string, or empty
            // for null, is used.
            JSONObject data = new JSONObject(normalized).optJSONObject("data");
            if (data != null) {
                normalized = data.toString();
            }
        } catch (Throwable ignore) {
        }
        // Newlines separate the parts, so uid "12" with appId "3" and uid "1" with appId "23" hash
        // differently.
        String hash = CommonUtils.md5(
                path + "\n"
                        + (uid == null ? "" : uid) + "\n"
                        + (appId == null ? "" : appId) + "\n"
                        + normalized);
        return new File(dir, path.replace('/', '_') + "_" + hash);
    }

    /**
     * 清理过期（首行写入时间超过 TTL）的列表缓存，并清掉遗留 .tmp 及非文件项。
     * 节流：10 分钟内只扫一次。
     */
    public static void cleanExpired(File dir, long ttl) {
        long now = System.currentTimeMillis();
        // The first call after process start always runs because lastCleanupTime starts at 0;
        // later calls run only once 10 minutes have passed.
        if (now - lastCleanupTime < CLEANUP_INTERVAL_MS) return;
        lastCleanupTime = now;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (!file.isFile() || file.getName().endsWith(".tmp")) {
                deleteQuietly(file);
                continue;
            }
            try {
                long cacheTime = 0L;
                try (FileInputStream input = new FileInputStream(file)) {
                    ByteArrayOutputStream line = new ByteArrayOutputStream(32);
                    int value;
                    // Reads at most 32 bytes up to the first newline, enough for a millisecond
                    // timestamp, instead of loading the whole body.
                    while ((value = input.read()) != -1 && value != '\n' && line.size() < 32) {
                        line.write(value);
                    }
                    String firstLine = line.toString(StandardCharsets.UTF_8.name());
                    if (firstLine != null) cacheTime = Long.parseLong(firstLine.trim());
                }
                // Same expiry rule as load; a first line that is empty or not a number has already
                // thrown in parseLong, and the catch deletes the file.
                if (cacheTime <= 0 || now < cacheTime || now - cacheTime >= ttl) {
                    deleteQuietly(file);
                }
            } catch (Throwable e) {
                deleteQuietly(file); // 时间戳解析失败也要清掉
            }
        }
    }

    public static void deleteQuietly(File file) {
        if (file != null && file.exists() && !file.delete()) {
            Logger.warn("delete list cache failed: " + file.getName());
        }
    }
}
