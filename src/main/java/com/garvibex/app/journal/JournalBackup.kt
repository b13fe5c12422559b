/*
 * Builds and reads whole-device journal backup files as a single JSON text and merges restored
 * data into local data. encode writes an identity stamp, a format number and one { vin, data }
 * node per vehicle. decode reverses this, checking in order: empty text, JSON parse, kind, format
 * range, then the vehicles array, and stopping at the first failure. merge combines two
 * JournalData values field by field without touching either input. The describe overloads turn a
 * Payload or a Summary into user-facing text. Summary is only read here, never built.
 */
package com.garvibex.app.journal

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 零记的整机备份：把本机的零记数据打包成一个 JSON 文本文件，由用户自行决定存到哪里，
 * 换机时再读回来与本机数据合并。
 *
 * ## 合并
 * [merge] 的列表记录按 **ID 取并集**：本机已有的保留本机的，备份里多出来的补上。
 * 同一天的里程取较大值，充电锚点取时间较新的，其余单值字段本机优先、本机为空时用备份的。
 *
 * ## 文件格式
 * 单个 JSON 对象（`JSONObject.toString(2)` 两空格缩进），顶层字段：
 * - `kind` / `format`：身份戳 + 版本号，导入端据此拒收"不是零记备份"/"版本过新"的文件
 * - `app` / `appVersion`：导出端的 App 名称与版本
 * - `exportedAt`：导出时的系统时间（毫秒）
 * - `vehicles`：一组 `{ vin, data }`，`data` 是 [JournalData] 的 JSON
 * - `cardOrder`：今日页卡片排列，仅在非空时写入
 */
object JournalBackup {

    /** 文件身份标识 —— 导入时校验，保证别误读一个完全无关的 JSON */
    const val KIND = "garvibex-journal"

    /**
     * 文件格式版本号。导入时版本号高于它的文件一律拒收（[decode] 读取字段全用 opt*，
     * 缺字段不会报错）。
     */
    const val FORMAT = 1

    /** 解码后的内存形态 —— 导入端拿到它之后再跟本机的 [JournalData] 走 [merge]。 */
    data class Payload(
        val exportedAt: Long,
        val appVersion: String,
        val vehicles: List<Vehicle>,
        /** 今日页卡片排列；存档无此字段或为空白时为 null */
        val cardOrder: String? = null
    ) {
        /**
         * Counts are summed across all vehicles, so two vehicles with 3 and 5 costs give costCount
         * 8; describe(Payload) reads these sums.
         */
        val vehicleCount get() = vehicles.size
        val costCount get() = vehicles.sumOf { it.data.costs.size }
        val checkinCount get() = vehicles.sumOf { it.data.checkins.size }
        val wishCount get() = vehicles.sumOf { it.data.wishes.size }
        /** 有多少天的里程记录 */
        val kmDayCount get() = vehicles.sumOf { it.data.dailyKm.size }
    }

    /**
     * After decode, vin is never blank and is at most 64 characters long.
     */
    data class Vehicle(val vin: String, val data: JournalData)

    /** 合并结果摘要 —— 导入后的提示文案数的是"本机新增了 N 笔"，而不是"全库 N 笔"。 */
    data class Summary(
        val vehicles: Int = 0,
        val newCosts: Int = 0,
        val newCheckins: Int = 0,
        val newWishes: Int = 0,
        val newKmDays: Int = 0,
        /** 备份携带的今日页卡片排列是否被采纳 */
        val cardOrderRestored: Boolean = false
    )

    /**
     * Carries a readable message meant for the user, in place of the underlying parse error.
     */
    class BackupException(message: String) : Exception(message)

    /** 把要导出的整包数据编码成文件文本。纯函数，不碰 I/O。 */
    fun encode(payload: Payload): String {
        val root = JSONObject()
        root.put("kind", KIND)
        root.put("format", FORMAT)
        root.put("app", "图个吉利")
        root.put("appVersion", payload.appVersion)
        root.put("exportedAt", payload.exportedAt)
        // 排列非空才写
        payload.cardOrder?.takeIf { it.isNotBlank() }?.let { root.put("cardOrder", it) }
        val arr = JSONArray()
        for (v in payload.vehicles) {
            val node = JSONObject()
            node.put("vin", v.vin)
            // The data node is produced by JournalData.toJson and read back by
            // JournalData.fromJson in decode.
            node.put("data", v.data.toJson())
            arr.put(node)
        }
        root.put("vehicles", arr)
        return root.toString(2)
    }

    /**
     * 解码一个零记备份文件。失败都包成 [BackupException] 给上层一句人话提示，
     * 不暴露 JSONException 原貌。
     */
    fun decode(text: String): Result<Payload> {
        // Trimming first means a whitespace-only file is reported as empty rather than as
        // unparseable.
        val t = text.trim()
        if (t.isEmpty()) return Result.failure(BackupException("这个文件是空的"))
        // Any parse failure, such as plain text or a top-level JSON array, ends here, and the
        // original exception is discarded.
        val root = runCatching { JSONObject(t) }.getOrElse {
            return Result.failure(BackupException("这不是图个吉利的备份文件"))
        }
        // optString returns an empty string for a missing key, so a file without kind is rejected
        // here too.
        if (root.optString("kind") != KIND) {
            return Result.failure(BackupException("这不是图个吉利的备份文件"))
        }
        // A missing format defaults to 0 and fails the range check; only values from 1 to FORMAT
        // pass.
        val format = root.optInt("format", 0)
        if (format <= 0 || format > FORMAT) {
            return Result.failure(BackupException(
                "备份文件的版本（$format）比当前 App 新，先把图个吉利更新到最新版"
            ))
        }
        val arr = root.optJSONArray("vehicles")
        if (arr == null || arr.length() == 0) {
            return Result.failure(BackupException("备份里没有零记数据"))
        }
        val vehicles = ArrayList<Vehicle>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped silently, so [1, {…}] yields one vehicle.
            val node = arr.optJSONObject(i) ?: continue
            // Example: "  " becomes "default", and a 70-character VIN keeps its first 64
            // characters.
            val vin = node.optString("vin").trim().ifBlank { "default" }.take(64)
            val data = JournalData.fromJson(node.optJSONObject("data"))
            vehicles += Vehicle(vin, data)
        }
        // Reached when the array is non-empty but every entry was skipped as a non-object.
        if (vehicles.isEmpty()) return Result.failure(BackupException("备份里没有可用的零记数据"))
        return Result.success(
            Payload(
                exportedAt = root.opt("exportedAt")?.toString()?.toLongOrNull() ?: 0,
                appVersion = root.optString("appVersion").trim(),
                vehicles = vehicles,
                cardOrder = root.optString("cardOrder").ifBlank { null }
            )
        )
    }

    /**
     * 本机 + 备份 → 合并后的数据。**不就地修改 [local] / [incoming]**，在 [local] 的
     * 副本上改写合并的字段。
     */
    fun merge(local: JournalData, incoming: JournalData): JournalData = local.copy(
        goal = local.goal ?: incoming.goal,
        ownershipDays = local.ownershipDays ?: incoming.ownershipDays,
        costs = unionById(local.costs, incoming.costs) { it.id }
            .sortedByDescending { it.date },
        checkins = unionById(local.checkins, incoming.checkins) { it.id }
            .sortedByDescending { it.date },
        dailyKm = local.dailyKm.toMutableMap().apply {
            // 逐天取较大值
            for ((day, km) in incoming.dailyKm) {
                // A missing local day counts as -1.0, so any incoming value fills it. On a tie the
                // local value stays. Example: local 12.0 and incoming 30.5 give 30.5.
                if (km > (this[day] ?: -1.0)) this[day] = km
            }
        },
        odometerKm = local.odometerKm ?: incoming.odometerKm,
        odometerDay = local.odometerDay ?: incoming.odometerDay,
        // 充电锚点：取时间较新的那个
        chargeAnchor = listOfNotNull(local.chargeAnchor, incoming.chargeAnchor)
            .maxByOrNull { it.at },
        // 愿望清单按 id 取并集，按记下时间从旧到新排
        wishes = unionById(local.wishes, incoming.wishes) { it.id }
            .sortedBy { it.added },
        maintenance = local.maintenance ?: incoming.maintenance,
        insurance = local.insurance ?: incoming.insurance
    )

    /** 按 id 取并集：本机先要全部，备份里本机没有的 id 再补后面。 */
    private fun <T> unionById(local: List<T>, incoming: List<T>, id: (T) -> String): List<T> {
        // Collects every local id so incoming items can be tested against it.
        val seen = HashSet<String>()
        for (x in local) seen += id(x)
        // seen.add returns false for an id already present, which drops incoming items that clash
        // with local ones and also later duplicates within incoming. Duplicates inside local are
        // kept as they are.
        val extra = incoming.filter { seen.add(id(it)) }
        return local + extra
    }

    /** 导出文件名：`图个吉利零记-yyyyMMdd-HHmm.json`（系统默认时区） */
    fun fileName(now: Long = System.currentTimeMillis()): String {
        // Locale.US keeps the digits of the stamp ASCII whatever the device locale is.
        val stamp = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm", Locale.US))
        return "图个吉利零记-$stamp.json"
    }

    /** 导出前给用户看的一段摘要。 */
    fun describe(payload: Payload): String {
        val sb = StringBuilder()
        sb.append("导出时间：").append(timeLabel(payload.exportedAt))
        sb.append("\n车辆：").append(payload.vehicleCount).append(" 辆")
        // 目标、保养计划、保险每辆车各算一项
        val goalCount = payload.vehicles.sumOf { v ->
            (if (v.data.goal != null) 1 else 0) +
                (if (v.data.maintenance != null) 1 else 0) +
                (if (v.data.insurance != null) 1 else 0)
        }
        // Categories with a zero count are left out, so an empty backup shows only the time and
        // vehicle lines.
        val parts = buildList {
            if (payload.costCount > 0) add("记账 ${payload.costCount} 笔")
            if (payload.checkinCount > 0) add("打卡 ${payload.checkinCount} 城")
            if (payload.wishCount > 0) add("心愿 ${payload.wishCount} 个")
            if (payload.kmDayCount > 0) add("里程 ${payload.kmDayCount} 天")
            if (goalCount > 0) add("目标与计划 $goalCount 项")
        }
        if (parts.isNotEmpty()) sb.append('\n').append(parts.joinToString(" · "))
        return sb.toString()
    }

    /** 导入完成后的提示文案。 */
    fun describe(summary: Summary): String {
        val parts = buildList {
            if (summary.newCosts > 0) add("记账 ${summary.newCosts} 笔")
            if (summary.newCheckins > 0) add("打卡 ${summary.newCheckins} 城")
            if (summary.newWishes > 0) add("心愿 ${summary.newWishes} 个")
            if (summary.newKmDays > 0) add("里程 ${summary.newKmDays} 天")
            if (summary.cardOrderRestored) add("卡片排版")
        }
        // An empty list means merging added nothing, and a fixed sentence is shown in place of a
        // list.
        return if (parts.isEmpty()) "备份里的记录本机都已经有了，没有需要新增的内容"
        else "已导入：" + parts.joinToString("、")
    }

    private fun timeLabel(millis: Long): String {
        // Non-positive values, including decode's fallback of 0, are shown as unknown instead of a
        // 1970 timestamp.
        if (millis <= 0) return "未知"
        val f = DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm", Locale.CHINA)
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(f)
    }
}
