/*
 * Decides whether the cloud-uploaded profile already matches the locally managed key binding,
 * checking either calibration alone or the remaining configuration.
 */
package com.garvibex.app.bluetooth

internal object BleCloudUploadPolicy {
    fun matchesLocal(
        profile: BleVehicleProfile,
        binding: BleManagedKey?,
        calibration: Boolean,
    ): Boolean {
        // With no binding, calibration counts as matching.
        return if (calibration) {
            binding == null ||
                binding.desired.calibration == profile.effectiveCalibration
        } else {
            // Calibration is reset to DEFAULT before comparing because it is checked separately.
            binding != null &&
                profile.uploadedConfiguration ==
                binding.desired.copy(calibration = BleCalibration.DEFAULT)
        }
    }
}
