/*
 * Works out which vehicle features a status JSON supports by looking for candidate field names for
 * each feature. scan walks RULES in insertion order and records at most one Hit per feature. It
 * flags wheel heating as weak when its value reads as off. missing and summary then check a set of
 * feature keys against ORDER, and LABELS supplies the display names.
 */
package com.garvibex.app.geely

import com.google.gson.JsonObject

/**
 * 按车辆状态 JSON 中能否找到候选字段来判断功能是否存在。
 */
object Caps {

    const val SUNROOF = "sunroof"
    const val SUNSHADE = "sunshade"
    const val TRUNK = "trunk"
    const val PURIFY = "purify"
    const val FRAGRANCE = "fragrance"
    const val WHEEL_HEAT = "wheel_heat"
    const val TYRE_TEMP = "tyre_temp"
    const val COOLANT = "coolant"
    const val AVG_FUEL = "avg_fuel"
    const val TRIP_METER = "trip_meter"
    const val VOLTAGE = "voltage"
    const val BEV = "bev"

    /** 展示顺序。 */
    val ORDER = listOf(
        SUNROOF, SUNSHADE, TRUNK, PURIFY, FRAGRANCE, WHEEL_HEAT,
        TYRE_TEMP, COOLANT, AVG_FUEL, TRIP_METER, VOLTAGE, BEV,
    )

    /**
     * summary uses ORDER, not this map's order, and drops any key without an entry here.
     */
    val LABELS: Map<String, String> = linkedMapOf(
        SUNROOF to "天窗", SUNSHADE to "遮阳帘", TRUNK to "后备箱",
        PURIFY to "空气净化", FRAGRANCE to "香氛",
        WHEEL_HEAT to "方向盘加热", TYRE_TEMP to "胎温",
        COOLANT to "冷却液温度", AVG_FUEL to "平均油耗",
        TRIP_METER to "小计里程", VOLTAGE to "蓄电池电压", BEV to "纯电 / 插混",
    )

    /** 各能力的候选键，按顺序查找，第一个命中的字段记为该能力的命中。 */
    private val RULES: Map<String, List<String>> = linkedMapOf(
        SUNROOF to listOf("sunroofOpenStatus", "sunroofPos"),
        SUNSHADE to listOf(
            "curtainOpenStatus", "curtainPos",
            "sunCurtainRearOpenStatus", "sunCurtainRearPos",
        ),
        TRUNK to listOf("trunkOpenStatus", "trunkLockStatus"),
        PURIFY to listOf("airCleanSts", "cabinCleanStatus", "oxygenConcLv"),
        FRAGRANCE to listOf("fragNumber", "fragActive"),
        WHEEL_HEAT to listOf("steerWhlHeatingSts"),
        TYRE_TEMP to listOf(
            "tyreTempDriver", "tyreTempPassenger",
            "tyreTempDriverRear", "tyreTempPassengerRear",
        ),
        COOLANT to listOf("engineCoolantTemperature"),
        AVG_FUEL to listOf("aveFuelConsumption"),
        TRIP_METER to listOf("tripMeter1", "tripMeter2"),
        VOLTAGE to listOf("voltage"),
        BEV to listOf("chargeSts", "stateOfCharge", "isCharging"),
    )

    /** 单看字段值无法确认的能力：命中值为关闭态时记为弱命中。 */
    private val AMBIGUOUS: Set<String> = setOf(WHEEL_HEAT)

    /** 无论扫描结果如何都始终显示的能力。 */
    val ALWAYS_SHOWN: Set<String> = setOf(PURIFY)

    /**
     * field is the candidate key that matched and value its string form. weak is set only by scan,
     * for an ambiguous feature whose value is off.
     */
    data class Hit(
        val feature: String,
        val field: String,
        val value: String,
        val weak: Boolean = false,
    )

    /**
     * Matched after trim and lowercase, so " Closed " counts as off, while "1" and "on" do not.
     */
    private val OFF_VALUES = setOf("0", "2", "0.0", "false", "off", "close", "closed")

    /** 是否为"关闭/关闭态"语义值（忽略首尾空白与大小写）。 */
    fun isOffValue(v: String): Boolean = v.trim().lowercase() in OFF_VALUES

    /** 扫描状态数据，返回命中的能力，每个能力最多一条。 */
    fun scan(data: JsonObject?): List<Hit> {
        // A null status yields no hits rather than failing.
        if (data == null) return emptyList()
        val out = ArrayList<Hit>()
        for ((feature, rule) in RULES) {
            for (field in rule) {
                // If JsonSearch.str finds nothing for this key, the next candidate is tried; a
                // feature with no matching key gets no Hit.
                val v = JsonSearch.str(data, field) ?: continue
                // Example: steerWhlHeatingSts "0" gives a weak Hit, while "1" gives a normal one.
                // For features outside AMBIGUOUS, weak is always false.
                out += Hit(
                    feature = feature, field = field, value = v,
                    weak = feature in AMBIGUOUS && isOffValue(v),
                )
                break   // 每个能力一个字段即够，避免同组重复记命中
            }
        }
        return out
    }

    /** 本次扫描**未**能证明可用的能力。 */
    fun missing(scanned: Set<String>): List<String> = ORDER.filterNot { it in scanned }

    /** 状态行摘要：按展示顺序列出已识别能力的名称。 */
    fun summary(known: Set<String>): String {
        // Example: known {BEV, SUNROOF} gives the sunroof label, then the BEV label, joined by " /
        // ".
        val names = ORDER.filter { it in known }.mapNotNull { LABELS[it] }
        // An empty result, including keys that have no label, falls back to the placeholder text.
        return if (names.isEmpty()) "暂未识别" else names.joinToString(" / ")
    }
}
