/*
 * Plays one episode at a time inside a caller-supplied FrameLayout, filling it with a TextureView,
 * a centred message label and a spinner, then fetching the episode through HuntContent and playing
 * its stream with a LicenceExoPlayer. open() builds the views and calls load(). load() stamps a
 * generation number that its episode callback, its timeout and its player listener check, so
 * results from a superseded load, or arriving after release(), are dropped. Progress is saved in
 * LibraryStore under "vid:episode" by a periodic tick and on release, and is reset to 0 when the
 * episode ends. The owner learns of completion through ended and of every visible change through
 * changed.
 */
package com.valnelia.app

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize

import com.zalrolin.daram.vod.LicenceExoPlayer

/**
 * All public state is read by the owner after changed fires; applyState() must be called after
 * changing active, paused, speed or temporarySpeed for the player to follow.
 */
internal class OnlinePlayback(
    private val activity: Activity,
    private val library: LibraryStore,
    private val ended: () -> Unit,
    private val changed: () -> Unit,
) {
    /**
     * The timeout, the buffering debounce and the tick are all posted here, so they run on the
     * main thread alongside the player callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var player: LicenceExoPlayer? = null
    private var host: FrameLayout? = null
    private var texture: TextureView? = null
    private var spinner: ProgressBar? = null
    private var notice: TextView? = null
    private var vid = ""
    var episode = 0; private set
    var active = false
    var paused = false; set(value) {
        // Resuming after the episode ended starts it over.
        if (field && !value && player?.playbackState == Player.STATE_ENDED) {
            player?.seekTo(0)
        }
        field = value
    }
    /**
     * When set, this wins over speed in applyState(); applyState() clears it whenever the playback
     * is not active.
     */
    var temporarySpeed: Float? = null
    var fillViewport = false
    var speed = 1f
    var frames = 0; private set
    var audio = false; private set
    /**
     * Incremented by every load() and by release(); a callback acts only if the number it captured
     * is still current.
     */
    private var generation = 0
    /**
     * "none" means no failure; the load timeout fires only while this is still "none".
     */
    var failure = "none"; private set
    private var retryCount = 0
    private var videoSize = VideoSize.UNKNOWN
    private var selectedQuality = "Auto"
    /**
     * elapsedRealtime of the tick's last position save, used to space saves more than 2 s apart.
     */
    private var lastSavedAt = 0L
    val position: Long get() = player?.currentPosition ?: 0L
    /**
     * ExoPlayer reports a negative duration while it is unknown, so this clamps it to 0 and
     * callers test duration > 0.
     */
    val duration: Long get() = (player?.duration ?: 0L).coerceAtLeast(0L)
    val playing get() = player?.isPlaying == true

    fun open(id: String, number: Int, container: FrameLayout) {
        // Reopening the same episode into the same container with a live player only reapplies
        // state; anything else tears down and rebuilds.
        if (vid == id && episode == number && host === container && player != null) { applyState(); return }
        release()
        vid = id; episode = number; host = container; retryCount = 0; frames = 0; audio = false; failure = "none"
        container.removeAllViews()
        val video = TextureView(activity); texture = video; videoSize = VideoSize.UNKNOWN
        // Refits the video whenever the view is resized, because the transform depends on the
        // view's size.
        video.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fitVideo() }
        container.addView(video, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val label = UiKit(activity).text("Loading episode…", 14, true).apply {
            // Tapping the message, for example a timeout or error, starts a fresh load.
            gravity = Gravity.CENTER; setShadowLayer(4f, 0f, 1f, Color.BLACK); setOnClickListener { retry() }
        }
        notice = label
        container.addView(label, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit(activity).dp(70), Gravity.CENTER))
        val bar = ProgressBar(activity).apply { contentDescription = "Loading episode"; indeterminateTintList = ColorStateList.valueOf(Color.WHITE) }
        spinner = bar
        container.addView(bar, FrameLayout.LayoutParams(UiKit(activity).dp(32), UiKit(activity).dp(32), Gravity.CENTER))
        load()
    }

    private fun load() {
        // Each load gets a generation; callbacks from older loads are ignored.
        val request = ++generation
        message("Loading episode…")
        failure = "none"
        // The timeout is never cancelled. It only shows the message if this load is still current
        // and neither a player was created nor a failure shown within 30 s.
        handler.postDelayed({
            if (request == generation && player == null && failure == "none") {
                failure = "request_timeout"
                message("Connection timed out. Tap to retry."); changed()
            }
        }, 30_000)
        HuntContent.episode(vid, episode) { play, data, error ->
            if (request != generation) return@episode
            // A missing play or data object without an error string is reported as
            // "episode_missing".
            if (error != null || data == null || play == null) {
                failure = error ?: "episode_missing"
                message(failure)
                changed()
                return@episode
            }
            // Only https URLs are played; anything else, including a null URL, counts as no
            // stream.
            if (!data.playInfoUrl.orEmpty().startsWith("https://")) {
                failure = "stream_unavailable"
                message("No playable stream is available. Tap to retry."); log("error stream_unavailable"); changed()
                return@episode
            }
            // A player left from an earlier load of this instance is released before it is
            // replaced.
            player?.release()
            val next = LicenceExoPlayer(activity).also { player = it }
            next.setShortPlay(play)
            // release() bumps generation, so this callback returns early after release; here
            // texture is still the one created by open().
            next.setVideoTextureView(texture!!)
            next.setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
            val saved = library.position("$vid:$episode")
            // Makes the near-end check below run only on this player's first STATE_READY.
            var resumeValidated = false
            next.addListener(object : Player.Listener {
                override fun onRenderedFirstFrame() {
                    if (request != generation) return
                    frames++
                    host?.setBackgroundColor(Color.BLACK)
                    message(""); library.markViewed(vid, episode); log("first_frame"); changed()
                }
                override fun onVideoSizeChanged(size: VideoSize) {
                    if (request == generation) { videoSize = size; fitVideo() }
                }
                override fun onTracksChanged(tracks: Tracks) {
                    if (request != generation) return
                    audio = tracks.isTypeSupported(C.TRACK_TYPE_AUDIO)
                    log("tracks")
                }
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (request != generation) return
                    when (playbackState) {
                        Player.STATE_BUFFERING -> {
                            // Debounces the spinner: it appears only if the player is still
                            // buffering 350 ms later, so short stalls show nothing.
                            handler.removeCallbacks(buffering)
                            handler.postDelayed(buffering, 350)
                        }
                        Player.STATE_READY -> {
                            if (!resumeValidated) {
                                resumeValidated = true
                                // A saved position at the very end restarts the episode.
                                if (saved > 0 && duration > 0 && saved >= duration - 1_000) {
                                    library.savePosition("$vid:$episode", 0)
                                    next.seekTo(0L)
                                }
                            }
                            // Clears a buffering message once ready, but only after the first
                            // frame, so the loading label stays up before any video has shown.
                            if (frames > 0) message("")
                            log("ready")
                        }
                        // The saved position is zeroed so that the next open starts from the
                        // beginning.
                        Player.STATE_ENDED -> { library.savePosition("$vid:$episode", 0); log("ended"); ended() }
                    }
                    changed()
                }
                override fun onIsPlayingChanged(playing: Boolean) {
                    if (request != generation) return
                    log(if (playing) "playing" else "paused"); changed()
                }
                override fun onPlayerError(error: PlaybackException) {
                    if (request != generation) return
                    failure = error.errorCodeName
                    log("error code=${error.errorCode}")
                    // There is one automatic retry per open() or retry(), and only for a bad HTTP
                    // status or a missing file. The cached episode is dropped and the episode is
                    // loaded again.
                    if (retryCount++ < 1 && listOf(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND).contains(error.errorCode)) {
                        // releaseDecoder() saves the position and load() bumps generation, so this
                        // listener ignores everything that follows.
                        HuntContent.invalidateEpisode(vid, episode); releaseDecoder(); load()
                    } else {
                        message("Playback failed (${error.errorCode}). Tap to retry."); changed()
                    }
                }
            })
            next.setMediaItem(MediaItem.Builder().setUri(data.playInfoUrl).setMediaId(data.fileId.orEmpty()).build())
            // Saved position 0 means no resume, and playback starts at the beginning.
            if (saved > 0) next.seekTo(saved)
            next.setPlaybackSpeed(speed)
            // Applies the quality chosen before this player existed.
            next.applyQuality()
            next.prepare()
            // The tick is removed before posting so that only one tick loop ever runs.
            applyState(); handler.removeCallbacks(tick); handler.post(tick)
        }
    }

    fun retry() {
        if (host == null) return
        // Resets retryCount, which allows one more automatic retry on the new load.
        HuntContent.invalidateEpisode(vid, episode); releaseDecoder(); retryCount = 0; frames = 0; audio = false; load()
    }

    fun applyState() {
        if (!active) temporarySpeed = null
        host?.keepScreenOn = active && !paused
        player?.setPlaybackSpeed(temporarySpeed ?: speed)
        player?.playWhenReady = active && !paused
    }

    /**
     * fraction is in thousandths and is clamped to 0..1000; with duration 120000 ms, 250 seeks to
     * 30000 ms.
     */
    fun seek(fraction: Int) {
        if (duration > 0) {
            player?.seekTo(duration * fraction.coerceIn(0, 1000) / 1000)
            log("seek")
        }
    }

    /**
     * Lists the distinct heights of supported video tracks in ascending order behind "Auto";
     * tracks of 720, 480 and 720 give Auto, 480p and 720p.
     */
    fun qualities(): List<String> =
        player?.currentTracks?.groups.orEmpty().filter { it.type == C.TRACK_TYPE_VIDEO }.flatMap { group ->
            (0 until group.length).filter { group.isTrackSupported(it) }.map { group.getTrackFormat(it).height }
        }.filter { it > 0 }.distinct().sorted().map { "${it}p" }.let { listOf("Auto") + it }

    fun quality(label: String) { selectedQuality = label; player?.applyQuality(); log("quality=$label") }
    private fun LicenceExoPlayer.applyQuality() {
        val base = trackSelectionParameters.buildUpon()
        // "Auto" lifts every size limit; a label like "720p" caps height at 720 and leaves width
        // unlimited. Labels are expected to come from qualities(), since other text fails toInt().
        if (selectedQuality == "Auto") base.clearVideoSizeConstraints().setForceHighestSupportedBitrate(false)
        else base.setMaxVideoSize(Int.MAX_VALUE, selectedQuality.removeSuffix("p").toInt())
        trackSelectionParameters = base.build()
    }
    /**
     * A TextureView stretches the frame to fill the view, so the matrix rescales it around the
     * centre. For a 1080x1920 view and a 1920x1080 video, fit is min(0.5625, 1.78), giving scales
     * 1 and 0.316 (letterbox); filling uses 1.78, giving 3.16 and 1 (crop).
     */
    private fun fitVideo() {
        val view = texture ?: return; val size = videoSize
        // Called from both the layout listener and onVideoSizeChanged, so whichever arrives last
        // with real sizes applies the transform.
        if (view.width == 0 || view.height == 0 || size.width == 0 || size.height == 0) return
        val width = size.width * size.pixelWidthHeightRatio; val height = size.height.toFloat()
        val fit = if (fillViewport) maxOf(view.width / width, view.height / height) else minOf(view.width / width, view.height / height)
        view.setTransform(Matrix().apply {
            setScale(fit * width / view.width, fit * height / view.height, view.width / 2f, view.height / 2f)
        })
    }
    /**
     * Stops the tick and the buffering debounce and saves the position, storing 0 within the last
     * second, but leaves the views and generation untouched.
     */
    private fun releaseDecoder() {
        handler.removeCallbacks(tick); handler.removeCallbacks(buffering)
        player?.also {
            if (it.currentPosition > 0) {
                library.savePosition("$vid:$episode", if (duration > 0 && it.currentPosition >= duration - 1_000) 0L else it.currentPosition)
            }
            it.release()
        }
        player = null
    }
    fun release() {
        // Bumping generation first makes any pending episode callback, timeout or listener event
        // from this load a no-op.
        generation++; releaseDecoder(); host?.keepScreenOn = false; host?.removeAllViews(); host?.setBackgroundColor(Color.TRANSPARENT); host = null; texture = null; notice = null; spinner = null
    }
    /**
     * Builds a one-line diagnostic of viewport, playback, quality, decoder and library state.
     */
    fun status() =
        "viewport=${host?.width ?: 0}x${host?.height ?: 0} fill=$fillViewport vid=$vid episode=$episode playing=$playing active=$active paused=$paused position=$position duration=$duration frames=$frames audio=$audio speed=${player?.playbackParameters?.speed ?: speed} quality=$selectedQuality videoHeight=${player?.videoFormat?.height ?: 0} audioBuffers=${player?.audioDecoderCounters?.renderedOutputBufferCount ?: 0} serverCollect=${HuntContent.rawCollectionCount(vid)} serverLike=${HuntContent.rawLikeCount(vid, episode)} displayCollect=${HuntContent.collectionCount(vid)} displayLike=${HuntContent.likeCount(vid, episode)} saved=${library.contains(vid)} liked=${library.liked(vid, episode)} error=$failure"
    private fun message(value: String) {
        if (value.isEmpty()) handler.removeCallbacks(buffering)
        // The loading text shows only the spinner, empty text hides both views and an empty
        // message also cancels a pending buffering spinner, while any other text shows the label.
        spinner?.visibility = if (value == "Loading episode…") View.VISIBLE else View.GONE
        notice?.text = value
        notice?.visibility = if (value.isEmpty() || value == "Loading episode…") View.GONE else View.VISIBLE
    }
    private fun log(event: String) = Log.i("HUNT_QA", "$event vid=$vid episode=$episode position=$position duration=$duration frames=$frames audio=$audio playing=$playing")
    /**
     * The spinner is also shown when no player exists, for example while the episode is still
     * being fetched.
     */
    private val buffering = Runnable { if (player?.playbackState == Player.STATE_BUFFERING || player == null) message("Loading episode…") }
    // Periodically saves progress and notifies listeners while a player exists.
    private val tick = object : Runnable {
        override fun run() {
            if (player == null) return
            // Saves only while playing past 0 and at most once per 2 s, even though the tick runs
            // every 250 ms.
            if (playing && position > 0 && SystemClock.elapsedRealtime() - lastSavedAt > 2_000) {
                library.savePosition("$vid:$episode", position)
                lastSavedAt = SystemClock.elapsedRealtime()
            }
            // The loop reschedules itself until releaseDecoder() removes it or the player is gone.
            changed(); handler.postDelayed(this, 250)
        }
    }
}
