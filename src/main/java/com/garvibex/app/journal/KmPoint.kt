package com.garvibex.app.journal

/** 里程采样点：键、显示标签与里程。 */
data class KmPoint(val key: String, val label: String, val km: Double)
