/*
 * Loads images from URLs into ImageViews. Downloads and decoding run on a four-thread pool, and
 * decoded bitmaps go into a shared memory cache capped by byte size. load tags the view with its
 * URL and shows a cache hit at once; otherwise it queues the view under that URL, so requests for
 * the same URL share one download. The result is posted to the main looper, and display applies it
 * only to views whose tag still matches.
 */
package com.valnelia.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.LruCache
import android.widget.ImageView
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.math.max

object RemoteImages {
    private val pool = Executors.newFixedThreadPool(4)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The budget is 24 MiB, counted in bitmap bytes through sizeOf.
     */
    private val cache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    private val pending = mutableMapOf<String, MutableList<WeakReference<ImageView>>>()

    fun sizeBytes(): Long = cache.size().toLong()
    fun clear() = cache.evictAll()

    private fun display(view: ImageView, url: String, image: Bitmap?, fromCache: Boolean) {
        // A recycled view may have been rebound to another URL since, so a stale result is
        // dropped.
        if (view.tag != url) return
        val poster = view as? PosterImageView
        poster?.loading(false, image == null)
        if (image == null) return
        view.setImageBitmap(image)
        // Fade in freshly downloaded posters unless system animations are turned off
        if (!fromCache && poster != null && view.isAttachedToWindow &&
            Settings.Global.getFloat(view.context.contentResolver, "animator_duration_scale", 1f) > 0f
        ) {
            view.alpha = 0f
            view.animate().alpha(1f).setDuration(160L).start()
        }
    }

    fun load(view: ImageView, url: String) {
        view.animate().cancel()
        view.alpha = 1f
        view.tag = url
        view.setImageDrawable(null)
        (view as? PosterImageView)?.loading(true)
        cache[url]?.let {
            display(view, url, it, true)
            return
        }
        if (view !is PosterImageView) view.setBackgroundColor(0xFF202020.toInt())

        val waiting = pending[url]
        if (waiting != null) {
            waiting += WeakReference(view)
            return
        }
        pending[url] = mutableListOf(WeakReference(view))

        pool.execute {
            val image = runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 12_000
                    connection.readTimeout = 15_000
                    connection.inputStream.use { stream ->
                        val bytes = stream.readBytes()
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                        var sample = 1
                        // Halves until the longer side fits 900: 3000x2000 tries 1, then 2 (1500),
                        // then stops at 4 (750).
                        while (max(bounds.outWidth, bounds.outHeight) / sample > 900) sample *= 2
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                    }
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()
            // Failures are not cached, so a later load retries.
            if (image != null) cache.put(url, image)
            handler.post {
                // Removing the entry lets the next request start a fresh download; views already
                // collected are skipped.
                val targets = pending.remove(url).orEmpty()
                targets.forEach { reference -> reference.get()?.let { display(it, url, image, false) } }
            }
        }
    }
}
