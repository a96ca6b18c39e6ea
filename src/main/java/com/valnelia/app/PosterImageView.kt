/*
 * Draws a loading placeholder through LoadingPaint while loading, or a grey right-pointing
 * triangle while failed, then lets ImageView draw its drawable over either.
 */
package com.valnelia.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.widget.ImageView

class PosterImageView(context: Context) : ImageView(context) {
    var loading = false
        private set
    var failed = false
        private set

    fun loading(value: Boolean, error: Boolean = false) {
        loading = value
        failed = error
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (loading) {
            val animated = LoadingPaint.enabled(context)
            LoadingPaint.draw(canvas, width.toFloat(), height.toFloat(), 0f, animated)
            // Schedules the next frame only while animation is enabled and the view is on screen,
            // so a hidden poster stops redrawing.
            if (animated && isShown && windowVisibility == VISIBLE) postInvalidateOnAnimation()
        } else if (failed) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF666975.toInt() }
            val centerX = width / 2f
            val centerY = height / 2f
            // The triangle reaches 15% of the shorter side from the center, e.g. 30 px on a 200 by
            // 300 view.
            val radius = minOf(width, height) * .15f
            val icon = Path().apply {
                moveTo(centerX - radius * .6f, centerY - radius)
                lineTo(centerX + radius, centerY)
                lineTo(centerX - radius * .6f, centerY + radius)
                close()
            }
            canvas.drawPath(icon, paint)
        }
        super.onDraw(canvas)
    }
}
