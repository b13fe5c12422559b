package com.garvibex.app

import kotlin.math.roundToInt

/**
 * 胎压取值按数值量级识别单位，统一换算成 bar 口径再展示。
 */
object TirePressure {
    /** 低于此值视为胎压偏低（bar） */
    const val LOW_BAR = 2.0

    /**
     * 把原始取值统一换算成 bar。
     *  - 不大于 10 视为 bar；
     *  - 大于 10 且不大于 60 时除以 10；
     *  - 大于 60 视为 kPa，除以 100。
     * 取不出数值、不大于 0 或换算结果小于 0.5 时返回 null（展示占位，
     * 不误判偏低）。
     */
    fun toBar(value: Any?): Double? {
        val number = when (value) {
            null -> return null
            is Number -> value.toDouble()
            else -> value.toString().trim().replace(',', '.').toDoubleOrNull()
                ?: return null
        }
        if (number <= 0.0) return null
        val bar = when {
            number <= 10.0 -> number
            // Values in (10, 60] are read as tenths of a bar: 25 becomes 2.5.
            number <= 60.0 -> number / 10.0
            else -> number / 100.0 // kPa -> bar
        }
        // Only the ≤10 branch can fall below 0.5, e.g. raw 0.3 gives null, not Low.
        return bar.takeIf { it >= 0.5 }
    }

    fun formatBar(value: Any?): String? {
        val bar = toBar(value) ?: return null
        return String.format("%.1f", bar)
    }

    fun formatKpa(value: Any?): String? {
        val bar = toBar(value) ?: return null
        // Derived from bar, so 2.45 bar gives 245 whatever the input unit.
        return (bar * 100).roundToInt().toString()
    }

    /**
     * 胎压展示态，用来驱动 UI 文案 / 图标着色。
     *  - 车辆低胎压告警命中：恒 Low，即使换算异常
     *  - 取值换算成功且 < LOW_BAR：Low
     *  - 取值可用且 ≥ LOW_BAR：Ok
     *  - 取值为空或不合理：Unknown
     */
    fun stateOf(pressureText: String?, vehicleWarning: Boolean): State {
        // The vehicle warning is checked before parsing, so unparsable text still shows Low.
        if (vehicleWarning) return State.Low
        val bar = toBar(pressureText) ?: return State.Unknown
        return if (bar < LOW_BAR) State.Low else State.Ok
    }

    enum class State { Ok, Low, Unknown }
}
