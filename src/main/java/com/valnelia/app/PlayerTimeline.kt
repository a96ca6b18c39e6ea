/*
 * Draws a horizontal seek bar and turns touches into a position in thousandths (0 to 1000) of the
 * track width. ACTION_DOWN remembers the starting position. Moves call onChange with dragging
 * true, and ACTION_UP reports the final position with dragging false. ACTION_CANCEL instead
 * restores the remembered position and calls onCancel. Callers supply durationMs so the
 * accessibility text can show elapsed and total time.
 */
package com.valnelia.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

class PlayerTimeline(context: Context) : View(context) {
    var value = 0
    var dragging = false
        private set
    var durationMs: () -> Long = { 0L }
    var onChange: (Int, Boolean) -> Unit = { _, _ -> }
    var onCancel: () -> Unit = {}
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    private var original = 0

    init {
        contentDescription = "Playback position"
        isFocusable = true
    }

    /**
     * Truncates to whole seconds, e.g. 125999 ms gives "2:05"; negative input shows as 0:00.
     */
    private fun time(ms: Long) = (ms.coerceAtLeast(0L) / 1000).let {
        String.format("%d:%02d", it / 60, it % 60)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = height / 2f
        paint.strokeWidth = if (dragging) 4f * density else 3f * density
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = 0x33FFFFFF
        canvas.drawLine(0f, y, width.toFloat(), y, paint)
        paint.color = if (dragging) Color.WHITE else 0x99FFFFFF.toInt()
        // The progress line ends at the fraction value/1000 of the width, e.g. value 250 on a 400
        // px view ends at 100 px.
        canvas.drawLine(0f, y, width * value / 1000f, y, paint)
        if (dragging) {
            paint.style = Paint.Style.FILL
            canvas.drawCircle(width * value / 1000f, y, 4f * density, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = true
                original = value
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_UP -> {
                dragging = false
                parent.requestDisallowInterceptTouchEvent(false)
            }
            // Returns early so a cancelled gesture never reaches onChange with an unconfirmed
            // position.
            MotionEvent.ACTION_CANCEL -> {
                dragging = false
                value = original
                parent.requestDisallowInterceptTouchEvent(false)
                onCancel()
                invalidate()
                return true
            }
        }
        // Runs for down, move and up. coerceAtLeast(1) avoids dividing by a zero width before
        // layout, and an x outside the view clamps to 0 or 1000.
        value = (event.x / width.coerceAtLeast(1) * 1000).toInt().coerceIn(0, 1000)
        contentDescription = "Playback position, ${time(durationMs() * value / 1000)} / ${time(durationMs())}"
        onChange(value, dragging)
        invalidate()
        if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
