/*
 * Keeps an in-memory catalogue of short plays loaded through HMDSDK and notifies registered
 * observers whenever that state changes. initialize must succeed and set ready before request,
 * search or episode can reach the SDK. List, search and detail results all pass through merge,
 * which updates the plays map, the dramas list and the engagement statistics. A generation counter
 * is captured before each SDK call, and any callback whose captured value no longer matches is
 * dropped. Episode lookups are coalesced per "vid:number" key and briefly cached.
 */
package com.valnelia.app

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import com.zalrolin.daram.HMDSDK
import com.zalrolin.daram.bean.EpisodeData
import com.zalrolin.daram.bean.ShortPlay
import com.zalrolin.daram.bean.UserEpisode

import org.json.JSONArray
import org.json.JSONObject

object HuntContent {
    /**
     * Used only to post the delayed statistics refreshes onto the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    private data class ResolvedEpisode(val play: ShortPlay, val episode: EpisodeData, val created: Long)
    /**
     * plays is keyed by vid, and dramas holds the converted Drama for each vid in first-merge
     * order; merge keeps both in step.
     */
    val plays = linkedMapOf<String, ShortPlay>(); val dramas = mutableListOf<Drama>()
    var categories = listOf<com.zalrolin.daram.bean.CategoryInfo>()
        private set
    var tags = listOf<com.zalrolin.daram.bean.TagInfo>()
        private set
    var ready = false
        private set
    var loading = false
        private set
    var error: String? = null
        private set
    /**
     * Incremented by initialize and changeLanguage, so every callback captured under an older
     * value is ignored.
     */
    private var app: Application? = null; private var generation = 0
    private val observers = mutableSetOf<() -> Unit>(); var revision = 0; private set
    fun observe(onChange: () -> Unit) { observers += onChange }; fun remove(onChange: () -> Unit) { observers -= onChange }
    /**
     * Iterates over a copy, so an observer can call remove on itself during notification without
     * breaking the loop.
     */
    private fun changed() { revision++; observers.toList().forEach { it() } }
    fun initialize(application: Application) {
        if (loading || ready) return; app = application; loading = true; error = null; changed(); val current = ++generation
        HMDSDK.init(application, HMDSDK.Config.Builder().setAppId("YOUR_APP_ID").setAppSecret("YOUR_APP_SECRET").setDebug(false).build(),
            object : HMDSDK.InitListener { override fun onInitFinished(success: Boolean, info: HMDSDK.ErrorInfo?) {
                // A newer initialize or changeLanguage has started since this call, so this result
                // is discarded.
                if (current != generation) return
                // A null info is reported as code -1.
                if (!success) { loading = false; error = "Content connection failed (${info?.errorCode ?: -1})."; changed(); return }
                // ready must be true before loadInitial, because request answers with an error
                // while ready is false.
                ready = true; HMDSDK.setContentLanguage(AppLanguage.code); loadInitial(); EngagementStore.sync(true)
            } })
    }
    /**
     * When already ready, only the lists are reloaded; otherwise the SDK is initialized again with
     * the stored Application, which does nothing if initialize was never called.
     */
    fun retry() { if (loading) return; if (ready) { loading = true; error = null; changed(); loadInitial() } else app?.let(::initialize) }
    fun changeLanguage(code: String) {
        if (!ready) { if (!loading) app?.let(::initialize); return }
        // Bumping generation also cancels pending delayed refreshes and in-flight episode
        // requests, because their callbacks compare the captured value.
        generation++; statisticsPending.clear(); statisticsAt.clear(); collectionStats.clear(); episodeStats.clear(); recentEpisodes.clear(); pendingEpisodes.clear(); detailed.clear(); plays.clear(); dramas.clear(); categories = emptyList(); tags = emptyList()
        HMDSDK.setContentLanguage(code); loading = true; error = null; changed(); loadInitial()
    }
    fun registerUserDrama(item: UserEpisode) {
        // Tag entries with a null tagNameLanguage are dropped; missing title and cover become
        // empty strings.
        val snapshot = JSONObject().put("id", item.vid).put("title", item.title ?: "").put("cover", item.coverImage ?: "").put("description", "").put("episodes", item.total).put("tags", JSONArray(item.tags.orEmpty().mapNotNull { it.tagNameLanguage }))
        app?.getSharedPreferences("library", Context.MODE_PRIVATE)?.edit()?.putString("drama:${item.vid}", snapshot.toString())?.apply()
    }

    private val statisticsPending = mutableSetOf<String>()
    private val statisticsAt = mutableMapOf<String, Long>()
    private val collectionStats = mutableMapOf<String, Long>()
    private val episodeStats = mutableMapOf<String, Long>()

    fun refreshStatistics(id: String) {
        // Only vids already in plays are refreshed, and add returns false while a request for the
        // same id is in flight, so duplicates are skipped.
        if (id !in plays || !statisticsPending.add(id)) return
        val current = generation
        HMDSDK.requestDramaByVid(id, object : HMDSDK.DramaDetailResultListener {
            override fun onSuccess(data: ShortPlay) {
                if (current != generation) return
                statisticsPending.remove(id)
                merge(listOf(data), authoritative = true)
            }

            override fun onFail(e: HMDSDK.ErrorInfo) {
                // Clearing the pending mark lets a later call try again; after a generation change
                // the set has already been cleared.
                if (current == generation) statisticsPending.remove(id)
            }
        })
    }

    fun refreshStatisticsLater(id: String) {
        refreshStatistics(id)
        val current = generation
        // Together with the immediate call, this gives up to three refreshes at 0, 2 and 15
        // seconds; a later one is skipped if the previous request is still pending.
        listOf(2_000L, 15_000L).forEach { delay ->
            main.postDelayed({ if (current == generation) refreshStatistics(id) }, delay)
        }
    }

    /**
     * Holds a value only after an authoritative merge for that id.
     */
    fun rawCollectionCount(id: String): Long? = collectionStats[id]

    fun collectionCount(id: String): Long? {
        // Collection counts are stored under episode 1 in EngagementCounts, matching what merge
        // records.
        return EngagementCounts.display(
            id, like = false, episode = 1, raw = rawCollectionCount(id),
        )
    }

    fun rawLikeCount(id: String, number: Int): Long? = episodeStats["$id:$number"]

    fun likeCount(id: String, number: Int): Long? {
        return EngagementCounts.display(
            id, like = true, episode = number, raw = rawLikeCount(id, number),
        )
    }
    private fun loadInitial() {
        val current = generation
        // Only the first "Hot" page clears loading; an empty page with no SDK error is still
        // reported as a translated error.
        request("Hot", 1) { first, err -> if (current == generation) { loading = false; error = err ?: if (first.isEmpty()) AppLanguage.t("No content is available for this application.") else null; changed() } }
        // Category and tag failures are ignored, so the previous lists stay in place.
        HMDSDK.requestCategoryList(object : HMDSDK.CategoryListResultListener { override fun onSuccess(data: List<com.zalrolin.daram.bean.CategoryInfo>) { if (current == generation) { categories = data; changed() } }; override fun onFail(e: HMDSDK.ErrorInfo) {} })
        HMDSDK.requestTagList(object : HMDSDK.TagListResultListener { override fun onSuccess(data: List<com.zalrolin.daram.bean.TagInfo>) { if (current == generation) { tags = data; changed() } }; override fun onFail(e: HMDSDK.ErrorInfo) {} })
    }
    /**
     * Tags fall back to category names when empty, the cover prefers an https thumbnail, and
     * episodes is at least 1, so total 0 becomes 1.
     */
    fun convert(play: ShortPlay) = Drama(play.vid, play.title ?: "Untitled", play.getTags()?.mapNotNull { it.tagNameLanguage }.orEmpty().ifEmpty { play.getCategories()?.mapNotNull { category -> category.categoryNameLanguage }.orEmpty() }, play.thumbnailMediumUrl?.takeIf { it.startsWith("https://") } ?: play.coverImage ?: "", play.desc ?: "", play.total.coerceAtLeast(1), "", play.totalCollectCount.toString(), "")
    /**
     * Returns the merged Drama for each input play, in input order.
     */
    private fun merge(data: List<ShortPlay>, authoritative: Boolean = false) = data.map { play ->
        if (authoritative) {
            // Only authoritative (detail) results update statistics and their timestamp, which
            // episode uses for its 60-second check.
            statisticsAt[play.vid] = SystemClock.elapsedRealtime(); collectionStats[play.vid] = play.totalCollectCount.toLong()
            EngagementCounts.observe(play.vid, like = false, episode = 1, value = play.totalCollectCount.toLong())
            // Negative like counts are clamped to 0 before they are stored and reported.
            play.getEpisodes().orEmpty().forEach { episodeStats["${play.vid}:${it.index}"] = it.totalLikeCount.coerceAtLeast(0L); EngagementCounts.observe(play.vid, like = true, episode = it.index, value = it.totalLikeCount.coerceAtLeast(0L)) }
            EngagementStore.notifyStatisticsChanged()
        }
        // Keep the stored play unless the new one has at least as many episodes
        val existing = plays[play.vid]
        if (existing == null || play.getEpisodes().orEmpty().size >= existing.getEpisodes().orEmpty().size) plays[play.vid] = play
        // Non-blank new fields win, blank ones keep the stored values, and the episode count never
        // shrinks: stored 40 and new 1 gives 40.
        convert(play).let { drama -> val index = dramas.indexOfFirst { it.id == drama.id }; val merged = if (index >= 0) dramas[index].let { stored -> drama.copy(title = play.title?.takeIf { it.isNotBlank() } ?: stored.title, cover = drama.cover.ifBlank { stored.cover }, description = drama.description.ifBlank { stored.description }, tags = drama.tags.ifEmpty { stored.tags }, episodes = maxOf(drama.episodes, stored.episodes)) } else drama; if (index < 0) dramas += merged else dramas[index] = merged; merged }
    }
    fun request(kind: String, page: Int = 1, category: String? = null, callback: (List<Drama>, String?) -> Unit) {
        // Called synchronously, before any SDK request, when not ready.
        if (!ready) { callback(emptyList(), "Content is connecting. Please retry."); return }
        val current = generation
        // Error codes -4 and 5102 are reported as an empty result without a message
        val listener = object : HMDSDK.DramaListResultListener { override fun onSuccess(data: List<ShortPlay>) { if (current != generation) return; val merged = merge(data); Log.i("HUNT_QA", "catalog kind=$kind page=$page count=${merged.size}"); callback(merged, null) }; override fun onFail(e: HMDSDK.ErrorInfo) { if (current != generation) return; callback(emptyList(), if (e.errorCode in listOf(-4, 5102)) null else "Unable to load content (${e.errorCode}).") } }
        when { category != null -> HMDSDK.requestDramaListByCategoryCodes(page, 20, listOf(category), false, listener)
            // Reached only when category is null; every list uses pages of 20, and kinds other
            // than "Hot" and "New" use the lite list.
            kind == "Hot" -> HMDSDK.requestPopularDramaList(page, 20, false, listener)
            kind == "New" -> HMDSDK.requestNewDramaList(page, 20, false, listener)
            else -> HMDSDK.requestDramaListLite(page, 20, listener) }
    }
    /**
     * Fetches only the first page of up to 50 results and treats codes -4 and 5102 like request
     * does.
     */
    fun search(query: String, callback: (List<Drama>, String?) -> Unit) { val current = generation; HMDSDK.searchDramaList(1, 50, query, 0, false, object : HMDSDK.DramaListResultListener { override fun onSuccess(data: List<ShortPlay>) { if (current == generation) callback(merge(data), null) }; override fun onFail(e: HMDSDK.ErrorInfo) { if (current == generation) callback(emptyList(), if (e.errorCode in listOf(-4, 5102)) null else "Search failed (${e.errorCode}).") } }) }
    private val detailed = mutableSetOf<String>()
    private val recentEpisodes = linkedMapOf<String, ResolvedEpisode>()
    /**
     * Collects every caller waiting on the same "vid:number" while one request is in flight.
     */
    private val pendingEpisodes = mutableMapOf<String, MutableList<(ShortPlay?, EpisodeData?, String?) -> Unit>>()
    /**
     * Removing the entry forces the next episode call for that key to go to the SDK.
     */
    fun invalidateEpisode(vid: String, number: Int) { recentEpisodes.remove("$vid:$number") }
    /**
     * Rejects numbers outside 1..episodes; an unknown vid counts as 0 episodes, so nothing is
     * fetched. With 10 episodes, number 11 is ignored.
     */
    fun prefetch(vid: String, number: Int) { if (number <= 0 || number > (dramas.firstOrNull { it.id == vid }?.episodes ?: 0)) return; episode(vid, number) { _, _, _ -> } }
    fun episode(vid: String, number: Int, callback: (ShortPlay?, EpisodeData?, String?) -> Unit) {
        // For vids already detailed, statistics are refreshed when the last authoritative merge is
        // more than 60 seconds old; a missing timestamp counts as 0.
        if (vid in detailed && SystemClock.elapsedRealtime() - (statisticsAt[vid] ?: 0L) > 60_000L) refreshStatistics(vid)
        // A resolved entry younger than 30 seconds is returned synchronously, without a request.
        val key = "$vid:$number"; recentEpisodes[key]?.takeIf { SystemClock.elapsedRealtime() - it.created < 30_000L }?.let { callback(it.play, it.episode, null); return }
        // A second caller for the same key joins the existing list instead of starting another
        // request.
        pendingEpisodes[key]?.let { it += callback; return }; pendingEpisodes[key] = mutableListOf(callback)
        requestEpisode(vid, number) { play, item, err ->
            if (play != null && item != null && err == null) {
                recentEpisodes[key] = ResolvedEpisode(play, item, SystemClock.elapsedRealtime())
                // Keep only the six most recently resolved episodes
                while (recentEpisodes.size > 6) recentEpisodes.remove(recentEpisodes.keys.first())
            }
            // Every waiting caller gets the same result; failures are not cached, so the next call
            // retries.
            pendingEpisodes.remove(key)?.forEach { it(play, item, err) }
        }
    }

    private fun requestEpisode(vid: String, number: Int, callback: (ShortPlay?, EpisodeData?, String?) -> Unit) {
        val current = generation
        if (!ready) { callback(null, null, "Content is connecting. Please retry."); return }
        // The first lookup for a vid fetches its detail, merges it authoritatively, marks it
        // detailed, and then recurses into the refresh branch below.
        if (vid !in detailed) {
            HMDSDK.requestDramaByVid(vid, object : HMDSDK.DramaDetailResultListener {
                override fun onSuccess(data: ShortPlay) { if (current != generation) return; merge(listOf(data), authoritative = true); detailed += vid; requestEpisode(vid, number, callback) }
                override fun onFail(e: HMDSDK.ErrorInfo) { if (current == generation) callback(null, null, "Episode unavailable (${e.errorCode}). Tap to retry.") }
            }); return
        }
        HMDSDK.refreshDramaList(vid, listOf(number), object : HMDSDK.DramaListResultListener {
            // The episode comes from the refreshed play, but the play passed back is the stored
            // one from plays.
            override fun onSuccess(data: List<ShortPlay>) { if (current != generation) return; val refreshed = data.firstOrNull { it.vid == vid }; val ep = refreshed?.getDramaEpisodeByNumber(number); callback(plays[vid], ep, if (ep == null) "This episode is unavailable. Tap to retry." else null) }
            override fun onFail(e: HMDSDK.ErrorInfo) { if (current == generation) callback(null, null, "Episode unavailable (${e.errorCode}). Tap to retry.") }
        })
    }
    /**
     * An unknown id is fetched first; the action is sent with the fetched play even if the
     * generation has changed, and only the merge is skipped.
     */
    fun action(id: String, like: Boolean, enabled: Boolean, number: Int = 1, callback: (Boolean) -> Unit = {}) { val play = plays[id]; if (play == null) { val current = generation; HMDSDK.requestDramaByVid(id, object : HMDSDK.DramaDetailResultListener { override fun onSuccess(data: ShortPlay) { if (current == generation) merge(listOf(data), authoritative = true); sendAction(like, number, enabled, callback, data) }; override fun onFail(e: HMDSDK.ErrorInfo) { callback(false) } }) } else sendAction(like, number, enabled, callback, play) }
    /**
     * A collect applies to the whole play, so episode is used only for likes.
     */
    private fun sendAction(like: Boolean, episode: Int, enabled: Boolean, callback: (Boolean) -> Unit, play: ShortPlay) { val listener = object : HMDSDK.ActionResultListener { override fun onSuccess() { Log.i("HUNT_QA", "action ${if (like) "like" else "collect"} enabled=$enabled success=true"); callback(true) }; override fun onFail(e: HMDSDK.ErrorInfo) { Log.i("HUNT_QA", "action ${if (like) "like" else "collect"} success=false code=${e.errorCode}"); callback(false) } }; if (like) HMDSDK.setLike(play, episode, enabled, listener) else HMDSDK.setCollect(play, enabled, listener) }
    /**
     * Builds a one-line summary of loading state, language, catalogue size, engagement status and
     * the last error.
     */
    fun status() = "ready=$ready loading=$loading language=${AppLanguage.code} count=${dramas.size} engagement=${EngagementStore.status()} error=${error ?: "none"}"
}
