/*
 * Draws a rounded dark square with a white glyph: a play triangle when paused is true, otherwise
 * two pause bars. Sizes are in dp, scaled by display density and centred on the view.
 */
package com.valnelia.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class PlayerPauseIcon(context: Context) : View(context) {
    /**
     * Read only in onDraw, so the glyph reflects the value at the next redraw.
     */
    var paused = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        paint.color = 0xFF171717.toInt()
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), 8 * density, 8 * density, paint)
        paint.color = 0xFFFFFFFF.toInt()
        val centerX = width / 2f
        val centerY = height / 2f
        if (paused) {
            val path = Path()
            // The triangle points right, spanning from 4 dp left of centre to 7 dp right and 14 dp
            // tall.
            path.moveTo(centerX - 4 * density, centerY - 7 * density)
            path.lineTo(centerX + 7 * density, centerY)
            path.lineTo(centerX - 4 * density, centerY + 7 * density)
            path.close()
            canvas.drawPath(path, paint)
        } else {
            // Each bar is 4 dp wide and 14 dp tall, with a 4 dp gap straddling the centre line.
            val halfHeight = 7 * density
            val outerEdge = 6 * density
            canvas.drawRoundRect(centerX - outerEdge, centerY - halfHeight, centerX - 2 * density, centerY + halfHeight, density, density, paint)
            canvas.drawRoundRect(centerX + 2 * density, centerY - halfHeight, centerX + outerEdge, centerY + halfHeight, density, density, paint)
        }
    }
}
