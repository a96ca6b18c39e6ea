/*
 * Full-area touch overlay for the player that turns taps, double taps and long presses into
 * callbacks, with a long press holding playback at double speed until the finger lifts. All
 * gestures go through one GestureDetector; the long-press path sets a temporary speed on
 * OnlinePlayback, and cancelHold clears it on release, cancel or detach. One centred hint label
 * shows either the speed badge or a seek time preview.
 */
package com.valnelia.app

import android.app.Activity
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

internal class PlaybackTouchLayer(
    activity: Activity,
    private val online: OnlinePlayback,
    description: String,
    private val tap: () -> Unit,
    private val doubleTap: () -> Unit,
) : FrameLayout(activity) {
    private var holding = false
    private val hint = UiKit(activity).text("▶▶  2x", 14, true).apply {
        gravity = Gravity.CENTER
        visibility = View.GONE
        background = UiKit(activity).shape(0x99000000.toInt(), 18)
    }
    private val detector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        // Fires only after the double-tap timeout passes, so a double tap never also triggers tap.
        override fun onSingleTapConfirmed(e: MotionEvent) = true.also { tap() }

        override fun onDoubleTap(e: MotionEvent) = true.also { doubleTap() }

        override fun onLongPress(e: MotionEvent) {
            if (online.playing) {
                holding = true
                // Resets the text because seekPreview may have left a time in the shared label.
                hint.text = "▶▶  2x"
                online.temporarySpeed = 2f
                online.applyState()
                hint.visibility = View.VISIBLE
                // Stops parents from intercepting the rest of the gesture while the hold lasts.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
        }

        // Returning true claims the gesture so later events reach the detector.
        override fun onDown(e: MotionEvent) = true
    })

    init {
        contentDescription = description
        addView(
            hint,
            LayoutParams(UiKit(activity).dp(100), UiKit(activity).dp(36), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = UiKit(activity).dp(90)
            },
        )
    }

    /**
     * Shifts the event by the gap between the two views' screen positions: a source at y 300 and
     * this layer at y 100 adds 200 to y; the copy is recycled even if handling throws.
     */
    fun forwardFrom(source: View, event: MotionEvent): Boolean {
        val sourceLocation = IntArray(2)
        val ownLocation = IntArray(2)
        source.getLocationOnScreen(sourceLocation)
        getLocationOnScreen(ownLocation)
        val forwarded = MotionEvent.obtain(event)
        forwarded.offsetLocation(
            (sourceLocation[0] - ownLocation[0]).toFloat(),
            (sourceLocation[1] - ownLocation[1]).toFloat(),
        )
        return try {
            onTouchEvent(forwarded)
        } finally {
            forwarded.recycle()
        }
    }

    private fun previewTime(value: Long): String {
        // Negative values clamp to zero; 125000 ms gives "2:05".
        val seconds = value.coerceAtLeast(0L) / 1000L
        return "%d:%02d".format(seconds / 60L, seconds % 60L)
    }

    fun seekPreview(value: Int, duration: Long, visible: Boolean) {
        // value is a position out of 1000, so 500 with a 120000 ms duration shows "1:00 / 2:00".
        hint.text = "${previewTime(value * duration / 1000L)} / ${previewTime(duration)}"
        hint.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun cancelHold() {
        // The guard makes repeated calls harmless and only undoes a hold this layer started.
        if (holding) {
            holding = false
            online.temporarySpeed = null
            online.applyState()
            hint.visibility = View.GONE
            parent?.requestDisallowInterceptTouchEvent(false)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            cancelHold()
        }
        // Always consumes the event so the whole gesture stays with this layer.
        return true
    }

    override fun onDetachedFromWindow() {
        cancelHold()
        super.onDetachedFromWindow()
    }
}
