/*
 * Draws a dark rounded placeholder and, when animate is set, a highlight band that sweeps across
 * it, positioned from uptime so each redraw moves it forward. One shared Paint is reused, so its
 * shader is cleared before and after each use. enabled tells callers whether system settings allow
 * animation.
 */
package com.valnelia.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Build
import android.os.SystemClock
import android.provider.Settings

internal object LoadingPaint {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun draw(canvas: Canvas, w: Float, h: Float, radius: Float, animate: Boolean) {
        paint.shader = null
        paint.color = 0xFF202127.toInt()
        canvas.drawRoundRect(0f, 0f, w, h, radius, radius, paint)
        // A zero or negative width skips the gradient.
        if (!animate || w <= 0f) return
        // Moves from -w to +w every 1500 ms; with w=100 at 750 ms, offset=0.
        val offset = ((SystemClock.uptimeMillis() % 1500).toFloat() / 1500f) * (w * 2f) - w
        // The edge colors have zero alpha, so only the middle highlight shows, and CLAMP keeps the
        // area outside the band clear.
        paint.shader = LinearGradient(
            offset, 0f, offset + w, 0f,
            intArrayOf(0x202127, 0x443F424C, 0x202127),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(0f, 0f, w, h, radius, radius, paint)
        paint.shader = null
    }

    /**
     * Before API O, a duration scale of 0 means animations are off, and a missing setting counts
     * as 1.
     */
    fun enabled(context: Context): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ValueAnimator.areAnimatorsEnabled()
    else Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
}
