/*
 * Builds a settings page that shows whether notifications are on and lets the user switch them and
 * each channel, redrawing every row from NotificationCenter after each change. build creates the
 * page and a scrolling column and then calls refresh; until build has run, body is null and
 * refresh does nothing. Turning the master switch on is handed to the caller's enable callback,
 * whereas turning it off is done here directly. Each switch row comes from the private
 * LinearLayout.toggle extension, whose listener saves the change and then calls refresh.
 */
package com.valnelia.app

import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch

class NotificationScreen(
    private val activity: MainActivity,
    private val back: () -> Unit,
    private val enable: () -> Unit
) {
    private val uiKit = UiKit(activity)
    private var body: LinearLayout? = null

    fun build(): View = uiKit.page("Notification", back).also { root ->
        body = uiKit.column().also { uiKit.pad(it, 16, 16) }
        uiKit.add(root, uiKit.scroll(body!!), 0, 1f)
        refresh()
    }

    fun refresh() {
        // Refresh skips a column that is detached but already filled, so late callbacks do not
        // rebuild a page that has left the screen. The first fill from build runs before
        // attachment and is allowed because the column is still empty.
        val column = body?.takeIf { it.isAttachedToWindow || it.childCount == 0 } ?: return
        column.removeAllViews()
        uiKit.add(
            column,
            uiKit.text(
                if (NotificationCenter.enabled(activity)) "Notifications are on"
                else "Notifications are off",
                18,
                true
            )
        )
        uiKit.gap(column, 12)
        uiKit.add(
            column,
            uiKit.text(
                "Notification preferences are saved on this device.",
                13,
                false,
                uiKit.gray
            )
        )
        uiKit.gap(column, 16)
        // Reflects enabled, which needs both the stored opt-in and system permission, so the
        // switch shows off when notifications are blocked even if the user opted in.
        column.toggle(
            "Enable notifications",
            NotificationCenter.enabled(activity)
        ) { on ->
            if (on) {
                enable()
            } else {
                NotificationCenter.setEnabled(activity, false)
            }
        }
        listOf(
            NotificationCenter.UPDATES to "Chapters Updated",
            NotificationCenter.ACTIVITIES to "Activities Push"
        ).filterNot {
            // The activities row is hidden while monetization is off, matching the channels
            // NotificationCenter creates.
            it.first == NotificationCenter.ACTIVITIES && !ProductFeatures.monetizationEnabled
        }.forEach { (id, title) ->
            column.toggle(
                title,
                NotificationCenter.channelEnabled(activity, id),
                NotificationCenter.enabled(activity)
            ) { on ->
                NotificationCenter.setChannel(activity, id, on)
                // The preference saved, but the channel still reads as disabled (for example, its
                // system importance is none), so the user is sent to that channel's system page.
                if (on && !NotificationCenter.channelEnabled(activity, id)) {
                    NotificationCenter.settings(activity, id)
                }
            }
        }
        uiKit.gap(column, 20)
        // Shown only when the system blocks notifications for the app.
        if (!NotificationCenter.permitted(activity)) {
            uiKit.add(
                column,
                uiKit.text(
                    "Notifications are blocked in system settings.",
                    13,
                    false,
                    uiKit.gray
                )
            )
            uiKit.gap(column, 12)
        }
        uiKit.add(
            column,
            uiKit.button("System notification settings") {
                NotificationCenter.settings(activity)
            }
        )
    }

    private fun LinearLayout.toggle(
        title: String,
        checked: Boolean,
        enabled: Boolean = true,
        change: (Boolean) -> Unit
    ) {
        uiKit.row().apply {
            minimumHeight = uiKit.dp(60)
            addView(
                uiKit.text(title, 14).apply {
                    maxLines = 3
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(0, uiKit.dp(8), uiKit.dp(12), uiKit.dp(8))
                },
                LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            )
            addView(
                Switch(activity).apply {
                    // Lets a screen reader name the switch after its row title.
                    contentDescription = AppLanguage.t(title)
                    isChecked = checked
                    isEnabled = enabled
                    setOnCheckedChangeListener { _, selected ->
                        change(selected)
                        // Rebuilds every row, so the switch is replaced by a new one showing the
                        // real state; for example, switching a channel on while it stays blocked
                        // leaves the new switch off.
                        refresh()
                    }
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
            // The finished row is appended to the receiving column and followed by a divider.
            uiKit.add(this@toggle, this)
            uiKit.divider(this@toggle)
        }
    }
}
