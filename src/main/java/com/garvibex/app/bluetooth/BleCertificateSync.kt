package com.garvibex.app.bluetooth

import com.garvibex.app.Session

/** 一次证书同步开始时的会话快照；结果只在账号、车辆和会话代次都没变时才能落地。 */
class BleCertificateSync(authSession: Session) {
    val accountId: String = authSession.oldAuth?.accountId.orEmpty()
    val vin: String = authSession.selectedVin
    private val generation = authSession.generation

    fun canCommit(original: Session, authSession: Session, synced: BleKeyCertificate): Boolean =
        accountId.isNotBlank() && synced.vin == vin &&
            original.selectedVin == vin && original.oldAuth?.accountId == accountId &&
            authSession.oldAuth?.accountId == accountId && authSession.generation == generation
}
