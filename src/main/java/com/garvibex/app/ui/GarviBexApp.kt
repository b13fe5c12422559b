/*
 * Shows LoginScreen or MainScreen based on a login flag read from AppRuntime. Logout increments a
 * generation counter that keys both remembers, so the runtime and the flag are rebuilt together.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * 应用根：按登录态在 LoginScreen 与 MainScreen 间切换。
 *
 * 每次注销递增 [sessionGen] 作为 [remember] 的 key，让 [AppRuntime] 与登录态重建。
 */
@Composable
fun GarviBexApp() {
    val context = LocalContext.current
    val sessionGen = remember { mutableIntStateOf(0) }
    // Each new generation creates a fresh AppRuntime from the same context and drops the
    // previously remembered one.
    val runtime = remember(sessionGen.intValue) { AppRuntime(context) }
    // Read again from the new runtime. For example, logout moves sessionGen from 0 to 1, and if
    // the rebuilt runtime reports not logged in, LoginScreen is shown.
    val loggedIn = remember(sessionGen.intValue) { mutableStateOf(runtime.isLoggedIn) }

    if (loggedIn.value) {
        // 应用级 BLE 桥，通过 LocalBleKeyHost 向下提供。
        val host = rememberBleKeyHost(runtime)
        CompositionLocalProvider(LocalBleKeyHost provides host) {
            // 注销：先结束 BLE 会话（失败忽略），再递增会话代次让 [AppRuntime] 重建。
            val onLogout: () -> Unit = remember(host) {
                {
                    // The failure is swallowed so that the generation increment below always runs.
                    runCatching { host.ble.endSession() }
                    sessionGen.intValue += 1
                }
            }
            MainScreen(runtime, onLogout)
        }
    } else {
        // Keyed on loggedIn so that the callback is rebuilt whenever a new generation creates a
        // new state holder.
        val onLoggedInCb = remember(loggedIn) {
            // 登录成功：先消费遗留的导航请求，再切到主界面。
            { AppNavRequest.consume(); loggedIn.value = true }
        }
        LoginScreen(runtime, onLoggedInCb)
    }
}
