/*
 * Holds the counts, byte sizes and bit masks of a Bluetooth authentication layout;
 * identityEmptyMask defaults to -1.
 */
package com.garvibex.app.bluetooth

data class BleAuthenticationStructure(
    val certificateFieldCount: Int,
    val identityMatchMask: Int,
    val textByteCount: Int,
    val signatureByteCount: Int,
    val plaintextByteCount: Int,
    val ciphertextByteCount: Int,
    val protocolMinor: Int,
    val flagsMask: Int,
    val identityEmptyMask: Int = -1
)
