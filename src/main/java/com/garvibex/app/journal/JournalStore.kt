/*
 * Keeps every car's maintenance journal in one file under filesDir/journal and caches the decoded
 * vault in memory after the first read. Reads fall back from the main file to the .bak copy and
 * then to the newest daily snapshot. The origin of the data is recorded in readSource, and that
 * value gates writes: FAILED blocks every save. A save merges the updates into the cached vault.
 * If the last read came from the main file, it first copies the previous main text into .bak and
 * the day's snapshot, then writes through a temp-file-and-rename step. Legacy per-car files are
 * merged on the first read and renamed only after a successful main write.
 */
package com.garvibex.app.journal

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 维修日志的落盘仓库。所有车的日志装在一份文件里，按 VIN 取用。
 *
 * 读取时主文件损坏就回退到备份 / 快照；主文件写入前先把上一份完整内容抄到 `.bak`，
 * 并每天滚动一份快照。存在的数据文件都读不出时拒绝写入，不覆盖它们。
 *
 * 磁盘结构（全在 `filesDir/journal/` 下）：
 *  - `journal.json`               本版文件（多车合一）
 *  - `journal.json.bak`           上一版主文件，用于回滚
 *  - `snapshots/journal-<日期>.json`  每天首次保存时滚动一份，保留最近 14 份
 *  - `journal_<vin>.json`         旧版残留，首次读取时并入多车合一后改名 .migrated
 */
class JournalStore(
    context: Context,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val dir = File(context.filesDir, "journal")
    private val snapDir = File(dir, "snapshots")
    private val mainFile = File(dir, "journal.json")
    private val bakFile = File(dir, "journal.json.bak")

    /** 内存里的当前版本；null 表示还没读过盘。 */
    @Volatile
    private var cache: Vault? = null

    /** 上一次写入的错误；写成功后清空。 */
    @Volatile
    var lastWriteError: String? = null
        private set

    /** 旧版 `journal_*.json` 已查过（不论有没有）。 */
    private var legacyChecked = false

    /** 已并入内存、待主文件写成后再改名 .migrated 的旧版文件。 */
    private val pendingLegacy = mutableListOf<File>()

    /** 本次运行里日志是从哪儿读出来的。 */
    @Volatile
    var readSource: Source = Source.NONE
        private set

    /**
     * readSource starts as NONE. readFromDisk sets it to FAILED only when the main or .bak file
     * exists but no layer decodes. Every successful write resets it to MAIN.
     */
    enum class Source { MAIN, BACKUP, SNAPSHOT, LEGACY, NONE, FAILED }

    /** 把 VIN 规整成安全的文件名片段。未识别时退到 "default"。 */
    fun keyOf(vin: String?): String =
        vin.orEmpty().ifBlank { "default" }.replace(Regex("[^A-Za-z0-9_-]"), "_")

    /** 取出当前所有车的日志（以安全化后的 VIN 当键）。 */
    fun loadAll(): Map<String, JournalData> =
        vault().cars.mapValues { it.value.data }

    /**
     * The VIN goes through keyOf before lookup, so "AB 12/3" looks up "AB_12_3" and a null or
     * blank VIN looks up "default". A car with no entry gets JournalData.EMPTY.
     */
    fun load(vin: String): JournalData = loadAll()[keyOf(vin)] ?: JournalData.EMPTY

    /** 最近一次落盘的毫秒时间戳，没有则 0。 */
    fun lastSavedAt(): Long = vault().savedAt

    /** 读入内存（先查缓存）。 */
    private fun vault(): Vault {
        // Once cached, the disk is never re-read in this instance, so later disk changes made by
        // anything outside this object are not seen.
        cache?.let { return it }
        val (fromDisk, source) = readFromDisk()
        readSource = source

        // 首次读盘时并入旧版 journal_*.json；并入后有变化就写回盘。
        val merged = if (!legacyChecked) mergeLegacy(fromDisk) else fromDisk
        legacyChecked = true
        cache = merged
        // mergeLegacy returns the very same instance when nothing was merged, so an identity check
        // is enough to decide whether to write. When readSource is FAILED, the write is refused,
        // but the merged vault stays cached and the legacy files stay pending.
        if (merged !== fromDisk) {
            write(merged, merged.lastKey)
        }
        return merged
    }

    /**
     * 按 主文件 → 备份 → 每日快照 的优先级读出当前版本，各层损坏就逐层往下退。
     * 都读不出时分不清是全新无车还是全坏，故另给 [Source.FAILED] 供调用方识别。
     */
    private fun readFromDisk(): Pair<Vault, Source> {
        // Each layer counts only if its text decodes. An unreadable or undecodable layer falls
        // through to the next one.
        mainFile.takeIf { it.isFile }?.let { f ->
            JournalVault.decode(runCatching { f.readText() }.getOrNull())?.let { return it to Source.MAIN }
        }
        bakFile.takeIf { it.isFile }?.let { f ->
            JournalVault.decode(runCatching { f.readText() }.getOrNull())?.let { return it to Source.BACKUP }
        }
        latestSnapshot()?.let { f ->
            JournalVault.decode(runCatching { f.readText() }.getOrNull())?.let { return it to Source.SNAPSHOT }
        }
        // Only the main and .bak files count here. A directory holding nothing but broken
        // snapshots yields NONE, which leaves writes allowed.
        val existsButBroken = mainFile.exists() || bakFile.exists()
        val empty = Vault(emptyMap(), null, 0L)
        return empty to if (existsButBroken) Source.FAILED else Source.NONE
    }

    /** 快照按日期命名，字典序即时间序，直接取最大。 */
    private fun latestSnapshot(): File? =
        snapDir.listFiles()
            ?.filter { it.isFile && it.name.startsWith("journal-") && it.name.endsWith(".json") }
            ?.maxByOrNull { it.name }

    fun save(vin: String?, data: JournalData): Boolean {
        val key = keyOf(vin)
        // The saved car becomes the vault's lastKey.
        return saveMany(mapOf(key to data), lastKey = key)
    }

    /** 合并写入，一次只往盘上写一份。 */
    fun saveMany(updates: Map<String, JournalData>, lastKey: String? = null): Boolean {
        // 没把握读到的旧内容，绝不能被一次写覆盖 —— 或许是坏备份，修复线索都在里面。
        if (readSource == Source.FAILED) return false
        val vault = vault()
        val cars = vault.cars.toMutableMap()
        // All updates in one call share a single timestamp.
        val now = clock()
        for ((key, data) in updates) {
            cars[key] = VaultCar(key, data, now)
        }
        // A null lastKey keeps the lastKey the vault already had.
        return write(vault.copy(cars = cars), lastKey ?: vault.lastKey)
    }

    /**
     * 落盘。主文件上一版先整版抄进 `.bak`，本日首次保存时再把它滚进当日快照；
     * 新内容经 [writeAtomic] 写进主文件。
     */
    private fun write(next: Vault, lastKey: String?): Boolean {
        // This is checked again here because vault() calls write directly when merging legacy
        // files, bypassing saveMany.
        if (readSource == Source.FAILED) return false
        val now = clock()
        return try {
            if (!dir.exists()) dir.mkdirs()
            // The backup is refreshed only when the current data came from the main file. After a
            // fallback read, the main file is missing or undecodable, and copying it would
            // overwrite the good .bak.
            if (readSource == Source.MAIN) {
                val prevText = mainFile.takeIf { it.isFile }?.let { runCatching { it.readText() }.getOrNull() }
                if (!prevText.isNullOrBlank()) {
                    writeAtomic(bakFile, prevText)
                    snapshotDaily(prevText, now)
                }
            }
            writeAtomic(mainFile, JournalVault.encode(next.cars, lastKey, now))
            // The cache and readSource change only after the main file is in place. A throw leaves
            // both as they were.
            cache = next.copy(lastKey = lastKey, savedAt = now)
            readSource = Source.MAIN
            lastWriteError = null
            // A failed rename is ignored. The file keeps its legacy name and is merged again on
            // the next first read.
            pendingLegacy.forEach { f -> runCatching { f.renameTo(File(dir, f.name + ".migrated")) } }
            pendingLegacy.clear()
            true
        } catch (t: Throwable) {
            // 记下失败原因，供状态显示。
            lastWriteError = t.message ?: t.javaClass.simpleName
            false
        }
    }

    /**
     * 先把内容写进 `.new` 并下盘(fd.sync)，再换名成 `to`。
     * 直接换名失败时先把旧文件挪到 `.park`，换名成功后删掉它，失败则把它挪回去。
     */
    private fun writeAtomic(to: File, text: String) {
        val parent = to.parentFile ?: throw IOException("没有父目录")
        if (!parent.exists()) parent.mkdirs()
        val next = File(parent, to.name + ".new")
        FileOutputStream(next).use { out ->
            out.write(text.toByteArray(Charsets.UTF_8))
            out.flush()
            // Syncing before the rename means a crash leaves either the old target or a complete
            // .new file, never a half-written target.
            out.fd.sync()
        }
        // File.renameTo onto an existing file can fail on some filesystems, which is why the
        // parked-copy fallback follows.
        if (next.renameTo(to)) {
            return
        }
        val park = File(parent, to.name + ".park")
        // Without an existing target there is nothing to park, so a failed first rename is fatal.
        if (!to.exists() || !to.renameTo(park)) {
            throw IOException("无法写入 ${to.name}")
        }
        if (!next.renameTo(to)) {
            // 换名又失败 —— 把原来的文件挪回去。
            park.renameTo(to)
            throw IOException("无法写入 ${to.name}")
        }
        // The old copy is deleted only after the new file has been renamed into place.
        park.delete()
    }

    /** 每自然日第一次保存时滚一份快照，并把旧快照删到还剩 14 份。 */
    private fun snapshotDaily(text: String, now: Long) {
        val target = File(snapDir, "journal-${dayStamp(now)}.json")
        // One snapshot per local day. It holds the main text as it was before that day's first
        // save, and later saves that day leave it unchanged.
        if (target.exists()) return // 今天已经有了
        try {
            if (!snapDir.exists()) snapDir.mkdirs()
            writeAtomic(target, text)
            // yyyyMMdd names sort by date, so descending order puts the newest first. With 16
            // snapshots, drop(14) leaves the two oldest to delete, and the file just written is
            // always among those kept.
            snapDir.listFiles()
                ?.filter { it.isFile && it.name.startsWith("journal-") && it.name.endsWith(".json") }
                ?.sortedByDescending { it.name }
                ?.drop(SNAPSHOT_KEEP)
                ?.forEach { runCatching { it.delete() } }
        } catch (_: Throwable) {
            // 快照只是在主文件之外再落一份；它没落下不能拖垮本次保存。
        }
    }

    /**
     * 旧版按车一个文件 `journal_<vin>.json`，逐个读出并入 [vault]。
     * 同一辆车已有日志时与之合并。主文件写成后才改名 .migrated，而非删除。
     */
    private fun mergeLegacy(vault: Vault): Vault {
        if (!dir.exists()) return vault
        // 只碰旧版按车文件，不碰快照和运行中产物。
        val files = dir.listFiles()
            ?.filter { it.isFile && it.name.startsWith("journal_") && it.name.endsWith(".json") }
            ?.sortedBy { it.lastModified() }
            ?: return vault

        var cars = vault.cars
        var dirty = false
        for (f in files) {
            // The VIN is taken from the file name without passing through keyOf, e.g.
            // journal_ABC123.json gives ABC123.
            val vin = f.name.removePrefix("journal_").removeSuffix(".json").ifBlank { "default" }
            val parsed = runCatching { JournalData.fromJson(JSONObject(f.readText())) }.getOrNull()
                ?: continue // 读不出的旧文件不改名，留在原地
            // An empty legacy file is never added to pendingLegacy. It keeps its name and is
            // re-read on every first load.
            if (parsed.isEmpty) continue
            val existing = cars[vin]?.data
            val merged = if (existing == null || existing.isEmpty) parsed else JournalBackup.merge(existing, parsed)
            // The car's timestamp is the legacy file's modification time, not the current clock.
            cars = cars.toMutableMap().apply { put(vin, VaultCar(vin, merged, f.lastModified())) }
            dirty = true
            pendingLegacy += f
        }
        return if (dirty) vault.copy(cars = cars) else vault
    }

    // ---------- 全量导出用：把散落所有文件整理成候选源 ----------

    /**
     * 列出本机上能读出维修日志的所有文件，供导出时拣选。
     * 同一个文件只读一次，按绝对路径去重。
     */
    @Throws(IOException::class)
    fun sources(): List<JournalSource> {
        val out = mutableListOf<JournalSource>()
        val seen = HashSet<String>()

        fun scan(f: File, label: String, kind: JournalSource.Kind) {
            if (!f.isFile) return
            // Deduplication is by absolute path, so each file is read once even if two scans reach
            // it.
            if (!seen.add(f.absolutePath)) return
            val text = runCatching { f.readText() }.getOrNull() ?: return
            // 从文件名推出默认 key，交给 decodeLoose 解析。
            val rawVin = f.name.removePrefix("journal_").substringBefore('.').ifBlank { "default" }
            val found = JournalVault.decodeLoose(text, rawVin) ?: return
            for ((key, data) in found) {
                if (data.isEmpty) continue
                // The id is the path plus "#" plus the key, so one file can contribute one source
                // per car.
                out += JournalSource(f.absolutePath + "#" + key, label, key, f.lastModified(), f.length(), data, kind)
            }
        }

        scan(mainFile, "当前数据文件", JournalSource.Kind.MAIN)
        scan(bakFile, "上一版备份", JournalSource.Kind.BACKUP)
        snapDir.listFiles()
            ?.sortedByDescending { it.name }
            ?.forEach { scan(it, "日快照 ${snapshotLabel(it.name)}", JournalSource.Kind.SNAPSHOT) }
        // 根目录下的旧版文件、迁移留档和写入中断留下的临时文件。
        dir.listFiles()?.sortedByDescending { it.lastModified() }?.forEach { f ->
            when {
                f.name.startsWith("journal_") && f.name.endsWith(".json") ->
                    scan(f, "旧版文件", JournalSource.Kind.LEGACY)
                f.name.endsWith(".migrated") ->
                    scan(f, "迁移留档", JournalSource.Kind.LEGACY)
                // The .new files left by an interrupted writeAtomic land here. The .park files
                // match no branch.
                f.name.endsWith(".new") || f.name.endsWith(".tmp") ->
                    scan(f, "写入中断的临时文件", JournalSource.Kind.TEMP)
            }
        }

        // The final sort by updatedAt replaces the scan order above.
        return out.sortedByDescending { it.updatedAt }
    }

    /** 当前存储状态。 */
    fun status(): JournalStatus {
        // readSource is taken before lastSavedAt triggers the first disk read, so a first call can
        // report NONE even though data is then loaded.
        val source = readSource
        val savedAt = runCatching { lastSavedAt() }.getOrDefault(0L)
        val cars = runCatching { loadAll().count { !it.value.isEmpty } }.getOrDefault(0)
        val snapshots = snapDir.listFiles()
            ?.count { it.isFile && it.name.startsWith("journal-") && it.name.endsWith(".json") } ?: 0
        return JournalStatus(
            source = source,
            savedAt = savedAt,
            carCount = cars,
            snapshotCount = snapshots,
            lastWriteError = lastWriteError,
        )
    }
}

private const val MAIN_NAME = "journal.json"

/** 旧版数据文件名前缀 */
private const val LEGACY_PREFIX = "journal_"

/**
 * snapshotLabel strips this prefix. The class's snapshot filters repeat the same literal.
 */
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
    val raw = name.removePrefix(SNAPSHOT_PREFIX).substringBefore('.')
    // Non-digits are dropped first, so "journal-12345678.json" gives "1234-56-78".
    val digits = raw.filter { it.isDigit() }
    return if (digits.length == 8) {
        "${digits.substring(0, 4)}-${digits.substring(4, 6)}-${digits.substring(6, 8)}"
    } else {
        // With anything other than eight digits, the bare digits are returned, e.g.
        // "journal-7a.json" gives "7".
        digits
    }
}
