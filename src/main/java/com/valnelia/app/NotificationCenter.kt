/*
 * Manages the app's notification state and posts episode-update notifications. It keeps an opt-in
 * flag, per-channel switches and a short list of handled event ids in a private preferences file,
 * and combines them with the system permission and each channel's importance. On Android O and
 * later a channel must exist before it can count as enabled, so post calls channels first and only
 * then checks the updates channel. The result of the latest post attempt is held only in memory in
 * lastPost and is reported with the current flags by evidence. The activities channel is offered
 * only while ProductFeatures.monetizationEnabled is true.
 */
package com.valnelia.app

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object NotificationCenter {
    const val UPDATES = "episode_updates"
    const val ACTIVITIES = "activities"
    
    /**
     * A getter rather than a stored list, so each call reflects the current value of the
     * monetization flag.
     */
    private val ids: List<String>
        get() = buildList {
            add(UPDATES)
            if (ProductFeatures.monetizationEnabled) add(ACTIVITIES)
        }
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("notifications", Context.MODE_PRIVATE)
    private fun manager(c: Context): NotificationManager = c.getSystemService(NotificationManager::class.java)!!
    private var lastPost = JSONObject()

    /**
     * Creating a channel whose id already exists does not reset a user's importance choice, so
     * this can be called repeatedly.
     */
    fun channels(c: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ids.forEach {
                manager(c).createNotificationChannel(
                    NotificationChannel(
                        it,
                        AppLanguage.t(if (it == UPDATES) "Chapters Updated" else "Activities Push"),
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                )
            }
            // When monetization is off, notifications still showing on the activities channel are
            // cancelled, but the channel itself is left in place.
            if (!ProductFeatures.monetizationEnabled) {
                manager(c).activeNotifications.filter { it.notification.channelId == ACTIVITIES }
                    .forEach { manager(c).cancel(it.id) }
            }
        }
    }

    /**
     * Requires the app-level system switch and, from Android 13, the runtime POST_NOTIFICATIONS
     * grant; on older versions the grant check is skipped.
     */
    fun permitted(c: Context) = NotificationManagerCompat.from(c).areNotificationsEnabled() &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
    
    /**
     * Defaults to false, so nothing is posted until setEnabled(c, true) has stored the opt-in.
     */
    fun desired(c: Context) = prefs(c).getBoolean("enabled", false)
    fun enabled(c: Context) = desired(c) && permitted(c)
    /**
     * The per-channel preference defaults to true. On O and later, a channel that does not exist
     * yet yields null, and null == true is false, so the channel counts as disabled until channels
     * has run.
     */
    fun channelEnabled(c: Context, id: String) = enabled(c) && prefs(c).getBoolean(id, true) &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manager(c).getNotificationChannel(id)
            ?.let { it.importance != NotificationManager.IMPORTANCE_NONE } == true)

    fun setEnabled(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean("enabled", on).apply()
        // Turning on recreates the channels, while turning off cancels every notification this app
        // has showing.
        if (on) channels(c) else manager(c).cancelAll()
    }

    fun setChannel(c: Context, id: String, on: Boolean) {
        prefs(c).edit().putBoolean(id, on).apply()
        // Before O notifications have no channel, so switching off any channel cancels all active
        // notifications.
        if (!on) manager(c).activeNotifications.filter { Build.VERSION.SDK_INT < Build.VERSION_CODES.O || it.notification.channelId == id }
            .forEach { manager(c).cancel(it.id) }
    }

    fun wasHandled(c: Context, event: String): Boolean {
        val array = JSONArray(prefs(c).getString("handled_events", "[]"))
        // Linear scan over at most 32 stored ids.
        return (0 until array.length()).any { array.optString(it) == event }
    }

    // Keeps at most 32 recent event ids, with the given one last.
    fun markHandled(c: Context, event: String) {
        val current = JSONArray(prefs(c).getString("handled_events", "[]"))
        // The event is removed first so it is never stored twice and moves to the end. For
        // example, with 32 ids stored and a new event, takeLast(31) drops the oldest and the new
        // id is appended.
        val values = (0 until current.length()).map { current.optString(it) }.filter { it != event }
        prefs(c).edit().putString("handled_events", JSONArray(values.takeLast(31) + event).toString()).apply()
    }

    fun asked(c: Context) = prefs(c).getBoolean("asked", false)
    fun markAsked(c: Context) = prefs(c).edit().putBoolean("asked", true).apply()

    /**
     * Opens the channel page only when an id is given on O or later; otherwise it opens the app's
     * notification page. If that launch throws, it falls back to the app details page.
     */
    fun settings(activity: Activity, id: String? = null) {
        val intent = if (id != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, id)
        } else {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        }
        
        runCatching { activity.startActivity(intent) }.onFailure {
            activity.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${activity.packageName}")
                )
            )
        }
    }

    fun post(c: Context, drama: Drama, episode: Int): Boolean {
        if (!enabled(c)) return false
        // Ensures the channel exists before channelEnabled queries it.
        channels(c)
        if (!channelEnabled(c, UPDATES)) return false
        
        val eventId = UUID.randomUUID().toString()
        // The action includes the drama id and episode because extras are ignored when matching
        // PendingIntents, so each episode gets its own intent.
        val intent = Intent(c, MainActivity::class.java)
            .setAction("${c.packageName}.EPISODE.${drama.id}.$episode")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("notification_vid", drama.id)
            .putExtra("notification_episode", episode)
            .putExtra("notification_event", eventId)
            
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so a repost of the
        // same episode carries the new event id.
        val pending = PendingIntent.getActivity(
            c,
            "${drama.id}:$episode".hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        val notification = NotificationCompat.Builder(c, UPDATES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(AppLanguage.t("Chapters Updated"))
            .setContentText("${drama.title} · EP.$episode")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("${drama.title} · EP.$episode")
            )
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
            
        // A thrown exception, such as a SecurityException, is turned into false instead of
        // crashing.
        val posted = runCatching {
            // The notification id is the same hash as the request code, so posting the same drama
            // and episode again replaces the existing notification.
            manager(c).notify("${drama.id}:$episode".hashCode(), notification)
        }.isSuccess
        
        // Updated only when the early checks pass; a rejected call leaves the previous record in
        // place.
        lastPost = JSONObject()
            .put("event", eventId)
            .put("vid", drama.id)
            .put("episode", episode)
            .put("posted", posted)
            
        return posted
    }

    /**
     * A snapshot of the current notification state, built from live checks plus the last in-memory
     * post record.
     */
    fun evidence(c: Context) = JSONObject()
        .put("lastPost", lastPost)
        .put("permission", permitted(c))
        .put("desired", desired(c))
        .put("enabled", enabled(c))
        .put("updates", channelEnabled(c, UPDATES))
        .put("activities", ProductFeatures.monetizationEnabled && channelEnabled(c, ACTIVITIES))
        .put("active", manager(c).activeNotifications.size)
}
