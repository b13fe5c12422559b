package com.garvibex.app.ui

/**
 * 首页展厅布局（纯值，无 @Composable）。
 * @property id 持久化稳定 key（改它即破用户既存选择，禁改）
 */
enum class HeroLayout(val id: String, val label: String, val desc: String) {
    /**
     * Ids are stored in prefs; renaming one sends saved users to DEFAULT.
     */
    CLASSIC("classic", "经典", "续航在左 · 状态在右上 · 车模居中"),
    SEPARATE("separate", "状态分置", "行驶状态在车模下 · 上锁车窗在右上");

    companion object {
        val DEFAULT = SEPARATE
        // 持久化的旧 id "below" 映射为分置；未知或空 id 回落到默认
        fun fromId(id: String?): HeroLayout = when (id) {
            "below" -> SEPARATE
            else -> entries.firstOrNull { it.id == id } ?: DEFAULT
        }
    }
}
