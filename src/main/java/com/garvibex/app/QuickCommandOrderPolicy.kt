/*
 * Maintains the saved order of quick buttons. Old saved lists are migrated, then reconciled with
 * the buttons currently available, and drag offsets become a target index that move applies.
 */
package com.garvibex.app

import kotlin.math.roundToInt

/** 快捷按钮的排序策略：合并保存顺序和新增默认值，并校正拖拽后的目标下标。 */
internal object QuickCommandOrderPolicy {
    private const val SUNSHADE_GROUP_ID = "sunshadeGroup"
    // 旧版的遮阳帘单独按钮，迁移时合并成一个分组。
    private val legacySunshadeIds = setOf(
        "sunshadeOpen",
        "sunshadeClose",
    )
    private val retiredCommandIds = setOf("straightRemote")

    /**
     * Drops retired ids, puts one group id where the first legacy sunshade id was, and keeps only
     * the first group id. Example: [a, sunshadeClose, b, sunshadeOpen] becomes [a, sunshadeGroup,
     * b].
     */
    fun migrateSunshadeGroup(saved: List<String>?): List<String>? {
        if (saved == null) return null

        val migrated = mutableListOf<String>()
        var grouped = false
        saved.forEach { id ->
            when {
                id in retiredCommandIds -> Unit
                id in legacySunshadeIds && !grouped -> {
                    migrated += SUNSHADE_GROUP_ID
                    grouped = true
                }
                id in legacySunshadeIds -> Unit
                id == SUNSHADE_GROUP_ID && grouped -> Unit
                else -> {
                    migrated += id
                    if (id == SUNSHADE_GROUP_ID) grouped = true
                }
            }
        }
        return migrated
    }

    fun resolve(saved: List<String>?, available: List<String>): List<String> {
        val valid = available.toSet()
        val kept = saved.orEmpty().filter { it in valid }
        // New buttons follow the kept ones in available order, so saved [b, x] with available [a,
        // b] gives [b, a].
        val added = available.filter { it !in saved.orEmpty() }
        return (kept + added).distinct()
    }

    fun targetIndex(
        startIndex: Int,
        dragOffsetPx: Float,
        rowExtentPx: Float,
        itemCount: Int,
    ): Int {
        if (itemCount <= 0) return 0
        val startClamped = startIndex.coerceIn(0, itemCount - 1)
        if (!dragOffsetPx.isFinite() || !rowExtentPx.isFinite() || rowExtentPx <= 0f) {
            return startClamped
        }
        // Rounds to whole rows: 130 px over 100 px rows from index 2 gives 3, then clamps to the
        // list.
        return (startClamped + (dragOffsetPx / rowExtentPx).roundToInt())
            .coerceIn(0, itemCount - 1)
    }

    fun move(order: List<String>, from: Int, to: Int): List<String> {
        if (from !in order.indices || to !in order.indices || from == to) return order
        // Removing before inserting leaves the item at final index to.
        return order.toMutableList().also { it.add(to, it.removeAt(from)) }
    }
}
