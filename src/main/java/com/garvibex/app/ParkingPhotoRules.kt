/*
 * Builds the caption and the taken-at line for the parking photo, with separate wording for phone
 * and vehicle-side sources. Every function returns null when there is no photo. The age text comes
 * from VehicleLocationRules.ageText applied to now minus the stored timestamp. A timestamp that is
 * not positive, or that lies after now, counts as unknown.
 */
package com.garvibex.app

import java.util.Locale

/**
 * Captions and taken-at lines for the parking photo, for both the phone
 * (手机拍照) and the vehicle-side (车端照片) source.
 */
object ParkingPhotoRules {
    fun caption(hasPhoto: Boolean, savedAt: Long, now: Long): String? {
        if (!hasPhoto) return null
        // A timestamp outside (0, now] gives a null age, so the caption falls back to the bare
        // wording without an age.
        val ageMs = savedAt.takeIf { it > 0L && it <= now }?.let { now - it }
        val age = VehicleLocationRules.ageText(ageMs) ?: return "车位已拍照"
        return String.format(Locale.CHINA, "车位已拍照 · %s", age)
    }

    fun takenAt(hasPhoto: Boolean, savedAt: Long, now: Long): String? {
        if (!hasPhoto) return null
        // Unlike caption, an unusable timestamp hides the whole line instead of showing bare text.
        if (savedAt <= 0L || savedAt > now) return null
        val age = now - savedAt
        // Under one minute, for example 30_000 ms, fixed wording is returned without consulting
        // ageText.
        if (age < 60_000L) return "刚刚拍摄"
        val text = VehicleLocationRules.ageText(age) ?: return null
        return String.format(Locale.CHINA, "拍摄于 %s", text)
    }

    /**
     * Picks the caption wording that matches [source].
     */
    fun captionFor(
        source: ParkingPhotoSource,
        hasPhoto: Boolean,
        savedAt: Long,
        now: Long,
    ): String? = when (source) {
        ParkingPhotoSource.PHONE -> caption(hasPhoto, savedAt, now)
        // The vehicle-side caption mirrors caption, differing only in its wording.
        ParkingPhotoSource.OFFICIAL -> officialCaption(hasPhoto, savedAt, now)
    }

    /** Caption for a vehicle-side photo. */
    fun officialCaption(hasPhoto: Boolean, savedAt: Long, now: Long): String? {
        if (!hasPhoto) return null
        val ageMs = savedAt.takeIf { it > 0L && it <= now }?.let { now - it }
        val age = VehicleLocationRules.ageText(ageMs) ?: return "车端照片"
        return String.format(Locale.CHINA, "车端照片 · %s", age)
    }

    /** Age line for the vehicle-side upload time. */
    fun officialTakenAt(hasPhoto: Boolean, uploadTime: Long, now: Long): String? {
        if (!hasPhoto) return null
        if (uploadTime <= 0L || uploadTime > now) return null
        val age = now - uploadTime
        // The same one-minute cutoff as takenAt applies, measured from the upload time.
        if (age < 60_000L) return "刚刚由车辆上传"
        val text = VehicleLocationRules.ageText(age) ?: return null
        return String.format(Locale.CHINA, "车辆上传于 %s", text)
    }
}
