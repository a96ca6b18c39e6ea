/*
 * Base fragment for a named home tab, which asks the hosting MainActivity for the tab's content
 * and redraws it when HuntContent reports a change. It registers its content listener in
 * onCreateView and removes it in onDestroyView. It forwards resume, pause, state save and view
 * release to the host under its tab name. It also saves the scroll offset of every ScrollView in
 * its view tree and restores them by position.
 */
package com.valnelia.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView

import androidx.fragment.app.Fragment

abstract class HomeTabFragment(private val tabName: String) : Fragment() {
    private val host get() = requireActivity() as MainActivity
    private var contentListener: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        host.restoreTabState(tabName, state)
        val frame = FrameLayout(requireContext())

        fun render() {
            frame.removeAllViews()
            frame.addView(host.createTabContent(tabName))
            // resumeTab is called during a redraw only while the fragment is resumed; otherwise
            // onResume makes that call later.
            if (isResumed) host.resumeTab(tabName)
        }
        render()

        // The "My" and "My List" tabs always count as loaded. Other tabs count as loaded only when
        // dramas is non-empty and error is null.
        fun hasLoaded() = tabName in setOf("My", "My List") || HuntContent.dramas.isNotEmpty() && HuntContent.error == null

        var loaded = hasLoaded()
        contentListener = {
            if (isAdded && view != null) {
                val nextLoaded = hasLoaded()
                // Redraws whenever the loaded state changes, and on every notification while the
                // tab is still not loaded.
                if (nextLoaded != loaded || !nextLoaded) {
                    loaded = nextLoaded
                    render()
                }
            }
        }
        HuntContent.observe(contentListener!!)
        return frame
    }

    private fun scrolls(root: View): List<ScrollView> {
        val found = mutableListOf<ScrollView>()
        // The walk is depth-first, and saving and restoring both rely on this same order to match
        // offsets to scroll views.
        fun walk(view: View) {
            if (view is ScrollView) found.add(view)
            if (view is ViewGroup) for (index in 0 until view.childCount) walk(view.getChildAt(index))
        }
        walk(root)
        return found
    }

    override fun onViewStateRestored(state: Bundle?) {
        super.onViewStateRestored(state)
        val positions = state?.getIntArray("scrollOffsets") ?: return
        val root = view ?: return
        // Restoring is posted to the view so it runs after the current pass. A scroll view with no
        // saved offset is set to 0.
        root.post {
            scrolls(root).forEachIndexed { index, scroll ->
                scroll.scrollTo(0, positions.getOrElse(index) { 0 })
            }
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        host.saveTabState(tabName, out)
        view?.let { root ->
            out.putIntArray("scrollOffsets", scrolls(root).map { it.scrollY }.toIntArray())
        }
    }

    override fun onResume() {
        super.onResume()
        host.resumeTab(tabName)
    }

    override fun onPause() {
        host.pauseTab(tabName)
        super.onPause()
    }

    override fun onDestroyView() {
        contentListener?.let(HuntContent::remove)
        contentListener = null
        host.releaseTabView(tabName)
        super.onDestroyView()
    }
}
