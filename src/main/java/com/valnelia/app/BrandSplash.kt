/*
 * Builds a full-screen launch view with the app icon, name, a progress bar and a percentage, and
 * calls complete once the bar has filled. Attaching the view fades the title in and starts a
 * single ValueAnimator, while detaching cancels it. Each animation frame sets the track's fraction
 * and the percentage text; when it ends, finish is posted 260 ms later and calls complete only if
 * the splash is not cancelled and still attached. The shared cancelled flag makes both cancel and
 * completion final, and pause and resume let the host hold the sequence and re-post a finish that
 * was dropped.
 */
package com.valnelia.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.widget.TextViewCompat

class BrandSplash(
  private val activity: Activity,
  private val complete: () -> Unit
) {
  private val uiKit = UiKit(activity)
  /**
   * The app label, used in the title and in the accessibility descriptions.
   */
  private val appName = activity.applicationInfo.loadLabel(activity.packageManager).toString()
  private val fill = LaunchTrack(activity)
  /**
   * The visible text and its spoken description are kept in step by the animator's update
   * listener.
   */
  private val percentage = uiKit.text("0%", 12, true, 0xFFEAC8D4.toInt()).also {
    it.gravity = android.view.Gravity.END
    it.minWidth = uiKit.dp(40)
    it.contentDescription = "Launch progress 0 percent"
  }
  /**
   * Null before the first start and after cancel; start checks it so only one animation runs.
   */
  private var animator: ValueAnimator? = null
  /**
   * Once true, no animation restarts and no finish runs; both cancel and finish set it.
   */
  private var cancelled = false
  private val finish = Runnable {
    // Rechecked at run time because this is posted with a delay and the view may be cancelled or
    // detached meanwhile. Completing also cancels, so a later resume posts no second finish.
    if (!cancelled && view.isAttachedToWindow) { cancelled = true; complete() }
  }

  /**
   * resume reads this to tell that the bar has already reached 100.
   */
  var percent = 0
    private set

  val view = FrameLayout(activity).apply {
    contentDescription = "$appName launch screen"
    setBackgroundResource(R.drawable.launch_background)
    val content = uiKit.column().apply { gravity = android.view.Gravity.CENTER_HORIZONTAL }
    content.addView(
      uiKit.appIcon(84).apply {
        contentDescription = "$appName app icon"
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
      },
      android.widget.LinearLayout.LayoutParams(uiKit.dp(84), uiKit.dp(84))
    )
    uiKit.gap(content, 14)
    content.addView(
      uiKit.text(appName, 24, true, 0xFFFFFFFF.toInt()).also {
        it.gravity = android.view.Gravity.CENTER
        it.maxLines = 2
        it.ellipsize = TextUtils.TruncateAt.END
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
          it,
          18,
          24,
          1,
          TypedValue.COMPLEX_UNIT_SP
        )
      },
      android.widget.LinearLayout.LayoutParams(
        android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
        android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
      )
    )
    // Screen width less 32dp on each side; the title gets the smaller of 280dp and this, so a
    // 300dp-wide screen gives 236dp.
    val titleWidth = activity.resources.displayMetrics.widthPixels - uiKit.dp(64)
    val titleParams = FrameLayout.LayoutParams(
      minOf(uiKit.dp(280), titleWidth),
      FrameLayout.LayoutParams.WRAP_CONTENT,
      android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL
    )
    addView(content, titleParams)
    // Centers the title block at 30% of the splash height, but never closer than 48dp to the top.
    fun positionTitle() {
      // For example, an 800px-high splash with a 200px title block gives 240 - 100 = 140px, and a
      // negative result falls back to 48dp.
      val topMargin = maxOf(
        uiKit.dp(48),
        (height * 0.3F - content.measuredHeight * 0.5F).toInt()
      )
      // Assigning layoutParams asks for another layout, so it happens only when the margin
      // changes, which stops the listener from looping.
      if (titleParams.topMargin != topMargin) {
        titleParams.topMargin = topMargin
        content.layoutParams = titleParams
      }
    }
    // Height and the measured title height are known only after layout, so the title is
    // repositioned on each layout pass.
    addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> positionTitle() }

    val bottom = uiKit.column().apply { gravity = android.view.Gravity.CENTER_HORIZONTAL }
    uiKit.add(bottom, fill, 3)
    uiKit.gap(bottom, 10)
    bottom.addView(percentage.apply {
      gravity = android.view.Gravity.CENTER
      textSize = 11F
    }, android.widget.LinearLayout.LayoutParams(
      android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
      android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
    ))
    // The bar column is 180dp wide, narrower on screens under 260dp, and sits 64dp above the
    // bottom.
    addView(bottom, FrameLayout.LayoutParams(
      minOf(uiKit.dp(180), activity.resources.displayMetrics.widthPixels - uiKit.dp(80)),
      FrameLayout.LayoutParams.WRAP_CONTENT,
      android.view.Gravity.BOTTOM or android.view.Gravity.CENTER_HORIZONTAL
    ).also { it.bottomMargin = uiKit.dp(64) })

    // The title starts hidden and 8dp lower, so the attach animation fades it in and slides it up.
    content.alpha = 0F
    content.translationY = uiKit.dp(8).toFloat()
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(view: View) {
        content.animate().alpha(1F).translationY(0F).setDuration(320).start()
        start()
      }
      // Detaching is final: after it, a later attach finds cancelled set and starts nothing.
      override fun onViewDetachedFromWindow(view: View) = cancel()
    })
  }

  private fun start() {
    if (cancelled || animator != null) return
    animator = ValueAnimator.ofFloat(0F, 1F).apply {
      duration = 2_200
      // The fill waits 480 ms, then runs 2.2 s at constant speed, so complete comes no sooner than
      // about 2.94 s after attach.
      startDelay = 480
      interpolator = LinearInterpolator()
      addUpdateListener {
        val value = it.animatedValue as Float
        fill.fraction = value
        fill.invalidate()
        // For example 0.456 gives 45; coerceIn keeps the result in 0..100.
        percent = (value * 100).toInt().coerceIn(0, 100)
        percentage.text = "$percent%"
        percentage.contentDescription = "Launch progress $percent percent"
      }
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          // onAnimationEnd also fires after cancel(), so the flag check stops a cancelled splash
          // from posting finish.
          if (!cancelled) view.postDelayed(finish, 260)
        }
      })
      start()
    }
  }

  fun pause() {
    animator?.pause()
    // A pending finish is dropped so completion cannot fire while paused; resume posts it again.
    view.removeCallbacks(finish)
  }

  fun resume() {
    if (cancelled) return
    animator?.let {
      if (it.isPaused) it.resume()
      else if (percent == 100) view.postDelayed(finish, 260)
    }
  }

  fun cancel() {
    cancelled = true
    view.removeCallbacks(finish)
    animator?.cancel()
    animator = null
  }

  /**
   * Draws a pill-shaped track and, over it, a gradient fill from the left edge to fraction of the
   * width.
   */
  private class LaunchTrack(context: Context) : View(context) {
    var fraction = 0F
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
      val radius = height / 2F
      // The shader is cleared so the track is drawn in a solid color instead of the previous
      // gradient.
      paint.shader = null
      paint.color = 0xFF3B2935.toInt()
      canvas.drawRoundRect(0F, 0F, width.toFloat(), height.toFloat(), radius, radius, paint)
      if (fraction > 0F) {
        // The gradient spans the full width, so each color stays at a fixed spot while the fill
        // grows over it.
        paint.shader = LinearGradient(
          0F,
          0F,
          width.toFloat(),
          0F,
          intArrayOf(0xFFD95483.toInt(), 0xFFEF7398.toInt(), 0xFFFFB1C0.toInt()),
          null,
          Shader.TileMode.CLAMP
        )
        // For example a fraction of 0.5 on a 200px track fills 100px, and a radius of half the
        // height rounds both ends.
        canvas.drawRoundRect(0F, 0F, width * fraction, height.toFloat(), radius, radius, paint)
        paint.shader = null
      }
    }
  }
}
