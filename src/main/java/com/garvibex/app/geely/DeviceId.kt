/*
 * Provides a per-install random UUID stored in SharedPreferences and cached in memory, plus a
 * 16-character sn cut from it and device facts read from Build. init must run before id(), or id()
 * returns FALLBACK.
 */
package com.garvibex.app.geely

import android.content.Context
import android.os.Build
import java.util.Locale
import java.util.UUID

/**
 * 本机稳定身份：用一个随机 UUID 持久化，不读系统 SSAID。
 */
object DeviceId {

    private const val PREF = "device_identity"
    private const val KEY = "device_id"

    private var appContext: Context? = null
    private var cached: String? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** 标准 UUID 形态。首次调用生成并持久化，之后恒定。 */
    fun id(): String {
        cached?.let { return it }
        // FALLBACK is not cached, so a later call after init still reads or creates the stored id.
        val ctx = appContext ?: return FALLBACK
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val existing = sp.getString(KEY, null)
        // A blank stored value counts as absent and is replaced by a new UUID.
        val value = if (!existing.isNullOrBlank()) {
            existing
        } else {
            val fresh = UUID.randomUUID().toString()
            sp.edit().putString(KEY, fresh).apply()
            fresh
        }
        cached = value
        return value
    }

    /** 由 UUID 去横线派生的 16 位 sn。 */
    fun sn(): String = id().replace("-", "").take(16)

    fun brand(): String = Build.MANUFACTURER?.lowercase(Locale.ROOT) ?: "android"

    fun model(): String = Build.MODEL ?: "android"

    fun osVersion(): String = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    fun osCode(): String = Build.VERSION.SDK_INT.toString()

    private const val FALLBACK = "00000000-0000-4000-8000-000000000000"
}
