/*
 * Lists the vehicle remote controls and the rules for showing and sending them. A saved, ordered
 * id list is first cleaned by sanitize. It is then filtered against the vehicle's capabilities by
 * available to give the buttons shown. For each id, isActive reads the matching CarStatus flag for
 * its indicator. resolveCommand turns a toggle tap into the opposite command. The shared volatile
 * engineIntentOn decides start or stop whenever the status carries no engine flag.
 */
package com.garvibex.app.ui

import com.garvibex.app.R
import com.garvibex.app.VehicleCapabilities

internal object ControlActions {

    /**
     * Used only by sanitize: fewer valid ids than this falls back to defaultLayout.
     */
    const val MinSelectable = 3
    /**
     * More valid ids than this are cut to the first seven. The fallback default is returned whole,
     * with all twelve ids.
     */
    const val MaxSelectable = 7

    /**
     * Order here is the default layout order. Only sunroof, frunk and sentry check capability
     * flags; the rest use the always-true default.
     */
    val all: List<ControlAction> = listOf(
        ControlAction("unlock", "解锁", R.drawable.ic_qc_unlock),
        ControlAction("lock", "上锁", R.drawable.ic_qc_lock),
        ControlAction("trunk", "后备箱", R.drawable.ic_qc_trunk, toggle = true),
        ControlAction("window", "车窗", R.drawable.ic_qc_window, toggle = true),
        ControlAction("horn", "鸣笛寻车", R.drawable.ic_qc_horn),
        ControlAction("batteryPreheat", "电池预热", R.drawable.ic_qc_preheat),
        ControlAction("sunshade", "遮阳帘", R.drawable.ic_qc_sunshade, toggle = true),
        ControlAction("sunroof", "天窗", R.drawable.ic_qc_sunroof, toggle = true, available = { it.sunroof }),
        ControlAction("frunk", "前备箱", R.drawable.ic_qc_frunk, toggle = true, available = { it.frunk }),
        ControlAction("sentry", "哨兵", R.drawable.ic_qc_sentry, toggle = true, available = { it.sentry }),
        ControlAction("engine", "引擎启停", R.drawable.ic_qc_preheat, toggle = true),
        ControlAction("lightFlash", "闪灯", R.drawable.ic_qc_horn),
    )

    /**
     * Linear scan returning the first entry with that id, or null for an unknown id, which callers
     * drop.
     */
    fun find(id: String): ControlAction? = all.firstOrNull { it.id == id }

    /** 兜底默认布局（定制非法时）= 全部控制项按 [all] 原顺序；不在此写死具体项。 */
    val defaultLayout: List<String> = all.map { it.id }

    /**
     * 过滤掉当前车型能力下不可用或未登记的项。
     * [saved] 是用户保存的有序 id 列表。capabilities 为 null 时按 [VehicleCapabilities.EMPTY] 判断。
     */
    fun available(
        capabilities: VehicleCapabilities?,
        saved: List<String>,
    ): List<ControlAction> {
        // A null capability set is still filtered, judged against EMPTY.
        val caps = capabilities ?: VehicleCapabilities.EMPTY
        // Keeps the saved order and any repeats. Unknown ids vanish in mapNotNull before the
        // capability check, so ["sunroof","bogus","lock"] with no sunroof gives just [lock].
        return saved.mapNotNull { find(it) }.filter { it.available(caps) }
    }

    /**
     * 引擎启停「意图」：状态中没有引擎开关信息时，[resolveCommand] 据此决定下发启动还是停止。
     */
    @Volatile
    var engineIntentOn: Boolean = false

    /** 控制项当前是否处于"开"态（用于车辆状态指示灯）。无对应状态时返回 null 不显示。 */
    fun isActive(id: String, status: CarStatus?): Boolean? = when (id) {
        "unlock" -> status?.locked?.let { !it }      // 已解锁
        "trunk" -> status?.trunkOpen
        "frunk" -> status?.frunkOpen
        "window" -> status?.windowOpen
        "sunroof" -> status?.sunroofOpen
        "sunshade" -> status?.sunshadeOpen
        "batteryPreheat" -> status?.batteryPreheatOn
        "sentry" -> status?.sentryOn
        "engine" -> status?.engineOn
        else -> null // 其余项无开关态指示
    }

    /** 有开/关两态的控制项按当前状态解析最终下发命令；其余项恒为自身 id。 */
    fun resolveCommand(id: String, status: CarStatus?): String = when (id) {
        "trunk" -> if (status?.trunkOpen == true) "trunkClose" else "trunkOpen"
        "frunk" -> if (status?.frunkOpen == true) "frunkClose" else "frunkOpen"
        "window" -> if (status?.windowOpen == true) "windowClose" else "windowOpen"
        "sunroof" -> if (status?.sunroofOpen == true) "sunroofClose" else "sunroofOpen"
        "sunshade" -> if (status?.sunshadeOpen == true) "sunshadeClose" else "sunshadeOpen"
        "batteryPreheat" -> if (status?.batteryPreheatOn == true) "batteryPreheatOff" else "batteryPreheat"
        "engine" -> if ((status?.engineOn ?: engineIntentOn)) "engineStop" else "engineStart"
        "sentry" -> if (status?.sentryOn == true) "sentryOff" else "sentryOn"
        else -> id
    }

    /** 校正已保存的布局：过滤掉未登记项并去重；太少时回落默认，过多时截断。 */
    fun sanitize(saved: List<String>): List<String> {
        // Keeps the first occurrence of each known id, so ["lock","x","lock","horn"] becomes
        // ["lock","horn"].
        val valid = saved.filter { id -> all.any { it.id == id } }.distinct()
        // For example, two valid ids or an empty list returns defaultLayout, and nine valid ids
        // return the first seven.
        return if (valid.size >= MinSelectable) valid.take(MaxSelectable) else defaultLayout
    }
}
