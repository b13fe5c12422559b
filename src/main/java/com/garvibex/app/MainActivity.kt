/*
 * Single Compose activity. It installs the crash guard before the framework onCreate and turns
 * nav_target extras, from both the launch intent and later intents, into navigation requests. It
 * also reports resume and pause to ForegroundSignal and refreshes quick tiles on every resume.
 */
package com.garvibex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.garvibex.app.tiles.QuickTiles
import com.garvibex.app.ui.AppNavRequest
import com.garvibex.app.ui.ForegroundSignal

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // 崩溃卫士在 setContent 之前安装
        CrashGuard.install(applicationContext)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // 处理启动时携带的导航目标
        handleNavTarget(intent)
        setContent(content = ComposableSingletonsMainActivityKt.themedApp)
    }

    override fun onResume() {
        super.onResume()
        ForegroundSignal.emitResume()
        QuickTiles.refreshAll(this)
        // 每次回到前台都在下一帧把帧率设到当前屏最高档
        window.decorView.post { DisplayRefresh.applyMaxFrameRate(this@MainActivity) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current, so later reads see this intent rather than the launch
        // one.
        setIntent(intent)
        handleNavTarget(intent)
    }

    override fun onPause() {
        super.onPause()
        ForegroundSignal.emitPause()
    }

    private fun handleNavTarget(intent: Intent?) {
        val target = intent?.getStringExtra(EXTRA_NAV) ?: return
        // Removing the extra stops the same target from being requested again if onCreate runs
        // once more with this intent.
        intent.removeExtra(EXTRA_NAV)
        AppNavRequest.request(target)
    }

    companion object {
        const val EXTRA_NAV = "nav_target"
    }
}
