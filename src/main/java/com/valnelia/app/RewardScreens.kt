/*
 * Builds the Earn Rewards page as a view tree and opens modal dialogs for its actions. The bonus
 * total, check-in streak and benefit sections are laid out once from RewardSnapshot lists and a
 * fixed pair of watch rewards, and each reward's Go button is routed by its kind. At most one
 * dialog is open at a time, because show dismisses the previous one before creating the next. The
 * only animation, in the check-in dialog, is tracked in effect so that close, pause and resume can
 * stop, hold or restart it.
 */
package com.valnelia.app

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.airbnb.lottie.LottieAnimationView

/**
 * open receives the route name ("login" is the only one passed here), back is wired to the page's
 * back action, and watch runs for every watch-kind reward.
 */
class RewardScreens(private val activity: Activity, private val open: (String) -> Unit, private val back: () -> Unit, private val watch: () -> Unit) {
    private val uiKit = UiKit(activity)
    /**
     * Holds the one open dialog; show replaces it and close clears it.
     */
    private var modal: Dialog? = null
    /**
     * Set only after the check-in dialog is shown, and cleared by close.
     */
    private var effect: LottieAnimationView? = null

    /**
     * Stops the animation before dismissing its dialog. Both fields are nulled, so calling close
     * again does nothing.
     */
    fun close() { effect?.cancelAnimation(); effect = null; modal?.dismiss(); modal = null }
    fun pause() { effect?.pauseAnimation() }
    /**
     * Resumes only while the view is in a window. A null effect makes the comparison false.
     */
    fun resume() { if (effect?.isAttachedToWindow == true) effect?.resumeAnimation() }

    fun build(): View {
        // The trailing info icon opens the same rules dialog as the streak header.
        val page = uiKit.page("Earn Rewards", back, "ⓘ", ::rules)
        val content = uiKit.column().apply { setPadding(uiKit.dp(12), uiKit.dp(18), uiKit.dp(12), uiKit.dp(20)) }
        val bonus = uiKit.row()
        bonus.addView(uiKit.image("reference/ic_wallet_bonus.png"), LinearLayout.LayoutParams(uiKit.dp(23), uiKit.dp(23)))
        bonus.addView(uiKit.text(" My Bonus  ", 15, bold = true))
        // The balance is always shown as 0.
        bonus.addView(uiKit.text("0", 18, bold = true, color = 0xFFFFAA00.toInt()))
        uiKit.add(content, bonus, 42)

        val checkIn = panel()
        val header = uiKit.text("♨ Check-In Streak: 0 Day ⓘ", 15, bold = true).apply { setOnClickListener { rules() } }
        uiKit.add(checkIn, header)
        uiKit.gap(checkIn, 15)
        val days = uiKit.row(); days.gravity = Gravity.TOP
        // One equal-width cell per streak amount. Index 0 gets the gold gradient, white text and
        // the label "Today"; the others are gray and labelled by position, so index 2 shows "+50"
        // over "DAY 3".
        RewardSnapshot.streak.forEachIndexed { i, dayReward ->
            val cell = uiKit.column().apply { gravity = Gravity.CENTER_HORIZONTAL }
            val card = uiKit.column().apply {
                gravity = Gravity.CENTER
                val start = if (i == 0) 0xFFFFDF6A.toInt() else 0xFF303030.toInt()
                val end = if (i == 0) 0xFFF5A900.toInt() else 0xFF303030.toInt()
                background = uiKit.gradient(start, end, 6)
            }
            uiKit.add(card, uiKit.image("reference/ic_wallet_bonus.png"), 27)
            uiKit.gap(card, 8)
            uiKit.add(card, uiKit.text("+$dayReward", 12, bold = true, if (i == 0) Color.WHITE else uiKit.gray).apply { gravity = Gravity.CENTER })
            // -1 is MATCH_PARENT: the card fills its cell's width at a fixed 64dp height.
            cell.addView(card, LinearLayout.LayoutParams(-1, uiKit.dp(64)))
            uiKit.gap(cell, 6)
            uiKit.add(cell, uiKit.text(if (i == 0) "Today" else "DAY ${i + 1}", 9, color = uiKit.gray).apply { gravity = Gravity.CENTER })
            // Zero width with weight 1 splits the row evenly among the seven cells; -2 is
            // WRAP_CONTENT height.
            days.addView(cell, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(uiKit.dp(3), 0, uiKit.dp(3), 0) })
        }
        uiKit.add(checkIn, days); uiKit.gap(checkIn, 20)
        val action = uiKit.column()
        uiKit.pad(action, 40, 0)
        // Only plays the reward preview; the streak and balance stay unchanged.
        uiKit.add(action, uiKit.button("Check in") { rewardSample() })
        uiKit.add(checkIn, action)
        uiKit.gap(checkIn, 18); uiKit.divider(checkIn); uiKit.gap(checkIn, 12)
        uiKit.add(content, checkIn)

        section(content, "General Benefits", RewardSnapshot.general)
        section(content, "New User Benefits", RewardSnapshot.newcomer)
        // Built inline with kind "watch", so these always pass the login filter in section.
        section(content, "Daily watching Rewards", listOf(Reward("5", "Watch 5 episodes (0/5)", "watch"), Reward("10", "Watch 10 episodes (0/10)", "watch")))
        uiKit.add(page, uiKit.scroll(content), 0, 1f)
        return page
    }

    private fun section(root: LinearLayout, title: String, rewards: List<Reward>) {
        // With login disabled, only these kinds survive. "server" and "account" rewards are
        // dropped, which leaves the New User Benefits list empty.
        val items = rewards.filter { ProductFeatures.loginEnabled || it.kind in setOf("watch", "referral", "social", "ad", "offerwall") }
        // Returning before adding the gap means an empty section leaves no spacing or title
        // behind.
        if (items.isEmpty()) return
        uiKit.gap(root, 12); val box = panel(); uiKit.add(box, uiKit.text(title, 16, bold = true)); uiKit.gap(box, 12)
        items.forEach { reward ->
            val row = uiKit.row()
            val text = uiKit.column().apply {
                val full = uiKit.row(); full.addView(uiKit.image("reference/ic_wallet_bonus.png"), LinearLayout.LayoutParams(uiKit.dp(18), uiKit.dp(18))); full.addView(uiKit.text(" ${reward.amount} Bonus", 15, bold = true, color = 0xFFFFAA00.toInt())); uiKit.add(this, full); uiKit.gap(this, 8)
                uiKit.add(this, uiKit.text(reward.description, 11, color = uiKit.gray))
            }
            row.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
            // Any kind not listed falls through to the login screen. The filter above means
            // this can only happen when login is enabled.
            row.addView(uiKit.button("Go") { when (reward.kind) {
                "social" -> simple("Follow us", "${reward.description}. This preview does not open a social account.")
                "referral" -> invite()
                "ad" -> simple("Watch ads", "This interface demonstration does not request or show advertising.")
                "watch" -> watch()
                "offerwall" -> simple("Play Games", "Reward offer presentation only. No games or tracking service is connected.")
                else -> open("login")
            } }.apply { textSize = 12f }, LinearLayout.LayoutParams(uiKit.dp(70), uiKit.dp(33)).apply { marginStart = uiKit.dp(12) })
            // Every row, including the last, is followed by a divider between 14dp gaps.
            uiKit.add(box, row); uiKit.gap(box, 14); uiKit.divider(box); uiKit.gap(box, 14)
        }
        uiKit.add(root, box)
    }

    /**
     * Shared card look for the page sections and the dialog contents.
     */
    private fun panel() = uiKit.column().apply { background = uiKit.shape(uiKit.panel, 8, 0xFF343434.toInt()); setPadding(uiKit.dp(12), uiKit.dp(14), uiKit.dp(12), uiKit.dp(14)) }

    private fun show(title: String, body: View) {
        // Dismisses any open dialog and cancels a running reward animation, so a dialog opened
        // from inside another replaces it.
        close()
        val content = panel(); uiKit.add(content, uiKit.text(title, 20, bold = true).apply { gravity = Gravity.CENTER }); uiKit.gap(content, 18)
        uiKit.add(content, body); uiKit.gap(content, 18)
        uiKit.add(content, uiKit.button("Close") { close() })
        // The window is adjusted after show(). ScrollChrome strips its scrollbars and remembers it
        // for review. The transparent background lets the panel's rounded shape show, and the
        // width is the screen width minus 40dp.
        modal = Dialog(activity).apply { setContentView(content); show(); window?.decorView?.let { ScrollChrome.attach(it) }; window?.setBackgroundDrawableResource(android.R.color.transparent); window?.setLayout(activity.resources.displayMetrics.widthPixels - uiKit.dp(40), ViewGroup.LayoutParams.WRAP_CONTENT); window?.setDimAmount(.7f) }
    }
    private fun simple(title: String, text: String) = show(title, uiKit.text(text, 13, color = uiKit.gray))
    private fun rules() = simple("Bonus rules", "This feature is currently unavailable.")

    private fun rewardSample() {
        val content = uiKit.column().apply { gravity = Gravity.CENTER }
        // repeatCount 0 plays the animation once.
        val effectView = LottieAnimationView(activity).apply { setAnimation("reference/ic_task_reward_take.json"); repeatCount = 0 }
        uiKit.add(content, effectView, 130); uiKit.add(content, uiKit.text("+30 Bonus", 28, bold = true, color = uiKit.gold).apply { gravity = Gravity.CENTER }); uiKit.gap(content, 10); uiKit.add(content, uiKit.text("Reward appearance preview", 12, color = uiKit.gray).apply { gravity = Gravity.CENTER })
        show("Check-in bonus", content)
        // Assigned only after show, because show calls close, which would cancel and null an
        // effect set earlier.
        effect = effectView; effectView.playAnimation()
    }

    private fun invite() {
        // The invitation code is the fixed text "UI PREVIEW". Its button opens a simple dialog
        // that replaces this one.
        val content = uiKit.column(); uiKit.add(content, uiKit.text("Invite new friends", 22, bold = true, color = uiKit.gold)); uiKit.gap(content, 12)
        uiKit.add(content, uiKit.text("2000 Bonus", 30, bold = true, color = uiKit.gold)); uiKit.gap(content, 20)
        uiKit.add(content, uiKit.text("Invite your friends to discover more stories.", 13)); uiKit.gap(content, 20)
        uiKit.add(content, uiKit.text("Invitation code", 11, color = uiKit.gray)); uiKit.add(content, uiKit.text("UI PREVIEW", 24, bold = true).apply { gravity = Gravity.CENTER; background = uiKit.shape(0xFF333333.toInt()); setPadding(0, uiKit.dp(15), 0, uiKit.dp(15)) })
        uiKit.gap(content, 18); uiKit.add(content, uiKit.button("Invite friends") { simple("Invite friends", "The invitation interface is a local preview. No invitation was sent.") }); show("Invite Friends", content)
    }
}
