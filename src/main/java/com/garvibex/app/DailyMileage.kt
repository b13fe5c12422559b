package com.garvibex.app

/** 一天的行驶里程：day 为日期文本（如 2024-05-01），km 为公里数。 */
data class DailyMileage(val day: String, val km: Double)
