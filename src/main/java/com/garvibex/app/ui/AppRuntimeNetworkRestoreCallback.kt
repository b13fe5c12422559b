package com.garvibex.app.ui

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class AppRuntimeNetworkRestoreCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        ForegroundSignal.emitNetworkRestored()
    }

    /**
     * VALIDATED can be reported again for the same network, so the restore signal may fire several
     * times.
     */
    override fun onCapabilitiesChanged(
        network: Network,
        capabilities: NetworkCapabilities,
    ) {
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            ForegroundSignal.emitNetworkRestored()
        }
    }
}
