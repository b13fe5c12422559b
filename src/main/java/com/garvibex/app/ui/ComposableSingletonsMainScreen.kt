/*
 * Holds fixed Compose lambdas for the expired-session dialog: two button labels with a RowScope
 * receiver so they fit a button's content slot, plus a title and message without one.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared content of the "session expired" dialog
internal object ComposableSingletonsMainScreen {
    val reLoginButtonText: @Composable RowScope.() -> Unit = {
        Text("重新登录")
    }

    val laterButtonText: @Composable RowScope.() -> Unit = {
        Text("稍后")
    }

    val sessionExpiredTitle: @Composable () -> Unit = {
        Text("登录已失效")
    }

    /**
     * Message says vehicle commands were rejected because the login expired, usually after signing
     * in on another device, and that stored records survive re-login.
     */
    val sessionExpiredMessage: @Composable () -> Unit = {
        Text("控车指令都被拒绝了：图个吉利的登录状态已失效，通常是同一账号在其他设备上重新登录过。重新登录后即可恢复，位置、停车位照片这些记录都会保留。")
    }
}
