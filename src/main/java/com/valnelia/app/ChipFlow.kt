/*
 * Places child views in rows from the left and starts a new row when the next child would pass the
 * available width, with an 8dp gap between chips and between rows. onMeasure and onLayout apply
 * the same wrapping rule, so each row is placed where its height was counted.
 */
package com.valnelia.app

import android.content.Context
import android.view.ViewGroup
import kotlin.math.max

// Lays children out left to right, wrapping onto a new row when the width runs out.
class ChipFlow(context: Context) : ViewGroup(context) {
    private val gap = (8 * resources.displayMetrics.density).toInt()

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val maximum = MeasureSpec.getSize(widthSpec)
        var total = 0
        var rowWidth = 0
        var rowHeight = 0
        repeat(childCount) { index ->
            val child = getChildAt(index)
            measureChild(child, widthSpec, heightSpec)
            // The running row width already includes a trailing gap. With a 300px limit and an 8px
            // gap, two 150px chips wrap, because 158 + 150 = 308. The rowWidth > 0 test keeps a child
            // wider than the limit on the current row instead of leaving an empty row above it.
            if (rowWidth > 0 && rowWidth + child.measuredWidth > maximum) {
                total += rowHeight + gap; rowWidth = 0; rowHeight = 0
            }
            rowWidth += child.measuredWidth + gap
            rowHeight = max(rowHeight, child.measuredHeight)
        }
        // The width is always the spec size. The height is every finished row plus its gap, then
        // the last row with no gap below it.
        setMeasuredDimension(maximum, resolveSize(total + rowHeight, heightSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var x = 0; var y = 0; var rowHeight = 0
        repeat(childCount) { index ->
            val child = getChildAt(index)
            if (x > 0 && x + child.measuredWidth > width) { x = 0; y += rowHeight + gap; rowHeight = 0 }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + gap
            rowHeight = max(rowHeight, child.measuredHeight)
        }
    }

    override fun generateDefaultLayoutParams() = LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT,
    )
}
