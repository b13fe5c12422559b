package com.garvibex.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.garvibex.app.ui.AppRuntime
import com.garvibex.stubs.CloudStub
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Logs in through [AppRuntime.login] on a worker thread while the test plays the person on the stand-in's captcha page. */
fun signIn(runtime: AppRuntime): List<Vehicle> {
    val app = RuntimeEnvironment.getApplication()
    val worker = Executors.newSingleThreadExecutor()
    try {
        val done = worker.submit(Callable { runBlocking { runtime.login(CloudStub.ACCOUNT, CloudStub.PASSWORD) } })
        var intent: Intent? = null
        while (intent == null) {
            shadowOf(Looper.getMainLooper()).idle()
            intent = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == CaptchaActivity::class.java.name }
            if (done.isDone) return done.get()
            Thread.sleep(5)
        }
        passCaptcha(intent)
        shadowOf(Looper.getMainLooper()).idle()
        return done.get(20, TimeUnit.SECONDS)
    } finally {
        worker.shutdown()
    }
}

/** Plays the person on the stand-in's captcha page that [intent] opens: hands the page's result to its bridge. */
fun passCaptcha(intent: Intent) {
    val activity = Robolectric.buildActivity(CaptchaActivity::class.java, intent).setup().get()
    val web = findWeb(activity.window.decorView)
    val html = URL(shadowOf(web).lastLoadedUrl).readText()
    val result = Regex("var result = (\\{.*?\\});").find(html)!!.groupValues[1]
    val bridge = shadowOf(web).getJavascriptInterface("JSInterface") as CaptchaActivity.Bridge
    bridge.gt4Notify(JSONObject().put("type", "result").put("data", JSONObject(result)).toString())
}

private fun findWeb(v: View): WebView = v as? WebView
    ?: (0 until (v as ViewGroup).childCount).firstNotNullOf { i -> runCatching { findWeb(v.getChildAt(i)) }.getOrNull() }

/** Idles the main looper until [check] holds (work runs on IO threads and posts back). */
fun waitFor(timeoutMs: Long = 20_000, check: () -> Boolean) {
    val until = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        check(System.currentTimeMillis() < until) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
