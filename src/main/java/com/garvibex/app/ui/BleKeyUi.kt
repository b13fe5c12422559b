package com.garvibex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import com.garvibex.app.bluetooth.BleKeyRuntime
import kotlinx.coroutines.launch

/**
 * Compose glue for the shared [BleKeyHost].
 *
 * * [rememberBleKeyHost] constructs and starts the host for one runtime.
 *   It attaches the host, bridges foreground/background transitions into
 *   the BLE manager, and mirrors the manager's connection, managed key and
 *   background-running flows into the host.
 * * [LocalBleKeyHost] exposes that same host to the composition tree
 *   through one provider.
 */
val LocalBleKeyHost = staticCompositionLocalOf<BleKeyHost?> { null }

@Composable
fun rememberBleKeyHost(runtime: AppRuntime): BleKeyHost {
    val activity = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on runtime only, so recompositions reuse one host and a new runtime builds a fresh
    // one; the application context keeps the activity out of it.
    val host = remember(runtime) {
        BleKeyHost(
            activity.applicationContext,
            runtime,
            BleKeyRuntime.get(activity.applicationContext),
            scope,
        )
    }

    // Re-attach whenever the selected vehicle, session generation or device changes.
    LaunchedEffect(
        host,
        runtime.session.selectedVin,
        runtime.session.generation,
        runtime.session.deviceId,
    ) {
        host.attach()
    }

    // All collectors are children of this effect and stop together when the host changes or leaves
    // composition.
    LaunchedEffect(host) {
        launch {
            ForegroundSignal.events.collect {
                host.ble.setForeground(true)
                // runCatching keeps a failing restore from ending this collector, which would also
                // cancel its sibling collectors, and lets refreshFlows still run.
                runCatching { host.ble.restoreBackground() }
                host.refreshFlows()
            }
        }
        launch {
            ForegroundSignal.pauseEvents.collect {
                host.ble.setForeground(false)
                host.refreshFlows()
            }
        }

        launch {
            host.ble.connection.collect { host.connection = it }
        }
        launch {
            host.ble.managedKey.collect { host.key = it }
        }
        launch {
            host.ble.backgroundRunning.collect { host.backgroundRunning = it }
        }
    }

    return host
}
