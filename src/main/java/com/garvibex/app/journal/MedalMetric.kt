/*
 * Chooses which MedalStats value unlocks a medal and its gap wording.
 */
package com.garvibex.app.journal

/** 决定一枚徽章由哪个统计量驱动以及如何格式化进度。 */
enum class MedalMetric {
    DAYS, DISTANCE, PROGRESS, CITY, PROVINCE, COST_COUNT, DAILY_KM,
    /** 按记账类别解锁：[Medal.category] 指定的类别出现过即为解锁。 */
    CATEGORY,
}
