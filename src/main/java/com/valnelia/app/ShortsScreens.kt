/*
 * Builds a vertical, full-screen swipe feed of dramas in which only the selected page plays a
 * preview, through one shared OnlinePlayback. Each bound ViewPager2 frame gets a Page, kept in a
 * map keyed by that frame. Selection and scroll-state callbacks funnel into commitPage, which
 * updates index and episode and then calls syncPlayback to open the selected drama into that
 * page's video container. Callers get the view from build() and drive it with pause, resume and
 * close; saveState keeps only the paused flag. When the first playback callback fires, the feed
 * either stops on the current drama or scrolls to the next one.
 */
package com.valnelia.app

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

internal class ShortsScreens(
    private val activity: Activity,
    private val catalog: Catalog,
    private val library: LibraryStore,
    private val navigate: (String) -> Unit,
    private val search: () -> Unit,
    private val openPlayer: (Int, Int) -> Unit,
) {
    /**
     * Position of the selected drama; the lambdas handed to PlayerSheets and each Page read it
     * when they run, so they always see the current selection.
     */
    var index = 0
    /**
     * True between resume and pause; syncPlayback opens a preview only while it is set.
     */
    private var active = false
    /**
     * True whenever the pager is not idle, so page changes are committed only once a swipe
     * settles.
     */
    private var scrolling = false
    private val uiKit = UiKit(activity)
    /**
     * Keyed by frame because ViewHolder frames are reused; rebinding or recycling a frame closes
     * the Page it held.
     */
    private val pages = mutableMapOf<FrameLayout, Page>()
    private var pager: ViewPager2? = null
    var episode = 1
    private val playerSheets = PlayerSheets(
        activity,
        catalog,
        { catalog.dramas[index.coerceIn(0, catalog.dramas.lastIndex)] },
        { episode },
        { openPlayer(index, it) },
        navigate,
    )
    /**
     * The first callback pauses and refreshes the selected page when autoplay is off or the last
     * drama is showing, and otherwise scrolls to the next page. The second callback only refreshes
     * the selected page's icon and timeline.
     */
    private val online: OnlinePlayback = OnlinePlayback(
        activity,
        library,
        {
            // The autoplay preference defaults to true. With five dramas, lastIndex is 4, so at
            // index 4 playback pauses instead of scrolling.
            if (!activity.getSharedPreferences("ui-preview", Activity.MODE_PRIVATE).getBoolean("autoplay", true) || index >= catalog.dramas.lastIndex) {
                online.paused = true
                online.applyState()
                pages.values.firstOrNull { it.number == index }?.update()
            } else {
                // This is a smooth scroll, so the new page is committed by
                // onPageScrollStateChanged when the pager returns to idle.
                pager?.setCurrentItem(index + 1, true)
            }
        },
        { pages.values.firstOrNull { it.number == index }?.update() },
    )
    fun playbackStatus(): String = "${online.status()} scrolling=$scrolling selectedIndex=$index"

    /**
     * If the selected page has no Page yet, nothing opens here; that Page's posted init step calls
     * this again once it is registered.
     */
    private fun syncPlayback() {
        online.active = active
        if (active && !scrolling) {
            pages.values.firstOrNull { it.number == index }?.let {
                online.open(catalog.dramas[index].id, episode, it.video)
            }
        }
        online.applyState()
        // Prefetch the next drama once the current page has settled.
        if (active && !scrolling && index < catalog.dramas.lastIndex) {
            HuntContent.prefetch(catalog.dramas[index + 1].id, 1)
        }
    }

    fun saveState(out: Bundle, prefix: String) { out.putBoolean("${prefix}Paused", online.paused) }

    fun restoreState(state: Bundle?, prefix: String) {
        // A missing bundle or key yields false, so playback starts unpaused.
        online.paused = state?.getBoolean("${prefix}Paused") ?: false
    }

    fun pause() {
        active = false
        online.active = false
        online.applyState()
        // Held gestures are cancelled so a press that is in progress does not outlive the pause.
        pages.values.forEach { it.touch.cancelHold(); it.actions.pause() }
        playerSheets.pause()
    }

    fun resume() {
        active = true
        // The episode is read back from the library, so progress made in the full player shows up
        // on return.
        episode = library.lastEpisode(catalog.dramas[index.coerceIn(0, catalog.dramas.lastIndex)].id)
        syncPlayback()
        pages.values.filter { it.number == index }.forEach {
            it.actions.resume()
            it.update()
        }
        playerSheets.resume()
    }

    fun syncSavedState() { pages.values.forEach { it.actions.sync() } }

    fun close() {
        pause()
        online.release()
        playerSheets.dismiss()
        pages.values.forEach { it.actions.close() }
    }

    /**
     * Episode and paused flag reset only when the selection really changes. Dragging partway and
     * releasing back onto the same page commits the same index, which keeps a user pause.
     */
    private fun commitPage(selected: Int) {
        if (index != selected) {
            index = selected
            episode = library.lastEpisode(catalog.dramas[index].id)
            online.paused = false
        }
        pages.values.forEach {
            if (active && it.number == index) it.actions.resume() else it.actions.pause()
            it.update()
        }
        syncPlayback()
    }

    /**
     * Closing first releases the player and every Page. Detaching the old pager's adapter stops it
     * from binding pages into the shared map.
     */
    fun build(): View {
        // Release the old pages and players before building a new pager.
        close()
        pages.clear()
        pager?.adapter = null
        scrolling = false
        return ViewPager2(activity).apply {
            pager = this
            orientation = ViewPager2.ORIENTATION_VERTICAL
            // One offscreen page on each side keeps the neighbouring Pages bound, so their covers
            // are visible during a swipe.
            offscreenPageLimit = 1
            overScrollMode = View.OVER_SCROLL_NEVER
            setBackgroundColor(Color.BLACK)
            contentDescription = "Shorts pages"
            adapter = object : RecyclerView.Adapter<Holder>() {
                override fun getItemCount(): Int = catalog.dramas.size
                override fun onCreateViewHolder(parent: ViewGroup, type: Int): Holder {
                    val frame = FrameLayout(activity).apply {
                        layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                    }
                    return Holder(frame)
                }

                override fun onBindViewHolder(holder: Holder, position: Int) {
                    // A frame can be rebound to a new position without being recycled, so the
                    // previous Page is closed and its views cleared before the new Page is built.
                    pages.remove(holder.frame)?.actions?.close()
                    holder.frame.removeAllViews()
                    pages[holder.frame] = Page(position, holder.frame)
                }

                override fun onViewRecycled(holder: Holder) {
                    pages.remove(holder.frame)?.actions?.close()
                }
            }
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // Selections reported during a drag are ignored; a non-animated setCurrentItem
                    // while idle commits at once.
                    if (!scrolling) commitPage(position)
                }

                override fun onPageScrollStateChanged(state: Int) {
                    scrolling = state != ViewPager2.SCROLL_STATE_IDLE
                    if (!scrolling) commitPage(currentItem)
                }
            })
            // Restores the remembered selection, clamped to the list.
            setCurrentItem(index.coerceIn(0, catalog.dramas.lastIndex), false)
        }
    }

    private class Holder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)

    /**
     * Child views are stacked from bottom to top: cover, video container, touch layer, gradient,
     * actions, text column, timeline and pause icon.
     */
    private inner class Page(val number: Int, val root: FrameLayout) {
        val video = FrameLayout(activity)
        private val pauseIcon = uiKit.image("reference/ic_play.png", "Resume preview")
        private val timeline = PlayerTimeline(activity)
        val touch: PlaybackTouchLayer
        val actions: PlaybackActions

        init {
            val drama = catalog.dramas[number]
            root.setBackgroundColor(Color.BLACK)
            root.addView(
                uiKit.image(drama.cover, drama.title).apply { scaleType = ImageView.ScaleType.CENTER_CROP },
                FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT),
            )
            root.addView(video, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            touch = PlaybackTouchLayer(
                activity,
                online,
                "Pause or resume preview",
                {
                    // Taps on a neighbouring page that is visible mid-swipe are ignored.
                    if (number == index) {
                        // While playback has failed, a tap retries instead of toggling pause.
                        if (online.failure != "none") online.retry()
                        else { online.paused = !online.paused; online.applyState(); update() }
                    }
                },
                { if (number == index) actions.like() },
            )
            root.addView(touch, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            root.addView(View(activity).apply {
                // The gradient darkens the top and bottom edges behind the overlaid text and
                // controls.
                background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(0x66000000, Color.TRANSPARENT, 0xEE000000.toInt()),
                )
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            actions = PlaybackActions(
                activity,
                drama,
                library,
                { navigate("member") },
                { playerSheets.content(1) },
                { episode },
            )
            // The height comes from the actions view's own preferred height, converted to dp.
            root.addView(actions.view, FrameLayout.LayoutParams(uiKit.dp(56), uiKit.dp(actions.getPreferredHeight()), Gravity.END or Gravity.BOTTOM).apply {
                rightMargin = uiKit.dp(8); bottomMargin = uiKit.dp(140)
            })
            root.addView(uiKit.column().apply {
                uiKit.add(this, uiKit.content(drama.title, 14, true).apply {
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setOnClickListener { playerSheets.content(0) }
                })
                uiKit.gap(this, 8)
                uiKit.add(this, ChipFlow(activity).apply {
                    drama.tags.take(3).forEach { tag ->
                        addView(uiKit.text("$tag \u203a", 10).apply {
                            maxLines = 1
                            maxWidth = uiKit.dp(130)
                            ellipsize = TextUtils.TruncateAt.END
                            background = uiKit.shape(0x55777777, 4)
                            setPadding(uiKit.dp(6), uiKit.dp(3), uiKit.dp(6), uiKit.dp(3))
                        }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = uiKit.dp(5) })
                    }
                })
                uiKit.gap(this, 10)
                uiKit.add(this, uiKit.content(drama.description, 12).apply {
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setOnClickListener { playerSheets.content(0) }
                })
                uiKit.gap(this, 12)
                uiKit.add(this, uiKit.button("Watch Full") {
                    // Uses the shared index and episode rather than this page's number.
                    openPlayer(index, episode)
                }.apply {
                    background = GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        intArrayOf(uiKit.pink, 0xFFFF9900.toInt()),
                    ).apply { setCornerRadius(uiKit.dp(8).toFloat()) }
                }, 48)
            }, FrameLayout.LayoutParams(MATCH_PARENT, -2, Gravity.BOTTOM).apply {
                leftMargin = uiKit.dp(16); rightMargin = uiKit.dp(88); bottomMargin = uiKit.dp(40)
            })
            timeline.apply {
                contentDescription = "Preview position"
                durationMs = { online.duration }
                onCancel = { touch.seekPreview(0, 0L, false) }
                // While dragging, only the preview moves; the real seek happens on release.
                onChange = { fraction, dragging ->
                    touch.seekPreview(fraction, online.duration, dragging)
                    // The seek on release applies only to the selected page; other pages just
                    // move the preview.
                    if (!dragging && number == index) online.seek(fraction)
                }
            }
            root.addView(timeline, FrameLayout.LayoutParams(
                MATCH_PARENT, uiKit.dp(20), Gravity.BOTTOM,
            ).apply { leftMargin = uiKit.dp(16); rightMargin = uiKit.dp(16); bottomMargin = uiKit.dp(4) })
            pauseIcon.setOnClickListener { online.paused = false; online.applyState(); update() }
            // Touches on the icon are forwarded to the touch layer, so gestures still work over
            // it.
            pauseIcon.setOnTouchListener { v, e -> touch.forwardFrom(v, e) }
            root.addView(pauseIcon, FrameLayout.LayoutParams(uiKit.dp(61), uiKit.dp(61), Gravity.CENTER))
            update()
            // Posted because this constructor runs before the Page is stored in pages, and
            // syncPlayback looks the Page up there.
            root.post {
                if (active && number == index) {
                    actions.resume()
                    syncPlayback()
                }
            }
        }

        fun update() {
            // The icon shows only on the selected page while it is paused.
            pauseIcon.visibility = if (number == index && online.paused) View.VISIBLE else View.GONE
            // Skipped while dragging so the user's thumb position is not overwritten.
            if (!timeline.dragging) {
                // The value is in thousandths; position 15000 of duration 60000 gives 250.
                // Non-selected pages and an unknown duration give 0.
                timeline.value = if (number == index && online.duration > 0) {
                    (online.position * 1000 / online.duration).toInt()
                } else 0
                timeline.invalidate()
            }
        }
    }
}
