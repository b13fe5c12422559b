/*
 * Builds a vehicle health report from a CarStatus snapshot: score, overall level, per-system
 * sections and a list of items that need attention. `evaluate` runs four section builders in a
 * fixed order. Each builder turns individual status fields into HealthCheckItem entries at GOOD,
 * WARNING or CRITICAL level, and some entries carry an action command and label. `systemReport`
 * then folds each section's items into a level and a summary. `cleanNumber` parses the numeric
 * readings that arrive as strings (battery, interior and charge readings, tire pressure) before
 * they are compared against the thresholds.
 */
package com.garvibex.app.ui

import com.garvibex.app.VehicleCapabilities

internal object VehicleHealthDiagnostics {
    /**
     * Every threshold below is compared inclusively. The state of charge (SOC) limits are integers
     * because `status.soc` is compared directly. The temperature and tire limits are Doubles so
     * they can be compared with values from `cleanNumber`.
     */
    private const val LOW_SOC = 20
    private const val CRITICAL_SOC = 10
    private const val TIRE_LOW = 200.0
    private const val TIRE_HIGH = 330.0
    private const val BATTERY_TEMP_COLD = -10.0
    private const val BATTERY_TEMP_HOT = 55.0
    private const val INTERIOR_TEMP_HOT = 40.0
    /**
     * Matches an optional minus sign, digits and an optional fractional part. `cleanNumber` uses
     * only the first match, so any unit text or surrounding text in the raw string is ignored.
     */
    private val numberRegex = Regex("""-?\d+(\.\d+)?""")

    /**
     * When `capabilities` is omitted, `VehicleCapabilities.EMPTY` is used. Its flags decide
     * whether the sunroof and sentry checks in `evaluateBody` run at all.
     */
    fun evaluate(status: CarStatus?, capabilities: VehicleCapabilities = VehicleCapabilities.EMPTY): VehicleHealthReport {
        // A missing snapshot yields score 0 at WARNING level with no sections. It carries a single
        // attention item that asks the user to refresh first, so the UI still has something to
        // show.
        if (status == null) {
            return VehicleHealthReport(
                score = 0,
                summary = "车况待同步",
                level = HealthLevel.WARNING,
                systems = emptyList(),
                attentionItems = listOf(
                    HealthCheckItem(
                        title = "数据未同步",
                        detail = "请先下拉刷新车况，获取最新信号后再体检",
                        level = HealthLevel.WARNING,
                    ),
                ),
            )
        }

        // The section order here is the display order. Because `flatMap` keeps that order, the
        // attention list is also grouped as powertrain, chassis, body, then climate.
        val systems = listOf(
            evaluatePowertrain(status),
            evaluateChassis(status),
            evaluateBody(status, capabilities),
            evaluateClimate(status),
        )
        val items = systems.flatMap { it.items }
        // Any item not at GOOD counts as an issue, whichever section it came from. The same list
        // feeds the penalty, the issue count in the summary and `attentionItems`.
        val issues = items.filter { it.level != HealthLevel.GOOD }
        // The overall level comes from `HealthLevel.worst` over the four section levels. Each of
        // those was itself computed by `worst` over the section's items in `systemReport`.
        val overall = HealthLevel.worst(systems.map { it.level })
        // Each CRITICAL item costs 15 points and every other non-GOOD item costs 6. For example,
        // one critical plus two warnings is 15 + 6 + 6 = 27, giving a score of 73.
        val penalty = issues.sumOf { if (it.level == HealthLevel.CRITICAL) 15 else 6 }
        // The penalty is never negative, so the lower bound does the real work. Seven critical
        // items would give 100 - 105 = -5, which is clamped to 0.
        val score = (100 - penalty).coerceIn(0, 100)
        val summary = buildSummary(overall, issues.size)
        return VehicleHealthReport(
            score = score,
            summary = summary,
            level = overall,
            systems = systems,
            attentionItems = issues,
        )
    }

    /**
     * A zero issue count is checked first, so the wording that mentions severe items appears only
     * when there are issues and the overall level is CRITICAL.
     */
    private fun buildSummary(level: HealthLevel, issueCount: Int): String = when {
        issueCount == 0 -> "各系统状态良好"
        level == HealthLevel.CRITICAL -> "发现 $issueCount 项需要处理，其中含严重项"
        else -> "发现 $issueCount 项建议处理"
    }

    /**
     * Always produces a charge item and a battery temperature item. A charge-circuit item is
     * always added, with its text depending on what was reported. A mileage item is added only
     * when mileage is present.
     */
    private fun evaluatePowertrain(status: CarStatus): HealthSystemReport {
        val items = mutableListOf<HealthCheckItem>()
        val soc = status.soc
        items.add(
            when {
                // The `when` order matters. SOC 8 or 10 is CRITICAL, 15 or 20 falls through to
                // WARNING, and 21 is GOOD. The GOOD text shows the range, or "--" when the range
                // is null.
                soc <= CRITICAL_SOC -> HealthCheckItem(
                    title = "电量严重偏低",
                    detail = "当前电量 $soc%，建议立即充电，长期亏电停放会损伤动力电池",
                    level = HealthLevel.CRITICAL,
                )
                soc <= LOW_SOC -> HealthCheckItem(
                    title = "电量偏低",
                    detail = "当前电量 $soc%，建议尽快补电",
                    level = HealthLevel.WARNING,
                )
                else -> HealthCheckItem(
                    title = "电量充足",
                    detail = "当前电量 $soc%，续航 ${status.range ?: "--"}",
                    level = HealthLevel.GOOD,
                )
            },
        )

        // A missing, blank or non-numeric battery temperature becomes null and is reported as GOOD
        // rather than as a problem.
        val batteryTemp = cleanNumber(status.batteryTemp)
        items.add(
            when {
                batteryTemp == null -> HealthCheckItem(
                    title = "电池温度",
                    detail = "当前车况未上报电池温度",
                    level = HealthLevel.GOOD,
                )
                // Cold (-10 or below) is only a WARNING, but it offers the "batteryPreheat"
                // command. Hot (55 or above) is CRITICAL with no action. `toInt` truncates toward
                // zero, so -10.7 is displayed as -10.
                batteryTemp <= BATTERY_TEMP_COLD -> HealthCheckItem(
                    title = "电池温度过低",
                    detail = "电池 ${batteryTemp.toInt()}℃，低温下充放电效率下降，建议开启电池预热",
                    level = HealthLevel.WARNING,
                    actionCommand = "batteryPreheat",
                    actionLabel = "电池预热",
                )
                batteryTemp >= BATTERY_TEMP_HOT -> HealthCheckItem(
                    title = "电池温度过高",
                    detail = "电池 ${batteryTemp.toInt()}℃，建议停车降温后避免快充",
                    level = HealthLevel.CRITICAL,
                )
                else -> HealthCheckItem(
                    title = "电池温度正常",
                    detail = "电池 ${batteryTemp.toInt()}℃，处于适宜工作区间",
                    level = HealthLevel.GOOD,
                )
            },
        )

        val voltage = cleanNumber(status.chargeVoltage)
        val current = cleanNumber(status.chargeCurrent)
        // Either reading alone is enough. The voltage is shown truncated to an integer, while the
        // current is shown as its Double: a current of "12" renders as "12.0A". This item is
        // always GOOD.
        if (voltage != null || current != null) {
            val parts = listOfNotNull(voltage?.let { "${it.toInt()} V" }, current?.let { "${it}A" })
            items.add(
                HealthCheckItem(
                    title = "充放电回路",
                    detail = "母线读数 ${parts.joinToString(" / ")}，链路通畅",
                    level = HealthLevel.GOOD,
                ),
            )
        } else {
            items.add(
                HealthCheckItem(
                    title = "充放电回路",
                    detail = when (status.chargeCableConnected) {
                        true -> "充电枪已连接，等待充电读数"
                        false -> "未连接充电枪"
                        null -> "未上报充放电读数"
                    },
                    level = HealthLevel.GOOD,
                ),
            )
        }

        status.totalMileage?.let {
            items.add(
                HealthCheckItem(
                    title = "累计里程",
                    detail = "已行驶 $it，建议按保养手册定期进店检查",
                    level = HealthLevel.GOOD,
                ),
            )
        }
        return systemReport("动力与三电", items)
    }

    /**
     * Adds one item per reported tire, or a single placeholder when the list is empty, and then
     * always appends a driving-status item.
     */
    private fun evaluateChassis(status: CarStatus): HealthSystemReport {
        val items = mutableListOf<HealthCheckItem>()
        val tires = status.tires
        if (tires.isEmpty()) {
            items.add(
                HealthCheckItem(
                    title = "轮胎压力",
                    detail = "当前车况未上报胎压数据，建议在车辆中控查看",
                    level = HealthLevel.GOOD,
                ),
            )
        } else {
            for (tire in tires) {
                // The parsed value drives the comparisons below, while `pressureText` shows the
                // raw string. A reading such as "250kPa" is therefore compared as 250 but
                // displayed with " kPa" appended to the raw text.
                val pressure = cleanNumber(tire.pressure)
                val pressureText = tire.pressure?.let { "$it kPa" } ?: "--"
                val detail = "压力 $pressureText${tire.temperature?.let { "，温度 $it" }.orEmpty()}"
                items.add(
                    when {
                        // The vehicle's own warning flag outranks any numeric check, so a flagged
                        // tire is CRITICAL even if its pressure is within range.
                        tire.warning -> HealthCheckItem(
                            title = "${tire.position}胎异常",
                            detail = "$detail，车端已上报胎压告警，请检查是否漏气",
                            level = HealthLevel.CRITICAL,
                        )
                        pressure == null -> HealthCheckItem(
                            title = "${tire.position}胎",
                            detail = "$detail（无压力数值，仅车端状态）",
                            level = HealthLevel.GOOD,
                        )
                        // Both bounds are inclusive: 200 counts as low, 330 counts as high, and
                        // 201–329 is normal. Pressure problems are only WARNING, not CRITICAL.
                        pressure <= TIRE_LOW -> HealthCheckItem(
                            title = "${tire.position}胎压力偏低",
                            detail = "$detail，低于 200 kPa 建议及时补气",
                            level = HealthLevel.WARNING,
                        )
                        pressure >= TIRE_HIGH -> HealthCheckItem(
                            title = "${tire.position}胎压力偏高",
                            detail = "$detail，高于 330 kPa 建议适当放气",
                            level = HealthLevel.WARNING,
                        )
                        else -> HealthCheckItem(
                            title = "${tire.position}胎正常",
                            detail = detail,
                            level = HealthLevel.GOOD,
                        )
                    },
                )
            }
        }

        val drivingStatus = status.drivingStatus?.let { "当前${it}" } ?: "未上报行驶状态"
        items.add(
            HealthCheckItem(
                title = "行驶状态",
                detail = drivingStatus,
                level = HealthLevel.GOOD,
            ),
        )
        return systemReport("底盘与轮胎", items)
    }

    /**
     * Lock state is always reported, and so is door state. Trunk, frunk, window and sunshade items
     * appear only when their flag is non-null. Sunroof and sentry items also require the matching
     * capability.
     */
    private fun evaluateBody(status: CarStatus, capabilities: VehicleCapabilities): HealthSystemReport {
        val items = mutableListOf<HealthCheckItem>()
        items.add(
            when (status.locked) {
                // Only an explicit `false` is a problem, and it offers the "lock" command. An
                // unknown lock state (null) is treated as GOOD.
                false -> HealthCheckItem(
                    title = "车辆未上锁",
                    detail = "车门处于解锁状态，建议远程上锁",
                    level = HealthLevel.WARNING,
                    actionCommand = "lock",
                    actionLabel = "远程上锁",
                )
                true -> HealthCheckItem(
                    title = "车辆已上锁",
                    detail = "整车处于设防状态",
                    level = HealthLevel.GOOD,
                )
                null -> HealthCheckItem(
                    title = "车锁状态未知",
                    detail = "未收到锁车信号",
                    level = HealthLevel.GOOD,
                )
            },
        )

        val doors = status.doors
        val openDoors = doors?.openLabels ?: emptyList()
        when {
            // Any open door is CRITICAL and no action is attached. `hasAnySignal` separates "all
            // closed" from "nothing reported" when no door is open, and both of those cases are
            // GOOD.
            openDoors.isNotEmpty() -> {
                items.add(
                    HealthCheckItem(
                        title = "车门未关好",
                        detail = "${openDoors.joinToString("、")}未关严，需回到车旁手动关闭；车辆通常不支持远程关门",
                        level = HealthLevel.CRITICAL,
                    ),
                )
            }
            doors != null && doors.hasAnySignal -> {
                items.add(
                    HealthCheckItem(
                        title = "四门与舱盖",
                        detail = "全部关闭到位",
                        level = HealthLevel.GOOD,
                    ),
                )
            }
            else -> {
                items.add(
                    HealthCheckItem(
                        title = "四门与舱盖",
                        detail = "当前车况未上报门状态",
                        level = HealthLevel.GOOD,
                    ),
                )
            }
        }

        // For the trunk, frunk, window, sunroof and sentry items below, the action command comes
        // from `ControlActions.resolveCommand` with the status. Fixed strings are used for lock,
        // preheat, AC and fridge.
        status.trunkOpen?.let {
            items.add(
                if (it) HealthCheckItem(
                    title = "后备箱未关",
                    detail = "后备箱处于开启状态，关好后锁车更安全",
                    level = HealthLevel.WARNING,
                    actionCommand = ControlActions.resolveCommand("trunk", status),
                    actionLabel = "关闭后备箱",
                )
                else HealthCheckItem(title = "后备箱", detail = "已关闭", level = HealthLevel.GOOD),
            )
        }
        status.frunkOpen?.let {
            items.add(
                if (it) HealthCheckItem(
                    title = "前备箱未关",
                    detail = "前备箱处于开启状态",
                    level = HealthLevel.WARNING,
                    actionCommand = ControlActions.resolveCommand("frunk", status),
                    actionLabel = "关闭前备箱",
                )
                else HealthCheckItem(title = "前备箱", detail = "已关闭", level = HealthLevel.GOOD),
            )
        }
        status.windowOpen?.let {
            items.add(
                if (it) HealthCheckItem(
                    title = "车窗未关",
                    detail = "有车窗处于开启状态，遇雨可能进水",
                    level = HealthLevel.WARNING,
                    actionCommand = ControlActions.resolveCommand("window", status),
                    actionLabel = "关闭车窗",
                )
                else HealthCheckItem(title = "车窗", detail = "全部关闭", level = HealthLevel.GOOD),
            )
        }
        if (capabilities.sunroof) {
            status.sunroofOpen?.let {
                items.add(
                    if (it) HealthCheckItem(
                        title = "天窗未关",
                        detail = "天窗处于开启状态",
                        level = HealthLevel.WARNING,
                        actionCommand = ControlActions.resolveCommand("sunroof", status),
                        actionLabel = "关闭天窗",
                    )
                    else HealthCheckItem(title = "天窗", detail = "已关闭", level = HealthLevel.GOOD),
                )
            }
        }
        // The sunshade is informational only and is GOOD whether it is open or closed.
        status.sunshadeOpen?.let {
            val detail = if (it) "遮阳帘已打开" else "遮阳帘已关闭"
            items.add(HealthCheckItem(title = "遮阳帘", detail = detail, level = HealthLevel.GOOD))
        }
        if (capabilities.sentry) {
            items.add(
                when (status.sentryOn) {
                    true -> HealthCheckItem(
                        title = "哨兵模式",
                        detail = "已开启，停车期间可记录异常",
                        level = HealthLevel.GOOD,
                    )
                    false -> HealthCheckItem(
                        title = "哨兵模式未开启",
                        detail = "建议在陌生或露天停车场地开启哨兵模式",
                        level = HealthLevel.WARNING,
                        actionCommand = ControlActions.resolveCommand("sentry", status),
                        actionLabel = "开启哨兵",
                    )
                    null -> HealthCheckItem(
                        title = "哨兵模式",
                        detail = "当前车况未上报哨兵状态",
                        level = HealthLevel.GOOD,
                    )
                },
            )
        }
        return systemReport("车身与门锁", items)
    }

    /**
     * Always reports the AC state. Interior temperature, fridge and heating items are added only
     * when their data is present or active.
     */
    private fun evaluateClimate(status: CarStatus): HealthSystemReport {
        val items = mutableListOf<HealthCheckItem>()
        items.add(
            when (status.acOn) {
                // Running AC is still GOOD but offers "acOff". Each missing setting shows "--".
                true -> HealthCheckItem(
                    title = "空调运行中",
                    detail = "目标温度 ${status.acTargetTemp ?: "--"}，风量 ${status.acWindLevel ?: "--"}，循环 ${status.acCircle ?: "--"}",
                    level = HealthLevel.GOOD,
                    actionCommand = "acOff",
                    actionLabel = "关闭空调",
                )
                false -> HealthCheckItem(
                    title = "空调已关闭",
                    detail = "长时间停放建议保持关闭以节省电量",
                    level = HealthLevel.GOOD,
                )
                null -> HealthCheckItem(
                    title = "空调状态",
                    detail = "未上报空调开关信号",
                    level = HealthLevel.GOOD,
                )
            },
        )

        // At 40 or above the interior is a WARNING, and the item reuses the window command as a
        // ventilation action. An unparseable or missing temperature adds no item at all.
        cleanNumber(status.interiorTemp)?.let { temp ->
            items.add(
                if (temp >= INTERIOR_TEMP_HOT) HealthCheckItem(
                    title = "车内温度偏高",
                    detail = "车内 ${temp.toInt()}℃，建议远程通风降温后再上车",
                    level = HealthLevel.WARNING,
                    actionCommand = ControlActions.resolveCommand("window", status),
                    actionLabel = "开窗通风",
                )
                else HealthCheckItem(
                    title = "车内温度",
                    detail = "车内 ${temp.toInt()}℃，处于舒适区间",
                    level = HealthLevel.GOOD,
                ),
            )
        }

        // The fridge is checked only when `enabled` is exactly true. It becomes a WARNING at SOC
        // 20 or below, using the same limit as the powertrain low-charge check. Both branches
        // offer "fridgeOff".
        if (status.fridge?.enabled == true) {
            items.add(
                if (status.soc <= LOW_SOC) HealthCheckItem(
                    title = "车载冰箱耗电",
                    detail = "冰箱仍在运行，而电量仅 ${status.soc}%，建议关闭以保留续航",
                    level = HealthLevel.WARNING,
                    actionCommand = "fridgeOff",
                    actionLabel = "关闭冰箱",
                )
                else HealthCheckItem(
                    title = "车载冰箱",
                    detail = "运行中，注意持续耗电",
                    level = HealthLevel.GOOD,
                    actionCommand = "fridgeOff",
                    actionLabel = "关闭冰箱",
                ),
            )
        }

        // A seat or steering-wheel level above 0 counts as active, and a null level is treated as
        // 0. Mirror heating is a Boolean and must be exactly true. The combined item is
        // informational and always GOOD.
        val heatingActive = buildList {
            status.seatHeating?.let { seats ->
                if ((seats.driver ?: 0) > 0) add("主驾座椅加热")
                if ((seats.passenger ?: 0) > 0) add("副驾座椅加热")
                if ((seats.leftRear ?: 0) > 0) add("左后座椅加热")
                if ((seats.rightRear ?: 0) > 0) add("右后座椅加热")
            }
            if ((status.steeringWheelHeating ?: 0) > 0) add("方向盘加热")
            if (status.rearviewMirrorHeating == true) add("后视镜加热")
        }
        if (heatingActive.isNotEmpty()) {
            items.add(
                HealthCheckItem(
                    title = "加热功能运行中",
                    detail = "${heatingActive.joinToString("、")}正在工作，驻车时会持续耗电",
                    level = HealthLevel.GOOD,
                ),
            )
        }
        return systemReport("空调与舒适", items)
    }

    /**
     * The count includes every non-GOOD item, whatever its level. A section with one critical and
     * one warning item is CRITICAL with a count of 2.
     */
    private fun systemReport(name: String, items: List<HealthCheckItem>): HealthSystemReport {
        val level = HealthLevel.worst(items.map { it.level })
        val issues = items.count { it.level != HealthLevel.GOOD }
        val summary = when (level) {
            HealthLevel.CRITICAL -> "$issues 项严重"
            HealthLevel.WARNING -> "$issues 项提醒"
            else -> "正常"
        }
        return HealthSystemReport(name, summary, level, items)
    }

    /**
     * Returns null for null, blank or number-free input. Otherwise it returns the first signed
     * decimal in the text: "  -12.5℃ " yields -12.5, and "3,5" yields 3.0.
     */
    private fun cleanNumber(raw: String?): Double? {
        val text = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return numberRegex.find(text)?.value?.toDoubleOrNull()
    }
}
