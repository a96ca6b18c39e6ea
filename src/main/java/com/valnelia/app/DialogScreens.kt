/*
 * Builds modal dialog views keyed by a route string, each laid over the caller's underlay behind a
 * dimming scrim that swallows clicks. build picks one card builder per route, and every card's
 * dismissing control calls close. Some controls first call selectEpisodes or saveSample. The
 * download card's looping Lottie guide is kept in guide, so the host's pause and resume can stop
 * and restart it. Attaching the guide starts it and detaching cancels it.
 */
package com.valnelia.app

import android.app.Activity
import android.text.InputType
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable

/**
 * Every dismissing control calls close. selectEpisodes is called only from the download guide's
 * Got it button, and saveSample only from the follow card's button.
 */
class DialogScreens(
    private val activity: Activity,
    private val close: () -> Unit,
    private val selectEpisodes: () -> Unit,
    private val saveSample: () -> Unit,
) {
    private val ui = UiKit(activity)
    /**
     * Set only by download(), so pause and resume do nothing until a download guide has been
     * built.
     */
    private var guide: LottieAnimationView? = null

    fun pause() {
        guide?.pauseAnimation()
    }
    fun resume() {
        // The attach check keeps a detached, cancelled guide from playing again off-screen.
        guide?.takeIf { it.isAttachedToWindow }?.resumeAnimation()
    }

    /**
     * Works like ui.text with centred gravity added. Direct ui.text calls keep whatever gravity
     * UiKit gives them.
     */
    private fun text(value: String, size: Int, bold: Boolean = false) = ui.text(value, size, bold)
        .apply { gravity = Gravity.CENTER }

    /**
     * Stacks three layers in order: the underlay at full size, a semi-transparent black scrim, and
     * the route's card on top.
     */
    fun build(route: String, underlay: View): View {
        val layer = FrameLayout(activity).apply {
            addView(underlay, FrameLayout.LayoutParams(-1, -1))
            // Hiding the underlay's descendants from accessibility keeps screen readers on the
            // dialog while it is shown.
            underlay.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            addView(
                View(activity).apply {
                    setBackgroundColor(0xB3000000.toInt())
                    // The clickable scrim consumes taps, so nothing behind the dialog reacts and
                    // tapping outside the card does nothing.
                    isClickable = true
                },
                FrameLayout.LayoutParams(-1, -1),
            )
        }
        // Any route not listed here builds the restriction card, and only "age-approval" gets its
        // approval variant. For example, "age-limit" gives restriction(false).
        val content = when (route) {
            "download-guide" -> download()
            "bind-email" -> email()
            "follow-guide" -> follow()
            "rate-preview" -> rating()
            "share-preview" -> share()
            else -> restriction(route == "age-approval")
        }
        // The share sheet spans the full width and sits at the bottom, while every other card is
        // 288dp wide and centred. The -1 and -2 values are MATCH_PARENT and WRAP_CONTENT.
        val width = if (route == "share-preview") -1 else ui.dp(288)
        val gravity = if (route == "share-preview") {
            Gravity.BOTTOM
        } else {
            Gravity.CENTER
        }
        layer.addView(
            content,
            FrameLayout.LayoutParams(width, -2, gravity),
        )
        return layer
    }

    /**
     * The card is clickable, so taps on its empty areas stop at the card and never reach the
     * scrim.
     */
    private fun card() = ui.column().apply {
        background = ui.shape(0xFF222222.toInt(), 12)
        isClickable = true
    }

    /**
     * Adds a right-aligned 36dp × row at the current end of parent, so it must be called before
     * the card's body is added. The label becomes the content description, and a tap calls close.
     */
    private fun cross(parent: LinearLayout, label: String) {
        ui.row().apply {
            gravity = Gravity.END
            val closeButton = text("×", 24).apply {
                contentDescription = label
                setOnClickListener { close() }
            }
            addView(closeButton, LinearLayout.LayoutParams(ui.dp(36), ui.dp(36)))
        }.also { ui.add(parent, it) }
    }

    /**
     * Bottom sheet with a centred title and a close × pinned to the end of the title bar, followed
     * by three options that each call close when tapped.
     */
    private fun share(): View = card().also { root ->
        ui.add(root, FrameLayout(activity).apply {
            addView(
                text("Share with your friend", 17, true),
                FrameLayout.LayoutParams(-1, ui.dp(56)),
            )
            addView(
                text("×", 24).apply {
                    contentDescription = "Close share"
                    setOnClickListener { close() }
                },
                FrameLayout.LayoutParams(ui.dp(35), ui.dp(35), Gravity.END or Gravity.CENTER_VERTICAL).apply {
                    rightMargin = ui.dp(12)
                },
            )
        })
        ui.add(
            root,
            ui.row().apply {
                setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(30))
                listOf(
                    "Facebook" to "icon_facebook.png",
                    "X" to "icon_twitter.png",
                    "Copy link" to "ic_copylink.png",
                ).forEach { (name, icon) ->
                    val option = ui.column().apply {
                        gravity = Gravity.CENTER
                        contentDescription = name
                        setOnClickListener { close() }
                        ui.add(this, ui.image("reference/$icon"), 46, width = 46)
                        ui.gap(this, 10)
                        ui.add(this, text(name, 12))
                    }
                    // Zero width with weight 1 splits the row equally among the three options.
                    addView(option, LinearLayout.LayoutParams(0, -2, 1f))
                }
            },
        )
    }

    /**
     * Submit calls close only when the field matches Patterns.EMAIL_ADDRESS. Otherwise it shows
     * the error line and the card stays open.
     */
    private fun email(): View = card().also { root ->
        cross(root, "Close email link")
        val body = ui.column().also {
            ui.pad(it, 23, 0, 23, 23)
            ui.add(it, ui.text("Link to your email address to get 15 bonus.", 17, true))
            ui.gap(it, 15)
            val row = ui.row().apply {
                background = ui.shape(0xFF303030.toInt(), 20)
                setPadding(ui.dp(8), 0, ui.dp(12), 0)
                addView(
                    ui.image("reference/ic_email_dialog_icon.png"),
                    LinearLayout.LayoutParams(ui.dp(23), ui.dp(23)),
                )
            }
            val input = EditText(activity).apply {
                hint = AppLanguage.t("Example@email.com")
                textSize = 13f
                setSingleLine(true)
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                setTextColor(0xFFFFFFFF.toInt())
                setHintTextColor(ui.gray)
                background = null
                setPadding(ui.dp(9), 0, 0, 0)
            }
            row.addView(input, LinearLayout.LayoutParams(0, ui.dp(38), 1f))
            ui.add(it, row, 38)
            ui.gap(it, 8)
            // Kept GONE until a failed submit, so it takes no space at first. Once shown, it stays
            // visible until the card closes.
            val error = ui.text("", 12, false, ui.pink).apply { visibility = View.GONE }
            ui.add(it, error)
            ui.gap(it, 15)
            ui.add(
                it,
                ui.button(
                    "Submit",
                    onClick = {
                        if (!Patterns.EMAIL_ADDRESS.matcher(input.text.toString()).matches()) {
                            error.text = "Please enter the correct email address."
                            error.visibility = View.VISIBLE
                        } else close()
                    },
                ),
                46,
            )
        }
        ui.add(root, body)
    }

    private fun download(): View = card().also { root ->
        root.setPadding(ui.dp(23), ui.dp(23), ui.dp(23), ui.dp(23))
        ui.add(
            root,
            text("Click and slide to quickly multi-select episodes. Try it!", 14),
        )
        ui.gap(root, 19)
        // The animation loops forever but plays only while it is attached. Once the dialog is
        // removed, nothing keeps running.
        val animation = LottieAnimationView(activity).apply {
            setAnimation("reference/download_select_guide.json")
            repeatCount = LottieDrawable.INFINITE
            addOnAttachStateChangeListener(
                object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(view: View) {
                        playAnimation()
                    }
                    override fun onViewDetachedFromWindow(view: View) {
                        cancelAnimation()
                    }
                },
            )
        }
        // Stored so the host's pause and resume reach this animation.
        guide = animation
        ui.add(root, animation, 151)
        ui.gap(root, 24)
        ui.add(
            root,
            ui.button("Got it", onClick = {
                close()
                selectEpisodes()
            }),
            46,
        )
    }

    /**
     * Card whose gradient button calls saveSample and then close, in that order.
     */
    private fun follow(): View = card().also { root ->
        cross(root, "Close follow guide")
        val body = ui.column().also {
            ui.pad(it, 23, 0, 23, 23)
            ui.add(it, text("Add to My List, and you can easily find it anytime.", 15))
            ui.gap(it, 23)
            val button = ui.row().apply {
                gravity = Gravity.CENTER
                background = ui.gradient(0xFFFF438B.toInt(), 0xFFFE3355.toInt(), 23)
                setOnClickListener {
                    saveSample()
                    close()
                }
                addView(
                    ui.image("reference/ic_follow.png"),
                    LinearLayout.LayoutParams(ui.dp(23), ui.dp(23)),
                )
                addView(
                    text("Add to My List", 15, true).apply { setPadding(ui.dp(8), 0, 0, 0) },
                )
            }
            ui.add(it, button, 46)
        }
        ui.add(root, body)
    }

    /**
     * Before any tap, the comment field, the review line and Submit are all GONE, which leaves
     * only Later. Tapping star 3 fills stars one to three and shows the field and review line.
     * Tapping star 5 afterwards hides them and shows Submit instead.
     */
    private fun rating(): View = card().also { root ->
        root.setPadding(ui.dp(16), ui.dp(23), ui.dp(16), 0)
        ui.add(root, text("We greatly value your opinion.\nHow do you like us so far?\nTap the stars!", 16))
        ui.gap(root, 16)
        // Captured by every star's listener and updated on each tap. Zero means no star has been
        // tapped yet.
        var selected = 0
        val stars = mutableListOf<TextView>()
        val input = EditText(activity).apply {
            hint = AppLanguage.t("Tell us what you think")
            textSize = 14f
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(ui.gray)
            minLines = 3
            visibility = View.GONE
            background = ui.shape(0xFF303030.toInt(), 6)
            setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8))
        }
        val review = text(
            "${AppLanguage.t("Write a Comment")} · ${activity.getString(R.string.app_name)}",
            18,
        ).apply { visibility = View.GONE; setOnClickListener { close() } }
        val submit = text("Submit", 18).apply {
            visibility = View.GONE
            setOnClickListener { close() }
        }
        ui.row().also { row ->
            row.gravity = Gravity.CENTER
            (1..5).forEach { value ->
                val star = text("☆", 32).apply {
                    contentDescription = "Rate $value stars"
                    setOnClickListener {
                        selected = value
                        // The index is zero-based, so index < selected fills exactly selected
                        // stars. For example, a selected value of 2 fills indices 0 and 1.
                        stars.forEachIndexed { index, item ->
                            item.text = if (index < selected) "★" else "☆"
                            item.setTextColor(if (index < selected) ui.gold else ui.gray)
                        }
                        input.visibility = if (selected < 4) View.VISIBLE else View.GONE
                        // The review line copies the field's visibility, so the two appear and
                        // disappear together for ratings 1 to 3.
                        review.visibility = input.visibility
                        submit.visibility = if (selected >= 4) View.VISIBLE else View.GONE
                    }
                }
                // The stars are added in order 1 to 5 before any tap can happen, so a star's index
                // in the list is its value minus one.
                stars.add(star)
                row.addView(star, LinearLayout.LayoutParams(0, ui.dp(44), 1f))
            }
            ui.add(root, row, 44)
        }
        ui.gap(root, 16)
        ui.add(root, input)
        ui.gap(root, 16)
        ui.add(root, review, 44)
        ui.divider(root)
        // Later and Submit share this row by weight. While Submit is GONE, Later takes the whole
        // width.
        ui.row().also { row ->
            row.addView(
                text("Later", 18).apply { setOnClickListener { close() } },
                LinearLayout.LayoutParams(0, ui.dp(58), 1f),
            )
            row.addView(submit, LinearLayout.LayoutParams(0, ui.dp(58), 1f))
            ui.add(root, row)
        }
    }

    /**
     * The approval flag switches the header image, title and message, and adds a Google Play
     * parental-controls note. Without the note, gaps of 8dp and 7dp leave 15dp before OK, the same
     * space that follows the note in the approval variant. OK only calls close.
     */
    private fun restriction(approval: Boolean): View = card().also { root ->
        ui.add(
            root,
            ui.image(
                if (approval) "reference/ic_young_man_dialog_top_bg.webp"
                else "reference/ic_young_man_dialog_top_bg2.webp",
            ),
            113,
        )
        val body = ui.column().also {
            ui.pad(it, 23, 8, 23, 23)
            ui.add(it, text(if (approval) "Parental Approval Required" else "Age Restricted", 17, true))
            ui.gap(it, 8)
            ui.add(
                it,
                text(
                    if (approval) "This content requires parental approval."
                    else "This content is unavailable for your age group.",
                    12,
                ),
            )
            ui.gap(it, 8)
            if (approval) {
                ui.add(
                    it,
                    text(
                        "A parent or guardian can manage access using Google Play parental controls.",
                        12,
                    ).apply {
                        setBackgroundColor(0xFF303030.toInt())
                        setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
                    },
                )
                ui.gap(it, 15)
            } else ui.gap(it, 7)
            ui.add(it, ui.button("OK", 0xFF50BC21.toInt(), onClick = { close() }), 46)
        }
        ui.add(root, body)
    }
}
