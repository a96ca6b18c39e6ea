/*
 * Builds a full-screen search view that shows recent terms plus suggestion and chart rows when the
 * query is blank, and debounced search results otherwise. build assembles the bar, input field and
 * scrolling list, then wires text changes to render, which redraws the list on every keystroke.
 * render and remember share a history list loaded once per build and saved to preferences, so
 * recent terms stay across screens. A counter shared by render and its delayed callbacks makes
 * sure only the newest search draws its results. The HuntContent listener is registered only while
 * the view is attached.
 */
package com.valnelia.app

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.widget.TextViewCompat
import org.json.JSONArray

/**
 * back is called by the back button, and detail opens a tapped drama after its term is recorded.
 */
class SearchScreen(private val activity: Activity, private val catalog: Catalog, private val back: () -> Unit, private val detail: (Drama) -> Unit) {
    private val kit = UiKit(activity)
    private val prefs = activity.getSharedPreferences("ui-search", Activity.MODE_PRIVATE)
    /**
     * Posts delayed searches on the main thread, so the callbacks can touch views directly.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * Every render increments this counter, and a delayed search only draws if the value it
     * captured is still current.
     */
    private var searchToken = 0

    /**
     * Each call makes a fresh view tree with its own history list, but the query property outlives
     * it, so a rebuilt screen starts on the last typed text.
     */
    fun build(): View =
        kit.column().apply {
            setBackgroundColor(kit.ink)

            val top = kit.row().apply {
                setPadding(kit.dp(12), kit.dp(7), kit.dp(12), kit.dp(7))
                addView(kit.back(back), LinearLayout.LayoutParams(kit.dp(48), kit.dp(48)))
            }
            val box = kit.row().apply {
                background = kit.shape(kit.panel, 20)
                addView(kit.searchIcon(), LinearLayout.LayoutParams(kit.dp(40), kit.dp(48)))
            }
            val field = EditText(activity).apply {
                hint = AppLanguage.t("Search...")
                setTextColor(0xffffffff.toInt())
                setHintTextColor(kit.gray)
                textSize = 12f
                isSingleLine = true
                setBackground(null)
                setPadding(0, 0, 0, 0)
                imeOptions = EditorInfo.IME_ACTION_SEARCH
            }
            box.addView(field, LinearLayout.LayoutParams(0, kit.dp(48), 1f))
            // Emptying the field fires the text watcher, which re-renders the blank state and
            // hides this button again.
            val clear = kit.text("×", 20, false, kit.gray).apply {
                gravity = Gravity.CENTER
                contentDescription = "Clear search"
                setOnClickListener { field.setText("") }
            }
            box.addView(clear, LinearLayout.LayoutParams(kit.dp(48), kit.dp(48)))
            top.addView(box, LinearLayout.LayoutParams(0, kit.dp(48), 1f))

            val list = kit.column().apply { setPadding(kit.dp(12), kit.dp(15), kit.dp(12), kit.dp(15)) }
            // Recent terms are stored as a JSON array string, and a missing, null or unparsable
            // value gives an empty list instead of an exception.
            val history = runCatching {
                val array = JSONArray(prefs.getString("recent-terms", "[]")!!)
                (0 until array.length()).map(array::getString).toMutableList()
            }.getOrElse { mutableListOf() }
            // With no stored JSON terms, up to 8 entries from the older "history" string set are
            // used instead.
            if (history.isEmpty()) {
                history += (prefs.getStringSet("history", emptySet()) ?: emptySet()).take(8)
            }
            // This label acts as a submit button, saving the typed term and closing the keyboard
            // just like the IME search action.
            top.addView(kit.text("Search", 12).apply {
                gravity = Gravity.CENTER
                isSingleLine = true
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 8, 12, 1, TypedValue.COMPLEX_UNIT_SP)
                setOnClickListener { remember(field, history) }
            }, LinearLayout.LayoutParams(kit.dp(52), kit.dp(48)))
            kit.add(this, top, 64)
            kit.add(this, kit.scroll(list), 0, 1f)

            // The blank-state lists depend on HuntContent data, so a content update redraws them,
            // but never while a typed query is on screen or after the view has left the window.
            val liveRefresh = {
                if (query.isBlank() && isAttachedToWindow) render(clear, list, history, field, "")
            }
            // The listener is added when the view is attached and removed when it is detached, so
            // HuntContent holds no callback for a screen that is gone.
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    HuntContent.observe(liveRefresh)
                }

                override fun onViewDetachedFromWindow(view: View) {
                    HuntContent.remove(liveRefresh)
                }
            })
            // Each text change redraws at once, so typing "abc" runs render three times, and only
            // the last pending search survives the token check.
            field.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = render(clear, list, history, field, value.toString())
                override fun afterTextChanged(value: Editable?) = Unit
            })
            // Any editor action, not only IME_ACTION_SEARCH, saves the term and returns true to
            // consume the event.
            field.setOnEditorActionListener { _, _, _ ->
                remember(field, history)
                true
            }
            // setText restores the query kept from a previous build, and the explicit render
            // afterward makes sure the list is drawn whether or not the watcher fired.
            field.setText(query)
            render(clear, list, history, field, query)
            field.requestFocus()
            // Posting delays the keyboard request until the field has been queued for layout and
            // attachment, after requestFocus.
            field.post {
                val manager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
            }
        }

    /**
     * Written by render on every call, and read by build and liveRefresh to decide what to show.
     */
    var query = ""
    /**
     * Saves the trimmed field text as the newest recent term and always hides the keyboard, even
     * when the text is blank.
     */
    private fun remember(field: EditText, history: MutableList<String>) {
        val term = field.text.toString().trim()
        if (term.isNotEmpty()) {
            // Duplicates are matched ignoring case, so saving "Love" after "love" leaves only
            // "Love" at the front.
            history.removeAll { it.equals(term, ignoreCase = true) }
            history.add(0, term)
            // Caps the list at 8 by dropping the oldest entries at the end; with 8 terms stored, a
            // new one pushes out the eighth.
            while (history.size > 8) history.removeAt(history.lastIndex)
            prefs.edit().putString("recent-terms", JSONArray(history).toString()).apply()
        }
        // The open list is not redrawn here, so new history chips appear on the next blank render.
        val manager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(field.windowToken, 0)
    }

    /**
     * Rebuilds root for value. A blank value shows history, suggestions and charts at once. A
     * non-blank value shows a skeleton and then a search run after a delay.
     */
    private fun render(clear: LocalizedTextView, root: LinearLayout, history: MutableList<String>, field: EditText, value: String) {
        // This increment cancels any search still waiting, even when the new value is blank.
        searchToken++
        query = value
        clear.visibility = if (value.isEmpty()) View.GONE else View.VISIBLE
        root.removeAllViews()
        // Blank includes whitespace only, such as "  ", which shows the idle lists even though the
        // clear button stays visible.
        if (value.isBlank()) {
            if (history.isNotEmpty()) {
                kit.add(root, kit.row().apply {
                    addView(kit.text("Search History", 16, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(kit.text("Clear", 11, false, kit.gray).apply {
                        // Removes both the JSON key and the older set key, so the fallback in
                        // build cannot bring old terms back.
                        setOnClickListener {
                            history.clear()
                            prefs.edit().remove("history").remove("recent-terms").apply()
                            field.setText("")
                            render(clear, root, history, field, "")
                        }
                    })
                })
                kit.gap(root, 15)
                kit.add(root, ChipFlow(activity).apply {
                    for (term in history) {
                        addView(kit.content(term, 11).apply {
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                            setPadding(kit.dp(12), kit.dp(7), kit.dp(12), kit.dp(7))
                            background = kit.shape(kit.panel, 16)
                            // Setting the text fires the watcher, which starts a search for this
                            // term without saving it to history.
                            setOnClickListener { field.setText(term) }
                        })
                    }
                })
                kit.gap(root, 25)
            }
            // The suggestion sections need HuntContent data, so an empty set shows a skeleton
            // while loading or a notice otherwise, and the rest of the blank view is skipped.
            if (HuntContent.dramas.isEmpty()) {
                kit.add(root, if (HuntContent.loading) kit.skeleton(true) else kit.text("No content is available for this application.", 13, false, kit.gray))
                return
            }
            kit.add(root, kit.text("You Might Like", 16, true))
            kit.gap(root, 12)
            val picks = kit.row().apply {
                gravity = Gravity.TOP
                // At most the first 6 catalog dramas appear as horizontally scrolling cards.
                for (item in catalog.dramas.take(6)) {
                    addView(kit.column().apply {
                        setPadding(kit.dp(6), kit.dp(6), kit.dp(6), kit.dp(10))
                        kit.rounded(this, 12)
                        setOnClickListener { remember(field, history); detail(item) }
                        kit.add(this, kit.poster(item.cover, item.title).apply { scaleType = ImageView.ScaleType.CENTER_CROP }, 115)
                        kit.gap(this, 5)
                        kit.add(this, kit.content(item.title, 12, true).apply {
                            maxLines = 2
                            ellipsize = TextUtils.TruncateAt.END
                        })
                        kit.gap(this, 6)
                        kit.add(this, kit.text(item.tags.firstOrNull().orEmpty(), 10, false, kit.gray).apply { maxLines = 1 })
                    }, LinearLayout.LayoutParams(kit.dp(104), LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = kit.dp(10) })
                }
            }
            kit.add(root, HorizontalScrollView(activity).apply {
                isHorizontalScrollBarEnabled = false
                isVerticalScrollBarEnabled = false
                scrollIndicators = 0
                overScrollMode = View.OVER_SCROLL_NEVER
                addView(picks)
            })
            kit.gap(root, 25)
            val charts = kit.row().apply {
                gravity = Gravity.TOP
                // Two chart columns from the same catalog: index 0 lists the first 10 dramas, and
                // index 1 lists the last 10 in reverse order, each with its own colors.
                listOf("Top Searched", "Most Trending").forEachIndexed { index, title ->
                    addView(kit.column().apply {
                        background = kit.gradient(if (index == 0) 0xff392500.toInt() else 0xff390719.toInt(), 0xff171717.toInt(), 8)
                        setPadding(kit.dp(12), kit.dp(14), kit.dp(12), kit.dp(14))
                        kit.add(this, kit.text(title, 16, true, if (index == 0) 0xffffae00.toInt() else kit.pink))
                        kit.gap(this, 15)
                        (if (index == 0) catalog.dramas else catalog.dramas.reversed()).take(10).forEachIndexed { position, drama ->
                            kit.add(this, kit.row().apply {
                                gravity = Gravity.TOP
                                setPadding(0, 0, 0, kit.dp(10))
                                // The text change starts a search first, then remember saves the
                                // title and hides the keyboard.
                                setOnClickListener { field.setText(drama.title); remember(field, history) }
                                addView(FrameLayout(activity).apply {
                                    kit.rounded(this, 10)
                                    addView(kit.poster(drama.cover).apply { scaleType = ImageView.ScaleType.CENTER_CROP }, FrameLayout.LayoutParams(-1, -1))
                                    // The rank badge counts from 1, so the first row shows "1".
                                    addView(kit.text((position + 1).toString(), 12, true).apply {
                                        background = kit.shape(kit.pink, 2)
                                        setPadding(kit.dp(4), 0, kit.dp(4), 0)
                                    }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP))
                                }, LinearLayout.LayoutParams(kit.dp(66), kit.dp(90)))
                                addView(kit.column().apply {
                                    setPadding(kit.dp(12), kit.dp(4), 0, 0)
                                    kit.add(this, kit.content(drama.title, 12, true).apply { maxLines = 2 })
                                    kit.gap(this, 6)
                                    kit.add(this, kit.text(if (drama.views.isBlank()) "" else "⌕ " + drama.views, 11, false, kit.gray))
                                    kit.gap(this, 8)
                                    kit.add(this, kit.text(drama.tags.take(2).joinToString("   "), 10, false, kit.gray))
                                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                            })
                        }
                    }, LinearLayout.LayoutParams(kit.dp(252), ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = kit.dp(12) })
                }
            }
            kit.add(root, HorizontalScrollView(activity).apply {
                isHorizontalScrollBarEnabled = false
                isVerticalScrollBarEnabled = false
                scrollIndicators = 0
                overScrollMode = View.OVER_SCROLL_NEVER
                addView(charts)
            })
            return
        }
        // Any later render bumps the token, so stale delayed searches and their results are dropped.
        val token = ++searchToken
        kit.add(root, kit.skeleton())
        // Waits 350 ms after the last change, so a fast burst of typing sends only one search.
        searchHandler.postDelayed({
            // Checks again before searching, because the view may have left the window or a newer
            // render may have run during the delay.
            if (token != searchToken || !root.isAttachedToWindow) return@postDelayed
            HuntContent.search(value) { matches, error ->
                if (token != searchToken || !root.isAttachedToWindow) return@search
                root.removeAllViews()
                if (error != null) {
                    kit.add(root, kit.text(error, 13))
                    // Retry re-renders the same value, which takes a new token and runs another
                    // debounced search.
                    kit.add(root, kit.button("Retry") { render(clear, root, history, field, value) })
                    return@search
                }
                // An empty result shows the placeholder, and the loop below then adds nothing.
                if (matches.isEmpty()) {
                    kit.gap(root, 100)
                    kit.add(root, kit.image("reference/ic_search_empty_result_2.webp"), 120)
                    kit.gap(root, 18)
                    kit.add(root, kit.text("Sorry! No results were found.\nPlease try a new search.", 13, false, kit.gray).apply {
                        gravity = Gravity.CENTER
                    })
                }
                // Each result row saves the current term before opening the detail screen.
                for (drama in matches) {
                    kit.add(root, kit.row().apply {
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(kit.dp(12), kit.dp(12), kit.dp(12), kit.dp(12))
                        kit.rounded(this, 12)
                        setOnClickListener { remember(field, history); detail(drama) }
                        addView(kit.poster(drama.cover, drama.title).apply { scaleType = ImageView.ScaleType.CENTER_CROP }, LinearLayout.LayoutParams(kit.dp(64), kit.dp(88)))
                        addView(kit.column().apply {
                            setPadding(kit.dp(12), kit.dp(3), 0, 0)
                            kit.add(this, kit.content(drama.title, 12, true).apply {
                                maxLines = 2
                                val spannable = SpannableString(drama.title)
                                // Highlights every case-insensitive match of the trimmed query
                                // that does not overlap another, so "love" in "Love Love" colors
                                // 0..4 and 5..9.
                                val needle = value.trim()
                                var start = drama.title.indexOf(needle, ignoreCase = true)
                                while (needle.isNotEmpty() && start >= 0) {
                                    spannable.setSpan(ForegroundColorSpan(kit.pink), start, start + needle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                                    // The next search starts after the end of the current match,
                                    // which stops the loop from finding the same match again.
                                    start = drama.title.indexOf(needle, start + needle.length, true)
                                }
                                text = spannable
                            })
                            kit.gap(this, 8)
                            kit.add(this, kit.text(drama.tags.joinToString(" · "), 10, false, kit.gray).apply { maxLines = 1 })
                            kit.gap(this, 8)
                            kit.add(this, kit.text("", 1))
                        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    })
                    kit.gap(root, 10)
                }
            }
        }, 350)
    }
}
