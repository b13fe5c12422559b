package com.garvibex.app.journal

/**
 * 一辆车的数据，以及它最后一次更新的时间。
 */
data class VaultCar(
    val key: String,
    val data: JournalData,
    val updatedAt: Long,
)
