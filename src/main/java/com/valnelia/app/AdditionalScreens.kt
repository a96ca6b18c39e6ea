/*
 * Builds a family of secondary screens as view trees in code, picked by the route string given to
 * build. Each screen is assembled from UiKit helpers and reaches the host only through the
 * constructor callbacks: open for another route, detail for a drama, back, and notice for a title
 * and message. The download selection and watch history screens keep their state in local
 * collections captured by click listeners. The history screen rebuilds all its content through one
 * local paint function after every state change, and also on engagement changes while attached.
 * Persisted values go to SharedPreferences or LibraryStore.
 */
package com.valnelia.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.edit
import androidx.core.widget.TextViewCompat

/**
 * Host callbacks are stored and invoked from click listeners, never at construction. currentDrama
 * defaults to the catalog's first drama, so with the default an empty catalog makes the download
 * selection screen throw NoSuchElementException when built.
 */
class AdditionalScreens(
    private val activity: Activity,
    private val catalog: Catalog,
    private val open: (String) -> Unit,
    private val detail: (Drama) -> Unit,
    private val back: () -> Unit,
    private val notice: (String, String) -> Unit,
    private val currentDrama: () -> Drama = { catalog.dramas.first() }
) {
    // Both helpers are created once per instance and shared by every screen this instance builds.
    private val uiKit = UiKit(activity)
    private val library = LibraryStore(activity)

    // Each call creates a fresh view tree, so selections made on an earlier build are not carried
    // over. A route not listed here throws IllegalArgumentException with the route as its message.
    fun build(route: String): View = when (route) {
        "notification-large" -> notification(true)
        "notification-preview" -> notification(false)
        "history-empty" -> history(true)
        "history" -> history(false)
        "account-preview" -> account()
        "edit-profile" -> editProfile()
        "actor" -> actor()
        "rankings" -> ranking()
        "legacy-guide" -> legacyGuide()
        "download-select" -> downloadSelection()
        "download-complete" -> downloadList(true)
        "download-center" -> downloadList(false)
        else -> throw IllegalArgumentException(route)
    }

    // Episode choices live only in this screen's local set. The Download button checks that set
    // but does not pass it on.
    private fun downloadSelection() = uiKit.page("Download", back).apply {
        // Read once when the screen is built. A later change to currentDrama needs a rebuild to
        // show.
        val drama = currentDrama()
        val content = uiKit.column()
        uiKit.pad(content, 12, 16)
        uiKit.add(content, uiKit.content(drama.title, 18, true))
        uiKit.gap(content, 10)
        uiKit.text("Offline download is for VIP only. Paid episodes can only be watched during the subscription period.", 12, false, uiKit.gray).also { uiKit.add(content, it) }
        uiKit.gap(content, 18)
        // Built with an empty action because its click listener is replaced on the next line.
        val quality = uiKit.menu("Current Quality", "720p") { }
        quality.setOnClickListener {
            // The dialog preselects index 2 ("720p") every time it opens, not the last choice.
            // Item labels go through AppLanguage.t, while the row's value text is set from the
            // untranslated list at the same index. The dialog's decor view is passed to
            // ScrollChrome.attach only when the shown dialog has a window.
            AlertDialog.Builder(activity)
                .setTitle(AppLanguage.t("Current Quality"))
                .setSingleChoiceItems(listOf("Auto", "540p", "720p", "1080p").map(AppLanguage::t).toTypedArray(), 2) { dialog, index ->
                    ((quality as LinearLayout).getChildAt(1) as? TextView)?.text = listOf("Auto", "540p", "720p", "1080p")[index]
                    // Dismisses on the first pick, so there is no separate confirm step.
                    dialog.dismiss()
                }
                .setNegativeButton(AppLanguage.t("Cancel"), null)
                .show()
                .window
                ?.decorView
                ?.let(ScrollChrome::attach)
        }
        uiKit.add(content, quality)
        // Holds episode numbers in 1..drama.episodes in the order they were picked.
        val selected = linkedSetOf<Int>()
        // Chip index i stands for episode i + 1. The Select All loop relies on this order to
        // repaint each chip.
        val chips = mutableListOf<LocalizedTextView>()
        val all = uiKit.text("○ Select All", 13).apply {
            setPadding(0, uiKit.dp(12), 0, uiKit.dp(12))
            setOnClickListener {
                // Selects all unless all are already selected, in which case it clears. Example:
                // with 10 episodes and 3 picked, a tap fills the set to 10; a second tap sees 10
                // == 10 and clears it. With 0 episodes, 0 == 0 clears, so the label stays
                // unticked.
                if (selected.size == drama.episodes) selected.clear() else selected.addAll(1..drama.episodes)
                chips.forEachIndexed { index, view ->
                    val number = index + 1
                    view.background = uiKit.shape(if (number in selected) uiKit.pink else uiKit.panel, 5)
                }
                // The tick depends only on whether anything is selected. Individual chip taps
                // below do not update this label.
                text = if (selected.isEmpty()) "○ Select All" else "✓ Select All"
            }
        }
        uiKit.add(content, all)
        val episodes = ChipFlow(activity)
        (1..drama.episodes).forEach { episode ->
            val chip = uiKit.text("$episode", 13).apply {
                gravity = Gravity.CENTER
                minWidth = uiKit.dp(44)
                setPadding(uiKit.dp(10), uiKit.dp(10), uiKit.dp(10), uiKit.dp(10))
                background = uiKit.shape(uiKit.panel, 5)
                setOnClickListener {
                    // Toggles one episode, then repaints only this chip from its new membership.
                    if (episode in selected) selected.remove(episode) else selected.add(episode)
                    background = uiKit.shape(if (episode in selected) uiKit.pink else uiKit.panel, 5)
                }
            }
            chips += chip
            episodes.addView(chip)
        }
        uiKit.add(content, episodes)
        // The scroll area is added before the Download button and the Check download row, so those
        // two follow it at the bottom of the page.
        uiKit.add(this, uiKit.scroll(content), 0, 1f)
        uiKit.add(this, uiKit.button("Download") {
            // An empty selection only raises a notice. Otherwise it navigates to the "member"
            // route.
            if (selected.isEmpty()) notice("Download", "Select the episodes you want to download.") else open("member")
        }, 46)
        uiKit.add(this, uiKit.menu("Check download") { open("download-center") })
    }

    // ready changes only the title. Both variants show the same tabs and empty state.
    private fun downloadList(ready: Boolean) = uiKit.page(
        if (ready) "Downloaded" else "Download Center",
        back,
        "Edit",
    ) { notice("Edit", "There are no downloads to edit.") }.apply {
        uiKit.row().apply {
            listOf("Downloading", "Downloaded").forEach { label ->
                addView(uiKit.text(label, 14, true).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, uiKit.dp(12), 0, uiKit.dp(12))
                    // Each tab navigates by route, which builds a new download list rather than
                    // switching content in place.
                    setOnClickListener { if (label == "Downloaded") open("download-complete") else open("download-center") }
                }, LinearLayout.LayoutParams(0, uiKit.dp(56), 1f))
            }
        }.let { uiKit.add(this, it) }
        // The empty-download placeholder is added unconditionally, whatever the value of ready.
        uiKit.column().apply {
            gravity = Gravity.CENTER
            uiKit.add(this, uiKit.image("reference/ic_empty_download.webp"), 116)
            uiKit.gap(this, 15)
            uiKit.text("No downloads yet", 13, false, uiKit.gray).apply { gravity = Gravity.CENTER }.also { uiKit.add(this, it) }
        }.let { uiKit.add(this, it, 0, 1f) }
        // The usage line is fixed text.
        uiKit.text("Used 0 MB", 11, false, uiKit.gray).apply {
            gravity = Gravity.CENTER
            setPadding(0, uiKit.dp(12), 0, uiKit.dp(12))
        }.also { uiKit.add(this, it) }
    }

    // Save only shows a notice. Values typed into the fields below are not read back or stored.
    private fun editProfile() = uiKit.page("Edit Profile", back, "Save") {
        notice("Edit Profile", "Profile appearance saved for this preview.")
    }.apply {
        val content = uiKit.column()
        uiKit.pad(content, 12, 25)
        uiKit.row().apply {
            addView(uiKit.image("reference/mine_default_avatar.webp"), LinearLayout.LayoutParams(uiKit.dp(54), uiKit.dp(54)))
            addView(uiKit.text("Upload Picture ›", 13).apply {
                gravity = Gravity.CENTER_VERTICAL or Gravity.END
                setOnClickListener { notice("Upload Picture", "This interface preview uses the bundled sample avatar.") }
            }, LinearLayout.LayoutParams(0, uiKit.dp(60), 1f))
        }.also { uiKit.add(content, it) }
        uiKit.gap(content, 20)
        // Two fields are built from label and initial value pairs. Email starts blank, so only its
        // hint shows.
        listOf("Name" to "visitor", "Email" to "").forEach { (label, value) ->
            uiKit.add(content, uiKit.text(label, 12))
            uiKit.gap(content, 10)
            EditText(activity).apply {
                setText(value)
                hint = label
                isSingleLine = true
                textSize = 13f
                setTextColor(Color.WHITE)
                setHintTextColor(uiKit.gray)
                background = null
                // Only the Email field gets the email-address input variation. Name uses plain
                // text input.
                inputType = if (label == "Email") InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS else InputType.TYPE_CLASS_TEXT
            }.also { uiKit.add(content, it, 46) }
            uiKit.divider(content)
            uiKit.gap(content, 20)
        }
        // A missing key yields the "" default. orEmpty covers the nullable return type of
        // getString.
        val id = activity.getSharedPreferences("guest-profile", Context.MODE_PRIVATE).getString("visitor-id", "")
        // The empty action and arrow = false make this a read-only row.
        uiKit.add(content, uiKit.menu("ID", id.orEmpty(), arrow = false) { })
        uiKit.add(this, content)
    }

    // The page holds navigation rows only. Cancellation shows a notice and submits nothing.
    private fun account() = uiKit.page("Account Management", back).apply {
        // The email link row appears only when the alternative-login feature flag is on.
        if (ProductFeatures.alternativeLoginEnabled) {
            uiKit.add(this, uiKit.menu("Email", "Not linked") { open("bind-email") })
        }
        uiKit.add(this, uiKit.menu("Edit Profile") { open("edit-profile") })
        uiKit.add(this, uiKit.menu("Account cancellation") {
            notice("Account cancellation", "Cancel account? This local preview does not submit an account deletion request.")
        })
        // Sign out just routes to "login". Nothing here clears stored data.
        uiKit.add(this, uiKit.menu("Sign out") { open("login") })
    }

    // Ranks follow catalog order: index 0 is rank 1. The first three rows get a pink number and
    // the rest gray; for example index 2 is rank 3 in pink, and index 3 is rank 4 in gray.
    private fun ranking() = uiKit.page("Rankings", back).apply {
        val content = uiKit.column()
        uiKit.pad(content, 12, 18)
        uiKit.text("Top Searched", 22, true, uiKit.gold).also { uiKit.add(content, it) }
        uiKit.gap(content, 15)
        catalog.dramas.forEachIndexed { index, drama ->
            val rank = index + 1
            uiKit.row().apply {
                uiKit.rounded(this, 12)
                setPadding(uiKit.dp(10), uiKit.dp(10), uiKit.dp(10), uiKit.dp(10))
                // Each row opens the detail of the drama it was built from, captured per
                // iteration.
                setOnClickListener { detail(drama) }
                addView(uiKit.text("$rank", 18, true, if (index < 3) uiKit.pink else uiKit.gray),
                    LinearLayout.LayoutParams(uiKit.dp(30), uiKit.dp(90)))
                addView(uiKit.poster(drama.cover), LinearLayout.LayoutParams(uiKit.dp(65), uiKit.dp(90)))
                addView(uiKit.content(drama.title, 14, true).apply { setMaxLines(2); setPadding(uiKit.dp(12), 0, 0, 0) },
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            }.also { uiKit.add(content, it) }
            uiKit.gap(content, 10)
        }
        uiKit.add(this, uiKit.scroll(content), 0, 1f)
    }

    // Lists at most six dramas through take(6), or fewer if the catalog is smaller.
    private fun actor() = uiKit.page("Actor", back).apply {
        val content = uiKit.column()
        uiKit.pad(content, 12, 20)
        uiKit.add(content, uiKit.image("reference/mine_default_avatar_male.webp"), 70)
        uiKit.gap(content, 20)
        uiKit.text("Actor profile", 20, true).also { uiKit.add(content, it) }
        uiKit.gap(content, 15)
        uiKit.text("Featured in", 16, true).also { uiKit.add(content, it) }
        uiKit.gap(content, 15)
        catalog.dramas.take(6).forEach { drama -> uiKit.add(content, uiKit.menu(drama.title) { detail(drama) }) }
        uiKit.add(this, uiKit.scroll(content), 0, 1f)
    }

    // Children of the FrameLayout are stacked in add order: the top image, then the scrolling
    // content, then Skip, then the footer.
    private fun legacyGuide() = FrameLayout(activity).apply {
        setBackgroundColor(uiKit.ink)
        uiKit.image("reference/ic_guide_top_bg.webp").apply { scaleType = ImageView.ScaleType.FIT_XY }
            .also { addView(it, FrameLayout.LayoutParams(MATCH_PARENT, uiKit.dp(233), Gravity.TOP)) }
        val content = uiKit.column()
        // The 160dp top padding makes the content start over the lower part of the 233dp header
        // image.
        content.setPadding(uiKit.dp(19), uiKit.dp(160), uiKit.dp(19), uiKit.dp(28))
        FrameLayout(activity).apply {
            // The width mixes raw pixels with a dp value. For example, at 1080px wide and density
            // 3, 135dp is 405px, leaving 675px, which keeps the text clear of the 62dp welcome
            // image anchored end-bottom.
            addView(uiKit.text("Choose a preference And start watching", 28, false, 0xffb3b3b3.toInt()),
                FrameLayout.LayoutParams(screenWidth() - uiKit.dp(135), WRAP_CONTENT).apply { leftMargin = uiKit.dp(4) })
            addView(uiKit.image("reference/ic_guide_welcome.webp"),
                FrameLayout.LayoutParams(uiKit.dp(62), uiKit.dp(62), Gravity.END or Gravity.BOTTOM).apply { rightMargin = uiKit.dp(4) })
        }.also { uiKit.add(content, it) }
        uiKit.gap(content, 38)
        // Each call appends one preference card and an 8dp gap to content, in call order.
        choice(content, "More fantasy", "ic_more_fantasy_right.png",
            intArrayOf(0xfff0f5fa.toInt(), 0xffe1f3f4.toInt(), 0xfff3f6fb.toInt()), 0xff0079ff.toInt(),
            listOf("# Werewolf", "# Magic", "# Vampire", "# Paranormal", "# Dragon"))
        choice(content, "More Romance", "ic_more_romance_right.webp",
            intArrayOf(0xfff6f6f8.toInt(), 0xfff6efe5.toInt(), 0xfff6efea.toInt()), 0xffff2e00.toInt(),
            listOf("# Billionaire", "# Marriage", "# Sweet", "# Love-Triangle", "# Mafia"))
        // The 80dp bottom margin keeps the scroll area above the footer, which is anchored to the
        // bottom.
        addView(uiKit.scroll(content), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT).apply { bottomMargin = uiKit.dp(80) })
        // Skip returns without writing any preference.
        addView(uiKit.text("Skip ›", 12).apply { gravity = Gravity.CENTER; setOnClickListener { back() } },
            FrameLayout.LayoutParams(uiKit.dp(70), uiKit.dp(42), Gravity.END or Gravity.TOP).apply { rightMargin = uiKit.dp(9) })
        uiKit.column().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(uiKit.dp(23), 0, uiKit.dp(23), uiKit.dp(22))
            uiKit.text("By selecting your preference, you agree to our", 11, false, uiKit.gray).apply {
                gravity = Gravity.CENTER
            }.also { uiKit.add(this, it) }
            uiKit.gap(this, 4)
            uiKit.row().apply {
                gravity = Gravity.CENTER
                // mapOf keeps insertion order, so User Agreement is laid out before Privacy
                // Policy.
                mapOf("User Agreement" to "terms", "Privacy Policy" to "privacy").forEach { (label, route) ->
                    addView(uiKit.text(label, 11, false, uiKit.gray).apply {
                        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                        setPadding(uiKit.dp(5), 0, uiKit.dp(5), 0)
                        setOnClickListener { open(route) }
                    })
                }
            }.also { uiKit.add(this, it) }
        }.also { addView(it, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM)) }
    }

    // Appends one tappable card with a fixed 134dp height to content, then an 8dp gap. A tap
    // stores the card's title under "legacyPreference" in the "preferences" file and goes back.
    // commit = false makes the write asynchronous, so the value may not yet be on disk when back()
    // runs.
    private fun choice(content: LinearLayout, title: String, image: String, colors: IntArray, color: Int, tags: List<String>) {
        FrameLayout(activity).apply {
            // The three colours run left to right, with the 12dp corner radius converted to
            // pixels.
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
                .apply { cornerRadius = uiKit.dp(12).toFloat() }
            contentDescription = title
            setOnClickListener {
                activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit(commit = false) { putString("legacyPreference", title) }
                back()
            }
            addView(uiKit.image("reference/$image").apply { scaleType = ImageView.ScaleType.FIT_XY },
                FrameLayout.LayoutParams(uiKit.dp(229), uiKit.dp(134), Gravity.END))
            addView(uiKit.text(title, 17, true, color),
                FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.START or Gravity.TOP)
                    .apply { leftMargin = uiKit.dp(15); topMargin = uiKit.dp(15) })
            addView(uiKit.text("›", 24, true, color),
                FrameLayout.LayoutParams(uiKit.dp(20), uiKit.dp(32), Gravity.END or Gravity.TOP)
                    .apply { rightMargin = uiKit.dp(8); topMargin = uiKit.dp(9) })
            addView(View(activity).apply {
                // The mask keeps the RGB bits and caps alpha at 0x33. Example: 0xff0079ff and
                // 0x33ffffff gives 0x330079ff.
                background = uiKit.gradient(color and 0x33ffffff, 0, 0)
            }, FrameLayout.LayoutParams(MATCH_PARENT, uiKit.dp(1)).apply {
                leftMargin = uiKit.dp(15); rightMargin = uiKit.dp(15); topMargin = uiKit.dp(52)
            })
            // The tag flow starts 64dp down, below the divider at 52dp, with a 70dp right margin.
            addView(ChipFlow(activity).apply {
                tags.forEach { tag -> addView(uiKit.text(tag, 10, false, color).apply {
                    setPadding(uiKit.dp(6), uiKit.dp(3), uiKit.dp(6), uiKit.dp(3))
                }) }
            }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = uiKit.dp(64); rightMargin = uiKit.dp(70); leftMargin = uiKit.dp(1) })
        }.also { uiKit.add(content, it, 134) }
        uiKit.gap(content, 8)
    }

    // Returns physical pixels from the current display metrics, not dp.
    private fun screenWidth() = activity.resources.displayMetrics.widthPixels

    // Always shows the catalog's first drama, not currentDrama. large puts a 128dp poster and a
    // 40dp Watch Now button inside the card. Otherwise a small 57x75dp poster sits beside the text
    // and a 48dp button sits below the card.
    private fun notification(large: Boolean) = uiKit.column().apply {
        setBackgroundColor(Color.BLACK)
        setPadding(uiKit.dp(12), uiKit.dp(5), uiKit.dp(12), 0)
        val drama = catalog.dramas.first()
        uiKit.column().apply {
            background = uiKit.shape(0xfff6f6f6.toInt(), 14)
            setPadding(uiKit.dp(16), 0, uiKit.dp(16), uiKit.dp(12))
            uiKit.row().apply {
                addView(uiKit.appIcon(24), LinearLayout.LayoutParams(uiKit.dp(24), uiKit.dp(24))
                    .apply { topMargin = uiKit.dp(12); bottomMargin = uiKit.dp(4) })
                addView(uiKit.text(activity.getString(R.string.app_name), 10, true, 0xff555555.toInt()).apply { setPadding(uiKit.dp(6), 0, 0, 0) },
                    LinearLayout.LayoutParams(0, uiKit.dp(40), 1f))
                addView(uiKit.text("×", 22, false, 0xff555555.toInt()).apply {
                    gravity = Gravity.CENTER
                    contentDescription = "Close notification"
                    // Closing the mock notification calls back.
                    setOnClickListener { back() }
                }, LinearLayout.LayoutParams(uiKit.dp(24), uiKit.dp(40)))
            }.also { uiKit.add(this, it) }
            uiKit.row().apply {
                uiKit.column().apply {
                    uiKit.row().apply {
                        addView(uiKit.text("HOT", 10, true).apply {
                            background = uiKit.shape(0xfffe3355.toInt(), 2)
                            setPadding(uiKit.dp(4), 0, uiKit.dp(4), 0)
                        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
                        addView(uiKit.content(drama.title, 13, false, 0xff222222.toInt()).apply {
                            isSingleLine = true
                            ellipsize = TextUtils.TruncateAt.END
                            setPadding(uiKit.dp(4), 0, 0, 0)
                        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    }.also { uiKit.add(this, it) }
                    uiKit.gap(this, 5)
                    uiKit.content(drama.description, 12, false, 0xff555555.toInt()).apply {
                        maxLines = 3; ellipsize = TextUtils.TruncateAt.END
                    }.also { uiKit.add(this, it) }
                }.also { addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)) }
                // In the small layout the poster is added as the row's last child, so it sits
                // after the text column.
                if (!large) addView(uiKit.poster(drama.cover).apply { scaleType = ImageView.ScaleType.CENTER_CROP },
                    LinearLayout.LayoutParams(uiKit.dp(57), uiKit.dp(75)).apply { marginStart = uiKit.dp(10) })
            }.also { uiKit.add(this, it) }
            if (large) {
                uiKit.gap(this, 8)
                uiKit.add(this, uiKit.poster(drama.cover).apply { scaleType = ImageView.ScaleType.CENTER_CROP }, 128)
                uiKit.gap(this, 8)
                uiKit.add(this, uiKit.button("Watch Now") { detail(drama) }, 40)
            }
        }.also { uiKit.add(this, it) }
        if (!large) {
            uiKit.gap(this, 8)
            uiKit.add(this, uiKit.button("Watch Now") { detail(drama) }, 48)
        }
    }

    // The screen holds three containers (the top bar, the scrolling list, the bottom actions) that
    // paint empties and refills. empty = true starts with an empty list and never reads watched
    // dramas from the library.
    private fun history(empty: Boolean) = uiKit.column().apply {
        setBackgroundColor(uiKit.ink)
        val bar = FrameLayout(activity)
        // The bar grows to 64dp only when fontScale is strictly above 1.1. A scale of 1.15 gives
        // 64; exactly 1.1 gives 48.
        uiKit.add(this, bar, if (activity.resources.configuration.fontScale > 1.1f) 64 else 48)
        uiKit.divider(this)
        val listContent = uiKit.column()
        listContent.setPadding(uiKit.dp(12), uiKit.dp(14), uiKit.dp(12), uiKit.dp(14))
        val scroll = uiKit.scroll(listContent)
        uiKit.add(this, scroll, 0, 1f)
        val actions = uiKit.column()
        uiKit.add(this, actions)
        // This is a mutable copy, so deleting rows here can shrink it without touching the
        // library's list.
        val shown = (if (empty) emptyList() else library.watchedDramas(catalog.dramas)).toMutableList()
        // Holds drama ids, not indexes, so selections still match the same dramas after rows are
        // removed.
        val selected = linkedSetOf<String>()
        var editing = false

        // Rebuilds all three containers from shown, selected and editing. Every handler that
        // changes one of these must call paint afterward, or the screen will not reflect the
        // change.
        fun paint() {
            // The offset is captured before the views are cleared, while the old content still has
            // its height.
            val retained = scroll.scrollY
            bar.removeAllViews(); listContent.removeAllViews(); actions.removeAllViews()
            if (editing) {
                uiKit.row().apply {
                    setPadding(uiKit.dp(12), 0, 0, 0)
                    setOnClickListener {
                        // Uses the same all-or-nothing toggle as download selection, matched by
                        // id.
                        if (selected.size == shown.size) selected.clear() else selected.addAll(shown.map { it.id })
                        paint()
                    }
                    // The isNotEmpty check stops an empty list (0 == 0) from showing the ticked
                    // icon.
                    val mark = if (selected.isNotEmpty() && selected.size == shown.size) "edit_selected" else "edit_unselect"
                    addView(uiKit.image("reference/ic_$mark.png"), LinearLayout.LayoutParams(uiKit.dp(23), uiKit.dp(23)))
                    addView(uiKit.text("Select All", 13).apply { setPadding(uiKit.dp(8), 0, 0, 0) })
                }.also { bar.addView(it, FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, Gravity.START)) }
                uiKit.text("Cancel", 13).apply {
                    gravity = Gravity.CENTER
                    setPadding(uiKit.dp(12), 0, uiKit.dp(12), 0)
                    // Leaving edit mode drops the whole selection, so re-entering starts with
                    // nothing selected.
                    setOnClickListener { editing = false; selected.clear(); paint() }
                }.also { bar.addView(it, FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, Gravity.END)) }
            } else {
                uiKit.header("Watch History", back).also { bar.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
                // The delete-history entry point appears only when there is at least one row.
                if (shown.isNotEmpty()) {
                    uiKit.deleteHistory { editing = true; paint() }.also {
                        bar.addView(it, FrameLayout.LayoutParams(uiKit.dp(48), uiKit.dp(48), Gravity.END or Gravity.CENTER_VERTICAL).apply { rightMargin = uiKit.dp(2) })
                    }
                }
            }
            // The placeholder is added in place of rows. The forEach below then adds nothing.
            if (shown.isEmpty()) {
                uiKit.column().apply {
                    gravity = Gravity.CENTER
                    setPadding(0, uiKit.dp(125), 0, 0)
                    uiKit.add(this, uiKit.image("reference/ic_shelf_empty.webp"), 116)
                    uiKit.gap(this, 10)
                    uiKit.text("No watch history", 13, false, uiKit.gray).apply { gravity = Gravity.CENTER }.also { uiKit.add(this, it) }
                }.also { uiKit.add(listContent, it) }
            }
            shown.forEach { drama ->
                uiKit.row().apply {
                    gravity = Gravity.TOP
                    setPadding(uiKit.dp(10), uiKit.dp(10), uiKit.dp(10), uiKit.dp(10))
                    uiKit.rounded(this, 12)
                    addView(uiKit.poster(drama.cover, drama.title).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        // In edit mode a poster tap toggles selection. Otherwise it opens the
                        // detail screen.
                        setOnClickListener {
                            if (editing) {
                                if (drama.id in selected) selected.remove(drama.id) else selected.add(drama.id)
                                paint()
                            } else detail(drama)
                        }
                    }, LinearLayout.LayoutParams(uiKit.dp(77), uiKit.dp(102)))
                    uiKit.column().apply {
                        setPadding(uiKit.dp(12), uiKit.dp(4), uiKit.dp(8), uiKit.dp(4))
                        uiKit.content(drama.title, 13, true).apply {
                            maxLines = 2
                            ellipsize = TextUtils.TruncateAt.END
                        }.also { uiKit.add(this, it) }
                        uiKit.gap(this, 8)
                        // Shows the library's last episode for this id against the drama's total
                        // episode count.
                        uiKit.text("EP.${library.lastEpisode(drama.id)} / EP.${drama.episodes}", 11, false, uiKit.gray).also { uiKit.add(this, it) }
                        uiKit.gap(this, 12)
                        // Play is left out in edit mode, so the rows get shorter while editing.
                        if (!editing) {
                            uiKit.button("Play", 0xff282828.toInt()) { detail(drama) }.apply {
                                textSize = 12f
                                isSingleLine = true
                                minHeight = uiKit.dp(40)
                                // Text shrinks in 1sp steps from 12sp down to 9sp to fit on a
                                // single line.
                                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 9, 12, 1, TypedValue.COMPLEX_UNIT_SP)
                                setTextColor(uiKit.pink)
                            }.also { uiKit.add(this, it, 40); (it.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.FILL_VERTICAL }
                        }
                    }.also { addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)) }
                    // In edit mode the icon shows the selection state. Otherwise it shows whether
                    // the library contains the drama.
                    val mark = if (editing) {
                        if (drama.id in selected) "edit_selected" else "edit_unselect"
                    } else if (library.contains(drama.id)) "history_collected" else "history_uncollect"
                    addView(uiKit.image("reference/ic_$mark.png", if (editing) "Select history item ${drama.title}" else "Save history item ${drama.title}").apply {
                        setOnClickListener {
                            // Outside edit mode the same icon toggles library membership. The
                            // repaint then swaps the icon.
                            if (editing) { if (drama.id in selected) selected.remove(drama.id) else selected.add(drama.id) }
                            else library.toggle(drama.id)
                            paint()
                        }
                        setPadding(uiKit.dp(10), uiKit.dp(10), uiKit.dp(10), uiKit.dp(10))
                    }, LinearLayout.LayoutParams(uiKit.dp(44), uiKit.dp(44)).apply { topMargin = uiKit.dp(29) })
                }.also { uiKit.add(listContent, it) }
                uiKit.gap(listContent, 12)
            }
            if (editing) {
                // The colour argument and the background set below both follow the current
                // selection.
                uiKit.button("Delete", if (selected.isEmpty()) 0xff303030.toInt() else uiKit.pink) {
                    // removeViewed runs for every selected id first, then shown is filtered using
                    // the same set. Clearing the set earlier would leave the deleted rows on
                    // screen.
                    selected.forEach(library::removeViewed)
                    shown.removeAll { it.id in selected }
                    selected.clear()
                    // Edit mode ends once nothing is left to edit, which brings back the normal
                    // header.
                    if (shown.isEmpty()) editing = false
                    paint()
                }.apply {
                    // The button is disabled with an empty selection, so its handler only runs
                    // with at least one id selected.
                    isEnabled = selected.isNotEmpty()
                    background = uiKit.shape(if (selected.isNotEmpty()) uiKit.pink else 0xff303030.toInt(), 0)
                }.also { uiKit.add(actions, it, 48) }
            }
            // The offset is restored after layout, since the freshly added content has no height
            // yet when paint returns.
            scroll.post { scroll.scrollTo(0, retained) }
        }

        // Repaint on engagement changes while the screen is attached.
        val observer: () -> Unit = { paint() }
        // The same observer instance is registered on attach and removed on detach, so removal
        // matches the registration and no repaint reaches a detached screen.
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) { EngagementStore.observe(observer) }
            override fun onViewDetachedFromWindow(view: View) { EngagementStore.remove(observer) }
        })
        // This first paint gives the view content before it is ever attached.
        paint()
    }
}
