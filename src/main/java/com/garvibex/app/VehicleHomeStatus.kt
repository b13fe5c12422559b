package com.garvibex.app

/** 首页车况：熄火判定与详细行驶状态。 */
object VehicleHomeStatus {
    /**
     * vehicleState 0 为熄火、1 为已启动；没有时看钥匙位（bcmKeyPositionOn3，0 为未上电）；
     * 都没有时，已锁车且在 P 挡或拉着驻车制动视为熄火。
     */
    fun isVehicleShutDown(keyOff: Any?, state: Any?, parkingBrake: Any?, locked: Boolean?, gear: String?): Boolean {
        when (ClimateSignalValue.raw(state)) {
            "0" -> return true
            "1" -> return false
        }
        ClimateSignalValue.boolean(keyOff)?.let { return !it }
        return locked == true && (gear == "P" || ClimateSignalValue.boolean(parkingBrake) == true)
    }

    /** 详细行驶状态（行驶中 / 倒车 / 已驻车 …）；判不出时为 null。 */
    fun resolveDetailedDrivingState(gear: String?, speed: String?, isDriving: Boolean?, shutDown: Boolean): DrivingBadge? =
        DrivingStateRules.badge(gear, DrivingStateRules.parseSpeed(speed), isShutDown = shutDown && isDriving != true)
}
