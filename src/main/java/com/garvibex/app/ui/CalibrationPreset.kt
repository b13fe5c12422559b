/*
 * Maps a distance preset to unlock and lock thresholds in dBm, each lowered by 3 when isC1x is
 * true; for example FAR with isC1x gives -83 and -95.
 */
package com.garvibex.app.ui

import com.garvibex.app.bluetooth.BleCalibration

/** 感应距离档位。 */
enum class CalibrationPreset(val label: String) {
    NEAR("近"),
    STANDARD("标准"),
    FAR("远"),
}

/** C16/C10 的天线位置不同，同一档位的阈值低 3 dBm；非 C1x 的标准档即默认校准。 */
fun getPresetCalibration(preset: CalibrationPreset, isC1x: Boolean): BleCalibration {
    val (unlock, lock) = when (preset) {
        CalibrationPreset.NEAR -> -60 to -75
        CalibrationPreset.STANDARD -> -70 to -85
        CalibrationPreset.FAR -> -80 to -92
    }
    val shift = if (isC1x) -3 else 0
    return BleCalibration(unlock + shift, lock + shift)
}
