/*
 * Builds the secondary screens of a UI preview: wallet, login, email sign-in and reset, store,
 * VIP, settings, language, account, feedback, legal pages and the empty history lists. Every page
 * and dialog is assembled in code through the shared UiKit helper, and none of them sends a
 * request or makes a purchase. Navigation goes out through the navigate, back and rewards
 * callbacks. Notices, confirmations and the coupon sheet all pass through present, which keeps at
 * most one dialog open. The coupon countdown state is shared by coupon, pause, resume, close and
 * the dialog's dismiss listener, and it is computed from a fixed deadline rather than a stored
 * remaining time.
 */
package com.valnelia.app

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.CountDownTimer
import android.os.SystemClock
import android.text.InputType
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.File
import java.util.Locale

/**
 * Turns a route name into a page view. The navigate callback is called with route names such as
 * those that build accepts, back leaves the current page, and rewards is only passed on to
 * ProfileScreen. The instance also owns the one open dialog and the coupon countdown tied to it.
 */
internal class ReferenceScreens(
    private val activity: Activity,
    private val navigate: (String) -> Unit,
    private val back: () -> Unit,
    private val rewards: () -> Unit,
) {
    /**
     * One helper instance is used for every view, size and shape built in this class.
     */
    private val uiKit = UiKit(activity)
    /**
     * Private preferences file; in this class it stores only the autoplay flag written by the
     * wallet switch.
     */
    private val prefs: SharedPreferences = activity.getSharedPreferences("ui-preview", Context.MODE_PRIVATE)
    /**
     * The dialog currently shown by present. close dismisses it, and the next present replaces it.
     */
    private var activeDialog: Dialog? = null
    /**
     * Running countdown for the coupon sheet, or null when it is stopped. It is cancelled by pause
     * and recreated by resume.
     */
    private var couponTimer: CountDownTimer? = null
    /**
     * The six digit views of the open coupon sheet. It is null when no coupon is shown, so resume
     * does nothing.
     */
    private var couponDigits: List<TextView>? = null
    /**
     * Absolute end time on the SystemClock.elapsedRealtime clock. Because resume recomputes from
     * it, time spent paused still counts down.
     */
    private var couponDeadline = 0L

    /**
     * Stops the ticking but keeps the digits and deadline, so a later resume can continue from the
     * same deadline.
     */
    fun pause() {
        couponTimer?.cancel()
        couponTimer = null
    }

    /**
     * Restarts the coupon countdown only while a coupon's digits exist and the active dialog is
     * showing. The remaining time is recalculated from the deadline, so it never restarts from the
     * full five minutes.
     */
    fun resume() {
        val digits = couponDigits ?: return
        // Digits show minutes, seconds and hundredths of a second.
        fun render(remaining: Long) {
            // Example: 125_430 ms gives minutes 2, seconds 125 % 60 = 5 and centiseconds 430 / 10
            // = 43, so the text is "020543". Because coupon sets a 300_000 ms deadline, minutes
            // never pass 5 and the text stays six characters, one for each digit view.
            val safe = remaining.coerceAtLeast(0)
            val minutes = safe / 60_000
            val seconds = safe / 1_000 % 60
            val centiseconds = safe % 1_000 / 10
            val text = String.format(Locale.ENGLISH, "%02d%02d%02d", minutes, seconds, centiseconds)
            digits.forEachIndexed { index, digit -> digit.text = text[index].toString() }
        }
        // The existing timer is cancelled first, so repeated resume calls never leave two timers
        // writing to the same digits.
        if (activeDialog?.isShowing == true) {
            pause()
            // Negative values are clamped to zero, so an expired deadline renders "000000" and the
            // CountDownTimer starts with no time left.
            val remaining = (couponDeadline - SystemClock.elapsedRealtime()).coerceAtLeast(0)
            render(remaining)
            // Ticks every 80 ms, often enough for the hundredths digits to visibly change.
            // onFinish forces a final zero, because the last onTick may land slightly above zero.
            couponTimer = object : CountDownTimer(remaining, 80) {
                override fun onTick(millis: Long) = render(millis)
                override fun onFinish() = render(0)
            }.start()
        }
    }

    /**
     * Tears down coupon state before dismissing, so nothing renders into the digits of a closing
     * dialog. The dismiss listener set in present does the same cleanup again, which is harmless.
     */
    fun close() {
        pause()
        couponDigits = null
        activeDialog?.dismiss()
        activeDialog = null
    }

    /**
     * Maps each route to a fresh view, and every call builds new widgets. "email" and "reset"
     * share one builder that switches on the route. The history routes reuse a single empty-state
     * layout, and any other route throws IllegalArgumentException.
     */
    fun build(route: String): View = when (route) {
        "profile" -> ProfileScreen(activity, navigate, rewards).build()
        "wallet" -> wallet()
        "login" -> login()
        "account" -> account()
        "email", "reset" -> email(route == "reset")
        "store" -> store()
        "member" -> member()
        "settings" -> settings()
        "feedback" -> feedback()
        "language" -> language()
        "terms" -> LegalDocuments.page(activity, false, back)
        "privacy" -> LegalDocuments.page(activity, true, back)
        "topup-history" -> uiKit.empty("Top-up history", "ic_empty_topup_history.webp", "No top-up record", back)
        "unlock-history" -> uiKit.empty("Episode unlocking history", "ic_empty_episodes_unlock.webp", "No episode unlocking record", back)
        "bonus-history" -> uiKit.empty("Bonus acquisition history", "ic_empty_bonus_history.webp", "No bonus acquisition record", back)
        "history" -> uiKit.empty("Watch History", "ic_shelf_empty.webp", "No watch history", back)
        "downloads" -> uiKit.empty("My Download", "ic_empty_download.webp", "No downloads yet", back)
        else -> throw IllegalArgumentException("Unknown UI route: $route")
    }

    private fun wallet(): View {
        val page = uiKit.page("My account", back)
        // A dark red-to-ink gradient sits behind the whole scrolling body, not only the header
        // area.
        val body = uiKit.column().apply { background = uiKit.gradient(0xFF1D0505.toInt(), uiKit.ink, 0); uiKit.gap(this, 22) }
        val assets = uiKit.row()
        // Two equal-weight columns (weight 1, width 0) split the row evenly. Each shows a label
        // above a fixed " 0" balance with its icon.
        listOf("Coins" to "ic_wallet_coins.png", "Bonus" to "ic_wallet_bonus.png").forEach { (label, image) ->
            val column = uiKit.column().apply { gravity = Gravity.CENTER }
            uiKit.add(column, uiKit.text(label, 12, color = uiKit.gray).apply { gravity = Gravity.CENTER })
            uiKit.gap(column, 8)
            val value = uiKit.row().apply { gravity = Gravity.CENTER }
            value.addView(uiKit.image("reference/$image"), LinearLayout.LayoutParams(uiKit.dp(26), uiKit.dp(26)))
            value.addView(uiKit.text(" 0", 20))
            uiKit.add(column, value)
            assets.addView(column, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        uiKit.add(body, assets); uiKit.gap(body, 24)
        val actions = uiKit.column().apply { uiKit.pad(this, 24, 0) }
        // The Top Up button sits in its own column, so it gets 24dp side padding while the history
        // menu rows below stay full width.
        uiKit.add(actions, uiKit.button("Top Up") { navigate("store") }, 46); uiKit.add(body, actions); uiKit.gap(body, 25)
        uiKit.add(body, uiKit.menu("Top-up history") { navigate("topup-history") })
        uiKit.add(body, uiKit.menu("Episode unlocking history") { navigate("unlock-history") })
        uiKit.add(body, uiKit.menu("Bonus acquisition history") { navigate("bonus-history") })
        val autoplayRow = uiKit.row().apply { setPadding(uiKit.dp(12), 0, uiKit.dp(12), 0) }
        autoplayRow.addView(uiKit.text("Autoplay next video", 12), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The switch reads the "autoplay" preference with a default of true and writes every
        // change straight back with apply. buttonTintList is cleared so the platform tint is not
        // applied to the switch.
        autoplayRow.addView(Switch(activity).apply {
            isChecked = prefs.getBoolean("autoplay", true)
            contentDescription = "Autoplay next video"
            buttonTintList = null
            setOnCheckedChangeListener { _, checked -> prefs.edit().putBoolean("autoplay", checked).apply() }
        })
        // The scroll view gets weight 1 inside the page, so it fills whatever height the page
        // header leaves.
        uiKit.add(body, autoplayRow, 53); uiKit.add(page, uiKit.scroll(body), 0, 1f); return page
    }

    private fun login(): View {
        // A FrameLayout is used so the header image, its fade overlay, the back button and the
        // scrolling body can stack.
        val page = FrameLayout(activity).apply { setBackgroundColor(uiKit.ink) }
        page.addView(uiKit.image("brand/login-header.webp").apply { scaleType = ImageView.ScaleType.CENTER_CROP }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, uiKit.dp(330), Gravity.TOP))
        // The overlay is 10dp taller than the 330dp header image. It fades from mostly transparent
        // to the page ink color, so the image blends into the background.
        page.addView(View(activity).apply { background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x22050505, 0x33050505, uiKit.ink)) }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, uiKit.dp(340), Gravity.TOP))
        page.addView(uiKit.back(back), FrameLayout.LayoutParams(uiKit.dp(48), uiKit.dp(48), Gravity.TOP))
        // The top padding of 64dp is replaced by the insets listener below with status-bar height
        // plus 64dp.
        val body = uiKit.column().apply { setPadding(uiKit.dp(28), uiKit.dp(64), uiKit.dp(28), uiKit.dp(28)); gravity = Gravity.CENTER_HORIZONTAL }
        body.addView(uiKit.appIcon(), LinearLayout.LayoutParams(uiKit.dp(72), uiKit.dp(72))); uiKit.gap(body, 14)
        uiKit.add(body, uiKit.text(activity.getString(R.string.app_name), 24, bold = true).apply { gravity = Gravity.CENTER; maxLines = 2 }); uiKit.gap(body, 10)
        uiKit.add(body, uiKit.text("Welcome to ${activity.getString(R.string.app_name)}!", 15).apply { gravity = Gravity.CENTER; maxLines = 3 }); uiKit.gap(body, 48)
        // The weighted Space takes any spare height in the body, pushing the sign-in buttons and
        // legal text toward the bottom.
        body.addView(Space(activity), LinearLayout.LayoutParams(1, 0, 1f))
        // The Google button is a FrameLayout, so the logo can sit at the start while the label
        // stays centered. Its ripple foreground comes from the theme's selectableItemBackground,
        // and clipToOutline keeps the ripple inside the rounded shape.
        val google = FrameLayout(activity).apply {
            minimumHeight = uiKit.dp(54)
            background = uiKit.shape(Color.WHITE, 28, 0xFFDADCE0.toInt())
            clipToOutline = true
            contentDescription = AppLanguage.t("Sign in with Google")
            isFocusable = true
            val attributes = activity.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
            foreground = attributes.getDrawable(0)
            // The TypedArray is recycled after reading the single attribute, as the API requires.
            attributes.recycle()
            setOnClickListener { notice("Sign in with Google", "This is a UI preview. No account will be connected.") }
        }
        // The logo and label are hidden from accessibility, so a screen reader announces only the
        // container's description.
        google.addView(uiKit.image("reference/ic_google.webp").apply { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, FrameLayout.LayoutParams(uiKit.dp(22), uiKit.dp(22), Gravity.START or Gravity.CENTER_VERTICAL).apply { marginStart = uiKit.dp(20) })
        google.addView(uiKit.text("Sign in with Google", 15, true, 0xFF1F1F1F.toInt()).apply {
            gravity = Gravity.CENTER
            maxLines = 2
            setPadding(0, uiKit.dp(12), 0, uiKit.dp(12))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply { marginStart = uiKit.dp(54); marginEnd = uiKit.dp(54) })
        // The Facebook and email buttons appear only when ProductFeatures.alternativeLoginEnabled
        // is set. Otherwise Google is the only sign-in option.
        uiKit.add(body, google); if (ProductFeatures.alternativeLoginEnabled) {
            uiKit.gap(body, 14); uiKit.add(body, uiKit.button("f      Sign in with Facebook", 0xFF4067B2.toInt()) { notice("Sign in with Facebook", "This is a UI preview. No account will be connected.") }, 52)
            uiKit.gap(body, 10); uiKit.add(body, uiKit.button("Sign in with Email", 0) { navigate("email") }, 48)
        }; uiKit.gap(body, 28)
        uiKit.add(body, uiKit.text("If you continue, we will assume you have read and agreed to the User Agreement and Privacy Policy", 11, color = uiKit.gray).apply { gravity = Gravity.CENTER })
        uiKit.gap(body, 4)
        val links = uiKit.row().apply { gravity = Gravity.CENTER }
        // Each link gets half the row, a 44dp minimum height and underlined text, and opens the
        // matching legal route.
        listOf("User Agreement" to "terms", "Privacy Policy" to "privacy").forEach { (label, route) ->
            links.addView(uiKit.text(label, 12, color = uiKit.gray).apply { gravity = Gravity.CENTER; minimumHeight = uiKit.dp(44); isFocusable = true; maxLines = 3; setPadding(uiKit.dp(6), uiKit.dp(8), uiKit.dp(6), uiKit.dp(8)); paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG; setOnClickListener { navigate(route) } }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        uiKit.add(body, links)
        // The scroll view is added last, at index 3. The back button, added third, is therefore
        // child 2, and the next line depends on that order.
        page.addView(uiKit.scroll(body), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Keep the back button above the scrolling content.
        val backButton = page.getChildAt(2)
        // The back button is moved to the end of the child list so it draws above the scroll view
        // and takes touches first.
        backButton.bringToFront()
        // Status-bar and cutout insets are applied only to the body's top padding and the back
        // button's top margin. The header image still draws under the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(page) { _, insets ->
            val safe = insets.getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout())
            body.setPadding(uiKit.dp(28), safe.top + uiKit.dp(64), uiKit.dp(28), uiKit.dp(28))
            (backButton.layoutParams as FrameLayout.LayoutParams).apply { if (topMargin != safe.top + uiKit.dp(4)) { topMargin = safe.top + uiKit.dp(4); backButton.layoutParams = this } }
            insets
        }
        // Asks the system to dispatch insets, so the listener runs for the first layout and not
        // only after a later change.
        page.requestApplyInsets()
        return page
    }

    /**
     * In reset mode the password section is not built at all, and password stays null.
     */
    private fun email(reset: Boolean): View {
        val page = uiKit.page(if (reset) "Recover password" else "Sign up or sign in", back)
        val body = uiKit.column().apply { uiKit.pad(this, 12, 31) }
        uiKit.add(body, uiKit.text("EMAIL", 12)); uiKit.gap(body, 8)
        val email = EditText(activity).apply {
            hint = AppLanguage.t("Example@ email.com")
            textSize = 13f
            setTextColor(Color.WHITE)
            setHintTextColor(uiKit.gray)
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            background = uiKit.shape(0xFF303030.toInt(), 25)
            setPadding(uiKit.dp(12), 0, uiKit.dp(12), 0)
            // Autofill is excluded only on API 26 and later, where the importantForAutofill
            // property exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
        uiKit.add(body, email, 46); uiKit.gap(body, 30)
        var password: EditText? = null
        if (!reset) {
            uiKit.add(body, uiKit.text("PASSWORD", 12)); uiKit.gap(body, 8)
            val row = uiKit.row().apply { background = uiKit.shape(0xFF303030.toInt(), 25) }
            val field = EditText(activity).apply {
                hint = AppLanguage.t("Password")
                textSize = 13f
                setTextColor(Color.WHITE)
                setHintTextColor(uiKit.gray)
                isSingleLine = true
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                background = null
                setPadding(uiKit.dp(12), 0, 0, 0)
                // The password text is not saved into instance state, so it is not restored when
                // the view is recreated.
                isSaveEnabled = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            }
            password = field
            row.addView(field, LinearLayout.LayoutParams(0, uiKit.dp(46), 1f))
            val toggle = uiKit.text("◉", 18, color = uiKit.gray).apply {
                gravity = Gravity.CENTER
                contentDescription = "Show password"
                // The toggle decides visibility by comparing inputType to the exact password
                // combination. Setting a new inputType can move the cursor, so the selection is
                // put back at the end of the text.
                setOnClickListener {
                    val hidden = field.inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    field.inputType = if (hidden) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_NORMAL else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    field.setSelection(field.length())
                    contentDescription = if (hidden) "Hide password" else "Show password"
                }
            }
            row.addView(toggle, LinearLayout.LayoutParams(uiKit.dp(46), uiKit.dp(46)))
            uiKit.add(body, row); uiKit.gap(body, 38)
            uiKit.add(body, uiKit.text("Forgot your password ?", 13, color = uiKit.gray).apply { gravity = Gravity.CENTER; setOnClickListener { navigate("reset") } })
        }
        uiKit.add(body, Space(activity), 0, 1f)
        uiKit.add(body, uiKit.button(if (reset) "Reset password" else "Sign in") {
            // Checks run in order: empty email, malformed email, then reset mode, then empty
            // password. Reset returns before the password check, so password!! is reached only
            // when the password field was created.
            when {
                email.text.isBlank() -> { email.error = AppLanguage.t("Please enter your email"); email.requestFocus() }
                !Patterns.EMAIL_ADDRESS.matcher(email.text).matches() -> { email.error = AppLanguage.t("Please enter a valid email address"); email.requestFocus() }
                reset -> notice("Reset password", "This is a UI preview. No request was sent.")
                password!!.text.isBlank() -> { password!!.error = AppLanguage.t("Please enter your password"); password!!.requestFocus() }
                else -> notice("Sign in", "This is a UI preview. No request was sent.")
            }
        }, 46); uiKit.gap(body, 18)
        uiKit.add(page, uiKit.scroll(body), 0, 1f); return page
    }

    private fun settings(): View {
        val page = uiKit.page("Setting", back)
        // Adds the size of every regular file under the app cache directory to
        // RemoteImages.sizeBytes(). It then divides by 1_048_576 and shows two decimals, so
        // 3_145_728 bytes gives "3.00 MB".
        fun cacheLabel(): String {
            val bytes = activity.cacheDir.walkTopDown().filter { it.isFile }.sumOf { it.length() } + RemoteImages.sizeBytes()
            return String.format(Locale.ENGLISH, "%.2f MB", bytes / 1_048_576.0)
        }
        // The Account Management row is dropped unless ProductFeatures.loginEnabled is set. Only
        // the Language row shows a subtitle, the current language name.
        listOf(Triple("Language", AppLanguage.name(), "language"), Triple("User Agreement", "", "terms"), Triple("Privacy Policy", "", "privacy"), Triple("Notification", "", "notifications"), Triple("Account Management", "", "account")).filter { ProductFeatures.loginEnabled || it.third != "account" }.forEach { (title, subtitle, route) ->
            uiKit.add(page, uiKit.menu(title, subtitle) { navigate(route) })
        }; lateinit var cacheRow: View; cacheRow = uiKit.menu("Clear the cache", cacheLabel(), arrow = false) {
            // cacheRow is lateinit because the click handler must refer to the row it belongs to.
            // The label is computed once at build time and again after clearing.
            confirm("Clear the cache", "Are you sure you want to clear the cache?", "Clear") {
                // Clears RemoteImages, then deletes each entry inside the cache directory but not
                // the directory itself. The row's second child is checked to be a TextView before
                // its size label is refreshed.
                RemoteImages.clear(); activity.cacheDir.listFiles()?.forEach(File::deleteRecursively); (cacheRow as LinearLayout).getChildAt(1).let { if (it is TextView) it.text = cacheLabel() }; notice("Clear the cache", "Cache cleared.")
            }
        }; uiKit.add(page, cacheRow); return page
    }

    private fun language(): View {
        val page = uiKit.page("Language", back)
        // selected holds the pending choice. AppLanguage.selection is the applied one, and the two
        // are compared to decide whether Select is enabled.
        val body = uiKit.column(); var selected = AppLanguage.selection
        // The button is added before the first render, and render sets its real enabled state and
        // colors. The click casts the activity to MainActivity and applies the pending code.
        val selectButton = uiKit.button("Select") { (activity as MainActivity).applyLanguage(selected) }.apply { isEnabled = false }
        uiKit.add(page, uiKit.scroll(body), 0, 1f)
        uiKit.add(page, uiKit.column().apply { uiKit.pad(this, 24, 16); uiKit.add(this, selectButton, 52) })

        // Rebuilds the whole list on every tap, so the check marks and selected flags always match
        // selected. A "system" choice is prepended to AppLanguage.choices.
        fun render() {
            body.removeAllViews()
            uiKit.add(body, uiKit.text(
                "Changing language restarts the app from the launch screen. Your saved list and viewing progress are kept.",
                12,
                color = uiKit.gray,
            ).apply { setPadding(uiKit.dp(16), uiKit.dp(12), uiKit.dp(16), uiKit.dp(16)) })
            (listOf(AppLanguage.Choice("system", AppLanguage.t("Follow device language"))) + AppLanguage.choices).forEach { choice ->
                uiKit.add(body, uiKit.row().apply {
                    minimumHeight = uiKit.dp(54)
                    setPadding(uiKit.dp(16), uiKit.dp(8), uiKit.dp(16), uiKit.dp(8))
                    contentDescription = choice.name
                    isSelected = selected == choice.code
                    addView(uiKit.content(choice.name, 14), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    addView(uiKit.text(if (selected == choice.code) "✓" else "○", 18, bold = true,
                        color = if (selected == choice.code) uiKit.pink else uiKit.gray))
                    setOnClickListener { selected = choice.code; render() }
                })
                uiKit.divider(body)
            }
            // Select is enabled only when the pending code differs from the applied one. Choosing
            // the current language again disables it.
            selectButton.isEnabled = selected != AppLanguage.selection
            selectButton.background = uiKit.shape(if (selectButton.isEnabled) uiKit.pink else 0xFF303030.toInt(), 28)
            selectButton.setTextColor(if (selectButton.isEnabled) Color.WHITE else uiKit.gray)
        }
        render()
        return page
    }

    private fun account(): View {
        val page = uiKit.page("Account Management", back)
        // Lists three providers when alternative login is enabled and only Google otherwise. Email
        // rows open the email form, and the others go to the login page.
        val providers = if (ProductFeatures.alternativeLoginEnabled) {
            listOf("Email", "Facebook", "Google")
        } else {
            listOf("Google")
        }
        providers.forEach { provider ->
            uiKit.add(page, uiKit.menu(provider, "Not linked") { navigate(if (provider == "Email") "email" else "login") })
        }
        // The Space takes the leftover height, so the cancellation button sits at the bottom of
        // the page. Confirming shows only a preview notice.
        uiKit.add(page, Space(activity), 0, 1f); uiKit.add(page, uiKit.column().apply { uiKit.pad(this, 24, 16); uiKit.add(this, uiKit.outlineButton("Account cancellation") { confirm("Account cancellation", "Are you sure you want to cancel your account?", "Continue") { notice("Account cancellation", "This is a UI preview. No account was deleted.") } }) }); return page
    }

    private fun store(): View {
        // Every pack field is display text, so no amounts or prices are calculated.
        data class Pack(val coins: String, val bonus: String, val rate: String, val price: String)

        val page = uiKit.page("STORE", back, "Restore") { notice("Restore", "No purchase records found.") }
        val body = uiKit.column().apply { uiKit.pad(this, 12, 12) }
        uiKit.add(body, uiKit.text("TOP UP  1 Coin=1 Bonus", 12, bold = true, color = uiKit.gray)); uiKit.gap(body, 6)
        // Adds one VIP card to body, and tapping it opens the coupon sheet. An empty extra skips
        // that line, but the 4dp gap after it is added either way.
        fun vip(title: String, price: String, subtitle: String, extra: String) {
            uiKit.add(body, uiKit.column().apply {
                setPadding(uiKit.dp(15), uiKit.dp(12), uiKit.dp(15), uiKit.dp(12)); background = uiKit.gradient(0xFF39342C.toInt(), 0xFF211C18.toInt(), 9); setOnClickListener { coupon() }
                uiKit.add(this, uiKit.text(title, 16, bold = true, color = uiKit.gold)); uiKit.gap(this, 4)
                uiKit.add(this, uiKit.text(price, 20, bold = true, color = uiKit.gold)); uiKit.gap(this, 4)
                uiKit.add(this, uiKit.text(subtitle, 12, color = 0xFF402A10.toInt()).apply { background = uiKit.shape(0xFFFFD776.toInt(), 2); setPadding(uiKit.dp(4), uiKit.dp(3), uiKit.dp(4), uiKit.dp(3)) })
                uiKit.gap(this, 7)
                if (extra.isNotEmpty()) uiKit.add(this, uiKit.text(extra, 11, color = 0xFFB0A389.toInt())); uiKit.gap(this, 4)
                uiKit.add(this, uiKit.text("Auto renew · Cancel anytime", 10, color = 0xFFB0A389.toInt()))
            }); uiKit.gap(body, 14)
        }
        // chunked(2) turns the four packs into two rows of two. The first card in each row gets a
        // 10dp end margin. The "700" pack is drawn with a pink border and a darker fill.
        listOf(Pack("200", "400", "+200% Bonus", "\$1.99"), Pack("700", "70", "+10% Bonus", "\$6.99"), Pack("1300", "299", "+23% Bonus", "\$12.99"), Pack("2500", "1000", "+40% Bonus", "\$24.99")).chunked(2).forEach { coins ->
            uiKit.add(body, uiKit.row().apply { coins.forEachIndexed { index, pack -> addView(uiKit.column().apply { background = uiKit.shape(if (pack.coins == "700") 0xFF160608.toInt() else 0xFF171717.toInt(), 9, if (pack.coins == "700") uiKit.pink else 0xFF444444.toInt()); setOnClickListener { notice("Top Up", "This is a UI preview. No purchase will be made.") }; uiKit.add(this, uiKit.text(pack.rate, 9, color = Color.WHITE).apply { gravity = Gravity.END; background = uiKit.shape(uiKit.pink, 6); setPadding(uiKit.dp(4), uiKit.dp(1), uiKit.dp(4), uiKit.dp(1)) }); uiKit.gap(this, 3); uiKit.add(this, uiKit.text("${pack.coins} Coins", 18, bold = true).apply { gravity = Gravity.CENTER }); uiKit.add(this, uiKit.text("+${pack.bonus} Bonus", 12, color = uiKit.gray).apply { gravity = Gravity.CENTER }); uiKit.gap(this, 7); uiKit.add(this, uiKit.text(pack.price, 13, bold = true).apply { gravity = Gravity.CENTER; background = uiKit.shape(0xFF242424.toInt(), 6); setPadding(0, uiKit.dp(6), 0, uiKit.dp(6)) }) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { if (index == 0) marginEnd = uiKit.dp(10) }) } }); uiKit.gap(body, 10)
        }
        // The weekly card shows its introductory and renewal prices. The yearly card passes an
        // empty extra, so it has no extra line.
        vip("Weekly VIP", "\$8.99", "Unlock all series for 1 week", "\$8.99/w for 3 weeks, then \$12.99/w"); vip("Yearly VIP", "\$119.99/y", "Unlock all series for 1 year", "")
        uiKit.add(body, uiKit.text("Need help? Please visit our Q&A.", 11, color = uiKit.gray).apply { gravity = Gravity.CENTER; setPadding(0, uiKit.dp(12), 0, uiKit.dp(12)); setOnClickListener { notice("Q&A", "Subscriptions and purchases are represented as UI samples only.") } }); uiKit.gap(body, 45); uiKit.add(body, uiKit.text("Tips:", 12, bold = true, color = uiKit.gray)); uiKit.gap(body, 10); uiKit.add(body, uiKit.text("Subscriptions and purchases are represented as UI samples only.", 10, color = uiKit.gray))
        uiKit.add(page, uiKit.scroll(body), 0, 1f); return page
    }

    private fun member(): View {
        val page = uiKit.page("VIP", back, "Restore") { notice("Restore", "No purchase records found.") }
        val body = uiKit.column().apply { uiKit.pad(this, 12, 20) }
        uiKit.add(body, uiKit.text("All dramas for free", 27, bold = true, color = uiKit.gold).apply { gravity = Gravity.CENTER }); uiKit.gap(body, 20)
        uiKit.add(body, uiKit.row().apply {
            // Four equal-weight columns, each with a 42dp icon above a gold label.
            listOf("ic_vip_no_ads.webp" to "No Ads", "ic_vip_download.webp" to "Download", "ic_vip_1080.webp" to "1080p quality", "ic_vip_daily_points.webp" to "Daily rewards").forEach { (file, label) ->
                addView(uiKit.column().apply { uiKit.add(this, uiKit.image("reference/$file"), 42); uiKit.gap(this, 8); uiKit.add(this, uiKit.text(label, 10, color = uiKit.gold).apply { gravity = Gravity.CENTER }) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        })
        uiKit.gap(body, 24)
        // Both plan cards, like the Continue button below, open the coupon sheet rather than a
        // purchase.
        listOf("Weekly VIP" to "\$8.99", "Yearly VIP" to "\$119.99").forEach { (title, price) ->
            uiKit.add(body, uiKit.column().apply { background = uiKit.gradient(0xFF41382B.toInt(), 0xFF211B13.toInt()); setPadding(uiKit.dp(18), uiKit.dp(18), uiKit.dp(18), uiKit.dp(18)); setOnClickListener { coupon() }; uiKit.add(this, uiKit.text(title, 19, bold = true, color = uiKit.gold)); uiKit.gap(this, 8); uiKit.add(this, uiKit.text(price, 24, bold = true, color = uiKit.gold)); uiKit.gap(this, 10); uiKit.add(this, uiKit.text("Unlock all series · Cancel anytime", 12, color = uiKit.gray)) }); uiKit.gap(body, 12)
        }
        uiKit.add(body, uiKit.button("Continue") { coupon() }); uiKit.add(page, uiKit.scroll(body), 0, 1f); return page
    }

    private fun feedback(): View {
        val page = uiKit.page("Feedback", back)
        val body = uiKit.column().apply { uiKit.pad(this, 12, 16) }
        uiKit.add(body, uiKit.text("How can we help you?", 17, bold = true)); uiKit.gap(body, 20)
        // The first entry is the prompt text itself, and every entry is passed through
        // AppLanguage.t.
        val category = Spinner(activity).apply { adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, listOf("Select a category", "Playback issue", "Payment issue", "Account issue", "Other").map { AppLanguage.t(it) }) }
        uiKit.add(body, category, 48); uiKit.gap(body, 12)
        val description = EditText(activity).apply { hint = AppLanguage.t("Please describe your problem"); gravity = Gravity.TOP; setTextColor(Color.WHITE); setHintTextColor(uiKit.gray); textSize = 12f; background = uiKit.shape(uiKit.panel); setPadding(uiKit.dp(12), uiKit.dp(12), uiKit.dp(12), uiKit.dp(12)) }
        uiKit.add(body, description, 170); uiKit.gap(body, 20); val email = EditText(activity).apply { hint = AppLanguage.t("Email (optional)"); setTextColor(Color.WHITE); setHintTextColor(uiKit.gray); textSize = 12f; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; isSingleLine = true; background = uiKit.shape(uiKit.panel); setPadding(uiKit.dp(12), 0, uiKit.dp(12), 0) }; uiKit.add(body, email, 48)
        // Only the description is required. The category and the optional email are not validated
        // before the preview notice.
        uiKit.gap(body, 28); uiKit.add(body, uiKit.button("Submit") { if (description.text.isBlank()) description.error = AppLanguage.t("Please describe your problem") else notice("Feedback", "This is a UI preview. No feedback was sent.") })
        uiKit.add(page, uiKit.scroll(body), 0, 1f); return page
    }

    /**
     * Shows a centered single-button message. Because it goes through present, any open dialog,
     * including the coupon sheet, is closed first.
     */
    fun notice(title: String, message: String) {
        val sheet = uiKit.column().apply { setPadding(uiKit.dp(24), uiKit.dp(22), uiKit.dp(24), uiKit.dp(20)); background = uiKit.shape(0xFF242124.toInt(), 18) }
        uiKit.add(sheet, uiKit.text(title, 18, bold = true).apply { gravity = Gravity.CENTER }); uiKit.gap(sheet, 14)
        uiKit.add(sheet, uiKit.text(message, 13, color = uiKit.gray).apply { gravity = Gravity.CENTER }); uiKit.gap(sheet, 22); uiKit.add(sheet, uiKit.button("OK") { close() })
        present(sheet, false)
    }

    private fun confirm(title: String, message: String, action: String, perform: () -> Unit) {
        val sheet = uiKit.column().apply { setPadding(uiKit.dp(24), uiKit.dp(22), uiKit.dp(24), uiKit.dp(20)); background = uiKit.shape(uiKit.panel, 18) }
        uiKit.add(sheet, uiKit.text(title, 18, bold = true).apply { gravity = Gravity.CENTER }); uiKit.gap(sheet, 14)
        // The action closes this dialog before running perform, so perform can open its own notice
        // without meeting a stale activeDialog.
        uiKit.add(sheet, uiKit.text(message, 13, color = uiKit.gray).apply { gravity = Gravity.CENTER }); uiKit.gap(sheet, 22); uiKit.add(sheet, uiKit.button(action) { close(); perform() })
        uiKit.gap(sheet, 12); uiKit.add(sheet, uiKit.outlineButton("Cancel") { close() })
        present(sheet, false)
    }

    /**
     * close() runs first, so at most one dialog from this class is open. Bottom sheets span the
     * full width. Centered dialogs are the screen width minus 48dp.
     */
    private fun present(sheet: View, fromBottom: Boolean, slow: Boolean = false) {
        close()
        // Window flags are set before show, while gravity and layout size are set after it, once
        // the window has been displayed with its content.
        Dialog(activity).also { dialog ->
            dialog.setContentView(sheet)
            dialog.window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                setDimAmount(0.65f)
            }
            dialog.show()
            // ScrollChrome is attached to the dialog's decor view after show, once the window has
            // a decor view.
            dialog.window?.decorView?.let(ScrollChrome::attach)
            dialog.window?.apply {
                setGravity(if (fromBottom) Gravity.BOTTOM else Gravity.CENTER)
                setLayout(
                    if (fromBottom) ViewGroup.LayoutParams.MATCH_PARENT else activity.resources.displayMetrics.widthPixels - uiKit.dp(48),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            }
            // The sheet starts transparent and fades in. Normal sheets also slide up 24dp from the
            // bottom or 8dp when centered over 220 ms. A slow sheet only fades, over 300 ms.
            sheet.alpha = 0f
            sheet.translationY = if (slow) 0f else uiKit.dp(if (fromBottom) 24 else 8).toFloat()
            sheet.animate().alpha(1f).translationY(0f).setDuration(if (slow) 300 else 220).start()
            // The dialog is recorded only after it is shown. The next close or present then
            // dismisses this one.
            activeDialog = dialog
            // Any dismissal, including a back press or a tap outside, stops the countdown and
            // drops the digit views, so resume will not restart it.
            dialog.setOnDismissListener {
                pause()
                couponDigits = null
            }
        }
    }

    /**
     * Builds the discount bottom sheet and starts a five-minute countdown. present calls close,
     * which clears couponDigits, so the digits and the deadline are assigned only after present
     * returns, and resume then finds the dialog showing.
     */
    fun coupon() {
        val page = FrameLayout(activity).apply { background = uiKit.gradient(0xFF1C1803.toInt(), 0xFF201000.toInt(), 24) }
        val body = uiKit.column().apply { gravity = Gravity.CENTER_HORIZONTAL; setPadding(uiKit.dp(27), uiKit.dp(16), uiKit.dp(27), uiKit.dp(20)) }
        uiKit.add(body, uiKit.image("reference/ic_coupon_discount_top_label.webp", "Crown"), 62); uiKit.gap(body, 8)
        uiKit.add(body, uiKit.text("Congratulations", 23, bold = true, color = 0xFFFFC400.toInt()).apply { gravity = Gravity.CENTER }); uiKit.gap(body, 9)
        uiKit.add(body, uiKit.text("Coupon for a weekly VIP's first 3 weeks", 12, color = uiKit.gray).apply { gravity = Gravity.CENTER }); uiKit.gap(body, 23)
        uiKit.add(body, FrameLayout(activity).apply {
            addView(uiKit.image("reference/ic_coupon_discount_off_bg.webp"), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(uiKit.text("31% OFF", 31, bold = true).apply { gravity = Gravity.CENTER }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }, 88); uiKit.gap(body, 4)
        uiKit.add(body, uiKit.text("\$12.99   →   \$8.99", 20, bold = true, color = uiKit.gold).apply { gravity = Gravity.CENTER; background = uiKit.shape(0xFF201C16.toInt(), 16, 0xFF3C372C.toInt()) }, 46); uiKit.gap(body, 24)
        uiKit.add(body, uiKit.text("Limited time", 12, color = uiKit.gray)); uiKit.gap(body, 5)
        val digits = mutableListOf<TextView>()
        uiKit.add(body, uiKit.row().apply {
            gravity = Gravity.CENTER
            // Six digit cells are laid out as MM:SS:CC. A colon is inserted before index 2 and
            // index 4, and even-index cells get a 4dp gap before their pair partner.
            repeat(6) { index ->
                if (index == 2 || index == 4) addView(uiKit.text(":", 12, color = uiKit.gold).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(uiKit.dp(12), uiKit.dp(23)))
                val digit = uiKit.text("0", 12, color = uiKit.gold).apply {
                    gravity = Gravity.CENTER
                    background = uiKit.shape(0xFF342717.toInt(), 3)
                    contentDescription = "Countdown digit ${index + 1}"
                }
                digits += digit
                addView(digit, LinearLayout.LayoutParams(uiKit.dp(23), uiKit.dp(23)).apply { if (index % 2 == 0) marginEnd = uiKit.dp(4) })
            }
        }, 23); uiKit.gap(body, 16)
        // The claim button closes the coupon and then opens a notice. Its background is replaced
        // with the drawable taken from a coupon image view.
        uiKit.add(body, uiKit.button("Claim My Discount") { close(); notice("Weekly VIP", "This is a UI preview. No purchase will be made.") }.apply { background = uiKit.image("reference/ic_coupon_discount_btn.png").drawable }, 55)
        page.addView(body, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The top artwork is added after the body, so it draws over the body's upper area. It is
        // set not clickable so touches are not consumed there.
        page.addView(uiKit.image("reference/ic_member_discount_claim_top_bg.png").apply { isClickable = false }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, uiKit.dp(110), Gravity.TOP))
        page.addView(uiKit.text("×", 24, color = uiKit.gray).apply { gravity = Gravity.CENTER; contentDescription = "Close discount"; setOnClickListener { close() } }, FrameLayout.LayoutParams(uiKit.dp(42), uiKit.dp(42), Gravity.TOP or Gravity.END))
        // The deadline is 300_000 ms, which is five minutes on the elapsed-realtime clock. The
        // countdown therefore starts at "050000".
        present(page, fromBottom = true, slow = true); couponDigits = digits; couponDeadline = SystemClock.elapsedRealtime() + 300_000; resume()
    }
}
