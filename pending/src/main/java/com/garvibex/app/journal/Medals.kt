package com.garvibex.app.journal

import java.util.Locale
import kotlin.math.roundToInt

/** 千分位公里数，中文语境。 */
internal fun kmText(value: Double): String =
    String.format(Locale.CHINA, "%,d", maxOf(0.0, value).roundToInt())

// -- 成就工厂：用函数生成定义。 --

private fun day(d: Int, title: String, desc: String, glyph: MedalGlyph) = Medal(
    "day_$d", MedalGroup.DAYS, MedalMetric.DAYS, d.toDouble(), title, desc, glyph,
)

/**
 * The id is a group prefix plus the threshold, e.g. "km_1000". Repeating a threshold within one
 * group repeats the id.
 */
private fun km(k: Int, title: String, desc: String, glyph: MedalGlyph) = Medal(
    "km_$k", MedalGroup.DISTANCE, MedalMetric.DISTANCE, k.toDouble(), title, desc, glyph,
)

/**
 * The percent input becomes a fraction, so progress(50, ...) gives a threshold of 0.5 to match
 * MedalStats.fraction.
 */
private fun progress(p: Int, title: String, desc: String, glyph: MedalGlyph) = Medal(
    "p_$p", MedalGroup.PROGRESS, MedalMetric.PROGRESS, p / 100.0, title, desc, glyph,
)

private fun city(n: Int, title: String, desc: String, glyph: MedalGlyph) = Medal(
    "city_$n", MedalGroup.CITY, MedalMetric.CITY, n.toDouble(), title, desc, glyph,
)

private fun province(n: Int, title: String, desc: String, glyph: MedalGlyph) = Medal(
    "prov_$n", MedalGroup.PROVINCE, MedalMetric.PROVINCE, n.toDouble(), title, desc, glyph,
)

private fun cost(n: Int, title: String, desc: String, glyph: MedalGlyph) = Medal(
    "cost_$n", MedalGroup.COST, MedalMetric.COST_COUNT, n.toDouble(), title, desc, glyph,
)

/**
 * The threshold is kilometres in one day, compared against maxDailyKm.
 */
private fun daily(k: Int, title: String, desc: String, glyph: MedalGlyph) = Medal(
    "daily_$k", MedalGroup.DAILY, MedalMetric.DAILY_KM, k.toDouble(), title, desc, glyph,
)

/** 每个记账类别一枚成就：threshold 固定 1，有该类花费即解锁。 */
private fun cat(c: CostCategory, title: String, desc: String, glyph: MedalGlyph) = Medal(
    "cat_${c.id}", MedalGroup.CATEGORY, MedalMetric.CATEGORY, 1.0, title, desc, glyph, category = c,
)
