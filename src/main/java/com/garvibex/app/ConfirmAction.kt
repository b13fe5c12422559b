/*
 * Each confirmable command pairs the string sent to the vehicle with a display title and a group
 * label.
 */
package com.garvibex.app

enum class ConfirmAction(val command: String, val title: String, val group: String) {
    UNLOCK("unlock", "解锁", "车门"),
    LOCK("lock", "上锁", "车门"),
    TRUNK_OPEN("trunkOpen", "打开后备箱", "后备箱"),
    TRUNK_CLOSE("trunkClose", "关闭后备箱", "后备箱"),
    WINDOW_OPEN("windowOpen", "打开车窗", "车窗"),
    WINDOW_CLOSE("windowClose", "关闭车窗", "车窗"),
    AC_ON("acOn", "开启空调", "空调"),
    AC_OFF("acOff", "关闭空调", "空调"),
    SUNSHADE_OPEN("sunshadeOpen", "打开遮阳帘", "遮阳帘"),
    SUNSHADE_CLOSE("sunshadeClose", "关闭遮阳帘", "遮阳帘"),
    HORN("horn", "鸣笛寻车", "其他"),
    BATTERY_PREHEAT("batteryPreheat", "电池预热", "其他");

    companion object {
        /**
         * Returns null for a null or unrecognized command.
         */
        fun of(command: String?): ConfirmAction? = entries.firstOrNull { it.command == command }
        /**
         * groupBy keeps first-appearance order, so groups and their members follow declaration
         * order, starting with the door group holding UNLOCK and LOCK.
         */
        fun groups(): List<Pair<String, List<ConfirmAction>>> =
            entries.groupBy { it.group }.map { it.key to it.value }
    }
}
