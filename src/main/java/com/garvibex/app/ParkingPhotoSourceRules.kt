package com.garvibex.app

/**
 * User-facing copy for the photo-source choice.
 */
object ParkingPhotoSourceRules {
    /** Preference key for the chosen photo source. */
    const val PREF_KEY = "parking_photo_source"

    const val SUPPORT_NOTE =
        "车端照片由车辆环视摄像头在驻车后自动上传，只有部分车型支持（需要带环视摄像头，并在车机里开启驻车拍照）。取不到时请改用手机拍照。"

    /**
     * No else branch, so a new source fails to compile until every function here handles it.
     */
    fun label(source: ParkingPhotoSource): String = when (source) {
        ParkingPhotoSource.PHONE -> "手机拍照"
        ParkingPhotoSource.OFFICIAL -> "车端照片"
    }

    /**
     * One line describing each choice.
     */
    fun description(source: ParkingPhotoSource): String = when (source) {
        ParkingPhotoSource.PHONE -> "停车后用手机拍一张，存本机，任何车型都能用"
        ParkingPhotoSource.OFFICIAL -> "车辆环视摄像头驻车后自动上传的俯视图，能直接看到车位号"
    }

    /** Empty-state title for the photo gallery. */
    fun emptyTitle(source: ParkingPhotoSource): String = when (source) {
        ParkingPhotoSource.PHONE -> "还没有车位照片"
        ParkingPhotoSource.OFFICIAL -> "还没取到车端照片"
    }

    /** Empty-state body for the photo gallery. */
    fun emptyHint(source: ParkingPhotoSource): String = when (source) {
        ParkingPhotoSource.PHONE -> "停车后随手拍一张，回来一眼认出是哪一格"
        ParkingPhotoSource.OFFICIAL ->
            "可能是这辆车不支持该功能，也可能刚停下车还没上传。可以重试，或改用手机拍照。"
    }

    /**
     * Inline status for the official-source UI.
     * [OfficialPhotoStatus.Idle] and [OfficialPhotoStatus.Ready] yield `null`.
     */
    fun statusText(status: OfficialPhotoStatus): String? = when (status) {
        OfficialPhotoStatus.Idle -> null
        OfficialPhotoStatus.Loading -> "正在向车辆获取最新照片…"
        is OfficialPhotoStatus.Ready -> null
        OfficialPhotoStatus.Empty -> "车辆还没有上传这一趟的驻车照片"
        is OfficialPhotoStatus.Unsupported -> "这台车不支持车端驻车照片，请用手机拍照"
        is OfficialPhotoStatus.Failed -> "没取到车端照片，检查网络后再试一次"
    }
}
