package com.garvibex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garvibex.app.AmapWebApi
import com.garvibex.app.SessionStore
import com.garvibex.app.geely.GeelyClient
import com.garvibex.app.geely.TokenStore
import com.garvibex.app.geely.VehicleMeta
import com.garvibex.app.geely.WeatherClient

/**
 * Loads the known vehicle capabilities and the capability proof from the token store, then, when a
 * custom AMap web key and vehicle metadata are available, looks up the live weather for the vehicle's
 * current position.
 */
internal class VehicleCapsLoader(
    private val context: Context,
    private val known: MutableState<Set<String>>,
    private val proof: MutableState<String>,
    private val weather: MutableState<WeatherClient.Live?>
) {
    suspend operator fun invoke() {
        val tokens = TokenStore(context)
        // Capabilities are published first, so they show even when the weather lookup is skipped
        // or fails.
        known.value = tokens.capsKnown
        proof.value = tokens.capsProof
        // Weather: vehicle status position → reverse geocode to adcode → live weather for that adcode.
        val meta = VehicleMeta.fromJson(tokens.vehicleMeta)
        // A failure reading the key counts as no key, which skips the weather lookup entirely.
        val webKey = runCatching { SessionStore(context).loadCustomAmapWebKey() }.getOrNull().orEmpty()
        if (webKey.isNotBlank() && meta != null) {
            val st = runCatching {
                GeelyClient(tokens).fetchStatusAuto(tokens.accessToken, meta)
            }.getOrNull() as? GeelyClient.Result.Success
            val s = st?.data
            val lat = s?.latitude; val lon = s?.longitude
            if (lat != null && lon != null) {
                // A failed reverse geocode yields no adcode, so the previous weather value stays.
                val adcode = runCatching { AmapWebApi.reverseGeocode(webKey, lat, lon) }.getOrNull()?.adcode
                if (!adcode.isNullOrBlank()) {
                    weather.value = WeatherClient.live(adcode, webKey)
                }
            }
        }
    }
}
