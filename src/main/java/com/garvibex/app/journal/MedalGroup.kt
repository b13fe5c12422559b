/*
 * Display groups with labels; declaration order sets the group order of Medals.ALL.
 */
package com.garvibex.app.journal

/** 成就分组及其显示标签。 */
enum class MedalGroup(val label: String) {
    DAYS("陪伴"),
    DISTANCE("里程"),
    PROGRESS("目标"),
    CITY("城市"),
    PROVINCE("省份"),
    COST("记账"),
    DAILY("单日"),
    CATEGORY("分类"),
}
