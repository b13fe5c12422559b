/*
 * Turns a CarStatus into a list of PowerDrain entries, one for each device currently drawing
 * power, each holding an id, a label, a detail text and an off-command string. It also pulls
 * numbers out of free-text readings and classifies battery temperatures.
 */
package com.garvibex.app.ui

/**
 * 识别当前正在耗电的车载装置。
 */
object VehiclePowerWatch {

    /** 当前开启的耗电装置及对应的关闭指令。 */
    fun drains(status: CarStatus?): List<PowerDrain> {
        // A null status yields an empty list rather than null.
        status ?: return emptyList()
        val out = mutableListOf<PowerDrain>()

        // Comparing with true treats a null acOn as off.
        if (status.acOn == true) {
            // 有设定温度就顺带显示
            out += PowerDrain("ac", "空调", acDetail(status), "acOff")
        }

        // A missing heating or ventilation group is skipped entirely; inside a group each seat is
        // added only when its level is above zero.
        status.seatHeating?.let { h ->
            addSeat(out, "seatHeatDriver", "主驾加热", h.driver, "driverSeatHeating_0")
            addSeat(out, "seatHeatPassenger", "副驾加热", h.passenger, "passengerSeatHeating_0")
            addSeat(out, "seatHeatLeftRear", "左后加热", h.leftRear, "leftRearSeatHeating_0")
            addSeat(out, "seatHeatRightRear", "右后加热", h.rightRear, "rightRearSeatHeating_0")
        }
        status.seatVentilation?.let { v ->
            addSeat(out, "seatVentDriver", "主驾通风", v.driver, "driverSeatVentilation_0")
            addSeat(out, "seatVentPassenger", "副驾通风", v.passenger, "passengerSeatVentilation_0")
            addSeat(out, "seatVentLeftRear", "左后通风", v.leftRear, "leftRearSeatVentilation_0")
            addSeat(out, "seatVentRightRear", "右后通风", v.rightRear, "rightRearSeatVentilation_0")
        }
        // A null level counts as 0. Level 1 is shown as low and level 2 or more as high.
        val steer = status.steeringWheelHeating ?: 0
        if (steer > 0) {
            out += PowerDrain("steeringWheel", "方向盘加热", if (steer >= 2) "高档" else "低档", "steeringWheelHeating_0")
        }
        if (status.rearviewMirrorHeating == true) {
            out += PowerDrain("mirror", "后视镜加热", "电加热除雾中", "rearviewMirrorHeating_off")
        }

        status.fridge?.let { fridge ->
            if (fridge.enabled == true) {
                // Missing parts are dropped before joining. The temperature is truncated by toInt,
                // so 4.7 shows as 4 and -3.5 shows as -3.
                val detail = listOfNotNull(
                    fridge.mode?.label ?: "运行",
                    fridge.temp?.let { "${it.toInt()}℃" },
                ).joinToString(" · ")
                out += PowerDrain("fridge", "车载冰箱", detail, "fridgeOff")
            }
        }
        return out
    }

    private fun addSeat(
        out: MutableList<PowerDrain>,
        id: String,
        label: String,
        level: Int?,
        op: String,
    ) {
        // A null or non-positive level adds nothing; level 2 adds a detail of "2 档".
        val lv = level ?: 0
        if (lv <= 0) return
        out += PowerDrain(id, label, "$lv 档", op)
    }

    private fun acDetail(status: CarStatus): String {
        // Example: "22.5" gives "设定 22.5℃", "22.0" gives "设定 22℃", and a text with no digits falls
        // back to the running label.
        val t = parseReading(status.acTargetTemp)
        return if (t != null) "设定 ${trimZero(t)}℃" else "运行中"
    }

    /** 从文本中提取第一个数值；为空或找不到数值时返回 null。 */
    fun parseReading(text: String?): Double? {
        val s = text?.trim().orEmpty()
        if (s.isEmpty()) return null
        return runCatching {
            // Only the first match counts, with an optional minus and fraction. For example, "约
            // -12.5℃" gives -12.5 and "abc" gives null.
            val m = Regex("""-?\d+(\.\d+)?""").find(s)
            m?.value?.toDouble()
        }.getOrNull()
    }

    /**
     * 电池温度提示：45℃ 及以上偏高，0℃ 及以下偏低，其余返回 null。
     */
    fun batteryTempHint(text: String?): String? {
        val t = parseReading(text) ?: return null
        // Both bounds are inclusive: 45.0 is high, 0.0 is low, and 20 gives null.
        return when {
            t >= 45.0 -> "偏高"
            t <= 0.0 -> "偏低"
            else -> null
        }
    }

    private fun trimZero(value: Double): String {
        val i = value.toInt()
        // Whole values drop the fraction (22.0 becomes "22"); other values keep Double's own text.
        return if (value == i.toDouble()) i.toString() else value.toString()
    }
}
