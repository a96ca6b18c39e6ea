/*
 * Builds a screen that shows one of two legal documents in an in-app WebView, with a loading
 * spinner, a retry panel and a footer link that opens the document outside the app. The local
 * flags disposed and failed, together with one timeout Runnable posted on the frame, are shared by
 * load, fail and the WebViewClient callbacks, which switch the screen between loading, shown and
 * failed. Navigation stays in the WebView only for https links to the document host; main-frame
 * links elsewhere are handed to external apps. Detaching the WebView marks the screen disposed and
 * destroys it, after which every callback that checks the flag does nothing.
 */
package com.valnelia.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.view.Gravity
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import org.json.JSONObject

object LegalDocuments {
    const val PRIVACY_URL = "https://legal-pages.example/privacy-policy.html"
    const val TERMS_URL = "https://legal-pages.example/terms-of-use.html"

    /**
     * Chooses the document with privacy, passes back to the page shell, starts the first load
     * before returning, and returns the shell for the caller to attach.
     */
    fun page(activity: Activity, privacy: Boolean, back: () -> Unit): View {
        val kit = UiKit(activity)
        // The title serves as both the page heading and, through AppLanguage.t, the spinner's
        // accessible label.
        val title = if (privacy) "Privacy Policy" else "User Agreement"
        val target = if (privacy) PRIVACY_URL else TERMS_URL
        val shell = kit.page(title, back)
        val frame = FrameLayout(activity)
        val progress = ProgressBar(activity).apply {
            contentDescription = AppLanguage.t(title)
        }
        val retry = kit.column().apply {
            gravity = Gravity.CENTER
            setPadding(kit.dp(24), kit.dp(24), kit.dp(24), kit.dp(24))
            visibility = View.GONE
        }
        // disposed is set once on detach and never cleared. failed is set by fail and cleared by
        // load and onPageStarted, and onPageFinished reads it to keep the retry panel up.
        var disposed = false
        var failed = false

        // Declared before fail, timeout and load so they can refer to it. None of them runs before
        // the assignment below, because the first load happens at the end of page.
        lateinit var web: WebView
        // INVISIBLE rather than GONE keeps the WebView's space in the frame while the retry panel
        // covers it.
        fun fail() {
            if (disposed) return
            failed = true
            progress.visibility = View.GONE
            web.visibility = View.INVISIBLE
            retry.visibility = View.VISIBLE
        }
        // Fires 25 seconds after the latest load or page start, and acts only while the spinner is
        // still showing, meaning no finish or error has come in.
        val timeout = Runnable {
            if (!disposed && progress.visibility == View.VISIBLE) {
                web.stopLoading()
                fail()
            }
        }

        fun load() {
            if (disposed) return
            failed = false
            retry.visibility = View.GONE
            web.visibility = View.VISIBLE
            progress.visibility = View.VISIBLE
            // Removing the callback before posting it again keeps at most one timeout pending,
            // even when the user taps retry repeatedly.
            frame.removeCallbacks(timeout)
            frame.postDelayed(timeout, 25_000)
            web.loadUrl(target)
        }

        web = object : WebView(activity) {
            // disposed is set first so callbacks raised by stopLoading or destroy return early
            // instead of touching views that are being torn down.
            override fun onDetachedFromWindow() {
                disposed = true
                frame.removeCallbacks(timeout)
                stopLoading()
                super.onDetachedFromWindow()
                removeAllViews()
                destroy()
            }
        }.apply {
            setBackgroundColor(kit.ink)
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            scrollIndicators = 0
            overScrollMode = View.OVER_SCROLL_NEVER
            // JavaScript and DOM storage are on, while file and content access, mixed content and
            // script-opened windows are off.
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
                builtInZoomControls = true
                displayZoomControls = false
            }
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val destination = request.url
                    // Returning false loads the link in place, which only https links to the two
                    // document hosts do. Every other link is blocked here.
                    if (destination.scheme == "https" && destination.host in setOf("legal-pages.example", "www.legal-pages.example")) return false
                    // Blocked main-frame links go to openExternally, while blocked subframe links
                    // are dropped without notice.
                    if (request.isForMainFrame) openExternally(activity, destination)
                    return true
                }

                // Each page start, redirects included, clears the failed state and restarts the 25
                // second timeout.
                override fun onPageStarted(view: WebView, pageUrl: String?, icon: Bitmap?) {
                    if (disposed) return
                    failed = false
                    retry.visibility = View.GONE
                    progress.visibility = View.VISIBLE
                    frame.removeCallbacks(timeout)
                    frame.postDelayed(timeout, 25_000)
                }

                // The spinner is hidden whether or not the load failed. The failed check then
                // keeps an error from being covered by the WebView again.
                override fun onPageFinished(view: WebView, finishedUrl: String?) {
                    if (disposed) return
                    frame.removeCallbacks(timeout)
                    progress.visibility = View.GONE
                    if (failed) return
                    web.visibility = View.VISIBLE
                    val finishedUri = finishedUrl?.let { Uri.parse(it) }
                    // The reading style is injected only when the finished page is one of the two
                    // document paths on the allowed hosts.
                    if (finishedUri?.host in setOf("legal-pages.example", "www.legal-pages.example") &&
                        finishedUri?.path in setOf("/terms-of-use.html", "/privacy-policy.html")
                    ) {
                        // The script reuses a style element found by its id and creates one only
                        // if it is missing, so repeated finishes replace the CSS instead of adding
                        // copies.
                        view.evaluateJavascript(
                            "(function(){var s=document.getElementById('velvet-app-reading');" +
                                "if(!s){s=document.createElement('style');s.id='velvet-app-reading';document.head.appendChild(s);}" +
                                "s.textContent=" + JSONObject.quote(
                                    "html{color-scheme:dark}body{margin:0;background:#050505!important;color:#f7f0ec!important;" +
                                        "font:15px/1.9 sans-serif!important;overflow-wrap:anywhere}" +
                                        "\n.site-header,.site-footer,.skip,.back-link{display:none!important}" +
                                        "[hidden]{display:none!important}" +
                                        "\n.legal-main{max-width:880px;margin:0 auto!important;padding:20px 18px 36px!important}" +
                                        "\nh1{font:600 28px/1.3 sans-serif!important;margin:12px 0 20px!important}" +
                                        "h2{font:600 19px/1.5 sans-serif!important;margin:28px 0 12px!important}" +
                                        "\n.legal-copy p,.legal-copy li,.legal-copy address{font:15px/1.9 sans-serif!important;color:#c5bac2!important}" +
                                        "\n.legal-intro{font-size:15px!important}.updated,.eyebrow{font-size:12px!important;color:#ad92a2!important}" +
                                        "\na{color:#f0adc6!important}img{max-width:100%}" +
                                        "address{font-style:normal}ul,ol{padding-left:22px}"
                                    ) + ";})()",
                            null,
                        )
                    }
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Errors on images, scripts and other subresources are ignored. Only a
                    // main-frame failure shows the retry panel.
                    if (request.isForMainFrame) {
                        frame.removeCallbacks(timeout)
                        fail()
                    }
                }

                override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                    // Only client and server error codes fail the page. For example, 404 or 500
                    // shows retry, while redirect codes do not.
                    if (request.isForMainFrame && response.statusCode >= 400) {
                        frame.removeCallbacks(timeout)
                        fail()
                    }
                }

                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                    // Every SSL error cancels the request instead of proceeding and shows the
                    // retry panel.
                    handler.cancel()
                    frame.removeCallbacks(timeout)
                    fail()
                }
            }
        }
        retry.apply {
            kit.add(this, kit.text("Connection failed. Tap to retry.", 13, false, kit.gray).apply {
                gravity = Gravity.CENTER
            })
            kit.gap(this, 20)
            // Retry calls load, which clears the failed state, shows the WebView again and
            // restarts the timeout.
            kit.add(this, kit.button("Retry") { load() })
        }
        // Children are added in stacking order: the WebView at the bottom, then the retry panel,
        // then the centered spinner on top.
        frame.addView(web, FrameLayout.LayoutParams(-1, -1))
        frame.addView(retry, FrameLayout.LayoutParams(-1, -1))
        frame.addView(progress, FrameLayout.LayoutParams(kit.dp(40), kit.dp(40), Gravity.CENTER))
        // Weight 1 lets the frame take all height left over after the footer.
        kit.add(shell, frame, 0, 1f)
        kit.add(shell, kit.column().apply {
            setPadding(kit.dp(16), kit.dp(4), kit.dp(16), kit.dp(8))
            // The footer text shows only the document file name taken from the URL path. Tapping
            // opens the full address outside the app, and the 48dp minimum height keeps the footer
            // large enough to tap.
            kit.add(this, kit.content("legal-pages.example/${Uri.parse(target).lastPathSegment}  ↗", 11, false, kit.gray).apply {
                gravity = Gravity.CENTER
                minimumHeight = kit.dp(48)
                isFocusable = true
                maxLines = 2
                contentDescription = "${AppLanguage.t(title)}: $target"
                setOnClickListener { openExternally(activity, Uri.parse(target)) }
            })
        })
        load()
        return shell
    }

    private fun openExternally(activity: Activity, destination: Uri) {
        // Links with any other scheme are ignored without feedback.
        if (destination.scheme !in listOf("https", "http", "mailto")) return
        try {
            // The BROWSABLE category limits the handler to apps that accept links opened from a
            // browser. When no app handles the link, a localized toast is shown instead of a
            // crash.
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, destination)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
            )
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, AppLanguage.t("This feature is currently unavailable."), Toast.LENGTH_LONG).show()
        }
    }
}
