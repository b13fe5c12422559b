/*
 * Holds two route strings and converts them to and from a JSON object under the keys appRegion and
 * appCenter.
 */
package com.garvibex.app

import org.json.JSONObject

data class RouteData(
    val appRegion: String,
    val appCenter: String
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("appRegion", appRegion)
            put("appCenter", appCenter)
        }
    }

    companion object {
        /**
         * optString returns an empty string for a missing key, so a partial object still parses.
         */
        fun fromJson(json: JSONObject): RouteData {
            return RouteData(
                appRegion = json.optString("appRegion"),
                appCenter = json.optString("appCenter")
            )
        }
    }
}
