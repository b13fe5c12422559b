/*
 * Holds one vehicle's journal (costs, city check-ins, wishes, daily mileage, charge anchor, goal,
 * maintenance and insurance plans) in Compose state. The data is keyed by the VIN that vinProvider
 * returns, and it reloads whenever that VIN changes. Every edit goes through mutate, which swaps
 * the in-memory value at once and then, on a single-threaded IO scope, saves the snapshot and runs
 * the throttled auto-backup check, so queued writes run one after another. When the current key is
 * empty, loading falls back to data under other store keys: one non-empty source is copied over
 * and saved, while several are only reported through the recovery note. Card order lives in shared
 * preferences beside a format version, and export and import carry every vehicle plus that order
 * through JournalBackup.
 */
package com.garvibex.app.journal

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.garvibex.app.DailyMileage
import java.io.IOException
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * 日志运行时。
 *  - 按车（VIN）独立存档
 *  - 写入先更新内存，再在后台线程落盘并检查自动备份
 *  - 首次加载若能从唯一的旧键恢复数据，会提示用户并立即写入当前键
 */
class JournalRuntime(
    context: Context,
    private val vinProvider: () -> String?,
) {
    private val appContext = context.applicationContext
    private val store = JournalStore(appContext)
    /**
     * limitedParallelism(1) runs launched saves and backup checks one at a time in launch order,
     * so a later snapshot cannot be overtaken by an earlier one; SupervisorJob keeps one failed
     * job from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private val prefs =
        appContext.getSharedPreferences("garvibex_journal", Context.MODE_PRIVATE)

    /**
     * Stays EMPTY until ensureLoaded or mutate first loads a vehicle.
     */
    private val _data = mutableStateOf(JournalData.EMPTY)
    /** 卡片顺序（用户可拖动定义，持久化）。 */
    private val _cardOrder = mutableStateOf(
        JournalCardLayout.parse(
            prefs.getString(KEY_CARD_ORDER, null),
            prefs.getInt(KEY_CARD_ORDER_VERSION, 0),
        ),
    )
    /**
     * The stored version is read with the raw string, defaulting to 0 when never written;
     * setCardOrder and importBackup always write CARD_ORDER_VERSION alongside the order.
     */
    val cardOrder: State<List<JournalCardId>> = _cardOrder

    val data: State<JournalData> = _data

    /**
     * Set by loadFor when data was found under other keys; cleared by dismissRecovery or
     * adoptSource.
     */
    private val _recovery = mutableStateOf<JournalRecoveryNote?>(null)
    val recovery: State<JournalRecoveryNote?> = _recovery

    /** 存档可见性状态（诊断用，不阻断加载）；未刷新前为 null。 */
    private val _status = mutableStateOf<JournalStatus?>(null)
    val status: State<JournalStatus?> = _status

    /**
     * The VIN whose data sits in _data; ensureLoaded and mutate compare it with vinProvider() so a
     * vehicle switch reloads before any read or edit.
     */
    private var loadedVin: String? = null
    /**
     * Flipped once by ensureLoaded so the startup auto-backup check is launched only on the first
     * call.
     */
    private var bootChecked = false
    /**
     * Time of the last auto-backup attempt; autoBackupIfDue returns early until ten minutes have
     * passed since it.
     */
    private var lastAutoBackupCheck = 0L
    /** 本次运行里按车、按天累加的里程表差分；与当天已存的里程（含服务端的）取大，不相加。 */
    private var odometerRun: Pair<String, Double>? = null

    /**
     * Falls back to the provider's answer when no vehicle has been loaded yet.
     */
    val vin: String? get() = loadedVin ?: vinProvider()

    /**
     * 确保当前车辆的数据已加载；首次调用时额外跑一次自动备份巡检。
     */
    fun ensureLoaded(): JournalData {
        val vin = vinProvider()
        // When the provider returns null before anything has loaded, both sides are null and _data
        // stays EMPTY without calling loadFor.
        if (vin != loadedVin) {
            loadedVin = vin
            _data.value = loadFor(vin)
        }
        if (!bootChecked) {
            bootChecked = true
            scope.launch { autoBackupIfDue() }
        }
        return _data.value
    }

    /**
     * 读取该车存档；若本车为空，尝试从其他非空旧键恢复。
     */
    private fun loadFor(vin: String?): JournalData {
        val currentKey = store.keyOf(vin)
        val all = store.loadAll()
        val current = all[currentKey] ?: JournalData.EMPTY
        // Fallback applies only when the current key holds no data; non-empty current data always
        // wins.
        if (!current.isEmpty) return current

        // Candidates are every other key whose data is non-empty.
        val others = all.filterKeys { it != currentKey }.filterValues { !it.isEmpty }
        if (others.isEmpty()) {
            return current
        }

        // Exactly one candidate is adopted automatically: with current key A empty and key B
        // holding 3 costs, B's data is saved under A and the note reports costs = 3, auto = true.
        val onlyOther = others.entries.singleOrNull()
        if (onlyOther != null) {
            // Written synchronously on the calling thread, not through the scope; the source key
            // is left in place.
            store.saveMany(mapOf(currentKey to onlyOther.value), currentKey)
            _recovery.value = JournalRecoveryNote(
                fromKey = onlyOther.key,
                costs = onlyOther.value.costs.size,
                checkins = onlyOther.value.checkins.size,
                kmDays = onlyOther.value.dailyKm.size,
                auto = true,
            )
            return onlyOther.value
        }

        // 多个旧车辆键都有数据 —— 不自动挑一个，交给用户确认来源再导入（不落盘）。
        _recovery.value = JournalRecoveryNote(
            fromKey = others.keys.joinToString("、"),
            costs = others.values.sumOf { it.costs.size },
            checkins = others.values.sumOf { it.checkins.size },
            kmDays = others.values.sumOf { it.dailyKm.size },
            auto = false,
        )
        // Returns the still-empty current data; note counts are sums over all candidates, e.g. two
        // keys with 2 and 5 costs report costs = 7.
        return current
    }

    /**
     * Only hides the note; stored data is not touched.
     */
    fun dismissRecovery() {
        _recovery.value = null
    }

    /** 手动重新读取存档：重算当前车辆 + 刷新存档状态。 */
    fun reload() {
        val vin = vinProvider()
        // Unlike ensureLoaded, this reloads even when the VIN is unchanged and also refreshes the
        // status.
        loadedVin = vin
        _data.value = loadFor(vin ?: "")
        _status.value = store.status()
    }

    /** 设置卡片顺序；与当前完全相同则不落盘。 */
    fun setCardOrder(cards: List<JournalCardId>) {
        // distinct keeps each id's first occurrence, so [A, B, A] becomes [A, B] before the
        // equality check that skips the prefs write.
        val normalized = cards.distinct()
        if (normalized == _cardOrder.value) return
        _cardOrder.value = normalized
        // Order and version are written in one edit; apply commits asynchronously.
        prefs.edit()
            .putString(KEY_CARD_ORDER, JournalCardLayout.serialize(normalized))
            .putInt(KEY_CARD_ORDER_VERSION, CARD_ORDER_VERSION)
            .apply()
    }

    // ---- 充电电量网格（本次 / 上次）----

    fun observeChargeCycle(
        chargeState: Int?,
        soc: Int?,
        totalKm: Double?,
        now: Long = System.currentTimeMillis(),
    ) {
        mutate { d ->
            val anchor = ChargeCycle.observe(d.chargeAnchor, chargeState, soc, totalKm, now)
            // observe returning null keeps the old data object, so mutate sees no change and saves
            // nothing.
            if (anchor == null) d else d.copy(chargeAnchor = anchor)
        }
    }

    /**
     * 手动重算：以此刻的总里程重新设定充电锚点。
     * totalKm 须通过 ChargeCycle.isUsableKm 校验；返回 false 表示未采纳（不写入坏基线）。
     */
    fun restartChargeCycle(
        totalKm: Double?,
        soc: Int?,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        if (!ChargeCycle.isUsableKm(totalKm)) return false
        // The null branch lets the compiler smart-cast totalKm to non-null for ChargeAnchor.
        when {
            totalKm != null -> {
                // Replaces any existing anchor with a manual one at the given km, time and SoC.
                mutate { d ->
                    d.copy(
                        chargeAnchor = ChargeAnchor(
                            km = totalKm,
                            at = now,
                            soc = soc,
                            manual = true,
                        ),
                    )
                }
                return true
            }
            else -> return false
        }
    }

    // ---- 写入入口（后台落盘 + 自动备份）----

    private fun mutate(block: (JournalData) -> JournalData) {
        val vin = vinProvider()
        // Same vehicle-switch reload as ensureLoaded, so the block never edits another vehicle's
        // data.
        if (vin != loadedVin) {
            loadedVin = vin
            _data.value = loadFor(vin)
        }
        val next = block(_data.value)
        // A block that returns the same data ends here, with no state update and no save.
        if (next == _data.value) return
        _data.value = next
        // Each launch saves a full snapshot for the VIN captured here, so the last snapshot
        // launched is the one left in the store.
        scope.launch {
            store.save(vin, next)
            autoBackupIfDue()
        }
    }

    // ---- 车辆资料 / 养车上下文 ----

    fun setGoal(goal: CarGoal) = mutate { it.copy(goal = goal) }

    fun clearGoal() = mutate { it.copy(goal = null) }

    fun setOwnershipDays(days: Int?) = mutate {
        // Null or values outside 1..14600 become null and leave the data as is, so this never
        // clears the field.
        val v = days?.takeIf { n -> n in 1..14600 }
        if (v == null || v == it.ownershipDays) it else it.copy(ownershipDays = v)
    }

    fun addCost(entry: CostEntry) = mutate {
        // Sorted newest first; the sort is stable, so a new entry lands after existing entries
        // with the same date.
        it.copy(costs = (it.costs + entry).sortedByDescending { c -> c.date })
    }

    fun deleteCost(id: String) = mutate { it.copy(costs = it.costs.filterNot { c -> c.id == id }) }

    fun addCost(category: CostCategory, amount: Double, date: Long, note: String = ""): CostEntry? {
        // NaN, infinities, zero and negatives return null without touching data.
        if (!amount.isFinite() || amount <= 0.0) return null
        val entry = CostEntry(
            id = newId(),
            date = JournalDates.startOfDay(date),
            category = category,
            amount = Math.round(amount * 100) / 100.0,
            note = note.trim(),
        )
        addCost(entry)
        return entry
    }

    /**
     * Re-sorts because the edited entry's date may have moved.
     */
    fun updateCost(entry: CostEntry) = mutate { d ->
        d.copy(costs = d.costs.map { if (it.id == entry.id) entry else it }.sortedByDescending { it.date })
    }

    // ---- 城市足迹 ----

    fun checkin(city: City, date: Long = JournalDates.todayStart(), note: String = ""): Boolean {
        val data = ensureLoaded()
        // Checked against loaded data before mutate; an already checked-in city returns false.
        if (data.checkins.any { it.id == city.id }) return false
        // Checking in also removes the city from the wish list.
        mutate { d ->
            d.copy(
                checkins = (d.checkins + CityCheckin(
                    id = city.id,
                    name = city.name,
                    province = city.province,
                    date = JournalDates.startOfDay(date),
                    note = note.trim(),
                )).sortedByDescending { it.date },
                wishes = d.wishes.filterNot { it.id == city.id },
            )
        }
        return true
    }

    fun removeCheckin(id: String) = mutate { it.copy(checkins = it.checkins.filterNot { c -> c.id == id }) }

    /** 许愿（wishlist）：想去但还没去。已打卡或已许愿的城市不可再许愿。 */
    fun addWish(city: City): Boolean {
        val data = ensureLoaded()
        // Wishes are refused for cities already checked in or already wished for.
        if (data.checkins.any { it.id == city.id }) return false
        if (data.wishes.any { it.id == city.id }) return false
        mutate { d ->
            d.copy(
                wishes = d.wishes + CityWish(
                    id = city.id,
                    city = city.name,
                    province = city.province,
                    added = System.currentTimeMillis(),
                ),
            )
        }
        return true
    }

    fun removeWish(id: String) = mutate { it.copy(wishes = it.wishes.filterNot { w -> w.id == id }) }

    /** 兑现愿望：把许愿城市以「今天/指定日期」打卡，并移出愿望单。 */
    fun fulfillWish(wishId: String, date: Long = JournalDates.todayStart()): Boolean {
        // An id not found by CityCatalog returns false; checkin also returns false if the city is
        // already checked in, and on success removes the wish.
        val city = CityCatalog.byId(wishId) ?: return false
        return checkin(city, date)
    }

    // ---- 每日里程 ----

    fun recordDailyKm(dayKey: String, km: Double) {
        // Readings that are non-finite, negative or over 5000 km are dropped.
        if (!km.isFinite() || km < 0.0 || km > 5000.0) return
        // 归一化：能解析的日 key 统一成标准格式，否则原样使用。
        val normalized = JournalDates.parseDayKey(dayKey)?.let { JournalDates.dayKey(it) } ?: dayKey
        mutate { d ->
            val old = d.dailyKm[normalized]
            // Only a larger value replaces the day's entry: stored 30, new 25 leaves 30.
            if (old != null && km <= old) return@mutate d
            d.copy(dailyKm = d.dailyKm + (normalized to km))
        }
    }

    fun mergeRecentDays(days: List<DailyMileage>) {
        if (days.isEmpty()) return
        mutate { d ->
            var changed = false
            val next = d.dailyKm.toMutableMap()
            days.forEach { item ->
                val dayKey = JournalDates.parseDayKey(item.day)?.let { JournalDates.dayKey(it) }
                if (dayKey != null && item.km.isFinite() && item.km in 0.0..5000.0) {
                    val old = next[dayKey]
                    // Keeps the larger of local and incoming values per day; changed stays false
                    // if nothing grew, so the same data is returned and not saved.
                    if (old == null || item.km > old) {
                        next[dayKey] = item.km
                        changed = true
                    }
                }
            }
            if (changed) d.copy(dailyKm = next) else d
        }
    }

    /**
     * 用「总里程差分」给当天打点。同一天内差值须在 (0, 2000] km 内才计入，否则忽略；
     * 跨天则重置基准，并在间隔不超过 7 天、日均不超过 800km 时用「每日平均行驶」补齐区间。
     */
    fun recordOdometer(totalKm: Double?) {
        val t = totalKm ?: return
        // 过滤非有限、负数与异常大的读数，避免污染差分基准。
        if (!t.isFinite() || t < 0.0 || t >= 2_000_000.0) return
        // Today's key is fixed once, before the mutate block runs.
        val today = JournalDates.dayKey(JournalDates.todayStart())
        mutate { d ->
            val prevKm = d.odometerKm
            val prevDay = d.odometerDay
            if (prevDay == today && prevKm != null) {
                val delta = t - prevKm
                // Base 10000, reading 10012.5 gives delta 12.5; a drop or a jump above 2000
                // returns d unchanged, base included.
                if (delta <= 0.0 || delta > 2000.0) {
                    d
                } else {
                    // The tag ties the running sum to one vehicle and day; a new tag restarts the
                    // sum at 0.
                    val tag = "$loadedVin/$today"
                    // Deltas 5 then 7 give a run of 12, but if the day already holds 20 (for
                    // example from the server), 20 is kept.
                    val sum = (odometerRun?.takeIf { it.first == tag }?.second ?: 0.0) + delta
                    odometerRun = tag to sum
                    d.copy(
                        dailyKm = d.dailyKm + (today to maxOf(d.dailyKm[today] ?: 0.0, sum)),
                        odometerKm = t,
                    )
                }
            } else {
                // Without a same-day base, the gap is filled and the base moves to this reading
                // and today.
                d.copy(
                    dailyKm = fillGap(d.dailyKm, prevDay, prevKm, t, today),
                    odometerKm = t,
                    odometerDay = today,
                )
            }
        }
    }

    private fun fillGap(
        dailyKm: Map<String, Double>,
        prevDay: String?,
        prevKm: Double?,
        t: Double,
        today: String,
    ): Map<String, Double> {
        // Nothing to fill without a base from an earlier day.
        if (prevDay == null || prevKm == null || prevDay == today) return dailyKm
        // 解析失败（损坏基准日）直接跳过补齐。
        val from = JournalDates.parseDayKey(prevDay) ?: return dailyKm
        val to = JournalDates.parseDayKey(today) ?: return dailyKm
        val gapDays = ChronoUnit.DAYS.between(from, to).toInt()
        // Only gaps of 1 to 7 days are filled.
        if (gapDays <= 0 || gapDays > 7) return dailyKm
        val total = t - prevKm
        if (total <= 0.0) return dailyKm
        // Base Monday at 10000, reading Thursday at 10300: gap 3, average 100 km, written to
        // Tuesday, Wednesday and Thursday.
        val avg = total / gapDays
        if (avg <= 0.0 || avg > 800.0) return dailyKm
        val next = dailyKm.toMutableMap()
        for (i in 1..gapDays) {
            val day = from.plusDays(i.toLong())
            val key = JournalDates.dayKey(day)
            val old = next[key] ?: 0.0
            // Filling only raises a day; a larger stored value is kept.
            if (avg > old) next[key] = avg
        }
        return next
    }

    /** 最近 N 天里程（按日 key），从最早一天到今天。 */
    fun recentKm(days: Int = 14, today: LocalDate = JournalDates.today()): List<DailyKm> {
        val d = ensureLoaded()
        // Offsets run 13 down to 0 for days = 14, giving oldest first; days with no entry become
        // 0.0, and days = 0 gives an empty list.
        return (0 until days).reversed().map { offset ->
            val day = today.minusDays(offset.toLong())
            val key = JournalDates.dayKey(day)
            DailyKm(key, day, d.dailyKm[key] ?: 0.0)
        }
    }

    /**
     * Sums every stored day, not a recent window.
     */
    fun totalKm(): Double = ensureLoaded().dailyKm.values.sum()

    /** 按所选区间生成的里程序列。 */
    fun kmSeries(range: KmRange, today: LocalDate = JournalDates.today()): List<KmPoint> =
        MileageSeries.of(ensureLoaded().dailyKm, range, today)

    // ---- 保养 / 保险 ----

    fun setMaintenance(plan: MaintenancePlan?) = mutate { it.copy(maintenance = plan) }

    fun setInsurance(plan: InsurancePlan?) = mutate { it.copy(insurance = plan) }

    // ---- 长期存档：导出 JSON 文本 / 从备份合并导入 ----

    @Throws(JSONException::class)
    fun exportBackup(appVersion: String, now: Long = System.currentTimeMillis()): String {
        val current = ensureLoaded()
        val currentKey = store.keyOf(vinProvider())
        // The in-memory data for the current key replaces the stored copy, so edits not yet saved
        // are exported too.
        val all = store.loadAll().toMutableMap().apply { put(currentKey, current) }
        // Vehicles are ordered by key, and empty ones are left out.
        val vehicles = all.toSortedMap()
            .filterValues { !it.isEmpty }
            .map { (vin, data) -> JournalBackup.Vehicle(vin, data) }
        // The raw prefs string is exported as stored, not reparsed.
        val cardOrderRaw = prefs.getString(KEY_CARD_ORDER, null)
        return JournalBackup.encode(
            JournalBackup.Payload(
                exportedAt = now,
                appVersion = appVersion,
                vehicles = vehicles,
                cardOrder = cardOrderRaw,
            ),
        )
    }

    fun importBackup(payload: JournalBackup.Payload): JournalBackup.Summary {
        val vin = vinProvider()
        val currentKey = store.keyOf(vin)
        var costs = 0
        var checkins = 0
        var wishes = 0
        var days = 0
        val changed = LinkedHashMap<String, JournalData>()
        payload.vehicles.forEach { incoming ->
            val isCurrent = incoming.vin == currentKey
            // The current vehicle merges against in-memory data, other vehicles against their
            // stored copies.
            val existing = if (isCurrent) ensureLoaded() else store.load(incoming.vin)
            val merged = JournalBackup.merge(existing, incoming.data)
            // Counts are size differences after merging, so they show net growth per category.
            if (merged != existing) {
                costs += merged.costs.size - existing.costs.size
                checkins += merged.checkins.size - existing.checkins.size
                wishes += merged.wishes.size - existing.wishes.size
                days += merged.dailyKm.size - existing.dailyKm.size
                changed[store.keyOf(incoming.vin)] = merged
                // 当前车辆：同步更新内存态。
                if (isCurrent) {
                    loadedVin = vin
                    _data.value = merged
                }
            }
        }
        // All changed vehicles are written in one synchronous saveMany call.
        if (changed.isNotEmpty()) store.saveMany(changed, currentKey)
        // 卡片顺序：仅在本地尚未定义时才继承备份的（避免覆盖用户主动布局）。
        var cardOrderRestored = false
        payload.cardOrder?.takeIf { it.isNotBlank() }?.let { raw ->
            val localRaw = prefs.getString(KEY_CARD_ORDER, null)
            // A backup order is taken only when no local order is stored; it is parsed with
            // version 0.
            if (localRaw.isNullOrBlank()) {
                val ids = JournalCardLayout.parse(raw, 0)
                if (ids.isNotEmpty()) {
                    _cardOrder.value = ids
                    prefs.edit()
                        .putString(KEY_CARD_ORDER, JournalCardLayout.serialize(ids))
                        .putInt(KEY_CARD_ORDER_VERSION, CARD_ORDER_VERSION)
                        .apply()
                    cardOrderRestored = true
                }
            }
        }
        _status.value = store.status()
        return JournalBackup.Summary(
            vehicles = payload.vehicles.size,
            newCosts = costs,
            newCheckins = checkins,
            newWishes = wishes,
            newKmDays = days,
            cardOrderRestored = cardOrderRestored,
        )
    }

    /** 列出存档中可见的数据来源。 */
    @Throws(IOException::class)
    fun sources(): List<JournalSource> = store.sources()

    /** 重读存档可见性到 UI 状态。 */
    fun refreshStatus(): JournalStatus {
        val status = store.status()
        _status.value = status
        return status
    }

    /**
     * 手动来源挑选：把选中来源的数据合并进当前车辆，并立即落盘。
     * 返回是否真的合入了内容。
     */
    fun adoptSource(source: JournalSource): Boolean {
        val current = ensureLoaded()
        // Merges into the current vehicle; if nothing is added, the method returns false with no
        // save.
        val merged = JournalBackup.merge(current, source.data)
        if (merged == current) return false
        val vin = vinProvider()
        loadedVin = vin
        _data.value = merged
        // Saved synchronously on the calling thread, then status refreshed and any recovery note
        // dropped.
        store.save(vin, merged)
        _status.value = store.status()
        _recovery.value = null
        return true
    }

    // ---- 自动备份（失败静默，绝不影响 UI）----

    private fun autoBackupIfDue() {
        val now = System.currentTimeMillis()
        if (now - lastAutoBackupCheck < 10 * 60 * 1000L) return
        // The timestamp is set before the checks, so a disabled, not-due or failing attempt also
        // waits ten minutes.
        lastAutoBackupCheck = now
        try {
            if (!JournalAutoBackup.isEnabled(appContext)) return
            if (!JournalAutoBackup.isDue(appContext, now)) return
            // Runs on the scope thread, so the export reads the store there.
            val json = exportBackup("1.1.33", now)
            JournalAutoBackup.write(appContext, json, now)
        } catch (_: Throwable) {
            // 备份尽力而为：异常一律忽略。
        }
    }

    /** 手动立即备份。 */
    fun backupToDownloadsNow(): Result<Unit> = runCatching {
        // Any exception from export or write comes back as a failed Result instead of being
        // thrown.
        val json = exportBackup("1.1.33")
        JournalAutoBackup.write(appContext, json, System.currentTimeMillis())
        Unit
    }

    /**
     * Keeps the first 8 hex characters of a random UUID as the short entry id.
     */
    private fun newId(): String = UUID.randomUUID().toString().take(8)

    companion object {
        /** 当前卡片顺序的存档格式版本。 */
        private const val CARD_ORDER_VERSION = 2

        private const val KEY_CARD_ORDER = "card_order"
        private const val KEY_CARD_ORDER_VERSION = "card_order_version"
    }
}
