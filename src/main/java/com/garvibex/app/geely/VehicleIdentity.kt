package com.garvibex.app.geely

/**
 * Идентификация машины: VIN → идентификатор (AES/CBC + Base64) и серия в Base64.
 */
object VehicleIdentity {

    /**
     * Both strings are 16 UTF-8 bytes, which gives AES-128 with the 16-byte IV that CBC needs.
     */
    private const val AES_KEY = "AES_KEY_16_BYTES"
    private const val AES_IV = "765a61ce8a29a2e1"

    /** Пустая строка — при пустом VIN или ошибке шифрования. */
    fun identifier(vin: String): String {
        if (vin.isBlank()) return ""
        return runCatching {
            val cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding")
            val key = javax.crypto.spec.SecretKeySpec(AES_KEY.toByteArray(Charsets.UTF_8), "AES")
            val iv = javax.crypto.spec.IvParameterSpec(AES_IV.toByteArray(Charsets.UTF_8))
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, iv)
            // With fixed key and IV, the same VIN always yields the same identifier.
            val enc = cipher.doFinal(vin.toByteArray(Charsets.UTF_8))
            // NO_WRAP gives a single line with no trailing newline.
            android.util.Base64.encodeToString(enc, android.util.Base64.NO_WRAP)
        }.getOrDefault("")
    }

    /** Серия в Base64 без переносов; пустая строка — при пустом вводе или ошибке. */
    fun series(seriesCode: String): String {
        if (seriesCode.isBlank()) return ""
        return runCatching {
            android.util.Base64.encodeToString(
                seriesCode.toByteArray(Charsets.UTF_8),
                android.util.Base64.NO_WRAP,
            )
        }.getOrDefault("")
    }
}
