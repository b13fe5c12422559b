/*
 * Fetches current weather for an area code from a weather REST endpoint and reduces the reply to
 * temperature, condition text and city, returning null on any failure.
 */
package com.garvibex.app.geely

import java.net.URL

import org.json.JSONObject

import com.garvibex.app.viaHost

object WeatherClient {
    data class Live(
        val temperature: Double,
        val text: String,
        val city: String,
    )

    fun live(adcode: String, key: String = ""): Live? {
        /**
         * Both values go into the query string, so a blank one returns null without a request.
         */
        if (adcode.isBlank() || key.isBlank()) return null
        val url =
            "https://restapi.amap.com/v3/weather/weatherInfo?key=${key}&city=${adcode}&extensions=base"
        return try {
            val conn = URL(viaHost(url))
            // The whole response body is read into memory and decoded as UTF-8.
            val text = conn.readBytes().toString(Charsets.UTF_8)
            val json = JSONObject(text)
            // Only status "1" is accepted.
            if (json.optString("status") != "1") return null
            val lives = json.optJSONArray("lives") ?: return null
            val liveObj = lives.optJSONObject(0) ?: return null
            // temperature is tried first, then temperature_float, and if neither parses the result
            // is null.
            val temp =
                liveObj.optString("temperature").toDoubleOrNull()
                    ?: liveObj.optString("temperature_float").toDoubleOrNull() ?: return null
            Live(temp, liveObj.optString("weather"), liveObj.optString("city"))
        } catch (_: Exception) {
            null
        }
    }
}
