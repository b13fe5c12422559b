/*
 * Fixed list of update-check frequencies whose key is the value that gets persisted;
 * UpdateCheckPolicy never reads EVERY_LAUNCH's intervalDays value.
 */
package com.garvibex.app

// 检查更新的频率档位：把「是否检查、多久自检」收成一个明确的档位。
// key 是持久化值，intervalDays 是周期天数，label 是展示给用户看的间隔短语，desc 是说明。
enum class UpdateCheckMode(val key: String, val intervalDays: Int, val label: String, val desc: String) {
    OFF("off", 0, "关闭", "启动时不联网，只在「我的 → 检查更新」里手动查"),
    EVERY_LAUNCH("launch", 1, "每次启动", "每次打开 App 都查一次，有更新立刻提醒"),
    WEEK("7", 7, "每 7 天", "一周查一次，有更新会在启动时提醒"),
    BIWEEK("14", 14, "每 14 天", "两周查一次，适合不想频繁看到更新提示"),
    MONTH("30", 30, "每 30 天", "一个月查一次，只想知道大版本")
}
