/*
 * Keeps the user's saved titles and liked episodes in the "library" preferences, changes them at
 * once, and reconciles them with the server. toggle writes the new state immediately and records
 * the action in interrupted and pending-actions. When the server replies, the counts are confirmed
 * or the old state is written back, and initialize undoes any record left by an earlier process.
 * sync pages through the collected list and then the liked list, replaces the local sets, and
 * restarts when epoch shows a toggle happened meanwhile. Every change bumps revision and calls
 * each observer.
 */
package com.valnelia.app

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.widget.Toast
import com.zalrolin.daram.HMDSDK
import com.zalrolin.daram.bean.UserEpisode
import org.json.JSONArray
import org.json.JSONObject

object EngagementStore {
  private lateinit var context: Context
  var revision = 0
    private set
  val refreshing get() = syncing
  var syncError = false
    private set
  private var syncing = false
  private var lastSync = 0L
  /**
   * Bumped when a toggle starts and again when it finishes, so a sync can compare it with the
   * value it started with and notice local changes.
   */
  private var epoch = 0
  /**
   * Holds keys such as "like:2:abc" or "save:abc"; an entry blocks a second toggle of the same
   * item and blocks any sync.
   */
  private val pending = mutableSetOf<String>()
  private var lastResult = JSONObject()
  private var serverSnapshot = JSONObject()
  private val prefs get() = context.getSharedPreferences("library", Context.MODE_PRIVATE)
  /**
   * In-flight actions under the same keys as pending, each holding the prior state and count
   * snapshot; mirrored to pending-actions after every change.
   */
  private val interrupted = linkedMapOf<String, JSONObject>()
  fun initialize(c: Context) {
    // Only the first call takes effect, so the rollback below runs once per process.
    if (::context.isInitialized) return
    context = c.applicationContext
    EngagementCounts.initialize(context)
    val saved = runCatching { JSONArray(prefs.getString("pending-actions", "[]")) }.getOrDefault(JSONArray())
    // Each record left here is an action that never got its reply, so its counts and stored value
    // are put back to the before state.
    for (i in 0 until saved.length()) {
      val action = saved.getJSONObject(i)
      EngagementCounts.restore(action.getString("id"), action.getBoolean("like"), action.getInt("episode"), action.optString("countBefore", null))
      write(action.getString("id"), action.getBoolean("like"), action.getInt("episode"), action.getBoolean("before"))
    }
    prefs.edit().remove("pending-actions").apply()
  }
  private fun persistPending() {
    prefs.edit().putString("pending-actions", JSONArray(interrupted.values.toList()).toString()).apply()
  }
  private val observers = linkedSetOf<() -> Unit>()
  fun observe(onChange: () -> Unit) { observers.add(onChange) }
  fun remove(onChange: () -> Unit) { observers.remove(onChange) }
  fun notifyStatisticsChanged() { changed() }
  /**
   * Iterates a copy, so an observer can remove itself while being notified.
   */
  private fun changed() { revision++; observers.toList().forEach { it() } }
  fun saved(id: String) = prefs.getStringSet("saved", emptySet()).orEmpty().contains(id)
  /**
   * Without an episode, any liked episode of the title counts; the key "abc:3" matches the prefix
   * "abc:".
   */
  fun liked(id: String, episode: Int? = null) = if (episode != null) likes().contains("$id:$episode") else likes().any { it.startsWith("$id:") }
  /**
   * Keeps the text after the last colon, so "abc:4" gives 4; tails that are not numbers are
   * dropped.
   */
  fun likedEpisodes(id: String) = likes().filter { it.startsWith("$id:") }.mapNotNull { it.substringAfterLast(':').toIntOrNull() }
  private fun likes(): Set<String> {
    if (!prefs.contains("liked-keys")) {
      // Migrates the legacy per-title set into "id:episode" keys, assuming episode 1
      // unless a stored episode says otherwise.
      prefs.edit().putStringSet("liked-keys", prefs.getStringSet("liked", emptySet()).orEmpty().map { "$it:" + prefs.getInt("liked-episode:$it", 1) }.toSet()).apply()
    }
    return prefs.getStringSet("liked-keys", emptySet()).orEmpty()
  }
  fun busy(id: String, like: Boolean, number: Int = 1) = pending.contains("${if (like) "like:$number" else "save"}:$id")
  private fun write(id: String, like: Boolean, number: Int, value: Boolean) {
    val key = if (like) "liked-keys" else "saved"
    val storedValue = if (like) "$id:$number" else id
    // Likes are read through likes(), so the legacy migration runs before the first write.
    val store = (if (like) likes() else prefs.getStringSet(key, emptySet()).orEmpty()).toMutableSet()
    if (value) store.add(storedValue) else store.remove(storedValue)
    prefs.edit().putStringSet(key, store).also {
      // Keeps the legacy per-title set in step with the episode keys.
      if (like) it.putStringSet("liked", store.map { entry -> entry.substringBeforeLast(':') }.toSet())
    }.apply()
  }
  // The change is applied before any server result returns. It is persisted
  // so that a failure, even after a restart, can undo it.
  fun toggle(id: String, like: Boolean, number: Int = 1): Boolean {
    val before = if (like) liked(id, number) else saved(id)
    val key = "${if (like) "like:$number" else "save"}:$id"
    // A toggle already in flight for this key returns the current state and starts nothing.
    if (busy(id, like, number)) return before
    pending.add(key)
    epoch++
    val countBefore = EngagementCounts.snapshot(id, like, number)
    // Recorded and persisted before the local write, so if the process dies afterwards there is
    // still enough to undo the change.
    interrupted[key] = JSONObject().put("id", id).put("like", like).put("episode", number).put("before", before).put("countBefore", countBefore)
    persistPending()
    EngagementCounts.begin(id, like, number, before)
    write(id, like, number, !before)
    changed()
    HuntContent.action(id, like, !before, number) { ok ->
      lastResult = JSONObject().put("vid", id).put("episode", number).put("kind", if (like) "like" else "collect").put("enabled", !before).put("success", ok)
      if (ok) EngagementCounts.confirm(id, like, number)
      if (!ok) {
        EngagementCounts.restore(id, like, number, countBefore)
        write(id, like, number, before)
        Toast.makeText(context, AppLanguage.t("Couldn't sync. Your change was undone."), Toast.LENGTH_LONG).show()
      }
      // Runs on success and failure alike; this second epoch bump tells any running sync to
      // restart.
      pending.remove(key); interrupted.remove(key); persistPending(); epoch++; changed(); if (ok) HuntContent.refreshStatisticsLater(id)
    }
    return !before
  }
  // Loads every collected page, then every liked page, and starts over if a
  // local action happened in the meantime.
  fun sync(force: Boolean = false) {
    // Skips while an action is pending or a sync runs, and, unless forced, within 30 s of the last
    // successful sync; a failure does not set lastSync, so retries are not throttled.
    if (!HuntContent.ready || syncing || pending.isNotEmpty() || !force && SystemClock.elapsedRealtime() - lastSync < 30_000) return
    syncing = true
    syncError = false
    loadPage(ArrayList(), ArrayList(), epoch, false, 1)
  }
  private fun fail() { syncing = false; syncError = true; changed() }
  private fun loadPage(likedItems: MutableList<UserEpisode>, savedItems: MutableList<UserEpisode>, epochAtStart: Int, like: Boolean, page: Int) {
    val callback = object : HMDSDK.UserEpisodeListResultListener {
      override fun onFail(error: HMDSDK.ErrorInfo) { fail() }
      override fun onSuccess(data: MutableList<UserEpisode>) {
        (if (like) likedItems else savedItems).addAll(data)
        data.forEach(HuntContent::registerUserDrama)
      }
      override fun onPageInfo(hasNextPage: Boolean, total: Int) {
        // A toggle started or finished since this sync began; the forced restart returns at once
        // if an action is still pending.
        if (epochAtStart != epoch) { syncing = false; sync(true); return }
        if (hasNextPage) return loadPage(likedItems, savedItems, epochAtStart, like, page + 1)
        // Collected pages come first; after the last one, liked pages start again at page 1, 50
        // per page.
        if (!like) return loadPage(likedItems, savedItems, epochAtStart, true, 1)
        val acceptedSaved = savedItems.map { it.vid }
        // Liked entries with index 0 or below are dropped; vid "abc" with index 3 becomes "abc:3".
        val acceptedLikes = likedItems.filter { it.index > 0 }.map { "${it.vid}:${it.index}" }
        serverSnapshot = JSONObject().put("saved", JSONArray(acceptedSaved)).put("liked", JSONArray(acceptedLikes))
        // The server lists replace the local sets wholesale, including the legacy per-title liked
        // set.
        prefs.edit().putStringSet("saved", savedItems.map { it.vid }.toSet()).putStringSet("liked-keys", acceptedLikes.toSet())
          .putStringSet("liked", likedItems.filter { it.index > 0 }.map { it.vid }.toSet()).apply()
        syncing = false; lastSync = SystemClock.elapsedRealtime(); changed()
      }
    }
    if (like) HMDSDK.requestUserLikeList(page, 50, callback) else HMDSDK.requestUserCollectList(page, 50, callback)
  }
  /**
   * Diagnostic snapshot with sorted sets, pending count, sync flags, counter adjustments, the last
   * action result and the last server lists.
   */
  fun evidence() = JSONObject().put("saved", JSONArray(prefs.getStringSet("saved", emptySet()).orEmpty().sorted())).put("liked", JSONArray(likes().sorted())).put("pending", pending.size).put("syncing", syncing).put("syncError", syncError).put("counterAdjustments", EngagementCounts.evidence()).put("lastAction", lastResult).put("serverSnapshot", serverSnapshot)
  fun status() = "pending=${pending.size} syncing=$syncing syncError=$syncError saved=${prefs.getStringSet("saved", emptySet()).orEmpty().size} likes=${likes().size}"
}
