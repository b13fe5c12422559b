/*
 * Pairs each compatibility variant with its authentication text profile, chunk profile and
 * diagnostic code, and chooses how configuration bytes are encoded for it.
 */
package com.garvibex.app.bluetooth

enum class BleCompatibilityProfile(
    val authenticationText: BleAuthenticationTextProfile,
    val chunkProfile: BleChunkProfile,
    val diagnosticCode: Int,
) {
    LEGACY(
        BleAuthenticationTextProfile.LEGACY_VERSIONED,
        BleChunkProfile.LEGACY_160,
        diagnosticCode = 0,
    ),
    ONE_PAO_V010(
        BleAuthenticationTextProfile.ONE_PAO_V010,
        BleChunkProfile.ONE_PAO_V010,
        diagnosticCode = 1,
    );

    /**
     * LEGACY uses protocolMinor and ignores supportsButton, while ONE_PAO_V010 uses only
     * supportsButton.
     */
    fun encodeConfiguration(
        configuration: BlePassiveConfiguration,
        protocolMinor: Int,
        supportsButton: Boolean = false,
    ): ByteArray = when (this) {
        LEGACY -> configuration.encoded(protocolMinor)
        ONE_PAO_V010 -> configuration.reconnectFields(supportsButton)
    }

    companion object {
        /**
         * Always returns ONE_PAO_V010, so LEGACY is never chosen here.
         */
        fun forConnection(): BleCompatibilityProfile = ONE_PAO_V010
    }
}
