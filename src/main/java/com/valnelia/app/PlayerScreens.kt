/*
 * Runs a vertical, one-page-per-episode video player for the drama picked by index. build()
 * creates a ViewPager2 whose adapter makes one Page per episode. Each Page stacks a cover image, a
 * video container, a touch layer, a chrome overlay, a paused-state play button and a lock panel.
 * Shared state on the outer class (episode, position, paused, chromeVisible, speed, quality,
 * active, scrolling) is read by every Page in update(), and syncPlayback() pushes the same state
 * into the single OnlinePlayback. Hosts set up state with prepareEntry or restoreState, then call
 * build() and resume(); pause(), close() and destroy() tear things down, each going further than
 * the last.
 */
package com.valnelia.app

import android.app.Activity
import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import kotlin.math.abs

class PlayerScreens(
    private val activity: Activity,
    private val catalog: Catalog,
    private val library: LibraryStore,
    private val navigate: (String) -> Unit,
    private val back: () -> Unit,
) {
    private val uiKit = UiKit(activity)
    /**
     * Re-evaluated on every read, so changing index switches all later reads to another drama;
     * index is clamped, e.g. index 7 with 3 dramas reads dramas[2].
     */
    private val drama: Drama get() = catalog.dramas[index.coerceIn(0, catalog.dramas.lastIndex)]
    private val handler = Handler(Looper.getMainLooper())
    var index = 0
    /**
     * One-based episode number; the pager item for it is episode - 1.
     */
    var episode = 1
    /**
     * Label form such as "1.0x"; syncPlayback strips the trailing "x" and parses the rest, falling
     * back to 1f when that fails.
     */
    private var speed = "1.0x"
    private var quality = "Auto"
    /**
     * position holds progress in thousandths of the episode duration (see the progress callback
     * below), so 500 means halfway; scrolling is true while the pager is dragging or settling.
     */
    private var position = 0; private var paused = false; private var chromeVisible = true; private var active = false; private var scrolling = false
    /**
     * Keyed by the pager's holder frame, so rebinding a frame replaces its Page; lookups by number
     * find the Page of the selected episode if it is currently bound.
     */
    private val pages = mutableMapOf<FrameLayout, Page>()
    private var pager: ViewPager2? = null
    /**
     * The sheets get lambdas rather than values, so they always see the current drama and episode;
     * closing any sheet restarts the auto-hide timer.
     */
    private val sheets = PlayerSheets(
        activity,
        catalog,
        { drama },
        { episode },
        { selectEpisode(it.toInt()) },
        navigate,
    ).apply { onDismiss = { scheduleHide() } }
    /**
     * First callback runs when an episode ends, second on each progress tick.
     */
    private val online: OnlinePlayback = OnlinePlayback(
        activity, library, {
            // Autoplay defaults to true; on the last episode, or with autoplay off, playback stops
            // with the controls shown instead of advancing.
            if (activity.getSharedPreferences("ui-preview", Activity.MODE_PRIVATE).getBoolean("autoplay", true) && episode < drama.episodes) selectEpisode(episode + 1) else { paused = true; chromeVisible = true; syncPlayback(); update() }
        },
        { position = if (online.duration > 0) (online.position * 1000 / online.duration).toInt() else 0; update() },
    ).apply { fillViewport = true }
    /**
     * Conditions are re-checked when the timer fires, because state can change during the 2 s
     * delay.
     */
    private val hide = Runnable { if (active && !paused && !sheets.isShowing()) { chromeVisible = false; update() } }
    /**
     * Diagnostic summary; -1 in a field means no Page for the selected episode is bound right now.
     */
    fun playbackStatus() =
        online.status() + " chrome=$chromeVisible scrolling=$scrolling " +
            "selectedEpisode=$episode controlsBottom=${pages.values.firstOrNull { it.number == episode }?.bottomInset ?: -1} " +
            "seekY=${pages.values.firstOrNull { it.number == episode }?.timelineCenterY ?: -1} " +
            "pauseY=${pages.values.firstOrNull { it.number == episode }?.pauseCenterY ?: -1}"

    /**
     * Flags are always pushed, but the selected Page's video container is only opened, and the
     * next episode only prefetched, while active and not mid-swipe, so pages passing by during a
     * scroll do not start loading.
     */
    private fun syncPlayback() {
        val selectedPage = pages.values.firstOrNull { it.number == episode }
        online.active = active; online.paused = paused; online.quality(quality); online.speed = speed.removeSuffix("x").toFloatOrNull() ?: 1f
        // When the selected Page is not bound yet the open is skipped; that Page's init repeats
        // syncPlayback once it is posted.
        if (active && !scrolling) selectedPage?.let { online.open(drama.id, episode, it.video) }
        online.applyState()
        if (active && !scrolling && episode < drama.episodes) HuntContent.prefetch(drama.id, episode + 1)
    }

    /**
     * Resets to play from the start with controls visible.
     */
    fun prepareEntry() { paused = false; chromeVisible = true; position = 0 }
    /**
     * Every key carries the prefix, e.g. prefix "p" writes "pSpeed" and "pProgress"; index and
     * episode are not stored here.
     */
    fun saveState(out: Bundle, prefix: String) {
        out.putString("${prefix}Speed", speed); out.putString("${prefix}Quality", quality)
        out.putInt("${prefix}Progress", position); out.putBoolean("${prefix}Paused", paused)
        out.putBoolean("${prefix}Chrome", chromeVisible)
    }

    /**
     * A null Bundle keeps all current values. With a Bundle, missing progress, paused and chrome
     * keys fall back to 0, false and true, while missing speed and quality keep the current
     * values.
     */
    fun restoreState(state: Bundle?, prefix: String) {
        // Turns a stored "1.5×" into "1.5x" so syncPlayback can parse it.
        speed = state?.getString("${prefix}Speed")?.replace('×','x') ?: speed
        // A stored "Auto" is ignored, leaving the current quality in place.
        quality = state?.getString("${prefix}Quality")?.takeIf { it != "Auto" } ?: quality
        position = state?.getInt("${prefix}Progress", 0) ?: position
        paused = state?.getBoolean("${prefix}Paused", false) ?: paused
        chromeVisible = state?.getBoolean("${prefix}Chrome", true) ?: chromeVisible
    }

    /**
     * Leaves the user's paused flag unchanged, so resume() continues in the same play or pause
     * state; every page's hold gesture and actions are stopped.
     */
    fun pause() { active = false; handler.removeCallbacks(hide); online.active = false; online.applyState(); pages.values.forEach { it.touch.cancelHold(); it.actions.pause() }; sheets.pause() }
    /**
     * Only the selected page's actions resume; the others stay paused.
     */
    fun resume() { active = true; pages.values.filter { it.number == episode }.forEach { it.actions.resume() }; sheets.resume(); syncPlayback(); update(); scheduleHide() }
    fun close() { sheets.dismiss(); pause(); online.release() }
    /**
     * Also closes every Page's actions and detaches the adapter; build() calls this first, so a
     * rebuild starts from an empty page map.
     */
    fun destroy() { close(); pages.values.forEach { it.actions.close() }; pages.clear(); pager?.adapter = null; pager = null; handler.removeCallbacksAndMessages(null) }

    /**
     * Restarts the 2 s auto-hide. No timer is set while paused, while a sheet shows, or while the
     * selected page's synopsis is expanded, so the chrome stays up in those cases.
     */
    private fun scheduleHide() {
        handler.removeCallbacks(hide)
        if (active && !paused && !sheets.isShowing() && pages.values.none { it.number == episode && it.expanded })
            handler.postDelayed(hide, 2000)
    }

    private fun reveal() { chromeVisible = true; update(); scheduleHide() }
    private fun update() = pages.values.forEach { it.update() }
    /**
     * Clamps to 1..episodes, at least 1: target 0 becomes 1, and target 40 of 30 becomes 30. Only
     * neighbouring episodes animate. episode itself changes later, in commitPage, through the
     * pager callbacks.
     */
    private fun selectEpisode(target: Int) {
        val bounded = target.coerceIn(1, drama.episodes.coerceAtLeast(1))
        if (bounded == episode) return
        pager?.setCurrentItem(bounded - 1, abs(bounded - episode) == 1)
    }

    /**
     * Converts the zero-based pager item to an episode number. Only an actual change resets
     * progress, unpauses and shows the chrome, so committing the same page again keeps its
     * position.
     */
    private fun commitPage(selected: Int) {
        val next = selected + 1
        if (episode != next) { episode = next; position = 0; paused = false; chromeVisible = true }
        pages.values.forEach { if (active && it.number == episode) it.actions.resume() else it.actions.pause() }
        syncPlayback(); update(); scheduleHide()
    }

    private class Holder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)
    /**
     * Views for one episode number, fixed at bind time; all playback state it shows comes from the
     * outer class.
     */
    private inner class Page(val number: Int, val root: FrameLayout) {
        var expanded = false
        val video = FrameLayout(activity)
        private val chrome = FrameLayout(activity).apply { clipToPadding = false }
        private val central = FrameLayout(activity)
        /**
         * A tap retries after a failure, only reveals the chrome when it is hidden, and otherwise
         * toggles pause. The second callback likes via actions and reveals the chrome.
         */
        val touch = PlaybackTouchLayer(activity, online, "Toggle player controls", {
            if (online.failure != "none") online.retry()
            else if (!chromeVisible) reveal() else { paused = !paused; syncPlayback(); reveal() }
        }, {
            actions.like()
            reveal()
        })
        /**
         * Assigned in init before the first update() call, which reads them.
         */
        private lateinit var title: TextView; private lateinit var qualityButton: ImageButton; private lateinit var speedButton: ImageButton
        lateinit var actions: PlaybackActions
        private lateinit var summary: TextView; private lateinit var less: TextView
        private lateinit var progress: PlayerTimeline
        private lateinit var lockPanel: View
        /**
         * Last state string applied by update(), used to skip repeated view work.
         */
        private var lastPresentation = ""

        val bottomInset get() = chrome.paddingBottom
        /**
         * Screen coordinates of the timeline's vertical centre; pauseCenterY is instead relative
         * to root.
         */
        val timelineCenterY get() = IntArray(2).also(progress::getLocationOnScreen)[1] + progress.height / 2
        val pauseCenterY get() = root.height / 2

        init {
            // Child order sets stacking: cover, video, touch layer, chrome; central and lockPanel
            // are added later and so sit above the chrome.
            root.addView(uiKit.image(drama.cover, "Episode content preview").apply { scaleType = ImageView.ScaleType.CENTER_CROP }, FrameLayout.LayoutParams(-1,-1))
            root.addView(video, FrameLayout.LayoutParams(-1, -1))
            root.addView(touch, FrameLayout.LayoutParams(-1, -1))
            root.addView(chrome, FrameLayout.LayoutParams(-1,-1))
            chrome.addView(View(activity).apply { background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x99000000.toInt(), 0)) }, FrameLayout.LayoutParams(-1, uiKit.dp(90)))
            // The bottom gradient must stay chrome child 1, because applySafeInsets fetches it
            // with getChildAt(1).
            chrome.addView(View(activity).apply { background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0, 0xC0000000.toInt())) }, FrameLayout.LayoutParams(-1, uiKit.dp(180), Gravity.BOTTOM))
            val header = FrameLayout(activity)
            header.addView(uiKit.back(back), FrameLayout.LayoutParams(uiKit.dp(48), uiKit.dp(48), Gravity.CENTER_VERTICAL or Gravity.START))
            title = uiKit.text("EP.$number/EP.${drama.episodes}", 15).apply { gravity = Gravity.CENTER_VERTICAL; isSingleLine = true; typeface = Typeface.createFromAsset(activity.assets, "pop_medium.ttf") }
            header.addView(title, FrameLayout.LayoutParams(-1, -1).apply { leftMargin = uiKit.dp(54); rightMargin = uiKit.dp(108) })
            // The picked quality goes straight to online, not through syncPlayback; speed changes
            // below do use syncPlayback.
            qualityButton = headerAction(R.drawable.ic_player_quality, "Quality") {
                sheets.quality(quality, online.qualities()) {
                    quality = it
                    online.quality(it)
                    update() }
            }
            speedButton = headerAction(R.drawable.ic_player_speed, "Speed") {
                sheets.speed(speed) { speed = it; syncPlayback(); update() }
            }
            header.addView(qualityButton, FrameLayout.LayoutParams(uiKit.dp(48), uiKit.dp(48), Gravity.CENTER_VERTICAL or Gravity.END).apply { rightMargin = uiKit.dp(56) })
            header.addView(speedButton, FrameLayout.LayoutParams(uiKit.dp(48), uiKit.dp(48), Gravity.CENTER_VERTICAL or Gravity.END).apply { rightMargin = uiKit.dp(8) })
            chrome.addView(header, FrameLayout.LayoutParams(-1, uiKit.dp(48), Gravity.TOP).apply { topMargin = uiKit.dp(35) })
            // The episode lambda lets actions read this page's number when needed.
            actions = PlaybackActions(activity, drama, library, { navigate("member") }, { sheets.content(1) }, { number })
            chrome.addView(actions.view, FrameLayout.LayoutParams(uiKit.dp(56), uiKit.dp(actions.getPreferredHeight()), Gravity.END or Gravity.BOTTOM).apply { rightMargin = uiKit.dp(8); bottomMargin = uiKit.dp(176) })
            val info = uiKit.column(); uiKit.gap(info,8)
            val dramaTitle = uiKit.content(drama.title, 13, true).apply { uiKit.marquee(this); setOnClickListener { sheets.content(0) } }
            uiKit.add(info, dramaTitle); uiKit.gap(info, 8)
            // Collapsed to 2 lines and expanded to 14; each toggle rebuilds the text and restarts
            // the hide timer, which stays off while expanded.
            summary = uiKit.content(drama.description, 12, false, 0xE6FFFFFF.toInt()).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setLineSpacing(uiKit.dp(2).toFloat(), 1f)
                contentDescription = "Expand synopsis"
                setOnClickListener {
                    expanded = !expanded
                    maxLines = if (expanded) 14 else 2
                    less.visibility = if (expanded) View.VISIBLE else View.GONE
                    // Expanding shows the full description; collapsing rebuilds the shortened "…
                    // More" form.
                    if (expanded) text = drama.description else compactSummary()
                    scheduleHide()
                }
            }
            uiKit.add(info, summary)
            less = uiKit.text("Less", 12).apply {
                gravity = Gravity.END
                visibility = View.GONE
                setOnClickListener {
                    expanded = false
                    summary.maxLines = 2
                    visibility = View.GONE
                    compactSummary()
                    scheduleHide()
                }
            }
            uiKit.add(info, less)
            chrome.addView(info, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { leftMargin = uiKit.dp(16); rightMargin = uiKit.dp(100); bottomMargin = uiKit.dp(44) })
            // Posted because the width is 0 before layout, and compactSummary returns early in
            // that case.
            summary.post { compactSummary() }
            // While dragging, the position and preview update but no seek happens; the seek and
            // the hide timer run only on release. Cancelling clears the preview.
            progress = PlayerTimeline(activity).apply {
                value = position
                durationMs = { online.duration }
                onCancel = {
                    touch.seekPreview(0, 0L, false)
                    central.visibility = if (paused) View.VISIBLE else View.GONE
                    scheduleHide()
                }
                onChange = { value, dragging ->
                    position = value
                    handler.removeCallbacks(hide)
                    touch.seekPreview(value, online.duration, dragging)
                    central.visibility = if (paused && !dragging) View.VISIBLE else View.GONE
                    if (!dragging) online.seek(value)
                    if (!dragging) scheduleHide()
                }
            }
            chrome.addView(progress, FrameLayout.LayoutParams(-1, uiKit.dp(20), Gravity.BOTTOM).apply { leftMargin = uiKit.dp(16); rightMargin = uiKit.dp(16); bottomMargin = uiKit.dp(12) })
            // A tap on the play button unpauses; its touch events also go to touch.forwardFrom,
            // whose result is returned as whether the event was consumed.
            central.addView(uiKit.image("reference/ic_play.png", "Resume playback").apply {
                setOnClickListener { paused = false; syncPlayback(); reveal() }
                setOnTouchListener { view, event -> touch.forwardFrom(view, event) }
            }, FrameLayout.LayoutParams(uiKit.dp(61), uiKit.dp(61), Gravity.CENTER))
            root.addView(central, FrameLayout.LayoutParams(-1, -1))
            lockPanel = lockedEpisode(); root.addView(lockPanel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
            // Insets are applied now when the decor view already has them, then again on each
            // dispatch. If root is not attached yet, a one-shot listener requests them on attach
            // and then removes itself.
            val initialInsets = ViewCompat.getRootWindowInsets(activity.window.decorView)
            initialInsets?.let { applySafeInsets(header, it) }
            ViewCompat.setOnApplyWindowInsetsListener(root) { _, rootInsets ->
                applySafeInsets(header, rootInsets)
                rootInsets
            }
            if (root.isAttachedToWindow) ViewCompat.requestApplyInsets(root)
            else root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    root.removeOnAttachStateChangeListener(this)
                    ViewCompat.requestApplyInsets(view)
                }
                override fun onViewDetachedFromWindow(view: View) = Unit
            })
            // Draws the initial state right away. The post then starts this page if it became the
            // selected one, since a commitPage that ran before it was bound skipped opening its
            // video.
            update()
            root.post {
                if (active && number == episode) {
                    actions.resume()
                    syncPlayback()
                }
            }
        }

        private fun headerAction(icon: Int, label: String, action: () -> Unit) =
            ImageButton(activity).apply {
                setImageResource(icon); scaleType = ImageView.ScaleType.CENTER
                setPadding(uiKit.dp(12), uiKit.dp(12), uiKit.dp(12), uiKit.dp(12))
                contentDescription = AppLanguage.t(label); isFocusable = true
                // Borderless ripple taken from the theme; the typed array is recycled after the
                // drawable is read.
                background = activity.obtainStyledAttributes(intArrayOf(
                    android.R.attr.selectableItemBackgroundBorderless)).let {
                    it.getDrawable(0).also { _ -> it.recycle() }
                }
                setOnClickListener { action() }
            }

        /**
         * Uses the ignoring-visibility insets, so the values stay the same whether the bars are
         * shown or hidden. Layout params are reassigned only when a value changes, to avoid
         * repeated layout passes.
         */
        private fun applySafeInsets(header: FrameLayout, compat: WindowInsetsCompat) {
            val statusInsets = compat.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout(),
            )
            val navigationInsets = compat.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.displayCutout(),
            )
            val headerMargins = header.layoutParams as FrameLayout.LayoutParams
            // Example: a 24 dp status bar gives a 32 dp top margin; with no status bar the 12 dp
            // minimum applies.
            val headerTop = maxOf(uiKit.dp(12), statusInsets.top + uiKit.dp(8))
            if (headerMargins.topMargin != headerTop) {
                headerMargins.topMargin = headerTop
                header.layoutParams = headerMargins
            }
            chrome.setPadding(
                navigationInsets.left,
                0,
                navigationInsets.right,
                navigationInsets.bottom,
            )
            val gradient = chrome.getChildAt(1)
            val gradientMargins = gradient.layoutParams as FrameLayout.LayoutParams
            // A negative bottom margin of the nav inset, plus the same extra height, lets the
            // gradient reach the screen edge beneath the chrome's bottom padding.
            val gradientHeight = uiKit.dp(180) + navigationInsets.bottom
            if (gradientMargins.bottomMargin != -navigationInsets.bottom || gradientMargins.height != gradientHeight) {
                gradientMargins.bottomMargin = -navigationInsets.bottom
                gradientMargins.height = gradientHeight
                gradient.layoutParams = gradientMargins
            }
            val lockMargins = lockPanel.layoutParams as FrameLayout.LayoutParams
            if (lockMargins.bottomMargin != navigationInsets.bottom) {
                lockMargins.bottomMargin = navigationInsets.bottom
                lockPanel.layoutParams = lockMargins
            }
        }

        private fun compactSummary() {
            if (expanded || summary.width <= 0) return
            val text = drama.description
            val suffix = "…  ${AppLanguage.t("More")}"
            val width = summary.width
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, summary.paint, width)
                .setIncludePad(false).setLineSpacing(uiKit.dp(2).toFloat(), 1f).build()
            if (layout.lineCount <= 2) {
                summary.text = text
                return
            }
            // getLineEnd(1) is where the second line ends; the loop never trims back past that
            // line's start.
            var end = layout.getLineEnd(1).coerceAtMost(text.length)
            val start = layout.getLineStart(1)
            while (end > start && summary.paint.measureText(text.substring(start, end).trimEnd() + suffix) > width) end--
            summary.text = SpannableString(text.take(end).trimEnd() + suffix).apply {
                // Colours only the trailing translated "More" characters white.
                setSpan(ForegroundColorSpan(Color.WHITE), toString().length - AppLanguage.t("More").length, toString().length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        /**
         * The selected page's progress is refreshed on every call, even during ticks; the heavier
         * view work below runs only when the presentation string changes.
         */
        fun update() {
            if (number == episode && !progress.dragging) {
                progress.value = position
                progress.invalidate()
            }
            // position is left out of this string, so progress ticks do not redo the tints, labels
            // and visibilities.
            val presentation = "$chromeVisible|$paused|$episode|$speed|$quality|${drama.episodes}"
            if (lastPresentation == presentation) return
            lastPresentation = presentation
            chrome.visibility = if (chromeVisible) View.VISIBLE else View.INVISIBLE
            central.visibility = if (paused && number == episode) View.VISIBLE else View.GONE
            speedButton.imageTintList = ColorStateList.valueOf(
                if (speed == "1.0x") Color.WHITE else uiKit.pink,
            )
            qualityButton.imageTintList = ColorStateList.valueOf(
                if (quality == "Auto") Color.WHITE else uiKit.pink,
            )
            ViewCompat.setStateDescription(speedButton, speed)
            ViewCompat.setStateDescription(qualityButton,
                if (quality == "Auto") AppLanguage.t("Auto") else quality)
            title.text = "EP.$number/EP.${drama.episodes}"
            if (!progress.dragging) {
                // Non-selected pages show an empty timeline.
                progress.value = if (number == episode) position else 0
                progress.invalidate()
            }
            // Episodes numbered at or above lockedFrom show the lock panel over the video.
            lockPanel.visibility = if (number >= drama.lockedFrom) View.VISIBLE else View.GONE
        }
        /**
         * With monetization off, a plain message replaces the unlock panel; otherwise a panel
         * offers store navigation and an ads button, with balances shown as fixed text.
         */
        private fun lockedEpisode(): View {
            if (!ProductFeatures.monetizationEnabled) {
                return uiKit.text("This episode is unavailable. Tap to retry.", 14).apply {
                    setPadding(uiKit.dp(20), uiKit.dp(20), uiKit.dp(20), uiKit.dp(20))
                }
            }
            val panel = uiKit.column().apply {
                background = uiKit.shape(0xFF171717.toInt(), 15)
                setPadding(uiKit.dp(16), uiKit.dp(16), uiKit.dp(16), uiKit.dp(20))
            }
            uiKit.add(panel, uiKit.text("Balance:  0 Coins   |   0 Bonus", 12, false, uiKit.gray).apply { gravity = Gravity.CENTER })
            uiKit.gap(panel,12)
            uiKit.add(panel, uiKit.text("This episode:  0 Coins or Bonus", 13).apply { gravity = Gravity.CENTER })
            uiKit.gap(panel,18)
            uiKit.add(panel, uiKit.button("Unlock Now") { navigate("store") }, 50)
            uiKit.gap(panel,12)
            uiKit.add(panel, uiKit.outlineButton("Watch Ads to Unlock") {
                // Shows an informational dialog and passes its decor view to ScrollChrome.attach.
                AlertDialog.Builder(activity)
                    .setMessage(AppLanguage.t("No ads available"))
                    .setPositiveButton(AppLanguage.t("OK"), null)
                    .show().window?.decorView?.let(ScrollChrome::attach)
            }, 50)
            uiKit.gap(panel,15)
            uiKit.add(panel, uiKit.text("Play the next episode automatically", 12, false, uiKit.gray).apply { gravity = Gravity.CENTER })
            return panel
        }
    }

    /**
     * Tears down first, then builds a vertical pager that keeps one page bound on each side of the
     * current one, so neighbours are ready before a swipe.
     */
    fun build(): View {
        destroy(); scrolling = false
        val root = FrameLayout(activity).apply { setBackgroundColor(uiKit.ink); contentDescription = "Player screen" }
        val pagerView = ViewPager2(activity).apply {
            orientation = ViewPager2.ORIENTATION_VERTICAL
            offscreenPageLimit = 1
            overScrollMode = View.OVER_SCROLL_NEVER
            contentDescription = "Episode pages"
        }
        pager = pagerView
        pagerView.adapter = object : RecyclerView.Adapter<Holder>() {
            // Always at least one page, even when the drama reports 0 episodes.
            override fun getItemCount() = drama.episodes.coerceAtLeast(1)
            override fun onCreateViewHolder(parent: ViewGroup, type: Int) =
                Holder(FrameLayout(activity).apply { layoutParams = ViewGroup.LayoutParams(-1,-1) })
            // A recycled frame may still hold an older Page, so its actions are closed and its
            // views cleared before the new Page is built.
            override fun onBindViewHolder(holder: Holder, position: Int) {
                pages.remove(holder.frame)?.actions?.close()
                holder.frame.removeAllViews()
                pages[holder.frame] = Page(position + 1, holder.frame)
            }
            override fun onViewRecycled(holder: Holder) { pages.remove(holder.frame)?.actions?.close() }
        }
        pagerView.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Selections reported mid-drag are ignored; the commit happens when the scroll state
            // returns to idle. Jumps without animation are committed here directly.
            override fun onPageSelected(position: Int) { if (!scrolling) commitPage(position) }
            override fun onPageScrollStateChanged(state: Int) {
                // Entering a drag or settle cancels auto-hide; returning to idle commits whatever
                // item the pager landed on.
                scrolling = state != ViewPager2.SCROLL_STATE_IDLE
                if (scrolling) {
                    handler.removeCallbacks(hide)
                } else commitPage(pagerView.currentItem)
            }
        })
        root.addView(pagerView, FrameLayout.LayoutParams(-1, -1))
        // Shows the remembered episode without animation, clamped to the valid range, e.g. episode
        // 5 opens item 4, and episode 0 opens item 0.
        pagerView.setCurrentItem((episode - 1).coerceIn(0, drama.episodes.coerceAtLeast(1) - 1), false)
        return root
    }
}
