@file:JvmName("JournalStoreKt")

package com.garvibex.app.journal

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private const val MAIN_NAME = "journal.json"

/** 旧版数据文件名前缀 */
private const val LEGACY_PREFIX = "journal_"

private const val SNAPSHOT_PREFIX = "journal-"

private const val LEGACY_SUFFIX = ".json"

private const val KEY_CARD_ORDER = "card_order"

private const val KEY_CARD_ORDER_VERSION = "card_order_version"

/** 离线补录上限：一次性最多补记的空窗天数 */
private const val MAX_GAP_DAYS = 7

/** 离线补录单车单日里程上限（公里） */
private const val MAX_DAILY_KM = 800.0

/** 快照保留份数 */
private const val SNAPSHOT_KEEP = 14

/** 应用内自动备份检查间隔：10 分钟一次 */
private const val AUTO_BACKUP_CHECK_MS = 10L * 60L * 1000L;

/** 时间戳 → yyyyMMdd（用于快照文件名，默认系统时区） */
private fun dayStamp(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US))

/** 快照文件名 → 展示用日期 "yyyy-MM-dd"（不足 8 位数字时返回其中的数字） */
private fun snapshotLabel(name: String): String {
    // "journal-20240305.json" gives "20240305"; the first dot ends the name part.
    val raw = name.removePrefix(SNAPSHOT_PREFIX).substringBefore('.')
    // Only digits are kept, so "journal-2024-03-05.json" still yields an 8-digit label.
    val digits = raw.filter { it.isDigit() }
    return if (digits.length == 8) {
        "${digits.substring(0, 4)}-${digits.substring(4, 6)}-${digits.substring(6, 8)}"
    } else {
        // Any other digit count is shown raw, e.g. "journal-2024.json" gives "2024".
        digits
    }
}
