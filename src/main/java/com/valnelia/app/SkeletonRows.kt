package com.valnelia.app

import android.app.Activity
import android.graphics.Canvas
import android.view.View

/**
 * Placeholder while content loads: three rows of a poster and two text lines, or with grid two
 * rows of three 3:4 poster tiles, all drawn with LoadingPaint.
 */
class SkeletonRows(activity: Activity, private val grid: Boolean) : View(activity) {
    private val density = resources.displayMetrics.density
    private val gap = 12 * density

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    // Grid tiles share the width less two gaps; a row is a 77x102dp poster, as in the history list.
    private fun tileWidth() = (width - 2 * gap) / 3

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = if (grid) 2 * (w - 2 * gap) / 3 * 4 / 3 + gap else 3 * 102 * density + 2 * gap
        setMeasuredDimension(w, resolveSize(h.toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val animated = LoadingPaint.enabled(context)
        if (grid) {
            val w = tileWidth()
            for (i in 0 until 6) block(canvas, i % 3 * (w + gap), i / 3 * (w * 4 / 3 + gap), w, w * 4 / 3, animated)
        } else {
            val text = 89 * density
            for (i in 0 until 3) {
                val top = i * (102 * density + gap)
                block(canvas, 0f, top, 77 * density, 102 * density, animated)
                block(canvas, text, top + 4 * density, width - text, 16 * density, animated)
                block(canvas, text, top + 32 * density, (width - text) / 2, 12 * density, animated)
            }
        }
        // Same frame loop as PosterImageView: only while animating and visible.
        if (animated && isShown && windowVisibility == VISIBLE) postInvalidateOnAnimation()
    }

    private fun block(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, animated: Boolean) {
        canvas.save()
        canvas.translate(x, y)
        LoadingPaint.draw(canvas, w, h, 8 * density, animated)
        canvas.restore()
    }
}
