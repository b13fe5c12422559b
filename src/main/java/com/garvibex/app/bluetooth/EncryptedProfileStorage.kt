/*
 * Keeps BLE profile values in the private "leap_ble_profiles" preferences file. SecureValueStore
 * writes and reads each value, while this class lists keys and removes entries directly on the
 * preferences.
 */
package com.garvibex.app.bluetooth

import android.content.Context
import android.content.SharedPreferences
import com.garvibex.app.SecureValueStore

internal class EncryptedProfileStorage(context: Context) : BleManagedKeyStorage {
    private val preferences = context.getSharedPreferences("leap_ble_profiles", Context.MODE_PRIVATE)
    private val secure = SecureValueStore(context, preferences)

    override fun keys(): Set<String> = preferences.all.keys
    /**
     * The raw entry is handed to secure.getString only if it starts with "enc:v1:". A missing key
     * or an unprefixed entry yields null.
     */
    override fun read(key: String): String? = preferences.getString(key, null)?.takeIf { it.startsWith("enc:v1:") }?.let { secure.getString(key) }
    override fun write(values: Map<String, String>): Boolean {
        val editor = preferences.edit()
        values.forEach { (key, value) -> secure.putString(editor, key, value) }
        // All values go into one editor, so commit saves them as a single synchronous batch and
        // reports whether the save succeeded.
        return editor.commit()
    }
    override fun remove(key: String): Boolean = preferences.edit().remove(key).commit()
}
