/*
 * Turns each reported charge state, battery level and odometer reading into the next version of
 * one stored anchor, with no history. observe returns a new or copied anchor only when something
 * changed and null otherwise, so a caller can persist just non-null results. summary then measures
 * the distance driven since the anchor as a ChargeCycleUi value. raiseChargeLevel is shared by the
 * leaving, charging and done branches.
 */
package com.garvibex.app.journal

import kotlin.math.absoluteValue

/**
 * 充电"一圈"状态机——**无历史**，只记单个锚点。
 *
 *  - 充电中（state ∈ {1, 5}）：同 session 内只升 socPeak；否则在当前 km 开新锚点。
 *  - 充电完成（state == 2）：标记 full，必要时在当前 km 开新锚点。
 *  - 其他状态：关闭仍打开的锚点（ended = true）。
 */
object ChargeCycle {
    /** 同 session 重插枪判据时限。 */
    const val SAME_SESSION_MS = 6 * 60 * 60_000L

    // 判定"车没动"的公里容忍度。
    private const val MOVE_TOLERANCE_KM = 0.5

    // odometer 上限守护。
    private const val MAX_KM = 2_000_000.0

    private const val STATE_DONE = 2 // 充电完成

    private val CHARGING_STATES = setOf(1, 5)

    /**
     * Accepts only finite readings strictly between 0 and 2,000,000 km; null and NaN fail the
     * comparisons.
     */
    fun isUsableKm(km: Double?): Boolean =
        km != null && km.absoluteValue <= Double.MAX_VALUE && km > 0.0 && km < MAX_KM

    /**
     * 纯状态转换。返回更新后的锚点；无需更新时返回 null。
     */
    fun observe(
        anchor: ChargeAnchor?,
        chargeState: Int?,
        soc: Int?,
        totalKm: Double?,
        now: Long,
    ): ChargeAnchor? {
        // Without a charge state nothing can be decided, so there is no update.
        if (chargeState == null) return null
        val km = totalKm?.takeIf { isUsableKm(it) }
        // True only when both an anchor and a usable km exist within 0.5 km of each other, for
        // example 12000.3 against an anchor at 12000.0.
        val nearKm = anchor?.let { km != null && (km - it.km).absoluteValue <= MOVE_TOLERANCE_KM } == true
        val anchorOpen = anchor != null && !anchor.ended

        // 既非充电中也非充电完成 → 离场：关闭仍打开的锚点，车未动时顺带记录 soc 峰值。
        if (chargeState !in CHARGING_STATES && chargeState != STATE_DONE) {
            if (!anchorOpen) return null
            // If the car is parked and soc raised the peak, that copy is returned; otherwise the
            // anchor is only closed.
            return raiseChargeLevel(anchor!!.copy(ended = true), soc, full = false, parked = nearKm)
                ?: anchor.copy(ended = true)
        }

        if (km == null) return null
        // Same session means an open anchor within 0.5 km and under six hours old; replugging
        // after 7 hours at the same spot starts a new anchor.
        val sameSession = anchorOpen && (km - anchor!!.km).absoluteValue <= MOVE_TOLERANCE_KM &&
            now - anchor.at < SAME_SESSION_MS
        // 充电中。
        if (chargeState in CHARGING_STATES) {
            return if (sameSession) {
                // 同圈在途：只升 socPeak，不升 full。
                raiseChargeLevel(anchor!!, soc, full = false, parked = true)
            } else {
                // 新圈：入场 soc 写入。
                ChargeAnchor(km, now, soc = soc, socPeak = null, full = false, manual = false, ended = false)
            }
        }

        // 充电完成。
        if (anchor == null) {
            // With no anchor, the reported soc goes into socPeak rather than the entry soc,
            // because the start of charging was not observed.
            return ChargeAnchor(km, now, soc = null, socPeak = soc, full = true, manual = false, ended = false)
        }
        // 车已离开锚点之后才报完成：不更新。
        if (km > anchor.km + MOVE_TOLERANCE_KM) return null
        return if (!sameSession) {
            ChargeAnchor(km, now, soc = null, socPeak = soc, full = true, manual = false, ended = false)
        } else raiseChargeLevel(anchor, soc, full = true, parked = true)
    }

    private fun raiseChargeLevel(
        anchor: ChargeAnchor,
        soc: Int?,
        full: Boolean,
        parked: Boolean,
    ): ChargeAnchor? {
        // Null here makes the leaving branch fall back to a plain close.
        if (!parked) return null
        var next = anchor
        var changed = false
        if (soc != null && soc in 0..100) {
            val peak = next.socPeak
            if (peak == null || soc > peak) {
                next = next.copy(socPeak = soc)
                changed = true
            }
        }
        if (full && !next.full) {
            next = next.copy(full = true)
            changed = true
        }
        // For example, a peak of 80 with soc 78 and full already set leaves changed false and
        // yields null.
        return if (changed) next else null
    }

    /**
     * @param anchor  当前单一锚点
     * @param currentKm  最新公里数
     * @return `Ready(km 走的, at, soc, socPeak, full, manual)`；无锚点 `NoAnchor`；公里数不可用 `NoKm`。
     *         anchor.km > currentKm（odometer 回退）→ NoAnchor。
     */
    fun summary(
        anchor: ChargeAnchor?,
        currentKm: Double?,
    ): ChargeCycleUi {
        if (anchor == null) return ChargeCycleUi.NoAnchor
        if (!isUsableKm(currentKm)) return ChargeCycleUi.NoKm
        val basedDelta = if (currentKm != null) currentKm - anchor.km else return ChargeCycleUi.NoKm
        // The odometer went backwards. For example, an anchor at 12000 with a current reading of
        // 12150.5 instead gives Ready with 150.5 km.
        if (basedDelta < 0.0) return ChargeCycleUi.NoAnchor
        return ChargeCycleUi.Ready(basedDelta, anchor.at, anchor.soc, anchor.socPeak, anchor.full, anchor.manual)
    }
}
