/*
 * Keeps optimistic like and collection counts as JSON entries in private shared preferences. begin
 * stores a count moved by one from the shown value, and confirm flags that entry. observe deletes
 * a confirmed entry once a fetched count reaches it. Until then, or until a confirmed entry is ten
 * minutes old, display prefers the stored count over the raw one. initialize must run before any
 * other call, since every preference read uses the lateinit context.
 */
package com.valnelia.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

object EngagementCounts {
    private lateinit var context: Context
    private val prefs: SharedPreferences
        get() = context.getSharedPreferences("engagement-counts", Context.MODE_PRIVATE)
    /**
     * Likes are keyed per episode and collections per drama only, so id "7" with episode 3 gives
     * "like:3:7" or "collect:7".
     */
    private fun key(id: String, like: Boolean, episode: Int) = (if (like) "like:$episode" else "collect") + ":$id"

    fun initialize(c: Context) { context = c.applicationContext }

    fun snapshot(id: String, like: Boolean, episode: Int) =
        prefs.getString(key(id, like, episode), null)

    fun restore(id: String, like: Boolean, episode: Int, value: String?) {
        val editor = prefs.edit()
        val target = key(id, like, episode)
        if (value == null) editor.remove(target) else editor.putString(target, value)
        editor.apply()
    }

    fun display(id: String, like: Boolean, episode: Int, raw: Long?): Long? {
        val key = key(id, like, episode)
        // A missing or unparsable entry falls back to the raw count.
        val value = runCatching { JSONObject(prefs.getString(key, null) ?: return raw) }.getOrNull() ?: return raw
        // Confirmed entries older than ten minutes are dropped in favour of the raw count
        if (value.optBoolean("confirmed") && System.currentTimeMillis() - value.optLong("at") > 10 * 60_000L) {
            prefs.edit().remove(key).apply()
            return raw
        }
        return value.getLong("count")
    }

    fun begin(id: String, like: Boolean, episode: Int, before: Boolean) {
        val raw = if (like) HuntContent.rawLikeCount(id, episode) else HuntContent.rawCollectionCount(id)
        // With no count to show, nothing is recorded. For example, a shown count of 10 with before
        // true stores count 9 and direction -1, while a shown count of 0 stays at 0.
        val base = display(id, like, episode, raw) ?: return
        restore(id, like, episode, JSONObject()
            .put("base", raw)
            .put("count", (base + if (before) -1 else 1).coerceAtLeast(0))
            .put("direction", if (before) -1 else 1)
            .put("confirmed", false)
            .put("at", System.currentTimeMillis())
            .toString())
    }

    fun confirm(id: String, like: Boolean, episode: Int) {
        snapshot(id, like, episode)?.let { restore(id, like, episode, JSONObject(it).put("confirmed", true).toString()) }
    }

    fun observe(id: String, like: Boolean, episode: Int, value: Long) {
        val pending = snapshot(id, like, episode)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
        if (pending.optBoolean("confirmed")) {
            // An entry is settled once the fetched value reaches the stored count in the entry's
            // direction; unconfirmed entries are always kept.
            val settled = if (pending.optInt("direction") > 0) value >= pending.getLong("count") else value <= pending.getLong("count")
            if (settled) restore(id, like, episode, null)
        }
    }

    /**
     * Parses every stored entry back into one object keyed by its preference key.
     */
    fun evidence(): JSONObject = JSONObject().also { result ->
        prefs.all.forEach { (key, value) -> result.put(key, JSONObject(value.toString())) }
    }
}
