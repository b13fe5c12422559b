/*
 * Renders a byte array as lowercase hex, masking each byte to unsigned and padding to two digits.
 */
package com.garvibex.app.bluetooth

private fun ByteArray.toHex(): String =
    joinToString(separator = "") { value -> value.toInt().and(0xff).toString(16).padStart(2, '0') }
