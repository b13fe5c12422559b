/*
 * Lists the ownership backdrop scenes and maps a stored id to one of them, returning a placeholder
 * entry for the custom id. randomOther resolves the current id through byId before asking
 * pickOtherId for a different scene id.
 */
package com.garvibex.app.ui

import com.garvibex.app.R
import kotlin.random.Random

internal object OwnershipBackdrops {
    const val CUSTOM_ID = "custom"

    const val DEFAULT_ID = "mountain"

    val ALL = listOf(
        OwnershipBackdrop("mountain", "雪山", R.drawable.bg_ownership_mountain, 0.30f),
        OwnershipBackdrop("grassland", "草原", R.drawable.bg_ownership_grassland, 0.58f),
        OwnershipBackdrop("seaside", "海岸", R.drawable.bg_ownership_seaside, 0.58f),
        OwnershipBackdrop("autumn", "秋林", R.drawable.bg_ownership_autumn, 0.42f),
        OwnershipBackdrop("desert", "沙漠", R.drawable.bg_ownership_desert, 0.46f),
        OwnershipBackdrop("city", "夜色", R.drawable.bg_ownership_city, 0.22f),
    )

    // 自定义背景用的占位项。
    private val CUSTOM_PLACEHOLDER =
        OwnershipBackdrop("custom", "自定义", R.drawable.bg_ownership_mountain, 0.42f)

    fun byId(id: String?): OwnershipBackdrop {
        if (id == "custom") return CUSTOM_PLACEHOLDER
        // Null and unknown ids fall back to the first entry, mountain.
        return ALL.firstOrNull { it.id == id } ?: ALL.first()
    }

    // 随机挑一个不同于当前的场景；没有可选的场景时保留当前的。
    fun randomOther(currentId: String?, random: Random = Random): String {
        val current = byId(currentId).id
        // For currentId "custom" the current id stays "custom", so all six scene ids are
        // candidates.
        return pickOtherId(ALL.map { it.id }, current, random) ?: current
    }
}
