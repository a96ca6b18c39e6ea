/*
 * Hosts the home tabs, whose fragments the bottom navigation swaps in home_tab_host, and a stack
 * of named routes whose views sit in route_surface above the home shell. push and back change the
 * stack, reveal sets which views show, and top pauses or resumes whatever is on top; top(true)
 * does nothing until the activity is resumed and the launch screen is gone. The stack's route
 * names and the player's position go into the saved state and are pushed again on recreation. A
 * language change recreates the activity with only the launch-screen flag saved.
 */
package com.valnelia.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.valnelia.app.databinding.ActivityMainBinding

/**
 * Joins the home tabs (fragments in home_tab_host) and a stack of routes drawn over them in
 * route_surface. Only the top of the stack, or the current tab when the stack is empty, runs.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private val uiKit by lazy { UiKit(this) }
    private val catalog by lazy { Catalog(this) }
    private val library by lazy { LibraryStore(this) }
    /**
     * Goes through open, so ProductFeatures can block the rewards route.
     */
    private val rewards = { open("rewards") }
    /**
     * Hides the bottom navigation while a hub page reports that it is editing.
     */
    private val editingChanged = { editing: Boolean -> binding.bottomNavigation.visibility = if (editing) View.GONE else View.VISIBLE }
    // Two instances: each HubScreens page's close() tears down whatever that instance built last.
    private val hub by lazy { HubScreens(this, catalog, library, ::open, ::detail, { push("search") }, rewards, editingChanged) }
    private val shelf by lazy { HubScreens(this, catalog, library, ::open, ::detail, { push("search") }, rewards, editingChanged) }
    private val shorts by lazy { ShortsScreens(this, catalog, library, ::open, { push("search") }, ::play) }
    private val player by lazy { PlayerScreens(this, catalog, library, ::open, ::back) }
    private val searchScreen by lazy { SearchScreen(this, catalog, ::back, ::detail) }
    private val reference by lazy { ReferenceScreens(this, ::open, ::back, rewards) }
    private val additional by lazy { AdditionalScreens(this, catalog, ::open, ::detail, ::back, reference::notice, ::currentDrama) }
    /**
     * Adds the current drama only when it is absent, because toggle would remove one that is
     * already saved.
     */
    private val dialogs by lazy { DialogScreens(this, ::back, { open("download-select") }, { currentDrama().id.let { if (!library.contains(it)) library.toggle(it) } }) }
    /**
     * Pops every route, then selects the Shorts tab.
     */
    private val rewardScreens by lazy { RewardScreens(this, ::open, ::back) { while (routes.isNotEmpty()) back(); binding.bottomNavigation.selectedItemId = R.id.tab_shorts } }
    private val notificationScreen by lazy { NotificationScreen(this, ::back, ::enableNotifications) }
    /**
     * Registered as a field so it exists before the activity starts; a grant or a refusal both
     * refresh the notification screen.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { notificationScreen.refresh() }
    /**
     * Route names in this list or in additionalRoutes pick the screen object that builds them; any
     * other name, apart from the four in isDialog, is a dialog.
     */
    private val referenceRoutes = "member store wallet topup-history unlock-history bonus-history login email reset account profile downloads feedback settings language terms privacy".split(" ")
    private val additionalRoutes = "history download-center download-complete download-select actor edit-profile notification-large notification-preview history-empty account-preview rankings legacy-guide".split(" ")
    /**
     * The last pair is the top. push keeps each name at most once.
     */
    private val routes = ArrayList<Pair<String, View>>()
    /**
     * Non-null while the launch screen shows; top(true) returns early until it is cleared.
     */
    private var splash: BrandSplash? = null
    private var resumed = false
    /**
     * Set by applyLanguage so that onSaveInstanceState saves only the launch-screen flag.
     */
    private var restarting = false

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(AppLanguage.wrap(newBase))

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.bottomNavigation.apply {
            // Null tint lets the selected and unselected drawables show in their own colours.
            itemIconTintList = null
            fun icon(on: Int, off: Int) = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_checked), ContextCompat.getDrawable(context, on))
                addState(intArrayOf(), ContextCompat.getDrawable(context, off))
            }
            menu.add(Menu.NONE, R.id.tab_discover, 0, AppLanguage.t("Discover")).icon = icon(R.drawable.ic_discover_light_selected, R.drawable.ic_discover_light_unselected)
            menu.add(Menu.NONE, R.id.tab_shorts, 1, AppLanguage.t("Shorts")).icon = icon(R.drawable.ic_for_you_light_selected, R.drawable.ic_for_you_light_unselected)
            menu.add(Menu.NONE, R.id.tab_library, 2, AppLanguage.t("My List")).setIcon(R.drawable.nav_library)
            menu.add(Menu.NONE, R.id.tab_profile, 3, AppLanguage.t("My")).icon = icon(R.drawable.ic_profile_light_selected, R.drawable.ic_profile_light_unselected)
            // Each selection builds a new fragment; returning true marks the item as checked.
            setOnItemSelectedListener { item ->
                val tab = when (item.itemId) { R.id.tab_shorts -> ShortsFragment(); R.id.tab_library -> MyListFragment(); R.id.tab_profile -> ProfileFragment(); else -> DiscoverFragment() }
                supportFragmentManager.beginTransaction().replace(R.id.home_tab_host, tab).commit()
                true
            }
            // The current tab stays: a new fragment of the same tab would share its screens, which
            // the old one's release then closes.
            setOnItemReselectedListener { }
        }
        // After recreation the fragment manager restores the tab fragment, so one is added only on
        // a fresh start.
        if (state == null) supportFragmentManager.beginTransaction().replace(R.id.home_tab_host, DiscoverFragment()).commit()
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (routes.isNotEmpty()) back()
                else if (!shelf.cancelLibraryEdit()) { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true }
            }
        })
        state?.let {
            // The player's index and episode are restored before the routes are pushed, so
            // player.build sees them; the episode defaults to 1.
            player.index = it.getInt("playerIndex"); player.episode = it.getInt("playerEpisode", 1); player.restoreState(it, "player")
            // These pushes come before onResume, so their top(true) returns without resuming
            // anything.
            it.getStringArrayList("routes")?.forEach(::push)
        }
        handle(intent)
        // A cold start, or a restart for a language change, opens on the launch screen.
        if (state == null || state.getBoolean("splash")) splash = BrandSplash(this) {
            // splash must be null before top(true), or top would return early.
            binding.root.removeView(splash?.view); splash = null; top(true)
        }.also { binding.root.addView(it.view, FrameLayout.LayoutParams(-1, -1)) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        splash?.resume()
        // With an empty stack nothing is resumed here.
        if (routes.isNotEmpty()) top(true)
    }

    override fun onPause() {
        // Cleared first, so nothing the pause triggers can resume the top again.
        resumed = false
        splash?.pause()
        if (routes.isNotEmpty()) top(false)
        super.onPause()
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        // Routes and player state are skipped, so a language restart opens on the launch screen
        // with an empty stack.
        if (restarting) { out.putBoolean("splash", true); return }
        out.putStringArrayList("routes", ArrayList(routes.map { it.first }))
        out.putInt("playerIndex", player.index); out.putInt("playerEpisode", player.episode); player.saveState(out, "player")
    }

    override fun onDestroy() {
        // These are lazy, so any screen object not yet used is created here just to be closed.
        hub.destroy(); shelf.destroy(); shorts.close(); player.destroy(); reference.close(); rewardScreens.close()
        super.onDestroy()
    }

    fun applyLanguage(selection: String) {
        AppLanguage.save(selection)
        HuntContent.changeLanguage(AppLanguage.code)
        NotificationCenter.channels(this)
        // Must be set before recreate, since recreate saves the instance state.
        restarting = true
        recreate()
    }

    // Called by HomeTabFragment for "Discover", "Shorts", "My List" and "My".
    fun restoreTabState(tab: String, state: Bundle?) = when (tab) {
        "Discover" -> hub.restoreState(state)
        "My List" -> shelf.restoreState(state)
        "Shorts" -> shorts.restoreState(state, "shorts")
        else -> Unit
    }

    fun saveTabState(tab: String, out: Bundle) = when (tab) {
        "Discover" -> hub.saveState(out)
        "My List" -> shelf.saveState(out)
        "Shorts" -> shorts.saveState(out, "shorts")
        else -> Unit
    }

    fun createTabContent(tab: String): View = when {
        // Discover and Shorts with no dramas or with an error show a placeholder: a skeleton while
        // loading, otherwise the error (or a fallback text) and a Retry button. For example, an
        // empty list while loading gives the skeleton.
        tab in setOf("Discover", "Shorts") && (HuntContent.dramas.isEmpty() || HuntContent.error != null) -> uiKit.column().apply {
            gravity = Gravity.CENTER; setBackgroundColor(uiKit.ink); uiKit.pad(this, 24)
            if (HuntContent.loading) uiKit.add(this, uiKit.skeleton(true))
            else {
                uiKit.add(this, uiKit.text(HuntContent.error ?: "No stories available", 13).apply { gravity = Gravity.CENTER })
                uiKit.gap(this, 16)
                uiKit.add(this, uiKit.button("Retry") { HuntContent.retry() })
            }
        }
        tab == "Discover" -> hub.discover()
        tab == "Shorts" -> shorts.build()
        tab == "My List" -> shelf.libraryPage()
        else -> ProfileScreen(this, ::open, rewards).build()
    }

    fun resumeTab(tab: String) {
        // A tab resumes only when it is visible on top, with no route and no launch screen.
        if (routes.isNotEmpty() || splash != null) return
        when (tab) {
            "Discover" -> hub.resume()
            "My List" -> { shelf.resume(); shelf.refreshLibrary() }
            "Shorts" -> { shorts.resume(); shorts.syncSavedState() }
        }
    }

    fun pauseTab(tab: String) = when (tab) {
        "Discover" -> hub.pause()
        "My List" -> shelf.pause()
        "Shorts" -> shorts.pause()
        else -> Unit
    }

    fun releaseTabView(tab: String) = when (tab) {
        "Discover" -> hub.close()
        "My List" -> shelf.close()
        "Shorts" -> shorts.close()
        else -> Unit
    }

    /**
     * Any id other than the three listed maps to Discover.
     */
    private val currentTab get() = when (binding.bottomNavigation.selectedItemId) {
        R.id.tab_shorts -> "Shorts"; R.id.tab_library -> "My List"; R.id.tab_profile -> "My"; else -> "Discover"
    }

    /**
     * Clamps a stale index, e.g. index 7 with 5 dramas gives the drama at 4.
     */
    private fun currentDrama() = catalog.dramas[player.index.coerceIn(0, catalog.dramas.lastIndex)]

    /**
     * A dialog is any route not named in the lists or this set.
     */
    private fun isDialog(route: String) = route !in referenceRoutes && route !in additionalRoutes &&
        route !in setOf("player", "search", "notifications", "rewards")

    private fun open(route: String) {
        // Routes opened from the screens pass this check; push itself does not.
        if (!ProductFeatures.blocks(route)) push(route)
    }

    private fun play(index: Int, episode: Int) {
        // prepareEntry runs before push so that player.build sees the new position.
        player.index = index; player.episode = episode; player.prepareEntry()
        push("player")
    }

    // A drama kept only in a stored snapshot joins the content list so the player can index it.
    private fun detail(drama: Drama, episode: Int = library.lastEpisode(drama.id)) =
        play(catalog.dramas.indexOfFirst { it.id == drama.id }.takeIf { it >= 0 } ?: HuntContent.dramas.run { add(drama); lastIndex }, episode)

    private fun handle(intent: Intent?) {
        val event = intent?.getStringExtra("notification_event") ?: return
        // Each event opens at most once: it is marked before the drama is looked up.
        if (NotificationCenter.wasHandled(this, event)) return
        NotificationCenter.markHandled(this, event)
        // A notification whose vid matches no stored or catalogue drama opens nothing.
        library.allDramas(catalog.dramas).firstOrNull { it.id == intent.getStringExtra("notification_vid") }
            ?.let { detail(it, intent.getIntExtra("notification_episode", 1)) }
    }

    private fun enableNotifications() {
        NotificationCenter.setEnabled(this, true)
        // From Android 13 the runtime permission is also needed; the screen refreshes now and
        // again when the request returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            NotificationCenter.markAsked(this)
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        notificationScreen.refresh()
    }

    /**
     * Opens a route over the current screen; a route already in the stack moves to the top, since
     * its screen object builds only one view at a time.
     */
    private fun push(route: String) {
        // Pauses the old top before the stack changes.
        top(false)
        // A route already open loses its old view, since its screen object now builds a new one.
        routes.filter { it.first == route }.forEach { binding.routeSurface.removeView(it.second) }
        routes.removeAll { it.first == route }
        val view = when (route) {
            "player" -> player.build()
            "search" -> searchScreen.build()
            "notifications" -> notificationScreen.build()
            "rewards" -> rewardScreens.build()
            in additionalRoutes -> additional.build(route)
            in referenceRoutes -> reference.build(route)
            else -> dialogs.build(route, View(this).apply { id = R.id.route_home_underlay })
        }
        routes += route to view
        binding.routeSurface.addView(view, FrameLayout.LayoutParams(-1, -1))
        // reveal sets visibility before the new top is resumed.
        reveal()
        top(true)
    }

    private fun back() {
        // An empty stack leaves back a no-op.
        val (route, view) = routes.lastOrNull() ?: return
        top(false)
        // Only these three screen objects are closed on pop; other views are just removed.
        when (route) {
            "player" -> player.close()
            "rewards" -> rewardScreens.close()
            in referenceRoutes -> reference.close()
        }
        routes.removeAt(routes.lastIndex)
        binding.routeSurface.removeView(view)
        reveal()
        top(true)
    }

    // Only the topmost page is shown, with any dialog routes above it; the home shell shows when no
    // page is open.
    private fun reveal() {
        // For example, with routes player, search and then a dialog, page is 1: player is hidden,
        // search and the dialog show and the home shell hides. With only dialogs, page is -1 and
        // the home shell shows.
        val page = routes.indexOfLast { !isDialog(it.first) }
        routes.forEachIndexed { i, (_, view) -> view.visibility = if (i >= page) View.VISIBLE else View.INVISIBLE }
        binding.homeShell.visibility = if (page < 0) View.VISIBLE else View.INVISIBLE
    }

    // Pauses or resumes whatever is on top: the top route, or the current tab.
    private fun top(on: Boolean) {
        // Only resuming is gated; pausing always goes through.
        if (on && (!resumed || splash != null)) return
        when (routes.lastOrNull()?.first) {
            // An empty stack hands the call to the current tab.
            null -> if (on) resumeTab(currentTab) else pauseTab(currentTab)
            "player" -> if (on) player.resume() else player.pause()
            "rewards" -> if (on) rewardScreens.resume() else rewardScreens.pause()
            "notifications" -> if (on) notificationScreen.refresh()
            "search", in additionalRoutes -> Unit
            in referenceRoutes -> if (on) reference.resume() else reference.pause()
            else -> if (on) dialogs.resume() else dialogs.pause()
        }
    }
}
