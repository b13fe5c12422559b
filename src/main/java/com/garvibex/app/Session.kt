package com.garvibex.app

class Session(
    var deviceId: String,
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
}
