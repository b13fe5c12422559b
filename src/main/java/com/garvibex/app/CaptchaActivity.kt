/*
 * Shows a full-screen WebView that loads the captcha page from GeelyAuth.captchaUrl(), with a
 * status strip, a spinner and a close button laid over it. The page reports back through gt4Notify
 * on the JSInterface object as JSON messages. A "result" message hands its data object to
 * CaptchaGate.complete and finishes with RESULT_OK. The close button, the back button or a "close"
 * message complete the gate with null and finish as cancelled, while load, SSL and captcha
 * failures only update the status text.
 */
package com.garvibex.app

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.garvibex.app.geely.GeelyAuth
import org.json.JSONObject

class CaptchaActivity : ComponentActivity() {

    private lateinit var web: WebView
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = FrameLayout(this).apply { setBackgroundColor(Color.WHITE) }

        web = WebView(this).apply {
            setBackgroundColor(Color.WHITE)
            settings.run {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false
                loadWithOverviewMode = true
                useWideViewPort = true
                setSupportZoom(false)
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                // Present the WebView as a regular mobile Chrome browser
                userAgentString = "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL}) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/120.0.0.0 Mobile Safari/537.36"
            }
            addJavascriptInterface(Bridge(), "JSInterface")
            // The client's callbacks only fire after loadUrl at the end of onCreate, by which
            // point status and progress have been assigned.
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // The qualifier is required because an unqualified progress inside the WebView
                    // apply block resolves to WebView's own integer progress property.
                    this@CaptchaActivity.progress.visibility = View.GONE
                    status.text = "页面已加载"
                }
                override fun onReceivedError(
                    view: WebView?, request: WebResourceRequest?, error: WebResourceError?
                ) {
                    this@CaptchaActivity.progress.visibility = View.GONE
                    status.text = "加载失败：" + (error?.description ?: "")
                }
                override fun onReceivedSslError(
                    view: WebView?, handler: SslErrorHandler?, error: SslError?
                ) {
                    status.text = "SSL 错误：" + (error?.primaryError?.toString() ?: "")
                    // Cancelling stops the load on any certificate error, and the status shows
                    // only the numeric primary error code.
                    handler?.cancel()
                }
            }
        }
        // The values -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and children added later draw
        // above the WebView.
        layout.addView(web, FrameLayout.LayoutParams(-1, -1))

        status = TextView(this).apply {
            setTextColor(Color.parseColor("#6B7280")); textSize = 11f
            setBackgroundColor(Color.parseColor("#F3F4F6"))
            setPadding(16, 10, 16, 10)
            text = "正在加载安全验证…"
        }
        layout.addView(status, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))

        progress = ProgressBar(this)
        layout.addView(progress, FrameLayout.LayoutParams(80, 80, Gravity.CENTER))

        // Close button
        val close = TextView(this).apply {
            text = "✕"; setTextColor(Color.parseColor("#111827")); textSize = 22f
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#E5E7EB"))
            setOnClickListener { finishCancelled() }
        }
        layout.addView(close, FrameLayout.LayoutParams(48, 48, Gravity.END or Gravity.TOP)
            .apply { topMargin = 60; rightMargin = 16 })

        setContentView(layout)
        web.loadUrl(GeelyAuth.captchaUrl())
    }

    /** Receives captcha events from JS as {type, data} JSON. */
    inner class Bridge {
        @JavascriptInterface
        fun gt4Notify(json: String) {
            // JavascriptInterface methods run on a WebView background thread, so all view work is
            // posted to the UI thread.
            runOnUiThread {
                // Malformed JSON is dropped silently, leaving the screen as it is.
                val o = runCatching { JSONObject(json) }.getOrNull() ?: return@runOnUiThread
                when (o.optString("type")) {
                    "ready" -> {
                        status.text = "验证已就绪"
                        // Open the captcha box shortly after the page reports ready
                        web.postDelayed({
                            // The guard makes this a no-op if the page has not defined
                            // window.jsBridge.
                            web.evaluateJavascript("window.jsBridge && window.jsBridge.callback('showBox')", null)
                        }, 300)
                    }
                    "result" -> {
                        // A result without a data object is ignored, and the screen stays open.
                        val data = o.optJSONObject("data") ?: return@runOnUiThread
                        // The serialized data object becomes the string that CaptchaGate.request
                        // returns to its caller.
                        CaptchaGate.complete(data.toString())
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                    "fail", "error" -> {
                        // If data is missing, opt returns null, which shows as "null"; the text is
                        // cut to 80 characters and the screen stays open.
                        status.text = "验证失败：" + o.opt("data").toString().take(80)
                    }
                    "close" -> finishCancelled()
                }
            }
        }
    }

    private fun finishCancelled() {
        // Passing null signals cancellation to the waiting request; complete ignores it if a
        // result was already delivered.
        CaptchaGate.complete(null)
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onBackPressed() = finishCancelled()
    override fun onDestroy() {
        // onDestroy does not complete the gate, so a screen destroyed any other way leaves the
        // caller waiting until its three-minute timeout.
        runCatching { web.destroy() }
        super.onDestroy()
    }
}
