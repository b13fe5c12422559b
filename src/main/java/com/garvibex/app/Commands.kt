package com.garvibex.app

import org.json.JSONObject

/**
 * 指令名 → 下发给车端的 [ControlCommand]（cmdid + 状态 JSON + 中文名）。
 * 带参数的指令写成 "名:参数"，座椅/方向盘/后视镜加热写成 "名_档位"。认不出的指令名抛 IllegalArgumentException。
 */
object Commands {
    /** 空调设定里可识别的模式（acSetting.mode）。 */
    val AC_MODES = setOf("nohotcold", "cold", "hot", "auto")

    /** 前挡除霜依次尝试的两种出风组合。 */
    val DEFROST_VARIANTS: List<String> = listOf(
        ac("position" to "wshld", "wshld" to "1"),
        ac("position" to "all", "wshld" to "1"),
    )

    private val SEATS = mapOf(
        "driver" to ("left_front" to "主驾"),
        "passenger" to ("right_front" to "副驾"),
        "leftRear" to ("left_rear" to "左后"),
        "rightRear" to ("right_rear" to "右后"),
    )

    fun build(name: String): ControlCommand {
        val arg = name.substringAfter(':', "")
        when (name.substringBefore(':')) {
            "cirSet" -> return ControlCommand("170", ac("circle" to arg), "切换空调循环")
            "windSet" -> return ControlCommand("170", ac("windlevel" to arg.substringBefore(':'), "circle" to arg.substringAfter(':', "")), "调整风量")
            "modeSet" -> return ControlCommand("170", ac("circle" to arg.substringBefore(':'), "mode" to arg.substringAfter(':', "")), "调整空调模式")
            "take" -> return ControlCommand("170", ac("position" to arg), "调整出风位置")
            "temp" -> return buildAc(arg.toIntOrNull() ?: throw IllegalArgumentException("温度无效：$name"))
            "fotaDownload" -> return ControlCommand("390", json("taskId" to arg), "下载升级包")
            "fotaInstall" -> return ControlCommand("391", json("taskId" to arg), "立即升级")
            "fotaSchedule" -> return ControlCommand("392", json("taskId" to arg.substringBefore(':'), "time" to arg.substringAfter(':', "")), "预约升级")
        }
        seatCommand(name)?.let { return it }
        return when (name) {
            "lock" -> ControlCommand("110", value("lock"), "上锁")
            "unlock" -> ControlCommand("110", value("unlock"), "解锁")
            "horn" -> ControlCommand("120", "{}", "鸣笛寻车")
            "trunkOpen" -> ControlCommand("130", value("true"), "打开后备箱")
            "trunkClose" -> ControlCommand("130", value("false"), "关闭后备箱")
            "frunkOpen" -> ControlCommand("131", value("true"), "打开前备箱")
            "frunkClose" -> ControlCommand("131", value("false"), "关闭前备箱")
            "batteryPreheat" -> ControlCommand("160", value("true"), "电池预热")
            "batteryPreheatOff" -> ControlCommand("160", value("false"), "关闭电池预热")
            "acOn" -> ControlCommand("170", ac(), "开启空调")
            "acOff" -> ControlCommand("170", json("operate" to "off"), "关闭空调")
            "quickCool" -> ControlCommand("170", ac("temperature" to "16", "mode" to "cold"), "一键降温")
            "quickHeat" -> ControlCommand("170", ac("temperature" to "32", "mode" to "hot"), "一键升温")
            "deodorize" -> ControlCommand("170", ac("circle" to "out", "windlevel" to "7"), "一键除味")
            "defrost" -> ControlCommand("170", DEFROST_VARIANTS.first(), "开启前挡除霜")
            "unlockCharger" -> ControlCommand("192", value("unlock"), "解锁充电枪")
            "startCharging" -> ControlCommand("193", value("start"), "开始充电")
            "stopCharging" -> ControlCommand("193", value("stop"), "停止充电")
            "windowOpen" -> ControlCommand("230", value("1"), "打开车窗")
            "windowClose" -> ControlCommand("230", value("0"), "关闭车窗")
            "windowVent" -> ControlCommand("230", value("2"), "开窗通风")
            "sunshadeOpen" -> ControlCommand("240", value("1"), "打开遮阳帘")
            "sunshadeClose" -> ControlCommand("240", value("0"), "关闭遮阳帘")
            "sunroofOpen" -> ControlCommand("300", value("1"), "打开天窗")
            "sunroofClose" -> ControlCommand("300", value("0"), "关闭天窗")
            "sentryOn" -> ControlCommand("400", value("1"), "开启哨兵模式")
            "sentryOff" -> ControlCommand("400", value("0"), "关闭哨兵模式")
            "rearviewMirrorHeating_on" -> ControlCommand("440", value("1"), "开启后视镜加热")
            "rearviewMirrorHeating_off" -> ControlCommand("440", value("0"), "关闭后视镜加热")
            "fridgeOff" -> buildFridgeControl(FridgeControlCommand(on = false))
            "engineStart" -> ControlCommand("9001", "{}", "启动引擎")
            "engineStop" -> ControlCommand("9002", "{}", "关闭引擎")
            "lightFlash" -> ControlCommand("9003", "{}", "闪灯")
            else -> throw IllegalArgumentException("未知指令：$name")
        }
    }

    /**
     * 空调页按设定项（[model]：circle / wind / position）拼出的指令名：[fallbackName] 为循环方式，
     * [value] 为风量档，[controlModeName] 为出风位置；认不出的设定项原样返回 [fallbackName]。
     */
    fun acSettingName(
        model: String,
        settingId: Int,
        value: Int,
        functionType: String,
        fallbackName: String,
        highTemperatureSetup: Boolean,
        controlModeName: String,
    ): String = when (model) {
        "circle" -> "cirSet:$fallbackName"
        "wind" -> "windSet:$value:$fallbackName"
        "position" -> "take:$controlModeName"
        else -> fallbackName
    }

    /** 按设定温度开空调。 */
    fun buildAc(temperature: Int): ControlCommand =
        ControlCommand("170", ac("temperature" to temperature.toString()), "开启空调 $temperature℃")

    fun buildFridgeControl(command: FridgeControlCommand): ControlCommand {
        val state = JSONObject().put("value", if (command.on) "1" else "0")
        command.mode?.let { state.put("mode", it.signal) }
        command.style?.let { state.put("style", it.signal) }
        command.temp?.let { state.put("temperature", it) }
        return ControlCommand("500", state.toString(), if (command.on) "开启冰箱" else "关闭冰箱")
    }

    /** driverSeatHeating_2 / passengerSeatVentilation_0 / steeringWheelHeating_1 */
    private fun seatCommand(name: String): ControlCommand? {
        val level = name.substringAfterLast('_', "").toIntOrNull() ?: return null
        val base = name.substringBeforeLast('_')
        if (base == "steeringWheelHeating") {
            return ControlCommand("320", json("level" to level.toString()), if (level == 0) "关闭方向盘加热" else "方向盘加热 $level 档")
        }
        val (cmdid, kind) = when {
            base.endsWith("SeatHeating") -> "301" to "加热"
            base.endsWith("SeatVentilation") -> "370" to "通风"
            else -> return null
        }
        val (position, seat) = SEATS[base.removeSuffix("SeatHeating").removeSuffix("SeatVentilation")] ?: return null
        val label = if (level == 0) "关闭$seat$kind" else "$seat$kind $level 档"
        return ControlCommand(cmdid, json("position" to position, "level" to level.toString()), label)
    }

    private fun value(v: String) = json("value" to v)

    /** 空调开启（operate=manual）加上给定的设定项。 */
    private fun ac(vararg pairs: Pair<String, String>) = json("operate" to "manual", *pairs)

    private fun json(vararg pairs: Pair<String, String>): String =
        JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }.toString()
}
