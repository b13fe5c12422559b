/*
 * Computes SM3 digests through Bouncy Castle.
 */
package com.garvibex.app.bluetooth

import org.bouncycastle.crypto.digests.SM3Digest

/** 国密算法：keyType 1 的会话摘要用 SM3。 */
object BleSm2Crypto {
    /**
     * Uses a new digest object per call, so calls share no state. The result has digestSize bytes
     * (32 for SM3).
     */
    fun hash(bytes: ByteArray): ByteArray {
        val digest = SM3Digest()
        digest.update(bytes, 0, bytes.size)
        return ByteArray(digest.digestSize).also { digest.doFinal(it, 0) }
    }
}
