package com.garvibex.app.bluetooth

object BleAccessPolicy {
    /** 材料齐全且属于当前所选车辆。 */
    fun isCertificateReady(certificate: BleKeyCertificate?, vin: String): Boolean =
        certificate != null && vin.isNotBlank() && certificate.vin == vin &&
            certificate.passwordCard.isNotBlank() && certificate.signResult.isNotBlank()

    fun canScan(phase: BleConnectionPhase, syncing: Boolean): Boolean =
        !syncing && (phase == BleConnectionPhase.IDLE || phase == BleConnectionPhase.FAILED)

    /** 手动配对可打断扫描；后台重连只在空闲或失败后发起。 */
    fun canConnect(phase: BleConnectionPhase, syncing: Boolean, manual: Boolean): Boolean =
        !syncing && (phase == BleConnectionPhase.IDLE || phase == BleConnectionPhase.FAILED ||
            (manual && phase == BleConnectionPhase.SCANNING))

    /** 写入中或发指令时不叠加；材料须属于这把钥匙的车。 */
    fun canApplyConfiguration(
        connection: BleConnectionState,
        key: BleManagedKey,
        certificate: BleKeyCertificate?,
        next: BlePassiveConfiguration,
    ): Boolean =
        !connection.isWritingConfiguration && connection.phase != BleConnectionPhase.SENDING &&
            certificate?.vin == key.vin
}
