/*
 * Builds the profile tab's view tree in code and returns it from build(). A header always shows
 * the avatar, the label Visitor and a nine-digit visitor ID kept in shared preferences, which
 * copies to the clipboard on tap. The membership banner, wallet card and rewards row appear only
 * when ProductFeatures.monetizationEnabled is true, and the sign-in button only when loginEnabled
 * is. Every tap is passed out as a route string to navigate, except the rewards row, which calls
 * rewards.
 */
package com.valnelia.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.widget.TextViewCompat
import java.security.SecureRandom

class ProfileScreen(
    private val activity: Activity,
    private val navigate: (String) -> Unit,
    private val rewards: () -> Unit
) {
    private val kit = UiKit(activity)

    /**
     * Places child in a FrameLayout at fixed dp offsets. A negative width or height passes through
     * unconverted as a LayoutParams constant (-1 match parent, -2 wrap content), and other sizes
     * are converted from dp. When endDp is given, the child is anchored to the top end with that
     * right margin, e.g. endDp 12 puts a button 12 dp from the right edge.
     */
    private fun placeAbsolute(
        parent: FrameLayout,
        child: View,
        width: Int,
        height: Int,
        startDp: Int = 0,
        topDp: Int = 0,
        endDp: Int? = null
    ) {
        val widthPx = width.takeIf { it < 0 } ?: kit.dp(width)
        val heightPx = height.takeIf { it < 0 } ?: kit.dp(height)
        val gravity = if (endDp == null) Gravity.TOP or Gravity.START else Gravity.TOP or Gravity.END
        val params = FrameLayout.LayoutParams(widthPx, heightPx, gravity)
        params.leftMargin = kit.dp(startDp)
        params.topMargin = kit.dp(topDp)
        if (endDp != null) params.rightMargin = kit.dp(endDp)
        parent.addView(child, params)
    }

    fun build(): View {
        val root = kit.column()
        // Six evenly spaced stops, five of them kit.ink, so the dark red fades out over the top
        // fifth and the rest is flat.
        root.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xFF1B0000.toInt(), kit.ink, kit.ink, kit.ink, kit.ink, kit.ink)
        )

        val header = FrameLayout(activity)
        val avatar = kit.image("reference/mine_default_avatar.webp", "Visitor avatar")
        avatar.background = kit.shape(0, 54, 0xFF66605C.toInt())
        // Clips the avatar image to its background's outline so it takes that shape.
        avatar.clipToOutline = true
        placeAbsolute(header, avatar, 54, 54, 12, 27)
        placeAbsolute(header, kit.text("Visitor", 17, true, 0xE6FFFFFF.toInt()), -2, -2, 78, 32)
        val prefs = activity.getSharedPreferences("guest-profile", Activity.MODE_PRIVATE)
        // The Elvis branch runs only when no ID is stored. nextInt(900_000_000) plus 100_000_000
        // gives 100000000 to 999999999, so the ID always has nine digits, and also() saves it so
        // later builds reuse it.
        val visitorId = prefs.getString("visitor-id", null) ?: (100_000_000 + SecureRandom().nextInt(900_000_000)).toString()
            .also { prefs.edit().putString("visitor-id", it).apply() }
        val idRow = kit.row()
        idRow.contentDescription = "Copy visitor ID"
        idRow.setOnClickListener {
            (activity.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("Visitor ID", visitorId))
            Toast.makeText(activity, AppLanguage.t("Copied"), Toast.LENGTH_SHORT).show()
        }
        idRow.addView(kit.text("ID $visitorId", 12, false, 0xFFB3B3B3.toInt()))
        idRow.addView(kit.image("reference/ic_copy.png"), LinearLayout.LayoutParams(kit.dp(16), kit.dp(16)).apply { marginStart = kit.dp(2) })
        // A start of 78 dp leaves a 12 dp gap after the avatar (12 + 54 = 66) and lines up with
        // the Visitor label above.
        placeAbsolute(header, idRow, -2, 32, 78, 54)
        if (ProductFeatures.loginEnabled) {
            placeAbsolute(header, kit.outlineButton("Sign in") { navigate("login") }, 105, 44, 0, 34, 12)
        }
        kit.add(root, header, 115)

        if (ProductFeatures.monetizationEnabled) {
            val banner = kit.column()
            banner.background = kit.shape(0xFFFFE8B8.toInt(), 8)
            banner.setPadding(kit.dp(12), kit.dp(10), kit.dp(12), kit.dp(12))
            banner.contentDescription = "Profile membership offer"
            banner.setOnClickListener { navigate("member") }
            val bannerTop = kit.row()
            bannerTop.addView(kit.image("reference/ic_vip_mine_member_label3.png"), LinearLayout.LayoutParams(kit.dp(21), kit.dp(21)))
            val bannerText = kit.text("All dramas for free", 12, true, 0xFF783B06.toInt()).apply {
                maxLines = 3
                setPadding(kit.dp(6), 0, kit.dp(8), 0)
            }
            // Width 0 with weight 1 lets the text take whatever space the 21 dp icon and the 70 dp
            // button leave.
            bannerTop.addView(bannerText, LinearLayout.LayoutParams(0, -2, 1f))
            val bannerButton = kit.button("GO", 0xFF895018.toInt()) { navigate("member") }
            bannerButton.isSingleLine = true
            bannerButton.setTextColor(0xFFFDE5AE.toInt())
            // With single line and uniform auto-size from 8 to 12 sp in 1 sp steps, the label
            // shrinks to fit the 70 by 40 dp button instead of wrapping.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                bannerButton,
                8,
                12,
                1,
                TypedValue.COMPLEX_UNIT_SP
            )
            bannerTop.addView(bannerButton, LinearLayout.LayoutParams(kit.dp(70), kit.dp(40)))
            kit.add(banner, bannerTop)
            kit.gap(banner, 10)
            val perks = kit.row()
            perks.gravity = Gravity.TOP
            listOf(
                "ic_vip_all_dramas.webp" to "100000+\nDramas",
                "ic_vip_no_ads.webp" to "No ADs",
                "ic_vip_download.webp" to "Download",
                "ic_vip_1080.webp" to "1080p\nquality",
                "ic_vip_daily_points.webp" to "Daily\nrewards"
            ).forEach { (iconName, label) ->
                val perk = kit.column()
                perk.gravity = Gravity.CENTER_HORIZONTAL
                perk.setPadding(kit.dp(2), 0, kit.dp(2), 0)
                perk.setOnClickListener { navigate("member") }
                perk.addView(kit.image("reference/$iconName"), LinearLayout.LayoutParams(kit.dp(33), kit.dp(33)))
                kit.gap(perk, 5)
                perk.addView(kit.text(label, 10, false, 0xFF583408.toInt()).apply {
                    gravity = Gravity.CENTER
                    maxLines = 4
                    ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(-1, -2))
                // Each of the five perks gets weight 1 and width 0, so they split the row into
                // equal fifths; labels containing a line break take two lines.
                perks.addView(perk, LinearLayout.LayoutParams(0, -2, 1f))
            }
            kit.add(banner, perks)
            root.addView(banner, LinearLayout.LayoutParams(-1, -2).apply {
                leftMargin = kit.dp(12)
                rightMargin = kit.dp(12)
            })
            kit.gap(root, 12)

            // The wallet card is positioned absolutely inside a 103 dp tall frame: the title and
            // Details link sit above a divider at 45 dp, with the balances and top-up button below
            // it.
            val wallet = FrameLayout(activity)
            wallet.background = kit.shape(0xFF222222.toInt(), 9)
            placeAbsolute(wallet, kit.text("My account", 15, true, 0xE6FFFFFF.toInt()), -2, -2, 12, 12)
            val details = kit.text("Details", 12, false, 0xFFB3B3B3.toInt())
            details.contentDescription = "Account details"
            details.setOnClickListener { navigate("wallet") }
            // A right margin of 28 dp leaves room for the 15 dp arrow placed 12 dp from the edge;
            // both open the wallet route.
            placeAbsolute(wallet, details, -2, -2, 0, 15, 28)
            placeAbsolute(
                wallet,
                kit.image("reference/ic_mine_wallet_arrow.png").also { it.setOnClickListener { navigate("wallet") } },
                15,
                15,
                0,
                15,
                12
            )
            // Width -1 with 12 dp margins on both sides makes a one-pixel divider inset from the
            // card edges.
            placeAbsolute(
                wallet,
                View(activity).also { it.setBackgroundColor(0xFF333333.toInt()) },
                -1,
                1,
                12,
                45,
                12
            )
            // Columns start at 12 and 77 dp. Within each, the label sits at 55 dp, the 15 dp icon
            // at 75 dp, and the amount at start plus 19 (icon plus 4 dp), e.g. 96 dp for Bonus.
            listOf(
                Triple("Coins", "ic_mine_wallet_coins.png", 12),
                Triple("Bonus", "ic_mine_wallet_bonus.png", 77)
            ).forEach { (name, icon, start) ->
                placeAbsolute(wallet, kit.text(name, 11, false, 0xFFB3B3B3.toInt()), -2, -2, start, 55)
                placeAbsolute(wallet, kit.image("reference/$icon"), 15, 15, start, 75)
                // Balances are fixed at 0; nothing here reads a real amount.
                placeAbsolute(wallet, kit.text("0", 15), -2, -2, start + 19, 72)
            }
            val topUp = kit.button("TOP UP") { navigate("store") }
            topUp.isSingleLine = true
            // Auto-sizing from 9 to 14 sp keeps the single-line label inside the 112 by 40 dp
            // button.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                topUp,
                9,
                14,
                1,
                TypedValue.COMPLEX_UNIT_SP
            )
            placeAbsolute(wallet, topUp, 112, 40, 0, 54, 12)
            root.addView(wallet, LinearLayout.LayoutParams(-1, kit.dp(103)).apply {
                leftMargin = kit.dp(12)
                rightMargin = kit.dp(12)
            })
            kit.gap(root, 8)
        }

        if (ProductFeatures.monetizationEnabled) {
            // The route is empty because a promo row calls rewards instead of navigate.
            buildMenu(root, "Earn Rewards", "mine_rewards.webp", "", promo = true)
        }
        buildMenu(root, "Watch History", "mine_viewed.webp", "history")
        buildMenu(root, "Feedback", "ic_moments.webp", "feedback")
        buildMenu(root, "Settings", "mine_red_settting.webp", "settings")
        kit.gap(root, 12)
        return root
    }

    /**
     * Lays out a menu row in a FrameLayout: a 23 dp icon 12 dp from the start, the title from 45
     * dp, and a 23 dp arrow 12 dp from the end. Taps call rewards when promo is true, otherwise
     * navigate(route).
     */
    private fun buildMenu(
        root: LinearLayout,
        title: String,
        icon: String,
        route: String,
        promo: Boolean = false
    ) {
        val row = FrameLayout(activity)
        row.contentDescription = title
        row.setOnClickListener { if (promo) rewards() else navigate(route) }
        row.addView(
            kit.image("reference/$icon"),
            FrameLayout.LayoutParams(kit.dp(23), kit.dp(23), Gravity.CENTER_VERTICAL).apply {
                leftMargin = kit.dp(12)
            }
        )
        row.addView(
            kit.text(title, 12, false, 0xE6FFFFFF.toInt()).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            },
            FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL).apply {
                leftMargin = kit.dp(45)
                // The right margin keeps the title clear of the right side: 42 dp covers the arrow
                // (12 + 23 + 7), while 175 dp also covers the 125 dp promo label placed 41 dp from
                // the edge.
                rightMargin = kit.dp(if (promo) 175 else 42)
            }
        )
        if (promo) {
            val free = kit.text("Get Free Bonus", 12, false, kit.pink)
            row.addView(
                free,
                FrameLayout.LayoutParams(kit.dp(125), -2, Gravity.END or Gravity.CENTER_VERTICAL).apply {
                    rightMargin = kit.dp(41)
                }
            )
        }
        row.addView(
            kit.image("reference/ic_mine_arrow.png"),
            FrameLayout.LayoutParams(kit.dp(23), kit.dp(23), Gravity.END or Gravity.CENTER_VERTICAL).apply {
                rightMargin = kit.dp(12)
            }
        )
        kit.add(root, row, 54)
    }
}
