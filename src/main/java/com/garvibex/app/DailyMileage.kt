package com.garvibex.app

/** 一天的行驶里程：日期键 [day] 与公里数 [km]。 */
data class DailyMileage(val day: String, val km: Double)
