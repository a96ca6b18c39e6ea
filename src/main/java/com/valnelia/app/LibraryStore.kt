/*
 * Holds per-drama library state: saved and liked checks and toggles go to EngagementStore, while
 * viewed ids, last episode, last-seen time, playback positions and JSON snapshots of dramas live
 * in a private "library" SharedPreferences. Snapshots are written on each save or like toggle and
 * on markViewed, so allDramas can rebuild entries that are no longer in the current list.
 * presentationRevision and watchRevision fold this state into strings that change whenever it
 * does.
 */
package com.valnelia.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class LibraryStore(context: Context) {
    /**
     * This runs before the prefs initializer and before any method reaches EngagementStore.
     */
    init {
        EngagementStore.initialize(context)
    }

    private val prefs: SharedPreferences = context.getSharedPreferences("library", Context.MODE_PRIVATE)
    /**
     * Sorting keeps the string stable whatever the set order is; e.g. revision 3 with only viewed
     * {b} at episode 2, seen 500, gives "3saved:;liked:;viewed:b:2:500".
     */
    fun presentationRevision(): String = EngagementStore.revision.toString() + listOf("saved", "liked", "viewed").joinToString(";") { name -> "$name:" + prefs.getStringSet(name, emptySet())!!.sorted().joinToString(",") { "$it:${lastEpisode(it)}:${prefs.getLong("seen:$it", 0L)}" } }
    fun contains(id: String) = EngagementStore.saved(id)
    /**
     * The snapshot is stored before the toggle, so allDramas can restore this drama later.
     */
    fun toggle(id: String) = run { rememberDrama(id); EngagementStore.toggle(id, false) }
    fun liked(id: String) = EngagementStore.liked(id)
    fun liked(id: String, number: Int) = EngagementStore.liked(id, number)
    fun toggleLike(id: String, number: Int = 1) = run { rememberDrama(id); EngagementStore.toggle(id, true, number) }

    /**
     * Toggles the like once for each episode number that likedEpisodes returns for id.
     */
    fun unlikeAll(id: String) {
        for (number in EngagementStore.likedEpisodes(id)) {
            EngagementStore.toggle(id, true, number)
        }
    }

    fun viewed(id: String) = prefs.getStringSet("viewed", emptySet())!!.contains(id)
    fun removeViewed(id: String) {
        // The set from getStringSet is copied, because it must not be changed in place.
        val values = prefs.getStringSet("viewed", emptySet())!!.toMutableSet()
        values.remove(id)
        prefs.edit().putStringSet("viewed", values).apply()
    }

    /**
     * A missing value, or one stored below 1, reads as episode 1.
     */
    fun lastEpisode(id: String) = prefs.getInt("episode:$id", 1).coerceAtLeast(1)

    private fun rememberDrama(id: String) {
        // Ids not found in HuntContent.dramas keep any earlier snapshot unchanged.
        val drama = HuntContent.dramas.firstOrNull { it.id == id } ?: return
        val value = JSONObject().put("id", drama.id).put("title", drama.title).put("cover", drama.cover)
            .put("description", drama.description).put("episodes", drama.episodes).put("tags", JSONArray(drama.tags))
        prefs.edit().putString("drama:$id", value.toString()).apply()
    }

    fun allDramas(current: List<Drama>): List<Drama> {
        // The "connecting" entry is dropped, and keying by id lets entries from current win over
        // stored snapshots.
        val result = current.filterNot { it.id == "connecting" }.associateBy { it.id }.toMutableMap()
        // An id with no snapshot is skipped; runCatching drops snapshots that fail to parse or
        // lack a title or cover.
        prefs.getStringSet("viewed", emptySet())?.forEach { id ->
            if (!result.containsKey(id)) runCatching {
                val value = JSONObject(prefs.getString("drama:$id", null) ?: return@forEach)
                val tags = value.optJSONArray("tags") ?: JSONArray()
                // Missing tags give an empty list, and missing episodes give 1.
                result[id] = Drama(id, value.getString("title"), List(tags.length()) { tags.getString(it) }, value.getString("cover"), value.optString("description"), value.optInt("episodes", 1))
            }
        }
        prefs.getStringSet("saved", emptySet())?.forEach { id ->
            if (!result.containsKey(id)) runCatching {
                val value = JSONObject(prefs.getString("drama:$id", null) ?: return@forEach)
                val tags = value.optJSONArray("tags") ?: JSONArray()
                result[id] = Drama(id, value.getString("title"), List(tags.length()) { tags.getString(it) }, value.getString("cover"), value.optString("description"), value.optInt("episodes", 1))
            }
        }
        prefs.getStringSet("liked", emptySet())?.forEach { id ->
            if (!result.containsKey(id)) runCatching {
                val value = JSONObject(prefs.getString("drama:$id", null) ?: return@forEach)
                val tags = value.optJSONArray("tags") ?: JSONArray()
                result[id] = Drama(id, value.getString("title"), List(tags.length()) { tags.getString(it) }, value.getString("cover"), value.optString("description"), value.optInt("episodes", 1))
            }
        }
        // Order follows insertion: current entries first, then restored viewed, saved and liked
        // ids.
        return result.values.toList()
    }

    /**
     * Newest seen comes first; an id with no seen time sorts as 0, so it comes last.
     */
    fun watchedDramas(current: List<Drama>) = allDramas(current).filter { viewed(it.id) }.sortedByDescending { prefs.getLong("seen:${it.id}", 0) }
    /**
     * This changes whenever markViewed rewrites the episode or seen time for this id.
     */
    fun watchRevision(id: String) = "$id:${lastEpisode(id)}:${prefs.getLong("seen:$id", 0L)}"
    fun markViewed(id: String, number: Int = 1) {
        val values = prefs.getStringSet("viewed", emptySet())!!.toMutableSet()
        values += id
        rememberDrama(id)
        // One apply writes the set, the episode and the timestamp together; number is stored as
        // given, and lastEpisode clamps it on read.
        prefs.edit().putStringSet("viewed", values).putInt("episode:$id", number).putLong("seen:$id", System.currentTimeMillis()).apply()
    }

    /**
     * An episode with no saved position starts at 0.
     */
    fun position(episode: String) = prefs.getLong("position:$episode", 0L)
    fun savePosition(episode: String, position: Long) {
        // Negative positions are stored as 0.
        prefs.edit().putLong("position:$episode", position.coerceAtLeast(0L)).apply()
    }
}
