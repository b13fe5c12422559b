package com.garvibex.app.journal

/**
 * 库里的全部内容：按 key 存放的每一辆车。
 *
 * [lastKey] 指向上次使用的那辆车，可以为 null。
 */
data class Vault(
    val cars: Map<String, VaultCar>,
    val lastKey: String?,
    val savedAt: Long,
) {
    /** 每辆车的数据都是空的（没有车时也算空）。 */
    val isEmpty: Boolean get() = cars.values.all { it.data.isEmpty }

    /**
     * Null only when no car has this key; a car with empty data still returns it.
     */
    fun find(key: String): JournalData? = cars[key]?.data

    /**
     * 除 [excludeKey] 外，数据非空的车恰好只有一辆时返回它；没有或多于一辆时返回 null。
     */
    fun soleNonEmpty(excludeKey: String? = null): VaultCar? =
        cars.values.filter { !it.data.isEmpty && it.key != excludeKey }.singleOrNull()
}
