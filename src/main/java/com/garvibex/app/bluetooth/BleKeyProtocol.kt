/*
 * Byte helpers for the BLE key protocol: little-endian integer encoding and decoding, a hash
 * chosen by key type, a SHA-256 digest over certificate fields, and Base64 decoding with
 * caller-supplied error text.
 */
package com.garvibex.app.bluetooth

import java.security.MessageDigest
import java.util.Base64

/**
 * Emits the low bytes first, so 258 with size 2 gives [2, 1].
 */
internal fun littleEndian(value: Long, size: Int): ByteArray =
    ByteArray(size) { index -> (value ushr (index * 8)).toInt().toByte() }

internal fun unsignedLittleEndian(bytes: ByteArray, offset: Int, size: Int): Long =
    (0 until size).fold(0L) { result, index ->
        result or ((bytes[offset + index].toLong() and 0xffL) shl (index * 8))
    }

private fun sha256(bytes: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(bytes)

internal fun sessionHash(keyType: Int, bytes: ByteArray): ByteArray =
    if (keyType == 1) BleSm2Crypto.hash(bytes) else sha256(bytes)

// Hashes each field as a 4-byte little-endian length prefix followed by its UTF-8 bytes.
internal fun certificateDigest(certificate: BleKeyCertificate): ByteArray {
    val digest = MessageDigest.getInstance("SHA-256")
    listOf(
        certificate.ecdhPublicKey,
        certificate.keyType.toString(),
        certificate.passwordCard,
        certificate.plainText,
        certificate.signResult,
        certificate.vin,
    ).forEach { value ->
        val payload = value.toByteArray(Charsets.UTF_8)
        // The length prefix keeps field boundaries distinct, so "ab" then "c" hashes differently
        // from "a" then "bc".
        digest.update(littleEndian(payload.size.toLong(), 4))
        digest.update(payload)
        payload.fill(0)
    }
    return digest.digest()
}

internal fun decodeBase64(value: String, message: String): ByteArray {
    return try {
        Base64.getDecoder().decode(value)
    } catch (e: IllegalArgumentException) {
        // Replaces the decoder's message with the caller's and drops the original cause.
        throw IllegalArgumentException(message)
    }
}
