/*
 * Holds the fixed catalog of remote control commands as ControlAction values, each built from a
 * display name, a command code, a start/stop type and ordered key-value request parameters, with
 * some given a fifth numeric argument. Fixed actions are vals, while actions that depend on
 * temperature, seat side or level are built fresh on each call, with no range check on those
 * numbers. Several features come as candidate or variant lists, and the sunroof open and close
 * lists are index-aligned so one position describes the same parameters. sunroofCandidateDesc
 * clamps its index, so -1 gives "target=sunroof position=2" and 9 gives "target=sunroof".
 */
package com.garvibex.app.geely

/**
 * 指令目录：每个控车动作的名称、指令码、启停类型与请求体参数。
 */
object ControlActions {

    /**
     * Lock and unlock share door=all and start, and differ only in command code, RDL versus RDU.
     */
    val LOCK = ControlAction("锁车", "RDL", "start", listOf("door" to "all"))
    val UNLOCK = ControlAction("解锁", "RDU", "start", listOf("door" to "all"))

    /**
     * Start and stop share RES and engStrtType=1; start passes 90 as the fifth argument, while
     * stop passes null explicitly.
     */
    val ENGINE_START = ControlAction("启动发动机", "RES", "start", listOf("engStrtType" to "1"), 90)
    val ENGINE_STOP = ControlAction("熄火", "RES", "stop", listOf("engStrtType" to "1"), null)

    val WINDOW_OPEN = ControlAction("打开车窗", "RWS", "start", listOf("target" to "window"))
    val WINDOW_CLOSE = ControlAction("关闭车窗", "RWS", "stop", listOf("target" to "window"))
    /**
     * Same code and type as WINDOW_OPEN; only the target value ventilate tells them apart.
     */
    val WINDOW_AJAR = ControlAction("车窗微开", "RWS", "start", listOf("target" to "ventilate"))
    /** 车窗微开的 target 变体。 */
    val WINDOW_AJAR_VARIANTS = listOf(WINDOW_AJAR)

    /**
     * Uses the unlock code RDU, scoped by target=trunk instead of door=all.
     */
    val TRUNK_OPEN = ControlAction("解锁后备箱", "RDU", "start", listOf("target" to "trunk"))
    /**
     * Each trunk variant list holds one entry built with the same arguments as the matching single
     * value.
     */
    val TRUNK_OPEN_VARIANTS = listOf(
        ControlAction("解锁后备箱", "RDU", "start", listOf("target" to "trunk")),
    )
    /** 后备箱关闭：RDL + target=trunk。 */
    val TRUNK_CLOSE_VARIANTS = listOf(
        ControlAction("关闭后备箱", "RDL", "start", listOf("target" to "trunk")),
    )
    val TRUNK_CLOSE = ControlAction("关闭后备箱", "RDL", "start", listOf("target" to "trunk"))

    val SUNROOF_OPEN = ControlAction("打开天窗", "RWS", "start", listOf("target" to "sunroof"))

    /**
     * 天窗开启的 target/position 候选，带 position=2 的放在最前。
     */
    val SUNROOF_OPEN_CANDIDATES = listOf(
        ControlAction("打开天窗", "RWS", "start", listOf("target" to "sunroof", "position" to "2")),
        ControlAction("打开天窗", "RWS", "start", listOf("target" to "skylight")),
        ControlAction("打开天窗", "RWS", "start", listOf("target" to "roof")),
        ControlAction("打开天窗", "RWS", "start", listOf("target" to "sunroof")),
    )
    // 天窗关闭的候选，与开启候选一一对应。
    val SUNROOF_CLOSE_CANDIDATES = listOf(
        ControlAction("关闭天窗", "RWS", "stop", listOf("target" to "sunroof", "position" to "2")),
        ControlAction("关闭天窗", "RWS", "stop", listOf("target" to "skylight")),
        ControlAction("关闭天窗", "RWS", "stop", listOf("target" to "roof")),
        ControlAction("关闭天窗", "RWS", "stop", listOf("target" to "sunroof")),
    )

    val SUNSHADE_OPEN_VARIANTS = listOf(
        ControlAction("打开遮阳帘", "RWS", "start", listOf("target" to "sunshade")),
    )
    val SUNSHADE_CLOSE_VARIANTS = listOf(
        ControlAction("关闭遮阳帘", "RWS", "stop", listOf("target" to "sunshade")),
    )

    /**
     * Both use RHL with an empty start/stop type and are told apart only by the rhl parameter
     * value.
     */
    val FIND_CAR = ControlAction("寻车", "RHL", "", listOf("rhl" to "horn-light-flash"))
    val LIGHT_FLASH = ControlAction("闪灯", "RHL", "", listOf("rhl" to "light-flash"))

    /**
     * Uses the same rce.conditioner=1 as acOn, but with type stop and no rce.temp parameter.
     */
    val AC_OFF = ControlAction("关闭空调", "RCE", "stop", listOf("rce.conditioner" to "1"))

    /** 开启空调到指定温度（°C 整数）。 */
    fun acOn(tempC: Int): ControlAction = ControlAction(
        "开启空调 ${tempC}°C", "RCE", "start",
        listOf("rce.conditioner" to "1", "rce.temp" to tempC.toString()),
        60
    )

    /** 座椅加热走独立指令 RSH（rce.conditioner=3 + rce.heat=front-left/right）。 */
    fun seatOn(left: Boolean, level: Int) = ControlAction(
        "座椅加热", "RSH", "start",
        listOf("rce.conditioner" to "3", "rce.level" to level.toString(),
            "rce.heat" to if (left) "front-left" else "front-right"),
        60
    )

    /** 兼容回退：走 RCE + rce.heat。 */
    fun seatHeatViaAc(left: Boolean, level: Int) = ControlAction(
        "座椅加热(兼容)", "RCE", "start",
        listOf("rce.conditioner" to "3", "rce.level" to level.toString(),
            "rce.heat" to if (left) "front-left" else "front-right"),
        60
    )

    /**
     * 座椅通风：走 RCE，rce.conditioner=4 + rce.ventilation=front-left/right。
     */
    fun seatVent(left: Boolean, level: Int) = ControlAction(
        "座椅通风", "RCE", "start",
        listOf("rce.conditioner" to "4", "rce.level" to level.toString(),
            "rce.ventilation" to if (left) "front-left" else "front-right"),
        60
    )

    /** 座椅通风的兼容取值 rce.conditioner=2。 */
    fun seatVentLegacy(left: Boolean, level: Int) = ControlAction(
        "座椅通风(兼容)", "RCE", "start",
        listOf("rce.conditioner" to "2", "rce.level" to level.toString(),
            "rce.ventilation" to if (left) "front-left" else "front-right"),
        60
    )

    /**
     * 关闭座椅加热/通风：通风走 RCE，加热走 RSH。
     */
    fun seatOff(left: Boolean, vent: Boolean = false): ControlAction {
        // Vent picks conditioner 4 and rce.ventilation under RCE, heat picks conditioner 3 and
        // rce.heat under RSH; for example seatOff(true) gives RSH stop with rce.conditioner=3 and
        // rce.heat=front-left, sending no level and no fifth argument.
        val base = if (vent) "关闭座椅通风" else "关闭座椅加热"
        val code = if (vent) "4" else "3"
        val key = if (vent) "rce.ventilation" else "rce.heat"
        return ControlAction(base, if (vent) "RCE" else "RSH", "stop",
            listOf("rce.conditioner" to code, key to (if (left) "front-left" else "front-right")))
    }

    /** 关闭座椅热/冷的兼容回退：走 RCE（镜像 seatHeatViaAc/seatVentLegacy）。 */
    fun seatOffViaAc(left: Boolean, vent: Boolean = false): ControlAction {
        // Picks code and key the same way as seatOff, but the command is RCE whether vent is set
        // or not.
        val base = if (vent) "关闭座椅通风(兼容)" else "关闭座椅加热(兼容)"
        val code = if (vent) "4" else "3"
        val key = if (vent) "rce.ventilation" else "rce.heat"
        return ControlAction(base, "RCE", "stop",
            listOf("rce.conditioner" to code, key to (if (left) "front-left" else "front-right")))
    }

    /** 第 i 个天窗开启候选的参数描述（越界时取最近一端）。 */
    fun sunroofCandidateDesc(i: Int): String =
        SUNROOF_OPEN_CANDIDATES[i.coerceIn(0, SUNROOF_OPEN_CANDIDATES.size - 1)].params
            .joinToString(" ") { "${it.first}=${it.second}" }
}
