/*
 * Strips scroll bars, scroll indicators and overscroll glow from a view and all its descendants.
 * attach repeats this on every global layout, so views added later are covered too. attach also
 * remembers the root, which review inspects only while it is attached and shown.
 */
package com.valnelia.app

import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference
import org.json.JSONObject

object ScrollChrome {
    /**
     * Held weakly so a dismissed dialog's views can be collected; review then returns null.
     */
    private var dialogRoot: WeakReference<View> = WeakReference<View>(null)

    fun review(): JSONObject? = dialogRoot.get()?.takeIf { it.isAttachedToWindow && it.isShown }?.let(LayoutReview::inspect)

    fun hide(root: View) {
        // Each property is written only when it differs, to avoid needless updates on every layout
        // pass.
        if (root.isVerticalScrollBarEnabled) root.isVerticalScrollBarEnabled = false
        if (root.isHorizontalScrollBarEnabled) root.isHorizontalScrollBarEnabled = false
        if (root.scrollIndicators != 0) root.scrollIndicators = 0
        if (root.overScrollMode != View.OVER_SCROLL_NEVER) root.overScrollMode = View.OVER_SCROLL_NEVER
        if (root is ViewGroup) for (i in 0 until root.childCount) hide(root.getChildAt(i))
    }

    fun attach(root: View) {
        dialogRoot = WeakReference(root)
        hide(root)
        root.viewTreeObserver.addOnGlobalLayoutListener { hide(root) }
    }
}
