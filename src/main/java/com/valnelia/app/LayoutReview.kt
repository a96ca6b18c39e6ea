/*
 * Walks the visible view tree under one root, depth first, and returns a single JSON report of
 * counters and problem lists for that screen. The nested function visit updates counters and
 * arrays that are locals of inspect, so each call starts from zero and nothing carries over
 * between reports. Each view that passes the visibility gate is checked in turn for scroll
 * indicators, poster and skeleton state, back-button size, clipped text and overlaps between
 * clickable siblings, and only then are its children visited.
 */
package com.valnelia.app

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Layout diagnostics. The checks use the final rendered rectangles of the
 * visible view tree rather than classes or layout parameters.
 */
object LayoutReview {

    /**
     * Runs visit once from root and then copies every counter and array into the result, so the
     * report always has the same keys even when a list is empty.
     */
    fun inspect(root: View): JSONObject {
        val verticalClips = JSONArray()
        val clickableSiblingOverlaps = JSONArray()
        val scrollIndicators = JSONArray()
        val backTargets = JSONArray()
        var textCount = 0
        var posters = 0
        var roundedPosters = 0
        var loadingPosters = 0
        var failedPosters = 0
        var skeletons = 0

        // Allocates a fresh Rect on each call, so callers can change the result, as intersect
        // does, without touching any other rectangle.
        fun rectOf(view: View): Rect = Rect().also { view.getGlobalVisibleRect(it) }

        fun visit(view: View) {
            // Returning here also skips the whole subtree, so views under a hidden, transparent or
            // off-screen parent are never counted or checked.
            if (view.importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS ||
                !view.isShown || view.alpha == 0f || !view.getGlobalVisibleRect(Rect())
            ) return

            // One entry is added per view, so two views of the same class give two identical names
            // in the list.
            if (view.isVerticalScrollBarEnabled || view.isHorizontalScrollBarEnabled ||
                view.scrollIndicators != 0
            ) scrollIndicators.put(view::class.java.simpleName)

            when (view) {
                is PosterImageView -> {
                    // The poster flags are counted independently, so a poster that is both loading
                    // and failed adds to both counters, and each flag counter stays at or below
                    // posters.
                    posters++
                    if (view.clipToOutline) roundedPosters++
                    if (view.loading) loadingPosters++
                    if (view.failed) failedPosters++
                }
                is SkeletonRows -> skeletons++
            }

            // Back buttons are found by comparing the content description with the localized
            // "Back" string, so the match follows the current language. Width and height are raw
            // pixels, not dp.
            if (view is ImageButton && view.contentDescription == AppLanguage.t("Back")) {
                backTargets.put(
                    JSONObject()
                        .put("width", view.width)
                        .put("height", view.height)
                        .put("rect", rectOf(view).toShortString())
                )
            }

            // Views with blank text are neither counted nor checked for clipping.
            if (view is TextView && view.text.isNotBlank()) {
                textCount++
                val layout = view.layout
                // Height left for text once compound padding is removed. Example: height 100 with
                // paddings 10 and 10 leaves 80.
                val available = view.height - view.compoundPaddingTop - view.compoundPaddingBottom
                // Allow a two pixel tolerance before reporting clipped text.
                if (layout != null && layout.height > available + 2) {
                    // With 80 available, a layout height of 83 is reported with required 103,
                    // while 82 falls inside the tolerance. A view not yet laid out has a null
                    // layout and is skipped.
                    verticalClips.put(
                        JSONObject()
                            .put("text", view.text.toString().take(70))
                            .put("height", view.height)
                            .put("required", layout.height + view.compoundPaddingTop + view.compoundPaddingBottom)
                    )
                }
            }

            if (view is ViewGroup) {
                // Only direct children of the same parent are compared, so overlaps between views
                // at different depths are never reported.
                val clickable = (0 until view.childCount).map(view::getChildAt).filter {
                    it.isShown && it.isClickable && it.getGlobalVisibleRect(Rect())
                }
                for (i in clickable.indices) {
                    for (j in i + 1 until clickable.size) {
                        val first = clickable[i]
                        val second = clickable[j]
                        // Skips a pair when either view is exactly View, not a subclass.
                        if (first::class.java == View::class.java || second::class.java == View::class.java) continue
                        // intersect changes the receiver in place. When the rectangles do not
                        // meet, the rect is zeroed so the size check below rejects it.
                        val intersection = rectOf(first).apply { if (!intersect(rectOf(second))) set(0, 0, 0, 0) }
                        // An overlap must be more than 2 pixels on both axes. A 3×3 overlap is
                        // reported, while 2×50 is not.
                        if (intersection.width() > 2 && intersection.height() > 2) {
                            clickableSiblingOverlaps.put(
                                JSONObject()
                                    .put("a", first.contentDescription ?: (first as? TextView)?.text)
                                    .put("b", second.contentDescription ?: (second as? TextView)?.text)
                                    .put("width", intersection.width())
                                    .put("height", intersection.height())
                            )
                        }
                    }
                }
                // Children are visited only after this group's own overlap check, which gives a
                // pre-order walk.
                for (i in 0 until view.childCount) visit(view.getChildAt(i))
            }
        }
        visit(root)
        // The language code goes into the report so that text and back-button results can be read
        // against the locale in use.
        return JSONObject()
            .put("language", AppLanguage.code)
            .put("textCount", textCount)
            .put("posters", posters)
            .put("roundedPosters", roundedPosters)
            .put("loadingPosters", loadingPosters)
            .put("failedPosters", failedPosters)
            .put("skeletons", skeletons)
            .put("backTargets", backTargets)
            .put("scrollIndicators", scrollIndicators)
            .put("verticalClips", verticalClips)
            .put("clickableSiblingOverlaps", clickableSiblingOverlaps)
    }
}
