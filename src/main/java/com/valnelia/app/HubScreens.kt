/*
 * Builds the Discover and Library screens as view trees in code and ties them to the host's
 * lifecycle: Lottie effects, a featured carousel, a continue-watching strip and paged content
 * requests. discover() and libraryPage() each start with close(), which bumps requestToken so late
 * callbacks from the previous screen are dropped, stops and forgets animations, and clears refresh
 * hooks. Each builder then installs closures (continueRefresh, libraryRefresh, selectionChanged,
 * cancelEdit) that the public methods invoke later. pause() and resume() should follow the host's
 * lifecycle, because effects and the carousel only run while active is true. Tab choices and the
 * carousel position survive recreation through saveState/restoreState, and engagement changes
 * reach the Library page through an observer registered at construction and removed in destroy().
 */
package com.valnelia.app

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import com.airbnb.lottie.LottieAnimationView

/**
 * Navigation is delegated to the host through these callbacks: open takes a route string such as
 * "member", detail opens one drama, search and rewards open those flows, and editingChanged
 * reports when the Library page enters or leaves selection mode.
 */
class HubScreens(
    private val activity: Activity,
    private val catalog: Catalog,
    private val library: LibraryStore,
    private val open: (String) -> Unit,
    private val detail: (Drama) -> Unit,
    private val search: () -> Unit,
    private val rewards: () -> Unit,
    private val editingChanged: (Boolean) -> Unit
) {
    private val uiKit = UiKit(activity)
    /**
     * True between resume() and pause(); the attach listener, render and resume all check it so no
     * effect or carousel starts while the host is paused.
     */
    private var active = false
    /**
     * Each async request captures the value after incrementing it and drops its result if it has
     * changed since. For example, tapping New takes token 3 and then tapping Hot takes 4, so New's
     * late response sees 3 != 4 and returns without touching the list.
     */
    private var requestToken = 0
    private var carousel: FeaturedCarousel? = null
    /**
     * Last known carousel position; updated by the carousel's callback and by restoreState, and
     * used as the starting focus when discover() builds a new carousel.
     */
    private var carouselIndex = 0
    /**
     * Set by continueStrip and invoked again on each resume() so the strip reflects the latest
     * watch history.
     */
    private var continueRefresh: (() -> Unit)? = null
    /**
     * Installed by libraryPage() and cleared by close(), so engagement updates only re-render
     * while a Library page is current.
     */
    private var libraryRefresh: (() -> Unit)? = null
    private var selectionChanged: (() -> Unit)? = null
    private var cancelEdit: (() -> Boolean)? = null
    /**
     * Every Lottie view created by animation(), so pause, resume and close can reach them; close()
     * empties it.
     */
    private val animations = ArrayList<LottieAnimationView>()
    /**
     * Watch revision of the drama whose strip was dismissed; the strip stays hidden until that
     * drama reports a different revision.
     */
    private var dismissedContinue: String? = null
    /**
     * close() removes every pending callback and message on this main-thread handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var libraryTab = "Following"
    private var discoverTab = "Hot"
    /**
     * Kept in a field so the same lambda instance can be passed to EngagementStore.remove in
     * destroy().
     */
    private val engagementObserver: () -> Unit = { libraryRefresh?.invoke() }
    init {
        EngagementStore.observe(engagementObserver)
    }

    /**
     * Stores the live carousel position when a carousel exists and otherwise the cached
     * carouselIndex.
     */
    fun saveState(out: Bundle) {
        out.putString("discoverTab", discoverTab)
        out.putString("libraryTab", libraryTab)
        out.putInt("carouselIndex", carousel?.currentIndex ?: carouselIndex)
    }

    /**
     * With a null bundle all three values keep their current ones. Call this before discover() or
     * libraryPage(), since those read the tabs and carouselIndex only while building views.
     */
    fun restoreState(state: Bundle?) {
        discoverTab = state?.getString("discoverTab") ?: discoverTab
        libraryTab = state?.getString("libraryTab") ?: libraryTab
        carouselIndex = state?.getInt("carouselIndex") ?: carouselIndex
    }

    /**
     * Diagnostic snapshot of the active flag, the carousel status and, for each registered effect,
     * its attachment, running state, progress and frame count.
     */
    fun motionStatus(): String =
        "active=$active carousel=${carousel?.status()} effects=${animations.joinToString {
            "shown=${it.isShown},attached=${it.isAttachedToWindow},running=${it.isAnimating}," +
                "progress=${it.progress},visible=${it.drawable?.isVisible}," +
                "frames=${it.composition?.durationFrames}"
        }}"

    fun refreshLibrary() {
        libraryRefresh?.invoke()
    }

    /**
     * close() runs first so animations and callbacks are released before the observer is
     * unregistered.
     */
    fun destroy() {
        close()
        EngagementStore.remove(engagementObserver)
    }

    /**
     * Returns true only when a Library page was in edit mode and has now left it, and false when
     * no page installed the hook or editing was off.
     */
    fun cancelLibraryEdit(): Boolean =
        cancelEdit?.invoke() ?: false

    fun pause() {
        active = false
        animations.forEach { it.pauseAnimation() }
        carousel?.stop()
    }

    fun resume() {
        active = true
        continueRefresh?.invoke()
        // Resumes are posted and rechecked when they run, so an effect that was detached or paused
        // in between is not restarted.
        animations.forEach { it.post { if (active && it.isAttachedToWindow) it.resumeAnimation() } }
        // The carousel restarts only on the Hot tab, matching render(), which stops it on every
        // other tab.
        carousel?.let { view ->
            view.post { if (active && view.isAttachedToWindow && discoverTab == "Hot") view.start() }
        }
    }

    fun close() {
        // Incremented first so any request still in flight from the current screen sees a stale
        // token and discards its result.
        requestToken++
        libraryRefresh = null
        // Pausing before cancelling sets active to false, so attach listeners on views that are
        // detached later will not resume them.
        pause()
        animations.forEach { it.cancelAnimation() }
        animations.clear()
        handler.removeCallbacksAndMessages(null)
        carousel = null
        continueRefresh = null
    }

    /**
     * Loads the asset from the "reference/" folder and loops it forever. The view is registered in
     * animations, resumes on attach only while active, and pauses on detach so off-screen effects
     * do not keep running.
     */
    private fun animation(asset: String): View {
        val view = LottieAnimationView(activity).apply {
            setAnimation("reference/" + asset)
            repeatCount = ValueAnimator.INFINITE
        }
        animations.add(view)
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(unused: View) { if (active) view.resumeAnimation() }
            override fun onViewDetachedFromWindow(unused: View) { view.pauseAnimation() }
        })
        return view
    }

    /**
     * Builds the Discover page: a hero frame with the carousel under a header (search row,
     * optional reward and VIP icons, tab strip), then the tab's list body, a bottom spacer and the
     * continue-watching overlay.
     */
    fun discover(): View {
        close()
        val root = FrameLayout(activity)
        val content = uiKit.column()
        val header = uiKit.column()
        val heroFrame = FrameLayout(activity)
        // Top inset from the status bar and display cutout; stays 0 until the insets listener
        // first runs.
        var heroInset = 0

        val tabRow = uiKit.row().apply {
            setPadding(uiKit.dp(12), 0, uiKit.dp(12), 0)
        }
        // Search field: an icon plus a hint label.
        val searchBg = uiKit.shape(0xB323232B.toInt(), 24)
        val searchRow = uiKit.row().apply {
            background = searchBg
            setPadding(uiKit.dp(8), 0, uiKit.dp(12), 0)
            contentDescription = AppLanguage.t("Search")
            isFocusable = true
            setOnClickListener { search() }
        }
        searchRow.addView(uiKit.searchIcon(),
            LinearLayout.LayoutParams(uiKit.dp(40), uiKit.dp(48)))
        // The glyph is stripped from the translated hint because the search icon is drawn
        // separately, so "⌕ Search dramas" shows as "Search dramas".
        val hintText = uiKit.content(
            AppLanguage.t("⌕ Search dramas").removePrefix("⌕").trimStart(),
            13, false, 0xFFCCCCD2.toInt())
        hintText.maxLines = 1
        hintText.gravity = Gravity.CENTER_VERTICAL
        searchRow.addView(hintText, LinearLayout.LayoutParams(0, -1, 1f))
        tabRow.addView(searchRow,
            LinearLayout.LayoutParams(0, uiKit.dp(48), 1f))
        // The reward and VIP entries exist only when monetization is enabled; otherwise the search
        // row fills the header row alone.
        if (ProductFeatures.monetizationEnabled) {
            // Rewards, then VIP. A small label anchored to the glyph shows
            // the reward amount.
            val rewardView = FrameLayout(activity).apply {
                contentDescription = "Earn Rewards"
                setOnClickListener { rewards() }
            }
            rewardView.addView(animation("store_sign.json"), FrameLayout.LayoutParams(
                uiKit.dp(30), uiKit.dp(30), Gravity.CENTER))
            val rewardBadge = uiKit.text("+30", 10, true).apply {
                gravity = Gravity.CENTER
                background = uiKit.shape(0xFFFF4800.toInt(), 9)
                setPadding(uiKit.dp(3), 0, uiKit.dp(3), 0)
            }
            rewardView.addView(rewardBadge, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, uiKit.dp(18),
                Gravity.TOP or Gravity.END))
            tabRow.addView(rewardView,
                LinearLayout.LayoutParams(uiKit.dp(42), uiKit.dp(40)))
            val vipView = uiKit.image("reference/ic_vip_from_store.png", "VIP membership").apply {
                setOnClickListener { open("member") }
            }
            tabRow.addView(vipView,
                LinearLayout.LayoutParams(uiKit.dp(33), uiKit.dp(33)))
        }
        uiKit.add(header, tabRow, 56)

        // Discover tabs with underline indicator.
        val tabsRow = uiKit.row()
        val carouselFrame = FrameLayout(activity)
        val listBody = uiKit.column()
        val tabItems = listOf("Hot", "New", "Categories", "All")
        val tabViews = mutableListOf<TextView>()
        // At least 48 and grows with the font scale: a scale of 1.0 gives 40, raised to 48, while
        // 1.5 gives 60.
        val tabHeight = maxOf(48, (40 * activity.resources.configuration.fontScale).toInt())
        // The underline is a 16x2dp bottom compound drawable that stays in place as transparent
        // when unselected, so tabs keep the same height whichever one is chosen.
        fun styleTab(tab: TextView, selected: Boolean) {
            tab.isSelected = selected
            tab.setTextColor(if (selected) Color.WHITE else uiKit.gray)
            tab.setCompoundDrawables(null, null, null, uiKit.shape(
                if (selected) Color.WHITE else Color.TRANSPARENT, 2).apply { setBounds(0, 0, uiKit.dp(16), uiKit.dp(2)) })
            tab.compoundDrawablePadding = uiKit.dp(3)
        }
        // The Hot tab needs inset + 300dp for the carousel; other tabs only need inset +
        // (tabHeight + 64)dp, so with tabHeight 48 and a 24px inset the frame becomes 24px +
        // 112dp. It does nothing until heroFrame has layout params, and it only reassigns them
        // when the height changes, which avoids needless relayouts.
        fun resizeHero() {
            val params = heroFrame.layoutParams ?: return
            val target = heroInset + uiKit.dp(if (discoverTab == "Hot") 300 else tabHeight + 64)
            if (params.height != target) {
                params.height = target
                heroFrame.layoutParams = params
            }
        }
        // Switches the list body to a tab. It records the tab for saveState and resize, starts the
        // carousel only on Hot while active, and takes a fresh token that invalidates any earlier
        // request.
        fun render(tab: String) {
            discoverTab = tab
            resizeHero()
            carousel?.let { if (tab == "Hot" && active) it.start() else it.stop() }
            listBody.removeAllViews()
            val token = ++requestToken
            // Categories draw their own chip list; the token taken above still makes older paged
            // loads ignore their results.
            if (tab == "Categories") {
                categories(listBody)
                return
            }
            // Page and loaded items are local to this render call, so switching tabs always
            // restarts at page 1 with an empty list.
            var page = 1
            val loaded = mutableListOf<Drama>()
            // Shows the cards already loaded plus a skeleton while the next page is fetched; the
            // callback then rebuilds the body from scratch.
            fun load() {
                listBody.removeAllViews()
                cards(listBody, loaded)
                uiKit.add(listBody, uiKit.skeleton(true))
                HuntContent.request(tab, page) { data, error ->
                    if (token != requestToken) return@request
                    // Reached only when no newer render, tab tap or close() has changed
                    // requestToken since this request was sent.
                    listBody.removeAllViews()
                    if (error != null) {
                        cards(listBody, loaded)
                        uiKit.add(listBody, uiKit.text(error, 13))
                        // Retry reloads the same page, since page was not advanced for the failed
                        // request.
                        uiKit.add(listBody, uiKit.button("Retry") { load() })
                    } else {
                        // Append only stories that are not already shown.
                        loaded.addAll(data.filter { item -> loaded.none { it.id == item.id } })
                        // Duplicate ids from overlapping pages are filtered out above, so each
                        // story appears once.
                        cards(listBody, loaded)
                        // A page with items offers Load more, which increments page before
                        // loading. An empty page ends paging: it shows the empty message only if
                        // nothing was ever loaded and otherwise just leaves the cards.
                        if (data.isNotEmpty()) {
                            uiKit.add(listBody, uiKit.button("Load more") { page++; load() })
                        } else if (loaded.isEmpty()) {
                            uiKit.add(listBody, uiKit.text("No stories available", 14))
                        }
                    }
                }
            }
            load()
        }
        val tabTextSize = 14
        tabItems.forEach { item ->
            val tab = uiKit.text(item, tabTextSize, true, if (item == discoverTab) Color.WHITE else uiKit.gray).apply {
                setPadding(uiKit.dp(12), uiKit.dp(7), uiKit.dp(12), uiKit.dp(3))
                styleTab(this, item == discoverTab)
                setOnClickListener {
                    // Each tab's shown text is compared with the translated name of the tapped
                    // item to decide which tab is styled as selected.
                    tabViews.forEach { styleTab(it, it.text == AppLanguage.t(item)) }
                    // The carousel frame is shown only for Hot; render() then resizes the hero to
                    // match.
                    carouselFrame.visibility = if (item == "Hot") View.VISIBLE else View.GONE
                    render(item)
                }
            }
            tabViews.add(tab); tabsRow.addView(tab)
        }
        val scroll = HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            scrollIndicators = 0
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(tabsRow)
        }
        uiKit.add(header, scroll, tabHeight)

        // The focus index is read before the carousel exists; its callback then keeps
        // carouselIndex in step as the user swipes.
        val carouselFocus = carouselIndex
        // Only the first five catalog dramas are featured.
        val featuredCarousel = FeaturedCarousel(activity, catalog.dramas.take(5), carouselFocus, { carouselIndex = it }, detail).also { carousel = it }
        carouselFrame.visibility = if (discoverTab == "Hot") View.VISIBLE else View.GONE
        carouselFrame.addView(featuredCarousel, FrameLayout.LayoutParams(-1, -1))
        heroFrame.addView(carouselFrame, FrameLayout.LayoutParams(-1, -1))
        // The header is added after the carousel frame and pinned to the top, so it draws over the
        // carousel in the same hero frame.
        heroFrame.addView(header, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        uiKit.add(content, heroFrame, 300)
        // Pads the header below the status bar and cutout plus 8dp and recomputes the hero height.
        // The insets are returned unchanged so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(header) { view, insets ->
            heroInset = insets.getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout()).top
            view.setPadding(0, heroInset + uiKit.dp(8), 0, 0)
            resizeHero()
            insets
        }
        // Requests a dispatch so the listener above runs and sets heroInset.
        header.requestApplyInsets()
        // The initial tab renders after the hero is built so resizeHero finds heroFrame's layout
        // params.
        render(discoverTab)
        uiKit.gap(content, 8); uiKit.add(content, listBody)
        val hasViewed = catalog.dramas.any { library.viewed(it.id) }
        // When any drama has been viewed, the bottom spacer leaves room for the continue strip,
        // which is 66dp scaled by font plus an 8dp margin. It is at least 78dp and grows with the
        // scale, for example 117dp at 1.5; otherwise 16dp is enough.
        val emptyMinimum = if (hasViewed) maxOf(78, (78 * activity.resources.configuration.fontScale).toInt()) else 16
        uiKit.gap(content, emptyMinimum)
        root.addView(uiKit.scroll(content), FrameLayout.LayoutParams(-1, -1))
        // Added last, so the strip sits over the scrolling content at the bottom of root.
        continueStrip(root)
        return root
    }

    /**
     * Builds the refresh closure that replaces the continue-watching strip in frame and runs it
     * once. resume() calls it again through continueRefresh.
     */
    fun continueStrip(frame: FrameLayout) {
        val refresh = refresh@{
            // The old strip is found by tag and removed first, so repeated refreshes never stack
            // strips.
            frame.findViewWithTag<View>("continue-watching-strip")?.let { frame.removeView(it) }
            // Uses the first drama from watchedDramas; with no watched drama no strip is added.
            val drama = library.watchedDramas(catalog.dramas).firstOrNull() ?: return@refresh
            // A dismissal holds until the library reports a new watch revision for that drama.
            if (library.watchRevision(drama.id) == dismissedContinue) return@refresh
            val strip = uiKit.row().apply {
                tag = "continue-watching-strip"
                setPadding(uiKit.dp(6), uiKit.dp(6), uiKit.dp(10), uiKit.dp(6))
                background = uiKit.shape(0xF5252525.toInt(), 8)
            }
            val thumb = uiKit.poster(drama.cover).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            strip.addView(thumb, LinearLayout.LayoutParams(uiKit.dp(33), uiKit.dp(42)))
            val column = uiKit.column().apply { setPadding(uiKit.dp(8), 0, uiKit.dp(8), 0) }
            uiKit.add(column, uiKit.content(drama.title, 12, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            uiKit.gap(column, 4)
            uiKit.add(column, uiKit.text("EP.${library.lastEpisode(drama.id)} / EP.${drama.episodes}", 10, false, uiKit.gray))
            strip.addView(column, LinearLayout.LayoutParams(0, -2, 1f))
            val continueButton = uiKit.button("Continue") { detail(drama) }.apply {
                textSize = 12f
                isSingleLine = true
                // Text shrinks from 12sp down to 9sp in 1sp steps so the label stays on one line
                // within the 112dp button.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    this, 9, 12, 1, TypedValue.COMPLEX_UNIT_SP)
            }
            strip.addView(continueButton, LinearLayout.LayoutParams(uiKit.dp(112), uiKit.dp(44)))
            val close = uiKit.text("×", 20, false, uiKit.gray).apply {
                gravity = Gravity.CENTER
                contentDescription = "Dismiss continue watching"
                setOnClickListener {
                    // Records the current revision so later refreshes keep it hidden; the hidden
                    // strip stays in the frame until the next refresh removes it by tag.
                    dismissedContinue = library.watchRevision(drama.id)
                    strip.visibility = View.GONE
                }
            }
            strip.addView(close, LinearLayout.LayoutParams(uiKit.dp(30), ViewGroup.LayoutParams.MATCH_PARENT))
            // The strip height is at least 66dp and grows with the font scale, for example 99dp at
            // 1.5.
            val minimum = maxOf(66, (66 * activity.resources.configuration.fontScale).toInt())
            frame.addView(strip, FrameLayout.LayoutParams(-1,
                uiKit.dp(minimum), Gravity.BOTTOM).apply { setMargins(uiKit.dp(8), 0, uiKit.dp(8), uiKit.dp(8)) })
        }
        continueRefresh = refresh
        refresh()
    }

    // Three drama cards per row with 12dp bottom spacing.
    private fun cards(parent: LinearLayout, items: List<Drama>, editable: Boolean = false,
                      selected: MutableSet<String> = mutableSetOf(),
                      episodesCaption: Boolean = false) {
        // Seven items give rows of 3, 3 and 1. The short last row is padded with Space views below
        // so its cards keep the same width as full rows.
        items.chunked(3).forEach { rowItems ->
            val row = uiKit.row().apply {
                gravity = Gravity.TOP
                setPadding(uiKit.dp(if (episodesCaption) 8 else 9), 0, uiKit.dp(if (episodesCaption) 8 else 9), 0)
            }
            rowItems.forEach { drama ->
                val card = uiKit.column().apply {
                    setPadding(uiKit.dp(6), uiKit.dp(6), uiKit.dp(6), uiKit.dp(10))
                    uiKit.rounded(this, 12)
                }
                val poster = FrameLayout(activity).apply { uiKit.rounded(this, 10) }
                val image = uiKit.poster(drama.cover, drama.title).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                poster.addView(image, FrameLayout.LayoutParams(-1, -1))
                // Edit mode shows a tick or ring for the selection. The Library page passes
                // episodesCaption=true and gets no badge outside edit mode, while Discover shows
                // the view count.
                val badgeText = if (editable) {
                    if (selected.contains(drama.id)) "✓" else "○"
                } else if (episodesCaption) "" else drama.views
                val badge = uiKit.text(badgeText, 11, true).apply {
                    // The selection mark sits top-end in edit mode; the view count sits
                    // bottom-end.
                    gravity = (if (editable) Gravity.TOP else Gravity.BOTTOM) or Gravity.END
                    setPadding(uiKit.dp(4), uiKit.dp(4), uiKit.dp(4), uiKit.dp(5))
                    setShadowLayer(3f, 0f, 0f, Color.BLACK)
                }
                poster.addView(badge, FrameLayout.LayoutParams(-1, -1))
                uiKit.add(card, poster, if (episodesCaption) 142 else 144)
                uiKit.gap(card, if (episodesCaption) 4 else 5)
                uiKit.add(card, uiKit.content(drama.title, 12, true).apply {
                    maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                })
                uiKit.gap(card, if (episodesCaption) 2 else 5)
                // The Library shows last watched versus total episodes, for example "EP.3 /
                // EP.60"; Discover shows the first two tags.
                val captionText = if (episodesCaption) {
                    "EP.${library.lastEpisode(drama.id)} / EP.${drama.episodes}"
                } else {
                    drama.tags.take(2).joinToString("   ")
                }
                val caption = uiKit.text(captionText, 10, false, uiKit.gray).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }
                uiKit.add(card, caption)
                card.setOnClickListener {
                    if (editable) {
                        // add returns false when the id is already present, so one tap both
                        // selects and deselects.
                        if (!selected.add(drama.id)) selected.remove(drama.id)
                        badge.text = if (selected.contains(drama.id)) "✓" else "○"
                        badge.setTextColor(if (selected.contains(drama.id)) uiKit.pink else Color.WHITE)
                        // Only the Delete button is restyled through this hook; the page is not
                        // re-rendered, so scroll position and other badges stay untouched.
                        selectionChanged?.invoke()
                    } else detail(drama)
                }
                row.addView(card, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = uiKit.dp(3)
                    marginEnd = uiKit.dp(3)
                    bottomMargin = uiKit.dp(12)
                })
            }
            // Each Space takes the weight of a missing card, so a row with one card still gives
            // that card a third of the width.
            repeat(3 - rowItems.size) { row.addView(Space(activity), LinearLayout.LayoutParams(0, 1, 1f)) }
            uiKit.add(parent, row)
        }
    }

    /**
     * Shows a chip for each category loaded by HuntContent, or a loading message when the list is
     * empty. A chip loads page 1 of its category into the same body, replacing the chips.
     */
    private fun categories(body: LinearLayout) {
        val categories = HuntContent.categories
        if (categories.isEmpty()) { uiKit.add(body, uiKit.text("Categories are loading. Please try again.", 13)); return }
        val categoryChips = ChipFlow(activity)
        // A chip's label falls back to the category code when no localized name is present.
        categories.forEach { item ->
            val categoryName = (item.categoryNameLanguage ?: item.categoryCode)!!
            val chip = uiKit.content(categoryName, 12).apply {
                background = uiKit.shape(uiKit.panel, 20)
                setPadding(uiKit.dp(12), uiKit.dp(8), uiKit.dp(12), uiKit.dp(8))
            }
            chip.setOnClickListener {
                // A fresh token lets a later chip tap, tab switch or close() supersede this
                // request.
                val token = ++requestToken
                body.removeAllViews()
                uiKit.add(body, uiKit.text(item.categoryNameLanguage ?: "Stories", 18, true))
                uiKit.add(body, uiKit.skeleton(true))
                HuntContent.request("Categories", 1, item.categoryCode) { data, error ->
                    if (token != requestToken) return@request
                    body.removeAllViews()
                    // The title is added again because the body was cleared when the response
                    // arrived.
                    uiKit.add(body, uiKit.text(item.categoryNameLanguage ?: "Stories", 18, true))
                    if (error != null) uiKit.add(body, uiKit.text(error, 13)) else if (data.isEmpty()) uiKit.add(body, uiKit.text("No stories available", 13)) else cards(body, data)
                }
            }
            categoryChips.addView(chip)
        }
        uiKit.add(body, categoryChips)
    }

    /**
     * Builds the Library page with its tabs, optional membership banner, card grid and a Delete
     * row used in edit mode. editing and selected live only in this page's closures, and every
     * change goes through render, which rebuilds the top bar, body and Delete row.
     */
    fun libraryPage(): View {
        close(); editingChanged(false)
        val root = uiKit.column().apply {
            // Only the first of eight stops is dark red, so the tint fades into ink over roughly
            // the top seventh of the page.
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFF270000.toInt(), uiKit.ink, uiKit.ink, uiKit.ink, uiKit.ink, uiKit.ink, uiKit.ink, uiKit.ink)
            )
        }
        var editing = false
        val selected = linkedSetOf<String>()
        val topBar = uiKit.row().apply {
            setPadding(uiKit.dp(12), 0, uiKit.dp(12), 0)
        }
        // A font scale above 1.1 gets a 60dp top bar instead of 48dp.
        val topHeight = if (activity.resources.configuration.fontScale > 1.1f) 60 else 48
        uiKit.add(root, topBar, topHeight)

        val banner = FrameLayout(activity).apply {
            contentDescription = "Shelf membership offer"
            setOnClickListener { open("member") }
        }
        banner.addView(uiKit.image("reference/ic_shelf_member_banner_bg.webp").apply {
            scaleType = ImageView.ScaleType.FIT_XY
        }, FrameLayout.LayoutParams(-1, uiKit.dp(46)).apply { topMargin = uiKit.dp(10) })
        banner.addView(uiKit.image("reference/ic_vip_mine_member_label3.png"),
            FrameLayout.LayoutParams(uiKit.dp(21), uiKit.dp(21)).apply {
                leftMargin = uiKit.dp(10); topMargin = uiKit.dp(22) })
        banner.addView(uiKit.text("Enjoy all you want to watch!", 12, true, 0xFF5A2B00.toInt()).apply {
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 2
        }, FrameLayout.LayoutParams(-1, uiKit.dp(46)).apply {
            leftMargin = uiKit.dp(34); rightMargin = uiKit.dp(99); topMargin = uiKit.dp(10) })
        val startButton = uiKit.button(
            "Start ›", 0xFF5A2B00.toInt()) { open("member") }.apply {
            isSingleLine = true
            setTextColor(0xFFFDE5AE.toInt())
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 8, 12, 1, TypedValue.COMPLEX_UNIT_SP)
        }
        banner.addView(startButton,
            FrameLayout.LayoutParams(uiKit.dp(86), uiKit.dp(40), Gravity.END).apply {
                topMargin = uiKit.dp(14); rightMargin = uiKit.dp(10) })
        banner.addView(uiKit.text("−31%", 10, false).apply {
            gravity = Gravity.CENTER
            background = uiKit.shape(0xFFDE3448.toInt(), 4)
        }, FrameLayout.LayoutParams(uiKit.dp(47),
            uiKit.dp((20 * activity.resources.configuration.fontScale).toInt()),
            Gravity.END))
        // The banner is built in all cases but only attached when monetization is enabled; render
        // then hides it while editing.
        if (ProductFeatures.monetizationEnabled) {
            root.addView(
                banner,
                LinearLayout.LayoutParams(-1, uiKit.dp(56)).apply {
                    leftMargin = uiKit.dp(12); rightMargin = uiKit.dp(12)
                }
            )
        }
        // Declared first so click handlers created inside render can call render again.
        lateinit var render: () -> Unit
        uiKit.gap(root, if (ProductFeatures.monetizationEnabled) 10 else 0)
        // Zero height with weight 1 lets the list fill the space left between the banner and the
        // Delete row.
        val body = uiKit.column(); val scroll = uiKit.scroll(body); uiKit.add(root, scroll, 0, 1f)
        // Action row holding the Delete button while editing.
        val deleteRow = uiKit.row()
        uiKit.add(root, deleteRow)
        // Keeps the scroll offset and restores it in a post after the rebuild, so the page does
        // not jump back to the top.
        render = {
            val y = scroll.scrollY
            banner.visibility = if (editing || !ProductFeatures.monetizationEnabled) View.GONE else View.VISIBLE
            topBar.removeAllViews(); body.removeAllViews(); deleteRow.removeAllViews()
            val items = items()
            if (editing) {
                // The dot is filled only when the list is non-empty and every item is selected. A
                // tap clears the selection when all are selected and otherwise selects every
                // visible id.
                val all = uiKit.text("${if (items.isNotEmpty() && selected.size == items.size) "●" else "○"} Select All", 13).apply { setOnClickListener { if (selected.size == items.size) selected.clear() else selected.addAll(items.map { it.id }); render() } }
                topBar.addView(all, LinearLayout.LayoutParams(0, -1, 1f))
                // Cancel leaves edit mode, drops the selection and tells the host before
                // redrawing.
                val cancel = uiKit.text("Cancel", 12, false, uiKit.gray).apply { gravity = Gravity.CENTER; setOnClickListener { editing = false; selected.clear(); editingChanged(false); render() } }
                topBar.addView(cancel, LinearLayout.LayoutParams(uiKit.dp(55), -1))
            } else {
                // Tabs scroll horizontally rather than compressing when the
                // system text size is increased.
                val tabs = uiKit.row()
                listOf("Following", "Liked", "Watched").forEach { tab ->
                    val cell = uiKit.column().apply {
                        gravity = Gravity.CENTER
                        setPadding(0, uiKit.dp(7), uiKit.dp(20), 0)
                        contentDescription = "$tab tab"
                        isSelected = tab == libraryTab
                        // Switching tabs keeps the current selection set; libraryRefresh prunes
                        // ids that are no longer shown.
                        setOnClickListener { libraryTab = tab; render() }
                    }
                    val label = uiKit.text(tab, 14, tab == libraryTab, if (tab == libraryTab) Color.WHITE else uiKit.gray).apply {
                        isSingleLine = true
                        gravity = Gravity.CENTER
                    }
                    cell.addView(label, LinearLayout.LayoutParams(-2,
                        uiKit.dp(maxOf(24, (30 * activity.resources.configuration.fontScale).toInt()))))
                    uiKit.gap(cell, 1)
                    cell.addView(View(activity).apply {
                        background = uiKit.shape(if (tab == libraryTab) Color.WHITE else Color.TRANSPARENT, 2)
                    }, LinearLayout.LayoutParams(uiKit.dp(16), uiKit.dp(2)).apply { gravity = Gravity.CENTER_HORIZONTAL })
                    tabs.addView(cell, LinearLayout.LayoutParams(-2, -1))
                }
                val tabScroll = HorizontalScrollView(activity).apply {
                    isHorizontalScrollBarEnabled = false
                    isVerticalScrollBarEnabled = false
                    scrollIndicators = 0
                    overScrollMode = View.OVER_SCROLL_NEVER
                    addView(tabs, ViewGroup.LayoutParams(-2, -1))
                }
                topBar.addView(tabScroll, LinearLayout.LayoutParams(0, -1, 1f))
                // This icon enters edit mode, which hides the banner and shows Select All, Cancel
                // and the Delete row.
                topBar.addView(uiKit.deleteHistory { editing = true; editingChanged(true); render() }.apply{contentDescription="${AppLanguage.t("Delete")} ${AppLanguage.t("My List")}"}, LinearLayout.LayoutParams(uiKit.dp(48), uiKit.dp(48)))
            }
            if (EngagementStore.syncError) {
                // When the last engagement sync failed, saved data is still shown with a note and
                // a Retry that forces a sync.
                uiKit.add(body, uiKit.text("Couldn't refresh your list. Showing saved data.", 12, false, uiKit.gray).apply { setPadding(uiKit.dp(12), uiKit.dp(8), uiKit.dp(12), uiKit.dp(8)) })
                uiKit.add(body, uiKit.button("Retry") { EngagementStore.sync(true) })
            }
            if (items.isEmpty() && EngagementStore.refreshing) uiKit.add(body, uiKit.skeleton(true))
            else if (items.isEmpty()) {
                // Empty-state illustration, message and a link to discovery.
                uiKit.gap(body, 90)
                // The empty state appears only when no refresh is running; during a refresh an
                // empty list shows a skeleton instead.
                uiKit.add(body, uiKit.image("reference/ic_shelf_empty.webp"), 116)
                uiKit.gap(body, 12)
                uiKit.add(
                    body,
                    uiKit.text("Your list is empty", 14, false, uiKit.gray).apply { gravity = Gravity.CENTER }
                )
                uiKit.gap(body, 30)
                // With an empty list, this button opens search through the host callback.
                body.addView(
                    uiKit.button("Discover dramas") { search() },
                    LinearLayout.LayoutParams(-1, uiKit.dp(46)).apply {
                        leftMargin = uiKit.dp(24); rightMargin = uiKit.dp(24)
                    }
                )
            } else cards(body, items, editing, selected, episodesCaption = true)
            if (editing) deleteRow.addView(uiKit.button("Delete", if (selected.isEmpty()) 0xFF222222.toInt() else uiKit.pink) { selected.toList().forEach { id -> if (libraryTab == "Watched") library.removeViewed(id) else if (libraryTab == "Liked") { if (library.liked(id)) library.unlikeAll(id) } else if (library.contains(id)) library.toggle(id) }; selected.clear(); render() }.apply { isEnabled = selected.isNotEmpty(); setTextColor(if (selected.isEmpty()) uiKit.gray else Color.WHITE) }, LinearLayout.LayoutParams(-1, uiKit.dp(52)))
            scroll.post { scroll.scrollTo(0, y) }
        }
        // Revision seen at build time; the refresh hook compares against it so unrelated
        // notifications do not re-render.
        var revision = library.presentationRevision()
        libraryRefresh = {
            val current = library.presentationRevision()
            if (current != revision) {
                revision = current
                // Selected ids no longer present in the current tab are dropped so Delete cannot
                // act on them.
                selected.retainAll(items().map { it.id }.toSet())
                render()
            }
        }
        // The Delete button built by render removes each selected id according to the tab. Watched
        // ids are removed from history, liked ids are unliked, and Following ids are toggled only
        // when still contained so that toggling cannot add them. With nothing selected, this hook
        // leaves the button disabled and grey.
        selectionChanged = {
            (deleteRow.getChildAt(0) as? TextView)?.apply {
                isEnabled = selected.isNotEmpty()
                background = uiKit.shape(if (selected.isEmpty()) 0xFF222222.toInt() else uiKit.pink, 28)
                setTextColor(if (selected.isEmpty()) uiKit.gray else Color.WHITE)
            }
        }
        // Returns true when it actually left edit mode, and false when the page was not editing.
        cancelEdit = { if (editing) { editing = false; selected.clear(); editingChanged(false); render(); true } else false }
        render()
        return root
    }

    /**
     * The Watched tab takes watchedDramas as given; Liked and Following filter allDramas by the
     * liked flag or by membership in the library.
     */
    private fun items(): List<Drama> =
        if (libraryTab == "Watched") {
            library.watchedDramas(catalog.dramas)
        } else {
            library.allDramas(catalog.dramas).filter {
                when (libraryTab) {
                    "Liked" -> library.liked(it.id)
                    "Watched" -> library.viewed(it.id)
                    else -> library.contains(it.id)
                }
            }
        }
}
