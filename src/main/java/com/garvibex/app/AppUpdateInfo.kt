package com.garvibex.app

/** 一次可用的应用更新：版本、标签、发布页、安装包地址/文件名/大小（0 为未知）与更新说明。 */
data class AppUpdateInfo(
    val version: String,
    val tag: String,
    val htmlUrl: String,
    val apkUrl: String,
    /** 安装包 SHA-256（十六进制）；发布信息里没有时为 null。 */
    val sha256: String?,
    val apkName: String,
    val apkSize: Long,
    val notes: String,
)
