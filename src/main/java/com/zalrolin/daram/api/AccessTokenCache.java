/*
 * Stores three kinds of state in one private SharedPreferences file, always under LOCK: one cached
 * access-token response per calendar day, the list-cache switch and TTL that ListCache reads, and
 * per-parameter counts of init calls split into foreground and background. Token entries are JSON
 * under a year-month-day key, and each load or save first removes entries under any other date
 * key. Saving a token zeroes both init counters, so the counts restart with each newly cached
 * token. Every method tolerates a null context.
 */
package com.zalrolin.daram.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

import org.json.JSONObject;

import com.zalrolin.daram.util.Logger;

/**
 * accessToken 响应缓存、列表缓存配置与初始化调用计数：仅落 SharedPreferences。
 * <p>
 * accessToken 按天存储，有效期按 24h 计算；列表 TTL 默认 2 小时。
 */
public abstract class AccessTokenCache {

    /** 初始化接口调用计数，与请求参数 MD5 绑定，参数变化即重置。 */
    private static final String KEY_INIT_CALL_PARAM_MD5 = "init_call_param_md5";
    private static final String KEY_INIT_FOREGROUND = "init_call_foreground";
    private static final String KEY_INIT_BACKGROUND = "init_call_background";

    /**
     * 列表缓存配置：enable 为开关，ttl_sec 为有效期（秒），缺省 7200（2 小时）。
     */
    public static final String KEY_LIST_CACHE_ENABLED = "list_cache_enabled";
    public static final String KEY_LIST_CACHE_TTL_SEC = "list_cache_ttl_sec";
    private static final long DEFAULT_LIST_CACHE_TTL_SEC = 7200L;   // 默认 2 小时（单位：秒）

    /**
     * 列表缓存 TTL（毫秒），ttl_sec <= 0 时按缺省值。
     */
    public static long getListCacheTtl(Context context) {
        long sec = DEFAULT_LIST_CACHE_TTL_SEC;
        if (context != null) {
            synchronized (LOCK) {
                sec = context.getApplicationContext()
                        .getSharedPreferences("hmd_req_cache", Context.MODE_PRIVATE)
                        .getLong(KEY_LIST_CACHE_TTL_SEC, DEFAULT_LIST_CACHE_TTL_SEC);
            }
        }
        // Zero or negative stored values fall back too; with the default 7200 s the result is 7200
        // * 1000 = 7200000 ms.
        if (sec <= 0) sec = DEFAULT_LIST_CACHE_TTL_SEC;
        return sec * 1000L;
    }

    // ---------- accessToken 按天持久化（24h 有效） ----------

    /**
     * 按天存储（key 为 yyyy-M-d，value 为含 savedAt / paramMd5 / body 的 JSON）。
     * 先清掉非今天的记录；请求参数一致且未超过 24h 时返回 body，否则返回 null。
     */
    public static String loadAccessToken(Context context, String paramMd5) {
        if (context == null || paramMd5 == null || paramMd5.isEmpty()) return null;
        synchronized (LOCK) {
            try {
                android.content.SharedPreferences sp = context.getApplicationContext()
                        .getSharedPreferences("hmd_req_cache", Context.MODE_PRIVATE);
                Calendar calendar = Calendar.getInstance();
                // Month is 0-based in Calendar, hence +1; the parts are joined by dashes without
                // zero padding, the same shape saveAccessToken writes and isDateKey recognises.
                String todayKey = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);

                android.content.SharedPreferences.Editor cleanup = null;
                // Removes every date-shaped key except today's, even when this call ends in a
                // miss; isDateKey keeps the counter and list-config keys out of the sweep.
                for (String key : sp.getAll().keySet()) {
                    if (isDateKey(key) && !todayKey.equals(key)) {
                        if (cleanup == null) cleanup = sp.edit();
                        cleanup.remove(key);
                    }
                }
                if (cleanup != null) cleanup.apply();

                String json = sp.getString(todayKey, null);
                if (json == null || json.isEmpty()) return null;

                JSONObject wrapper = new JSONObject(json);
                // A missing paramMd5 reads as empty and can never match, since the caller's hash
                // was checked non-empty; a mismatch returns null but leaves the entry stored.
                String cachedRequestParams = wrapper.optString("paramMd5", "");
                // The stored paramMd5 must match exactly the one passed to saveAccessToken.
                if (!paramMd5.equals(cachedRequestParams)) return null;
                long savedAt = wrapper.optLong("savedAt", 0);
                long now = System.currentTimeMillis();
                // Drops the entry when savedAt is missing, later than now, or 24 h or more old;
                // e.g. saved at T, a read at T + 86400000 already misses because the test is >=.
                // Since other dates were purged above, an entry also vanishes once the date
                // changes, even if it is under 24 h old.
                if (savedAt <= 0 || now < savedAt || now - savedAt >= 86400000L) {
                    sp.edit().remove(todayKey).apply();
                    return null;
                }
                String body = wrapper.optString("body", "");
                return body.isEmpty() ? null : body;
            } catch (Throwable e) {
                Logger.warn("load access token cache failed: " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * 持久化一条 accessToken，按天分 key，仅存今天的记录，并重置初始化调用计数。
     */
    public static void saveAccessToken(Context context, String paramMd5, String body) {
        if (context == null || paramMd5 == null || paramMd5.isEmpty()) return;
        if (body == null || body.isEmpty()) return;
        synchronized (LOCK) {
            try {
                android.content.SharedPreferences sp = context.getApplicationContext()
                        .getSharedPreferences("hmd_req_cache", Context.MODE_PRIVATE);
                Calendar calendar = Calendar.getInstance();
                String todayKey = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);

                JSONObject entry = new JSONObject();
                entry.put("savedAt", System.currentTimeMillis());
                entry.put("paramMd5", paramMd5);
                entry.put("body", body);

                android.content.SharedPreferences.Editor editor = sp.edit();
                for (String key : sp.getAll().keySet()) {
                    if (isDateKey(key) && !todayKey.equals(key)) {
                        editor.remove(key);
                    }
                }
                // Overwrites any earlier entry for today whatever its hash, so at most one token
                // is kept per day.
                editor.putString(todayKey, entry.toString());
                // 初始化调用计数随 accessToken 一起重置
                editor.putInt(KEY_INIT_FOREGROUND, 0);
                editor.putInt(KEY_INIT_BACKGROUND, 0);
                // The stored init-call hash is left as is, so the next recordInitCall with the
                // same hash counts up from 1.
                editor.apply();
            } catch (Throwable e) {
                Logger.warn("save access token cache failed: " + e.getMessage());
            }
        }
    }

    /**
     * 设置列表缓存配置：enable 开关与 ttlSec 有效期（秒）；ttlSec <= 0 时按缺省 7200。
     */
    public static void setListCacheConfig(Context context, boolean enable, long ttlSec) {
        if (context == null) return;
        // Non-positive TTLs are replaced before storing, e.g. a ttlSec of 0 is stored as 7200.
        if (ttlSec <= 0) ttlSec = DEFAULT_LIST_CACHE_TTL_SEC;
        synchronized (LOCK) {
            context.getApplicationContext()
                    .getSharedPreferences("hmd_req_cache", Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_LIST_CACHE_ENABLED, enable)
                    .putLong(KEY_LIST_CACHE_TTL_SEC, ttlSec)
                    .apply();
        }
    }

    /** 清掉所有按天缓存的记录。 */
    public static void clearAccessToken(Context context) {
        if (context == null) return;
        synchronized (LOCK) {
            try {
                android.content.SharedPreferences sp = context.getApplicationContext()
                        .getSharedPreferences("hmd_req_cache", Context.MODE_PRIVATE);
                android.content.SharedPreferences.Editor editor = sp.edit();
                boolean found = false;
                for (String key : sp.getAll().keySet()) {
                    // Only date-shaped keys are removed; the list-cache config and the init-call
                    // counters survive.
                    if (isDateKey(key)) {
                        editor.remove(key);
                        found = true;
                    }
                }
                if (found) editor.apply();
            } catch (Throwable e) {
                Logger.warn("clear access token cache failed: " + e.getMessage());
            }
        }
    }

    // ---------- 初始化接口调用计数 ----------

    /**
     * 记录一次初始化调用：按请求参数 MD5 分桶（参数变化即重置），按前/后台分别计数。
     * 返回本次调用之后的 foreground / background 值。
     *
     * @param paramMd5 请求参数 MD5；传 null 按空串处理。
     * @param isForeground 本次调用时前台(true) / 后台(false)。
     */
    public static CallCounts recordInitCall(Context context, String paramMd5, boolean isForeground) {
        // A null hash is stored and compared as the empty string, so null and "" share one bucket.
        String md5 = paramMd5 == null ? "" : paramMd5;
        // Without a context nothing is read or stored; the result reflects this call alone, (1, 0)
        // in foreground or (0, 1) in background.
        if (context == null) {
            return new CallCounts(isForeground ? 1 : 0, isForeground ? 0 : 1);
        }
        synchronized (LOCK) {
            android.content.SharedPreferences sp = context.getApplicationContext()
                    .getSharedPreferences("hmd_req_cache", Context.MODE_PRIVATE);
            String cachedMd5 = sp.getString(KEY_INIT_CALL_PARAM_MD5, "");
            boolean sameParam = md5.equals(cachedMd5);

            // Counters restart from zero when the hash differs: with stored hash A at (2, 1), a
            // background call with B yields (0, 1), while a foreground call with A yields (3, 1).
            int fg = sameParam ? sp.getInt(KEY_INIT_FOREGROUND, 0) : 0;
            int bg = sameParam ? sp.getInt(KEY_INIT_BACKGROUND, 0) : 0;

            if (isForeground) fg++; else bg++;

            // Read, increment and write all happen inside LOCK, so two callers in this process
            // cannot both build on the same old count.
            sp.edit()
                    .putString(KEY_INIT_CALL_PARAM_MD5, md5)
                    .putInt(KEY_INIT_FOREGROUND, fg)
                    .putInt(KEY_INIT_BACKGROUND, bg)
                    .apply();
            return new CallCounts(fg, bg);
        }
    }

    // ---------- 工具 ----------

    public static final Object LOCK = new Object();

    /** 仅接受 yyyy-M-d 格式，避免清理掉无关 key。 */
    public static boolean isDateKey(String key) {
        if (key == null || key.isEmpty()) return false;
        int firstDash = key.indexOf('-');
        // Accepts exactly three non-empty digit groups joined by dashes: "1-2-3" passes, while
        // "init_call_param_md5" (no dash) and "-1-2" (leading dash) fail here.
        if (firstDash <= 0) return false;
        int secondDash = key.indexOf('-', firstDash + 1);
        // Rejects an empty middle group ("12--3") and a trailing dash ("1-2-"); "1-2-3-4" gets
        // past this check but fails below because the last range then holds a dash.
        if (secondDash <= firstDash + 1 || secondDash >= key.length() - 1) return false;
        return isDigitsRange(0, key, firstDash)
                && isDigitsRange(firstDash + 1, key, secondDash)
                && isDigitsRange(secondDash + 1, key, key.length());
    }

    public static boolean isDigitsRange(int start, String value, int end) {
        if (start >= end) return false;
        for (int i = start; i < end; i++) {
            char ch = value.charAt(i);
            if (ch < '0' || ch > '9') return false;
        }
        return true;
    }
}
