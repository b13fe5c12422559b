/*
 * of() turns a CarGoal into day-count progress as of a given date, counting delivery day as day 1.
 * The derived properties only read the stored counts. deliveryFromOwnershipDays works the other
 * way, giving the start of the delivery day from a day number.
 */
package com.garvibex.app.journal

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.roundToInt

/**
 * 「第N天」目标的进度与预计达标时间【估算】——只说预计，不承诺。
 *
 * 第1天 = 提车当日。365天的目标，第365天是终点，不是第366天。
 */
data class GoalProgress(
    /** 当前是第几天（提车当日 = 1）。 */
    val daysOwned: Int,
    /** 目标天数；经 [of] 构造时恒 ≥ 1。 */
    val targetDays: Int,
    /** fraction = daysOwned / targetDays；可超过 1。 */
    val fraction: Float,
    /** 预计达标那天的零点时间戳；已达标为 null。 */
    val etaDate: Long?,
    /** 落地价 ÷ 当前天数【估算】；未录落地价为 0。 */
    val pricePerDay: Double,
) {
    val percent: Int get() = (fraction * 100f).roundToInt()
    val remainingDays: Int get() = (targetDays - daysOwned).coerceAtLeast(0)

    /** 进度条用的钳制值，限制在 0..1。 */
    val barFraction: Float get() = fraction.coerceIn(0f, 1f)

    /** 已经满到/超过了目标天数。 */
    val reached: Boolean get() = daysOwned >= targetDays

    companion object {
        fun of(goal: CarGoal, today: LocalDate = JournalDates.today()): GoalProgress {
            val delivery = JournalDates.toLocalDate(goal.deliveryDate)
            // The count is inclusive, so delivery yesterday makes between 1 and today day 2; a
            // future delivery date is clamped to day 1.
            val daysOwned = (ChronoUnit.DAYS.between(delivery, today) + 1).toInt().coerceAtLeast(1)
            val target = goal.targetDays.coerceAtLeast(1)
            // The ETA is delivery plus target-1 days, so a 365-day target lands on day 365. It is
            // null exactly when reached is true.
            val eta = if (daysOwned < target) JournalDates.startOfDay(delivery.plusDays((target - 1).toLong())) else null
            // daysOwned is at least 1, so this never divides by zero.
            val perDay = if (goal.landingPrice > 0) goal.landingPrice / daysOwned else 0.0
            return GoalProgress(
                daysOwned = daysOwned,
                targetDays = target,
                fraction = daysOwned.toFloat() / target,
                etaDate = eta,
                pricePerDay = perDay,
            )
        }

        /**
         * 用一个已知的拥有天数倒推提车日——"今天是第N天（提车当天记为第一天）"。
         */
        fun deliveryFromOwnershipDays(ownershipDays: Int, today: LocalDate = JournalDates.today()): Long =
            JournalDates.startOfDay(today.minusDays((ownershipDays - 1).toLong()))
    }
}
