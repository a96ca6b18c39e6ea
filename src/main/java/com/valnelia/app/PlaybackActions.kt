/*
 * Builds a vertical column of tappable playback controls (save, an optional VIP entry, like and
 * episodes) stacked in one FrameLayout and kept in step with the library and engagement state. The
 * constructor adds each row through addAction, which records two links per icon: one to its row
 * container and, for save and like only, one to its animation. A click toggles the store, then
 * sync redraws icons, counts and enabled state, and animate plays a Lottie burst when the toggle
 * turned something on. sync also runs whenever EngagementStore calls the registered observer;
 * hosts call pause and resume around lifecycle changes, and close when done.
 */
package com.valnelia.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView

class PlaybackActions(
    private val activity: Activity,
    private val drama: Drama,
    private val library: LibraryStore,
    private val vip: () -> Unit,
    private val episodes: () -> Unit,
    private val currentEpisode: () -> Int = { 1 },
) {
    private val uiKit = UiKit(activity)
    // Row count sets the layout height: four rows when monetization is on, three otherwise.
    private val slots = if (ProductFeatures.monetizationEnabled) 4 else 3
    val view: FrameLayout = FrameLayout(activity).apply {
        clipChildren = false; clipToPadding = false
    }
    // Only rows created with an effect file get an entry here, so just the save and like icons.
    private val effects = mutableMapOf<ImageView, LottieAnimationView>()
    // Maps each icon to its clickable row container so sync can enable or disable the whole row.
    private val targets = mutableMapOf<ImageView, View>()
    private lateinit var saved: ImageView
    private lateinit var liked: ImageView
    private lateinit var savedCount: TextView
    private lateinit var likedCount: TextView
    // Set by pause and resume; posted resume work checks it so an animation is not restarted after
    // a later pause.
    private var active = false
    // Kept in a field so the same function instance passed to observe can later be passed to
    // remove.
    private val observer: () -> Unit = { sync() }

    init {
        val saveRow = addAction(0, "Save to My List", R.drawable.playback_save_off, "—", "collected.json") {
            // The returned value is the new saved state: true plays the effect, false just
            // restores the static icon.
            val toggled = library.toggle(drama.id)
            sync()
            animate(it, toggled)
        }
        saved = saveRow.first; savedCount = saveRow.second
        // The VIP row replaces its resource icon with a bitmap read from assets, and use closes
        // the stream once it is decoded.
        if (ProductFeatures.monetizationEnabled) addAction(1, "VIP membership", R.drawable.playback_save_on, "VIP", highlighted = true) { vip() }.first
            .setImageDrawable(activity.assets.open("reference/ic_vip_from_player.png").use { Drawable.createFromStream(it, null) })
        // The lower rows shift down by one when the VIP row takes index 1.
        val firstLower = if (ProductFeatures.monetizationEnabled) 2 else 1
        val likeRow = addAction(firstLower, "Like", R.drawable.playback_like_off, "—", "star.json") {
            // Likes are kept per episode, so the current episode is read at click time.
            val toggled = library.toggleLike(drama.id, currentEpisode())
            sync()
            animate(it, toggled)
        }
        liked = likeRow.first; likedCount = likeRow.second
        addAction(firstLower + 1, "Episodes", R.drawable.playback_episodes, "List") { episodes() }
        EngagementStore.observe(observer)
        sync()
    }

    // Each row starts 76 below the previous one and is 68 tall, so the last row ends at (slots -
    // 1) * 76 + 68: 296 with four rows, 220 with three.
    fun getPreferredHeight() = (slots - 1) * 76 + 68

    // Returns the icon and its count label; row is the slot index that sets the top margin.
    private fun addAction(row: Int, description: String, resource: Int, countText: String, effect: String? = null, highlighted: Boolean = false, onClick: (ImageView) -> Unit): Pair<ImageView, TextView> {
        val control = FrameLayout(activity).apply {
            clipChildren = false; clipToPadding = false
            contentDescription = AppLanguage.t(description)
            isFocusable = true
        }
        view.addView(control, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT, uiKit.dp(68), Gravity.TOP,
        ).apply { topMargin = uiKit.dp(row * 76) })
        val icon = ImageView(activity).apply {
            setImageResource(resource)
            scaleType = ImageView.ScaleType.FIT_CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        control.addView(icon, FrameLayout.LayoutParams(uiKit.dp(32), uiKit.dp(32), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = uiKit.dp(8)
        })
        // Highlighted rows get the gold colour and the bold flag of uiKit.text; all other rows are
        // white.
        val count = uiKit.text(countText, 11, highlighted, if (highlighted) 0xFFF8D976.toInt() else 0xFFFFFFFF.toInt()).apply {
            gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            setShadowLayer(uiKit.dp(2).toFloat(), 0f, uiKit.dp(1).toFloat(), 0x66000000)
        }
        control.addView(count, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.FILL_PARENT, uiKit.dp(20), Gravity.TOP,
        ).apply { topMargin = uiKit.dp(40) })
        // The row container receives clicks, but onClick gets the icon so animate can find the
        // icon's effect.
        targets[icon] = control
        control.setOnClickListener { onClick(icon) }
        if (effect != null) {
            val effectView = LottieAnimationView(activity).apply {
                // Plays once and stays hidden until animate shows it.
                setAnimation("reference/$effect"); repeatCount = 0; visibility = View.INVISIBLE
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                addAnimatorListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // When the burst finishes, this swaps back to the static icon and resyncs,
                        // since the state may have changed while it played.
                        visibility = View.INVISIBLE; icon.visibility = View.VISIBLE; sync()
                    }
                })
            }
            control.addView(effectView, FrameLayout.LayoutParams(
                uiKit.dp(80), uiKit.dp(80), Gravity.TOP or Gravity.CENTER_HORIZONTAL,
            ).apply { topMargin = uiKit.dp(-16) })
            effects[icon] = effectView
        }
        return icon to count
    }

    fun like() {
        // Only adds a like, never removes one, so repeated calls leave an existing like in place.
        if (!library.liked(drama.id, currentEpisode())) {
            library.toggleLike(drama.id, currentEpisode()); sync(); animate(liked, true)
        }
    }

    // Reads every value fresh, including the current episode, so it can run at any time after
    // construction.
    fun sync() {
        saved.setImageResource(if (library.contains(drama.id)) R.drawable.playback_save_on else R.drawable.playback_save_off)
        liked.setImageResource(if (library.liked(drama.id, currentEpisode())) R.drawable.playback_like_on else R.drawable.playback_like_off)
        // A row is disabled while EngagementStore reports a pending operation for this drama (and,
        // for likes, this episode).
        targets[saved]?.isEnabled = !EngagementStore.busy(drama.id, false)
        targets[liked]?.isEnabled = !EngagementStore.busy(drama.id, true, currentEpisode())
        savedCount.text = AppLanguage.count(HuntContent.collectionCount(drama.id))
        likedCount.text = AppLanguage.count(HuntContent.likeCount(drama.id, currentEpisode()))
        // Counts may be null, and the spoken description then uses a dash.
        savedCount.contentDescription = "${AppLanguage.t("Save")}: ${HuntContent.collectionCount(drama.id) ?: "—"}"
        likedCount.contentDescription = "${AppLanguage.t("Like")}: ${HuntContent.likeCount(drama.id, currentEpisode()) ?: "—"}"
    }

    private fun animate(icon: ImageView, enabled: Boolean) {
        // getValue throws for icons registered without an effect, so only saved and liked may be
        // passed here.
        val effect = effects.getValue(icon)
        // Cancelling first makes a quick second tap restart from frame 0 instead of continuing the
        // earlier run.
        effect.cancelAnimation()
        if (enabled) {
            icon.visibility = View.INVISIBLE
            effect.visibility = View.VISIBLE
            effect.progress = 0f
            effect.playAnimation()
        } else {
            effect.visibility = View.INVISIBLE
            icon.visibility = View.VISIBLE
        }
    }

    fun pause() {
        active = false
        effects.values.filter { it.isAnimating }.forEach { it.pauseAnimation() }
    }

    fun resume() {
        active = true
        sync()
        effects.values.forEach { effect ->
            effect.post {
                if (active && effect.isAttachedToWindow && effect.visibility == View.VISIBLE &&
                    effect.progress < 1f
                ) effect.resumeAnimation()
            }
        }
    }

    fun close() {
        // Unregistering first stops store updates from calling sync after teardown.
        EngagementStore.remove(observer)
        pause()
        // Leaves every row showing its static icon with its effect hidden.
        effects.forEach { (icon, effect) ->
            effect.cancelAnimation()
            effect.visibility = View.INVISIBLE
            icon.visibility = View.VISIBLE
        }
    }
}
