package com.garvibex.app.ui

/**
 * 首页模块 id 的纯逻辑（纯值，零 Compose）：
 * 把用户选中的模块排成有序 id 列表（去未知 id、去重）。
 */
object HomeModules {
    /** 全部已知模块 id —— 白名单，挡脏数据。 */
    private val KNOWN = setOf(
        "climate", "mileage", "tire", "seat", "health",
        "charging", "scheduledAc", "fridge", "sentry",
    )

    /** 默认首页模块顺序。 */
    val DEFAULT_ORDER = listOf(
        "climate", "mileage", "tire", "seat",
        "health", "charging", "scheduledAc", "fridge", "sentry",
    )

    /** 过滤未知 id 并去重，保序；结果可能为空（用户把模块全删光）。 */
    fun sanitize(ids: List<String>): List<String> =
        ids.filter { it in KNOWN }.distinct()
}
