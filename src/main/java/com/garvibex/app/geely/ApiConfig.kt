/*
 * Holds the request settings for the Geely API: base hosts routed through viaHost, app and tenant
 * identifiers, and device descriptors. Hosts and device fields are getters, so each access
 * recomputes them.
 */
package com.garvibex.app.geely

import android.os.Build
import com.garvibex.app.viaHost

object ApiConfig {
    val HOST: String get() = viaHost("https://gric-g-api.geely.com")

    val HOST_HF: String get() = viaHost("https://gric-hf-api.geely.com")

    const val APP_VERSION = "3.56.0"
    const val PLATFORM = "Android"
    const val TENANT_ID = "GEELY"
    const val SIGN_KEY = "YOUR_SIGN_KEY"
    const val TSP_PLATFORM = "3"
    const val SALES_PLATFORM = "GEELY"

    const val APP_ID = "YOUR_APP_ID"

    /**
     * Combines the release and SDK level, e.g. "Android 14 (API 34)".
     */
    val DEVICE_OS: String get() = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    /**
     * A null manufacturer becomes an empty string; the brand is lower-cased, while the model keeps
     * its reported case.
     */
    val DEVICE_BRAND: String get() = (Build.MANUFACTURER ?: "").lowercase()
    val DEVICE_MODEL: String get() = Build.MODEL ?: ""

    /** 最新整车状态的端点与查询串。 */
    const val PATH_STATUS = "/ms-vehicle-status/api/v2.0/vehicle/status/latest?latest=&target=new"
}
