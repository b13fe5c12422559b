package com.garvibex.app

import android.content.Context

/**
 * 应用内置密钥的出口。内置的高德 Web Key 只以加密形式留在 BuildConfig.AMAP_WEB_KEY_ENCRYPTED，
 * 这里不做还原；没有可用的内置 Key 时为空串，调用方改用用户在设置里填写的 Key。
 */
object ObfuscatedSecrets {
    fun getAmapWebKey(@Suppress("UNUSED_PARAMETER") context: Context): String = ""
}
