/*
 * A horizontal pager shows a cover image and title for each story, plus a row of dots below it.
 * When there is more than one story, the adapter adds an extra page at each end. After a swipe
 * settles on one of those extra pages, the pager jumps silently to the matching real page, so
 * paging wraps around. Calling start() begins auto-advance, which moves one page every 5000 ms.
 * Auto-advance pauses while the carousel is touched, while a page is settling, or while less than
 * 60% of its height is on screen, and stop() halts it. Every page change reports the real story
 * index to selected, and tapping a page passes its story to open.
 */
package com.valnelia.app

import android.app.Activity
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

class FeaturedCarousel(
    private val activity: Activity,
    private val stories: List<Drama>,
    initial: Int,
    private val selected: (Int) -> Unit,
    private val open: (Drama) -> Unit
) : FrameLayout(activity) {
    /**
     * Each pager page is one FrameLayout, which is cleared and refilled on every bind.
     */
    private class Holder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)

    private val uiKit = UiKit(activity)
    private val handler = Handler(Looper.getMainLooper())
    private val pager = ViewPager2(activity)
    private val dots = mutableListOf<View>()
    private var active = false
    private var touching = false
    private var settling = false
    /**
     * Converts the pager position to a story index. For example, with 3 stories the pager has
     * items 0 to 4: item 0 maps to (0-1+3)%3 = 2, the last story, and item 4 maps to 0, the first.
     */
    val currentIndex: Int
        get() = if (stories.size > 1) (pager.currentItem - 1 + stories.size) % stories.size else 0
    private val advance = object : Runnable {
        override fun run() {
            if (!active) return
            // The carousel counts as visible enough only if it is shown and at least 60% of its
            // height is on screen.
            val visibleEnough = Rect().let {
                isShown && getGlobalVisibleRect(it) && it.height() >= height * .6f
            }
            if (visibleEnough && !touching && !settling && stories.size > 1) pager.setCurrentItem(pager.currentItem + 1, true)
            // The runnable reschedules itself even when it skips a page, so it keeps checking
            // until stop() or a cancel removes it.
            schedule()
        }
    }

    init {
        uiKit.rounded(this, 14, uiKit.panel)
        pager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        pager.offscreenPageLimit = 1
        pager.overScrollMode = View.OVER_SCROLL_NEVER
        pager.adapter = object : RecyclerView.Adapter<Holder>() {
            // One extra page at each end lets the pager wrap around.
            override fun getItemCount() = if (stories.size > 1) stories.size + 2 else stories.size

            override fun onCreateViewHolder(parent: ViewGroup, type: Int) =
                Holder(FrameLayout(activity).apply { layoutParams = ViewGroup.LayoutParams(-1, -1) })

            override fun onBindViewHolder(holder: Holder, position: Int) {
                // Uses the same position-to-story mapping as currentIndex, so each extra end page
                // shows the story at the opposite end.
                val drama = stories[if (stories.size > 1) (position - 1 + stories.size) % stories.size else 0]
                holder.frame.removeAllViews()
                holder.frame.contentDescription = "Featured: ${drama.title}"
                holder.frame.setOnClickListener { open(drama) }
                holder.frame.addView(uiKit.poster(HuntContent.plays[drama.id]?.thumbnailLargeUrl?.takeIf { it.startsWith("https://") } ?: drama.cover).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LayoutParams(-1, -1))
                holder.frame.addView(View(activity).apply {
                    background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0, 0x44000000, 0xf5080708.toInt()))
                }, LayoutParams(-1, uiKit.dp(130), Gravity.BOTTOM))
                holder.frame.addView(uiKit.text(drama.title, 19, true).apply {
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    setShadowLayer(4f, 0f, 1f, 0xff000000.toInt())
                }, LayoutParams(-1, -2, Gravity.BOTTOM).apply { setMargins(uiKit.dp(15), 0, uiKit.dp(15), uiKit.dp(42)) })
            }
        }
        addView(pager, LayoutParams(-1, -1))
        addView(View(activity).apply {
            isClickable = false
            // This top gradient overlay is not clickable, so taps pass through it to the pager.
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xd9050505.toInt(), 0x80050505.toInt(), 0x00050505))
        }, LayoutParams(-1, uiKit.dp(175), Gravity.TOP))
        addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER
            stories.forEachIndexed { index, story ->
                addView(FrameLayout(activity).apply {
                    contentDescription = "Featured ${index + 1} of ${stories.size}: ${story.title}"
                    // Targets item index + 1 because item 0 is the extra leading page when there
                    // are several stories.
                    setOnClickListener { pager.setCurrentItem((if (stories.size > 1) index + 1 else 0), true) }
                    View(activity).apply {
                        background = uiKit.shape(0xffffffff.toInt(), 2)
                        dots.add(this)
                        addView(this, LayoutParams(uiKit.dp(3), uiKit.dp(3), Gravity.CENTER))
                    }
                }, LinearLayout.LayoutParams(uiKit.dp(18), uiKit.dp(24)))
            }
        }, LayoutParams(-2, uiKit.dp(24), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = uiKit.dp(6) })
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                selected(currentIndex)
                updateDots()
                pager.contentDescription = "Featured drama ${currentIndex + 1} of ${stories.size}: ${stories.getOrNull(currentIndex)?.title.orEmpty()}"
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Auto-advance is cancelled during dragging or settling and rescheduled only once
                // the pager is idle again.
                settling = state != ViewPager2.SCROLL_STATE_IDLE
                if (settling) {
                    handler.removeCallbacks(advance)
                    return
                }
                // Jumps without animation from an extra end page to the real page it mirrors.
                // Without this jump, paging would stop at the extra pages and no longer wrap.
                if (stories.size > 1 && pager.currentItem == 0) pager.setCurrentItem(stories.size, false)
                else if (stories.size > 1 && pager.currentItem == stories.size + 1) pager.setCurrentItem(1, false)
                updateDots()
                schedule()
            }
        })
        // An out-of-range initial value is clamped first. For example, initial 7 with 3 stories
        // becomes index 2, which is pager item 3.
        pager.setCurrentItem(if (stories.size > 1) initial.coerceIn(0, stories.lastIndex) + 1 else 0, false)
        updateDots()
    }

    private fun updateDots() = dots.forEachIndexed { index, dot ->
        dot.animate().cancel()
        dot.alpha = if (index == currentIndex) 1f else .35f
        // The dot for the current story is widened to 9 dp, and every other dot stays at 3 dp.
        dot.layoutParams = dot.layoutParams.apply { width = uiKit.dp(if (index == currentIndex) 9 else 3) }
        dot.isSelected = index == currentIndex
    }

    private fun schedule() {
        // Removing any pending run first keeps at most one advance queued, so calling schedule
        // repeatedly does not speed up paging.
        handler.removeCallbacks(advance)
        if (active && stories.size > 1) handler.postDelayed(advance, 5000)
    }

    fun start() {
        active = true
        schedule()
    }

    fun stop() {
        active = false
        handler.removeCallbacks(advance)
    }

    /**
     * Builds a one-line summary of the index, story count, flags and current story id.
     */
    fun status(): String = "index=$currentIndex count=${stories.size} active=$active settling=$settling id=${stories.getOrNull(currentIndex)?.id.orEmpty()}"

    override fun dispatchTouchEvent(event: android.view.MotionEvent): Boolean {
        // ACTION_DOWN pauses auto-advance, and lifting or cancelling the touch restarts the 5000
        // ms delay. Events are still passed on, so swipes and taps reach the pager.
        when (event.actionMasked) {
            android.view.MotionEvent.ACTION_DOWN -> {
                touching = true
                handler.removeCallbacks(advance)
            }

            android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> {
                touching = false
                schedule()
            }
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onDetachedFromWindow() {
        // Only the queued advance is removed here, and active keeps its value. A later touch-up or
        // start() will reschedule it.
        handler.removeCallbacks(advance)
        super.onDetachedFromWindow()
    }
}
