/*
 * Builds the app's views in code: one UiKit, bound to one Activity, makes styled text, images,
 * buttons, menu rows and whole page scaffolds, and adds them to LinearLayouts. Sizes passed in are
 * dp and go through dp before reaching the views. The larger builders are made from the smaller
 * ones: page uses column, header and divider; header uses text and back; button and menu start
 * from text; empty starts from page. The two bundled typefaces are loaded once per instance and
 * shared by every text view it creates.
 */
package com.valnelia.app

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import androidx.core.widget.TextViewCompat

class UiKit(val activity: Activity) {
    val ink = 0xFF050505.toInt()
    val panel = 0xFF202020.toInt()
    val pink = 0xFFFF2858.toInt()
    val gray = 0xFF999999.toInt()
    val gold = 0xFFFFCB6D.toInt()
    private val regular = Typeface.createFromAsset(activity.assets, "pop_regular.ttf")
    private val semiBold = Typeface.createFromAsset(activity.assets, "pop_semi_bold.ttf")

    /**
     * Converts dp to pixels and truncates toward zero: at density 2.75, 12 dp gives 33 and 11 dp
     * gives 30.25, which becomes 30.
     */
    fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()
    fun column() = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    fun row() = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    fun shape(color: Int, radius: Int = 12, stroke: Int? = null) =
        GradientDrawable().apply {
            setColor(color); cornerRadius = dp(radius).toFloat()
            // The border, when a stroke colour is given, is always one dp wide; a null stroke
            // leaves no border.
            stroke?.let { setStroke(dp(1), it) }
        }

    fun gradient(start: Int, end: Int, radius: Int = 12) =
        GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(start, end)).apply {
            cornerRadius = dp(radius).toFloat()
        }

    fun text(value: String, size: Int = 12, bold: Boolean = false, color: Int = Color.WHITE) =
        LocalizedTextView(activity).apply {
            this.text = value; ellipsize = TextUtils.TruncateAt.END
            textSize = size.toFloat(); setTextColor(color)
            // For these language codes the system sans-serif family replaces the bundled fonts,
            // and bold maps to Typeface.BOLD; any other code uses the semi-bold or regular asset
            // font.
            val international = arrayOf("th", "vi", "ko", "ja").contains(AppLanguage.code)
            typeface = if (international)
                Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            else if (bold) semiBold else regular
            // Font padding is kept only for those languages and only when the text holds a letter,
            // so digit or symbol labels stay tight.
            includeFontPadding = international && value.any(Char::isLetter)
            // Symbol-only labels shrink to fit their space
            if (value.isNotBlank() && value.none(Char::isLetterOrDigit))
                // Autosizing runs from 8 sp up to the requested size in 1 sp steps; size is raised
                // to at least 8 so the range is never inverted.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    this, 8, size.coerceAtLeast(8), 1, TypedValue.COMPLEX_UNIT_SP
                )
        }

    fun marquee(view: TextView) {
        view.setSingleLine(true); view.ellipsize = TextUtils.TruncateAt.MARQUEE
        // A repeat limit of -1 scrolls forever, and the view must be selected for the marquee to
        // move without focus.
        view.marqueeRepeatLimit = -1; view.isSelected = true
        view.setHorizontallyScrolling(true)
    }

    fun content(value: String, size: Int = 12, bold: Boolean = false, color: Int = Color.WHITE): LocalizedTextView {
        // The view is built with empty text, so the symbol-only autosize is never turned on and
        // font padding stays off, whatever the final content is.
        val view = text("", size, bold, color)
        view.text = SpannableString(value)
        return view
    }

    fun image(asset: String, description: String = ""): ImageView {
        val view = ImageView(activity)
        // An https address is fetched by RemoteImages, a non-blank value is read from the app
        // assets with the stream closed afterwards, and a blank value only gets the panel colour
        // as background.
        if (asset.startsWith("https://")) RemoteImages.load(view, asset)
        else if (asset.isNotBlank()) activity.assets.open(asset).use {
            view.setImageDrawable(Drawable.createFromStream(it, null))
        }
        else view.setBackgroundColor(panel)
        view.scaleType = ImageView.ScaleType.FIT_CENTER
        // The description is translated first, and a blank result becomes null.
        view.contentDescription = AppLanguage.t(description).ifBlank { null }
        return view
    }

    fun rounded(view: View, radius: Int = 12, color: Int = 0xFF141418.toInt()): View {
        // clipToOutline makes the view's content follow the rounded corners of its background.
        view.background = shape(color, radius); view.clipToOutline = true
        return view
    }

    fun poster(url: String, description: String = "", radius: Int = 10): PosterImageView {
        val view = PosterImageView(activity)
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        rounded(view, radius, panel); view.contentDescription = description.ifBlank { null }
        // Anything other than an https URL is not fetched, and loading(false, true) is called on
        // the view instead.
        if (url.startsWith("https://")) RemoteImages.load(view, url) else view.loading(false, true)
        return view
    }

    fun searchIcon() = ImageView(activity).apply {
        setImageResource(R.drawable.ic_search_outline)
        scaleType = ImageView.ScaleType.CENTER
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun skeleton(grid: Boolean = false) = SkeletonRows(activity, grid)

    fun appIcon(size: Int = 72): ImageView {
        val view = ImageView(activity)
        view.setImageResource(R.drawable.app_icon)
        view.scaleType = ImageView.ScaleType.FIT_CENTER
        // The corner radius is 24% of size, truncated: the default 72 gives 17.28, so 17 dp.
        view.background = shape(0xFF2C0B1D.toInt(), (size * 0.24f).toInt())
        view.clipToOutline = true
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        return view
    }

    fun deleteHistory(action: () -> Unit) = ImageButton(activity).apply {
        setImageResource(R.drawable.ic_history_delete)
        scaleType = ImageView.ScaleType.CENTER
        setPadding(dp(12), dp(12), dp(12), dp(12))
        minimumWidth = dp(48); minimumHeight = dp(48)
        contentDescription = AppLanguage.t("Delete") + " " + AppLanguage.t("Watch History")
        isFocusable = true
        // The borderless ripple is read from the current theme, and the attribute array is
        // recycled right after the drawable is taken.
        val attrs = activity.obtainStyledAttributes(
            intArrayOf(android.R.attr.selectableItemBackgroundBorderless))
        background = attrs.getDrawable(0); attrs.recycle()
        setOnClickListener { action() }
    }

    fun back(action: () -> Unit) = ImageButton(activity).apply {
        setImageResource(R.drawable.ic_back_arrow)
        scaleType = ImageView.ScaleType.CENTER
        setPadding(dp(11), dp(11), dp(11), dp(11))
        minimumWidth = dp(48); minimumHeight = dp(48)
        contentDescription = AppLanguage.t("Back"); isFocusable = true
        val attrs = activity.obtainStyledAttributes(
            intArrayOf(android.R.attr.selectableItemBackgroundBorderless))
        background = attrs.getDrawable(0); attrs.recycle()
        setOnClickListener { action() }
    }

    /**
     * The label may wrap to two lines and shrinks from 15 sp down to 10 sp to fit inside the 46 dp
     * minimum height.
     */
    fun button(label: String, fill: Int = pink, onClick: () -> Unit) =
        text(label, 15, true).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER; background = shape(fill, 28)
            minHeight = dp(46); setPadding(dp(12), dp(6), dp(12), dp(6))
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, 10, 15, 1, TypedValue.COMPLEX_UNIT_SP
            )
            isFocusable = true; setOnClickListener { onClick() }
        }

    /**
     * Reuses button, then swaps the fill for a transparent pill with a gray one-dp border, and
     * drops the padding.
     */
    fun outlineButton(label: String, action: () -> Unit) = button(label, Color.TRANSPARENT, action).apply {
        background = shape(Color.TRANSPARENT, 28, 0xFF777777.toInt())
        // A text size set while autosizing is on is ignored, so autosizing is turned off first.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        textSize = 12f
        setPadding(0, 0, 0, 0)
    }

    /**
     * Non-negative width and height are dp values; negative ones pass through unchanged as layout
     * constants, such as -1 to match the parent and -2 to wrap content.
     */
    fun add(parent: LinearLayout, child: View, height: Int = -2, weight: Float = 0f, width: Int = -1) {
        // Plain text rows take the height as a minimum and wrap their content
        val plainText = child is TextView && !child.isClickable && height > 0
        if (plainText) child.minimumHeight = dp(height)
        parent.addView(child, LinearLayout.LayoutParams(
            if (width >= 0) dp(width) else width,
            if (plainText) -2 else if (height >= 0) dp(height) else height,
            weight
        ))
    }

    fun gap(parent: LinearLayout, height: Int) = add(parent, Space(activity), height)
    fun pad(view: View, left: Int = 12, top: Int = 0, right: Int = left, bottom: Int = top) =
        view.apply { setPadding(dp(left), dp(top), dp(right), dp(bottom)) }

    fun divider(parent: LinearLayout) = add(parent, View(activity).apply { setBackgroundColor(0xFF252525.toInt()) }, 1)

    fun header(title: String, back: () -> Unit, tail: String? = null, tailAction: () -> Unit = {}): View {
        val layout = FrameLayout(activity)
        val label = text(title, 15, true).apply {
            gravity = Gravity.CENTER; maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        }
        layout.addView(label, FrameLayout.LayoutParams(-1, -1).apply {
            // The 48 dp start margin keeps the title clear of the back button; the end margin
            // grows to 80 dp when a tail label sits at the end.
            marginStart = dp(48); marginEnd = dp(if (tail == null) 48 else 80)
        })
        // this.back is needed because the back parameter, a lambda, hides the method of the same
        // name.
        layout.addView(this.back(back), FrameLayout.LayoutParams(dp(48), dp(48), Gravity.START or Gravity.CENTER_VERTICAL))
        tail?.let {
            layout.addView(text(it, 12).apply {
                gravity = Gravity.CENTER; setPadding(dp(12), 0, dp(12), 0)
                setOnClickListener { tailAction() }
            }, FrameLayout.LayoutParams(-2, -1, Gravity.END))
        }
        return layout
    }

    fun page(title: String, back: () -> Unit, tail: String? = null, tailAction: () -> Unit = {}) =
        column().apply {
            setBackgroundColor(ink)
            // Font scales above 1.1 get a 64 dp header instead of 48 dp; header is a FrameLayout,
            // so add gives it that fixed height.
            val headerHeight = if (activity.resources.configuration.fontScale > 1.1f) 64 else 48
            add(this, header(title, back, tail, tailAction), headerHeight)
            divider(this)
        }

    fun scroll(content: View) = ScrollView(activity).apply {
        // With clipToPadding off, content can scroll into the 12 dp bottom padding, and
        // isFillViewport stretches short content to the full height.
        clipToPadding = false
        setPadding(0, 0, 0, dp(12))
        isFillViewport = true
        isVerticalScrollBarEnabled = false; isHorizontalScrollBarEnabled = false
        scrollIndicators = 0
        overScrollMode = View.OVER_SCROLL_NEVER
        addView(content, ViewGroup.LayoutParams(-1, -2))
    }

    fun menu(
        label: String, value: String = "", icon: String? = null,
        arrow: Boolean = true, action: () -> Unit
    ): View = row().apply {
        setPadding(dp(12), 0, dp(12), 0)
        setOnClickListener { action() }
        minimumHeight = dp(53)
        // Icons are looked up under the reference/ folder of the assets.
        icon?.let {
            addView(
                image("reference/$it"),
                LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(13) }
            )
        }
        addView(text(label, 12).apply {
            maxLines = 2; setPadding(0, dp(8), dp(12), dp(8))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        if (value.isNotEmpty()) addView(text(value, 12, color = gray).apply {
            // The value text is capped at half the screen width in raw pixels, so a long value
            // leaves room for the label.
            maxWidth = activity.resources.displayMetrics.widthPixels / 2
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(0, 0, dp(8), 0)
        })
        if (arrow) addView(text("\u203a", 22, color = gray).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(dp(20), -2))
    }

    fun empty(title: String, asset: String, message: String, back: () -> Unit): View =
        page(title, back).apply {
            // A height of 0 with weight 1 lets the body fill the space under the header, and the
            // column is centred inside it.
            add(this, FrameLayout(activity).apply {
                addView(column().apply {
                    gravity = Gravity.CENTER
                    add(this, image("reference/$asset"), 116); gap(this, 10)
                    add(this, text(message, 13, color = gray).apply { gravity = Gravity.CENTER })
                }, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
            }, 0, 1f)
        }
}
