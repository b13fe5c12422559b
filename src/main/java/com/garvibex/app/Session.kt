/*
 * Holds the login identity, both auth objects and the selected vehicle. The Context and store
 * constructors fill every field from the Session that SessionStore.load returns.
 */
package com.garvibex.app

import android.content.Context
import com.garvibex.app.geely.DeviceId

class Session(
    var deviceId: String = DeviceId.id(),
    var phone: String = "",
    var smDeviceId: String = "",
    @get:Synchronized @set:Synchronized var oldAuth: OldAuth? = null,
    @get:Synchronized @set:Synchronized var newAuth: NewAuth? = null,
    var selectedVin: String = "",
    var selectedCarType: String = "",
    var selectedNickname: String = "",
    var selectedYear: String = "",
    var route: RouteData? = null,
    var hvacCapability: HvacCapability = HvacCapability.fallback(),
    val generation: Long = 0,
) {
    val appVersion: String = "1.23.00"
    val subVersion: String = "3.24.5-1"

    /** 从本机存档载入。 */
    constructor(context: Context) : this(SessionStore(context))
    constructor(store: SessionStore) : this(store.load())
    /**
     * Copies each field of the loaded Session, generation included, so the new instance starts
     * identical to it.
     */
    private constructor(s: Session) : this(
        s.deviceId, s.phone, s.smDeviceId, s.oldAuth, s.newAuth, s.selectedVin, s.selectedCarType,
        s.selectedNickname, s.selectedYear, s.route, s.hvacCapability, s.generation,
    )
}
